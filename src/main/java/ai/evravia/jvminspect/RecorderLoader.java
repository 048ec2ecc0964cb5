package ai.evravia.jvminspect;

import com.sun.jdi.ArrayReference;
import com.sun.jdi.ArrayType;
import com.sun.jdi.ClassObjectReference;
import com.sun.jdi.ClassType;
import com.sun.jdi.Method;
import com.sun.jdi.ObjectCollectedException;
import com.sun.jdi.ObjectReference;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.Value;
import com.sun.jdi.VirtualMachine;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * OiRecorder, inside the JVM it records.
 *
 * <p>The bundled {@code OiRecorder.bin} is defined in the debuggee through a fresh {@code
 * SecureClassLoader}, once per VM. {@link #retain} forgets the classes of VMs that are no longer
 * connected.
 */
final class RecorderLoader {

    /** The class the bundle ships. */
    static final String CLASS_NAME = "OiRecorder";

    /**
     * A relative resource name, resolved against this class's package.
     */
    private static final String RESOURCE = "OiRecorder.bin";
    /** Invocations run on the given thread only. */
    private static final int INVOKE = ObjectReference.INVOKE_SINGLE_THREADED;
    /**
     * The total number of tries, counting the first one.
     */
    private static final int PIN_ATTEMPTS = 3;

    /** The one defined recorder per VM: one class behind every trace on a JVM. */
    private static final Map<VirtualMachine, Slot> DEFINED = new IdentityHashMap<>();

    /** Guards the one-time definition for its VM. */
    private static final class Slot {
        /**
         * This stays null until define succeeds. It is read and written only under this slot's
         * monitor.
         */
        ClassType type;
    }

    private RecorderLoader() {}

    static byte[] bytes() throws IOException {
        try (InputStream stream = RecorderLoader.class.getResourceAsStream(RESOURCE)) {
            if (stream == null) {
                throw new IOException(RESOURCE + " is missing from the bundle");
            }
            return stream.readAllBytes();
        }
    }

    /**
     * The OiRecorder class, defined inside the VM on first use.
     * Concurrent first traces on one JVM build it once; a failed build leaves the slot empty for
     * the next caller to retry.
     */
    static ClassType classFor(VirtualMachine vm, ThreadReference thread) throws Exception {
        // The map lock is held only to find or create the slot. A slow definition on one VM
        // therefore never blocks first traces on other VMs.
        Slot slot;
        synchronized (DEFINED) {
            slot = DEFINED.computeIfAbsent(vm, ign -> new Slot());
        }
        // This per-slot monitor makes concurrent callers for the same VM wait for a single
        // definition.
        synchronized (slot) {
            if (slot.type == null) {
                slot.type = define(vm, thread);
            }
            return slot.type;
        }
    }

    /** Drop the recorder of every JVM not in {@code live}. */
    static void retain(Set<VirtualMachine> live) {
        synchronized (DEFINED) {
            DEFINED.keySet().retainAll(live);
        }
    }

    private static ClassType define(VirtualMachine vm, ThreadReference thread) throws Exception {
        ClassType secureClassLoader = classType(vm, "java.security.SecureClassLoader");
        // A null parent makes the bootstrap loader the parent of this loader. On success, both the
        // loader and the defined class stay pinned, which keeps the recorder reachable in the
        // debuggee.
        ObjectReference loaderInstance = pin(() -> secureClassLoader.newInstance(
                thread,
                method(secureClassLoader, "<init>", "(Ljava/lang/ClassLoader;)V"),
                Collections.singletonList(null),
                INVOKE));

        // Everything after the instance above must leave the loader GC-able again on failure; the
        // array is only needed while defining and is released either way.
        ObjectReference clazz = null;
        ArrayReference array = null;
        try {
            byte[] bytes = bytes();
            ArrayType byteArray = (ArrayType) loaded(vm, "byte[]");
            // The array is built in the debuggee and filled element by element, so N bytes need N
            // mirrored values.
            array = (ArrayReference) pin(() -> byteArray.newInstance(bytes.length));
            List<Value> elements = new ArrayList<>(bytes.length);
            for (byte b : bytes) {
                elements.add(vm.mirrorOf(b));
            }
            array.setValues(elements);

            Method defineClass = method(classType(vm, "java.lang.ClassLoader"),
                    "defineClass", "(Ljava/lang/String;[BII)Ljava/lang/Class;");
            // An effectively final copy, so the lambda below can capture it.
            ArrayReference array0 = array;
            clazz = pin(() -> (ObjectReference) loaderInstance.invokeMethod(
                    thread,
                    defineClass,
                    List.of(vm.mirrorOf(CLASS_NAME), array0, vm.mirrorOf(0), vm.mirrorOf(bytes.length)),
                    INVOKE));

            // Initialize the class through Class.forName with the same loader.
            ClassType classClass = classType(vm, "java.lang.Class");
            // Passing initialize=true runs the recorder's static initializer now. The returned
            // Class is not needed.
            classClass.invokeMethod(
                    thread,
                    method(classClass, "forName", "(Ljava/lang/String;ZLjava/lang/ClassLoader;)Ljava/lang/Class;"),
                    List.of(vm.mirrorOf(CLASS_NAME), vm.mirrorOf(true), loaderInstance),
                    INVOKE);
            return (ClassType) ((ClassObjectReference) clazz).reflectedType();
        } catch (Exception | Error e) {
            // Collection is re-enabled only on failure, so that a later retry starts from a fresh
            // loader.
            loaderInstance.enableCollection();
            if (clazz != null) {
                clazz.enableCollection();
            }
            // The slot stays empty, so the next classFor call defines again.
            throw e;
        } finally {
            if (array != null) {
                array.enableCollection();
            }
        }
    }

    /**
     * Create one JVM object and disable its collection, retrying when the VM collected it before
     * it could be pinned, up to {@link #PIN_ATTEMPTS} attempts.
     */
    static ObjectReference pin(Create create) throws Exception {
        // A new object is unreferenced until disableCollection, so the VM may collect it in
        // between. Only that case is retried. Every other exception propagates on the first
        // attempt.
        for (int attempt = 1; ; attempt++) {
            try {
                ObjectReference object = create.get();
                object.disableCollection();
                return object;
            } catch (ObjectCollectedException e) {
                if (attempt == PIN_ATTEMPTS) {
                    throw e;
                }
            }
        }
    }

    interface Create {
        ObjectReference get() throws Exception;
    }

    static ClassType classType(VirtualMachine vm, String name) throws ConnectedVms.Unsupported {
        return (ClassType) loaded(vm, name);
    }

    /**
     * The signature is a JVM descriptor, and the first match is taken.
     */
    static Method method(ClassType type, String name, String signature) throws ConnectedVms.Unsupported {
        List<Method> methods = type.methodsByName(name, signature);
        if (methods.isEmpty()) {
            throw new ConnectedVms.Unsupported(type.name() + "." + name + signature + " not found");
        }
        return methods.get(0);
    }

    /**
     * classesByName lists only loaded classes and may return one per defining loader. The first
     * one is used.
     */
    private static ReferenceType loaded(VirtualMachine vm, String name) throws ConnectedVms.Unsupported {
        var classes = vm.classesByName(name);
        if (classes.isEmpty()) {
            throw new ConnectedVms.Unsupported(name + " is not loaded in the VM");
        }
        return classes.get(0);
    }
}
