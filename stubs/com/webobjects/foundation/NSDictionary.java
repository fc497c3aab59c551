// Stand-in for WebObjects, for building, testing and the example: a dictionary.
package com.webobjects.foundation;

import java.util.HashMap;

/**
 * HashMap makes this changeable, unlike the immutable WebObjects NSDictionary.
 */
public class NSDictionary extends HashMap<Object, Object> {

    public Object objectForKey(Object key) {
        return get(key);
    }
}
