// Stand-in for WebObjects, for building, testing and the example: a condition on objects.
package com.webobjects.eocontrol;

import com.webobjects.foundation.NSSelector;

public abstract class EOQualifier {

    public static final NSSelector QualifierOperatorEqual = new NSSelector("isEqualTo", new Class[] { Object.class });

    public abstract boolean evaluateWithObject(Object object);
}
