package ai.evravia.jvminspect;

import com.sun.jdi.AbsentInformationException;
import com.sun.jdi.ArrayReference;
import com.sun.jdi.BooleanValue;
import com.sun.jdi.ClassType;
import com.sun.jdi.Field;
import com.sun.jdi.IncompatibleThreadStateException;
import com.sun.jdi.IntegerValue;
import com.sun.jdi.InvocationException;
import com.sun.jdi.LocalVariable;
import com.sun.jdi.Location;
import com.sun.jdi.LongValue;
import com.sun.jdi.Method;
import com.sun.jdi.ObjectCollectedException;
import com.sun.jdi.ObjectReference;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.StackFrame;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.VMDisconnectedException;
import com.sun.jdi.Value;
import com.sun.jdi.VirtualMachine;
import com.sun.jdi.event.Event;
import com.sun.jdi.event.EventSet;
import com.sun.jdi.event.MethodEntryEvent;
import com.sun.jdi.event.MethodExitEvent;
import com.sun.jdi.event.VMDeathEvent;
import com.sun.jdi.event.VMDisconnectEvent;
import com.sun.jdi.request.EventRequest;
import com.sun.jdi.request.EventRequestManager;
import com.sun.jdi.request.ExceptionRequest;
import com.sun.jdi.request.MethodEntryRequest;
import com.sun.jdi.request.MethodExitRequest;
import com.sun.jdi.request.StepRequest;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.ToLongFunction;

/**
 * Traces one run of a stream chain on a suspended thread.
 *
 * <p>Each step's stream is wrapped with a recording {@code peek} as it is returned, the terminal
 * is run by invoking it from the debugger with breakpoints switched off, and its outcome is handed
 * back to the program while the thread stays parked for {@link #collect}.
 */
final class RealRunTrace {

    /**
     * The three running states share the wire name "running". fail() and await() test that name,
     * so they treat the three as one.
     */
    enum State {
        ARMED("running"), BUILDING("running"), TERMINAL_RUNNING("running"),
        PARKED("parked"), FAILED("failed"), CANCELLED("cancelled");

        final String wire;
        State(String wire) { this.wire = wire; }
    }

    static final int DEFAULT_BUDGET = 50_000;

    private static final Set<String> STREAM_TYPES = Set.of(
            "java.util.stream.Stream", "java.util.stream.IntStream",
            "java.util.stream.LongStream", "java.util.stream.DoubleStream");

    /** The modifiers, which are not wrapped; everything else is a step. */
    private static final Set<String> MODIFIERS =
            Set.of("parallel", "sequential", "unordered", "onClose");

    /** Records are read out of the VM this many at a time. */
    private static final int CHUNK = 16384;

    /** How long each step of {@link #abort} waits for the thread to leave the terminal. */
    private static final long ABORT_STEP_MS = 2_000;

    /** How often {@link #await} asks whether the program has begun to exit. */
    private static final long LIVENESS_POLL_MS = 500;

    static final String CANCEL_PREFIX = "oi-cancel:";

    static final String CANCELLED = "cancelled before the terminal ran";

    static final String EXITED =
            "the program began to exit while the terminal ran, and the VM cannot finish exiting "
            + "while the debugger runs code in it: stop the debug session";

    /** A line-table entry: source line and code index. */
    record LineEntry(int line, long codeIndex) { }

    final long id;
    final VirtualMachine vm;
    final ThreadReference thread;
    final RealRunPlan plan;
    final int budget;

    /** The debug generation this was armed in; {@link #collect} needs a newer one. */
    private final long generation;

    private final long armedNanos = System.nanoTime();

    private final List<String> errors = new CopyOnWriteArrayList<>();
    private final ThreadPoolExecutor worker;

    private final Object stateLock = new Object();
    private State state = State.ARMED;
    /** Set with {@link #state}, under {@link #stateLock}. */
    private String detail;
    /** Set once by {@link #release()}. */
    private boolean released;
    /** Set with {@code state}, under the lock, once the terminal has run. */
    private String terminalKind;
    private Value terminalValue;

    private Method userMethod;
    private int depth;
    private ClassType recorder;
    private Method stepRecorder;
    private ObjectReference log;
    private ObjectReference cancel;

    private JavaDebugSessions.Subscription subscription;
    /** Breakpoint silencers to restore; more are added while the terminal runs. */
    private final List<Silencer> silencers = new CopyOnWriteArrayList<>();
    private final List<ObjectReference> pinned = new CopyOnWriteArrayList<>();

    private volatile int size;
    private volatile long dropped;
    /** True while the terminal is being invoked. */
    private volatile boolean invoking;
    private volatile EventRequest wake;

    private final Object silenceLock = new Object();

    /** The method requests this trace owns, disabled and re-enabled between steps. */
    private final List<EventRequest> requests = new ArrayList<>();

    private EventRequest userExits;
    private StepRequest frameExit;
    private int rootSkip;
    private int nextOp;
    private int nextStep;
    private ObjectReference lastWrapped;
    /** Whether the wrapped streams are made sequential. */
    private volatile boolean sequentialized;
    /** The method whose return was just replaced; the exit event it echoes is skipped once. */
    private Method echoMethod;
    private Value echoValue;
    private EventSet parked;
    private Method terminalMethod;
    /** Watches for the terminal's exception going uncaught; deleted when no longer needed. */
    private volatile EventRequest uncaught;
    /** Set once {@link #collect} has run; {@link #dispose()} then leaves the thread alone. */
    private volatile boolean steppedOut;

    private RealRunTrace(long id, VirtualMachine vm, ThreadReference thread, RealRunPlan plan, int budget,
                         long generation) {
        this.id = id;
        this.vm = vm;
        this.thread = thread;
        this.plan = plan;
        this.budget = budget;
        this.generation = generation;
        // One daemon thread, which times out when idle.
        this.worker = new ThreadPoolExecutor(1, 1, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<>(),
                runnable -> {
                    Thread created = new Thread(runnable, "evravia stream trace " + id);
                    created.setDaemon(true);
                    return created;
                });
        // The single thread is a daemon and exits after 30 seconds idle, so an idle trace holds no
        // thread.
        this.worker.allowCoreThreadTimeOut(true);
    }

