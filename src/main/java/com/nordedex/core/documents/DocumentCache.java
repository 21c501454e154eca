/*
 * Keeps an ordered, event-publishing list of annotated documents that admits at most one document
 * per non-null URN text. It also holds per-document property maps and the current display and sort
 * fields. Writes pass through TransformedList to a BasicEventList source, and the source's list
 * events are forwarded to this list's own listeners through listChanged. A map from URN text to
 * the stored instance is kept in step with the list under the list's write lock, so removing an
 * equal but distinct object removes the stored one. Observers hear about removals and document
 * changes, and those notifications are sent after the lock is released.
 */
package com.nordedex.core.documents;

import ca.odell.glazedlists.BasicEventList;
import ca.odell.glazedlists.TransformedList;
import ca.odell.glazedlists.event.ListEvent;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentListener;
import com.nordedex.geneious.publicapi.documents.URN;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.virion.jam.util.SimpleListener;
import org.virion.jam.util.SimpleListenerManager;

public class DocumentCache extends TransformedList<AnnotatedDocument, AnnotatedDocument> implements AnnotatedDocumentUtilities, AnnotatedDocumentList {

    /**
     * Registering on the source is what makes listChanged receive the source's events and pass
     * them on.
     */
    public DocumentCache() {
        super(new BasicEventList());
        source.addListEventListener(this);
    }

    /**
     * Each argument must be an AnnotatedDocument, or the cast throws ClassCastException.
     */
    public DocumentCache(AnnotatedPluginDocument document) {
        this();
        addDocument((AnnotatedDocument)document);
    }

    public DocumentCache(List<? extends AnnotatedPluginDocument> documents) {
        this();
        addDocuments(documents);
    }

    public DocumentCache(AnnotatedPluginDocument[] array) {
        this();
        for(AnnotatedPluginDocument document : array) {
            addDocument((AnnotatedDocument)document);
        }
    }

    //this list is always writable
    protected final boolean isWritable() {
        // TransformedList checks this before letting add and remove go through to the source list.
        return true;
    }

    public AnnotatedDocument getDocument(int i) {
        return get(i);
    }

    /**
     * Wraps the single document in a list so that it follows the same duplicate check and listener
     * registration as a bulk add.
     */
    public boolean addDocument(AnnotatedDocument document) {
        List<AnnotatedDocument> annotatedDocumentList = new LinkedList<AnnotatedDocument>();
        annotatedDocumentList.add(document);
        return addDocuments(annotatedDocumentList);
    }

    @Override
    public void clear() {
        // The list and the URN index are cleared under one write lock so that no reader sees them
        // out of step. Observers are not notified.
        getReadWriteLock().writeLock().lock();
        try {
            super.clear();
            documentsById.clear();
        } finally {
            getReadWriteLock().writeLock().unlock();
        }
    }

    /**
     * note: may not actually remove the given argument from this collection.  This is because, a document in this
     * collection may be a different object to another document with the same key.  So, if you want to remove this
     * document then you need to manually set the object to the one in the
     * collection already.  e.g.
     *
     * documentCollection.remove(documentToBeRemoved)
     *
     * -- won't actually remove the given document, but any document with the same key that resides in this collection
     * even if they are different objects.
     */
    @Override
    public boolean remove(Object o) {
        getReadWriteLock().writeLock().lock();

        boolean result;
        try {
            if(o instanceof AnnotatedDocument) {
                AnnotatedDocument dd = (AnnotatedDocument)o;
                // Looks up the stored instance by URN text. An unindexed document returns false at
                // once, and the finally block still releases the lock.
                AnnotatedDocument referencedDocument = documentsById.get(dd.getURNAsText());
                if(referencedDocument == null) {
                    return false;
                }
                //important to set this so that it will remove this object not some other annotatedDocument with the same data and key as determined by equals
                o = referencedDocument;
                // The index entry is dropped before the list removal, keeping the two aligned.
                documentsById.remove(dd.getURNAsText());
            }
            // An object that is not an AnnotatedDocument goes straight to the list removal, and
            // the index is left alone.
            result = super.remove(o);
        } finally {
            getReadWriteLock().writeLock().unlock();
        }
        // Observers are called outside the lock, and only for an AnnotatedDocument that was found
        // in the index.
        if(o instanceof AnnotatedDocument) { //fire the event that the document has been removed
            AnnotatedDocument doc = (AnnotatedDocument)o;
            for (AnnotatedDocumentListener annotatedDocumentListener : observers) {
                annotatedDocumentListener.onAnnotatedDocument(doc);
            }
        }

        return result;
    }

