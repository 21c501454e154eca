/*
 * Keeps annotated documents in an array list guarded by a read-write lock. A URN-string index
 * rejects a second document with the same URN and finds the stored instance when one is removed.
 * Beside the list it holds per-URN property maps, the search-result field list and a default
 * sorting field. Adds and removes change the list and the index under the write lock, and only
 * after unlocking tell the registered list listeners. Each added document also gets a
 * weak-reference document listener, which forwards that document's change events to the same list
 * listeners.
 */
package com.nordedex.core.documents;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentListener;
import com.nordedex.geneious.publicapi.documents.URN;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.virion.jam.util.SimpleListener;
import org.virion.jam.util.SimpleListenerManager;

/**
 * Every add path shown here (the constructors, add, addAll, addDocument and
 * addDocumentWithProperties) ends in addDocuments, so the list, the URN index and listener
 * registration always change together.
 */
public class MemoryDocumentList extends ArrayList<AnnotatedPluginDocument> implements DocumentList {

    public MemoryDocumentList() {
    }

    public MemoryDocumentList(AnnotatedPluginDocument doc) {
        this();
        addDocument(doc);
    }

    public MemoryDocumentList(List<? extends AnnotatedPluginDocument> docs) {
        this();
        addDocuments(docs);
    }

    /**
     * Reads the properties, the field list and the sort field under one read lock, so it never
     * sees a half-finished setPropertyFields call.
     */
    public DocumentPropertyMap getPropertyProviderCopy() {
        getReadWriteLock().readLock().lock();
        try {
            return new DocumentPropertyMap(properties, searchResultPropertyFields, defaultSortingField);
        } finally {
            getReadWriteLock().readLock().unlock();
        }
    }

    public MemoryDocumentList(AnnotatedPluginDocument... docs) {
        this();
        for (AnnotatedPluginDocument doc : docs) {
            addDocument(doc);
        }
    }

    @Override
    public AnnotatedPluginDocument getDocument(int index) {
        return get(index);
    }

    @Override
    public boolean addDocument(AnnotatedPluginDocument document) {
        // Wraps the single document in a list so it goes through the same duplicate check and
        // notifications as a batch add.
        List<AnnotatedPluginDocument> docs = new LinkedList<AnnotatedPluginDocument>();
        docs.add(document);
        return addDocuments(docs);
    }

    /**
     * Clears the set of documents.
     */
    @Override
    public void clear() {
        // The list and the URN index are cleared together; otherwise a stale index entry would
        // make addDocuments reject a later document with the same URN.
        getReadWriteLock().writeLock().lock();
        try {
            super.clear();
            documentsByURN.clear();
        } finally {
            getReadWriteLock().writeLock().unlock();
        }
    }


    /**
     * Guards the list, the URN index, the property map and the property fields. It is reentrant,
     * so addDocumentWithProperties can call addDocument while it already holds the write lock.
     */
    private ReadWriteLock readWriteLock = new ReentrantReadWriteLock();
    private Lock readBlockingLock = new ReentrantLock();

    public Lock getReadBlockingLock() {
        return readBlockingLock;
    }

    @Override
    public ReadWriteLock getReadWriteLock() {
        return readWriteLock;
    }


    /**
     * Remove a document from the list.
     * Performance: O(n)
     */
    @Override
    public boolean remove(Object doc) {
        getReadWriteLock().writeLock().lock();
        boolean removed;
        try {
            if (doc instanceof AnnotatedPluginDocument) {
                AnnotatedPluginDocument toRemove = (AnnotatedPluginDocument)doc;
                // The lookup is by URN string, so another instance with the same URN removes the
                // instance on record; doc is reassigned so super.remove and the listeners get the
                // stored one.
                doc = documentsByURN.get(toRemove.getURN().toString());
                //if we don't have the instance to remove, don't remove anything!
                if (doc == null) {
                    // Nothing is removed and no listener is called; the finally block still
                    // releases the write lock.
                    return false;
                }
                //if the passed document is not the same instance, remove the one on record
                setProperties(toRemove, null);
                documentsByURN.remove(toRemove.getURN().toString());
            }
            // A non-document argument skips the index and goes straight to plain ArrayList
            // removal.
            removed = super.remove(doc);
        } finally {
            getReadWriteLock().writeLock().unlock();
        }
        // Listeners run after the write lock is released, so they don't hold it during callbacks.
        if (doc instanceof AnnotatedPluginDocument) {
            for (DocumentListListener listener : getListeners()) {
                listener.documentRemoved((AnnotatedPluginDocument)doc);
            }
        }
        return removed;
    }

