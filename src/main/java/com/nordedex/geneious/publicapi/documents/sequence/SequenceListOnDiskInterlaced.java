/*
 * Presents two on-disk sequence lists of equal length as one list that alternates between them, so
 * each pair stays adjacent without copying either list. Reads, caching and locking are forwarded
 * to both lists, while the combined summary is built once at construction and kept. The XML form
 * nests each list under its own named child so the XML constructor can rebuild both and recompute
 * the summary.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

import java.io.IOException;

import jebl.util.ProgressListener;

import org.jdom.Element;

/**
 * Two on-disk lists of the same size read alternately, as pairs: element 2i is element i of the first
 * list and element 2i+1 is element i of the second. Used for paired reads without copying them.
 */
class SequenceListOnDiskInterlaced<T extends SequenceDocument> extends SequenceListOnDisk<T> {

    private static final String FIRST_LIST = "list1";
    private static final String SECOND_LIST = "list2";

    private final SequenceListOnDisk<T> list1;
    private final SequenceListOnDisk<T> list2;
    private final SequenceListSummary summary;

    SequenceListOnDiskInterlaced(SequenceListOnDisk<T> list1, SequenceListOnDisk<T> list2) throws IOException {
        // Equal sizes are required because get maps each index to the same position in one of the
        // two lists, so every element of the first list needs a partner at that position in the
        // second.
        if (list1.size() != list2.size()) {
            throw new IOException("Lists to interlace differ in size: " + list1.size() + " and " + list2.size());
        }
        this.list1 = list1;
        this.list2 = list2;
        this.summary = new SequenceListSummary(list1.getSummary(), list2.getSummary());
    }

    @SuppressWarnings("unchecked")
    SequenceListOnDiskInterlaced(Element element) throws XMLSerializationException {
        this.list1 = SequenceListOnDisk.fromXml(element.getChild(FIRST_LIST));
        this.list2 = SequenceListOnDisk.fromXml(element.getChild(SECOND_LIST));
        // A null from fromXml for either child is reported here as a serialization error rather
        // than being stored.
        if (list1 == null || list2 == null) {
            throw new XMLSerializationException("Interlaced sequence list is missing a list");
        }
        try {
            // The IOException from summarizing is rewrapped because this constructor may throw
            // only XMLSerializationException.
            this.summary = new SequenceListSummary(list1.getSummary(), list2.getSummary());
        } catch (IOException e) {
            throw new XMLSerializationException("Could not summarize interlaced sequence list: " + e.getMessage(), e);
        }
    }

    @Override
    public Element toXML(String elementName) {
        Element element = new Element(elementName);
        element.setAttribute("interlaced", "true");
        element.addContent(list1.toXML(FIRST_LIST));
        element.addContent(list2.toXML(SECOND_LIST));
        return element;
    }

    @Override
    public T get(int index) {
        // Even indices come from the first list and odd ones from the second, at half the index:
        // index 5 gives 5 % 2 = 1 and 5 / 2 = 2, so element 2 of the second list.
        return (index % 2 == 0 ? list1 : list2).get(index / 2);
    }

    @Override
    public int size() {
        return list1.size() + list2.size();
    }

    public SequenceListSummary getSummary() {
        return summary;
    }

    @Override
    public void cacheSequencesInMemory(ProgressListener progressListener) throws DocumentOperationException {
        list1.cacheSequencesInMemory(progressListener);
        list2.cacheSequencesInMemory(progressListener);
    }

    @Override
    public void invokeWhileHoldingLock(final Runnable runnable) {
        // Nesting the runnables makes the caller's runnable run while both locks are held, with
        // the first list's lock always taken before the second's.
        list1.invokeWhileHoldingLock(new Runnable() {
            public void run() {
                list2.invokeWhileHoldingLock(runnable);
            }
        });
    }
}
