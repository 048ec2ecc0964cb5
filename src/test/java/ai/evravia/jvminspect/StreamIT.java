/*
 * Drives the stream trace commands end to end against a debuggee that the host starts: each test
 * runs the example to a marked chain, arms a trace there with a plan built by plan, resumes until
 * the trace parks and collects its records at a fresh pause. The helpers keep the order every test
 * needs: arm while the thread stands at the chain's first line, then runAndCollect, which sends
 * collect at the stop its own pause produces. The remaining tests check what the host answers for
 * stop, abort, release, a token and bad arguments, and what the traced program prints once it runs
 * on.
 */
package ai.evravia.jvminspect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Tracing the example's stream chains through the host as started. */
class StreamIT extends OnHost {

    /** The plan a client computes for the example's chain with this comment. */
    static Map<String, Object> plan(String marker) throws Exception {
        Map<String, Object> plan = new HashMap<>();
        List<Map<String, Object>> steps = new ArrayList<>();
        // Each marker fills root or local, the intermediate steps and the terminal, and each step
        // carries its name and argument count (filter takes one, stream none); any other marker,
        // such as "throwing chain", gets stream, map and forEach.
        switch (marker) {
            case "root chain" -> {
                plan.put("root", step("stream", 0));
                steps.add(step("filter", 1));
                steps.add(step("mapToInt", 1));
                plan.put("terminal", step("sum", 0));
            }
            case "local chain" -> {
                // This chain has no root call; the plan names the local upper instead, and the
                // test that uses it expects the host to report the run as sequentialized.
                plan.put("local", "upper");
                steps.add(step("filter", 1));
                plan.put("terminal", step("collect", 1));
            }
            case "parallel chain" -> {
                plan.put("root", step("parallelStream", 0));
                // Both the root and this later step ask for parallel, yet the plan's sequentialize
                // stays false, as in every plan here; the test below expects the host to report
                // sequentialized anyway.
                steps.add(step("parallel", 0));
                steps.add(step("filter", 1));
                plan.put("terminal", step("collect", 1));
            }
            default -> {
                plan.put("root", step("stream", 0));
                steps.add(step("map", 1));
                plan.put("terminal", step("forEach", 1));
            }
        }
        int line = Host.line(marker);
        plan.putAll(Map.of("steps", steps, "classFilters", List.of("java.util.*"),
                "stepKinds", steps.stream().map(it -> it.get("name")).toList(), "sequentialize", false,
                "firstLine", line - 1, "lastLine", Host.end(line) - 1));
        return plan;
    }

    private static Map<String, Object> step(String name, int args) {
        // Map.of makes each step immutable, and skip is always 0 in these plans.
        return Map.of("name", name, "args", args, "skip", 0);
    }

    /** Arms at the stop on the chain's first line and returns the trace id. */
    static Object arm(Host.Debuggee vm, Map<String, Object> at, String marker, Map<String, Object> more)
            throws Exception {
        // Copied because callers pass Map.of, which cannot take the two keys added here.
        Map<String, Object> params = new HashMap<>(more);
        params.put("threadId", vm.thread);
        params.put("plan", plan(marker));
        // The host refuses the arm with notAtChainStart when the stop is not at the plan's first
        // line, with busy while the thread already has a trace, and with badArgument for a bad
        // budget, as the last tests check.
        Map<String, Object> armed = host.ok("evravia.jvm.stream.arm", at, params);
        return armed.get("traceId");
    }

    /** Runs the armed chain until the trace parks, then collects at a new stop. */
    static Map<String, Object> runAndCollect(Host.Debuggee vm, Map<String, Object> at, Object trace)
            throws Exception {
        // Only the debuggee's thread is resumed; the trace must report parked within 20,000 ms, or
        // the assertion message shows the whole wait answer.
        vm.resume(vm.thread);
        Map<String, Object> waited = host.ok("evravia.jvm.stream.wait", at, Map.of("traceId", trace, "ms", 20_000));
        assertEquals("parked", waited.get("state"), waited::toString);
        // The thread is paused again and collect is sent at that new stop, not at the stop the
        // trace was armed at.
        return host.ok("evravia.jvm.stream.collect", vm.at(vm.pause()), Map.of("traceId", trace));
    }

