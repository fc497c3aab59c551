// Stand-in for WebObjects, for building, testing and the example: the context of a request, in its session.
package com.webobjects.appserver;

public class WOContext {

    private final WOSession _session;

    /**
     * WebObjects builds a context from a request; this stub takes the session directly.
     */
    public WOContext(WOSession session) {
        _session = session;
    }

    public WOSession session() {
        return _session;
    }
}
