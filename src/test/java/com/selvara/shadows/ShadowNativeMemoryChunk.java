/*
 * Backs each NativeMemoryChunk with a Java byte array, so Fresco runs under Robolectric without
 * its native library. Each constructor gives the chunk an id from a shared counter, and that id
 * serves as both the native pointer and the unique id. Bulk reads and writes copy only up to the
 * array's end.
 */
package com.selvara.shadows;

import com.facebook.imagepipeline.memory.MemoryChunk;
import com.facebook.imagepipeline.memory.NativeMemoryChunk;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Host-side stand-in for Fresco's native memory (libimagepipeline, which can't load on the JVM):
 * keeps a chunk's bytes in a Java array so that Fresco decodes and shows images under Robolectric.
 * Registered in robolectric.properties.
 */
@Implements(NativeMemoryChunk.class)
public class ShadowNativeMemoryChunk {
    /**
     * Starts at 1 and increments atomically, so ids are distinct across chunks and 0 is not handed
     * out.
     */
    private static final AtomicLong IDS = new AtomicLong(1);
    private byte[] data;
    private long id;
    private boolean closed;

    /**
     * Empty, so the class's own static initialiser is skipped.
     */
    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected void __constructor__(int size) {
        data = new byte[size];
        id = IDS.getAndIncrement();
    }

    @Implementation
    protected void __constructor__() {
        // The no-argument chunk is empty and starts closed.
        data = new byte[0];
        id = IDS.getAndIncrement();
        closed = true;
    }

    @Implementation
    protected synchronized void close() {
        closed = true;
    }

    @Implementation
    protected synchronized boolean isClosed() {
        return closed;
    }

    @Implementation
    protected int getSize() {
        return data.length;
    }

    @Implementation
    protected synchronized int write(int offset, byte[] bytes, int bytesOffset, int count) {
        // Copies at most the bytes left after offset: with 10 bytes, offset 8 and count 5, n is 2.
        int n = Math.min(Math.max(0, data.length - offset), count);
        System.arraycopy(bytes, bytesOffset, data, offset, n);
        return n;
    }

    @Implementation
    protected synchronized int read(int offset, byte[] bytes, int bytesOffset, int count) {
        int n = Math.min(Math.max(0, data.length - offset), count);
        System.arraycopy(data, offset, bytes, bytesOffset, n);
        return n;
    }

    @Implementation
    protected synchronized byte read(int offset) {
        return data[offset];
    }

    @Implementation
    protected long getNativePtr() {
        return id;
    }

    @Implementation
    protected ByteBuffer getByteBuffer() {
        // Returns null, as no ByteBuffer wraps the array.
        return null;
    }

    @Implementation
    protected long getUniqueId() {
        return id;
    }

    @Implementation
    protected void copy(int offset, MemoryChunk other, int otherOffset, int count) {
        // Copying goes through other's write, so the target's own bounds apply.
        other.write(otherOffset, data, offset, count);
    }

    /**
     * Empty, so collecting a chunk does nothing extra.
     */
    @Implementation
    protected void finalize() {
    }
}
