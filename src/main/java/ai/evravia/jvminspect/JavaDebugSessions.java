/*
 * Finds the Java debug server's session for a VM by reflection, through the Eclipse workspace's
 * notification listeners, and exposes that session's event stream as a Hub. The search goes from
 * the workspace to its notification manager's listeners, then to the hot-code-replace provider,
 * then to the current debug session whose getVM returns the same VM instance. Hub.subscribe
 * attaches dynamic-proxy RxJava consumers to the stream and wraps each raw event in a HubEvent. A
 * HubEvent reads the JDI event and event set and can stop the debugger from resuming that set. The
 * raw event's field handles are resolved on a Hub's first event and shared by all its HubEvents.
 */
package ai.evravia.jvminspect;

import com.sun.jdi.VirtualMachine;
import com.sun.jdi.event.Event;
import com.sun.jdi.event.EventSet;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.Collection;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;

import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;

/** Access to the event hub of the Java debug server's session for a VM. */
final class JavaDebugSessions {

  static final String HCR_PROVIDER =
      "com.microsoft.java.debug.plugin.internal.JavaHotCodeReplaceProvider";
  static final String SESSION = "com.microsoft.java.debug.core.IDebugSession";
  static final String EVENT_HUB = "com.microsoft.java.debug.core.IEventHub";
  static final String OBSERVABLE = "io.reactivex.Observable";
  static final String CONSUMER = "io.reactivex.functions.Consumer";
  static final String DISPOSABLE = "io.reactivex.disposables.Disposable";

  private JavaDebugSessions() {}

  /**
   * Any runtime failure while getting the workspace becomes Unsupported.
   */
  static Optional<Hub> of(VirtualMachine vm) throws ConnectedVms.Unsupported {
    IWorkspace workspace;
    try {
      workspace = ResourcesPlugin.getWorkspace();
    } catch (RuntimeException unavailable) {
      throw new ConnectedVms.Unsupported(unavailable.toString());
    }
    return find(workspace, vm, InspectCommand::loadJavaDebug);
  }

  /** Finds the event hub of the debug session attached to the given VM. */
  static Optional<Hub> find(
      Object workspace, Object vm, Function<String, Class<?>> load) throws ConnectedVms.Unsupported {
    // Both classes load before the workspace is touched, so a missing plug-in is reported as "not
    // found".
    var provider = load(load, HCR_PROVIDER);
    var session = load(load, SESSION);
    try {
      // Reads the notification manager, its listener holder and that holder's inner listener list.
      var listeners =
          get(get(get(workspace, "notificationManager"), "listeners"), "listeners");
      // The listener list may be an array or a collection.
      var snapshot =
          listeners instanceof Collection<?> collection
              ? collection.toArray()
              : (Object[]) listeners;
      var getVm = session.getMethod("getVM");
      for (var entry : snapshot) {
        var delegate = get(entry, "listener");
        if (!provider.isInstance(delegate)) {
          continue;
        }
        var current = get(delegate, "currentDebugSession");
        // Sessions with no current session, or with a different VM by identity, are skipped.
        if (current == null || getVm.invoke(current) != vm) {
          continue;
        }
        var hub = session.getMethod("getEventHub").invoke(current);
        // The first matching listener wins, and its hub's events() stream is wrapped.
        return Optional.of(
            new Hub(load(load, EVENT_HUB).getMethod("events").invoke(hub), load));
      }
      // Empty when no debug session is attached to this VM.
      return Optional.empty();
    } catch (ReflectiveOperationException | RuntimeException rejected) {
      throw new ConnectedVms.Unsupported(rejected.toString());
    }
  }

  /** Event stream of one debug session. */
  static final class Hub {

    private final Object events;
    private final Function<String, Class<?>> load;
    /**
     * volatile, so field handles written by resolve are seen by any thread reading through a
     * HubEvent.
     */
    private volatile Field event, eventSet, shouldResume;

    private Hub(Object events, Function<String, Class<?>> load) {
      this.events = events;
      this.load = load;
    }

