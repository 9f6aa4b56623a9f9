/*
 * A bounded, synchronized URL-to-CacheItem table whose setters create entries on demand. Because
 * creation can push the table over its limit, any setter may evict the oldest entry and delete
 * that entry's file. The shared lock is the map object itself: item, getCacheItem, writeTo and the
 * two synchronized blocks of mergeFrom all take it. writeTo and readFrom share one binary layout,
 * so the two must change together.
 */
package com.dalredor.mp3btsfullalbum;

import android.net.Uri;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache: URL -> CacheItem, at most maxSize entries. Past that the eldest entry is
 * evicted, its file deleted and the removal listener told. The files live in a folder of the
 * public Music directory. The map can be written to and read from a stream.
 */
public class AudioCacheMap {

    public interface RemovalListener {
        void onRemoved(String fileName, String filePath, boolean success);
    }

    static final String FOLDER = "mp3btsfullalbum";
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public volatile CacheStatusListener statusListener;
    public volatile RemovalListener removalListener;
    /**
     * Insertion-ordered (the default of LinkedHashMap), so the eldest entry is the one added
     * first; reading an entry never moves it.
     */
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int maxSize, RemovalListener removalListener) {
        this.removalListener = removalListener;
        items = new LinkedHashMap<String, CacheItem>() {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Called after every put. For example, with maxSize 2 the third new key makes
                // size() 3, so the first key is dropped. EMPTY has maxSize 0, so anything put into
                // it is evicted at once.
                if (size() <= maxSize) {
                    return false;
                }
                String path = eldest.getValue().filePath;
                // An entry with an empty path has no file, so nothing is deleted and the listener
                // is not told.
                if (path.length() > 0) {
                    File file = new File(path);
                    // A file that is already gone counts as a successful delete.
                    boolean deleted = !file.exists() || file.delete();
                    // The volatile field is read once so that the null check and the call see the
                    // same listener.
                    RemovalListener listener = AudioCacheMap.this.removalListener;
                    if (listener != null) {
                        listener.onRemoved(eldest.getKey(), path, deleted);
                    }
                }
                return true;
            }
        };
    }

    /**
     * Creating a missing entry here is what lets a plain setter trigger eviction; the removal
     * listener then runs while this lock is held.
     */
    private synchronized CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            items.put(key, item);
        }
        return item;
    }

    /**
     * Unlike item, this never inserts, so changing a returned empty item does not reach the map.
     */
    public synchronized CacheItem getCacheItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.CacheStatus getStatus(String key) {
        return getCacheItem(key).status;
    }

    public void setStatus(String key, CacheItem.CacheStatus status) {
        item(key).status = status;
        CacheStatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    public void setFlag(String key, boolean downloaded) {
        item(key).downloaded = downloaded;
    }

    public void setSize(String key, int size) {
        item(key).size = size;
    }

    public void setSizeAndStatus(String key, int size, CacheItem.CacheStatus status) {
        setSize(key, size);
        setStatus(key, status);
    }

    public void setFilePath(String key, String path) {
        item(key).filePath = path;
    }

    public boolean isDownloaded(String key) {
        return getCacheItem(key).downloaded;
    }

    // Downloaded, with a path to its file
    public boolean isFileCached(String key) {
        CacheItem item = getCacheItem(key);
        return item.downloaded && item.filePath.length() > 0;
    }

    public String getFilePath(String key) {
        return getCacheItem(key).filePath;
    }

    // The folder that holds the key's file, "" when it has none
    public String getFolder(String key) {
        // An empty path has no parent, so getParent returns null and the method gives "".
        String parent = new File(getFilePath(key)).getParent();
        return parent != null ? parent : "";
    }

    public String getDirectory() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), FOLDER).getPath();
    }

    // The path in the cache directory for the URL's file, named by the URL's hash and its last
    // segment, so that two URLs with the same last segment keep files of their own
    public String buildFilePath(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        String hash = Integer.toHexString(key.hashCode());
        // A URL with no path segment is named by its hash alone; otherwise the name is "<hex
        // hash>-<last segment>".
        name = name == null || name.length() == 0 ? hash : hash + "-" + name;
        return new File(getDirectory(), name).getPath();
    }

    // Copies the other map's entries into this one; the other's entry wins for a URL in both
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> copy;
        // The other map is copied under its own lock, and that lock is released before this one is
        // taken. Two maps merging into each other therefore never hold both locks at once.
        synchronized (other) {
            copy = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            // Entries new to this map can evict its oldest ones, deleting their files. The
            // CacheItem objects are shared with the other map, not copied.
            items.putAll(copy);
        }
    }

    public synchronized void writeTo(OutputStream stream) throws IOException {
        DataOutputStream out = new DataOutputStream(stream);
        // Layout: an entry count, then for each entry the key, status name, downloaded flag, size
        // and path, in insertion order. readFrom reads the fields back in exactly this order.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.status.name());
            out.writeBoolean(item.downloaded);
            out.writeInt(item.size);
            out.writeUTF(item.filePath);
        }
        // The stream is only flushed, never closed; the caller owns it.
        out.flush();
    }

    public static AudioCacheMap readFrom(InputStream stream, int maxSize) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        AudioCacheMap map = new AudioCacheMap(maxSize, null);
        // A count of zero or less yields an empty map.
        for (int count = in.readInt(); count > 0; count--) {
            // A file holding more entries than maxSize evicts its oldest ones while it is read,
            // and their files are deleted with no listener to tell.
            CacheItem item = map.item(in.readUTF());
            // A status name that no enum constant matches makes valueOf throw
            // IllegalArgumentException, which is not an IOException.
            item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
            item.downloaded = in.readBoolean();
            item.size = in.readInt();
            item.filePath = in.readUTF();
        }
        return map;
    }
}
