package com.mivorio.dev698257.app747228;

/**
 * Cache store access for classes needing it
 */
public interface CacheStore {

    /**
     * Reports that the stored file under a name changed, together with that entry's cache type.
     */
    public interface Listener {
        /**
         * Lets client know when a file has been changed
         */
        void onItemChanged(final String filename, CacheItem.CacheType type);
    }

    /**
     * Add listener
     * @param listener to be added
     */
    void addListener(final Listener listener);

    /**
     * Set item
     * @param key key for the item
     * @param value new value for the key
     */
    public void putString(String key, String value);

    /**
     * Set item
     * @param key key for the item
     * @param value new value for the key
     */
    public void putInt(String key, int value);

    /**
     * Set item
     * @param key key for the item
     * @param value new value for the key
     */
    public void putBoolean(String key, boolean value);

    /**
     * Get item
     * @param key key to be queried
     * @return item
     */
    public CacheItem getItem(String key);

    /**
     * Get type of requested key
     * @param key key to find
     * @return type of item
     */
    CacheItem.CacheType getType(String key);

    /**
     * Get default key for file path to item
     * @return default key for file path to item
     */
    String getDefaultKey();

    /**
     * Get URL from cache
     * @param key key to query
     * @return url
     */
    String getUrl(String key);

    /**
     * Get file path from store
     * @param key key to query
     * @return file path
     */
    String getFilePath(String key);

    /**
     * Get stored string by key
     * @param key key to query
     * @return stored value
     */
    String getString(String key);

    /**
     * Check if value alread exists
     * @param key key to be checked
     * @return true if value exists
     */
    boolean contains(String key);

    /**
     * Remove key and typed data
     * @param key key to remove
     * @return true if was removed successfully
     */
    boolean remove(String key);

    /**
     * Put key and type value
     *
     * @param key key
     * @param type type
     */
    void putTyped(String key, CacheItem.CacheType type);

    /**
     * Put key, value and type
     *
     * @param key key
     * @param value value
     * @param type type
     */
    void putIntTyped(String key, int value, CacheItem.CacheType type);
}
