// Stand-in for WebObjects, for building, testing and the example: an object of the database.
package com.webobjects.eocontrol;

import com.webobjects.foundation.NSDictionary;

public interface EOEnterpriseObject {

    Object valueForKey(String key);

    Object valueForKeyPath(String keyPath);

    void takeValueForKeyPath(Object value, String keyPath);

    void takeValuesFromDictionary(NSDictionary dictionary);
}
