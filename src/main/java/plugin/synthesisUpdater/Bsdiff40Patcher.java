/*
 * Rebuilds a new file from an old file and a BSDIFF40 patch. The bzip2 library is loaded by
 * reflection, so this class still loads without it. apply checks the 32-byte header, then opens a
 * bzip2 stream over each of the control, diff and extra blocks. It then reads (add, copy, seek)
 * triples from the control stream. Add bytes are diff bytes summed with old bytes at the current
 * old position, copy bytes come straight from the extra block, and seek moves the old position.
 * Any failure deletes the output file and rethrows.
 */
package plugin.synthesisUpdater;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

final class Bsdiff40Patcher {
    private static final byte[] MAGIC = "BSDIFF40".getBytes(StandardCharsets.US_ASCII);
    private static final int BUFFER = 65536;

    private Bsdiff40Patcher() {}

    /**
     * Catching Throwable also covers linkage errors, so callers get false instead of a crash when
     * the library is absent.
     */
    static boolean isAvailable() {
        try {
            Class.forName("org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream");
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * An expectedSize of zero or less skips the target size check.
     */
    static void apply(File oldFile, File patchFile, File newFile, long expectedSize) throws Exception {
        if (!isAvailable()) throw new IOException("bzip2_unavailable");
        try (RandomAccessFile patch = new RandomAccessFile(patchFile, "r")) {
            // Header: magic, control block length, diff block length, new file size (32 bytes total)
            byte[] magic = new byte[8];
            patch.readFully(magic);
            if (!Arrays.equals(magic, MAGIC)) throw new IOException("patch_format_invalid");
            long controlLen = readOffset(patch);
            long diffLen = readOffset(patch);
            long newSize = readOffset(patch);
            // The blocks follow the header back to back, and everything after control and diff is
            // the extra block, so only control plus diff must fit inside the file.
            if (controlLen < 0 || diffLen < 0 || newSize < 0 || 32 + controlLen + diffLen > patchFile.length()) throw new IOException("patch_format_invalid");
            if (expectedSize > 0 && newSize != expectedSize) throw new IOException("patch_target_size_mismatch");
            // Each segment opens its own RandomAccessFile, so the three decompressors read their
            // regions independently of one another.
            try (InputStream control = bzip2(new SegmentInputStream(patchFile, 32, controlLen));
                 InputStream diff = bzip2(new SegmentInputStream(patchFile, 32 + controlLen, diffLen));
                 InputStream extra = bzip2(new SegmentInputStream(patchFile, 32 + controlLen + diffLen, patchFile.length() - (32 + controlLen + diffLen)));
                 RandomAccessFile old = new RandomAccessFile(oldFile, "r");
                 OutputStream out = new BufferedOutputStream(new FileOutputStream(newFile), BUFFER)) {
                byte[] diffBuffer = new byte[BUFFER];
                byte[] oldBuffer = new byte[BUFFER];
                byte[] newBuffer = new byte[BUFFER];
                byte[] copyBuffer = new byte[BUFFER];
                long oldLen = old.length(), pos = 0, oldPosition = 0;
                while (pos < newSize) {
                    // Seek may be negative, but add and copy must be non-negative, and together
                    // they must not run past newSize.
                    long add = readOffset(control), copy = readOffset(control), seek = readOffset(control);
                    if (add < 0 || copy < 0 || pos + add > newSize || pos + add + copy > newSize) throw new IOException("patch_format_invalid");
                    for (long offset = 0; offset < add; ) {
                        int chunk = (int) Math.min(BUFFER, add - offset);
                        readFully(diff, diffBuffer, 0, chunk);
                        // Bytes outside the old file count as zero
                        Arrays.fill(oldBuffer, 0, chunk, (byte) 0);
                        // Example: oldPosition -3, chunk 10 and old length 100 give start -3, from
                        // 0 and to 7, so 7 old bytes land at oldBuffer index 3 and indices 0 to 2
                        // stay zero.
                        long start = oldPosition + offset;
                        long from = Math.max(0, start);
                        long to = Math.min(oldLen, start + chunk);
                        if (to > from) {
                            old.seek(from);
                            old.readFully(oldBuffer, (int) (from - start), (int) (to - from));
                        }
                        // Addition wraps modulo 256, so diff 0xF0 plus old 0x20 writes 0x10.
                        for (int i = 0; i < chunk; i++) newBuffer[i] = (byte) ((diffBuffer[i] + oldBuffer[i]) & 0xFF);
                        out.write(newBuffer, 0, chunk);
                        offset += chunk;
                    }
                    pos += add;
                    oldPosition += add;
                    for (long offset = 0; offset < copy; ) {
                        int chunk = (int) Math.min(BUFFER, copy - offset);
                        readFully(extra, copyBuffer, 0, chunk);
                        out.write(copyBuffer, 0, chunk);
                        offset += chunk;
                    }
                    pos += copy;
                    oldPosition += seek;
                }
                if (pos != newSize) throw new IOException("patch_format_invalid");
            }
        } catch (Exception error) {
            // Removes the output so a failed patch leaves no truncated file behind, then rethrows
            // the original exception unchanged.
            if (newFile.isFile()) newFile.delete();
            throw error;
        }
    }

    /**
     * If the decompressor cannot be built, the segment is closed here, because no
     * try-with-resources owns it yet.
     */
    private static InputStream bzip2(InputStream input) throws Exception {
        Class<?> type = Class.forName("org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream");
        try {
            return (InputStream) type.getConstructor(InputStream.class).newInstance(input);
        } catch (Exception error) {
            input.close();
            throw error;
        }
    }

    private static long readOffset(RandomAccessFile file) throws IOException {
        byte[] bytes = new byte[8];
        file.readFully(bytes);
        return decodeOffset(bytes);
    }

    private static long readOffset(InputStream input) throws IOException {
        byte[] bytes = new byte[8];
        readFully(input, bytes, 0, bytes.length);
        return decodeOffset(bytes);
    }

    // Little-endian sign-magnitude value; the top bit of the last byte is the sign
    private static long decodeOffset(byte[] bytes) {
        // Example: bytes 2C 01 00 00 00 00 00 80 build a magnitude of 0x012C = 300, and the set
        // sign bit then makes it -300.
        long value = bytes[7] & 0x7F;
        for (int i = 6; i >= 0; i--) value = value * 256 + (bytes[i] & 0xFF);
        if ((bytes[7] & 0x80) != 0) value = -value;
        return value;
    }

    /**
     * Loops because read may return fewer bytes than requested; reaching end of stream before
     * length bytes counts as a truncated patch.
     */
    private static void readFully(InputStream input, byte[] bytes, int offset, int length) throws IOException {
        int total = 0;
        while (total < length) {
            int read = input.read(bytes, offset + total, length - total);
            if (read < 0) throw new IOException("patch_truncated");
            total += read;
        }
    }

    /**
     * Exposes one byte range of a file and reports end of stream once length bytes are read, which
     * stops each bzip2 decoder from reading into the next block.
     */
    private static final class SegmentInputStream extends InputStream {
        private final RandomAccessFile file;
        private long remaining;

        SegmentInputStream(File source, long start, long length) throws IOException {
            file = new RandomAccessFile(source, "r");
            file.seek(start);
            remaining = length;
        }

        @Override public int read() throws IOException {
            if (remaining <= 0) return -1;
            int value = file.read();
            if (value >= 0) remaining--;
            return value;
        }

        @Override public int read(byte[] bytes, int offset, int length) throws IOException {
            if (remaining <= 0) return -1;
            // Limits the request to what is left in the segment; the cast cannot overflow, since
            // the minimum never exceeds length.
            int read = file.read(bytes, offset, (int) Math.min(length, remaining));
            if (read > 0) remaining -= read;
            return read;
        }

        @Override public void close() throws IOException { file.close(); }
    }
}
