/*
 * Serves read-only heap queries against VMs attached to the Java debugger: listing VMs, counting
 * instances per class, listing instances of a named class, finding referrers of an object and
 * showing an object's fields. Each call re-reads the connected VMs and picks one with VmSelector.
 * Then, under that VM's Handles lock, it maps object unique ids to ObjectReferences so later calls
 * can name objects by id. The handle cache is cleared when the selector's generation changes, so
 * ids from an earlier stop fail as "stale". Heap walks raise the JDI request timeout while they
 * run, and results and caught failures return as "ok" or "error" with "detail" maps.
 */
package ai.evravia.jvminspect;

import com.sun.jdi.ArrayReference;
import com.sun.jdi.ObjectCollectedException;
import com.sun.jdi.ObjectReference;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.VMDisconnectedException;
import com.sun.jdi.Value;
import com.sun.jdi.VirtualMachine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jdi.TimeoutException;
import org.eclipse.jdt.ls.core.internal.IDelegateCommandHandler;

/** Read-only heap inspection commands on a suspended VM. */
public final class InspectCommand implements IDelegateCommandHandler {

  /**
   * Bundle name used to load the debugger's internal classes.
   */
  private static final String JAVA_DEBUG = "com.microsoft.java.debug.plugin";

  /** Timeout for slow heap-walking requests. */
  private static final int SLOW_REQUEST_MS = 60_000;

  /** Most instances or referrers returned per request. */
  private static final int MAX_INSTANCES = 1_000;
  private static final int MAX_REFERRERS = 200;

  /** Array elements shown when listing an array's fields. */
  private static final int ARRAY_PREVIEW = 100;

  /** Largest referring array searched for the slots that hold the target. */
  private static final int REFERRER_ARRAY_SCAN = 10_000;

  /** Object handles per VM, kept across commands. */
  private static final Map<VirtualMachine, Handles<ObjectReference>> HANDLES =
      new IdentityHashMap<>();

  /**
   * Carries a short machine-readable code with the message, and both go back as "error" and
   * "detail".
   */
  static final class Failure extends Exception {

    private static final long serialVersionUID = 1L;

    final String code;

    Failure(String code, String detail) {
      super(detail);
      this.code = code;
    }
  }

  /**
   * evravia.jvm.vms needs no arguments and no suspended thread. Every other command takes the VM
   * selector in argument 0. Work is serialized per VM on its handle cache, so one command's begin,
   * puts and gets never interleave with another's.
   */
  @Override
  public Object executeCommand(String command, List<Object> arguments, IProgressMonitor monitor) {
    try {
      var connected = connected();
      // The VM list returns before argument 0 is read, so it works with no arguments and with no
      // thread suspended.
      if (command.equals("evravia.jvm.vms")) {
        return ok(summaries(connected));
      }

      var target = VmSelector.Target.of(arguments.get(0));
      var vm = select(connected, target);
      var cache = handlesFor(vm);
      synchronized (cache) {
        if (!vm.canGetInstanceInfo()) {
          throw new Failure("unsupported", "the VM cannot list instances");
        }
        // At least one thread must be suspended, or every heap query is refused.
        if (vm.allThreads().stream().noneMatch(ThreadReference::isSuspended)) {
          throw new Failure("notSuspended", "no thread is suspended");
        }
        // begin runs before any get, so a new generation clears old ids first. For example, ids
        // handed out under generation 3 are dropped by a request with generation 4, and looking
        // one up throws Stale.
        cache.begin(target.generation());
        return ok(
            switch (command) {
              case "evravia.jvm.classes" -> classes(vm);
              case "evravia.jvm.instances" ->
                  instances(vm, cache, (String) arguments.get(1), number(arguments.get(2)).intValue());
              // The handle in argument 1 is resolved before referrers starts, so a stale id fails
              // before any heap walk.
              case "evravia.jvm.referrers" ->
                  referrers(
                      vm,
                      cache,
                      cache.get(number(arguments.get(1)).longValue()),
                      number(arguments.get(2)).intValue());
              case "evravia.jvm.fields" -> fields(cache, cache.get(number(arguments.get(1)).longValue()));
              // IllegalArgumentException is not among the caught types, so an unknown command
              // propagates to the caller.
              default -> throw new IllegalArgumentException("unknown command " + command);
            });
      }
    } catch (Failure failure) {
      return error(failure.code, failure.getMessage());
    } catch (ConnectedVms.Unsupported unsupported) {
      return error("unsupported", unsupported.getMessage());
    } catch (Handles.Stale stale) {
      return error("stale", stale.getMessage());
    } catch (ObjectCollectedException collected) {
      // The JDI message may be null, and String.valueOf keeps detail non-null.
      return error("collected", String.valueOf(collected.getMessage()));
    } catch (TimeoutException timeout) {
      return error("timedOut", String.valueOf(timeout.getMessage()));
    } catch (VMDisconnectedException gone) {
      return error("vmNotFound", "the VM disconnected");
    }
  }

