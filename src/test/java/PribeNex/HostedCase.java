package PribeNex;

import org.junit.After;
import org.junit.BeforeClass;

/**
 * Boots the host MIDlet once a JVM; after each test, ends the canvas loop as leaving the forum does,
 * so that the next canvas starts its own.
 */
public abstract class HostedCase {
    @BeforeClass
    public static void boot() throws Exception {
        HostMidlet.boot();
    }

    @After
    public void leaveTheForum() throws InterruptedException {
        // The sleep gives the canvas loop time to see running false and stop.
        AppMidlet.running = false;
        Thread.sleep(100);
    }
}
