/*
 * Checks without a debuggee four rules the stream trace rests on: RealRunPlan.of parsing a plan
 * given as decoded JSON, RealRunTrace.atChainStart matching a stop against a line table, Silencer
 * switching event requests off and restoring them, and the recorder class whose bytes
 * RecorderLoader supplies, loaded on its own and fed values. Every number is given as a Double,
 * the way JSON decoding delivers it, and a HashMap is used wherever a member must be null.
 */
package ai.evravia.jvminspect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.jdi.request.BreakpointRequest;
import com.sun.jdi.request.EventRequest;
import com.sun.jdi.request.ExceptionRequest;
import com.sun.jdi.request.MethodEntryRequest;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;
import java.util.function.IntConsumer;

import org.junit.jupiter.api.Test;

/** The rules the stream trace rests on: the plan's shape, the chain's start, the silence, the recorder. */
class StreamRulesTest {

    private static Map<String, Object> step(String name, Object args) {
        // A HashMap so that args may be null, which Map.of rejects; the numbers are Doubles, as
        // decoded JSON gives them.
        Map<String, Object> step = new HashMap<>(Map.of("name", name, "skip", 0.0));
        step.put("args", args);
        return step;
    }

    @Test
    void checksThePlansShapeWithThePathOfABadMember() {
        Map<String, Object> json = new HashMap<>(Map.of("local", "upper", "steps", List.of(step("filter", 1.0)),
                "terminal", step("collect", 1.0), "classFilters", List.of("java.util.*"), "stepKinds", List.of(),
                "sequentialize", true, "firstLine", 33.0, "lastLine", 35.0));
        // root is put separately because Map.of cannot hold null; a null root parses to a null
        // root() rather than an error.
        json.put("root", null);
        RealRunPlan plan = RealRunPlan.of(json);
        assertNull(plan.root());
        // The Doubles become ints: args 1.0 and skip 0.0 give StepSpec("filter", 1, 0), and 33.0
        // gives firstLine 33.
        assertEquals(List.of(new RealRunPlan.StepSpec("filter", 1, 0)), plan.steps());
        assertEquals(33, plan.firstLine());

        json.put("steps", List.of(step("filter", 1.0), step("map", null)));
        // The message names the path of the bad member, here the second step's args.
        assertEquals("plan.steps[1].args is not a Number: null",
                assertThrows(IllegalArgumentException.class, () -> RealRunPlan.of(json)).getMessage());
        // Steps are emptied first so that the class filter is the only bad member left.
        json.put("steps", List.of());
        json.put("classFilters", List.of(3.0));
        assertEquals("plan.classFilters[0] is not a String: 3.0",
                assertThrows(IllegalArgumentException.class, () -> RealRunPlan.of(json)).getMessage());
    }

    @Test
    void aChainStartsAtItsFirstLinesLowestCodeIndex() {
        List<RealRunTrace.LineEntry> table = List.of(new RealRunTrace.LineEntry(27, 60),
                new RealRunTrace.LineEntry(28, 64), new RealRunTrace.LineEntry(29, 80));
        // With firstLine 27 only the entry (28, 64) counts as the start, one line past firstLine,
        // matching StreamIT.plan, which subtracts one from the marker's line; the entries for 27
        // and 29 do not count.
        assertTrue(RealRunTrace.atChainStart(new RealRunTrace.LineEntry(28, 64), 27, table));
        assertFalse(RealRunTrace.atChainStart(new RealRunTrace.LineEntry(27, 60), 27, table));
        assertFalse(RealRunTrace.atChainStart(new RealRunTrace.LineEntry(29, 80), 27, table));
    }

    @Test
    void silenceRestoresExactlyWhatItSwitchedOff() {
        // Four cases: an enabled plain breakpoint, an enabled one marked with OWN_PROPERTY, a
        // disabled exception request, and an enabled method entry request that is deleted before
        // restore.
        var plain = Fakes.request(BreakpointRequest.class, true);
        var own = Fakes.request(BreakpointRequest.class, true);
        own.putProperty(Silencer.OWN_PROPERTY, 1L);
        var off = Fakes.request(ExceptionRequest.class, false);
        var removed = Fakes.request(MethodEntryRequest.class, true);
        List<EventRequest> present = new ArrayList<>(List.of(plain, own, off, removed));

        // The lambda copies present on every call, so restore sees the deleted request as gone;
        // answering 1 rather than 2 shows that restore asks the supplier again.
        Silencer silencer = Silencer.silence(() -> List.copyOf(present));
        // Only enabled requests without the own mark are switched off, here plain and removed; own
        // stays on and off stays off, and the count of 2 covers those two.
        assertEquals(List.of(false, true, false, false), present.stream().map(EventRequest::isEnabled).toList());
        assertEquals(2, silencer.silencedBreakpoints());

        present.remove(removed);
        // Only the one still present is switched back on, and off, which was disabled before
        // silencing, stays disabled.
        assertEquals(1, silencer.restore());
        assertEquals(List.of(true, true, false), present.stream().map(EventRequest::isEnabled).toList());
        // Restore forgets what it switched off, so a second restore does nothing and answers 0.
        assertEquals(0, silencer.size());
        assertEquals(0, silencer.restore());
    }

    @Test
    @SuppressWarnings("unchecked")
    void theRecorderKeepsItsBudgetAndCountsTheRest() throws Exception {
        byte[] bytes = RecorderLoader.bytes();
        // A loader with a null parent delegates only to the bootstrap loader, so the recorder
        // links against platform classes alone; the casts below work because IntConsumer, Consumer
        // and DoubleConsumer are those same bootstrap classes.
        Class<?> type = new ClassLoader(null) {
            Class<?> define() {
                return defineClass(RecorderLoader.CLASS_NAME, bytes, 0, bytes.length);
            }
        }.define();
        // A log built with 2 and a step built with the log and 3; each value the step accepts goes
        // into the log under step 3.
        Object log = type.getConstructor(int.class).newInstance(2);
        Object step = type.getConstructor(type, int.class).newInstance(log, 3);
        ((IntConsumer) step).accept(7);
        ((Consumer<Object>) step).accept("x");
        ((DoubleConsumer) step).accept(1.5);

        // Three values were offered against a budget of 2: 7 and "x" are kept, 7 boxed to Integer,
        // and the third, 1.5, is only counted in dropped.
        assertEquals(2, field(log, "size"));
        assertEquals(1L, field(log, "dropped"));
        // Only the first two slots are compared, the ones size says are in use.
        assertEquals(List.of(7, "x"), Arrays.asList((Object[]) field(log, "values")).subList(0, 2));
        assertEquals(List.of(3, 3), Arrays.stream((int[]) field(log, "steps")).limit(2).boxed().toList());
    }

    private static Object field(Object owner, String name) throws ReflectiveOperationException {
        Field it = owner.getClass().getDeclaredField(name);
        // The recorder's class comes from its own loader, so the test reads its state by field
        // name through reflection.
        it.setAccessible(true);
        return it.get(owner);
    }
}