  static List<VmSelector.VmInfo> connected() throws ConnectedVms.Unsupported {
    return describe(ConnectedVms.read(InspectCommand::loadJavaDebug));
  }

  static VirtualMachine select(List<VmSelector.VmInfo> connected, VmSelector.Target target)
      throws Failure {
    // An empty selection becomes vmNotFound, with the target in the message.
    return VmSelector.select(connected, target).orElseThrow(
        () -> new Failure("vmNotFound", "no single VM matches " + target)).vm();
  }

  /** Loads a class from the Java debug plug-in's bundle, or returns null when it is missing. */
  static Class<?> loadJavaDebug(String name) {
    // The bundle may be missing, and both that and a missing class give null, which the callers
    // turn into Unsupported.
    var it = Platform.getBundle(JAVA_DEBUG);
    if (it == null) {
      return null;
    }
    try {
      return it.loadClass(name);
    } catch (ClassNotFoundException missing) {
      return null;
    }
  }

  private static List<VmSelector.VmInfo> describe(List<VirtualMachine> connected)
      throws ConnectedVms.Unsupported {
    var descriptions = new ArrayList<VmSelector.VmInfo>();
    for (var vm : connected) {
      // If reading any one VM's socket fails, the whole listing fails with Unsupported.
      var socket = ConnectedVms.socket(vm);
      descriptions.add(
          new VmSelector.VmInfo(
              vm, pid(vm), socket.getInetAddress().getHostAddress(),
              socket.getPort(), socket.getLocalPort()));
    }
    // Handles of VMs no longer connected are dropped, matched by identity like the map's keys.
    var live = Collections.<VirtualMachine>newSetFromMap(new IdentityHashMap<>());
    live.addAll(connected);
    // HANDLES is a plain IdentityHashMap shared by all commands, so every access takes its lock.
    synchronized (HANDLES) {
      // Forget object handles for exited VMs.
      HANDLES.keySet().retainAll(live);
    }
    return descriptions;
  }

  private static Long pid(VirtualMachine vm) {
    try {
      var it = vm.process();
      // The pid is null when the VM has no Process, and also when pid() is not supported.
      return it == null ? null : it.pid();
    } catch (UnsupportedOperationException missing) {
      return null;
    }
  }

  private static List<Map<String, Object>> summaries(List<VmSelector.VmInfo> connected)
      throws ConnectedVms.Unsupported {
    var summaries = new ArrayList<Map<String, Object>>();
    for (var info : connected) {
      summaries.add(
          Values.json(
              "pid", info.pid(),
              "remoteHost", info.remoteHost(),
              "remotePort", info.remotePort(),
              "localPort", info.localPort(),
              "version", info.vm().version(),
              "canGetInstanceInfo", info.vm().canGetInstanceInfo(),
              "timeout", RequestTimeout.Knob.of(info.vm()).get()));
    }
    return summaries;
  }

  static Handles<ObjectReference> handlesFor(VirtualMachine vm) {
    synchronized (HANDLES) {
      // One Handles per VM is created on first use and reused by later commands on that VM.
      return HANDLES.computeIfAbsent(vm, ignored -> new Handles<>());
    }
  }

  /** Counts live instances of every loaded class, listing those with at least one. */
  private static List<Map<String, Object>> classes(VirtualMachine vm) throws ConnectedVms.Unsupported {
    // Counting instances walks the heap, so the request gets a longer timeout.
    try (var ignored = RequestTimeout.raise(RequestTimeout.Knob.of(vm), SLOW_REQUEST_MS)) {
      var classes = vm.allClasses();
      // instanceCounts returns an array parallel to the class list, so counts[i] belongs to
      // classes.get(i).
      var counts = vm.instanceCounts(classes);
      var present = new ArrayList<Map<String, Object>>();
      for (var i = 0; i < counts.length; i++) {
        // Classes with no live instances are left out.
        if (counts[i] > 0) {
          present.add(Values.json("name", classes.get(i).name(), "instances", counts[i]));
        }
      }
      return present;
    }
  }

