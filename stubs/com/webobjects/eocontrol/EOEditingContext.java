// Stand-in for WebObjects, for building, testing and the example: an editing context over one in-memory
// store, shared by all editing contexts, which stands in for the database. Each editing context holds its
// own copies of the saved objects; a save fails when another one saved an object since it was fetched.
package com.webobjects.eocontrol;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import com.webobjects.foundation.NSArray;

public class EOEditingContext {

    private static final Map<EOGlobalID, HashMap<Object, Object>> _store = new LinkedHashMap<>();
    private static int _lastKey = 0;

    private final ReentrantLock _lock = new ReentrantLock();
    private final Map<EOGlobalID, EOGenericRecord> _objects = new HashMap<>();
    private final List<EOGenericRecord> _insertedObjects = new ArrayList<>();

    public void lock() {
        _lock.lock();
    }

    public void unlock() {
        _lock.unlock();
    }

    public void insertObject(EOEnterpriseObject object) {
        _insertedObjects.add((EOGenericRecord)object);
    }

    /** Answers the saved objects of the entity that the qualifier accepts, refreshing those without changes. */
    public NSArray objectsWithFetchSpecification(EOFetchSpecification fetchSpecification) {
        List<Object> objects = new ArrayList<>();

        synchronized (_store) {
            for (Map.Entry<EOGlobalID, HashMap<Object, Object>> row : _store.entrySet()) {
                if (row.getKey().entityName().equals(fetchSpecification.entityName())) {
                    EOGenericRecord object = _objects.computeIfAbsent(row.getKey(), globalID -> new EOGenericRecord(globalID.entityName()));

                    if (object._snapshot == null || object._values.equals(object._snapshot)) {
                        object._globalID = row.getKey();
                        object._snapshot = new HashMap<>(row.getValue());
                        object._values = new HashMap<>(row.getValue());
                    }
                    if (fetchSpecification.qualifier() == null || fetchSpecification.qualifier().evaluateWithObject(object)) {
                        objects.add(object);
                    }
                }
            }
        }
        return new NSArray(objects.toArray());
    }

    /** Commits the inserted and changed objects to the store, giving each new object its global ID. */
    public void saveChanges() {
        synchronized (_store) {
            for (EOGenericRecord object : _objects.values()) {
                if (!object._values.equals(object._snapshot) && !object._snapshot.equals(_store.get(object._globalID))) {
                    // This stub throws IllegalStateException, where WebObjects reports an
                    // optimistic locking failure as an EOGeneralAdaptorException.
                    throw new IllegalStateException("The object " + object._globalID + " was saved by another editing context since it was fetched");
                }
            }
            for (EOGenericRecord object : _insertedObjects) {
                object._globalID = new EOGlobalID(object._entityName, ++_lastKey);
                _objects.put(object._globalID, object);
            }
            _insertedObjects.clear();
            for (EOGenericRecord object : _objects.values()) {
                if (!object._values.equals(object._snapshot)) {
                    object._snapshot = new HashMap<>(object._values);
                    _store.put(object._globalID, new HashMap<>(object._values));
                }
            }
        }
    }

    /** Drops the inserted objects and the changes that were not saved. */
    public void revert() {
        _insertedObjects.clear();
        for (EOGenericRecord object : _objects.values()) {
            object._values = new HashMap<>(object._snapshot);
        }
    }

    /** Answers the global ID of a saved object, null for one that is not saved yet. */
    public EOGlobalID globalIDForObject(EOEnterpriseObject object) {
        // An inserted object not yet saved gives null here, unlike WebObjects, which gives it a
        // temporary global ID.
        return ((EOGenericRecord)object)._globalID;
    }
}
