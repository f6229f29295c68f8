/*
 * Checks that getManagerConnection hands back a single manager, that a missing native library ends
 * a separate JVM with exit status 1 and an UnsatisfiedLinkError message, and that finalizing the
 * manager cuts off a connection opened under it. The child JVM runs this class's own main on the
 * test's class path, so the load happens at its first getManagerConnection call.
 */
package com.renvovo.javaadt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Loading gbjavaadt, initialising and terminating the arbitrator, against the stand-in in stubs/.
 */
public class ADTManagerTest {

    // Run in a JVM of its own by missingLibraryNamesUnsatisfiedLinkError, without gbjavaadt on the path.
    public static void          main(String[] args) throws Exception
        {
        ADTManager.getManagerConnection(0, 0);
        }

    @Test
    public void                 managerIsCreatedOnce() throws Exception
        {
        ADTManager          manager = ADTManager.getManagerConnection(0, 0);
        // Once the manager exists, the arguments are not used: different values still return the
        // first instance.
        assertSame(manager, ADTManager.getManagerConnection(1, 1L));
        }

    @Test
    public void                 missingLibraryNamesUnsatisfiedLinkError() throws Exception
        {
        // Merging stderr into stdout lets the assertion below see the error text the child prints.
        Process             process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.library.path=target",
                                    "-cp", System.getProperty("java.class.path"), ADTManagerTest.class.getName()).redirectErrorStream(true).start();
        String              output = new String(process.getInputStream().readAllBytes());
        // readAllBytes drains the output before waitFor, so the child cannot block on a full pipe
        // while the test waits for it.
        assertEquals(1, process.waitFor());
        assertTrue(output, output.contains("UnsatisfiedLinkError calling loadLibrary for gbjavaadt"));
        }

    @Test
    public void                 finalizeTerminatesTheArbitrator() throws Exception
        {
        ADTManager          manager = ADTManager.getManagerConnection(0, 0);
        JADTConnection      connection = new JADTConnection();
        assertEquals(1715, connection.callJADT("INIT").getReplyCode());
        // After finalize, the connection that INIT succeeded on answers 1752 instead of running
        // the command.
        manager.finalize();
        assertEquals(1752, connection.callJADT("GETRETURNSIZE").getReplyCode());
        }
}
