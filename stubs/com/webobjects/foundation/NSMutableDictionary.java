// Stand-in for WebObjects, for building, testing and the example: a mutable dictionary.
package com.webobjects.foundation;

public class NSMutableDictionary extends NSDictionary {

    /**
     * A null key or object is stored here, whereas WebObjects throws.
     */
    public void setObjectForKey(Object object, Object key) {
        put(key, object);
    }

    public void addEntriesFromDictionary(NSDictionary dictionary) {
        putAll(dictionary);
    }
}
