/*
 * Collects a bounded log of values and step numbers. One instance is the log and holds the budget
 * and arrays. Every step recorder forwards each value it is handed, boxed if primitive, to the
 * shared log with its own step number. Records past the budget only raise dropped, and the arrays
 * double as they fill.
 */
import java.util.Arrays;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;
import java.util.function.IntConsumer;
import java.util.function.LongConsumer;

/**
 * Records the values that pass each step of a traced stream chain, inside the debuggee.
 *
 * <p>Defined by the debugger through a loader whose parent is the bootstrap loader, so it uses
 * java.* alone; built for Java 8. The log, made with {@link #OiRecorder(int)}, holds the records;
 * each step's recorder, made with {@link #OiRecorder(OiRecorder, int)}, is the argument of that
 * step's {@code peek} and writes into the log. The debugger reads {@code size}, {@code dropped},
 * {@code values} and {@code steps}, and lowers {@code budget} to stop recording.
 */
public final class OiRecorder implements Consumer<Object>, IntConsumer, LongConsumer, DoubleConsumer {

    /** Records kept, and records dropped past the budget. */
    int size;
    long dropped;
    /** The value of each record, primitives boxed, and the step that recorded it. */
    Object[] values = new Object[16];
    int[] steps = new int[16];
    /** Records past this many are dropped. */
    int budget;

    private final OiRecorder log;
    private final int step;

    public OiRecorder(int budget) {
        this.budget = budget;
        // The log refers to itself with step -1, so calling accept on it directly records under
        // -1.
        this.log = this;
        this.step = -1;
    }

    /**
     * A step recorder's own budget and arrays stay unused; only its log's fields ever change.
     */
    public OiRecorder(OiRecorder log, int step) {
        this.log = log;
        this.step = step;
    }

    @Override
    public void accept(Object value) {
        log.record(step, value);
    }

    @Override
    public void accept(int value) {
        log.record(step, Integer.valueOf(value));
    }

    @Override
    public void accept(long value) {
        log.record(step, Long.valueOf(value));
    }

    @Override
    public void accept(double value) {
        log.record(step, Double.valueOf(value));
    }

    /** Parallel streams may record from several threads at once. */
    private synchronized void record(int step, Object value) {
        // Checked first, so lowering budget to size or below stops all further records, and each
        // later call only raises dropped.
        if (size >= budget) {
            dropped++;
            return;
        }
        if (size == values.length) {
            // The doubling is done in long so a large size cannot wrap negative; from 16 slots the
            // arrays grow to 32, then 64.
            int grown = (int) Math.min(Integer.MAX_VALUE - 8L, size * 2L);
            values = Arrays.copyOf(values, grown);
            steps = Arrays.copyOf(steps, grown);
        }
        // Both arrays are grown and written together, so the same index pairs a value with its
        // step.
        values[size] = value;
        steps[size] = step;
        size++;
    }
}