    static RealRunTrace arm(long id, VirtualMachine vm, ThreadReference thread, RealRunPlan plan,
                            int budget, long generation, JavaDebugSessions.Hub hub) throws Exception {
        // Setup invokes code in the VM and registers requests, so any exception or error releases
        // the trace before it is rethrown.
        RealRunTrace trace = new RealRunTrace(id, vm, thread, plan, budget, generation);
        try {
            // Any failure while setting up releases the trace.
            trace.setUp(hub);
            return trace;
        } catch (Exception | Error e) {
            trace.release();
            throw e;
        }
    }

    private void setUp(JavaDebugSessions.Hub hub) throws Exception {
        StackFrame here = thread.frame(0);
        Location at = here.location();
        userMethod = at.method();
        // This is the frame count at the chain's start. calledByUser() and stillParked() expect
        // depth + 1 frames, and leftStatement() treats depth or fewer as the user frame having
        // returned.
        depth = thread.frameCount();
        // A lambda of the chain that a caller is running is not the chain's start.
        if (isLambda(userMethod) && chainRunsBelow(at.lineNumber())) {
            throw new InspectCommand.Failure("notAtChainStart",
                    "line " + at.lineNumber() + " is inside " + userMethod.name() + ", a lambda of the chain "
                            + "on line " + (plan.firstLine() + 1) + ", which a caller runs");
        }
        if (!atChainStart(new LineEntry(at.lineNumber(), at.codeIndex()), plan.firstLine(),
                lineTable(userMethod))) {
            throw new InspectCommand.Failure("notAtChainStart",
                    "line " + at.lineNumber() + ", code index " + at.codeIndex() + ", is not where the "
                            + "statement on line " + (plan.firstLine() + 1) + " starts");
        }

        // Without a root call, the chain starts from a stream local.
        LocalVariable local = plan.root() == null ? streamLocal(here) : null;
        ObjectReference source = null;
        if (local != null) {
            // A local holding null has no stream to wrap.
            if (!(here.getValue(local) instanceof ObjectReference stream)) {
                throw new InspectCommand.Failure("unsupported", plan.local() + " is null");
            }
            source = stream;
        }

        // Breakpoints stay off while the debugger runs code in the program.
        silencers.add(Silencer.silence(vm.eventRequestManager()));

        recorder = RecorderLoader.classFor(vm, thread);
        // Each step gets its own recorder made with this two-argument constructor, sharing the log
        // and carrying its step number.
        stepRecorder = RecorderLoader.method(recorder, "<init>", "(LOiRecorder;I)V");
        log = keep(RecorderLoader.pin(() -> recorder.newInstance(thread,
                RecorderLoader.method(recorder, "<init>", "(I)V"),
                List.of(vm.mirrorOf(budget)), ObjectReference.INVOKE_SINGLE_THREADED)));

        ClassType failure = RecorderLoader.classType(vm, "java.lang.RuntimeException");
        // Eight random bytes give a 16-hex-digit suffix, so the cancel exception's message is
        // distinct to this trace.
        byte[] nonce = new byte[8];
        new SecureRandom().nextBytes(nonce);
        String token = CANCEL_PREFIX + HexFormat.of().formatHex(nonce);
        cancel = keep(RecorderLoader.pin(() -> failure.newInstance(thread,
                RecorderLoader.method(failure, "<init>", "(Ljava/lang/String;)V"),
                List.of(vm.mirrorOf(token)), ObjectReference.INVOKE_SINGLE_THREADED)));

        subscription = hub.subscribe(this::onEvent,
                exception -> errors.add("event listener: " + exception));

        if (source != null) {
            // The source is wrapped as step 0 and written back into the local, so the statement
            // reads the wrapped stream.
            sequentialized = plan.sequentialize() || isParallel(source);
            lastWrapped = wrap(source, nextStep++, sequentialized);
            thread.frame(0).setValue(local, lastWrapped);
        } else {
            rootSkip = plan.root().skip();
            sequentialized = plan.sequentialize();
        }

        // Fires when the user frame is stepped out of, so that leftStatement() sees it.
        frameExit = vm.eventRequestManager().createStepRequest(thread,
                StepRequest.STEP_MIN, StepRequest.STEP_OUT);
        own(frameExit);

        // A local with no steps goes straight to watching for the terminal on the wrapped source.
        if (source != null && plan.steps().isEmpty()) {
            watchTerminal();
        } else {
            watchBuild();
        }

        // Publishes the fields set above to the threads that take the lock.
        synchronized (stateLock) {
        }
    }

    /**
     * Is this where a chain begins?
     *
     * <p>It is when {@code at} is on or below the chain's first line and no line-table entry on
     * those lines has a lower code index.
     */
    static boolean atChainStart(LineEntry at, int firstLine, List<LineEntry> chainEntries) {
        if (at.line() - 1 < firstLine) {
            return false;
        }
        for (LineEntry entered : chainEntries) {
            if (entered.line() - 1 >= firstLine && entered.codeIndex() < at.codeIndex()) {
                return false;
            }
        }
        return true;
    }

    /** Synthetic methods and {@code lambda$} bodies. */
    private static boolean isLambda(Method method) {
        // Synthetic methods count as lambdas whatever their name.
        return method.isSynthetic() || method.name().startsWith("lambda$");
    }

