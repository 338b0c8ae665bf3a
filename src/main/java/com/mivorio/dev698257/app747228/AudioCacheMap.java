/*
 * Keeps cache entries by track URL, in insertion order, behind the CacheStore interface. Each put
 * creates the entry when it is missing, changes fields under the map's lock, then calls the single
 * listener outside the lock with the entry's state. The same five values per entry (key, path,
 * position, cached and state) make up both the JSON that AudioCacheSaver writes and
 * AudioCacheLoader reads, and the Parcel form those services pass in intents.
 */
package com.mivorio.dev698257.app747228;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.URLUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache entries by key (a track's URL). Every change tells the listener. Parcelable, so the
 * saver and loader services can hand it over; toJson and fromJson are its file form.
 */
public final class AudioCacheMap implements CacheStore, Parcelable {

    /** Placeholder for no map; AudioCacheService replaces it with a fresh one. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * LinkedHashMap keeps insertion order, so toJson and writeToParcel list entries in the order
     * their keys were first added.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
    /**
     * Only one listener is kept; a later addListener replaces the earlier one.
     */
    private Listener listener;

    @Override
    public synchronized void addListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Creates and stores an empty entry for a missing key. It takes no lock itself, so callers
     * either hold the map's lock or own a map no other thread sees yet, as fromJson and
     * createFromParcel do.
     */
    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            items.put(key, item);
        }
        return item;
    }

    private void changed(String key, CacheItem item) {
        // Read once into a local, so the null check and the call use the same listener even if
        // addListener runs meanwhile.
        Listener l = listener;
        // Runs outside the lock, so the listener may call back into the map without blocking. It
        // always gets the state, whichever field changed.
        if (l != null) l.onItemChanged(key, item.state);
    }

    @Override
    public void putString(String key, String value) {
        CacheItem item;
        synchronized (this) {
            item = entry(key);
            item.path = value;
        }
        changed(key, item);
    }

    @Override
    public void putInt(String key, int value) {
        CacheItem item;
        synchronized (this) {
            item = entry(key);
            item.position = value;
        }
        changed(key, item);
    }

    @Override
    public void putBoolean(String key, boolean value) {
        CacheItem item;
        synchronized (this) {
            item = entry(key);
            item.cached = value;
        }
        changed(key, item);
    }

    @Override
    public void putTyped(String key, CacheItem.CacheType type) {
        CacheItem item;
        synchronized (this) {
            item = entry(key);
            item.state = type;
        }
        changed(key, item);
    }

    @Override
    public void putIntTyped(String key, int value, CacheItem.CacheType type) {
        CacheItem item;
        synchronized (this) {
            // Both fields change under one lock, so a reader never sees the new position with the
            // old state.
            item = entry(key);
            item.position = value;
            item.state = type;
        }
        changed(key, item);
    }

    /** A missing key gives an empty entry that is not stored. */
    @Override
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // Changes made to a returned empty entry are lost, since that entry is not in the map.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public synchronized CacheItem.CacheType getType(String key) {
        return getItem(key).state;
    }

    /** The app's download folder on external storage. */
    @Override
    public String getDefaultKey() {
        // Fixed folder under external storage; getFilePath builds every download path inside it.
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.mivorio.dev698257.app747228/cache").getAbsolutePath();
    }

    @Override
    public String getUrl(String key) {
        return key;
    }

    /** The file the key downloads to, named from its URL. */
    @Override
    public String getFilePath(String key) {
        // URLUtil.guessFileName takes the name from the URL's last path segment, so a URL ending
        // in /a/song.mp3 maps to song.mp3 inside that folder.
        return new File(getDefaultKey(), URLUtil.guessFileName(key, null, null)).getAbsolutePath();
    }

    @Override
    public synchronized String getString(String key) {
        return getItem(key).path;
    }

    @Override
    public synchronized boolean contains(String key) {
        // True even for an entry whose fields are all defaults, which getItem cannot tell apart
        // from a missing key.
        return items.containsKey(key);
    }

    @Override
    public synchronized boolean remove(String key) {
        // True only when a stored entry was removed; the listener is not told.
        return items.remove(key) != null;
    }

    /**
     * One JSON object per key holding path, position, cached and the state by enum name; fromJson
     * reads the same names back.
     */
    synchronized JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            JSONObject o = new JSONObject();
            o.put("path", item.path);
            o.put("position", item.position);
            o.put("cached", item.cached);
            o.put("state", item.state.name());
            json.put(e.getKey(), o);
        }
        return json;
    }

    /**
     * Every field must be present: getString, getInt and getBoolean throw JSONException on a
     * missing key, and valueOf throws IllegalArgumentException on an unknown state name. Entries
     * are filled through entry directly, so no listener is called while loading.
     */
    static AudioCacheMap fromJson(JSONObject json) throws JSONException {
        AudioCacheMap map = new AudioCacheMap();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            JSONObject o = json.getJSONObject(key);
            CacheItem item = map.entry(key);
            item.path = o.getString("path");
            item.position = o.getInt("position");
            item.cached = o.getBoolean("cached");
            item.state = CacheItem.CacheType.valueOf(o.getString("state"));
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(Parcel dest, int flags) {
        // Writes the count first, then for each entry the key, path, position, cached as 1 or 0,
        // and the state name; CREATOR must read them back in exactly this order.
        dest.writeInt(items.size());
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            dest.writeString(e.getKey());
            dest.writeString(e.getValue().path);
            dest.writeInt(e.getValue().position);
            dest.writeInt(e.getValue().cached ? 1 : 0);
            dest.writeString(e.getValue().state.name());
        }
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            // The count written first drives the loop; a count of zero gives an empty map.
            for (int n = in.readInt(); n > 0; n--) {
                CacheItem item = map.entry(in.readString());
                item.path = in.readString();
                item.position = in.readInt();
                // Any non-zero int reads as true, matching the 1 or 0 that writeToParcel writes.
                item.cached = in.readInt() != 0;
                item.state = CacheItem.CacheType.valueOf(in.readString());
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
