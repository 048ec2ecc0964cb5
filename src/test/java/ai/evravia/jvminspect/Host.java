/*
 * Starts the host through start.sh and talks to it in JSON lines. call writes one numbered command
 * to the host's input and waits for the reply. A daemon thread reads the output and sorts messages
 * with an id into replies and the rest into notices. Debuggee launches the example under a JDWP
 * socket agent that waits for attach, attaches it through the host and keeps the main thread's id.
 * Its run and pause methods pair commands with waiting for stop notices. line and end map the
 * example's marker comments to source lines.
 */
package ai.evravia.jvminspect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The host as the README starts it, and the example debuggee under JDWP, driven over JSON lines. */
final class Host implements AutoCloseable {

    /**
     * The repository root, taken from the root system property and otherwise the parent directory.
     */
    static final Path ROOT = Path.of(System.getProperty("root", ".."));
    /**
     * The debuggee runs on the same java executable as the tests, which InspectIT relies on when
     * it compares versions.
     */
    private static final String JAVA = ProcessHandle.current().info().command().orElseThrow();
    private static final Gson GSON = new Gson();

    private final Process process;
    private final Writer in;
    private final BlockingQueue<Map<String, Object>> replies = new LinkedBlockingQueue<>();
    private final BlockingQueue<Map<String, Object>> notices = new LinkedBlockingQueue<>();
    private int ids;

    @SuppressWarnings("unchecked")
    Host() throws IOException {
        process = new ProcessBuilder("bash", ROOT.resolve("start.sh").toString())
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        in = process.outputWriter(StandardCharsets.UTF_8);
        Thread reader = new Thread(() -> {
            try (BufferedReader out = process.inputReader(StandardCharsets.UTF_8)) {
                for (String line; (line = out.readLine()) != null; ) {
                    // Gson reads every JSON number as a Double, which is why callers go through
                    // Number and compare with values such as 2.0.
                    Map<String, Object> message = GSON.fromJson(line, Map.class);
                    (message.containsKey("id") ? replies : notices).add(message);
                }
            } catch (IOException ended) {
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    /** The reply's result; fails on an error reply. */
    @SuppressWarnings("unchecked")
    synchronized Map<String, Object> call(String command, Object... arguments) throws Exception {
        int id = ++ids;
        in.write(GSON.toJson(Map.of("id", id, "command", command, "arguments", Arrays.asList(arguments))) + "\n");
        in.flush();
        Map<String, Object> reply = replies.poll(60, TimeUnit.SECONDS);
        assertNotNull(reply, command + " got no reply");
        assertEquals(id, ((Number) reply.get("id")).intValue());
        assertNotNull(reply.get("result"), () -> command + " failed: " + reply);
        return (Map<String, Object>) reply.get("result");
    }

    /** The "ok" part of a plug-in command's answer; fails on an error answer. */
    @SuppressWarnings("unchecked")
    <T> T ok(String command, Object... arguments) throws Exception {
        Map<String, Object> answer = call(command, arguments);
        // A plug-in answer carries either error or ok; an error fails here with the whole answer
        // shown.
        assertEquals(null, answer.get("error"), () -> command + ": " + answer);
        return (T) answer.get("ok");
    }

    /** The error code of a plug-in command's answer. */
    Object error(String command, Object... arguments) throws Exception {
        return call(command, arguments).get("error");
    }

    Map<String, Object> notice() throws InterruptedException {
        Map<String, Object> notice = notices.poll(60, TimeUnit.SECONDS);
        assertNotNull(notice, "no stop notice");
        return notice;
    }

    /** No stop comes within the time. */
    Map<String, Object> noticeWithin(long ms) throws InterruptedException {
        // Returns null rather than failing when nothing arrives, so a caller can assert that no
        // stop came.
        return notices.poll(ms, TimeUnit.MILLISECONDS);
    }

    @Override
    public void close() throws Exception {
        in.close();
        // Once its input is closed, the host gets 20 seconds to exit before it is killed.
        if (!process.waitFor(20, TimeUnit.SECONDS)) {
            process.destroyForcibly();
        }
    }

    /** The 1-based line of the example that carries this comment. */
    static int line(String marker) throws IOException {
        // The marker "root chain" finds the line ending in "// root chain". The match is on the
        // suffix, so "throw" does not also match "// throwing chain", and an absent marker throws.
        return lines().indexOf(lines().stream().filter(it -> it.endsWith("// " + marker)).findFirst().orElseThrow()) + 1;
    }

    /** The 1-based line where the statement starting on this one ends. */
    static int end(int line) throws IOException {
        List<String> lines = lines();
        int at = line - 1;
        // Steps down to the first line whose stripped text ends in a semicolon, so the first line
        // of a chain yields the line of its terminal call.
        while (!lines.get(at).strip().endsWith(";")) {
            at++;
        }
        return at + 1;
    }

    private static List<String> lines() throws IOException {
        return Files.readAllLines(ROOT.resolve("example/Example.java"));
    }

    /** The example under JDWP, attached and stopped at its start. */
    final class Debuggee implements AutoCloseable {

        final int port;
        final Process process;
        /** The main thread, stopped at the VM's start. */
        final Object thread;

        Debuggee() throws Exception {
            // Binding port 0 lets the system pick a free port, which is released again so the
            // debuggee can take it.
            try (ServerSocket free = new ServerSocket(0)) {
                port = free.getLocalPort();
            }
            List<String> command = new ArrayList<>(List.of(JAVA,
                    "-agentlib:jdwp=transport=dt_socket,server=y,suspend=y,address=127.0.0.1:" + port,
                    "-cp", ROOT.resolve("plugin/target/example").toString(), "Example"));
            process = new ProcessBuilder(command).redirectErrorStream(true).start();
            // Blocks until the agent has printed the start of its banner, so the attach below
            // comes after the agent is listening.
            process.getInputStream().readNBytes("Listening for transport".length());
            call("debug.attach", Map.of("host", "127.0.0.1", "port", port));
            // The first notice after attaching must be the start stop, whose thread is the main
            // thread.
            Map<String, Object> start = notice();
            assertEquals("start", start.get("reason"));
            thread = start.get("threadId");
        }

        /** The selector of this VM at the given stop. */
        Map<String, Object> at(Object stop) {
            return Map.of("port", port, "generation", stop);
        }

        /** Sets a line breakpoint, runs the whole VM and waits for the stop there. */
        Map<String, Object> runTo(int line) throws Exception {
            call("debug.breakpoint", Map.of("port", port, "className", "Example", "line", line));
            return run(null);
        }

        /** Runs the thread, or the whole VM without one, and waits for the next stop. */
        Map<String, Object> run(Object thread) throws Exception {
            resume(thread);
            return notice();
        }

        void resume(Object thread) throws Exception {
            call("debug.continue", thread == null ? Map.of("port", port) : Map.of("port", port, "threadId", thread));
        }

        /** Pauses the thread and returns the new stop number. */
        Object pause() throws Exception {
            // Takes the new stop number from the reply, then consumes the stop notice so later
            // waits see only newer stops.
            Object stop = call("debug.pause", Map.of("port", port, "threadId", thread)).get("stop");
            notice();
            return stop;
        }

        /** Lets the example end and returns what it printed. */
        String finish() throws Exception {
            // The newline ends the example's System.in.read. Output, with errors merged in, is
            // then read until the process closes it.
            process.getOutputStream().write('\n');
            process.getOutputStream().flush();
            String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            process.waitFor(20, TimeUnit.SECONDS);
            return out;
        }

        @Override
        public void close() {
            process.destroyForcibly();
        }
    }
}
