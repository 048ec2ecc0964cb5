/*
 * Builds JDK dynamic proxies whose handler looks up the called method by name in a map, so
 * overloads share one answer. request adds mutable maps behind such a proxy to imitate a JDI
 * request.
 */
package ai.evravia.jvminspect;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

/** JDI interfaces answered by a map of method name to answer; any other method is unsupported. */
final class Fakes {

    private Fakes() {}

    @SuppressWarnings("unchecked")
    static <T> T fake(Class<T> type, Map<String, Function<Object[], Object>> answers) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            // Identity equality and hash, so fakes can be compared and hashed without an entry in
            // the answers.
            if (method.getName().equals("equals")) {
                return proxy == args[0];
            }
            if (method.getName().equals("hashCode")) {
                return System.identityHashCode(proxy);
            }
            var answer = answers.get(method.getName());
            if (answer == null) {
                throw new UnsupportedOperationException(method.getName());
            }
            // args is null for a method without parameters, so answers for such methods must not
            // read it.
            return answer.apply(args);
        });
    }

    /** A request of this type that keeps its enabled flag, suspend policy and properties. */
    static <T extends com.sun.jdi.request.EventRequest> T request(Class<T> type, boolean enabled) {
        // The policy starts at 2, which is EventRequest.SUSPEND_ALL, so a fresh fake request
        // counts as stopping.
        Map<Object, Object> state = new HashMap<>(Map.of("enabled", enabled, "policy", 2));
        Map<Object, Object> properties = new HashMap<>();
        return fake(type, Map.of(
                "isEnabled", args -> state.get("enabled"),
                "enable", args -> state.put("enabled", true),
                "disable", args -> state.put("enabled", false),
                "setEnabled", args -> state.put("enabled", args[0]),
                "setSuspendPolicy", args -> state.put("policy", args[0]),
                "suspendPolicy", args -> state.get("policy"),
                "getProperty", args -> properties.get(args[0]),
                "putProperty", args -> properties.put(args[0], args[1])));
    }
}
