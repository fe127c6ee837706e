/*
 * Parses the tags of a RIFF WAVE stream. read checks the 12-byte header, then walks the top-level
 * chunks by their 8-byte headers, skipping every chunk but LIST and handing any INFO list to
 * readInfo, which fills the four fields of the instance being built. The id and littleEndian
 * helpers decode the four-character chunk ids and the 32-bit sizes that both methods rely on. The
 * walk stops when the stream ends on a chunk boundary.
 */
package com.lantevel.ilir7band;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * The tags of an audio file: title, artist, album and year, each "" when the file has none.
 */
class TrackInfo {

    String title = "";
    String artist = "";
    String album = "";
    String year = "";

    /**
     * Reads the tags of a WAV file, kept in its RIFF LIST/INFO chunk (INAM title, IART artist,
     * IPRD album, ICRD year).
     *
     * @param in The file's bytes from the start.
     * @return The tags, all "" if the file has none, or null if it is not a RIFF WAVE file.
     */
    static TrackInfo read(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(in);
        byte[] header = new byte[12];
        data.readFully(header);
        if (!"RIFF".equals(id(header, 0)) || !"WAVE".equals(id(header, 8))) {
            return null;
        }
        TrackInfo info = new TrackInfo();
        byte[] chunk = new byte[8];
        while (true) {
            try {
                // An end of stream while reading a chunk header ends the walk and returns what was
                // found; an end inside a LIST body still throws from the readFully below.
                data.readFully(chunk);
            } catch (EOFException e) {
                return info;
            }
            int size = littleEndian(chunk, 4);
            // Chunks are padded to an even length.
            int padded = size + (size & 1);
            // The size >= 4 check makes sure the list holds at least its four-byte type id before
            // that id is read.
            if ("LIST".equals(id(chunk, 0)) && size >= 4) {
                byte[] list = new byte[padded];
                data.readFully(list);
                if ("INFO".equals(id(list, 0))) {
                    info.readInfo(list, size);
                }
            } else {
                data.skipBytes(padded);
            }
        }
    }

    /**
     * Takes the tags from the sub-chunks of an INFO list; each holds a zero-terminated string.
     */
    private void readInfo(byte[] list, int size) {
        int at = 4;
        while (at + 8 <= size) {
            // The declared length is clamped to what is left of the list, so a sub-chunk that
            // claims 100 bytes when only 20 remain yields just those 20.
            int length = Math.min(littleEndian(list, at + 4), size - at - 8);
            String value = new String(list, at + 8, length, StandardCharsets.ISO_8859_1);
            int end = value.indexOf('\0');
            value = (end >= 0 ? value.substring(0, end) : value).trim();
            String tag = id(list, at);
            if ("INAM".equals(tag)) {
                title = value;
            } else if ("IART".equals(tag)) {
                artist = value;
            } else if ("IPRD".equals(tag)) {
                album = value;
            } else if ("ICRD".equals(tag)) {
                year = value;
            }
            at += 8 + length + (length & 1);
        }
    }

    private static String id(byte[] bytes, int at) {
        return new String(bytes, at, 4, StandardCharsets.US_ASCII);
    }

    private static int littleEndian(byte[] bytes, int at) {
        return (bytes[at] & 0xff) | (bytes[at + 1] & 0xff) << 8 | (bytes[at + 2] & 0xff) << 16 | (bytes[at + 3] & 0xff) << 24;
    }
}
