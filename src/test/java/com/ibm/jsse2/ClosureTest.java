/*
 * Tests how engines end, both in order and on failure. connect handshakes an anonymous ECDH suite
 * between any pairing of this provider and the JDK's, and proves that data flows.
 * closeNotifyBothWays has either side call closeOutbound, then pumps until both engines are done
 * in both directions. The damaged-record tests flip one bit of a client record in flight and
 * expect bad_record_mac. They then check that the client, once it has taken the alert and flushed,
 * is closed and its session invalid.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManager;

import org.junit.jupiter.api.Test;

/**
 * close_notify both ways, damaged records and fatal alerts.
 */
class ClosureTest {

    private static EngineTestSupport.Link connect(String clientProvider, String serverProvider)
            throws Exception {
        // Under the anonymous suite no certificate is sent, so TRUST_ANONYMOUS never has a chain
        // to judge.
        SSLContext client = EngineTestSupport.context(clientProvider, null,
                new TrustManager[] {EngineTestSupport.TRUST_ANONYMOUS});
        SSLContext server = EngineTestSupport.context(serverProvider, EngineTestSupport.keys("server.p12"), null);
        SSLEngine c = EngineTestSupport.client(client);
        SSLEngine s = EngineTestSupport.server(server);
        // Both ends enable the one suite explicitly; EngineTestSupport's static block has already
        // cleared the JDK's default ban on it.
        String suite = "TLS_ECDH_anon_WITH_AES_128_CBC_SHA";
        c.setEnabledCipherSuites(new String[] {suite});
        s.setEnabledCipherSuites(new String[] {suite});
        EngineTestSupport.Link link = new EngineTestSupport.Link(c, s);
        link.handshake();
        assertArrayEquals(new String[] {"c", "s"}, link.exchange("c".getBytes(), "s".getBytes()));
        return link;
    }

    private static void assertClosed(SSLEngine engine) {
        assertTrue(engine.isInboundDone() && engine.isOutboundDone(), engine.toString());
    }

    @Test
    void closeNotifyBothWays() throws Exception {
        String[][] pairs = {
            {EngineTestSupport.OURS, EngineTestSupport.JDK},
            {EngineTestSupport.JDK, EngineTestSupport.OURS},
            {EngineTestSupport.OURS, EngineTestSupport.OURS},
        };
        for (String[] pair : pairs) {
            for (boolean clientCloses : new boolean[] {true, false}) {
                EngineTestSupport.Link link = connect(pair[0], pair[1]);
                (clientCloses ? link.client : link.server).closeOutbound();
                link.pump(ByteBuffer.allocate(0), ByteBuffer.allocate(0));
                assertClosed(link.client);
                assertClosed(link.server);
                // each side has had the other's close_notify
                link.client.closeInbound();
                link.server.closeInbound();
            }
        }
    }

    @Test
    void closeInboundBeforeTheClosureAlertIsRefused() throws Exception {
        EngineTestSupport.Link link = connect(EngineTestSupport.OURS, EngineTestSupport.JDK);
        // the peer's connection ends without a close_notify: the data may be truncated
        assertThrows(SSLException.class, link.client::closeInbound);
        assertTrue(link.client.isInboundDone());
    }

    /*
     * Sends a record from the client whose ciphertext is changed in transit:
     * the server refuses it; returns what the client then reports.
     */
    private static SSLException sendDamagedRecord(EngineTestSupport.Link link) throws Exception {
        // toServer stays in write mode, so after the wrap its position sits just past the new
        // record.
        link.client.wrap(ByteBuffer.wrap(new byte[100]), link.toServer);
        // Twenty bytes back from the end lies in the encrypted part of the record, well past its
        // 5-byte header. The record still parses, but it decrypts to a wrong MAC or padding.
        int at = link.toServer.position() - 20;
        // Absolute get and put leave the position unchanged, so the record's length and framing
        // are untouched.
        link.toServer.put(at, (byte) (link.toServer.get(at) ^ 1));
        // The first pump throws when the server fails to authenticate the record.
        assertThrows(SSLException.class, () -> link.pump(ByteBuffer.allocate(0), ByteBuffer.allocate(0)));
        // The second pump carries the server's alert to the client, and the exception names
        // bad_record_mac.
        SSLException reported = assertThrows(SSLException.class,
                () -> link.pump(ByteBuffer.allocate(0), ByteBuffer.allocate(0)));
        assertTrue(reported.getMessage().contains("bad_record_mac"), reported.getMessage());
        return reported;
    }

    @Test
    void damagedRecordIsRefusedWithBadRecordMac() throws Exception {
        sendDamagedRecord(connect(EngineTestSupport.OURS, EngineTestSupport.OURS));
    }

    @Test
    void receivedFatalAlertClosesTheEngine() throws Exception {
        EngineTestSupport.Link link = connect(EngineTestSupport.OURS, EngineTestSupport.JDK);
        sendDamagedRecord(link);
        // what the engine still has to send leaves with the next wrap
        link.client.wrap(ByteBuffer.allocate(0), ByteBuffer.allocate(1 << 15));
        assertClosed(link.client);
        // The fatal alert also invalidated the session.
        assertFalse(link.client.getSession().isValid());
    }
}
