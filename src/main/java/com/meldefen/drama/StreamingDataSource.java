/*
 * Feeds a Media3 player the bytes of a resolved episode, fetched on demand in chunks from
 * MediaResolver, with only the latest chunk kept in memory. open clamps the requested range to the
 * media size and records position and bytes remaining; read copies from the cached chunk, fetching
 * a new 16-byte-aligned one when the position falls outside it; close drops the chunk and ends the
 * transfer once.
 */
package com.meldefen.drama;

import android.net.Uri;

import androidx.media3.common.C;
import androidx.media3.datasource.BaseDataSource;
import androidx.media3.datasource.DataSpec;

import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;

/** Streams an episode to the player in chunks fetched from the resolver, without writing to storage. */
final class StreamingDataSource extends BaseDataSource {
    /**
     * Chunk starts are rounded down to this multiple; position 1000 gives 992 because 1000 % 16 is
     * 8.
     */
    private static final int ALIGNMENT = 16;
    private final MediaResolver resolver;
    private final MediaResolver.Media media;
    private boolean opened;
    private Uri uri;
    /**
     * bufferStart is -1 whenever no chunk is held.
     */
    private long position, remaining, bufferStart = -1;
    private byte[] buffer;

    StreamingDataSource(MediaResolver resolver, MediaResolver.Media media) {
        // Marks the source as network for transfer listeners.
        super(true);
        this.resolver = resolver;
        this.media = media;
    }

    @Override public long open(DataSpec dataSpec) throws IOException {
        transferInitializing(dataSpec);
        position = dataSpec.position;
        if (position < 0 || position > media.size()) throw new IOException("Seek outside episode");
        // Example: size 1000, position 400, unset length gives 600; a requested length of 1000 is
        // also clamped to 600.
        remaining = dataSpec.length == C.LENGTH_UNSET
            ? media.size() - position : Math.min(dataSpec.length, media.size() - position);
        uri = dataSpec.uri;
        opened = true;
        transferStarted(dataSpec);
        return remaining;
    }

    @Override public int read(byte[] output, int offset, int length) throws IOException {
        if (length == 0) return 0;
        if (remaining == 0) return C.RESULT_END_OF_INPUT;
        if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
        if (buffer == null || position < bufferStart || position >= bufferStart + buffer.length) {
            bufferStart = position - position % ALIGNMENT;
            try {
                // Asks for 524288 bytes from the aligned start; the resolver may return fewer,
                // which the count check below handles.
                buffer = resolver.chunk(media, bufferStart, 524288);
            } catch (Exception error) {
                throw new IOException(error.getMessage(), error);
            }
        }
        int bufferOffset = (int) (position - bufferStart);
        // Limited by the caller's length, the bytes left in the range and the bytes left in the
        // chunk; chunk at 992 and position 1000 give offset 8.
        int count = (int) Math.min(Math.min(length, remaining), buffer.length - bufferOffset);
        // A chunk ending at or before the position would otherwise return 0 and stall, so it
        // becomes an EOFException.
        if (count <= 0) throw new EOFException("Incomplete video range");
        System.arraycopy(buffer, bufferOffset, output, offset, count);
        position += count;
        remaining -= count;
        bytesTransferred(count);
        return count;
    }

    @Override public Uri getUri() { return uri; }

    @Override public void close() {
        buffer = null;
        bufferStart = -1;
        uri = null;
        // The flag ensures transferEnded runs once per successful open.
        if (opened) {
            opened = false;
            transferEnded();
        }
    }
}
