/*
 * Checks Spec parsing, then runs ExceptionBreakpoints.set against proxy fakes of the JDI VM and
 * request manager. In these fakes only java.lang.Error is loaded, and every created request is
 * kept in a list for inspection.
 */
package ai.evravia.jvminspect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.jdi.ReferenceType;
import com.sun.jdi.VirtualMachine;
import com.sun.jdi.request.EventRequest;
import com.sun.jdi.request.EventRequestManager;
import com.sun.jdi.request.ExceptionRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ExceptionBreakpointsTest {

    @Test
    void checksTheSpecsShape() {
        // An absent type gives a null spec type, which stands for every exception.
        assertEquals(new ExceptionBreakpoints.Spec(null, false, true),
                ExceptionBreakpoints.Spec.of(Map.of("caught", false, "uncaught", true)));
        // caught is missing, so parsing fails on it even though type and uncaught are valid.
        assertEquals("breakpoint.caught is not a Boolean: null", assertThrows(IllegalArgumentException.class,
                () -> ExceptionBreakpoints.Spec.of(Map.of("type", "java.lang.Error", "uncaught", true))).getMessage());
        // A number in place of the type name is refused, and the message shows it as 3.0.
        assertEquals("breakpoint.type is not a String: 3.0", assertThrows(IllegalArgumentException.class,
                () -> ExceptionBreakpoints.Spec.of(Map.of("type", 3.0, "caught", true, "uncaught", true))).getMessage());
        // A JSON list is not a breakpoint at all.
        assertThrows(IllegalArgumentException.class, () -> ExceptionBreakpoints.Spec.of(List.of()));
    }

    @Test
    void onlyItsOwnStoppingRequestsCoverAWholeType() throws Exception {
        List<ExceptionRequest> created = new ArrayList<>();
        var requests = Fakes.fake(EventRequestManager.class, Map.of(
                "createExceptionRequest", args -> {
                    // Each fake request starts disabled, so a later isEnabled of true shows that
                    // set enabled it.
                    created.add(Fakes.request(ExceptionRequest.class, false));
                    return created.getLast();
                },
                "deleteEventRequests", args -> null));
        var vm = Fakes.fake(VirtualMachine.class, Map.of(
                "classesByName", args -> args[0].equals("java.lang.Error")
                        ? List.of(Fakes.fake(ReferenceType.class, Map.of())) : List.of(),
                "eventRequestManager", args -> requests));

        // The unknown type fails with classNotLoaded before any request is made, as the empty list
        // below confirms.
        assertEquals("classNotLoaded", assertThrows(InspectCommand.Failure.class, () -> ExceptionBreakpoints.set(vm,
                List.of(new ExceptionBreakpoints.Spec("example.Missing", true, true)))).code);
        assertTrue(created.isEmpty());

        Map<String, Object> answer = ExceptionBreakpoints.set(vm, List.of(new ExceptionBreakpoints.Spec("java.lang.Error", true, true)));
        assertEquals(false, answer.get("held"));
        ExceptionRequest set = created.getFirst();
        assertTrue(set.isEnabled());
        assertTrue(ExceptionBreakpoints.coversWholeType(set));
        // A request that set never created does not count, even with a stopping policy.
        assertFalse(ExceptionBreakpoints.coversWholeType(Fakes.request(ExceptionRequest.class, true)));
        // The same request stops counting once it no longer suspends anything.
        set.setSuspendPolicy(EventRequest.SUSPEND_NONE);
        assertFalse(ExceptionBreakpoints.coversWholeType(set));

        // The empty list clears the VM's requests, so the old request does not count even after
        // its stopping policy is restored.
        ExceptionBreakpoints.set(vm, List.of());
        set.setSuspendPolicy(EventRequest.SUSPEND_EVENT_THREAD);
        assertFalse(ExceptionBreakpoints.coversWholeType(set));
    }
}