    Subscription subscribe(Listener listener, Consumer<Throwable> fail)
        throws ConnectedVms.Unsupported {
      // RxJava consumers as proxies, so subscribe resolves without a compile-time dependency.
      var consumerType = load(load, CONSUMER);
      // If building the HubEvent throws, as with a missing field, the proxy passes the error to
      // fail.
      var onEvent =
          consumer(consumerType, raw -> listener.onEvent(new HubEvent(this, raw)), fail);
      var onError = consumer(consumerType, raw -> fail.accept((Throwable) raw), fail);
      try {
        // dispose is looked up before subscribing, so a failed lookup happens before any live
        // subscription exists.
        var dispose = load(load, DISPOSABLE).getMethod("dispose");
        var disposable =
            load(load, OBSERVABLE)
                .getMethod("subscribe", consumerType, consumerType)
                .invoke(events, onEvent, onError);
        // Closing disposes the RxJava subscription, and failures go to fail instead of being
        // thrown.
        return () -> {
          try {
            dispose.invoke(disposable);
          } catch (ReflectiveOperationException | RuntimeException closeFailed) {
            fail.accept(closeFailed);
          }
        };
      } catch (InvocationTargetException rejected) {
        // The exception thrown by subscribe itself is unwrapped, so its message is reported.
        throw new ConnectedVms.Unsupported(rejected.getCause().toString());
      } catch (ReflectiveOperationException | RuntimeException rejected) {
        throw new ConnectedVms.Unsupported(rejected.toString());
      }
    }

    private static Object consumer(
        Class<?> type, Body body, Consumer<Throwable> fail) {
      // The proxy implements only the Consumer interface, and Object methods reach this same
      // handler.
      return Proxy.newProxyInstance(
          type.getClassLoader(),
          new Class<?>[] {type},
          (proxy, method, arguments) ->
              switch (method.getName()) {
                case "accept" -> {
                  try {
                    // Errors from body, and any error from fail itself, are caught, so none
                    // escapes into the stream.
                    body.accept(arguments[0]);
                  } catch (Throwable failure) {
                    try {
                      fail.accept(failure);
                    } catch (Throwable ignored) {
                    }
                  }
                  yield null;
                }
                // Identity-based hashCode and equals let the stream keep and compare these
                // proxies; every other method, including toString, returns the label string.
                case "hashCode" -> System.identityHashCode(proxy);
                case "equals" -> proxy == arguments[0];
                default -> "evravia stream trace listener";
              });
    }

    private void resolve(Object raw) throws NoSuchFieldException {
      // shouldResume is written last, so once it is non-null, all three handles are set.
      if (shouldResume != null) {
        return;
      }
      // These exist on the concrete internal event and are sufficient to read or deliberately park it.
      var type = raw.getClass();
      event = ConnectedVms.field(type, "event");
      eventSet = ConnectedVms.field(type, "eventSet");
      shouldResume = ConnectedVms.field(type, "shouldResume");
    }

    /**
     * Unlike java.util.function.Consumer, this may throw checked exceptions.
     */
    private interface Body {
      void accept(Object event) throws Exception;
    }
  }

  static final class HubEvent {

    private final Hub hub;
    private final Object raw;

    private HubEvent(Hub hub, Object raw) throws NoSuchFieldException {
      this.hub = hub;
      this.raw = raw;
      // Field handles taken from the first event's class are reused for every later event on the
      // same hub.
      hub.resolve(raw);
    }

    Event event() throws IllegalAccessException {
      return (Event) hub.event.get(raw);
    }

    EventSet eventSet() throws IllegalAccessException {
      return (EventSet) hub.eventSet.get(raw);
    }

    void park() throws IllegalAccessException {
      // Keeps the debugger from resuming this event's set.
      hub.shouldResume.setBoolean(raw, false);
    }
  }

  /**
   * A null from load becomes Unsupported naming the class.
   */
  private static Class<?> load(Function<String, Class<?>> load, String name) throws ConnectedVms.Unsupported {
    var it = load.apply(name);
    if (it == null) {
      throw new ConnectedVms.Unsupported(name + " not found");
    }
    return it;
  }

  private static Object get(Object target, String field)
      throws NoSuchFieldException, IllegalAccessException {
    // Reads through the runtime class, including superclasses, and a null target throws
    // NullPointerException, which find reports as Unsupported.
    return ConnectedVms.field(target.getClass(), field).get(target);
  }

  interface Listener {
    /**
     * Exceptions thrown here go to the subscriber's fail callback.
     */
    void onEvent(HubEvent event) throws Exception;
  }

  interface Subscription extends AutoCloseable {
    /**
     * close declares no checked exception, so try-with-resources needs no catch.
     */
    @Override
    void close();
  }
}
