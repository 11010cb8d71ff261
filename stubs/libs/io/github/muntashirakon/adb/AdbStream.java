// Replacement for libadb-android's AdbStream (not served by the registries here): a small replacement
// wrapping a com.tananaev:adblib stream, with only openInputStream() and close(), the members the app calls.
package io.github.muntashirakon.adb;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

public class AdbStream implements Closeable {
    private final com.tananaev.adblib.AdbStream stream;

    AdbStream(com.tananaev.adblib.AdbStream stream) {
        this.stream = stream;
    }

    /** Reads the stream's payloads in order; -1 once the device has closed it. */
    public InputStream openInputStream() {
        return new InputStream() {
            private byte[] chunk = new byte[0];
            private int position;

            @Override
            public int read() throws IOException {
                byte[] one = new byte[1];
                return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
            }

            @Override
            public int read(byte[] buffer, int offset, int length) throws IOException {
                if (length == 0) return 0;
                while (position >= chunk.length) {
                    if (stream.isClosed()) return -1;
                    try {
                        chunk = stream.read();
                        position = 0;
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        throw new InterruptedIOException();
                    } catch (IOException e) {
                        if (stream.isClosed()) return -1;
                        throw e;
                    }
                }
                int count = Math.min(length, chunk.length - position);
                System.arraycopy(chunk, position, buffer, offset, count);
                position += count;
                return count;
            }
        };
    }

    @Override
    public void close() throws IOException {
        stream.close();
    }
}