  private static List<Map<String, Object>> instances(
      VirtualMachine vm, Handles<ObjectReference> cache, String name, int limit) throws Failure {
    var matches = vm.classesByName(name);
    if (matches.isEmpty()) {
      throw new Failure("classNotLoaded", name);
    }
    // The caller's limit is capped at 1000. For example, limit 5000 gives 1000, and a limit of 0
    // or less ends the loop at once with an empty result.
    var budget = Math.min(limit, MAX_INSTANCES);
    var found = new ArrayList<ObjectReference>();
    for (var cls : matches) {
      // Several loaded classes can share a name, so the budget is shared across them. With budget
      // 10 and 7 found in the first class, the second is asked for 3.
      var remaining = budget - found.size();
      if (remaining <= 0) {
        break;
      }
      var heap = cls.instances(remaining);
      // The subList keeps the total within budget even if the VM returns more than asked.
      found.addAll(heap.subList(0, Math.min(remaining, heap.size())));
    }
    var objects = new ArrayList<Map<String, Object>>(found.size());
    for (var object : found) {
      try {
        // preview stores each listed object's id in the cache, so it can be used later in fields
        // or referrers.
        objects.add(preview(cache, object));
      } catch (ObjectCollectedException collected) {
        // Skip objects collected since they were listed.
      }
    }
    return objects;
  }

  /** Named slots of an object, or the first ARRAY_PREVIEW elements of an array. */
  private static List<Map<String, Object>> fields(
      Handles<ObjectReference> cache, ObjectReference object) {
    var slots =
        object instanceof ArrayReference array
            ? Values.elements(array, Math.min(array.length(), ARRAY_PREVIEW))
            : Values.instanceFields(object);
    var fields = new ArrayList<Map<String, Object>>(slots.size());
    for (var slot : slots) {
      // Values are previewed through the cache, so nested objects get ids usable in later
      // commands.
      fields.add(Values.json("name", slot.name(), "value", preview(cache, slot.value())));
    }
    return fields;
  }

  /** Objects referring to the target, each with the slots that hold it. */
  private static List<Map<String, Object>> referrers(
      VirtualMachine vm, Handles<ObjectReference> cache, ObjectReference target, int limit)
      throws ConnectedVms.Unsupported {
    var bound = Math.min(limit, MAX_REFERRERS);
    // JDI treats a maximum of 0 as no limit, so a bound of zero or less returns empty without
    // walking the heap.
    if (bound <= 0) {
      return List.of();
    }
    try (var ignored = RequestTimeout.raise(RequestTimeout.Knob.of(vm), SLOW_REQUEST_MS)) {
      var found = target.referringObjects(bound);
      var referrers = new ArrayList<Map<String, Object>>();
      for (var referrer : found.subList(0, Math.min(bound, found.size()))) {
        try {
          var preview = preview(cache, referrer);
          var slots =
              referrer instanceof ArrayReference array
                  ? array.length() <= REFERRER_ARRAY_SCAN
                      ? Values.elements(array, array.length())
                      : List.<Values.Slot>of()
                  : Values.instanceFields(referrer);
          // ObjectReference equality compares the mirrored objects, so via holds each slot name
          // that refers to the target.
          var via = slots.stream().filter(it -> target.equals(it.value())).map(Values.Slot::name).toList();
          referrers.add(Values.json("value", preview, "via", via));
        } catch (ObjectCollectedException collected) {
          // Skip referrers collected meanwhile.
        }
      }
      return referrers;
    }
  }

  private static Map<String, Object> preview(
      Handles<ObjectReference> cache, Value value) {
    return Values.preview(
        value,
        object -> {
          // The JDI unique id of the object is the handle returned to the client.
          var id = object.uniqueID();
          cache.put(id, object);
          return id;
        });
  }

  private static Number number(Object value) {
    // Decoded JSON numbers can be any Number subtype, so callers take intValue or longValue from
    // it.
    return (Number) value;
  }

  static Map<String, Object> ok(Object result) {
    return Values.json("ok", result);
  }

  static Map<String, Object> error(String code, String detail) {
    return Values.json("error", code, "detail", detail);
  }
}
