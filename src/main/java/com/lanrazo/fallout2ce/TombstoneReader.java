/*
 * Turns a crash tombstone in the protocol-buffer wire format into a few short text lines. read
 * buffers the stream up to a size cap; reportLines parses it through the nested read methods,
 * which walk fields with Reader and fill one shared Record. It then prints the signal, cause,
 * abort message and the stack of the thread whose id matches the record's tid. Parsing stops at
 * the first malformed field but keeps what it already gathered. Lines are held to MAX_LINE
 * characters and the stack to MAX_FRAMES frames.
 */
package com.lanrazo.fallout2ce;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class TombstoneReader {
    /**
     * Wire types are the protocol-buffer codes taken from the low three bits of a tag; MAX_RECORD
     * is 8 MiB, 8388608 bytes.
     */
    private static final int WIRE_VARINT = 0,
            WIRE_FIXED64 = 1, WIRE_BYTES = 2, WIRE_FIXED32 = 5,
            BUILD_ID_SHOWN = 8, MAX_RECORD = 8388608, MAX_FRAMES = 20, MAX_LINE = 110;
    private static final String GAME_LIBRARY = "libfallout2-ce.so";

    /**
     * Field numbers within each message; any other field is passed over by Reader.skip.
     */
    private static final int TOMBSTONE_TID=6, TOMBSTONE_SIGNAL=10, TOMBSTONE_ABORT_MESSAGE=14,
            TOMBSTONE_CAUSES=15, TOMBSTONE_THREADS=16;
    private static final int SIGNAL_NAME=2, SIGNAL_CODE_NAME=4, SIGNAL_HAS_FAULT_ADDRESS=8, SIGNAL_FAULT_ADDRESS=9;
    private static final int CAUSE_TEXT=1, THREADS_KEY=1, THREADS_VALUE=2, THREAD_BACKTRACE=4;
    private static final int FRAME_REL_PC=1, FRAME_FILE_NAME=6, FRAME_BUILD_ID=8;

    private TombstoneReader() {}

    /** Reads a tombstone without growing past the amount we are willing to parse. */
    static byte[] read(InputStream in) throws IOException {
        // The size is checked only before each read, so the result can pass MAX_RECORD by less
        // than one 65536-byte block; bytes past that stay unread in the stream.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] block = new byte[65536];
        while (bytes.size() < MAX_RECORD) {
            int count = in.read(block);
            if (count == -1) break;
            bytes.write(block, 0, count);
        }
        return bytes.toByteArray();
    }

    /** A short header and the game's own part of the thread that crashed. */
    static String reportLines(byte[] bytes) {
        Record record = new Record();
        // readRecord throws on a malformed field; the catch keeps the fields already stored in
        // record, whose defaults are empty strings, zero and no threads.
        try { readRecord(new Reader(bytes, 0, bytes.length), record); }
        catch (IOException broken) { /* keep what we could still read */ }

        StringBuilder report = new StringBuilder();
        if (!record.signal.isEmpty()) {
            report.append("Signal: ").append(record.signal);
            if (!record.signalCode.isEmpty()) report.append(' ').append(record.signalCode);
            if (record.hasAddress) report.append(", address 0x").append(Long.toHexString(record.address));
            report.append('\n');
        }
        appendText(report, "Cause: ", record.cause);
        appendText(report, "Abort: ", record.abortMessage);
        // If no thread entry has the crashing tid as key, get returns null and appendStack prints
        // nothing.
        appendStack(report, record.threads.get(record.tid));
        return report.toString();
    }

    private static void appendText(StringBuilder report, String prefix, String text) {
        // Runs of whitespace, newlines included, become one space, then the text is cut to the
        // room left after the prefix: after "Cause: " (7 characters) at most 103 characters are
        // kept.
        text = text.replaceAll("\\s+", " ").trim();
        if (text.isEmpty()) return;
        int shown = MAX_LINE - prefix.length();
        report.append(prefix).append(text.length() > shown ? text.substring(0, shown) : text).append('\n');
    }

    private static void appendStack(StringBuilder report, List<Frame> frames) {
        if (frames == null || frames.isEmpty()) return;
        int end = frames.size();
        String build = "";
        // One pass finds the last frame in the game library, so frames after it are dropped, and
        // takes the build id from the first game frame whose id is not empty, cut to eight
        // characters. With no game frame, end stays at the full size.
        for (int index = 0; index < frames.size(); index++) {
            Frame frame = frames.get(index);
            if (baseName(frame.file).equals(GAME_LIBRARY)) {
                if (build.isEmpty()) build = frame.buildId.substring(0, Math.min(frame.buildId.length(), BUILD_ID_SHOWN));
                end = index + 1;
            }
        }
        StringBuilder line = new StringBuilder(build.isEmpty() ? "Stack:" : "Stack " + build + ":");
        // Frames are joined by spaces, at most MAX_FRAMES of them; when the next one would push a
        // line past MAX_LINE, the line is flushed and a new one starts with "Stack:". Example:
        // libc.so at 0x10, the game library at 0x2a and libart.so at 0x5 give end = 2 and "Stack
        // <build>: libc.so+0x10 +0x2a".
        for (int index = 0; index < end && index < MAX_FRAMES; index++) {
            String frame = frameName(frames.get(index));
            if (line.length() + 1 + frame.length() > MAX_LINE) {
                report.append(line).append('\n');
                line = new StringBuilder("Stack:");
            }
            line.append(' ').append(frame);
        }
        report.append(line).append('\n');
    }

    /** Frames in the game library show only their offset; its build id is in the stack header. */
    private static String frameName(Frame frame) {
        String file = baseName(frame.file), offset = "+0x" + Long.toHexString(frame.offset);
        return file.equals(GAME_LIBRARY) ? offset : file + offset;
    }

    private static String baseName(String path) {
        // The name after whichever of '/' or '!' comes last is kept, lowercased so the match with
        // GAME_LIBRARY ignores case; "/system/lib64/libc.so" gives "libc.so".
        int slash = path.lastIndexOf('/');
        int zip = path.lastIndexOf('!');
        return path.substring(Math.max(slash, zip) + 1).toLowerCase(Locale.ROOT);
    }

    private static void readRecord(Reader reader, Record record) throws IOException {
        // Each case must consume its field's payload, or skip it, before the next tag is read; a
        // nested message is parsed by a sub-Reader bounded to that message's length.
        while (reader.more()) {
            switch (reader.field()) {
                case TOMBSTONE_TID: record.tid = reader.varint(); break;
                case TOMBSTONE_SIGNAL: readSignal(reader.message(), record); break;
                case TOMBSTONE_ABORT_MESSAGE: record.abortMessage = reader.text(); break;
                case TOMBSTONE_CAUSES: readCause(reader.message(), record); break;
                case TOMBSTONE_THREADS: readThreadsEntry(reader.message(), record); break;
                default: reader.skip(); break;
            }
        }
    }

    private static void readSignal(Reader reader, Record record) throws IOException {
        while (reader.more()) {
            switch (reader.field()) {
                case SIGNAL_NAME: record.signal = reader.text(); break;
                case SIGNAL_CODE_NAME: record.signalCode = reader.text(); break;
                case SIGNAL_HAS_FAULT_ADDRESS: record.hasAddress = reader.varint() != 0; break;
                case SIGNAL_FAULT_ADDRESS: record.address = reader.varint(); break;
                default: reader.skip();
            }
        }
    }

    private static void readCause(Reader reader, Record record) throws IOException {
        while (reader.more()) {
            // Only the first non-empty cause text is kept; later causes are skipped.
            if (reader.field() == CAUSE_TEXT && record.cause.isEmpty()) record.cause = reader.text();
            else reader.skip();
        }
    }

    private static void readThreadsEntry(Reader reader, Record record) throws IOException {
        // An entry with no key field is stored under thread 0; a later entry with the same key
        // replaces the earlier frame list.
        long thread = 0;
        List<Frame> frames = new ArrayList<>();
        while (reader.more()) {
            switch (reader.field()) {
                case THREADS_KEY: thread = reader.varint(); break;
                case THREADS_VALUE: readThread(reader.message(), frames); break;
                default: reader.skip();
            }
        }
        record.threads.put(thread, frames);
    }

    private static void readThread(Reader reader, List<Frame> frames) throws IOException {
        while (reader.more()) {
            // Frames are appended in stream order, which is the order appendStack prints them.
            if (reader.field() == THREAD_BACKTRACE) frames.add(readFrame(reader.message()));
            else reader.skip();
        }
    }

    private static Frame readFrame(Reader reader) throws IOException {
        Frame frame = new Frame();
        while (reader.more()) {
            switch (reader.field()) {
                case FRAME_REL_PC: frame.offset = reader.varint(); break;
                case FRAME_FILE_NAME: frame.file = reader.text(); break;
                case FRAME_BUILD_ID: frame.buildId = reader.text(); break;
                default: reader.skip();
            }
        }
        return frame;
    }

    private static final class Record {
        long tid, address;
        boolean hasAddress;
        String signal = "", signalCode = "", abortMessage = "", cause = "";
        final Map<Long, List<Frame>> threads = new HashMap<>();
    }

    private static final class Frame {
        long offset;
        String file = "", buildId = "";
    }

    private static final class Reader {
        private final byte[] data;
        private final int end;
        private int position, wireType;

        Reader(byte[] data, int position, int end) {
            this.data = data;
            this.position = position;
            this.end = end;
        }

        boolean more() { return position < end; }

        /**
         * A tag packs field number and wire type as (field << 3) | type, so tag 0x52 gives field
         * 10 and type 2. The type stays in wireType for the message, text or skip call that must
         * follow.
         */
        int field() throws IOException { long tag = varint(); wireType = (int) (tag & 7); return (int) (tag >>> 3); }

        long varint() throws IOException {
            // Base-128 varint: each byte adds its low seven bits at the next shift, and a byte
            // with a clear top bit (non-negative) ends it; 0x96 0x01 gives 0x16 + (1 << 7) = 150.
            // More than ten bytes throws.
            long value = 0;
            for (int shift = 0; shift < 64; shift += 7) {
                if (position >= end) throw new IOException("A record cut short");
                byte next = data[position++];
                value |= ((long) (next & 0x7f)) << shift;
                if (next >= 0) return value;
            }
            throw new IOException("A broken number");
        }

        Reader message() throws IOException {
            // Gives a Reader over just the payload and moves this Reader past it; a length larger
            // than the remaining bytes, or one that reads as negative, throws instead of running
            // past end.
            if (wireType != WIRE_BYTES) throw new IOException("Not a field of bytes");
            long length = varint();
            if (length < 0 || length > end - position) throw new IOException("A record cut short");
            int start = position;
            position += (int) length;
            return new Reader(data, start, position);
        }

        /**
         * Decodes the payload bytes as UTF-8 by way of a sub-Reader.
         */
        String text() throws IOException {
            Reader nested = message();
            return new String(data, nested.position, nested.end - nested.position, StandardCharsets.UTF_8);
        }

        void skip() throws IOException {
            // How much to skip follows from the wire type; groups (types 3 and 4) and any other
            // code throw, which ends parsing in reportLines.
            switch (wireType) {
                case WIRE_VARINT: varint(); break;
                case WIRE_FIXED64: skipBytes(8); break;
                case WIRE_BYTES: message(); break;
                case WIRE_FIXED32: skipBytes(4); break;
                default: throw new IOException("An unknown field type");
            }
        }

        private void skipBytes(int length) throws IOException {
            if (length > end - position) throw new IOException("A record cut short");
            position += length;
        }
    }
}