    /** Whether a caller's method in the same class has code on the chain's lines up to {@code callerLine}. */
    private boolean chainRunsBelow(int callerLine) throws Exception {
        ReferenceType owner = userMethod.declaringType();
        List<StackFrame> frames = thread.frames();
        // Frame 0 is skipped. Only methods of the same declaring type are searched, and native
        // frames are passed over.
        for (StackFrame frame : frames.subList(1, frames.size())) {
            Method method = frame.location().method();
            if (!method.declaringType().equals(owner) || method.isNative()) {
                continue;
            }
            for (LineEntry entered : lineTable(method)) {
                // An entry counts when its 1-based line lies from the chain's first line up to the
                // caller's line.
                if (entered.line() - 1 >= plan.firstLine() && entered.line() <= callerLine) {
                    return true;
                }
            }
        }
        return false;
    }

    private static List<LineEntry> lineTable(Method method) throws InspectCommand.Failure {
        try {
            List<LineEntry> entries = new ArrayList<>();
            for (Location at : method.allLineLocations()) {
                entries.add(new LineEntry(at.lineNumber(), at.codeIndex()));
            }
            return entries;
        } catch (AbsentInformationException e) {
            // Without a line table there is no way to know which chain is here.
            throw new InspectCommand.Failure("unsupported", method + " was compiled without line numbers");
        }
    }

    /** Finds the plan's stream local in the frame and checks its declared type. */
    private LocalVariable streamLocal(StackFrame here) throws InspectCommand.Failure {
        if (plan.local() == null) {
            throw new InspectCommand.Failure("badArgument", "the plan has neither a root call nor a local");
        }
        LocalVariable local;
        try {
            local = here.visibleVariableByName(plan.local());
        } catch (AbsentInformationException e) {
            throw new InspectCommand.Failure("unsupported", "the method was compiled without local variable names");
        }
        if (local == null) {
            throw new InspectCommand.Failure("unsupported", "no local " + plan.local() + " is visible here");
        }
        // Only the four java.util.stream interface types are accepted as the declared type. Any
        // other declared type is refused.
        if (!STREAM_TYPES.contains(local.typeName())) {
            throw new InspectCommand.Failure("unsupported", plan.local() + " is declared as " + local.typeName()
                    + ", not as a java.util.stream stream");
        }
        return local;
    }

    /** Runs on the event thread and hands this trace's events to the worker. */
    private void onEvent(JavaDebugSessions.HubEvent hubEvent) throws Exception {
        Event event = hubEvent.event();
        // Only the first failure tears down; later death or disconnect events just return.
        if (event instanceof VMDeathEvent || event instanceof VMDisconnectEvent) {
            if (fail("the VM disconnected")) {
                worker.execute(this::teardown);
            }
            return;
        }
        EventRequest fired = event.request();
        // Every request this trace owns carries its id under Silencer.OWN_PROPERTY, and own() stores
        // it as a boxed Long. The wake request carries the id too, so it is excluded by identity.
        if (fired == null || fired == wake || !Long.valueOf(id).equals(fired.getProperty(Silencer.OWN_PROPERTY))) {
            return;
        }

        EventSet suspended = hubEvent.eventSet();
        // Once parked, the event set stays suspended until handle() resumes it. The exception is a
        // terminal entry that handle() leaves parked for collect().
        hubEvent.park();
        worker.execute(() -> handle(event, suspended));
    }

    private void handle(Event event, EventSet suspended) {
        boolean parked = false;
        try {
            // The first owned event moves ARMED to BUILDING. After a release or failure, events
            // are only resumed.
            if (!building()) {
                return;
            }
            if (leftStatement()) {
                if (fail("the chain did not run: its statement ended before "
                        + plan.terminal().name() + " was called")) {
                    teardown();
                }
                return;
            }
            // These two requests exist only to trigger the leftStatement() check above.
            if (event.request() == userExits || event.request() == frameExit) {
                return;
            }
            if (event instanceof MethodExitEvent exit) {
                onExit(exit);
            } else if (event instanceof MethodEntryEvent entry) {
                parked = onTerminalEntry(entry, suspended);
            }
        } catch (VMDisconnectedException e) {
            fail("the VM disconnected");
        } catch (Exception | Error e) {
            if (fail(e.toString())) {
                teardown();
            }
        } finally {
            // Once released, the trace is disposed on the worker after each event, so a release
            // made during handling is honoured.
            if (!parked) {
                resume(suspended);
            }
            if (released()) {
                dispose();
            }
        }
    }

    private boolean released() {
        synchronized (stateLock) {
            return released;
        }
    }

    /** Moves an armed trace to building; false once released or past building. */
    private boolean building() {
        synchronized (stateLock) {
            if (released) {
                return false;
            }
            if (state == State.ARMED) {
                state = State.BUILDING;
            }
            return state == State.BUILDING;
        }
    }

    private void onExit(MethodExitEvent event) throws Exception {
        Method returned = event.method();
        // Only the exit that comes right after a forced return can be its echo, so the echo state
        // is cleared whether or not this exit matches it.
        if (echoMethod != null) {
            boolean echo = returned.equals(echoMethod) && Objects.equals(event.returnValue(), echoValue);
            echoMethod = null;
            echoValue = null;
            if (echo) {
                // The exit of the call whose return was just replaced.
                return;
            }
        }
        // A null lastWrapped means the root call has not yet returned.
        if (lastWrapped == null) {
            RealRunPlan.StepSpec root = plan.root();
            if (!matches(returned, root) || !STREAM_TYPES.contains(returned.returnTypeName()) || !calledByUser()) {
                return;
            }
            // The first rootSkip matching returns are let through. For example, with a skip of 2,
            // the third matching return is the one wrapped.
            if (rootSkip > 0) {
                rootSkip--;
                return;
            }
            ObjectReference raw = returned(event, root);
            // The requests are thread-filtered and the invokes in wrap() run on this same thread.
            // Disabling them keeps the peek and sequential calls from raising events of their own.
            // advance() or watchTerminal() turns watching back on.
            setEnabled(false);
            // A root that is already parallel turns sequentialized on for the rest of the trace,
            // even when the plan did not ask for it.
            if (!sequentialized && isParallel(raw)) {
                sequentialized = true;
            }
            replace(event, wrap(raw, nextStep++, sequentialized));
            return;
        }

        // Once the root has been wrapped, only instance calls on the last stream handed back, made
        // directly from the user method, count as chain steps.
        if (returned.isStatic() || returned.isConstructor() || !calledByUser()
                || !lastWrapped.equals(thread.frame(0).thisObject())) {
            return;
        }
        // Steps must return in plan order; the first call on the chain that does not match the
        // next expected name and arity fails the trace.
        RealRunPlan.StepSpec expected = plan.steps().get(nextOp);
        if (!matches(returned, expected)) {
            if (fail("missed " + expected.name())) {
                teardown();
            }
            return;
        }
        nextOp++;

        ObjectReference raw = returned(event, expected);
        // Only the first wrap appends sequential(); later steps are wrapped without it.
        if (!MODIFIERS.contains(expected.name())) {
            setEnabled(false);
            replace(event, wrap(raw, nextStep++, false));
        } else if (sequentialized && expected.name().equals("parallel")) {
            // A sequentialized trace turns parallel() into sequential().
            setEnabled(false);
            replace(event, invoke(raw, "sequential"));
        } else {
            advance(raw);
        }
    }

