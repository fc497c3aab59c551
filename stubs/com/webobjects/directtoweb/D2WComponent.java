// Stand-in for WebObjects, for building, testing and the example: a Direct to Web page component.
package com.webobjects.directtoweb;

import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOSession;

public class D2WComponent {

    private final WOContext _context;

    public D2WComponent(WOContext context) {
        _context = context;
    }

    public WOSession session() {
        return _context.session();
    }
}
