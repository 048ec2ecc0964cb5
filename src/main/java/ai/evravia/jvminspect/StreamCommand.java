package ai.evravia.jvminspect;

import com.sun.jdi.AbsentInformationException;
import com.sun.jdi.ClassNotLoadedException;
import com.sun.jdi.IncompatibleThreadStateException;
import com.sun.jdi.InternalException;
import com.sun.jdi.InvalidStackFrameException;
import com.sun.jdi.InvalidTypeException;
import com.sun.jdi.InvocationException;
import com.sun.jdi.ObjectCollectedException;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.VMDisconnectedException;
import com.sun.jdi.VirtualMachine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jdi.TimeoutException;
import org.eclipse.jdt.ls.core.internal.IDelegateCommandHandler;

/**
 * The real-run trace commands {@code evravia.jvm.stream.arm/collect/stop/abort/wait/release}.
 *
 * <p>{@code arm} takes {@code { threadId, plan, token?, budget? }} for a suspended thread of a VM
 * that can force early returns and report method return values. There is one trace per VM: a
 * running one is {@code busy}, a finished one is released when the next is armed. The wait is
 * capped at thirty seconds. Traces of a VM that has disconnected keep their final answer, so a
 * later {@code wait} on them still answers.
 */
public final class StreamCommand implements IDelegateCommandHandler {

    private static final String PREFIX = "evravia.jvm.stream.";
    private static final long MAX_WAIT_MS = 30_000L;
    /**
     * At most 16 final answers are kept. The seventeenth put evicts the oldest one by insertion
     * order.
     */
    private static final int GONE_KEPT = 16;

    /**
     * The first trace id is 1. Ids are unique across every VM in this process.
     */
    private static final AtomicLong IDS = new AtomicLong();
    /** One trace per VM, running or finished. */
    private static final Map<VirtualMachine, RealRunTrace> TRACES = new IdentityHashMap<>();
    /** The token each trace was armed with, if any; entries leave with their trace. */
    private static final Map<RealRunTrace, String> TOKENS = new IdentityHashMap<>();

    /** Final answers of traces whose VM went away, by trace id; only the newest are kept. */
    private static final Map<Long, Map<String, Object>> GONE = new LinkedHashMap<>() {
        private static final long serialVersionUID = 1L;

        @Override
        protected boolean removeEldestEntry(Map.Entry<Long, Map<String, Object>> eldest) {
            return size() > GONE_KEPT;
        }
    };

    @Override
    public Object executeCommand(String commandId, List<Object> arguments, IProgressMonitor monitor)
            throws Exception {
        try {
            List<VmSelector.VmInfo> vms = InspectCommand.connected();
            // This must run before select. A VM that has just disconnected then already has its
            // answer in GONE when select fails.
            forgetGone(vms);
            VmSelector.Target target = VmSelector.Target.of(arguments.get(0));
            Map<?, ?> params = (Map<?, ?>) arguments.get(1);
            // For example, "evravia.jvm.stream.wait" gives "wait".
            String op = commandId.substring(PREFIX.length());
            VirtualMachine vm;
            try {
                vm = InspectCommand.select(vms, target);
            } catch (InspectCommand.Failure vmGone) {
                // A trace outlives the JVM it was recording: wait answers what it last said and
                // release succeeds. arm carries no trace id, so it never looks here.
                Map<String, Object> last = op.equals("arm") ? null : gone(params);
                // The answer is null when no numeric traceId was given or when the answer has been
                // evicted from GONE.
                if (last == null) {
                    throw vmGone;
                }
                return switch (op) {
                    case "wait" -> InspectCommand.ok(last);
                    case "release" -> InspectCommand.ok(Map.of());
                    // Collect, stop and abort cannot act on a gone VM, so they report the original
                    // failure.
                    default -> throw vmGone;
                };
            }
            return switch (op) {
                case "arm" -> InspectCommand.ok(Values.json("traceId", arm(vm, target, params)));
                case "collect" -> InspectCommand.ok(collect(vm, target, trace(vm, params)));
                case "stop" -> InspectCommand.ok(Values.json("records", trace(vm, params).stopRecording()));
                case "abort" -> InspectCommand.ok(trace(vm, params).abort());
                // The wait is clamped to 0..30000 ms. A value of -5 waits 0 ms, and 60000 waits
                // 30000 ms.
                case "wait" -> InspectCommand.ok(trace(vm, params)
                        .await(Math.min(Math.max(0L, number(params, "ms").longValue()), MAX_WAIT_MS)));
                // A token without a trace id releases only the trace armed with that token;
                // otherwise the named trace is released.
                case "release" -> params.get("token") instanceof String token
                        && !(params.get("traceId") instanceof Number)
                        ? InspectCommand.ok(releaseArmed(vm, token))
                        : InspectCommand.ok(release(vm, trace(vm, params)));
                // IllegalArgumentException is not among the exceptions caught below. Malformed
                // arguments propagate to the caller instead of becoming an error answer.
                default -> throw new IllegalArgumentException("unknown command " + commandId);
            };
        } catch (InspectCommand.Failure e) {
            return InspectCommand.error(e.code, e.getMessage());
        } catch (ConnectedVms.Unsupported e) {
            return InspectCommand.error("unsupported", e.getMessage());
        } catch (Handles.Stale e) {
            return InspectCommand.error("stale", e.getMessage());
        } catch (IncompatibleThreadStateException e) {
            return InspectCommand.error("notSuspended", "the thread is not stopped at an event: " + e.getMessage());
        } catch (AbsentInformationException e) {
            return InspectCommand.error("unsupported", "compiled without debug information: " + e.getMessage());
        } catch (ObjectCollectedException e) {
            return InspectCommand.error("collected", String.valueOf(e.getMessage()));
        } catch (TimeoutException e) {
            return InspectCommand.error("timedOut", String.valueOf(e.getMessage()));
        } catch (VMDisconnectedException e) {
            return InspectCommand.error("vmNotFound", "the VM disconnected");
        } catch (InvocationException | ClassNotLoadedException | InvalidTypeException
                | InvalidStackFrameException | InternalException
                | IllegalStateException | ClassCastException e) {
            return InspectCommand.error("failed", e.toString());
        }
    }

