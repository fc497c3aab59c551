// Stand-in for WebObjects, for building, testing and the example: a method name and its parameter types.
package com.webobjects.foundation;

import java.lang.reflect.InvocationTargetException;

public class NSSelector {

    private final String _name;
    private final Class[] _parameterTypes;

    public NSSelector(String name, Class[] parameterTypes) {
        _name = name;
        _parameterTypes = parameterTypes;
    }

    public String name() {
        return _name;
    }

    /** Invokes the public method of this name and parameter types on the target. */
    public Object invoke(Object target, Object[] arguments) {
        try {
            // Unlike WebObjects, whose invoke declares checked reflection exceptions, failures
            // here surface as unchecked exceptions.
            return target.getClass().getMethod(_name, _parameterTypes).invoke(target, arguments);
        }
        catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException)e.getCause() : new RuntimeException(e.getCause());
        }
        catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
