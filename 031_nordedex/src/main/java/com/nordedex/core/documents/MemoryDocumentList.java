/*
 * Wraps a Glazed Lists event list of AnnotatedDocument objects and keeps a set of their URN texts
 * so that duplicates can be rejected. Additions and removals take the list's write lock, reads
 * take the read lock, and DocumentListeners are notified after the lock is released. Each document
 * passed to addDocuments is given the shared relay listener, which forwards its change events to
 * the registered DocumentListeners. Separately, it keeps per-URN property maps and a list of
 * search-result property fields with their own change listeners; neither is guarded by the list
 * lock.
 */
package com.nordedex.core.documents;

import ca.odell.glazedlists.BasicEventList;
import ca.odell.glazedlists.EventList;
import ca.odell.glazedlists.TransformedList;
import ca.odell.glazedlists.event.ListEvent;

import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.URN;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.virion.jam.util.SimpleListener;
import org.virion.jam.util.SimpleListenerManager;

/**
 * MemoryDocumentList is a list of documents that is maintained in memory.
 *
 */
public class MemoryDocumentList extends TransformedList implements DocumentList {


  /**
   * Registers itself on a new BasicEventList so that changes to the source reach listChanged.
   */
  public MemoryDocumentList() {
        super(new BasicEventList());
        Logs.logFine(("creating a new memory document last " + this.getClass().getName()));
        source.addListEventListener(this);
  }

  /**
   * Elements already in the given source are not entered into the URN set, so the duplicate check
   * in addDocuments only knows about documents added through this list.
   */
  public MemoryDocumentList(EventList source) {
        super(source);
        Logs.logFine(("2:creating a new memory document last " + this.getClass().getName()));
        source.addListEventListener(this);
    }

    public MemoryDocumentList(AnnotatedDocument document) {
      this();
      addDocument(document);
  }

  /**
   * Every element is cast to AnnotatedDocument by addDocuments, so any other element type fails
   * with a ClassCastException.
   */
  public MemoryDocumentList(List partiallySelectedSequences) {
      this();
      addDocuments(partiallySelectedSequences);
  }



  public MemoryDocumentList(AnnotatedDocument[] documents) {
    this();
    for (AnnotatedDocument doc : documents) {
        addDocument(doc);
    }
  }

  public MemoryDocumentList(AnnotatedPluginDocument[] documents) {
    this();
    for (AnnotatedPluginDocument apd : documents) {
        addDocument((AnnotatedDocument) apd);
    }
  }

  /**
   * Documents can be added to this DocumentList.
   */
  public final boolean isWritable() { return true; }


  /**
   * Get an AnnotatedDocument by index.
   *
   * @param i the index of the document to return.
   *
   * @return the document at index <code>i</code>.
   */
  public AnnotatedDocument getDocument(int i) {
      // Goes through the overridden get, which holds the read lock while it reads.
      return (AnnotatedDocument)this.get(i);
  }

  public boolean addDocument(AnnotatedDocument doc) {
      // Wraps the single document so that it takes the same duplicate check and listener
      // registration as a batch; returns false when its URN is already present.
      List l = new LinkedList();
      l.add(doc);
      return addDocuments(l);
  }

    @Override
    public void clear() {
        // Clears the elements and the URN set together under the write lock, so the set stays in
        // step with the contents. Document listeners are not told about this.
        getReadWriteLock().writeLock().lock();
        try {
            super.clear();
            currentIDnumbers.clear();
        } finally {
            getReadWriteLock().writeLock().unlock();
        }
    }

    @Override
  public boolean remove(Object o) {
      getReadWriteLock().writeLock().lock();
      boolean ret;
      try {
          if(o instanceof AnnotatedDocument) {
              AnnotatedDocument adoc = (AnnotatedDocument)o;
              // Drops the URN text so that a document with the same URN can be added again later.
              currentIDnumbers.remove(adoc.getURNAsText());
          }
          ret = super.remove(o);
      } finally {
          getReadWriteLock().writeLock().unlock();
      }
      // Listeners run after the write lock is released. They are told of the removal whenever the
      // argument is an AnnotatedDocument, whatever ret is.
      if(o instanceof AnnotatedDocument) { //fire listeners
          AnnotatedDocument doc = (AnnotatedDocument)o;
          for(Iterator it = listeners.iterator(); it.hasNext(); ) {
              DocumentListener dl = (DocumentListener)it.next();
              dl.documentRemoved(doc);
          }
      }
      return ret;
  }

