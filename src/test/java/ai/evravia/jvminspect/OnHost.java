/*
 * Starts one Host before a subclass's tests and closes it after them, sharing it through a static
 * field.
 */
package ai.evravia.jvminspect;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

/** One host, as the README starts it, for each class of tests that extends this. */
abstract class OnHost {

    static Host host;

    @BeforeAll
    static void start() throws Exception {
        host = new Host();
    }

    @AfterAll
    static void stop() throws Exception {
        host.close();
    }
}