    private void replace(MethodExitEvent event, ObjectReference stream) throws Exception {
        // The forced return raises the method's exit again, carrying this stream, and onExit skips
        // that echo once.
        thread.forceEarlyReturn(stream);
        echoMethod = event.method();
        echoValue = stream;
        advance(stream);
    }

    private void advance(ObjectReference stream) {
        lastWrapped = stream;
        // After the last plan step, the build watch is replaced by the terminal watch on the last
        // stream.
        if (nextOp == plan.steps().size()) {
            watchTerminal();
        } else {
            setEnabled(true);
        }
    }

    /** Returns true when the thread is left parked. */
    private boolean onTerminalEntry(MethodEntryEvent event, EventSet suspended) throws Exception {
        Method entered = event.method();
        if (entered.isStatic() || entered.isConstructor() || !calledByUser()) {
            return false;
        }
        // The first stream call on the last stream, other than the terminal, fails the trace.
        if (!matches(entered, plan.terminal())) {
            if (fail("missed " + plan.terminal().name())) {
                teardown();
            }
            return false;
        }

        // A release may have happened since building() was checked.
        synchronized (stateLock) {
            // A release or failure since building() was checked means the terminal is not run.
            if (released || state != State.BUILDING) {
                return false;
            }
            state = State.TERMINAL_RUNNING;
        }
        // Watching stops before the invoke, since the terminal's own calls would match the
        // requests.
        stopWatching();
        silencers.add(Silencer.silence(vm.eventRequestManager()));

        // At entry, frame 0 is the terminal's own frame, so these are the receiver and arguments
        // the program passed.
        StackFrame frame = thread.frame(0);
        ObjectReference receiver = frame.thisObject();
        List<Value> args = frame.getArgumentValues();

        // A one-shot method entry on this thread during the invoke; onEvent ignores its events.
        wakeInsideInvoke();

        invoking = true;
        String kind;
        Value result;
        // The invoke may run for as long as the terminal does, so the request timeout is raised
        // for its duration and put back when the window closes.
        try (RequestTimeout.Raised window = RequestTimeout.raise(RequestTimeout.Knob.of(vm), Integer.MAX_VALUE)) {
            // The terminal itself, nonvirtually, with only this thread resumed.
            result = receiver.invokeMethod(thread,
                    entered, args, ObjectReference.INVOKE_SINGLE_THREADED | ObjectReference.INVOKE_NONVIRTUAL);
            kind = "void".equals(entered.returnTypeName()) ? "void" : "value";
        } catch (InvocationException e) {
            result = e.exception();
            kind = "threw";
        } finally {
            // The flag is cleared under silenceLock so that resilence() cannot add a silencer
            // after this point. restoreSilencers() then switches back on every breakpoint that was
            // switched off during the invoke.
            synchronized (silenceLock) {
                invoking = false;
            }
            deleteWake();
        }

        try {
            // The terminal has already run once through the invoke above. The program's own frame
            // is still at the terminal's entry, so it is made to return or throw that outcome at
            // once instead of running the terminal body a second time.
            if (kind.equals("threw")) {
                // Rethrow the terminal's exception in the program's thread.
                thread.stop((ObjectReference) result);
            } else {
                thread.forceEarlyReturn(kind.equals("void") ? vm.mirrorOfVoid() : result);
            }
        } catch (Exception disposing) {
            // The outcome could not be handed back, so the program gets the cancel exception.
            try {
                thread.stop(cancel);
            } catch (Exception stopping) {
                errors.add("cancelling the terminal: " + stopping);
            }
            restoreSilencers();
            if (fail(disposing instanceof ObjectCollectedException
                    ? "the terminal ran, but what it " + (kind.equals("threw") ? "threw" : "returned")
                            + " was garbage collected before it could be handed back: the program got the cancel exception instead"
                    : "the terminal ran but its outcome could not be returned: " + disposing)) {
                teardown();
            }
            return false;
        }

        // The outcome is pinned so that collect() can still read it while the thread stays parked.
        if (result instanceof ObjectReference held) {
            keep(pinned(held));
        }
        restoreSilencers();
        if (kind.equals("threw")) {
            watchUncaught((ObjectReference) result);
        }

        boolean parked;
        synchronized (stateLock) {
            terminalKind = kind;
            terminalValue = result;
            // A release that came while the terminal ran leaves the trace failed. The caller then
            // resumes the thread in its finally block.
            parked = !released && state == State.TERMINAL_RUNNING;
            if (parked) {
                state = State.PARKED;
            } else if (state == State.TERMINAL_RUNNING) {
                // Released while the terminal ran.
                state = State.FAILED;
                detail = "released";
            }
            stateLock.notifyAll();
        }
        closeSubscription();

        if (parked) {
            // The event set is kept suspended, so the thread stays inside the terminal's frame
            // until collect() or dispose().
            this.parked = suspended;
            this.terminalMethod = entered;
        } else {
            // Nothing will be collected, so the uncaught watch goes.
            deleteUncaught();
        }
        return parked;
    }

