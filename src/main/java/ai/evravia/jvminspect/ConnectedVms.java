/*
 * Reaches into the Java debug plug-in by reflection to copy its list of connected JDI virtual
 * machines and to pull the JDWP socket out of a VM's internal packet receiver. Both read and
 * socket turn any reflective or runtime failure into the checked Unsupported, so callers handle
 * one exception when the internal layout differs. The field helper searches superclasses and makes
 * private fields readable, and both lookups rely on it.
 */
package ai.evravia.jvminspect;

import com.sun.jdi.VirtualMachine;

import java.lang.reflect.Field;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/** Reads the VMs the Java debugger currently has connected. */
final class ConnectedVms {

  static final String PROVIDER =
      "com.microsoft.java.debug.plugin.internal.JdtVirtualMachineManagerProvider";

  static final class Unsupported extends Exception {

    private static final long serialVersionUID = 1L;

    Unsupported(String message) {
      super(message);
    }
  }

  private ConnectedVms() {}

  @SuppressWarnings({"unchecked", "rawtypes"})
  static List<VirtualMachine> read(Function<String, Class<?>> load) throws Unsupported {
    // load returns null for a missing class, as loadJavaDebug does, and that becomes Unsupported
    // naming the class.
    var provider = load.apply(PROVIDER);
    if (provider == null) {
      throw new Unsupported(PROVIDER + " not found");
    }
    try {
      // A fresh provider is built with its no-argument constructor on each call, and the manager
      // it returns is then read.
      var manager =
          provider.getMethod("getVirtualMachineManager").invoke(provider.getDeclaredConstructor().newInstance());
      var connected = (List<VirtualMachine>) field(manager.getClass(), "connectedVMs").get(manager);
      var vms = new ArrayList<VirtualMachine>();
      // Copy while holding the list's own lock.
      synchronized (connected) {
        vms.addAll(connected);
      }
      // Callers get a private copy, so they can iterate without the lock while the debugger adds
      // or removes VMs.
      return vms;
    } catch (ReflectiveOperationException | RuntimeException e) {
      throw new Unsupported(e.toString());
    }
  }

  /** The VM's JDWP socket. */
  static Socket socket(VirtualMachine vm) throws Unsupported {
    try {
      // Follows the chain packetReceiveManager, then fConnection, then fSocket, to reach the raw
      // socket.
      var packets = vm.getClass().getMethod("packetReceiveManager").invoke(vm);
      var connection = field(packets.getClass(), "fConnection").get(packets);
      return (Socket) field(connection.getClass(), "fSocket").get(connection);
    } catch (ReflectiveOperationException | RuntimeException e) {
      throw new Unsupported(e.toString());
    }
  }

  /** A field is often private/non-public and may live on a superclass. */
  static Field field(Class<?> owner, String name) throws NoSuchFieldException {
    // Searches from owner upward, and the first declaration found wins, so a subclass field hides
    // a superclass field of the same name.
    for (var in = owner; in != null; in = in.getSuperclass()) {
      try {
        var it = in.getDeclaredField(name);
        it.setAccessible(true);
        return it;
      } catch (NoSuchFieldException ignored) {
      }
    }
    // The message names the starting class, not the superclass where the search ended.
    throw new NoSuchFieldException(owner.getName() + "." + name);
  }
}
