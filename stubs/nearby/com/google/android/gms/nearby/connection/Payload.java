/*
 * Only BYTES and STREAM payloads exist here; the library's FILE type and fromFile are absent.
 */
package com.google.android.gms.nearby.connection;

import java.io.InputStream;
import java.util.concurrent.ThreadLocalRandom;

/** Stand-in for Nearby Connections' Payload: bytes, or a stream read as it arrives. */
public final class Payload {
    public @interface Type {
        int BYTES = 1;
        int STREAM = 3;
    }

    public static final class Stream {
        private final InputStream input;

        Stream(InputStream input) { this.input = input; }

        public InputStream asInputStream() { return input; }
    }

    private final long id;
    private final byte[] bytes;
    private final Stream stream;

    Payload(long id, byte[] bytes, InputStream input) {
        this.id = id;
        this.bytes = bytes;
        this.stream = input == null ? null : new Stream(input);
    }

    public static Payload fromBytes(byte[] bytes) { return new Payload(ThreadLocalRandom.current().nextLong(), bytes, null); }

    public static Payload fromStream(InputStream input) { return new Payload(ThreadLocalRandom.current().nextLong(), null, input); }

    public long getId() { return id; }

    public int getType() { return bytes != null ? Type.BYTES : Type.STREAM; }

    public byte[] asBytes() { return bytes; }

    public Stream asStream() { return stream; }
}
