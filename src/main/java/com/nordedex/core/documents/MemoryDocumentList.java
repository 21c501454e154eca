/*
 * Keeps an in-memory list of annotated documents on top of a Glazed Lists event list, and adds a
 * URN index, per-document property maps and listener notification. Every add goes through
 * addDocuments, which uses the URN index to reject documents whose URN is already present;
 * removals use the same index to find the stored instance. Changes to the list run under the
 * list's write lock, and listeners are notified after that lock is released. Property maps are
 * keyed by URN and kept apart from list membership, so properties can exist for documents that
 * were never added or were later removed.
 */
package com.nordedex.core.documents;

import ca.odell.glazedlists.BasicEventList;
import ca.odell.glazedlists.EventList;
import ca.odell.glazedlists.TransformedList;
import ca.odell.glazedlists.event.ListEvent;

import com.nordedex.geneious.common.logs.Logs;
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
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.virion.jam.util.SimpleListener;
import org.virion.jam.util.SimpleListenerManager;

public class MemoryDocumentList extends TransformedList<AnnotatedDocument, AnnotatedDocument> implements DocumentList {
    /**
     * The source is a fresh BasicEventList, and this list registers itself on it so that
     * listChanged receives each source change and passes it on to this list's own listeners.
     */
    public MemoryDocumentList() {
        super(new BasicEventList<AnnotatedDocument>());
        Logs.fine("creating a new memory document last " + getClass().getName());
        source.addListEventListener(this);
    }

    public MemoryDocumentList(AnnotatedPluginDocument document) {
        this();
        addDocument((AnnotatedDocument)document);
    }

    public MemoryDocumentList(List<? extends AnnotatedPluginDocument> documents) {
        this();
        addDocuments(documents);
    }

    public MemoryDocumentList(AnnotatedDocument... documents) {
        this();
        for (AnnotatedDocument pd : documents) {
            addDocument(pd);
        }
    }
    public MemoryDocumentList(AnnotatedPluginDocument[] documents) {
        this();
        for (AnnotatedPluginDocument pd : documents) {
            addDocument((AnnotatedDocument)pd);
        }
        
    }


    /**
     * Returning true is what allows callers to change the list through this transformed view.
     */
    protected final boolean isWritable() {
        return true;
    }

    public AnnotatedDocument getDocument(int i) {
        return get(i);
    }

    /**
     * A single document is wrapped in a list so that it goes through the same duplicate check and
     * listener registration as a batch.
     */
    public boolean addDocument(final AnnotatedDocument annotatedPluginDocument) {
        List<AnnotatedDocument> documentsToAdd = new LinkedList<AnnotatedDocument>();
        documentsToAdd.add(annotatedPluginDocument);
        return addDocuments(documentsToAdd);
    }

    @Override
    public void clear() {
        getReadWriteLock().writeLock().lock();
        try {
            // The list and the URN index are cleared together under one write lock, so readers
            // never see documents that are missing from the index.
            super.clear();
            documentsByURN.clear();
        } finally {
            getReadWriteLock().writeLock().unlock();
        }
    }

    @Override
    public boolean remove(Object value) {
        AnnotatedDocument document;
        boolean removed;
        getReadWriteLock().writeLock().lock();
        try {
            // The caller's object may be a different instance with the same URN, so the stored
            // instance is looked up and removed in its place. If the URN is not indexed, false is
            // returned and no listener is told.
            if (value instanceof AnnotatedDocument) {
                document = (AnnotatedDocument)value;
                AnnotatedDocument realDocument = documentsByURN.get(document.getURNAsText());
                if (realDocument == null) {
                    return false;
                }
                value = realDocument;
                documentsByURN.remove(document.getURNAsText());
            }
            removed = super.remove(value);
        } finally {
            getReadWriteLock().writeLock().unlock();
        }
        // Notification happens after the lock is released, and only for document values. Other
        // values are passed to super.remove without any callback.
        if (value instanceof AnnotatedDocument) {
            document = (AnnotatedDocument)value;
            for (DocumentListListener listener : listeners) {
                listener.documentRemoved(document);
            }
        }
        return removed;
    }

