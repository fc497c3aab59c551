// Stand-in for WebObjects, for building, testing and the example: an enterprise object of any entity,
// holding its values by key.
package com.webobjects.eocontrol;

import java.util.HashMap;

import com.webobjects.foundation.NSDictionary;

public class EOGenericRecord implements EOEnterpriseObject {

    final String _entityName;
    HashMap<Object, Object> _values = new HashMap<>();
    /** the values last saved or fetched, null until the object is saved */
    HashMap<Object, Object> _snapshot;
    EOGlobalID _globalID;

    public EOGenericRecord(String entityName) {
        _entityName = entityName;
    }

    public Object valueForKey(String key) {
        // An unknown key gives null in this stub, unlike WebObjects, which throws for a key the
        // entity lacks.
        return _values.get(key);
    }

    public Object valueForKeyPath(String keyPath) {
        int dot = keyPath.indexOf('.');

        if (dot < 0) {
            return valueForKey(keyPath);
        }
        EOEnterpriseObject object = (EOEnterpriseObject)valueForKey(keyPath.substring(0, dot));

        return (object == null) ? null : object.valueForKeyPath(keyPath.substring(dot + 1));
    }

    public void takeValueForKeyPath(Object value, String keyPath) {
        int dot = keyPath.indexOf('.');

        if (dot < 0) {
            _values.put(keyPath, value);
        }
        else {
            ((EOEnterpriseObject)valueForKey(keyPath.substring(0, dot))).takeValueForKeyPath(value, keyPath.substring(dot + 1));
        }
    }

    public void takeValuesFromDictionary(NSDictionary dictionary) {
        _values.putAll(dictionary);
    }
}