    @Override
    public boolean removeAll(Collection c) {
        // Gathers the stored instances matched by URN text. Items that are not AnnotatedDocuments,
        // or are not indexed, are skipped.
        List<AnnotatedDocument> documentsBeingRemoved = new ArrayList<AnnotatedDocument>();


        getReadWriteLock().writeLock().lock();
        boolean result;
        try {
            for(Object o : c) {
                if(o instanceof AnnotatedDocument) {
                    AnnotatedDocument dd = (AnnotatedDocument)o;
                    AnnotatedDocument referencedDocument = documentsById.get(dd.getURNAsText());
                    if(referencedDocument != null) {
                        documentsBeingRemoved.add(referencedDocument);
                        documentsById.remove(dd.getURNAsText());
                    }
                }
            }
            result = super.removeAll(documentsBeingRemoved);
        } finally {
            getReadWriteLock().writeLock().unlock();
        }


        //fire the event that the document has been removed
        for (AnnotatedDocument doc : documentsBeingRemoved) {
            // Each removed document is reported to every observer after the write lock is
            // released.
            for (AnnotatedDocumentListener annotatedDocumentListener : observers) {
                annotatedDocumentListener.onAnnotatedDocument(doc);
            }
        }

        return result;
    }

    /**
     * Maps URN text to the exact instance stored in the list. Documents with a null URN are in the
     * list but not in this map.
     */
    private Map<String, AnnotatedDocument> documentsById = new HashMap<String, AnnotatedDocument>();

    /**
     * Continues after a rejected document and reports false if any was rejected. For example,
     * given A and then B with the same URN text as A, A is added, B is skipped, and the result is
     * false.
     */
    public boolean addDocuments(List<? extends AnnotatedPluginDocument> annotatedDocuments) {
        boolean result = true;

        getReadWriteLock().writeLock().lock();
        try {
            for(AnnotatedPluginDocument adoc : annotatedDocuments) {
                AnnotatedDocument a = (AnnotatedDocument)adoc;
                String docId = a.getURNAsText();
                // A null URN bypasses the duplicate check, so such documents can be added more
                // than once.
                if(docId != null && documentsById.containsKey(docId)) {
                    result = false;
                } else {
                    boolean added = super.add(a);
                    if(added) {
                        if(docId != null) {
                            documentsById.put(docId, a);
                        }
                    } else {
                        result = false;
                    }
                }
            }
        } finally {
            getReadWriteLock().writeLock().unlock();
        }

        //add self as listener to added document
        for (AnnotatedPluginDocument annotatedDocument : annotatedDocuments) {
            // The listener is attached to each passed document after the lock is released. The
            // documents hold it weakly, and the field below keeps it alive while this cache
            // exists.
            annotatedDocument.addWeakReferenceDocumentListener(documentListener);

        }

        return result;
    }

    //this is used to make a weak reference to a document listener
    //so that this collection will report any events from updated documents to its own listeners too
    DocumentListener documentListener = new DocumentListener() {
        // Each change event from a held document is relayed to every observer with its metadataToo
        // flag unchanged.
        public void documentChanged(AnnotatedPluginDocument document, boolean metadataToo) {
            //pass the event on to the observers
            for (AnnotatedDocumentListener observer : observers) {
                observer.documentChanged(document, metadataToo);
            }
        }
    };

    /**
     * Observers are notified of removals, property changes and document changes. Vector makes add
     * and remove synchronized.
     */
    Vector<AnnotatedDocumentListener> observers = new Vector<AnnotatedDocumentListener>();

    public void addDocumentObserver(AnnotatedDocumentListener o) {
        observers.add(o);
    }

    public void removeDocumentObserver(AnnotatedDocumentListener o) {
        observers.remove(o);
    }

    @Override
    public boolean add(com.nordedex.core.documents.AnnotatedDocument annotatedDocument) {
        return addDocument(annotatedDocument);
    }


    @Override
    public boolean addAll(Collection collection) {
        // Every element is type-checked before anything is added, so a bad element rejects the
        // whole collection without partial insertion.
        List<AnnotatedDocument> annotatedDocuments = new ArrayList<AnnotatedDocument>();
        for(Object o : collection) {
            if(o instanceof AnnotatedDocument) {
                annotatedDocuments.add((AnnotatedDocument)o);
            } else {
                throw new IllegalArgumentException("Can only add AnnotatedDocuments");
            }
        }

        return addDocuments(annotatedDocuments);
    }

    public void listChanged(ListEvent listChanges) {
        // Passes the source's change events on to this list's listeners.
        updates.forwardEvent(listChanges);
    }


    public boolean containsSameDocuments(AnnotatedDocumentUtilities anotherCollection) {
        if(anotherCollection == null) {
            // A null collection counts as matching only when this cache is empty.
            return size() == 0;
        }
        // Sizes are compared first as a quick mismatch check. The key sets are then compared both
        // ways, since equal sizes alone could hide duplicate keys.
        if(anotherCollection.size() != size()) {
            return false;
        }
        Set<String> docsKeysInAnotherCollection = new HashSet<String>();
        for(AnnotatedDocument doc : anotherCollection) {
            if(doc instanceof AnnotatedDocument) {
                AnnotatedDocument dd = doc;
                docsKeysInAnotherCollection.add(dd.getURNAsText());
            }
        }
        if(!documentsById.keySet().containsAll(docsKeysInAnotherCollection)) {
            return false;
        }

        if(!docsKeysInAnotherCollection.containsAll(documentsById.keySet())) {
            return false;
        }
        return true;
    }

