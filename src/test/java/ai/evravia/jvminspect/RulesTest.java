/*
 * Unit checks with no VM or host: VmSelector choosing among three VmInfo entries, Handles tied to
 * a stop generation, RequestTimeout through a fake knob, and Values.stringPreview with a supplier
 * that must not run for long strings.
 */
package ai.evravia.jvminspect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.Test;

/** The rules the inspection commands rest on: VM selection, handles, the raised timeout, string previews. */
class RulesTest {

    /**
     * A and B share port 5005 and differ in pid and host; C has no pid and uses port 6006.
     */
    private static final VmSelector.VmInfo A = new VmSelector.VmInfo(null, 10L, "127.0.0.1", 5005, 40001);
    private static final VmSelector.VmInfo B = new VmSelector.VmInfo(null, 11L, "127.0.0.2", 5005, 40002);
    private static final VmSelector.VmInfo C = new VmSelector.VmInfo(null, null, "127.0.0.1", 6006, 40003);

    @Test
    void selectsByPidThenPortThenHostAndNeverGuesses() {
        List<VmSelector.VmInfo> live = List.of(A, B, C);
        // pid 11 picks B although host and port fit C, so a given pid decides alone.
        assertEquals(Optional.of(B), VmSelector.select(live, new VmSelector.Target(11L, "127.0.0.1", 6006, 1)));
        // A pid that matches nothing gives nothing, instead of falling back to port 6006.
        assertEquals(Optional.empty(), VmSelector.select(live, new VmSelector.Target(12L, null, 6006, 1)));
        // Port 6006 fits only C, which is chosen even though its host differs.
        assertEquals(Optional.of(C), VmSelector.select(live, new VmSelector.Target(null, "127.0.0.2", 6006, 1)));
        // Port 5005 fits both A and B, and without a host nothing is picked.
        assertEquals(Optional.empty(), VmSelector.select(live, new VmSelector.Target(null, null, 5005, 1)));
        assertEquals(Optional.of(B), VmSelector.select(live, new VmSelector.Target(null, "127.0.0.2", 5005, 1)));
        assertEquals(Optional.empty(), VmSelector.select(live, new VmSelector.Target(null, "127.0.0.1", null, 1)));
        // JSON doubles become ints, and an absent pid stays null.
        assertEquals(new VmSelector.Target(null, "h", 7, 3),
                VmSelector.Target.of(Map.of("host", "h", "port", 7.0, "generation", 3.0)));
    }

    @Test
    void handlesLastOneStop() throws Exception {
        var handles = new Handles<String>();
        handles.begin(1);
        handles.put(7, "seven");
        // Beginning the same generation again keeps the handles.
        handles.begin(1);
        assertEquals("seven", handles.get(7));
        handles.begin(2);
        assertThrows(Handles.Stale.class, () -> handles.get(7));
    }

    @Test
    void raisesTheTimeoutAndPutsBackOnlyItsOwn() {
        int[] timeout = {5000};
        RequestTimeout.Knob knob = new RequestTimeout.Knob() {
            @Override
            public int get() {
                return timeout[0];
            }

            @Override
            public void set(int millis) {
                timeout[0] = millis;
            }
        };
        try (var raised = RequestTimeout.raise(knob, 60_000)) {
            assertEquals(60_000, timeout[0]);
        }
        assertEquals(5000, timeout[0]);
        // A request for less than the current 5000 changes nothing, and closing puts nothing back.
        try (var raised = RequestTimeout.raise(knob, 1000)) {
            assertEquals(5000, timeout[0]);
        }
        // A value changed by someone else during the raise, here 70000, is kept on close.
        try (var raised = RequestTimeout.raise(knob, 60_000)) {
            timeout[0] = 70_000;
        }
        assertEquals(70_000, timeout[0]);
    }

    @Test
    void previewsStringsByTheirLengthInChars() {
        assertEquals(new Values.StringPreview(5, "héllo"), Values.stringPreview(10, 1, () -> "héllo"));
        assertEquals(new Values.StringPreview(4, "abcd"), Values.stringPreview(4, null, () -> "abcd"));
        // With these arguments no text is produced, and the supplier is never called.
        assertNull(Values.stringPreview(2002, 1, () -> {
            throw new AssertionError("a long string is not read");
        }).text());
        // With 0 as the second argument, a first argument of 1000 still reads the text.
        assertEquals("x", Values.stringPreview(1000, 0, () -> "x").text());
    }
}
