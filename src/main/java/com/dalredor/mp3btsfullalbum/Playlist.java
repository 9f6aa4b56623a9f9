/*
 * Playlist holds its data in public fields, with four parallel per-track arrays that start empty
 * rather than null. Loader moves a playlist to and from a private app file: save writes one, open
 * reads its header and keeps the file name, and readPlaylist reads the body of the file that open
 * named. PlaylistExpander builds a new Playlist from arrays handed to it. Both helpers keep a
 * volatile state and stop as soon as that state reads as cancelled.
 */
package com.dalredor.mp3btsfullalbum;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

// An album's playlist: its metadata and, one entry a track, the file URLs, titles,
// descriptions and track types
public class Playlist {

    public String id;
    public String name;
    public String description;
    public String artwork;
    public String author;
    public String genre;
    /**
     * Index i of files, titles, descriptions and trackTypes describes the same track, and save
     * walks the other three arrays by the length of files.
     */
    public String[] files = new String[0];
    public String[] titles = new String[0];
    public String[] descriptions = new String[0];
    public String[] trackTypes = new String[0];

    public Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Reads and writes a playlist file in the app's private files. The file holds the time it
     * was saved, then the playlist's fields and its tracks, written with DataOutputStream.
     */
    public static class Loader {

        /**
         * Nothing in Loader sets CANCELLING, and only readPlaylist sets CANCELLED, after it has
         * seen a cancel.
         */
        public enum FileState {PENDING, RUNNING, CANCELLING, CANCELLED, FAILED, DONE}

        public volatile FileState state = FileState.PENDING;
        // when the file was saved, read from its header by open
        public long timestamp;
        /**
         * Null when built with the no-argument constructor, which serves reading; save needs a
         * playlist here.
         */
        private final Playlist playlist;
        private String filename;

        public Loader() {
            this(null);
        }

        public Loader(Playlist playlist) {
            this.playlist = playlist;
        }

        // Reads the file's header; throws FileNotFoundException when there is no such file
        public void open(Context context, String filename) throws IOException {
            if (isCancelled()) {
                return;
            }
            state = FileState.RUNNING;
            this.filename = filename;
            // Only the leading long is read here, and the rest of the file waits for readPlaylist.
            try (DataInputStream in = input(context)) {
                timestamp = in.readLong();
            } catch (IOException e) {
                state = FileState.FAILED;
                throw e;
            }
        }

        // Reads the playlist of the file that open read; null once cancelled
        public Playlist readPlaylist(Context context) throws IOException {
            if (isCancelled()) {
                return null;
            }
            try (DataInputStream in = input(context)) {
                // Skips the timestamp that open already read, because the file is opened again
                // from its start.
                in.readLong();
                // Fields come in the order save writes them: id, name, description, artwork,
                // author, genre, then the count and four strings for each track.
                Playlist result = new Playlist(readString(in), readString(in));
                result.description = readString(in);
                result.artwork = readString(in);
                result.author = readString(in);
                result.genre = readString(in);
                int count = in.readInt();
                result.files = new String[count];
                result.titles = new String[count];
                result.descriptions = new String[count];
                result.trackTypes = new String[count];
                for (int i = 0; i < count; i++) {
                    // Checked once per track, so a cancel during a long read stops at the next
                    // track and throws away what was read.
                    if (isCancelled()) {
                        state = FileState.CANCELLED;
                        return null;
                    }
                    result.files[i] = readString(in);
                    result.titles[i] = readString(in);
                    result.descriptions[i] = readString(in);
                    result.trackTypes[i] = readString(in);
                }
                state = FileState.DONE;
                return result;
            } catch (IOException e) {
                // FAILED is set before rethrowing, so callers see the failure through isFailed as
                // well as the exception; an EOFException from a short file also takes this path.
                state = FileState.FAILED;
                throw e;
            }
        }

