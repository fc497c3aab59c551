// Stand-in for WebObjects, for building, testing and the example: ASCII property lists of dictionaries,
// arrays and strings, written and parsed by dd-plist.
package com.webobjects.foundation;

import java.text.ParseException;
import java.util.Arrays;
import java.util.Map;

import com.dd.plist.ASCIIPropertyListParser;
import com.dd.plist.NSObject;

public class NSPropertyListSerialization {

    public static String stringFromPropertyList(Object propertyList) {
        NSObject object = NSObject.fromJavaObject(propertyList);

        // A top-level string fails the cast here, whereas WebObjects also writes plain strings.
        return (object instanceof com.dd.plist.NSArray) ? ((com.dd.plist.NSArray)object).toASCIIPropertyList() : ((com.dd.plist.NSDictionary)object).toASCIIPropertyList();
    }

    public static Object propertyListFromString(String string) {
        try {
            return _propertyList(ASCIIPropertyListParser.parse(string).toJavaObject());
        }
        catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static Object _propertyList(Object object) {
        if (object instanceof Map<?, ?> map) {
            NSMutableDictionary dictionary = new NSMutableDictionary();

            map.forEach((key, value) -> dictionary.setObjectForKey(_propertyList(value), key));
            return dictionary;
        }
        if (object instanceof Object[] array) {
            return new NSArray(Arrays.stream(array).map(NSPropertyListSerialization::_propertyList).toArray());
        }
        return object;
    }
}