    private static List<String> texts(Map<String, Object> collected) {
        List<String> texts = new ArrayList<>();
        for (Object record : (List<?>) collected.get("records")) {
            Map<?, ?> it = (Map<?, ?>) record;
            // Each record becomes "step:text", where step counts stages from 0 for the root or
            // local, so in the root chain 1 is the value after filter and 2 the value after
            // mapToInt.
            texts.add(((Number) it.get("step")).intValue() + ":" + ((Map<?, ?>) it.get("value")).get("text"));
        }
        return texts;
    }

    @Test
    void tracesARootChainAndKeepsItsAnswerOnceTheVmIsGone() throws Exception {
        try (var vm = host.new Debuggee()) {
            // runTo stops the thread at the marker's line, and at turns that stop into the handle
            // every later command is sent with.
            var at = vm.at(vm.runTo(Host.line("root chain")).get("stop"));
            Object trace = arm(vm, at, "root chain", Map.of());
            Map<String, Object> collected = runAndCollect(vm, at, trace);
            // beta fails the filter, so it has only a step 0 record; alpha, gamma and delta each
            // reach mapToInt as 5, and the terminal sums 5 + 5 + 5 to 15.
            assertEquals(List.of("0:alpha", "1:alpha", "2:5", "0:beta", "0:gamma", "1:gamma", "2:5",
                    "0:delta", "1:delta", "2:5"), texts(collected));
            assertEquals("15", ((Map<?, ?>) ((Map<?, ?>) collected.get("terminal")).get("value")).get("text"));

            // The program runs to its end and prints the same sum, yet a wait of 0 ms still
            // answers parked, so the trace outlives the VM until release, which answers an empty
            // map.
            vm.resume(vm.thread);
            assertTrue(vm.finish().contains("letters 15"));
            Map<String, Object> kept = host.ok("evravia.jvm.stream.wait", at, Map.of("traceId", trace, "ms", 0));
            assertEquals("parked", kept.get("state"));
            assertEquals(Map.of(), host.ok("evravia.jvm.stream.release", at, Map.of("traceId", trace)));
        }
    }

    @Test
    void tracesAParallelLocalSequentiallyWithinItsBudget() throws Exception {
        try (var vm = host.new Debuggee()) {
            var at = vm.at(vm.runTo(Host.line("local chain")).get("stop"));
            // A budget of 3 keeps only the first three records of the run.
            Object trace = arm(vm, at, "local chain", Map.of("budget", 3));
            Map<String, Object> collected = runAndCollect(vm, at, trace);
            assertEquals(List.of("0:ALPHA", "1:ALPHA", "0:BETA"), texts(collected));
            // The whole run makes seven records, two each for ALPHA, GAMMA and DELTA and one for
            // BETA, so 7 - 3 = 4 are dropped; numbers come back as Double, hence 4.0.
            assertEquals(4.0, collected.get("dropped"));
            // The plan asked for no sequentializing, yet the host ran the parallel local
            // sequentially and reports it.
            assertEquals(true, collected.get("sequentialized"));
            vm.resume(vm.thread);
            // Tracing leaves the program's own result unchanged.
            assertTrue(vm.finish().contains("kept [ALPHA, GAMMA, DELTA]"));
        }
    }

    @Test
    void keepsAParallelRootSequentialThroughALaterParallelStep() throws Exception {
        try (var vm = host.new Debuggee()) {
            var at = vm.at(vm.runTo(Host.line("parallel chain")).get("stop"));
            Map<String, Object> collected = runAndCollect(vm, at, arm(vm, at, "parallel chain", Map.of()));
            // Records come in element order, two for each word that passes the filter and one for
            // beta, which is the order a sequential run gives.
            assertEquals(List.of("0:alpha", "1:alpha", "0:beta", "0:gamma", "1:gamma", "0:delta", "1:delta"),
                    texts(collected));
            // Still true even though both the root and the later parallel() step ask for parallel.
            assertEquals(true, collected.get("sequentialized"));
            vm.resume(vm.thread);
            assertTrue(vm.finish().contains("longer [alpha, gamma, delta]"));
        }
    }

