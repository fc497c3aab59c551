// Stand-in for WebObjects, for building, testing and the example: the description of an entity,
// which the stand-in's distribution context never hands out.
package com.webobjects.eocontrol;

public class EOClassDescription {}
