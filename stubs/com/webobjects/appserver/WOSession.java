// Stand-in for WebObjects, for building, testing and the example: the session of an application's user.
package com.webobjects.appserver;

public class WOSession {}
