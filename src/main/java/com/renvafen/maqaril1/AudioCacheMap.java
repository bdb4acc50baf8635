package com.renvafen.maqaril1;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache records of one cache file, keyed by URL. Setters create the record when it is missing.
 * The maps are read and written on background threads by the loader, saver and updater.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleteResult(String fromUrl, String localPath, boolean deleted);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /** First int of a map file. */
    private static final int FILE_MAGIC = 0x41434d31;

    StatusListener statusListener;
    DeleteListener deleteListener;
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    private CacheItem find(String url) {
        return (url != null) ? items.get(url) : null;
    }

    private CacheItem obtain(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            items.put(url, item);
        }
        return item;
    }

    /**
     * Copies the other map's items into this one; they replace items under the same URL.
     */
    public void merge(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            CacheItem from = entry.getValue();
            CacheItem item = new CacheItem();
            item.pinned = from.pinned;
            item.path = from.path;
            item.status = from.status;
            item.progress = from.progress;
            items.put(entry.getKey(), item);
        }
    }

    public void setProgress(String url, int progress) {
        obtain(url).progress = progress;
    }

    public void setStatus(String url, CacheItem.Status status) {
        obtain(url).status = status;
        if (statusListener != null) {
            statusListener.onStatusChanged(url, status);
        }
    }

    public CacheItem.Status getStatus(String url) {
        CacheItem item = find(url);
        return (item != null) ? item.status : CacheItem.Status.NONE;
    }

    public void setCached(String url, boolean cached) {
        obtain(url).pinned = cached;
    }

    public boolean isCached(String url) {
        CacheItem item = find(url);
        return item != null && item.pinned;
    }

    public boolean hasItem(String url) {
        return find(url) != null;
    }

    public CacheItem getItem(String url) {
        CacheItem item = find(url);
        return (item != null) ? item : CacheItem.empty();
    }

    /**
     * Full local path of the URL's file. A.cacheFileExists passes a CacheItem.path instead of a
     * URL, so a key with no record is taken as a file name. Empty when there is no file name.
     */
    public String getPath(String url) {
        CacheItem item = find(url);
        String name = (item != null) ? item.path : url;
        return (name != null && name.length() > 0) ? getDirectory() + "/" + name : "";
    }

    /**
     * The "audio_cache" folder in the app's files directory, created when missing.
     */
    public String getDirectory() {
        File dir = new File(NetworkUtils.context.getFilesDir(), "audio_cache");
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    /**
     * The MD5 of the URL in hex, plus the extension of the URL's last path segment, if any.
     */
    public String makeFilename(String url) {
        StringBuilder name = new StringBuilder();
        try {
            for (byte b : MessageDigest.getInstance("MD5").digest(url.getBytes(StandardCharsets.UTF_8))) {
                name.append(String.format("%02x", b & 0xff));
            }
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException(ex);
        }
        String segment = Uri.parse(url).getLastPathSegment();
        if (segment != null) {
            int dot = segment.lastIndexOf('.');
            if (dot >= 0 && segment.substring(dot + 1).matches("[A-Za-z0-9]{1,5}")) {
                name.append(segment.substring(dot));
            }
        }
        return name.toString();
    }

    public void setFilename(String url, String filename) {
        obtain(url).path = filename;
    }

    /**
     * Reads a map written by save from the app's files directory. A missing file throws
     * FileNotFoundException; a file that is not a map throws IOException.
     */
    static AudioCacheMap load(Context context, String filename) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
            if (in.readInt() != FILE_MAGIC) {
                throw new IOException("Not a cache file: " + filename);
            }
            while (in.readBoolean()) {
                String url = in.readUTF();
                CacheItem item = new CacheItem();
                item.path = in.readUTF();
                item.status = CacheItem.Status.valueOf(in.readUTF());
                item.progress = in.readInt();
                item.pinned = in.readBoolean();
                map.items.put(url, item);
            }
        } catch (IllegalArgumentException ex) {
            throw new IOException(ex);
        }
        return map;
    }

    /**
     * Each record is preceded by true and the list ends with false, so records added while the
     * map is being written cannot break the file.
     */
    void save(Context context, String filename) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
            out.writeInt(FILE_MAGIC);
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeBoolean(true);
                out.writeUTF(entry.getKey());
                out.writeUTF((item.path != null) ? item.path : "");
                out.writeUTF(item.status.name());
                out.writeInt(item.progress);
                out.writeBoolean(item.pinned);
            }
            out.writeBoolean(false);
        }
    }
}
