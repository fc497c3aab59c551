// Stand-in for WebObjects, for building, testing and the example: the identity of a saved object.
package com.webobjects.eocontrol;

public record EOGlobalID(String entityName, int key) {}
