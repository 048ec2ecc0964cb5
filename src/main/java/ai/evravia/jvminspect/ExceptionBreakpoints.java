/*
 * Keeps, per VM, the JDI exception requests made from the user's specs, and swaps the whole list
 * on each set. set resolves every spec's type before changing anything in the VM, then deletes the
 * previous requests and creates new ones. If StreamCommand reports the VM silenced, the new
 * requests are created disabled and also recorded as held, and traceEnded enables exactly that
 * held list. coversWholeType matches by identity against every VM's current list, and forgetGone
 * prunes both maps to the live set. All methods synchronize on the class, so the two maps change
 * together.
 */
package ai.evravia.jvminspect;

import com.sun.jdi.ReferenceType;
import com.sun.jdi.VMDisconnectedException;
import com.sun.jdi.VirtualMachine;
import com.sun.jdi.request.EventRequest;
import com.sun.jdi.request.ExceptionRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The user's exception breakpoints, one set per VM: each {@link #set} replaces the VM's previous
 * set, and an empty list clears it.
 *
 * <p>Breakpoints set while a stream trace holds the VM's breakpoints off are created disabled and
 * switched on when the trace puts its breakpoints back.
 */
final class ExceptionBreakpoints {

    /** An exception type, or null for every exception, and which throws stop. */
    record Spec(String type, boolean caught, boolean uncaught) {
        /**
         * The type may be absent or JSON null; caught and uncaught are required. A bad member fails
         * with its path, such as "breakpoint.caught is not a Boolean: null".
         */
        static Spec of(Object value) {
            // A list, null or any other non-map fails here with the whole value in the message.
            if (!(value instanceof Map<?, ?> json)) {
                throw new IllegalArgumentException("breakpoint is not a Map: " + value);
            }
            Object type = json.get("type");
            // An absent key and a JSON null both give null, which set turns into one request for
            // every exception.
            if (type != null && !(type instanceof String)) {
                throw new IllegalArgumentException("breakpoint.type is not a String: " + type);
            }
            return new Spec((String) type, flag(json, "caught"), flag(json, "uncaught"));
        }

        private static boolean flag(Map<?, ?> json, String name) {
            // A missing flag reads as null, which is not a Boolean, so it fails the same way as a
            // wrong type.
            if (!(json.get(name) instanceof Boolean it)) {
                throw new IllegalArgumentException("breakpoint." + name + " is not a Boolean: " + json.get(name));
            }
            return it;
        }
    }

    /** The requests set per VM, and those held off until a trace ends. */
    private static final Map<VirtualMachine, List<ExceptionRequest>> SET = new IdentityHashMap<>();
    /**
     * While a VM is silenced, this holds the same list object as SET does. Both maps compare VMs
     * by identity.
     */
    private static final Map<VirtualMachine, List<ExceptionRequest>> HELD = new IdentityHashMap<>();

    private ExceptionBreakpoints() {}

    /** Forgets the requests of VMs that are no longer connected. */
    static synchronized void forgetGone(Set<VirtualMachine> live) {
        SET.keySet().retainAll(live);
        HELD.keySet().retainAll(live);
    }

    /**
     * Replaces the VM's exception breakpoints. Every named type must be loaded; a type loaded by
     * several class loaders gets one request for each.
     */
    static synchronized Map<String, Object> set(VirtualMachine vm, List<Spec> specs) throws InspectCommand.Failure {
        List<List<ReferenceType>> types = new ArrayList<>();
        for (Spec spec : specs) {
            // A null reference type makes JDI report every exception, so a spec without a type
            // still yields exactly one request.
            List<ReferenceType> loaded =
                    spec.type() == null ? Collections.singletonList(null) : vm.classesByName(spec.type());
            // Throwing before the old requests are deleted leaves the VM's previous breakpoints
            // untouched.
            if (loaded.isEmpty()) {
                throw new InspectCommand.Failure("classNotLoaded", spec.type());
            }
            types.add(loaded);
        }
        var requests = vm.eventRequestManager();
        List<ExceptionRequest> old = SET.remove(vm);
        // Dropping the held entry too means requests deleted below are never enabled later by
        // traceEnded.
        HELD.remove(vm);
        if (old != null) {
            requests.deleteEventRequests(old);
        }
        // While a trace silences the VM, new breakpoints wait for traceEnded.
        boolean held = StreamCommand.silencing(vm);
        List<ExceptionRequest> created = new ArrayList<>();
        List<Map<String, Object>> answer = new ArrayList<>();
        for (int i = 0; i < specs.size(); i++) {
            Spec spec = specs.get(i);
            for (ReferenceType type : types.get(i)) {
                ExceptionRequest request = requests.createExceptionRequest(type, spec.caught(), spec.uncaught());
                // Only the throwing thread stops. coversWholeType also relies on the policy not
                // being SUSPEND_NONE.
                request.setSuspendPolicy(EventRequest.SUSPEND_EVENT_THREAD);
                request.setEnabled(!held);
                created.add(request);
            }
            // The answer has one entry per spec, not per request, so a type loaded by two loaders
            // is still reported once.
            answer.add(Values.json("type", spec.type(), "caught", spec.caught(), "uncaught", spec.uncaught()));
        }
        SET.put(vm, created);
        if (held) {
            HELD.put(vm, created);
        }
        return Values.json("breakpoints", answer, "held", held);
    }

    /**
     * Whether the request is one of these breakpoints and stops: they carry no filter, so each
     * stops on every throw of its type. Requests of others may be narrowed in ways JDI does not
     * tell, so they do not count.
     */
    static synchronized boolean coversWholeType(ExceptionRequest request) {
        // A request switched to SUSPEND_NONE no longer counts, even while it is still listed.
        if (request.suspendPolicy() == EventRequest.SUSPEND_NONE) {
            return false;
        }
        for (List<ExceptionRequest> set : SET.values()) {
            for (ExceptionRequest it : set) {
                // Compared by identity, so only the very objects that set created can match.
                if (it == request) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Switches on the VM's breakpoints that were held off while its trace ran. */
    static synchronized void traceEnded(VirtualMachine vm) {
        List<ExceptionRequest> held = HELD.remove(vm);
        if (held != null) {
            try {
                // Requests replaced by a later set were already removed from HELD, so only the
                // current list is enabled here.
                held.forEach(ExceptionRequest::enable);
            } catch (VMDisconnectedException gone) {
                // The VM went away with its breakpoints.
            }
        }
    }
}