    @Override
    public AnnotatedDocument get(int index) {
        // Reads are taken under the read lock so that they cannot interleave with the writes
        // above.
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

    public Object getProperty(AnnotatedDocument annotatedDocument, String propertyKey) {
        // Properties are keyed by the URN object, not by the URN text used for the document index.
        Map<String, Object> properties = documentProperties.get(annotatedDocument.getURN());
        if(properties == null) {
            return null;
        }
        return properties.get(propertyKey);
    }

    public void putProperties(AnnotatedDocument annotatedDocument, Map<String, Object> properties) {
        // Stores the caller's map itself, so later changes to that map show here.
        // setDocumentProperties stores a copy instead.
        documentProperties.put(annotatedDocument.getURN(), properties);
    }

    /**
     * @param displayFields the visible fields to display in proper order
     * @param currentSortField can be null if there is no sort field
     */
    public void setDisplayFields(List<DocumentField> displayFields, DocumentField currentSortField) {
        this.displayFields = displayFields;
        this.sortField = currentSortField;
        // Simple listeners are told after both values are replaced.
        listenerManager.fire();
    }

    public List<DocumentField> getDisplayFields() {
        return displayFields;
    }

    public DocumentField getSortField() {
        return sortField;
    }

    SimpleListenerManager listenerManager = new SimpleListenerManager();

    public void addSimpleListener(SimpleListener l) {
        listenerManager.add(l);
    }

    public void removeSimpleListener(SimpleListener l) {
        listenerManager.remove(l);
    }

    public Map<String, Object> getDocumentProperties(AnnotatedDocument doc) {
        Map<String, Object> result = documentProperties.get(doc.getURN());
        // An empty map is reported as null, the same as no properties at all.
        if(result != null && result.size() == 0) {
            result = null;
        }
        return result;
    }

    private Map<URN, Map<String, Object>> documentProperties = new HashMap<URN, Map<String, Object>>();

    private List<DocumentField> displayFields = Collections.emptyList();
    private DocumentField sortField;

    public void setDocumentProperties(AnnotatedDocument doc, Map<String,Object> properties) {
        if(properties != null) {
            documentProperties.put(doc.getURN(), new HashMap<String, Object>(properties)); //make a copy as the properties object may change
        }

        // The document is added even when no properties were given. An already-held URN is simply
        // rejected by addDocument.
        addDocument(doc); //this forces this collection to be aware of this document
    }


    public void setDocumentProperty(AnnotatedDocument document, String propertyKey, Object value) {
        Map<String, Object> propertiesMap = documentProperties.get(document.getURN());
        if(propertiesMap == null) {
            // The map is created the first time a property is set for a document.
            propertiesMap = new HashMap<String, Object>();
            documentProperties.put(document.getURN(), propertiesMap);
        }
        propertiesMap.put(propertyKey, value);

        // Observers are told that the document changed with metadataToo false.
        for (AnnotatedDocumentListener annotatedDocumentListener : observers) {
            annotatedDocumentListener.documentChanged(document, false);
        }
    }

    // AnnotatedDocumentList

    public boolean contains(AnnotatedDocument document) {
        return contains((Object) document);
    }

    public boolean includesAll(AnnotatedDocumentList sourceList) {
        return containsAll(sourceList);
    }

    public void addChangeListener(AnnotatedDocumentListener listener) {
        addDocumentObserver(listener);
    }

    public void removeChangeListener(AnnotatedDocumentListener listener) {
        removeDocumentObserver(listener);
    }

    // DocumentFieldAccessor: field values are the per-document properties held here.

    public Object getValue(AnnotatedDocument source, String name) {
        // The field accessor methods read and write the per-document property maps held here,
        // using the field name as the property key.
        return getProperty(source, name);
    }

    public void setValue(AnnotatedDocument target, String name, Object value) {
        setDocumentProperty(target, name, value);
    }

    public void setValues(AnnotatedDocument target, Map<String, Object> value) {
        putProperties(target, value);
    }

    public List<DocumentField> getFieldList() {
        return getDisplayFields();
    }

    public DocumentField getNameField() {
        // Always reports the platform's shared name field, whatever the display fields are.
        return DocumentField.NAME_FIELD;
    }

    public void addListener(SimpleListener listener) {
        addSimpleListener(listener);
    }

    public void removeListener(SimpleListener listener) {
        removeSimpleListener(listener);
    }
}
