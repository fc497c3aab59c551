// Stand-in for WebObjects, for building, testing and the example: compares an object's value for a key
// with a value, by the one operator of the stand-in, QualifierOperatorEqual.
package com.webobjects.eocontrol;

import java.util.Objects;

import com.webobjects.foundation.NSSelector;

public class EOKeyValueQualifier extends EOQualifier {

    private final String _key;
    private final Object _value;

    public EOKeyValueQualifier(String key, NSSelector selector, Object value) {
        _key = key;
        _value = value;
    }

    public boolean evaluateWithObject(Object object) {
        // Always tests equality, ignoring the selector that WebObjects compares by.
        return Objects.equals(((EOEnterpriseObject)object).valueForKeyPath(_key), _value);
    }
}
