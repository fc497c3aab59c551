// Stand-in for WebObjects, for building, testing and the example: utilities of the database access layer.
package com.webobjects.eoaccess;

import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOEnterpriseObject;
import com.webobjects.eocontrol.EOGenericRecord;

public class EOUtilities {

    public static EOEnterpriseObject createAndInsertInstance(EOEditingContext editingContext, String entityName) {
        // Always EOGenericRecord; WebObjects instantiates the entity's class.
        EOEnterpriseObject object = new EOGenericRecord(entityName);

        editingContext.insertObject(object);
        return object;
    }
}
