/*
 * Runs the example under the started host and stops it at a marked line. It then sets or clears
 * exception breakpoints for that stop through evravia.jvm.exceptions and checks the reason each
 * later stop reports.
 */
package ai.evravia.jvminspect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Exception breakpoints through the host as started. */
class ExceptionIT extends OnHost {

    /**
     * One spec that stops on both caught and uncaught IllegalStateException.
     */
    private static final Map<String, Object> ILLEGAL_STATE = breakpoint("java.lang.IllegalStateException");

    private static Map<String, Object> breakpoint(String type) {
        return Map.of("breakpoints", List.of(Map.of("type", type, "caught", true, "uncaught", true)));
    }

    @Test
    void stopsAtTheThrowUntilCleared() throws Exception {
        try (var vm = host.new Debuggee()) {
            var stop = vm.runTo(Host.line("throw"));
            // No VM is attached on the next port, so the selector matches nothing.
            assertEquals("vmNotFound", host.error("evravia.jvm.exceptions",
                    Map.of("port", vm.port + 1, "generation", stop.get("stop")), ILLEGAL_STATE));
            host.ok("evravia.jvm.exceptions", vm.at(stop.get("stop")), ILLEGAL_STATE);
            // Round 0's check throws inside the try, and that caught throw stops the thread.
            stop = vm.run(vm.thread);
            assertEquals("exception", stop.get("reason"));

            host.ok("evravia.jvm.exceptions", vm.at(stop.get("stop")), Map.of("breakpoints", List.of()));
            // With the breakpoints cleared, round 1 runs on to the line breakpoint left by runTo.
            assertEquals("breakpoint", vm.run(vm.thread).get("reason"));
            vm.resume(vm.thread);
            // Round 1 is the last pass over that line, so no stop arrives within a second after
            // resuming.
            assertNull(host.noticeWithin(1000));
            assertTrue(vm.finish().contains("round 1: too short: 0"));
        }
    }

    @Test
    void holdsBreakpointsSetWhileATraceSilencesTheProgram() throws Exception {
        try (var vm = host.new Debuggee()) {
            var at = vm.at(vm.runTo(Host.line("throwing chain")).get("stop"));
            Object trace = StreamIT.arm(vm, at, "throwing chain", Map.of());
            // The example has thrown no IllegalStateException yet, so its class is not loaded: a supertype is.
            Map<String, Object> set = host.ok("evravia.jvm.exceptions", at, breakpoint("java.lang.RuntimeException"));
            // held being true shows that set saw the VM silenced by the armed trace.
            assertEquals(true, set.get("held"));
            // The terminal throws while it runs under the trace, and the program does not stop there.
            StreamIT.runAndCollect(vm, at, trace);
            // Once the trace has ended, the throw handed back to the program stops it.
            assertEquals("exception", vm.run(vm.thread).get("reason"));
        }
    }
}
