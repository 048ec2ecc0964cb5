package ai.evravia.jvminspect;

import com.sun.jdi.VMDisconnectedException;
import com.sun.jdi.request.BreakpointRequest;
import com.sun.jdi.request.EventRequest;
import com.sun.jdi.request.EventRequestManager;
import com.sun.jdi.request.MethodEntryRequest;
import com.sun.jdi.request.WatchpointRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

/**
 * Disables the running JVM's enabled event requests, records which ones it changed, and puts back
 * exactly that set on the way out.
 *
 * <p>A request carrying the {@link #OWN_PROPERTY} property is left untouched.
 */
final class Silencer {

    /** The request property that marks a request as ours; {@link #silence} never disables one. */
    static final String OWN_PROPERTY = "oi";

    /** Lists the requests to sweep. */
    private final Supplier<List<EventRequest>> current;
    /**
     * The request objects we disabled; {@link #restore} matches them by identity against the
     * requests still present.
     */
    private final List<EventRequest> silenced;
    /** How many of the silenced requests are breakpoints, method entries or watchpoints. */
    private final int breakpoints;

    /**
     * The breakpoint count is fixed here. A later restore leaves it unchanged, while size drops to
     * zero.
     */
    private Silencer(Supplier<List<EventRequest>> current, List<EventRequest> silenced) {
        this.current = current;
        this.silenced = silenced;
        this.breakpoints = (int) silenced.stream().filter(Silencer::isBreakpoint).count();
    }

    /**
     * The silence of a live VM: every enabled, unmarked breakpoint, exception, method entry and
     * exit, and watchpoint request.
     */
    static Silencer silence(EventRequestManager requests) {
        return silence(() -> {
            // The list is rebuilt on every call, so restore sees the requests that exist at that
            // moment rather than those from the start.
            List<EventRequest> list = new ArrayList<>(requests.breakpointRequests());
            list.addAll(requests.exceptionRequests());
            list.addAll(requests.methodEntryRequests());
            list.addAll(requests.methodExitRequests());
            list.addAll(requests.accessWatchpointRequests());
            list.addAll(requests.modificationWatchpointRequests());
            return list;
        });
    }

    /** Breakpoints, method entries and watchpoints. */
    private static boolean isBreakpoint(EventRequest req) {
        return req instanceof BreakpointRequest
                || req instanceof MethodEntryRequest
                || req instanceof WatchpointRequest;
    }

    /** With an injectable enumeration of the requests to consider. */
    static Silencer silence(Supplier<List<EventRequest>> source) {
        List<EventRequest> silenced = new ArrayList<>();
        for (EventRequest req : source.get()) {
            // Marked requests and requests already disabled are skipped. Only the requests
            // recorded here are re-enabled later, so a request that was disabled before stays
            // disabled afterwards.
            if (req.isEnabled() && req.getProperty(OWN_PROPERTY) == null) {
                req.disable();
                silenced.add(req);
            }
        }
        return new Silencer(source, silenced);
    }

    /** How many requests this silence still holds disabled. */
    synchronized int size() {
        return silenced.size();
    }

    /** How many of the requests silenced at the start were breakpoint-like. */
    int silencedBreakpoints() {
        return breakpoints;
    }

    /**
     * Re-enable the silenced requests that still exist, end the silence, and return how many
     * could not be put back: those removed in the meantime and those whose enabling failed.
     */
    synchronized int restore() {
        int refused = 0;
        // Requests are matched by identity, never by equals.
        Set<EventRequest> live = Collections.newSetFromMap(new IdentityHashMap<>());
        try {
            // If the VM is gone, live stays empty and every silenced request counts as refused.
            live.addAll(current.get());
        } catch (VMDisconnectedException ign) {
            // The VM is gone: none of the requests can be restored.
        }
        for (EventRequest req : silenced) {
            if (!live.contains(req)) {
                refused++;
                continue;
            }
            try {
                req.enable();
            } catch (RuntimeException ign) {
                // Deleted between the check and here.
                refused++;
            }
        }
        // After restore, size is 0 and a second restore returns 0.
        silenced.clear();
        return refused;
    }
}
