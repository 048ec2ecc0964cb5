package ai.evravia.jvminspect;

import com.sun.jdi.VirtualMachine;

/**
 * Raises a debuggee's request timeout for work that must outrun the current one, and puts it back
 * afterwards.
 */
final class RequestTimeout {

    /** The raised timeout is put back on the way out, error or not. */
    interface Raised extends AutoCloseable {
        @Override
        void close();
    }

    /**
     * Access to the request timeout, available on Eclipse's JDI implementation only; {@link #of}
     * refuses any other VM.
     */
    interface Knob {
        int get();

        void set(int millis);

        static Knob of(VirtualMachine vm) throws ConnectedVms.Unsupported {
            // Only Eclipse's JDI exposes the request timeout, so other VM implementations are
            // refused.
            if (vm instanceof org.eclipse.jdi.VirtualMachine eclipse) {
                return new Knob() {
                    @Override
                    public int get() {
                        return eclipse.getRequestTimeout();
                    }

                    @Override
                    public void set(int millis) {
                        eclipse.setRequestTimeout(millis);
                    }
                };
            }
            throw new ConnectedVms.Unsupported(vm.getClass().getName() + " is not an Eclipse JDI VM");
        }
    }

    private RequestTimeout() {}

    /**
     * The timeout is never lowered. With 5000 in place and 60000 asked, it becomes 60000 and close
     * puts back 5000. With 90000 in place, nothing is changed and close does nothing.
     */
    static Raised raise(Knob jdi, int atLeastMillis) {
        int before = jdi.get();
        int raised = Math.max(before, atLeastMillis);
        if (raised == before) {
            return () -> {};
        }
        jdi.set(raised);
        return () -> {
            // Only undo our own raise: put back the old value while the one we set is still in
            // place, so a timeout changed by someone else in between is kept.
            if (jdi.get() == raised) {
                jdi.set(before);
            }
        };
    }
}
