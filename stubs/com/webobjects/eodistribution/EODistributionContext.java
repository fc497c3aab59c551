// Stand-in for WebObjects, for building, testing and the example: serves the requests of a Java Client
// through its session, asking its delegate first.
package com.webobjects.eodistribution;

import com.webobjects.appserver.WOSession;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOFetchSpecification;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableDictionary;
import com.webobjects.foundation.NSNotificationCenter;
import com.webobjects.foundation.NSSelector;

public class EODistributionContext {

    private final WOSession _session;
    private final EOEditingContext _editingContext = new EOEditingContext();
    private Object _delegate;

    public EODistributionContext(WOSession session) {
        _session = session;
        NSNotificationCenter.defaultCenter().postNotification("EODistributionContextInstantiatedNotification", this, null);
    }

    public WOSession session() {
        return _session;
    }

    public Object delegate() {
        return _delegate;
    }

    public void setDelegate(Object delegate) {
        _delegate = delegate;
    }

    /** Invokes a client's method on the object at the key path, such as "session". */
    public Object invokeRemoteMethodWithKeyPath(String keyPath, String methodName, Class[] argumentTypes, Object[] arguments) {
        NSSelector method = new NSSelector(methodName, argumentTypes);
        Object target = this;

        _askDelegate("distributionContextShouldFollowKeyPath", new Class[] { EODistributionContext.class, String.class }, new Object[] { this, keyPath }, false);
        for (String key : keyPath.split("\\.")) {
            target = new NSSelector(key, new Class[0]).invoke(target, new Object[0]);
        }
        // Without a delegate this stub refuses every invocation, while WebObjects by default
        // allows methods whose names begin with clientSideRequest.
        _askDelegate("distributionContextShouldAllowInvocation", new Class[] { EODistributionContext.class, Object.class, NSSelector.class, Object[].class }, new Object[] { this, target, method, arguments }, false);
        return method.invoke(target, arguments);
    }

    public NSArray objectsWithFetchSpecification(EOFetchSpecification fetchSpecification) {
        _askDelegate("distributionContextShouldFetchObjectsWithFetchSpecification", new Class[] { EODistributionContext.class, EOFetchSpecification.class }, new Object[] { this, fetchSpecification }, true);
        return _editingContext.objectsWithFetchSpecification(fetchSpecification);
    }

    /** Answers the defaults that the observers of the load notification fill in. */
    public NSDictionary loadUserDefaults() {
        NSMutableDictionary defaults = new NSMutableDictionary();

        _postDefaultsNotification("EOLoadUserDefaultsNotification", defaults);
        return defaults;
    }

    public void saveUserDefaults(NSDictionary defaults) {
        _postDefaultsNotification("EOSaveUserDefaultsNotification", defaults);
    }

    private void _postDefaultsNotification(String name, NSDictionary defaults) {
        NSMutableDictionary userInfo = new NSMutableDictionary();

        userInfo.setObjectForKey(defaults, "defaults");
        NSNotificationCenter.defaultCenter().postNotification(name, this, userInfo);
    }

    /** Refuses the request unless the delegate answers the question yes; without a delegate the answer is given. */
    private void _askDelegate(String question, Class[] types, Object[] arguments, boolean answerWithoutDelegate) {
        if (!(_delegate == null ? answerWithoutDelegate : (Boolean)new NSSelector(question, types).invoke(_delegate, arguments))) {
            throw new IllegalStateException("Refused: " + question + " answered no");
        }
    }
}
