/*
 * Drives the host's inspection commands against the example stopped at the root chain line, when
 * both nodes, their array and the word list exist. Each command takes the selector of the current
 * stop. Object ids returned by instances and fields are passed back to fields and referrers, and a
 * later stop makes them stale.
 */
package ai.evravia.jvminspect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Listing VMs and inspecting the heap through the host as started, on the example debuggee. */
class InspectIT extends OnHost {

    @Test
    void listsTheDebuggedVmAndRefusesOneItDoesNotHave() throws Exception {
        try (var vm = host.new Debuggee()) {
            List<Map<String, Object>> vms = host.ok("evravia.jvm.vms");
            Map<String, Object> listed = vms.stream()
                    .filter(it -> ((Number) it.get("remotePort")).intValue() == vm.port).findFirst().orElseThrow();
            // The debuggee runs on the tests' own java, so its reported version equals this JVM's.
            assertEquals(System.getProperty("java.version"), listed.get("version"));
            assertTrue(((Number) listed.get("timeout")).intValue() > 0);

            Map<String, Object> stop = vm.runTo(Host.line("root chain"));
            // An unknown port gives vmNotFound even when the stop number is valid.
            assertEquals("vmNotFound", host.error("evravia.jvm.classes",
                    Map.of("port", vm.port + 1, "generation", stop.get("stop"))));
        }
    }

    @Test
    void countsLiveInstancesAndListsThem() throws Exception {
        try (var vm = host.new Debuggee()) {
            var at = vm.at(vm.runTo(Host.line("root chain")).get("stop"));
            List<Map<String, Object>> classes = host.ok("evravia.jvm.classes", at);
            // Exactly two nodes and one array of them exist; counts arrive as doubles.
            assertTrue(classes.contains(Map.of("name", "Example$Node", "instances", 2.0)), classes::toString);
            assertTrue(classes.contains(Map.of("name", "Example$Node[]", "instances", 1.0)));

            List<Map<String, Object>> nodes = host.ok("evravia.jvm.instances", at, "Example$Node", 10);
            assertEquals(2, nodes.size());
            assertEquals("Example$Node", nodes.get(0).get("typeName"));
            assertTrue(nodes.get(0).get("id") instanceof Number);

            assertEquals("classNotLoaded", host.error("evravia.jvm.instances", at, "example.Missing", 10));
        }
    }

    @Test
    void showsFieldsAndReferrersOfThisStopOnly() throws Exception {
        try (var vm = host.new Debuggee()) {
            var at = vm.at(vm.runTo(Host.line("root chain")).get("stop"));
            List<Map<String, Object>> arrays = host.ok("evravia.jvm.instances", at, "Example$Node[]", 1);
            List<Map<String, Object>> elements = host.ok("evravia.jvm.fields", at, arrays.get(0).get("id"));
            // Array elements come back as fields named by their index.
            assertEquals(List.of("[0]", "[1]"), elements.stream().map(it -> it.get("name")).toList());

            Map<?, ?> first = (Map<?, ?>) elements.get(0).get("value");
            List<Map<String, Object>> fields = host.ok("evravia.jvm.fields", at, first.get("id"));
            // A string value carries its own id, its text and its length, which is 5 for "first".
            assertEquals(Map.of("kind", "string", "id", value(fields, "name").get("id"), "text", "first", "length", 5.0),
                    value(fields, "name"));
            assertEquals("1", value(fields, "weight").get("text"));
            // weight holds a boxed Integer 1, shown as text with kind boxed rather than as a plain
            // reference.
            assertEquals("boxed", value(fields, "weight").get("kind"));

            List<Map<String, Object>> referrers = host.ok("evravia.jvm.referrers", at, first.get("id"), 10);
            // first is reached through second.next and through nodes[0], and via names the field
            // or index on each path.
            assertTrue(referrers.stream().anyMatch(it -> it.get("via").equals(List.of("next"))), referrers::toString);
            assertTrue(referrers.stream().anyMatch(it -> it.get("via").equals(List.of("[0]"))), referrers::toString);

            var later = vm.at(vm.pause());
            // Pausing made a new stop, so an id handed out at the earlier stop is refused as
            // stale.
            assertEquals("stale", host.error("evravia.jvm.fields", later, first.get("id")));
        }
    }

    @Test
    void needsASuspendedThread() throws Exception {
        try (var vm = host.new Debuggee()) {
            vm.resume(null);
            // With the whole VM running, no thread is suspended, so inspection is refused.
            assertEquals("notSuspended", host.error("evravia.jvm.classes", vm.at(1)));
            vm.finish();
        }
    }

    private static Map<?, ?> value(List<Map<String, Object>> fields, String name) {
        return (Map<?, ?>) fields.stream().filter(it -> it.get("name").equals(name)).findFirst().orElseThrow().get("value");
    }
}
