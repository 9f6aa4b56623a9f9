/*
 * Reads the title, artist, album, genre, year and comment of an MP3 from the ID3v2.3 or v2.4 tag
 * at the start of its file. read first checks the ten-byte header. It then loads the whole tag
 * into memory, steps over any extended header and walks the frames, passing each to set. set
 * decodes the frames it knows through text and stores them in the public fields. syncsafe and
 * integer decode four-byte sizes: syncsafe uses seven bits per byte, for the tag size and version
 * 4 frames, and integer uses eight bits per byte, for version 3 frames.
 */
package com.dalredor.mp3btsfullalbum;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

// A track's details from the ID3v2 tag at the start of its file
public class TrackInfo {

    /**
     * Every field starts empty, so a tag that lacks a frame leaves "" rather than null.
     */
    public String title = "";
    public String artist = "";
    public String album = "";
    public String genre = "";
    public String year = "";
    public String description = "";

    // Reads the ID3v2.3 or ID3v2.4 tag of the file; null when the file has no such tag
    public static TrackInfo read(File file) throws IOException {
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            byte[] header = new byte[10];
            // A file shorter than ten bytes makes readFully throw EOFException rather than return
            // null, as does a tag size larger than the rest of the file.
            in.readFully(header);
            int version = header[3];
            if (header[0] != 'I' || header[1] != 'D' || header[2] != '3' || version < 3 || version > 4) {
                return null;
            }
            // The tag size excludes the ten-byte header; e.g. size bytes 0 0 2 1 give 2*128 + 1 =
            // 257 bytes of frames and padding.
            byte[] tag = new byte[syncsafe(header, 6)];
            in.readFully(tag);
            int position = 0;
            // Bit 0x40 of the flags byte marks an extended header; e.g. a version 3 extended
            // header whose size field reads 6 puts the first frame at 4 + 6 = 10.
            if ((header[5] & 0x40) != 0) {
                // an extended header; its size counts itself in version 4 only
                position = version == 4 ? syncsafe(tag, 0) : 4 + integer(tag, 0);
            }
            TrackInfo info = new TrackInfo();
            // Each frame needs a ten-byte header of id, size and two flag bytes; a zero byte where
            // an id should start is padding, so the walk ends there.
            while (position + 10 <= tag.length && tag[position] != 0) {
                String id = new String(tag, position, 4, StandardCharsets.ISO_8859_1);
                // A version 3 size with its top bit set comes out negative and ends the walk at
                // the check below.
                int size = version == 4 ? syncsafe(tag, position + 4) : integer(tag, position + 4);
                int start = position + 10;
                // A frame that is empty or claims more bytes than the tag holds ends the walk,
                // keeping the frames read so far.
                if (size <= 0 || start + size > tag.length) {
                    break;
                }
                info.set(id, tag, start, size);
                position = start + size;
            }
            return info;
        }
    }

    private void set(String id, byte[] tag, int start, int size) {
        // Frames are applied in file order, so when a tag holds two matching frames, such as both
        // TYER and TDRC, the later one wins.
        if ("COMM".equals(id) && size > 4) {
            // encoding, language, a short description and its NUL, then the comment itself; only
            // a frame with an empty description holds the track's comment
            String text = text(tag, start, size, 4);
            // With the four leading bytes skipped, an empty description leaves the text starting
            // at its NUL: "\0Real comment" gives "Real comment", while "Note\0" is passed over.
            if (text.startsWith("\0")) {
                description = text.substring(1);
            }
        } else if ("TIT2".equals(id)) {
            title = text(tag, start, size, 1);
        } else if ("TPE1".equals(id)) {
            artist = text(tag, start, size, 1);
        } else if ("TALB".equals(id)) {
            album = text(tag, start, size, 1);
        } else if ("TCON".equals(id)) {
            genre = text(tag, start, size, 1);
        } else if ("TYER".equals(id) || "TDRC".equals(id)) {
            year = text(tag, start, size, 1);
        }
    }

    // The frame's text after `skip` bytes, decoded by the frame's first (encoding) byte
    private static String text(byte[] tag, int start, int size, int skip) {
        // Indexed by the encoding byte as ID3v2 numbers it: 0 Latin-1, 1 UTF-16 with a byte-order
        // mark, 2 UTF-16 big-endian, 3 UTF-8.
        Charset[] charsets = {StandardCharsets.ISO_8859_1, StandardCharsets.UTF_16,
                StandardCharsets.UTF_16BE, StandardCharsets.UTF_8};
        int encoding = tag[start];
        // A byte of 0x80 or more is negative here and, like 4 and up, falls back to Latin-1.
        Charset charset = encoding >= 0 && encoding < 4 ? charsets[encoding] : StandardCharsets.ISO_8859_1;
        // Text frames pass skip 1 to step over the encoding byte; a frame holding only that byte
        // gives an empty string.
        String text = new String(tag, start + skip, size - skip, charset);
        int end = text.length();
        // Trailing NUL terminators are dropped, so "Track\0" and "Track" read the same.
        while (end > 0 && text.charAt(end - 1) == '\0') {
            end--;
        }
        // Removing U+FEFF clears byte-order marks the decoder keeps as characters, such as the one
        // before a UTF-16 comment that follows its description.
        return text.substring(0, end).replace("\uFEFF", "");
    }

    /**
     * Each byte gives its low seven bits, most significant first, so the largest value is 2^28 -
     * 1.
     */
    private static int syncsafe(byte[] bytes, int offset) {
        return (bytes[offset] & 0x7f) << 21 | (bytes[offset + 1] & 0x7f) << 14
                | (bytes[offset + 2] & 0x7f) << 7 | (bytes[offset + 3] & 0x7f);
    }

    /**
     * Each byte is masked to stay unsigned before shifting, giving a plain big-endian 32-bit
     * value.
     */
    private static int integer(byte[] bytes, int offset) {
        return (bytes[offset] & 0xff) << 24 | (bytes[offset + 1] & 0xff) << 16
                | (bytes[offset + 2] & 0xff) << 8 | (bytes[offset + 3] & 0xff);
    }
}
