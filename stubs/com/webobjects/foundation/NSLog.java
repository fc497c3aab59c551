// Stand-in for WebObjects, for building, testing and the example: the debug log, on standard error.
package com.webobjects.foundation;

public class NSLog {

    public static final Logger debug = new Logger();

    public static class Logger {

        public void appendln(Object object) {
            System.err.println(object);
        }
    }
}
