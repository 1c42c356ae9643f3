package de.norlalin.htd.android.lib.client.api;

/**
 * Receives a line of data as a key-value pair
 */
public interface KeyValueListener {

    /**
     * Callback used to pass a key and its value
     * @param key Key
     * @param value Value
     */
    void onValue(String key, Object value);
}
