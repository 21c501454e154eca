package com.nordedex.plugins.cloning.restrictionanalysis.viewers;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.plugin.AssemblerInput;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

/**
 * Summarises a document selection from field values alone, and only loads the full sequences when
 * asked, so the limits can be checked before anything heavy is read.
 */
public final class SequenceDocumentLoader {

    //This is the maximum number of sequences we will attempt to get from a sequence list document
    private static final int MAX_SEQUENCE_COUNT = 50;

    // The maximum number of sites that can be viewed simultaneously.
    static final int MAX_SITE_COUNT = 1000;

    //This is the maximum size of the longest sequence in the document set that we will attempt to load
    private static final int MAX_SEQUENCE_LENGTH = 1020000;

    private final AnnotatedPluginDocument[] documents;

    private SequenceDocument[] loadedDocuments = null;
    private final long totalSequenceCount;
    private final int maxSequenceLength;
    private int siteCount = 0;
    private boolean lengthUnknown = false;

    public SequenceDocumentLoader(AnnotatedPluginDocument[] documents) {
        this.documents = documents;
        long count = 0;
        int maxLength = 0;
        for (AnnotatedPluginDocument doc : documents) {
            // Single sequences add one to the count; a sequence list adds its nucleotide sequence
            // count, while its length comes from the maximum-length field.
            if (SequenceDocument.class.isAssignableFrom(doc.getDocumentClass())) {
                Object lengthObject = doc.getFieldValue(DocumentField.SEQUENCE_LENGTH);
                if (lengthObject == null) {
                    // A missing length stops the scan, and isWithinLimits then reports false
                    // whatever the count and longest length so far.
                    lengthUnknown = true;
                    break;
                }
                try {
                    maxLength = Math.max(maxLength, Integer.parseInt(lengthObject.toString()));
                    count++;
                } catch (NumberFormatException e) {
                    // A non-numeric length is handled like a missing one when assertions are off;
                    // with assertions on, it throws instead.
                    assert false : e;
                    lengthUnknown = true;
                    break;
                }
            } else if (SequenceListDocument.class.isAssignableFrom(doc.getDocumentClass())) {
                Object lengthObject = doc.getFieldValue(DocumentField.MAXIMUM_SEQUENCE_LENGTH);
                if (lengthObject == null) {
                    lengthUnknown = true;
                    break;
                }
                try {
                    maxLength = Math.max(maxLength, Integer.parseInt(lengthObject.toString()));
                    count += AssemblerInput.getNumberOfNucleotideSequences(doc);
                } catch (NumberFormatException e) {
                    assert false : e;
                    lengthUnknown = true;
                    break;
                }
            }
            // Once one sequence is too long the result cannot be within limits, so the remaining
            // documents are not examined and the count stays partial.
            if (maxLength > MAX_SEQUENCE_LENGTH) {
                break;
            }
        }
        totalSequenceCount = count;
        maxSequenceLength = maxLength;
    }


    /**
     * Returns loaded documents.  If necessary, the documents are loaded synchronously.
     * @return Sequence Documents.
     */
    public synchronized SequenceDocument[] getDocuments2() {
        // Loading can read every sequence from disk, so it is refused on the Swing thread rather
        // than blocking the UI.
        if (SwingUtilities.isEventDispatchThread()) {
            throw new IllegalStateException("Cannot call getDocuments() on swing thread");
        }
        if (loadedDocuments != null) {
            return loadedDocuments;
        }
        loadDocuments();
        assert loadedDocuments != null;
        return loadedDocuments;
    }

    /**
     * Loads the sequence document if it is the only one
     * @return true if the document was loaded, false if we can't be sure.
     */
    public boolean loadIfSingleSequence() {
        // Only a lone plain sequence is loaded here; lists and multi-document selections return
        // false without loading, leaving isLoaded unchanged.
        if (documents.length == 1 && SequenceDocument.class.isAssignableFrom(documents[0].getDocumentClass())) {
            loadDocuments();
            return true;
        }
        return false;
    }

    private synchronized void loadDocuments() {
        List<SequenceDocument> sequenceDocuments = new ArrayList<SequenceDocument>();
        // Reset so that calling this again recounts the sites rather than adding to the old total.
        siteCount = 0;
        for (AnnotatedPluginDocument doc : documents) {
            if (SequenceDocument.class.isAssignableFrom(doc.getDocumentClass())) {
                SequenceDocument document = (SequenceDocument)doc.getDocumentOrCrash();
                // A null document is left out of both the loaded array and the site count.
                if (document != null) {
                    sequenceDocuments.add(document);
                    siteCount += SequenceUtilities.getAnnotationsOfType(document, "restriction site", false).size();
                }
            } else if (SequenceListDocument.class.isAssignableFrom(doc.getDocumentClass())) {
                SequenceListDocument list = (SequenceListDocument)doc.getDocumentOrCrash();
                List<SequenceDocument> allSequences = new ArrayList<SequenceDocument>();
                allSequences.addAll(list.getAminoAcidSequences());
                allSequences.addAll(list.getNucleotideSequences());
                for (SequenceDocument sequenceDocument : allSequences) {
                    siteCount += SequenceUtilities.getAnnotationsOfType(sequenceDocument, "restriction site",
                            false).size();
                }
                // The array holds nucleotide sequences before amino acid ones, although the site
                // count visits them in the opposite order; the order only matters to the array.
                sequenceDocuments.addAll(list.getNucleotideSequences());
                sequenceDocuments.addAll(list.getAminoAcidSequences());
            }
        }
        loadedDocuments = sequenceDocuments.toArray(new SequenceDocument[0]);
    }

    /**
     *
     * @return true if the documents are loaded.
     */
    public synchronized boolean isLoaded() {
        return loadedDocuments != null;
    }

    /**
     * @return true if the selected documents are within the length and sequence count limits and all lengths are known.
     */
    public synchronized boolean isWithinLimits() {
        return maxSequenceLength <= MAX_SEQUENCE_LENGTH &&
                totalSequenceCount <= MAX_SEQUENCE_COUNT &&
                !lengthUnknown;
    }

    /**
     * Identify if the loaded documents contain anything that can be usefully displayed by this plugin
     * @return true if the documents can be viewed
     */
    public synchronized boolean isViewable() {
        // Calling this before loading is a programming error; it asserts, and returns false when
        // assertions are off.
        if (loadedDocuments == null) {
            assert false : "Documents must be loaded first before checking viewable";
            return false;
        }
        // Viewable needs at least one sequence and between 1 and MAX_SITE_COUNT restriction sites,
        // e.g. 1000 sites passes and 1001 does not.
        return loadedDocuments.length > 0 && siteCount > 0 && siteCount <= MAX_SITE_COUNT;
    }

    /**
     * Stays 0 until a load has run.
     */
    public int getSiteCount() {
        return siteCount;
    }
}