    @Override
    public boolean removeAll(Collection c) {
        List<AnnotatedDocument> removedDocs = new ArrayList<AnnotatedDocument>();
        boolean removed;
        getReadWriteLock().writeLock().lock();
        try {
            // Values that are not documents, or whose URN is not indexed, are skipped. Only the
            // stored instances that were found are removed and reported.
            for (Object value : c) {
                if (value instanceof AnnotatedDocument) {
                    AnnotatedDocument document = (AnnotatedDocument)value;
                    AnnotatedDocument realDocument = documentsByURN.get(document.getURNAsText());
                    if (realDocument != null) {
                        removedDocs.add(realDocument);
                        documentsByURN.remove(document.getURNAsText());
                    }
                }
            }
            removed = super.removeAll(removedDocs);
        } finally {
            getReadWriteLock().writeLock().unlock();
        }
        for (AnnotatedDocument doc : removedDocs) {
            for (DocumentListListener listener : listeners) {
                listener.documentRemoved(doc);
            }
        }
        return removed;
    }

    /**
     * Maps URN text to the stored document. Documents whose URN text is null are still added to
     * the list but never enter this map, so they are never treated as duplicates.
     */
    private Map<String, AnnotatedDocument> documentsByURN = new HashMap<String, AnnotatedDocument>();

    public boolean addDocuments(List<? extends AnnotatedPluginDocument> documentsToAdd) {
        boolean allAdded = true;
        getReadWriteLock().writeLock().lock();
            try {
            for (AnnotatedPluginDocument doc : documentsToAdd) {
                AnnotatedDocument annotatedPluginDocument = (AnnotatedDocument)doc;
                String urn = annotatedPluginDocument.getURNAsText();
                // A URN that is already indexed skips this document and makes the result false.
                // For example, adding [a, b] when a is present adds only b and returns false.
                if (urn != null && documentsByURN.containsKey(urn)) {
                    allAdded = false;
                    continue;
                } else {
                    boolean added = super.add(annotatedPluginDocument);
                    if (added) {
                        if (urn != null) {
                            documentsByURN.put(urn, annotatedPluginDocument);
                        }
                    }
                    else {
                        allAdded = false;
                    }
                }
            }
        } finally {
            getReadWriteLock().writeLock().unlock();
        }
        // The weak document listener is attached to each document passed in, outside the lock,
        // whether or not it was added.
        for (AnnotatedPluginDocument doc : documentsToAdd) {
            doc.addWeakReferenceDocumentListener(listener);
        }
        return allAdded;
    }

    /**
     * Passes change events from individual documents on to every DocumentListListener of this
     * list.
     */
    DocumentListener listener  = new DocumentListener() {
        public void documentChanged(AnnotatedPluginDocument apd, boolean modelOrAttributeChange) {
            for (DocumentListListener listener : listeners) {
                listener.documentChanged(apd, modelOrAttributeChange);
            }              
        }

    };

    Vector<DocumentListListener> listeners = new Vector<DocumentListListener>();

    public void addDocumentListener(DocumentListListener documentListListener) {
        listeners.add(documentListListener);
    }

    public void removeDocumentListener(DocumentListListener documentListListener) {
        listeners.remove(documentListListener);
    }

    
    /**
     * Routed through addDocument so that the standard List add also keeps the URN index and the
     * duplicate rule.
     */
    @Override
    public boolean add(final AnnotatedDocument annotatedPluginDocument) {
        return addDocument(annotatedPluginDocument);
    }

    @SuppressWarnings({"unchecked"})
    public boolean addAll(Collection collection) {
        List<AnnotatedDocument> documents = new ArrayList<AnnotatedDocument>();
        // Every element is checked before any is added, so one element that is not a document
        // makes the whole call fail with nothing added.
        for(Object o : collection) {
            if(o instanceof AnnotatedDocument) {
                documents.add((AnnotatedDocument) o);
            }
            else {
                throw new IllegalArgumentException("Can only add AnnotatedDocuments");
            }
        }
        return addDocuments(documents);
    }

    public void listChanged(ListEvent<AnnotatedDocument> listChanges) {
        updates.forwardEvent(listChanges);
    }

