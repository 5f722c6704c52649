package com.mivorio.dev453956.app918959;

import android.webkit.URLUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One CacheItem per audio URI, oldest first, up to size entries. Adding past the size drops the
 * oldest unpinned entries and deletes their files. Downloaded files live in getDirectory() under
 * each item's fileName.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onFileDeleted(String uri, String path, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public volatile AudioCacheControl.StatusListener statusListener;
    public volatile DeleteListener deleteListener;

    private final int size;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int size, DeleteListener deleteListener) {
        this.size = size;
        this.deleteListener = deleteListener;
    }

    public String getDirectory() {
        return StorageUtils.getCacheDirectory().getAbsolutePath();
    }

    /** The cache directory plus fileName. */
    public String getCachePath(String fileName) {
        return new File(getDirectory(), fileName).getAbsolutePath();
    }

    /** Where uri's download is kept, for callers without a map. */
    public static String filePathFor(String uri) {
        return new File(StorageUtils.getCacheDirectory(), createCachedName(uri)).getAbsolutePath();
    }

    public String getFilePath(String uri) {
        return getCachePath(getCachedName(uri));
    }

    /** The item's file name, or for an unknown URI the name it would get. */
    public synchronized String getCachedName(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.fileName : createCachedName(uri);
    }

    /** The URI's own file name, prefixed with its hash so that equal names from two hosts differ. */
    private static String createCachedName(String uri) {
        return Integer.toHexString(uri.hashCode()) + "_" + URLUtil.guessFileName(uri, null, "audio/*");
    }

    public String createTempPath(String uri) {
        return getFilePath(uri) + ".part";
    }

    public synchronized boolean isInCache(String uri) {
        return uri != null && items.containsKey(uri);
    }

    public synchronized CacheItem getCacheItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.Status getStatus(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.status : CacheItem.Status.NONE;
    }

    public synchronized int getProgress(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.progress : -1;
    }

    public synchronized boolean isDownloaded(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.downloaded;
    }

    /**
     * DOWNLOADED marks the file downloaded. NONE or READY on an unpinned entry (as after a delete)
     * clears that mark; a pinned download set READY keeps it.
     */
    public void setStatus(String uri, CacheItem.Status status) {
        updateProgress(uri, -1, status);
    }

    /** Sets the progress (unless negative) and the status, telling the status listener once. */
    public void updateProgress(String uri, int progress, CacheItem.Status status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = getOrCreate(uri);
            if (progress >= 0) {
                item.progress = progress;
            }
            if (status == CacheItem.Status.DOWNLOADED) {
                item.downloaded = true;
            } else if ((status == CacheItem.Status.NONE || status == CacheItem.Status.READY) && !item.pinned) {
                item.downloaded = false;
            }
            changed = item.status != status;
            item.status = status;
        }
        AudioCacheControl.StatusListener listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(uri, status);
        }
    }

    public synchronized void setProgress(String uri, int progress) {
        getOrCreate(uri).progress = progress;
    }

    public synchronized void setPinned(String uri, boolean pinned) {
        getOrCreate(uri).pinned = pinned;
    }

    /** A downloaded file is also pinned, so eviction keeps it. */
    public synchronized void setDownloaded(String uri, boolean downloaded) {
        CacheItem item = getOrCreate(uri);
        item.downloaded = downloaded;
        item.pinned = downloaded;
    }

    public synchronized void setFileName(String uri, String fileName) {
        getOrCreate(uri).fileName = fileName;
    }

    public synchronized void setTempPath(String uri, String tempPath) {
        getOrCreate(uri).tempPath = tempPath;
    }

    /** Folds other's entries in; where both hold a URI, other's entry wins. */
    public void mergeFrom(AudioCacheMap other) {
        List<Map.Entry<String, CacheItem>> entries;
        synchronized (other) {
            entries = new ArrayList<>(other.items.entrySet());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                items.remove(entry.getKey());
                items.put(entry.getKey(), entry.getValue());
            }
        }
        evict();
    }

    private CacheItem getOrCreate(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            item.fileName = createCachedName(uri);
            items.put(uri, item);
            if (items.size() > size) {
                evict();
            }
        }
        return item;
    }

    /** Drops the oldest unpinned entries while over size, deleting any file they left. */
    private synchronized void evict() {
        Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
        while (items.size() > size && iterator.hasNext()) {
            Map.Entry<String, CacheItem> entry = iterator.next();
            if (entry.getValue().pinned) {
                continue;
            }
            iterator.remove();
            File file = new File(getCachePath(entry.getValue().fileName));
            if (file.exists()) {
                boolean success = file.delete();
                DeleteListener listener = deleteListener;
                if (listener != null) {
                    listener.onFileDeleted(entry.getKey(), file.getAbsolutePath(), success);
                }
            }
        }
    }

    /** Writes every entry, oldest first. */
    public synchronized void writeTo(DataOutputStream out) throws IOException {
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.status.name());
            out.writeInt(item.progress);
            out.writeBoolean(item.pinned);
            out.writeBoolean(item.downloaded);
            out.writeUTF(item.fileName);
            out.writeUTF(item.tempPath);
        }
    }

    /** Reads what writeTo wrote into a new map of the given size. */
    public static AudioCacheMap readFrom(DataInputStream in, int size) throws IOException {
        AudioCacheMap map = new AudioCacheMap(size, null);
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            String uri = in.readUTF();
            CacheItem item = new CacheItem();
            item.status = CacheItem.Status.valueOf(in.readUTF());
            item.progress = in.readInt();
            item.pinned = in.readBoolean();
            item.downloaded = in.readBoolean();
            item.fileName = in.readUTF();
            item.tempPath = in.readUTF();
            map.items.put(uri, item);
        }
        return map;
    }
}