    private static long arm(VirtualMachine vm, VmSelector.Target target, Map<?, ?> params) throws Exception {
        // The arguments are parsed before any VM check, so a malformed plan or budget fails first.
        long threadId = number(params, "threadId").longValue();
        RealRunPlan plan = RealRunPlan.of(params.get("plan"));
        int budget = budget(params.get("budget"));
        if (!vm.canForceEarlyReturn() || !vm.canGetMethodReturnValues()) {
            throw new InspectCommand.Failure("unsupported",
                    "the VM cannot force early returns or report method return values");
        }
        ThreadReference initial = vm.allThreads().stream()
                .filter(t -> t.uniqueID() == threadId)
                .findFirst()
                .orElseThrow(() -> new InspectCommand.Failure("stale", "no thread " + threadId));
        if (!initial.isSuspended()) {
            throw new InspectCommand.Failure("notSuspended", "thread " + threadId + " is running");
        }
        JavaDebugSessions.Hub hub = JavaDebugSessions.of(vm).orElseThrow(() -> new InspectCommand.Failure("noSession",
                "java-debug registered no session for this VM (hotCodeReplace is never?)"));
        // Lock order is handles first, then TRACES, and never the reverse. The TRACES lock is held
        // only briefly, so silencing and trace lookups never wait on an arm.
        synchronized (InspectCommand.handlesFor(vm)) {
            // One trace per VM: a running one refuses the arm, a finished one is released first.
            RealRunTrace prior;
            synchronized (TRACES) {
                prior = TRACES.get(vm);
            }
            if (prior != null && prior.state().wire.equals("running")) {
                throw new InspectCommand.Failure("busy", "trace " + prior.id + " is running");
            }
            if (prior != null) {
                // Releasing a finished prior trace also removes it from TRACES and TOKENS before
                // the new one is put in.
                release(vm, prior);
            }
            RealRunTrace trace = RealRunTrace.arm(
                    IDS.incrementAndGet(), vm, initial, plan, budget, target.generation(), hub);
            synchronized (TRACES) {
                TRACES.put(vm, trace);
                // A token that is not a String is ignored. The trace can then be released only by
                // its id.
                if (params.get("token") instanceof String tok) {
                    TOKENS.put(trace, tok);
                }
            }
            return trace.id;
        }
    }

    private static Map<String, Object> collect(
            VirtualMachine vm, VmSelector.Target target, RealRunTrace trace) throws InspectCommand.Failure {
        // The handles are shared with the inspect commands; register under their lock.
        var handles = InspectCommand.handlesFor(vm);
        synchronized (handles) {
            return trace.collect(handles, target.generation());
        }
    }

