// Stand-in for WebObjects, for building, testing and the example: an array.
package com.webobjects.foundation;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Inheriting ArrayList makes this array changeable, unlike the immutable WebObjects NSArray.
 */
public class NSArray extends ArrayList<Object> {

    public NSArray(Object[] objects) {
        super(Arrays.asList(objects));
    }

    public int count() {
        return size();
    }

    public Object objectAtIndex(int index) {
        return get(index);
    }

    /** Answers the index of an object equal to the given one, -1 when there is none. */
    public int indexOfObject(Object object) {
        return indexOf(object);
    }
}