    /**
     * Stops the thread if the terminal's exception goes uncaught, unless an existing
     * uncaught-exception request already covers the whole of its type.
     */
    private void watchUncaught(ObjectReference terminalException) {
        try {
            EventRequestManager manager = vm.eventRequestManager();
            ReferenceType thrown = terminalException.referenceType();
            for (ExceptionRequest existing : manager.exceptionRequests()) {
                // Disabled requests, requests that ignore uncaught throws, and this trace's own
                // requests are not counted.
                if (!existing.isEnabled() || !existing.notifyUncaught() || existing.getProperty(Silencer.OWN_PROPERTY) != null) {
                    continue;
                }
                if (covers(existing.exception(), thrown) && ExceptionBreakpoints.coversWholeType(existing)) {
                    return;
                }
            }
            // A null type with caught false and uncaught true stops on any uncaught throw, but
            // only on this thread.
            ExceptionRequest request = manager.createExceptionRequest(null, false, true);
            request.addThreadFilter(thread);
            request.setSuspendPolicy(EventRequest.SUSPEND_EVENT_THREAD);
            request.putProperty(Silencer.OWN_PROPERTY, id);
            request.enable();
            uncaught = request;
        } catch (VMDisconnectedException theVmIsGone) {
            // The session has ended.
        } catch (RuntimeException e) {
            errors.add("watching for an uncaught throw: " + e);
        }
    }

    private static boolean covers(ReferenceType requested, ReferenceType thrown) {
        // The superclass chain is walked. An interface type checks only itself, and a null request
        // covers every type.
        for (ReferenceType type = thrown; type != null;
             type = type instanceof ClassType cls ? cls.superclass() : null) {
            if (requested == null || type.equals(requested)) {
                return true;
            }
        }
        return false;
    }

    private void deleteUncaught() {
        EventRequest request = uncaught;
        if (request == null) {
            return;
        }
        uncaught = null;
        try {
            vm.eventRequestManager().deleteEventRequest(request);
        } catch (VMDisconnectedException gone) {
        } catch (RuntimeException e) {
            errors.add("deleting the uncaught-throw request: " + e);
        }
    }

    private void wakeInsideInvoke() {
        MethodEntryRequest request = vm.eventRequestManager().createMethodEntryRequest();
        request.addThreadFilter(thread);
        // The count filter makes the request fire at most once.
        request.addCountFilter(1);
        request.setSuspendPolicy(EventRequest.SUSPEND_NONE);
        request.putProperty(Silencer.OWN_PROPERTY, id);
        wake = request;
        request.enable();
    }

    private void deleteWake() {
        EventRequest request = wake;
        if (request == null) {
            return;
        }
        try {
            vm.eventRequestManager().deleteEventRequest(request);
        } catch (VMDisconnectedException gone) {
        } catch (RuntimeException e) {
            errors.add("deleting the invoke's wake-up request: " + e);
        }
    }

    /** Whether the user frame has returned or moved off the chain's lines. */
    private boolean leftStatement() throws IncompatibleThreadStateException {
        int now = thread.frameCount();
        if (now <= depth) {
            return true;
        }
        // The user frame sits depth frames from the bottom, so its index from the top is now -
        // depth. For example, with depth 5 and 7 frames now, it is frame(2).
        Location at = thread.frame(now - depth).location();
        int line = at.lineNumber() - 1;
        // Lines are made 0-based to compare with the plan's range.
        return !(at.method().equals(userMethod) && line >= plan.firstLine() && line <= plan.lastLine());
    }

    private boolean calledByUser() throws IncompatibleThreadStateException {
        // The caller must be exactly one frame above the user frame and in the same method. Only
        // the method is compared, so a recursive call of the user method at that depth also
        // matches.
        return thread.frameCount() == depth + 1 && thread.frame(1).location().method().equals(userMethod);
    }

    private static boolean matches(Method method, RealRunPlan.StepSpec spec) {
        // Only the name and the number of arguments are compared, not the argument types.
        return method.name().equals(spec.name()) && method.argumentTypeNames().size() == spec.args();
    }

    private static ObjectReference returned(MethodExitEvent event, RealRunPlan.StepSpec spec) {
        if (!(event.returnValue() instanceof ObjectReference object)) {
            throw new IllegalStateException(spec.name() + " returned null");
        }
        return object;
    }

    // ── building the replacement, outside the event thread ──────────────────────────────

    private ObjectReference wrap(ObjectReference stream, int step, boolean ordered) throws Exception {
        ObjectReference recorderOfStep = keep(RecorderLoader.pin(() -> recorder.newInstance(thread, stepRecorder,
                List.of(log, vm.mirrorOf(step)), ObjectReference.INVOKE_SINGLE_THREADED)));
        ObjectReference peeked = invoke(stream, "peek", recorderOfStep);
        // ordered appends sequential() after the peek.
        return ordered ? invoke(peeked, "sequential") : peeked;
    }

    private boolean isParallel(ObjectReference stream) throws Exception {
        Method method = streamMethod(stream.referenceType(), "isParallel", 0);
        Value answer = stream.invokeMethod(thread,
                method, List.of(), ObjectReference.INVOKE_SINGLE_THREADED);
        // Any answer that is not a true boolean reads as not parallel.
        return answer instanceof BooleanValue yes && yes.value();
    }

    private ObjectReference invoke(ObjectReference stream, String name, Value... args) throws Exception {
        Method method = streamMethod(stream.referenceType(), name, args.length);
        return keep(RecorderLoader.pin(() -> (ObjectReference) stream.invokeMethod(thread,
                method, List.of(args), ObjectReference.INVOKE_SINGLE_THREADED)));
    }

