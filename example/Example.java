/*
 * Builds two nodes that point at each other, an array holding both and a four-word list. It then
 * runs stream chains and throws from check, and each of these spots ends in a marker comment that
 * Host.line finds by text. Finally it blocks on standard input.
 */
import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/** The README's debuggee: objects that refer to each other, an array, strings and boxed values, stream chains and a throw. */
public class Example {

    static final class Node {
        final String name;
        final Integer weight;
        Node next;

        Node(String name, Integer weight) {
            this.name = name;
            this.weight = weight;
        }
    }

    public static void main(String[] args) throws IOException {
        Node first = new Node("first", 1);
        Node second = new Node("second", 2);
        first.next = second;
        // The nodes now point at each other, so each node is reachable through a field of the
        // other as well as through the array.
        second.next = first;
        Node[] nodes = {first, second};
        List<String> words = List.of("alpha", "beta", "gamma", "delta");

        // Only the five-letter words pass the filter, so the sum is 5 + 5 + 5 = 15.
        int letters = words.stream() // root chain
                .filter(word -> word.length() > 4)
                .mapToInt(String::length)
                .sum();
        System.out.println("letters " + letters);

        Stream<String> upper = words.parallelStream().map(String::toUpperCase);
        // Only BETA starts with B, so this collects [ALPHA, GAMMA, DELTA].
        List<String> kept = upper // local chain
                .filter(word -> !word.startsWith("B"))
                .collect(Collectors.toList());
        System.out.println("kept " + kept);

        try {
            // With two nodes check requires at least 5. "alpha" passes, then "beta" with 4 throws
            // "too short: 4", which ends forEach at the second word.
            words.stream() // throwing chain
                    .map(String::length)
                    .forEach(length -> check(length, nodes));
        } catch (IllegalStateException e) {
            System.out.println("caught " + e.getMessage());
        }
        // check(0, ...) always throws, so each of the two rounds prints its own "too short: 0"
        // line.
        for (int round = 0; round < 2; round++) {
            try {
                check(0, nodes); // throw
            } catch (IllegalStateException e) {
                System.out.println("round " + round + ": " + e.getMessage());
            }
        }
        List<String> longer = words.parallelStream() // parallel chain
                .parallel()
                .filter(word -> word.length() > 4)
                .collect(Collectors.toList());
        System.out.println("longer " + longer);
        // Keeps the VM running until Enter, so that it can be looked at unsuspended.
        System.out.println("press Enter to end");
        System.in.read();
    }

    static void check(int length, Node[] nodes) {
        // The bound grows with the array: two nodes give 2 * 2 + 1 = 5, so any length under 5
        // throws.
        if (length < nodes.length * 2 + 1) {
            throw new IllegalStateException("too short: " + length);
        }
    }
}