    /**
     * Removes every document on record with the URN of one in the collection and notifies the listeners.
     */
    @Override
    public boolean removeAll(Collection c) {
        // Collects the stored instances, so they can be removed in one call and announced after
        // the lock is released.
        ArrayList<AnnotatedPluginDocument> docsToRemove = new ArrayList<AnnotatedPluginDocument>();
        getReadWriteLock().writeLock().lock();
        boolean removed;
        try {
            for (Object obj : c) {
                if (obj instanceof AnnotatedPluginDocument) {
                    AnnotatedPluginDocument toRemove = (AnnotatedPluginDocument)obj;
                    AnnotatedPluginDocument doc = documentsByURN.get(toRemove.getURN().toString());
                    //if we don't have the instance to remove, don't remove anything!
                    if (doc == null) {
                        continue;
                    }
                    docsToRemove.add(doc);
                    //if the passed document is not the same instance, remove the one on record
                    setProperties(doc, null);
                    documentsByURN.remove(toRemove.getURN().toString());
                }
            }
            // ArrayList.removeAll matches by equals and returns true if at least one element went.
            removed = super.removeAll(docsToRemove);
        } finally {
            getReadWriteLock().writeLock().unlock();
        }
        for (AnnotatedPluginDocument doc : docsToRemove) {
            for (DocumentListListener listener : getListeners()) {
                listener.documentRemoved(doc);
            }
        }
        return removed;
    }


    /**
     * Keyed by URN.toString(); it holds one entry for each document added with a non-null URN
     * string and is kept in step with the list under the write lock.
     */
    private Map<String, AnnotatedPluginDocument> documentsByURN = new HashMap<String, AnnotatedPluginDocument>();

    public boolean addDocuments(List<? extends AnnotatedPluginDocument> documents) {
        // Becomes false if any document is skipped or not added; the rest of the batch is still
        // added.
        boolean success = true;
        //first add them to the local documents list, then notify the listeners
        getReadWriteLock().writeLock().lock();
        try {
            for (AnnotatedPluginDocument doc : documents) {
                String urn = doc.getURN().toString();
                // Each accepted document goes into the index before the next one is checked, so a
                // URN repeated within one batch is caught too. Example: [A(urn1), B(urn1)] adds A,
                // skips B and returns false.
                if (urn != null && documentsByURN.containsKey(urn)) {
                    success = false;
                    continue;
                }

                final boolean added = super.add(doc);
                if (added){
                    if (urn != null) {
                        documentsByURN.put(urn, doc);
                    }
                }
                else{
                    success = false;
                }

            }
        } finally {
            getReadWriteLock().writeLock().unlock();
        }

        // Runs after unlocking: it registers the forwarding listener on each document in the
        // argument and fires documentAdded for it.
        for (AnnotatedPluginDocument doc : documents) {
            doc.addWeakReferenceDocumentListener(listener);
            fireDocumentAdded(doc);
        }

        return success;
    }

    /**
     * Copies the Vector while holding its monitor, so listeners added or removed during a
     * notification don't disturb the loop.
     */
    private List<DocumentListListener> getListeners() {
        synchronized (listeners) {
            return new ArrayList<DocumentListListener>(listeners);
        }
    }

    private void fireDocumentAdded(final AnnotatedPluginDocument doc) {
        for (DocumentListListener listener : getListeners()) {
            listener.documentAdded(doc);
        }
    }

    /*
     * Held strongly here because the documents only keep weak references to it.
     */
    DocumentListener listener = new DocumentListener() {

        // Forwards a member document's change event, with its selection flag, to every list
        // listener.
        public void documentChanged(final AnnotatedPluginDocument doc, final boolean fireDocumentSelectionChanged) {
            for (DocumentListListener listener : getListeners()) {
                listener.documentChanged(doc, fireDocumentSelectionChanged);
            }
        }

    };


    /**
     * A Vector, so adds and removes synchronize on the same monitor that getListeners copies
     * under.
     */
    private final Vector<DocumentListListener> listeners = new Vector<DocumentListListener>();