    @Override
    public boolean removeAll(Collection c) {
        // Collects the documents while the lock is held so they can be reported once it is
        // released.
        List docs = new ArrayList();
        getReadWriteLock().writeLock().lock();
        boolean result;
        try {
            for(Object o : c) {
                if (o instanceof AnnotatedDocument) {
                    AnnotatedDocument ad = (AnnotatedDocument) o;
                    docs.add(ad);
                    currentIDnumbers.remove(ad.getURNAsText());
                }
            }
            // The whole collection goes to the superclass, including any items that are not
            // documents.
            result = super.removeAll(c);
        } finally {
            getReadWriteLock().writeLock().unlock();
        }

        // Notifies in document-major order: every listener hears about the first document before
        // any listener hears about the second.
        for (AnnotatedDocument doc : (List<AnnotatedDocument>) docs) {
            for (DocumentListener listener : (Vector<DocumentListener>) listeners) {
                listener.documentRemoved(doc);
            }
        }
        return result;
    }



  /**
   * URN texts of documents added through addDocuments. Documents whose URN text is null are never
   * recorded, so they can be added any number of times.
   */
  private Set currentIDnumbers = new HashSet();


  /**
   * Adds a list of documents to this list, skipping documents whose URN is already present.
   *
   * @param sequenceDocuments the documents to add.
   *
   * @return <code>true</code> if the documents were all added properly.
   */
   public boolean addDocuments(List sequenceDocuments) {

       getReadWriteLock().writeLock().lock();
       boolean ret = true;
       try {
           for (Iterator it = sequenceDocuments.iterator(); it.hasNext();) {
               AnnotatedDocument doc = (AnnotatedDocument) it.next();
               String n = doc.getURNAsText();
               // Worked example: with A (URN text "x") already present, adding [A2 with "x", B]
               // skips A2, sets ret to false and still adds B.
               if (n != null && currentIDnumbers.contains(n)) {
                   ret = false;
               } else {
                   // Calls super.add rather than this.add, because the override at add(Object)
                   // routes back into addDocument and would recurse.
                   boolean rel = super.add(doc);
                   if (rel) {
                       if (n != null)
                           currentIDnumbers.add(n);
                   } else {
                       ret = false;
                   }
               }
           }
       } finally {
           getReadWriteLock().writeLock().unlock();
       }
       // Runs after the lock is released. Every document in the argument gets the relay listener,
       // including ones that were skipped as duplicates.
       Iterator it = sequenceDocuments.iterator();
       while (it.hasNext()) {
           AnnotatedDocument doc = (AnnotatedDocument) it.next();
           doc.addWeakReferenceDocumentListener(listener);
       }
      return ret;
  }



    /**
     * Relays documentChanged from a single document to every registered listener, in the order
     * they were registered. documentRemoved throws instead, because removals are reported by the
     * list's own remove methods.
     */
    public DocumentListener listener = new DocumentListener() {
       public void documentChanged(AnnotatedDocument doc, boolean r, boolean b, boolean s) {
           Iterator iterator = listeners.iterator();
           while (iterator.hasNext()) {
               DocumentListener dl = (DocumentListener)iterator.next();
           dl.documentChanged(doc, r, b,s);
       }
       }
       public void documentRemoved(AnnotatedDocument doc) {
           throw new RuntimeException("a document shouldnt fire documentRemoved");
       }
    };




    /**
     * Registered DocumentListeners; they are told about removals, property changes and relayed
     * document changes.
     */
    public Vector listeners = new Vector();

  public void addDocumentListener(DocumentListener dl) {
       listeners.add(dl);
  }

    public void removeDocumentListener(DocumentListener dl) {
            listeners.remove(dl);
    }



    //currently have to override all these methods so that it uses the currentIdnumbers do a weak listen
        //on the document
    @Override
    public boolean add(Object o) {
        // Documents go through the duplicate-checking path; any other object throws
        // IllegalArgumentException.
        if (o instanceof AnnotatedDocument) {
            return addDocument((AnnotatedDocument) o);
        } else {
            throw new IllegalArgumentException();
        }
    }

    @Override
    public boolean addAll(Collection c) {
        getReadWriteLock().writeLock().lock();
        try {
            return super.addAll(c);
        } finally {
            getReadWriteLock().writeLock().unlock();
        }
    }


    //now fire the listeners
  public void listChanged(ListEvent listChanges) {
      // Forwards the source's changes through updates, which is how ListEventListeners registered
      // on this list see them.
      Logs.logFine("list changed in memory document list name =" + this.getClass().getName() + " size=" + size());
     updates.forwardEvent(listChanges);
     Logs.logFine("2:list changed in memory document list " + size());
 }