    /** Whether the VM's trace is silencing its requests; false for a VM without a trace. */
    static boolean silencing(VirtualMachine vm) {
        RealRunTrace trace;
        synchronized (TRACES) {
            trace = TRACES.get(vm);
        }
        // silencing is asked outside the lock, on the trace found at that moment.
        return trace != null && trace.silencing();
    }

    private static RealRunTrace trace(VirtualMachine vm, Map<?, ?> params) throws InspectCommand.Failure {
        long id = number(params, "traceId").longValue();
        synchronized (TRACES) {
            RealRunTrace trace = TRACES.get(vm);
            // Only the newest trace of a VM is kept, so an older trace id on the same VM answers
            // noTrace.
            if (trace == null || trace.id != id) {
                throw new InspectCommand.Failure("noTrace", "no trace " + id + " on this VM");
            }
            return trace;
        }
    }

    private static Map<String, Object> gone(Map<?, ?> params) {
        if (params.get("traceId") instanceof Number id) {
            synchronized (TRACES) {
                // GONE is keyed by long, so an Integer or a Double id finds the same entry.
                return GONE.get(id.longValue());
            }
        }
        return null;
    }

    private static Map<String, Object> release(VirtualMachine vm, RealRunTrace trace) {
        trace.release();
        // A trace still running after release stays registered. Two-argument remove drops the
        // entry only while it still maps to this trace, so a trace armed in the meantime survives.
        if (!trace.state().wire.equals("running")) {
            synchronized (TRACES) {
                TRACES.remove(vm, trace);
                TOKENS.remove(trace);
            }
        }
        return Map.of();
    }

    /** Releases the VM's trace only if it was armed with this token; otherwise does nothing. */
    private static Map<String, Object> releaseArmed(VirtualMachine vm, String token) {
        synchronized (InspectCommand.handlesFor(vm)) {
            RealRunTrace trace;
            synchronized (TRACES) {
                trace = TRACES.get(vm);
                // An unknown or mismatched token is answered with an empty success, not an error.
                if (trace == null || !token.equals(TOKENS.get(trace))) {
                    return Map.of();
                }
            }
            return release(vm, trace);
        }
    }

    /**
     * End the traces of VMs that are no longer connected, keeping their final answers in
     * {@link #GONE}, and drop the recorder classes of those VMs.
     */
    private static void forgetGone(List<VmSelector.VmInfo> vms) {
        Set<VirtualMachine> live = Collections.newSetFromMap(new IdentityHashMap<>());
        for (VmSelector.VmInfo info : vms) {
            live.add(info.vm());
        }
        // Collect releases under the lock, run them outside it.
        List<RealRunTrace> toRelease = new ArrayList<>();
        // vmGone and ended run, and the answer is put into GONE, before the entry is removed. A
        // wait arriving after removal therefore finds the answer.
        synchronized (TRACES) {
            for (var it = TRACES.entrySet().iterator(); it.hasNext(); ) {
                var entry = it.next();
                if (live.contains(entry.getKey())) {
                    continue;
                }
                var trace = entry.getValue();
                trace.vmGone();
                TOKENS.remove(trace);
                GONE.put(trace.id, trace.ended());
                toRelease.add(trace);
                it.remove();
            }
        }
        for (var trace : toRelease) {
            trace.release();
        }
        // The same live set drives the recorder cleanup, so a recorder is dropped together with
        // its VM's trace.
        RecorderLoader.retain(live);
    }

    /** A whole number from 1 up to {@link Integer#MAX_VALUE}; absent selects the default. */
    private static int budget(Object value) throws InspectCommand.Failure {
        if (value == null) {
            return RealRunTrace.DEFAULT_BUDGET;
        }
        if (value instanceof Number n) {
            double d = n.doubleValue();
            // A value of 2.0 is accepted as 2. A value of 2.5, 0 or 3e9 is refused. An absent
            // budget gives 50000.
            if (d >= 1 && d <= Integer.MAX_VALUE && d == Math.rint(d)) {
                return n.intValue();
            }
        }
        throw new InspectCommand.Failure("badArgument", "budget must be a whole number from 1 to "
                + Integer.MAX_VALUE + ", not " + value);
    }

    private static Number number(Map<?, ?> params, String key) {
        Object value = params.get(key);
        if (value instanceof Number n) {
            return n;
        }
        throw new IllegalArgumentException(key + " is not a number: " + value);
    }
}