    /**
     * Finds a concrete method by name and arity, falling back to the first abstract or bridge
     * one.
     */
    private static Method streamMethod(ReferenceType on, String name, int arity) {
        Method bridge = null;
        for (Method method : on.allMethods()) {
            if (!method.name().equals(name) || method.argumentTypeNames().size() != arity) {
                continue;
            }
            // A concrete method is preferred. The virtual invoke still dispatches an abstract or
            // bridge match to the receiver's implementation.
            if (!method.isAbstract() && !method.isBridge()) {
                return method;
            }
            if (bridge == null) {
                bridge = method;
            }
        }
        if (bridge == null) {
            throw new IllegalStateException(on.name() + " has no " + name);
        }
        return bridge;
    }

    // ── watches ──────────────────────────────────────────────────────────────────────────

    private void watchBuild() {
        for (String pattern : plan.classFilters()) {
            MethodExitRequest request = vm.eventRequestManager().createMethodExitRequest();
            requests.add(request);
            request.addThreadFilter(thread);
            request.addClassFilter(pattern);
            own(request);
        }
        watchUserExits();
    }

    private void watchTerminal() {
        deleteRequests();
        // Echo state only applies to exits, and exits are no longer watched.
        echoMethod = null;
        echoValue = null;
        MethodEntryRequest request = vm.eventRequestManager().createMethodEntryRequest();
        requests.add(request);
        request.addThreadFilter(thread);
        // Only calls on the last stream handed back, within java.util.stream classes, raise a
        // terminal entry.
        request.addInstanceFilter(lastWrapped);
        request.addClassFilter("java.util.stream.*");
        own(request);
        watchUserExits();
    }

    private void watchUserExits() {
        MethodExitRequest request = vm.eventRequestManager().createMethodExitRequest();
        requests.add(request);
        request.addThreadFilter(thread);
        request.addClassFilter(userMethod.declaringType());
        own(request);
        userExits = request;
    }

    private void own(EventRequest request) {
        // Only the traced thread stops on these events, and the id tag lets onEvent pick them out.
        request.setSuspendPolicy(EventRequest.SUSPEND_EVENT_THREAD);
        request.putProperty(Silencer.OWN_PROPERTY, id);
        request.enable();
    }

    private void setEnabled(boolean enabled) {
        // frameExit is not in this list, so it stays enabled between steps.
        for (EventRequest request : requests) {
            request.setEnabled(enabled);
        }
    }

    private void deleteRequests() {
        try {
            vm.eventRequestManager().deleteEventRequests(requests);
        } finally {
            requests.clear();
        }
    }

    private void stopWatching() {
        try {
            deleteRequests();
        } finally {
            // The step request is deleted even if deleting the method requests threw.
            StepRequest stepWatch = frameExit;
            frameExit = null;
            if (stepWatch != null) {
                vm.eventRequestManager().deleteEventRequest(stepWatch);
            }
        }
    }

    /** Whether this call, rather than something already recorded, is what failed it. */
    private boolean fail(String message) {
        synchronized (stateLock) {
            // Only a running trace can fail, so a parked, failed or cancelled trace keeps its
            // first outcome.
            if (!state.wire.equals("running")) {
                return false;
            }
            state = State.FAILED;
            detail = message;
            stateLock.notifyAll();
            return true;
        }
    }

    private void teardown() {
        try {
            stopWatching();
        } catch (VMDisconnectedException gone) {
            // The VM is gone; the rest still has to run.
        } catch (RuntimeException e) {
            errors.add("deleting the trace's requests: " + e);
        }
        restoreSilencers();
        closeSubscription();
    }

    private void restoreSilencers() {
        synchronized (silenceLock) {
            for (Silencer silencer : silencers) {
                try {
                    // A failed restore is recorded and does not stop the rest of the list.
                    silencer.restore();
                } catch (RuntimeException e) {
                    // The rest of the list still gets its breakpoints switched on.
                    errors.add("switching breakpoints back on: " + e);
                }
            }
        }
        ExceptionBreakpoints.traceEnded(vm);
    }

    /** Whether any silencer still holds breakpoints off. */
    boolean silencing() {
        synchronized (silenceLock) {
            for (Silencer silencer : silencers) {
                if (silencer.size() > 0) {
                    return true;
                }
            }
            return false;
        }
    }

    /** Switches off breakpoints added while the terminal is being invoked. */
    private void resilence() {
        synchronized (silenceLock) {
            // New breakpoints are switched off only while the invoke is in progress.
            if (!invoking || state() != State.TERMINAL_RUNNING) {
                return;
            }
            try {
                Silencer added = Silencer.silence(vm.eventRequestManager());
                // A silencer that switched nothing off is not kept.
                if (added.size() > 0) {
                    silencers.add(added);
                }
            } catch (VMDisconnectedException gone) {
            } catch (RuntimeException e) {
                errors.add("switching new breakpoints off: " + e);
            }
        }
    }

    private void closeSubscription() {
        JavaDebugSessions.Subscription current = subscription;
        if (current != null) {
            current.close();
        }
    }

    // ── the end ──────────────────────────────────────────────────────────────────────────

    /**
     * Lets the parked thread go unless {@link #collect} has stepped it out, deletes every
     * request and unpins.
     */
    private void dispose() {
        // The thread is resumed only if collect() has not run and it is still suspended in the
        // terminal method, one frame below the user's.
        if (parked != null) {
            if (!steppedOut && stillParked()) {
                resume(parked);
            }
            parked = null;
        }
        deleteUncaught();
        teardown();

        for (ObjectReference object : pinned) {
            try {
                object.enableCollection();
            } catch (VMDisconnectedException | ObjectCollectedException e) {
            } catch (RuntimeException e) {
                errors.add("unpinning: " + e);
            }
        }
        pinned.clear();
    }

