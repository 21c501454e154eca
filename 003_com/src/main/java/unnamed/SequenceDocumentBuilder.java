/*
 * Turns groups of extracted sequences into annotated documents and, when linking is enabled,
 * attaches them as reference sequences of rows in an alignment. Each addSequences call either
 * wraps every sequence on its own or merges the group into one document that gets the builder's
 * name. It then sorts each resulting document into one of two pools: referenced documents, which
 * back alignment rows, and extra documents, which do not. Both pools grow across calls, so callers
 * add every group first and read the pools afterwards. Reading the referenced pool notifies the
 * change listener if any row was relinked.
 */
package unnamed;

import com.nordedex.geneious.common.Maps;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.plugins.sequenceviewer.SequenceViewer2;
import com.nordedex.plugins.sequenceviewer.extraction.ExtractionUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jebl.evolution.sequences.SequenceType;

import org.virion.jam.util.SimpleListener;

class SequenceDocumentBuilder {
    private final SimpleListener changeListener;
    private final boolean linkReferences;
    private final SequenceAlignmentDocument alignment;

    /**
     * Documents not used as references, in insertion order; the set form means a document added
     * again in a later call is not listed twice.
     */
    private final Set<AnnotatedPluginDocument> extraDocuments = new LinkedHashSet<AnnotatedPluginDocument>();
    /**
     * Copies made for linking; once a document is here, later calls reuse it rather than copying
     * again, and it is kept out of extraDocuments.
     */
    private final List<AnnotatedPluginDocument> referencedDocuments = new ArrayList<AnnotatedPluginDocument>();
    /**
     * Set only inside the linking loop, and with the second constructor linking is off, so the
     * null listener there is never called.
     */
    private boolean changed = false;
    private final String name;
    private final boolean perSequence;

    /**
     * Identifies one extracted sequence: the alignment row it came from (index), the extracted
     * range and the row's characters.
     */
    static class SequenceKey {
        private int index;
        private final Interval interval;
        private final CharSequence label;

        SequenceKey(int index, Interval interval, CharSequence label) {
            this.index = index;
            this.interval = interval;
            this.label = label;
        }

        /**
         * Decides through ExtractionUtils whether the interval and label allow this sequence to be
         * linked; invalid keys still get a document but no reference.
         */
        boolean isValid() {
            return ExtractionUtils.isGapOutside(interval, label);
        }

        /**
         * A negative index, a missing alignment or a row that already has a reference all block
         * linking, which also keeps setReferencedSequence from being reached with a null
         * alignment.
         */
        boolean isUnreferenced(SequenceAlignmentDocument alignment) {
            return index >= 0 && alignment != null && alignment.getReferencedDocument(index) == null;
        }
    }

    SequenceDocumentBuilder(SimpleListener changeListener, SequenceAlignmentDocument alignment, boolean linkReferences, String name) {
        this.alignment = alignment;
        this.changeListener = changeListener;
        this.linkReferences = linkReferences;
        this.name = name;
        this.perSequence = false;
    }

    /**
     * Builder for plain extraction with no alignment, listener or linking; only this form can set
     * perSequence.
     */
    SequenceDocumentBuilder(String name, boolean perSequence) {
        this.perSequence = perSequence;
        this.alignment = null;
        this.changeListener = null;
        this.linkReferences = false;
        this.name = name;
    }

