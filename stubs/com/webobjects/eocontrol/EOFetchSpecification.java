// Stand-in for WebObjects, for building, testing and the example: which objects to fetch,
// by entity and qualifier (null for all of them).
package com.webobjects.eocontrol;

import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;

public class EOFetchSpecification {

    private final String _entityName;
    private final EOQualifier _qualifier;

    public EOFetchSpecification(String entityName, EOQualifier qualifier, NSArray sortOrderings,
                                boolean usesDistinct, boolean isDeep, NSDictionary hints) {
        // Orderings, distinct, deep and hints are ignored here; WebObjects applies them.
        _entityName = entityName;
        _qualifier = qualifier;
    }

    public String entityName() {
        return _entityName;
    }

    public EOQualifier qualifier() {
        return _qualifier;
    }
}