    /** Whether the thread is still suspended in the terminal method, one frame below the user's. */
    private boolean stillParked() {
        try {
            return thread.isSuspended() && thread.frameCount() == depth + 1
                    && thread.frame(0).location().method().equals(terminalMethod);
        } catch (IncompatibleThreadStateException | RuntimeException gone) {
            return false;
        }
    }

    private void resume(EventSet suspended) {
        try {
            suspended.resume();
        } catch (VMDisconnectedException gone) {
        } catch (RuntimeException e) {
            errors.add("resuming the thread: " + e);
        }
    }

    private void onWorker(Runnable task) {
        Future<?> done = worker.submit(task);
        try {
            // A timeout is recorded as an error; the task may still run on the worker afterwards.
            done.get(WORKER_WAIT_MS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (ExecutionException | TimeoutException e) {
            errors.add("trace worker: " + e);
        }
    }

    /** How long a caller waits for its task on the worker. */
    private static final long WORKER_WAIT_MS = 10_000;

    // ── integration with the orchestration layer ─────────────────────────────────────────

    /** Cancels a trace whose terminal has not started. */
    private boolean cancelBeforeTerminal() {
        synchronized (stateLock) {
            // Only a trace whose terminal has not started can be cancelled.
            boolean building = state == State.ARMED || state == State.BUILDING;
            if (!building) {
                return false;
            }
            state = State.CANCELLED;
            detail = CANCELLED;
            stateLock.notifyAll();
        }
        // Through the worker, so that this and the event handling do not run at the same time.
        onWorker(this::teardown);
        return true;
    }

    State state() {
        synchronized (stateLock) {
            return state;
        }
    }

    void vmGone() {
        fail("the VM disconnected");
    }

    /**
     * Waits up to {@code waitMs} for the trace to leave the running states. While the terminal
     * runs, the trace fails if the program begins to exit, and new breakpoints are switched off.
     */
    Map<String, Object> await(long waitMs) throws InterruptedException {
        // The deadline is in nanoseconds, while remaining is in whole milliseconds.
        long deadline = System.nanoTime() + waitMs * 1_000_000;
        while (true) {
            if (state() == State.TERMINAL_RUNNING) {
                if (exiting()) {
                    if (fail(EXITED)) {
                        abandonTerminal();
                    }
                } else {
                    resilence();
                }
            }
            long remaining = (deadline - System.nanoTime()) / 1_000_000;
            String info;
            State reached;
            synchronized (stateLock) {
                // The remaining > 0 check keeps wait(0) from blocking without a timeout. For
                // example, waitMs 1200 polls at most 500, 500 and 200 ms.
                if (state.wire.equals("running") && remaining > 0) {
                    // Short waits, so that the exit check above runs again.
                    stateLock.wait(Math.min(remaining, LIVENESS_POLL_MS));
                }
                // Still running with time left means looping back, so the exit check and
                // resilence() run again.
                if (state.wire.equals("running") && deadline - System.nanoTime() > 0) {
                    continue;
                }
                reached = state;
                info = detail;
            }
            long[] counts = counts();
            return waitReply(reached, info, counts[0], counts[1]);
        }
    }

    /** The trace's state with the last counts read, without asking the VM. */
    Map<String, Object> ended() {
        State reached;
        String info;
        synchronized (stateLock) {
            reached = state;
            info = detail;
        }
        return Collections.unmodifiableMap(waitReply(reached, info, size, dropped));
    }

    private Map<String, Object> waitReply(State reached, String info, long records, long lost) {
        // Without a detail, the collected errors stand in for one.
        if (info == null && !errors.isEmpty()) {
            info = String.join("; ", errors);
        }
        Map<String, Object> out = Values.json("state", reached.wire, "records", records,
                "dropped", lost, "elapsedMs", (System.nanoTime() - armedNanos) / 1_000_000);
        if (info != null) {
            out.put("detail", info);
        }
        return out;
    }

    /**
     * Has the program put the VM into its exit path?
     *
     * <p>It has when {@code jdk.internal.misc.VM.initLevel} equals {@code SYSTEM_SHUTDOWN}.
     */
    private boolean exiting() {
        try {
            // Until that class is loaded, the program is not treated as exiting.
            List<ReferenceType> classes = vm.classesByName("jdk.internal.misc.VM");
            if (classes.isEmpty()) {
                return false;
            }
            ReferenceType vmClass = classes.get(0);
            Field level = vmClass.fieldByName("initLevel");
            Field shutdown = vmClass.fieldByName("SYSTEM_SHUTDOWN");
            if (level == null || shutdown == null) {
                return false;
            }
            Map<Field, Value> values = vmClass.getValues(List.of(level, shutdown));
            // The two static fields' values are compared as read in one request.
            return Objects.equals(values.get(level), values.get(shutdown));
        } catch (VMDisconnectedException ended) {
            return false;
        }
    }

    /** Switches breakpoints back on and stops listening, leaving the terminal to run. */
    private void abandonTerminal() {
        // The state stays failed, while the invoke may keep running in the program.
        restoreSilencers();
        closeSubscription();
    }

    /** Reads the recorder's size and dropped counts; the last ones read stay if the VM is gone. */
    private long[] counts() {
        try {
            // The size and dropped counts are kept in volatile fields, so ended() can report them
            // without asking the VM.
            Map<Field, Value> values = log.getValues(List.of(field("size"), field("dropped")));
            size = intOf(values.get(field("size")));
            dropped = longOf(values.get(field("dropped")));
        } catch (VMDisconnectedException | ObjectCollectedException gone) {
        }
        return new long[] {size, dropped};
    }

    /**
     * Stops recording: cancels a trace whose terminal has not started, and otherwise lowers the
     * recorder's budget to what it holds.
     *
     * @return how many records have been kept
     */
    int stopRecording() throws Exception {
        if (!cancelBeforeTerminal()) {
            // This sets the recorder's budget field to the number of records it already holds.
            log.setValue(field("budget"), vm.mirrorOf((int) counts()[0]));
        }
        return (int) counts()[0];
    }

    /** Cancels the trace, interrupting and then stopping a terminal that is running. */
    Map<String, Object> abort() throws Exception {
        if (cancelBeforeTerminal()) {
            return Values.json("state", "cancelled");
        }
        if (state() != State.TERMINAL_RUNNING) {
            return Values.json("state", "finished");
        }
        // An interrupt is tried first and a stop with the cancel exception second. Each waits up
        // to ABORT_STEP_MS, so about four seconds pass before "stuck" is reported.
        thread.interrupt();
        if (leftTerminal(ABORT_STEP_MS)) {
            return Values.json("state", "interrupted");
        }
        thread.stop(cancel);
        if (leftTerminal(ABORT_STEP_MS)) {
            return Values.json("state", "stopped");
        }
        // Still running: report the suspended threads that hold monitors.
        return Values.json("state", "stuck", "holders", holders());
    }

    private boolean leftTerminal(long stepMs) throws InterruptedException {
        synchronized (stateLock) {
            long deadline = System.nanoTime() + stepMs * 1_000_000;
            // The remaining > 0 guard keeps wait from being called with 0, which would block until
            // notified. Spurious wakeups just go round the loop.
            for (long remaining = stepMs; state == State.TERMINAL_RUNNING && remaining > 0;
                    remaining = (deadline - System.nanoTime()) / 1_000_000) {
                stateLock.wait(remaining);
            }
            return state != State.TERMINAL_RUNNING;
        }
    }

    private List<Map<String, Object>> holders() {
        List<Map<String, Object>> holders = new ArrayList<>();
        // Without owned-monitor support, no holders are reported.
        if (!vm.canGetOwnedMonitorInfo()) {
            return holders;
        }
        for (ThreadReference other : vm.allThreads()) {
            try {
                if (other.isSuspended() && !other.ownedMonitors().isEmpty()) {
                    holders.add(Values.json("threadId", other.uniqueID(), "name", other.name()));
                }
            } catch (IncompatibleThreadStateException | ObjectCollectedException gone) {
            }
        }
        return holders;
    }

    /**
     * Reads the records and the terminal's outcome out of the parked trace into fresh handles.
     *
     * @param generation the stop that is asking, which must be newer than the one that parked
     * @throws InspectCommand.Failure unless the trace is parked
     */
    Map<String, Object> collect(Handles<ObjectReference> handles, long generation) throws InspectCommand.Failure {
        String kind;
        Value result;
        synchronized (stateLock) {
            if (state == State.FAILED || state == State.CANCELLED) {
                throw new InspectCommand.Failure("failed", detail);
            }
            if (state != State.PARKED) {
                throw new InspectCommand.Failure("busy", "trace " + id + " is " + state.wire);
            }
            kind = terminalKind;
            result = terminalValue;
        }
        // The generation is checked after the state, so a trace that is not parked reports its
        // state rather than staleness.
        if (generation <= this.generation) {
            throw new InspectCommand.Failure("stale",
                    "collect needs a stop after the trace's, not generation " + generation);
        }
        // Once set, dispose() no longer resumes the parked event set.
        steppedOut = true;
        deleteUncaught();
        handles.begin(generation);
        ToLongFunction<ObjectReference> report = object -> {
            long handle = object.uniqueID();
            handles.put(handle, object);
            return handle;
        };
        Map<Field, Value> records = log.getValues(List.of(
                field("size"), field("dropped"), field("values"), field("steps")));

        int size = intOf(records.get(field("size")));
        ArrayReference values = (ArrayReference) records.get(field("values"));
        ArrayReference steps = (ArrayReference) records.get(field("steps"));

        List<Map<String, Object>> rows = new ArrayList<>(size);
        // Records are copied in chunks to bound each request. For example, a size of 40000 reads
        // 16384, 16384 and then 7232.
        for (int from = 0; from < size; from += CHUNK) {
            int count = Math.min(CHUNK, size - from);
            List<Value> chunkValues = values.getValues(from, count);
            List<Value> chunkSteps = steps.getValues(from, count);
            for (int j = 0; j < count; j++) {
                rows.add(Values.json("step", intOf(chunkSteps.get(j)),
                        "value", Values.preview(chunkValues.get(j), report)));
            }
        }

        Map<String, Object> terminal = switch (kind) {
            case "void" -> Values.json("kind", "void");
            case "threw" -> Values.json("kind", "threw", "exception", Values.preview(result, report));
            default -> Values.json("kind", "value", "value", Values.preview(result, report));
        };
        int silenced = silencers.stream().mapToInt(Silencer::silencedBreakpoints).sum();
        return Values.json("records", rows, "dropped", longOf(records.get(field("dropped"))),
                "terminal", terminal, "skippedBreakpoints", silenced,
                "sequentialized", sequentialized);
    }

    /** Releases the trace, and disposes of it now unless the terminal is being run. */
    void release() {
        boolean disposeNow;
        synchronized (stateLock) {
            if (released) {
                return;
            }
            released = true;
            if (state == State.ARMED || state == State.BUILDING) {
                state = State.FAILED;
                detail = "released";
            }
            // A running terminal disposes of the trace itself once the invoke is over.
            disposeNow = state != State.TERMINAL_RUNNING && !invoking;
            stateLock.notifyAll();
        }
        if (disposeNow) {
            onWorker(this::dispose);
        }
    }

    // ── helpers ──────────────────────────────────────────────────────────────────────────

    private ObjectReference keep(ObjectReference object) {
        // Only the pin is tracked here. dispose() turns collection back on for every object kept.
        pinned.add(object);
        return object;
    }

    private static ObjectReference pinned(ObjectReference object) {
        object.disableCollection();
        return object;
    }

    private Field field(String name) {
        return recorder.fieldByName(name);
    }

    private static int intOf(Value value) {
        return ((IntegerValue) value).value();
    }

    private static long longOf(Value value) {
        return ((LongValue) value).value();
    }
}