    void addSequences(Map<SequenceKey, SequenceDocument> sequences) {
        if(sequences.isEmpty()) {
            return;
        }

        Map<PluginDocument, AnnotatedPluginDocument> documents;
        // A single sequence is merged even when perSequence is set, so one input gives one
        // document either way.
        if(perSequence && sequences.size() > 1) {
            documents = new HashMap<PluginDocument, AnnotatedPluginDocument>();
            for (SequenceDocument sequence : sequences.values()) {
                documents.put(sequence, DocumentUtilities.createAnnotatedPluginDocument(sequence));
            }
        } else {
            PluginDocument document = mergeDocuments(sequences);
            AnnotatedPluginDocument annotatedPluginDocument = annotate(document);
            // Keeps the merged document's generated name as its description before the shared name
            // overwrites it.
            if (sequences.size() > 1) {
                annotatedPluginDocument.setFieldValue(DocumentField.DESCRIPTION_FIELD, annotatedPluginDocument.getName());
            }
            annotatedPluginDocument.setName(name);
            documents = Maps.sortedMap(Maps.p(document, annotatedPluginDocument));
        }

        int sequenceIndex = 0;
        boolean done = false;
        if(linkReferences) {
            for (Map.Entry<SequenceKey, SequenceDocument> entry : sequences.entrySet()) {
                SequenceKey sequenceKey = entry.getKey();
                if(sequenceKey.isValid() && sequenceKey.isUnreferenced(alignment)) {
                    SequenceDocument sequence = entry.getValue();
                    AnnotatedPluginDocument annotatedPluginDocument = documents.get(pickDocument(documents, sequence));

                    // A single-sequence document is referenced as a whole (-1); otherwise the
                    // entry's position in the map is used, counted over skipped entries too, so
                    // with three entries where only the third is linked, it gets index 2.
                    int referenceSequenceIndex = sequences.size() == 1 ? -1 : sequenceIndex;
                    // only the first linked entry may replace its document with a copy
                    if(!done) {
                        // On the first linked entry, the document is replaced by a copy, and that
                        // copy is written back into the map so the final loop sees the copy
                        // instead of the original.
                        if(!referencedDocuments.contains(annotatedPluginDocument)) {
                            annotatedPluginDocument = copyDocument(annotatedPluginDocument);
                            documents.put(pickDocument(documents, sequence), annotatedPluginDocument);
                            referencedDocuments.add(annotatedPluginDocument);
                        }
                        done = true;
                    }
                    SequenceAlignmentDocument.ReferencedSequence referencedSequence = new SequenceAlignmentDocument.ReferencedSequence(
                            annotatedPluginDocument, referenceSequenceIndex);
                    alignment.setReferencedSequence(sequenceKey.index, referencedSequence);
                    changed = true;
                }
                sequenceIndex++;
            }
        }

        // Whatever was not taken as a reference, including documents built when linking is off,
        // ends up as an extra document.
        for (AnnotatedPluginDocument document : (Collection<AnnotatedPluginDocument>) documents.values()) {
            if(!referencedDocuments.contains(document)) {
                extraDocuments.add(document);
            }
        }
    }

    private PluginDocument pickDocument(Map<PluginDocument, AnnotatedPluginDocument> documents, SequenceDocument sequence) {
        // With merged output the map holds exactly one key, so the first key is the document every
        // sequence belongs to.
        return perSequence? sequence : documents.keySet().iterator().next();
    }

    List<AnnotatedPluginDocument> getExtraDocuments() {
        return new ArrayList<AnnotatedPluginDocument>(extraDocuments);
    }

    List<AnnotatedPluginDocument> getReferencedDocuments() {
        // The notice fires on every read once a link has been made, because changed is never
        // reset.
        if(changed) {
            changeListener.objectChanged();
        }
        return referencedDocuments;
    }

    private static PluginDocument mergeDocuments(Map<SequenceKey, SequenceDocument> sequences) {
        PluginDocument document;
        // A lone sequence is used as it is, so no list document is built around it.
        if (sequences.size() == 1) {
            document = firstEntry(sequences).getValue();
        } else {
            document = combineSequences(sequences);
        }
        return document;
    }

    protected AnnotatedPluginDocument annotate(PluginDocument document) {
        return DocumentUtilities.createAnnotatedPluginDocument(document);
    }

    protected AnnotatedPluginDocument copyDocument(AnnotatedPluginDocument document) {
        return SequenceViewer2.copyDocument(document, false);
    }

    private static Map.Entry<SequenceKey, SequenceDocument> firstEntry(Map<SequenceKey, SequenceDocument> sequences) {
        return sequences.entrySet().iterator().next();
    }

    private static DefaultSequenceListDocument combineSequences(Map<SequenceKey, SequenceDocument> sequences) {
        // The first sequence decides the list type, and every other sequence is cast to that same
        // type.
        if (SequenceUtilities.getSequenceType(firstEntry(sequences).getValue()) == SequenceType.NUCLEOTIDE) {
            List<NucleotideSequenceDocument> nucs = new ArrayList<NucleotideSequenceDocument>();
            for (SequenceDocument sequenceDocument: sequences.values()) {
                nucs.add((NucleotideSequenceDocument)sequenceDocument);
            }
            return DefaultSequenceListDocument.forNucleotideSequences(nucs);
        } else {
            List<AminoAcidSequenceDocument> aminos = new ArrayList<AminoAcidSequenceDocument>();
            for (SequenceDocument sequenceDocument: sequences.values()) {
                aminos.add((AminoAcidSequenceDocument)sequenceDocument);
            }
            return DefaultSequenceListDocument.forAminoAcidSequences(aminos);
        }
    }
}
