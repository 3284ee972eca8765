/*
 * Keeps one mutable CacheItem per uri in a HashMap and implements CacheLoadTask over it. Any
 * setter creates the uri's record when it is missing. Getters never add one: for an unknown uri
 * they answer from a fresh empty CacheItem. The listener hears only about status changes, made
 * through setStatus or setProgressStatus. The map turns into bytes and back through Parcel, which
 * is how the loader and saver services store it.
 */
package com.pelririx.ostspidermansongs;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache's records by uri; parcelled without its listener.
 */
public class AudioCacheMap implements CacheLoadTask, Parcelable {

    static final AudioCacheMap EMPTY = new AudioCacheMap();

    private final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
    private StatusListener listener;

    public AudioCacheMap() {
    }

    // The cached files live in the app's own folder on external storage, which needs no Context.
    @Override
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.pelririx.ostspidermansongs/cache/audio").getAbsolutePath();
    }

    @Override
    public CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // Example: an unknown uri reads as state NONE, available false and progress 0, and no
        // entry is added.
        return null != item ? item : CacheItem.empty();
    }

    @Override
    public boolean contains(String uri) {
        // Unlike isCached, this is true for any recorded uri, even one whose download has not
        // finished.
        return items.containsKey(uri);
    }

    @Override
    public boolean isCached(String uri) {
        return getItem(uri).available;
    }

    @Override
    public void setAvailable(String uri, boolean available) {
        record(uri).available = available;
    }

    @Override
    public void setProgress(String uri, int progress) {
        record(uri).progress = progress;
    }

    @Override
    public CacheItem.CacheState getStatus(String uri) {
        return getItem(uri).state;
    }

    @Override
    public void setStatus(String uri, CacheItem.CacheState status) {
        record(uri).state = status;
        if (null != listener) {
            listener.onStatusChanged(uri, status);
        }
    }

    @Override
    public void setProgressStatus(String uri, int progress, CacheItem.CacheState status) {
        record(uri).progress = progress;
        setStatus(uri, status);
    }

    @Override
    public void setPath(String uri, String path) {
        // A null path is stored as an empty string, so this setter never puts null into a record.
        record(uri).path = null != path ? path : "";
    }

    @Override
    public String getPath(String uri) {
        return getItem(uri).path;
    }

    @Override
    public String getFileName(String uri) {
        return new File(getPath(uri)).getName();
    }

    // The name is the uri's hash plus the extension of its last segment, numbered while taken.
    @Override
    public String createPath(String uri) {
        // Example: a uri whose last segment is song.mp3 gets the extension .mp3, and the name is
        // the hex of uri.hashCode(). A segment without a dot gives no extension. Nothing is
        // created on disk, so two calls made before either file exists return the same path.
        String last = Uri.parse(uri).getLastPathSegment();
        int dot = null != last ? last.lastIndexOf('.') : -1;
        String extension = dot >= 0 ? last.substring(dot) : "";
        String name = Integer.toHexString(uri.hashCode());
        File file = new File(getDirectory(), name + extension);
        // If the name is taken, name-1, name-2 and so on are tried in turn until one does not
        // exist.
        for (int i = 1; file.exists(); i++) {
            file = new File(getDirectory(), name + "-" + i + extension);
        }
        return file.getAbsolutePath();
    }

    @Override
    public void setListener(StatusListener listener) {
        this.listener = listener;
    }

    /**
     * This is the one place records are created; both the setters and createFromParcel go through
     * it.
     */
    private CacheItem record(String uri) {
        CacheItem item = items.get(uri);
        if (null == item) {
            item = CacheItem.empty();
            items.put(uri, item);
        }
        return item;
    }

    byte[] marshall() {
        Parcel parcel = Parcel.obtain();
        writeToParcel(parcel, 0);
        // The bytes are taken out before the Parcel is recycled and returned to the pool.
        byte[] bytes = parcel.marshall();
        parcel.recycle();
        return bytes;
    }

    static AudioCacheMap unmarshall(byte[] bytes) {
        Parcel parcel = Parcel.obtain();
        try {
            parcel.unmarshall(bytes, 0, bytes.length);
            // The read position must go back to 0 after unmarshall, or createFromParcel would
            // start reading at the end of the data.
            parcel.setDataPosition(0);
            return CREATOR.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The layout is a count, then for each entry the key, the state name, available as 0 or 1,
        // the path and the progress. createFromParcel must read in exactly this order. The
        // listener is not written.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeString(entry.getKey());
            out.writeString(item.state.name());
            out.writeInt(item.available ? 1 : 0);
            out.writeString(item.path);
            out.writeInt(item.progress);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {

        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            for (int n = in.readInt(); n > 0; n--) {
                CacheItem item = map.record(in.readString());
                // valueOf throws on a name that is not in CacheState; the loader catches the
                // RuntimeException and reports ERROR.
                item.state = CacheItem.CacheState.valueOf(in.readString());
                item.available = in.readInt() != 0;
                item.path = in.readString();
                item.progress = in.readInt();
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
