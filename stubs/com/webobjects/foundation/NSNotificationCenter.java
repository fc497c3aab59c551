// Stand-in for WebObjects, for building, testing and the example: the notification center.
package com.webobjects.foundation;

import java.util.ArrayList;
import java.util.List;

public class NSNotificationCenter {

    private record Observation(Object observer, NSSelector selector, String name, Object object) {}

    private static final NSNotificationCenter _defaultCenter = new NSNotificationCenter();

    private final List<Observation> _observations = new ArrayList<>();

    public static NSNotificationCenter defaultCenter() {
        return _defaultCenter;
    }

    /** The observer's selector is invoked for each notification of this name and of this object, or of any when it is null. */
    public synchronized void addObserver(Object observer, NSSelector selector, String name, Object object) {
        _observations.add(new Observation(observer, selector, name, object));
    }

    /** A null name or object removes the observer's observations of every name or object. */
    public synchronized void removeObserver(Object observer, String name, Object object) {
        _observations.removeIf(o -> o.observer() == observer && (name == null || name.equals(o.name())) && (object == null || object == o.object()));
    }

    public void postNotification(String name, Object object, NSDictionary userInfo) {
        NSNotification notification = new NSNotification(name, object, userInfo);
        List<Observation> observations;

        synchronized (this) {
            observations = new ArrayList<>(_observations);
        }
        for (Observation o : observations) {
            // A null observed name never matches here, unlike WebObjects, where it receives
            // notifications of every name.
            if (name.equals(o.name()) && (o.object() == null || o.object() == object)) {
                o.selector().invoke(o.observer(), new Object[] { notification });
            }
        }
    }
}