    @Test
    void handsTheTerminalsThrowToTheProgram() throws Exception {
        try (var vm = host.new Debuggee()) {
            var at = vm.at(vm.runTo(Host.line("throwing chain")).get("stop"));
            // Uses the default plan: stream, map and forEach.
            Map<String, Object> collected = runAndCollect(vm, at, arm(vm, at, "throwing chain", Map.of()));
            Map<?, ?> terminal = (Map<?, ?>) collected.get("terminal");
            // The terminal's exception is recorded as threw with its type name, and the program
            // still receives and catches it, as its own output shows.
            assertEquals("threw", terminal.get("kind"));
            assertEquals("java.lang.IllegalStateException", ((Map<?, ?>) terminal.get("exception")).get("typeName"));
            vm.resume(vm.thread);
            assertTrue(vm.finish().contains("caught too short: 4"));
        }
    }

    @Test
    void stopCancelsBeforeTheTerminalAndAbortAnswersItsState() throws Exception {
        try (var vm = host.new Debuggee()) {
            var at = vm.at(vm.runTo(Host.line("root chain")).get("stop"));
            Object cancelled = arm(vm, at, "root chain", Map.of());
            // Stopping an armed trace that never ran answers zero records and leaves it cancelled;
            // collect on it then fails.
            assertEquals(Map.of("records", 0.0), host.ok("evravia.jvm.stream.stop", at, Map.of("traceId", cancelled)));
            assertEquals("cancelled", host.<Map<?, ?>>ok("evravia.jvm.stream.wait", at,
                    Map.of("traceId", cancelled, "ms", 0)).get("state"));
            assertEquals("failed", host.error("evravia.jvm.stream.collect", vm.at(99), Map.of("traceId", cancelled)));

            // Each new arm at the same stop succeeds, so a cancelled trace no longer holds the
            // thread, whereas a live one makes arm answer busy, as the token test shows.
            Object aborted = arm(vm, at, "root chain", Map.of());
            // Abort on an armed trace that never ran cancels it and answers that state.
            assertEquals(Map.of("state", "cancelled"), host.ok("evravia.jvm.stream.abort", at, Map.of("traceId", aborted)));

            Object finished = arm(vm, at, "root chain", Map.of());
            runAndCollect(vm, at, finished);
            // After a finished run, stop answers the root chain's ten records, and abort answers
            // finished rather than cancelling it.
            assertEquals(Map.of("records", 10.0), host.ok("evravia.jvm.stream.stop", at, Map.of("traceId", finished)));
            assertEquals(Map.of("state", "finished"), host.ok("evravia.jvm.stream.abort", at, Map.of("traceId", finished)));
        }
    }

    @Test
    void releasesOnlyTheTraceArmedWithTheToken() throws Exception {
        try (var vm = host.new Debuggee()) {
            var at = vm.at(vm.runTo(Host.line("root chain")).get("stop"));
            // The token stays with the trace; while the trace exists, any other arm on this thread
            // answers busy.
            Object trace = arm(vm, at, "root chain", Map.of("token", "mine"));
            assertEquals("busy", host.error("evravia.jvm.stream.arm", at, Map.of("threadId", vm.thread, "plan", plan("root chain"))));
            // Release by token only touches traces armed with that token: after releasing other,
            // the trace is still there and, never resumed, reports running.
            host.ok("evravia.jvm.stream.release", at, Map.of("token", "other"));
            assertEquals("running", host.<Map<?, ?>>ok("evravia.jvm.stream.wait", at, Map.of("traceId", trace, "ms", 0)).get("state"));
            host.ok("evravia.jvm.stream.release", at, Map.of("token", "mine"));
            // After release with mine the trace is gone, so wait answers the error noTrace.
            assertEquals("noTrace", host.error("evravia.jvm.stream.wait", at, Map.of("traceId", trace, "ms", 0)));
        }
    }

    @Test
    void refusesAnArmAwayFromTheChainOrWithABadBudget() throws Exception {
        try (var vm = host.new Debuggee()) {
            var at = vm.at(vm.runTo(Host.line("root chain")).get("stop"));
            // The thread stands at the root chain, so a plan carrying the local chain's lines is
            // refused.
            assertEquals("notAtChainStart", host.error("evravia.jvm.stream.arm", at,
                    Map.of("threadId", vm.thread, "plan", plan("local chain"))));
            // Each value is refused: 2.5 is fractional, 0 is not positive and 3e9 is above
            // Integer.MAX_VALUE, 2147483647.
            for (Object budget : List.of(2.5, 0, 3e9)) {
                assertEquals("badArgument", host.error("evravia.jvm.stream.arm", at,
                        Map.of("threadId", vm.thread, "plan", plan("root chain"), "budget", budget)));
            }
        }
    }
}
