// Stand-in for WebObjects, for building, testing and the example: the Direct to Web rule model,
// of which only the keys that its rules depend on are kept.
package com.webobjects.directtoweb;

import java.util.HashSet;
import java.util.Set;

public class D2WFastModel {

    private static final Set<String> _significantKeys = new HashSet<>();

    public static synchronized void newSignificantKey(String key) {
        _significantKeys.add(key);
    }
}
