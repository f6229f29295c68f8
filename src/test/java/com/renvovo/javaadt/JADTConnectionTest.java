/*
 * Drives connections through INIT, SELECT, GETNRECS and TERM and checks the reply codes, paged
 * records, buffer sizes and parsing helpers that come back. Most tests open their connection
 * through connect, which asserts that INIT gives 1715. Tests that end with TERM or finalize then
 * call assertHandleCleared to prove the old handle is dead. The class setup loads the library
 * through the manager once, before any connection is made.
 */
package com.renvovo.javaadt;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The jobs of JADTConnection and ADTResults, against the stand-in for gbjavaadt in stubs/.
 */
public class JADTConnectionTest {

    @BeforeClass
    public static void          loadLibrary() throws Exception
        {
        ADTManager.getManagerConnection(0, 0);
        }

    private static JADTConnection   connect()
        {
        JADTConnection      connection = new JADTConnection();
        assertEquals(1715, connection.callJADT("INIT").getReplyCode());
        return connection;
        }

    // A new connection takes the slot that the old one held, so only a cleared handle gives 1752.
    private static void         assertHandleCleared(JADTConnection connection)
        {
        JADTConnection      other = connect();
        assertEquals(1752, connection.callJADT("GETRETURNSIZE").getReplyCode());
        other.callJADT("TERM");
        }

    @Test
    public void                 recordsComeBackInOrderAndInPages()
        {
        JADTConnection      connection = connect();
        // SELECT takes a comma-separated list, and GETNRECS(%,n) hands out the next n records
        // joined by newlines.
        assertEquals(0, connection.callJADT("SELECT alpha,beta,gamma").getReplyCode());
        ADTResults          page = connection.callJADT("GETNRECS(%,2)");
        assertEquals(0, page.getReplyCode());
        assertEquals("0", page.getReply());
        assertEquals("alpha\nbeta", page.getReturn());
        // 10 is 5 for alpha, 1 for the newline and 4 for beta.
        assertEquals(10, page.getReturnLength());
        assertEquals("alpha", page.getReturnSubstring(0, 5));
        // An end past the return length is cut down to it, so 6 to 99 yields beta.
        assertEquals("beta", page.getReturnSubstring(6, 99));
        // Only gamma is left, so asking for 5 returns one record, and the lowercase command name
        // is accepted too.
        assertEquals("gamma", connection.callJADT("getnrecs(%,5)").getReturn());
        assertEquals(0, connection.callJADT("TERM").getReplyCode());
        assertHandleCleared(connection);
        }

    @Test
    public void                 selectionRaisesMaxBufSize()
        {
        JADTConnection      connection = connect();
        String              record = "x".repeat(300);
        assertEquals(0, connection.callJADT("SELECT " + record + "," + record + "," + record).getReplyCode());
        // 902 is three 300-byte records plus two newline separators.
        assertEquals(902, connection.getMaxBufSize());
        ADTResults          all = connection.callJADT("GETNRECS(%,3)");
        assertEquals(0, all.getReplyCode());
        assertEquals(902, all.getReturnLength());
        // A smaller value does not shrink the buffer below what the selection needed.
        connection.setMaxBufSize(300);
        assertEquals(902, connection.getMaxBufSize());
        connection.callJADT("TERM");
        }

    @Test
    public void                 callerBuffersAreFilledAndChecked()
        {
        JADTConnection      connection = new JADTConnection();
        byte[]              results = new byte[255];
        byte[]              reply = new byte[5];
        assertEquals(1715, connection.callJADT("INIT", results, reply));
        // The reply buffer gets the four-digit code followed by a zero byte.
        assertEquals("1715\0", new String(reply));
        assertEquals(0, connection.callJADT("SELECT(a, b, c)", results, reply));
        assertEquals(0, connection.callJADT("GETNRECS(%,2)", results, reply));
        assertEquals("a\nb\0", new String(results, 0, 4));
        // A one-byte results buffer is too small for the record and gives 1701, the same code as
        // an oversized count.
        assertEquals(1701, connection.callJADT("GETNRECS(%,1)", new byte[1], reply));
        assertEquals(1752, connection.callJADT("", results, reply));
        // A null results buffer and an empty reply buffer both come back as 1772.
        assertEquals(1772, connection.callJADT("GETNRECS(%,1)", null, reply));
        assertEquals(1772, connection.callJADT("GETNRECS(%,1)", results, new byte[0]));
        assertEquals(0, connection.callJADT("TERM", results, reply));
        assertHandleCleared(connection);
        }

    @Test
    public void                 errorsComeBackAsStatusCodes()
        {
        JADTConnection      connection = connect();
        assertEquals(1714, connection.callJADT("FROB").getReplyCode());
        ADTResults          empty = connection.callJADT("");
        assertEquals(1752, empty.getReplyCode());
        assertEquals("1752", empty.getReply());
        assertEquals(1752, connection.callJADT(null).getReplyCode());
        // This count gives 1701, while a count that isn't a number gives 1714, the same as the
        // unknown FROB.
        assertEquals(1701, connection.callJADT("GETNRECS(%,2000000000)").getReplyCode());
        assertEquals(1714, connection.callJADT("GETNRECS(%,x)").getReplyCode());
        connection.callJADT("TERM");
        }

    @Test
    public void                 finalizeTerminatesAConnectionStillHeld() throws Exception
        {
        JADTConnection      connection = connect();
        // finalize alone, without TERM, is enough to clear the handle.
        connection.finalize();
        assertHandleCleared(connection);
        }

    @Test
    public void                 commandsAndSizesAreParsed()
        {
        JADTConnection      connection = new JADTConnection();
        assertEquals("SELECT", connection.getCommand("select x(1)"));
        // Leading spaces are skipped, and the word before the parenthesis or the end is
        // upper-cased.
        assertEquals("GETNRECS", connection.getCommand(" getnrecs(%,10)"));
        assertEquals("TERM", connection.getCommand("term"));
        assertEquals("", connection.getCommand(null));
        assertEquals(20, connection.getNumRecs("GETNRECS(%,20)"));
        // A count that doesn't follow "%," comes back as 1.
        assertEquals(1, connection.getNumRecs("GETNRECS(20)"));
        assertEquals(1, connection.getNumRecs("GETNRECS(,20)"));
        // In these cases the 15 bytes read as three five-digit fields, here 00300, 01200 and
        // 00050, and the largest, 1200, is returned. A field that isn't digits is skipped, and
        // when every field is under 255, as in the last case, 255 is returned.
        assertEquals(1200, connection.interpretReturnSize("003000120000050".getBytes()));
        assertEquals(400, connection.interpretReturnSize("00300xxxxx00400".getBytes()));
        assertEquals(255, connection.interpretReturnSize("000100001000010".getBytes()));
        }
}
