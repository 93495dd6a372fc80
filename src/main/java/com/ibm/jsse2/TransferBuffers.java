/*
 * Gathers the arguments of one wrap or unwrap: one network buffer and a slice of application
 * buffers given by offset and length. Both public constructors go through the private one, which
 * checks everything up front. The network buffer's position at that point is the baseline for
 * netBytes and discard, and appCount totals what getAppData or putAppData moved.
 */
package com.ibm.jsse2;

import java.nio.ByteBuffer;

/**
 * The buffers of one wrap() or unwrap() call: the network buffer and the
 * application buffers, with what was taken from and put into them.
 */
final class TransferBuffers {

    final ByteBuffer netData;
    private ByteBuffer[] appData;
    private final int offset;
    private final int length;
    private final int netStart;
    private int appCount;

    // unwrap: records come from source, application data goes to dests
    TransferBuffers(ByteBuffer source, ByteBuffer[] dests, int offset, int length) {
        this(source, dests, offset, length, true);
    }

    // wrap: application data comes from sources, records go to destination
    TransferBuffers(ByteBuffer[] sources, int offset, int length, ByteBuffer destination) {
        this(destination, sources, offset, length, false);
    }

    private TransferBuffers(ByteBuffer net, ByteBuffer[] app, int offset, int length,
            boolean unwrap) {
        if (net == null || app == null) {
            throw new IllegalArgumentException("Buffers may not be null");
        }
        // The check is written as offset > app.length - length so that offset + length can't
        // overflow: offset 1 with length Integer.MAX_VALUE is refused rather than wrapping
        // negative.
        if (offset < 0 || length < 0 || offset > app.length - length) {
            throw new IndexOutOfBoundsException();
        }
        for (int i = offset; i < offset + length; i++) {
            if (app[i] == null) {
                throw new IllegalArgumentException("Buffer may not be null");
            }
            // Only buffers that will be written are checked for read-only: the destinations on
            // unwrap and the network buffer on wrap.
            if (unwrap && app[i].isReadOnly()) {
                throw new java.nio.ReadOnlyBufferException();
            }
        }
        if (!unwrap && net.isReadOnly()) {
            throw new java.nio.ReadOnlyBufferException();
        }
        this.netData = net;
        this.appData = app;
        this.offset = offset;
        this.length = length;
        this.netStart = net.position();
    }

    int netBytes() {
        // This is how far the network buffer's position has moved since construction: bytes
        // produced on wrap, bytes consumed on unwrap.
        return netData.position() - netStart;
    }

    int appBytes() {
        return appCount;
    }

    int appRemaining() {
        int n = 0;
        for (int i = offset; i < offset + length; i++) {
            n += appData[i].remaining();
        }
        return n;
    }

    /*
     * Copies received application data into the destination buffers.
     */
    void putAppData(ByteBuffer data) {
        // Destinations are filled in order. With 3 and 5 bytes free and 6 bytes of data, 3 go to
        // the first and 3 to the second; whatever doesn't fit stays in data.
        for (int i = offset; i < offset + length && data.hasRemaining(); i++) {
            ByteBuffer dst = appData[i];
            int n = Math.min(dst.remaining(), data.remaining());
            // A duplicate limited to n bytes lets dst.put copy exactly n without overflowing dst.
            // Because the duplicate's position is separate, data's own position is then advanced
            // by hand.
            ByteBuffer part = data.duplicate();
            part.limit(part.position() + n);
            dst.put(part);
            data.position(data.position() + n);
            appCount += n;
        }
    }

    /*
     * Takes up to max bytes of application data from the source buffers.
     */
    byte[] getAppData(int max) {
        // For example, max 10 with sources holding 4 and 8 bytes takes 4 from the first, then 6
        // from the second.
        byte[] out = new byte[Math.min(max, appRemaining())];
        int done = 0;
        for (int i = offset; i < offset + length && done < out.length; i++) {
            ByteBuffer src = appData[i];
            int n = Math.min(src.remaining(), out.length - done);
            src.get(out, done, n);
            done += n;
        }
        appCount += out.length;
        return out;
    }

    /*
     * Takes back what a failed wrap put into the network buffer.
     */
    void discard() {
        netData.position(netStart);
    }

    void release() {
        // After this call the application buffer methods throw NullPointerException, so it must
        // come last.
        appData = null;
    }
}