    @Override
    public void addDocumentListener(DocumentListListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeDocumentListener(DocumentListListener listener) {
        listeners.remove(listener);
    }

    @Override
    public boolean add(AnnotatedPluginDocument annotatedPluginDocument) {
        return addDocument(annotatedPluginDocument);
    }

    @SuppressWarnings({"unchecked"})
    @Override
    public boolean addAll(Collection c) {
        // Every element is checked before any is added, so one non-document throws and leaves the
        // list unchanged.
        List<AnnotatedPluginDocument> docs = new ArrayList<AnnotatedPluginDocument>();
        for (Object doc : c) {
            if (doc instanceof AnnotatedPluginDocument) {
                docs.add((AnnotatedPluginDocument)doc);
            } else {
                throw new IllegalArgumentException("Can only add AnnotatedDocuments");
            }
        }

        return addDocuments(docs);
    }

    @Override
    public AnnotatedPluginDocument get(int index) {
        // Taking the read lock means a read never overlaps a write, such as an add in progress.
        getReadWriteLock().readLock().lock();
        try {
            return super.get(index);
        } finally {
            getReadWriteLock().readLock().unlock();
        }
    }

    @Override
    public int size() {
        getReadWriteLock().readLock().lock();
        try {
            return super.size();
        } finally {
            getReadWriteLock().readLock().unlock();
        }
    }

    public Object getProperty(AnnotatedPluginDocument document, String code) {
        getReadWriteLock().readLock().lock();
        try {
            // Properties are keyed by the URN object, not by its string as the document index is;
            // with no entry the result is null.
            Map<String, Object> propertyMap = properties.get(document.getURN());
            if(propertyMap == null) {
                return null;
            }
            return propertyMap.get(code);    
        } finally {
            getReadWriteLock().readLock().unlock();
        }
        
    }

    public void setProperties(AnnotatedPluginDocument document, Map<String, Object> propertyMap) {
        getReadWriteLock().writeLock().lock();
        try {
            // A null or empty map drops the entry; remove and removeAll rely on this to discard a
            // removed document's properties.
            if(propertyMap == null || propertyMap.isEmpty()) {
                properties.remove(document.getURN());
            } else {
                properties.put(document.getURN(), propertyMap);            
            }
        } finally {
            getReadWriteLock().writeLock().unlock();
        }
    }

    public void setPropertyFields(List<DocumentField> searchResultPropertyFields, DocumentField defaultSortingField) {
        getReadWriteLock().writeLock().lock();
        try {
            // Both fields change under one write lock so getPropertyProviderCopy sees them as a
            // pair.
            this.searchResultPropertyFields = searchResultPropertyFields;
            this.defaultSortingField = defaultSortingField;
        } finally {
            getReadWriteLock().writeLock().unlock();
        }
        
        // Property-field listeners are fired only after the write lock is released.
        searchResultPropertyFieldsListeners.fire();
    }

    public List<DocumentField> getSearchResultPropertyFields() {
        return searchResultPropertyFields;
    }

    public DocumentField getDefaultSortingField() {
        return defaultSortingField;
    }

    SimpleListenerManager searchResultPropertyFieldsListeners = new SimpleListenerManager();

    public void addPropertyFieldsChangedListener(SimpleListener listener) {
        searchResultPropertyFieldsListeners.add(listener);
    }

    public void removePropertyFieldsChangedListener(SimpleListener listener) {
        searchResultPropertyFieldsListeners.remove(listener);
    }

    public Map<String, Object> getProperties(AnnotatedPluginDocument document) {
        getReadWriteLock().readLock().lock();
        try {
            Map<String, Object> map = properties.get(document.getURN());
            // An empty stored map, which addDocumentWithProperties can store, is returned as null,
            // so callers only test for null.
            return map != null && map.size() == 0 ? null : map;
        } finally {
            getReadWriteLock().readLock().unlock();
        }
    }

    private Map<URN, Map<String, Object>> properties = new HashMap<URN, Map<String, Object>>();
    /**
     * Starts as an empty list rather than null, so getSearchResultPropertyFields can be iterated
     * before setPropertyFields is called.
     */
    private List<DocumentField> searchResultPropertyFields = Collections.emptyList();
    private DocumentField defaultSortingField;

    public void addDocumentWithProperties(AnnotatedPluginDocument document, Map<String, Object> properties) {
        getReadWriteLock().writeLock().lock();
        try{
            if (properties != null) {
                // Stores a copy of the caller's map before adding the document, so listeners told
                // of the add can already read its properties.
                this.properties.put(document.getURN(), new HashMap<String, Object>(properties));
            }
            addDocument(document);
        }finally{
            getReadWriteLock().writeLock().unlock();
        }
    }

    public void setProperty(AnnotatedPluginDocument document, String code, Object value) {
        getReadWriteLock().writeLock().lock();
        try {
            Map<String, Object> propertyMap = properties.get(document.getURN());
            // Creates the document's map on its first property.
            if (propertyMap == null) {
                propertyMap = new HashMap<String, Object>();
                this.properties.put(document.getURN(), propertyMap);
            }
            propertyMap.put(code, value);
            // Listeners get documentChanged with the selection flag false, while the write lock is
            // still held.
            for (DocumentListListener listener : getListeners()) {
                listener.documentChanged(document, false);
            }
        } finally {
            getReadWriteLock().writeLock().unlock();
        }
    }

}