  /**
   * This function compares the documents in the DocumentList to determine if the
   * DocumentList represents the same objects as this one.  Order is not important
   * to this comparison.  This function should be fast to run.  The current
   * implementation relies on the list using some unique documents ids.
   */
  public boolean sameDocumentsAs(DocumentList documentList) {
    // A null list counts as matching only when this list is empty.
    if (documentList == null) {
      return size() == 0;
    }
    // Comparing sizes first skips building the set in the common mismatch case.
    if (documentList.size() != size()) {
      return false;
    }

    // Compares URN-text sets in both directions, ignoring order. For example, [A,B] against [B,A]
    // gives equal sets and returns true. Elements of the other list that are not documents are
    // left out of its set.
    Set otherIdNumbers = new HashSet();
    for(Object o : documentList) {
      if(o instanceof AnnotatedDocument) {
          AnnotatedDocument doc = (AnnotatedDocument)o;
          otherIdNumbers.add(doc.getURNAsText());
      }
    }
    if(!currentIDnumbers.containsAll(otherIdNumbers)) {
        return false;
    }
    if(!otherIdNumbers.containsAll(currentIDnumbers)) {
        return false;
    }
    return true;
  }

  public AnnotatedDocument getDocumentByURN(URN urn) {
    // Linear scan using URN equality; returns null when nothing matches.
    for (int i = 0; i < size(); i++) {
      AnnotatedDocument document = getDocument(i);
      if (document.getURN().equals(urn)) {
        return document;
      }
    }
    return null;
  }

  /**
   * Returns the annotated document at position 'i', holding the read lock while it is retrieved.
   *
   * @param i index in the list to retrieve the documents
   *
   * @return Document at position 'i'
   */
  @Override
  public AnnotatedDocument get(int i) {
      getReadWriteLock().readLock().lock();
      try {
          return (AnnotatedDocument)super.get(i);
      } finally {
          getReadWriteLock().readLock().unlock();
      }
  }

  /**
   * Returns the number of AnnotatedDocument objects currently in the list
   */
  @Override
  public int size() {
      getReadWriteLock().readLock().lock();
      try  {
          return super.size();
      } finally {
          getReadWriteLock().readLock().unlock();
      }
  }



  public Object getProperty(AnnotatedDocument document, String propertyKey) {
    // Properties are keyed by URN, not by membership in the list, so they remain after a document
    // is removed.
    Map map = (Map)properties.get(document.getURN());
    if (map == null) {
        return null;
    }
    return map.get(propertyKey);
  }

  public void setProperties(AnnotatedDocument doc, Map propertyMap) {
      properties.put(doc.getURN(),propertyMap);
  }

  public void setPropertyFields(List propertyFields, DocumentField defaultField) {
      this.searchResultPropertyFields = propertyFields;
      this.defaultSortingField = defaultField;
      searchResultPropertyFieldsListeners.fire();
  }

    public List getSearchResultPropertyFields() {
        return searchResultPropertyFields;
    }

    public DocumentField getDefaultSortingField() {
        return defaultSortingField;
    }

    public SimpleListenerManager searchResultPropertyFieldsListeners = new SimpleListenerManager();


    public void addPropertyFieldsChangedListener(SimpleListener listener) {
        searchResultPropertyFieldsListeners.add(listener);
    }

    public void removePropertyFieldsChangedListener(SimpleListener listener) {
        searchResultPropertyFieldsListeners.remove(listener);
    }

    public Map getProperties(AnnotatedDocument document) {
        Map map = (Map)properties.get(document.getURN());
        // An empty map is reported as null, the same as having no map at all.
        if (map != null && map.size() == 0) {
            return null;
        }
        return map;
    }

    private Map properties = new HashMap();
    private List searchResultPropertyFields = Collections.EMPTY_LIST;
    private DocumentField defaultSortingField;

     /**
      * A null map leaves any earlier map for that URN in place. The map is stored even if
      * addDocument then rejects the document as a duplicate.
      */
     public void addDocumentWithProperties(AnnotatedDocument doc, Map propertyMap) {
         if(propertyMap != null) {
            properties.put(doc.getURN(),propertyMap);
         }
         addDocument(doc);
    }

     public void setProperty(AnnotatedDocument doc, String key, Object value) {
         // Creates the map on first use. Listeners are then told of the change with the flags
         // false, false, true.
         Map pMap = (Map)properties.get(doc.getURN());
         if(pMap == null) {
            pMap = new HashMap();
            properties.put(doc.getURN(),pMap);
        }
        pMap.put(key,value);
         Iterator iterator = listeners.iterator();
         while (iterator.hasNext()) {
         DocumentListener dl = (DocumentListener)iterator.next();
         dl.documentChanged(doc, false, false,true);
         }
     }

    public void addDocumentsWithProperties(List docs, List propertyMaps) {
        // Entry i of propertyMaps pairs with entry i of docs. The loop follows propertyMaps'
        // length, so docs must be at least as long; any extra docs are added without properties.
        for(int i = 0; i < propertyMaps.size(); i++) {
            Map propertyMap = (Map)propertyMaps.get(i);
            if(propertyMap != null) {
                properties.put(((AnnotatedDocument)docs.get(i)).getURN(),propertyMap);
            }
        }
        addDocuments(docs);
    }
 }
