/*
 * Turns an already parsed JSON value of maps, lists, strings, numbers and booleans into a
 * `RealRunPlan`. `of` walks the top map and hands each step to `StepSpec.of` and each string list
 * to `strings`. Every check goes through `member`, so any mismatch fails as an
 * `IllegalArgumentException` naming its path.
 */
package ai.evravia.jvminspect;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The wire shape of {@link StreamCommand}'s {@code plan} argument, transliterated into records.
 *
 * <p>{@link #of} validates the shape only: the types and presence of every field, with the path
 * of the offending member in the error.
 */
record RealRunPlan(StepSpec root, String local, List<StepSpec> steps, StepSpec terminal,
        List<String> classFilters, List<String> stepKinds, boolean sequentialize, int firstLine, int lastLine) {

    /** A step as the wire records it. */
    record StepSpec(String name, int args, int skip) {
        /**
         * All three fields are required; `intValue` truncates, so an args of 2.7 becomes 2.
         */
        static StepSpec of(Object value, String path) {
            Map<?, ?> json = member(value, Map.class, path);
            return new StepSpec(
                    member(json.get("name"), String.class, path + ".name"),
                    member(json.get("args"), Number.class, path + ".args").intValue(),
                    member(json.get("skip"), Number.class, path + ".skip").intValue());
        }
    }

    static RealRunPlan of(Object value) {
        Map<?, ?> json = member(value, Map.class, "plan");
        // Only root and local may be absent: a missing or null key gives null, while any other
        // non-map root fails at plan.root.
        Object root = json.get("root");
        List<StepSpec> steps = new ArrayList<>();
        List<?> stepsJson = member(json.get("steps"), List.class, "plan.steps");
        // Indexed so an error names the element, as in plan.steps[1].skip.
        for (int i = 0; i < stepsJson.size(); i++) {
            steps.add(StepSpec.of(stepsJson.get(i), "plan.steps[" + i + "]"));
        }
        // Unlike root, terminal is required; `List.copyOf` makes the stored lists unmodifiable.
        return new RealRunPlan(
                root == null ? null : StepSpec.of(root, "plan.root"),
                json.get("local") == null ? null : member(json.get("local"), String.class, "plan.local"),
                List.copyOf(steps),
                StepSpec.of(json.get("terminal"), "plan.terminal"),
                strings(json.get("classFilters"), "plan.classFilters"),
                strings(json.get("stepKinds"), "plan.stepKinds"),
                member(json.get("sequentialize"), Boolean.class, "plan.sequentialize"),
                member(json.get("firstLine"), Number.class, "plan.firstLine").intValue(),
                member(json.get("lastLine"), Number.class, "plan.lastLine").intValue());
    }

    /**
     * A null element fails its own member check first, so the final `List.copyOf` never meets one.
     */
    private static List<String> strings(Object value, String path) {
        List<?> array = member(value, List.class, path);
        List<String> result = new ArrayList<>(array.size());
        for (int i = 0; i < array.size(); i++) {
            result.add(member(array.get(i), String.class, path + "[" + i + "]"));
        }
        return List.copyOf(result);
    }

    /**
     * `isInstance` is false for null, so a missing key reads, for example, "plan.firstLine is not
     * a Number: null".
     */
    private static <T> T member(Object value, Class<T> type, String path) {
        if (!type.isInstance(value)) {
            throw new IllegalArgumentException(path + " is not a " + type.getSimpleName() + ": " + value);
        }
        return type.cast(value);
    }
}
