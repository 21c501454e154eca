/*
 * Represents one sequence inside a document as an entry in the assembly tree. An index of -1 means
 * the document itself is the sequence; any other index selects a row of an alignment or a member
 * of a nucleotide sequence list. The name is read once when the entry is built and changes only
 * when refresh is called. getSequence re-reads the document on every call and fails if the index
 * no longer fits. getReferencedSequence turns the entry into the document-plus-index form an
 * alignment row can point at.
 */
package com.nordedex.plugins.alignment.assembly;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentType;

import java.util.List;

/**
 * An entry in the assembly tree representing a sequence in an alignment or (in principle) a sequence in a
 * SequenceListDocument
 *
 */
public class AlignmentSequenceEntry extends AssemblyEntry {

    private final AnnotatedPluginDocument document;
    private final int index;
    private String name;
    private boolean changed = false;

    AlignmentSequenceEntry(AnnotatedPluginDocument document, int sequenceIndex) throws DocumentOperationException {
        super(1);

        this.document = document;
        this.index = sequenceIndex;

        // Reading the name goes through getSequence, so the constructor already throws if the
        // index is beyond the current sequence count.
        this.name = getSequence().getName();
    }

    @Override
    URN getUrn() {
        return document.getURN();
    }

    @Override
    String getName3() {
        return name;
    }

    void refresh() throws DocumentOperationException {
        this.name = getSequence().getName();
    }

    @Override
    boolean isAlignmentOnly() {
        return DocumentType.isAlignmentAndNotSequence(document);
    }

    void markChanged() {
        changed = true;
    }


    @Override
    boolean isChanged() {
        return changed;
    }

    int getIndex() {
        return index;
    }

    public SequenceDocument getSequence() throws DocumentOperationException {
        // -1 is the whole-sequence case: no row lookup, just a cast of the loaded document.
        if(index == -1) {
            return (SequenceDocument)document.getDocument();
        }
        if(DocumentType.isAlignment(document)) {
            SequenceAlignmentDocument alignmentSequenceList = (SequenceAlignmentDocument) document.getDocument();
            // Guards against the alignment having shrunk since the entry was made; for example,
            // index 3 on an alignment with 3 sequences throws instead of reading past the end.
            if(alignmentSequenceList.getNumberOfSequences() <= index) {
                throw new DocumentOperationException("Number of sequences in alignment has changed");
            }
            return  alignmentSequenceList.getSequence(index);
        }else {
            // Anything that is not an alignment is taken to be a sequence list; with assertions
            // disabled, another document type fails at the cast instead.
            assert DocumentType.isSequenceList(document);
            List<NucleotideSequenceDocument> sequenceList = ((SequenceListDocument) document.getDocument()).getNucleotideSequences();
            if(sequenceList.size() <= index) {
                throw new DocumentOperationException("Number of sequences in list has changed");
            }
            return sequenceList.get(index);
        }

    }

    public AnnotatedPluginDocument getDocument() {
        return document;
    }

    SequenceAlignmentDocument.ReferencedSequence getReferencedSequence() {
        // The result depends on the document type. For a sequence list it is the list document and
        // this index. For a pure alignment it is the document that row references, with index -1.
        // Otherwise it is the document itself with -1. Returns null if the alignment is not loaded
        // or the row has no referenced document.
        int index = -1;
        AnnotatedPluginDocument doc = document;
        if (DocumentType.isSequenceList(document)) {
            index = this.index;
        } else if (DocumentType.isAlignmentAndNotSequence(document)) {
            SequenceAlignmentDocument alignmentDocument = (SequenceAlignmentDocument) document.getDocumentOrNull();
            if (alignmentDocument == null) {
                return null;
            }
            doc = alignmentDocument.getReferencedDocument(this.index);
            if (doc == null) {
                return null;
            }
        }
        return new SequenceAlignmentDocument.ReferencedSequence(doc, index);

    }

    @Override
    public boolean equals(Object o) {
        // Two entries on the same document differ when their row indexes differ.
        return super.equals(o) && this.index == ((AlignmentSequenceEntry) o).index;
    }

    @Override
    public int hashCode() {
        // The index is folded into the inherited hash so that rows of one document spread across
        // buckets, in line with equals.
        return 31 * super.hashCode() + index;
    }
}