    /**
     * @param otherList
     * @return true if <code>otherList</code> has the same documents (as determined by their URNs) as this list.
     */
    public boolean sameDocumentsAs(DocumentList otherList) {
        // A null list counts as empty, so it matches only when this list is also empty.
        if(otherList == null) {
            return size() == 0;
        }
        if(otherList.size() != size()) {
            return false;
        }
        // Only the sizes and the sets of URNs are compared. For example, with sizes of 2 and 2,
        // URNs {a, b} here and {a, a} in the other list, the other set is {a}. It does not contain
        // b, so the result is false.
        Set<String> otherURNs = new HashSet<String>();
        for(AnnotatedDocument document : otherList) {
            if(document instanceof AnnotatedDocument) {
                otherURNs.add(((AnnotatedDocument)document).getURNAsText());
            }
        }
        if(!documentsByURN.keySet().containsAll(otherURNs)) { 
            return false;
        }
        if(!otherURNs.containsAll(documentsByURN.keySet())) { 
            return false;
        }
        return true;
    }

    /**
     * This is a linear scan that compares URN objects with equals, rather than a lookup in the
     * text-keyed index.
     */
    public AnnotatedDocument getDocumentByURN(URN urn) {
        for (int i = 0; i < size(); i++) {
            AnnotatedDocument doc = getDocument(i);
            if (doc.getURN().equals(urn)) {
                return doc;
            }
        }
        return null;
    }

    /**
     * get and size take the read lock so they do not run while a write is changing the list.
     */
    @Override
     public AnnotatedDocument get(int index) {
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

    /**
     * Returns null both when the document has no map and when the map lacks the key.
     */
    public Object getProperty(AnnotatedDocument doc, String key) {
        Map<String, Object> map = properties.get(doc.getURN());
        if(map == null) {
            return null;
        }
        return map.get(key);
    }

    public void setProperties(AnnotatedDocument doc, Map<String, Object> props) {
        properties.put(doc.getURN(), props);
    }

    /**
     * Both values are replaced before the listeners fire, so listeners read the new fields and
     * sort field.
     */
    public void setPropertyFields(List<DocumentField> fields, DocumentField sortField) {
        this.searchResultPropertyFields = fields;
        this.defaultSortingField = sortField;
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

    public Map<String, Object> getProperties(AnnotatedDocument doc) {
        Map<String, Object> map = properties.get(doc.getURN());
        // An empty map is reported as null, so callers only need to check for null.
        if(map != null && map.size() == 0) {
            map = null;
        }
        return map;
    }

    /**
     * This lock is separate from the read/write lock and is not taken by any method here; it is
     * only handed out to callers.
     */
    private final Lock readBlockingLock = new ReentrantLock();

    public Lock getReadBlockingLock() {
        return readBlockingLock;
    }

    /**
     * Built under the read lock so that the properties, fields and sort field come from one
     * consistent moment.
     */
    public DocumentPropertyMap getPropertyProviderCopy() {
        getReadWriteLock().readLock().lock();
        try {
            return new DocumentPropertyMap(properties, searchResultPropertyFields, defaultSortingField);
        } finally {
            getReadWriteLock().readLock().unlock();
        }
    }

    private Map<URN, Map<String, Object>> properties = new HashMap<URN, Map<String, Object>>();
    private List<DocumentField> searchResultPropertyFields = Collections.emptyList();
    private DocumentField defaultSortingField;

    public void addDocumentWithProperties(AnnotatedDocument annotatedPluginDocument, Map<String, Object> props) {
        if(props != null) {
            // The properties are copied before the document is added, and they are stored even if
            // the document is then rejected as a duplicate.
            properties.put(annotatedPluginDocument.getURN(), new HashMap<String, Object>(props));
        }
        addDocument(annotatedPluginDocument);
    }


    /**
     * The map for a URN is created on first use. Listeners get documentChanged with false, which
     * marks a property change rather than a change to the document.
     */
    public void setProperty(AnnotatedDocument doc, String propertyName, Object value) {
        Map<String, Object> map = properties.get(doc.getURN());
        if(map == null) {
            map = new HashMap<String, Object>();
            properties.put(doc.getURN(), map);
        }
        map.put(propertyName, value);
        for (DocumentListListener listener : listeners) {
            listener.documentChanged(doc, false);
        }
    }

    public void addDocumentsWithProperties(List<? extends AnnotatedDocument> documents, List<Map<String, Object>> properties) {
        // The properties list is matched to the documents by position, so documents must be at
        // least as long as properties. A null entry leaves that document's existing properties
        // unchanged.
        for (int i = 0; i < properties.size(); i++) {
            Map<String, Object> props = properties.get(i);
            if(props != null) {
                this.properties.put(documents.get(i).getURN(), new HashMap<String, Object>(props));
            }
        }
        addDocuments(documents);
    }
}