        // Writes the playlist given to the constructor, stamped with the current time
        public void save(Context context, String filename) throws IOException {
            if (isCancelled()) {
                return;
            }
            state = FileState.RUNNING;
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                    context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
                // The timestamp is written first because open reads only this leading long.
                out.writeLong(System.currentTimeMillis());
                writeString(out, playlist.id);
                writeString(out, playlist.name);
                writeString(out, playlist.description);
                writeString(out, playlist.artwork);
                writeString(out, playlist.author);
                writeString(out, playlist.genre);
                // Example: two tracks give the count 2, followed by eight strings: file, title,
                // description and type for each track.
                out.writeInt(playlist.files.length);
                for (int i = 0; i < playlist.files.length; i++) {
                    writeString(out, playlist.files[i]);
                    writeString(out, playlist.titles[i]);
                    writeString(out, playlist.descriptions[i]);
                    writeString(out, playlist.trackTypes[i]);
                }
                // DONE is set before the stream is closed, so a failure while the buffered stream
                // is flushed on close still reaches the catch and turns the state into FAILED.
                state = FileState.DONE;
            } catch (IOException e) {
                state = FileState.FAILED;
                throw e;
            }
        }

        public boolean isPending() {
            return state == FileState.PENDING;
        }

        public boolean isRunning() {
            return state == FileState.RUNNING;
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLING || state == FileState.CANCELLED;
        }

        public boolean isFailed() {
            return state == FileState.FAILED;
        }

        private DataInputStream input(Context context) throws IOException {
            return new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
        }

        /**
         * A presence flag goes first so that null values survive a round trip; writeUTF writes
         * modified UTF-8, which is limited to 65535 encoded bytes.
         */
        private static void writeString(DataOutputStream out, String value) throws IOException {
            out.writeBoolean(value != null);
            if (value != null) {
                out.writeUTF(value);
            }
        }

        private static String readString(DataInputStream in) throws IOException {
            return in.readBoolean() ? in.readUTF() : null;
        }
    }

    /**
     * Builds a new playlist with the given id and name, its metadata fields and the tracks
     * of four parallel arrays. Once cancelled it builds nothing.
     */
    public static class PlaylistExpander {

        public String description;
        public String artwork;
        public String author;
        public String genre;
        private final String id;
        private final String name;
        private volatile Loader.FileState state = Loader.FileState.PENDING;
        private String[] files;
        private String[] titles;
        private String[] descriptions;
        private String[] trackTypes;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        // Takes the tracks; a missing title, description or type is left empty
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                                       String[] trackTypes) {
            if (isCancelled()) {
                return this;
            }
            state = Loader.FileState.RUNNING;
            // The length of files decides the count: a shorter titles, descriptions or trackTypes
            // array gives "" for the missing entries, and longer ones are cut. Example: three
            // files and one title give titles {t0, "", ""}.
            int count = files.length;
            this.files = new String[count];
            this.titles = new String[count];
            this.descriptions = new String[count];
            this.trackTypes = new String[count];
            // The loop also stops on a cancel, leaving later entries null and the state CANCELLED,
            // so build returns null.
            for (int i = 0; i < count && !isCancelled(); i++) {
                this.files[i] = files[i];
                this.titles[i] = i < titles.length ? titles[i] : "";
                this.descriptions[i] = i < descriptions.length ? descriptions[i] : "";
                this.trackTypes[i] = i < trackTypes.length ? trackTypes[i] : "";
            }
            // Without this check a cancelled run would end as DONE, and build would hand out
            // partly filled arrays.
            if (!isCancelled()) {
                state = Loader.FileState.DONE;
            }
            return this;
        }

        // The expanded playlist, or null once cancelled or before expand
        public Playlist build() {
            if (state != Loader.FileState.DONE) {
                return null;
            }
            Playlist playlist = new Playlist(id, name);
            playlist.description = description;
            playlist.artwork = artwork;
            playlist.author = author;
            playlist.genre = genre;
            // The arrays are shared with the new Playlist, not copied; a later expand makes new
            // arrays, so it leaves this playlist's arrays alone.
            playlist.files = files;
            playlist.titles = titles;
            playlist.descriptions = descriptions;
            playlist.trackTypes = trackTypes;
            return playlist;
        }

        /**
         * Nothing here sets the state back, so after a cancel expand does nothing and build
         * returns null.
         */
        public void cancel() {
            state = Loader.FileState.CANCELLED;
        }

        public boolean isPending() {
            return state == Loader.FileState.PENDING;
        }

        public boolean isRunning() {
            return state == Loader.FileState.RUNNING;
        }

        public boolean isCancelled() {
            return state == Loader.FileState.CANCELLED;
        }
    }
}
