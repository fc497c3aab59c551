// Stand-in for WebObjects, for building, testing and the example: a posted notification.
package com.webobjects.foundation;

public class NSNotification {

    private final String _name;
    private final Object _object;
    private final NSDictionary _userInfo;

    public NSNotification(String name, Object object, NSDictionary userInfo) {
        _name = name;
        _object = object;
        _userInfo = userInfo;
    }

    public String name() {
        return _name;
    }

    public Object object() {
        return _object;
    }

    public NSDictionary userInfo() {
        return _userInfo;
    }
}
