/*
 * Picks a single live debuggee connection that matches a requested target described by pid, port
 * and host. Target.of turns a loosely typed selector map into a Target. select then filters the
 * live list by pid when one is given, otherwise by remote port, and narrows by resolved host
 * addresses only when the port alone is ambiguous.
 */
package ai.evravia.jvminspect;

import com.sun.jdi.VirtualMachine;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/** Pure endpoint identity matching. */
final class VmSelector {

    record VmInfo(VirtualMachine vm, Long pid, String remoteHost, Integer remotePort, Integer localPort) {}

    /**
     * Exactly one endpoint by the strongest identity available: pid, else port (+host
     * when given and several endpoints share the port). Zero or several remaining
     * matches resolve to empty — never guessed.
     */
    static Optional<VmInfo> select(List<VmInfo> live, Target target) {
        List<VmInfo> matches;
        // A pid, when present, decides alone; host and port are ignored.
        if (target.pid() != null) {
            matches = live.stream().filter(v -> target.pid().equals(v.pid())).toList();
        } else if (target.port() != null) {
            matches = live.stream().filter(v -> target.port().equals(v.remotePort())).toList();
            // Host is consulted only on a tie: with two endpoints on port 5005 and a host
            // resolving to one of them, that one is returned.
            if (matches.size() > 1 && target.host() != null) {
                var wanted = resolve(target.host());
                // If the host cannot be resolved, the ambiguous list stays as it is, which yields
                // empty.
                if (wanted != null) {
                    matches = matches.stream().filter(v -> isOneOf(v.remoteHost(), wanted)).toList();
                }
            }
        } else {
            matches = List.of();
        }
        return matches.size() == 1 ? Optional.of(matches.getFirst()) : Optional.empty();
    }

    record Target(Long pid, String host, Integer port, long generation) {
        @SuppressWarnings("unchecked")
        static Target of(Object selector) {
            // Values are read as Number so any numeric boxing works. generation must be present,
            // while pid, host and port may be missing.
            var map = (Map<String, Object>) selector;
            var pid = (Number) map.get("pid");
            var port = (Number) map.get("port");
            return new Target(pid == null ? null : pid.longValue(), (String) map.get("host"),
                port == null ? null : port.intValue(), ((Number) map.get("generation")).longValue());
        }
    }

    private static Set<InetAddress> resolve(String host) {
        try {
            return Set.of(InetAddress.getAllByName(host));
        } catch (UnknownHostException | SecurityException e) {
            return null;
        }
    }

    private static boolean isOneOf(String remoteHost, Set<InetAddress> wanted) {
        if (remoteHost == null) return false;
        try {
            // Comparison is by address, so a host name and its IP literal match each other; an
            // unresolvable remote host never matches.
            return wanted.contains(InetAddress.getByName(remoteHost));
        } catch (UnknownHostException e) {
            return false;
        }
    }

    private VmSelector() {}
}
