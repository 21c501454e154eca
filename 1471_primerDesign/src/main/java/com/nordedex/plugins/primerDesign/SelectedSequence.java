/*
 * Presents one sequence from a multi-sequence selection as a PrimerSequence. The constructor looks
 * up the chosen sequence once and keeps it as a nucleotide document. The sequence, name and
 * annotation accessors read from that document, while the containing document is fetched from the
 * selection by the stored index. Two instances are equal when they share the same selection and
 * index.
 */
package com.nordedex.plugins.primerDesign;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.plugin.SequenceSelectionWithDocuments;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.ArrayList;
import java.util.List;

public class SelectedSequence implements PrimerSequence {
    protected SequenceSelectionWithDocuments selection;
    protected int index;
    protected NucleotideSequenceDocument document;

    public SelectedSequence(SequenceSelectionWithDocuments selection, int selectedIndex) {
        this.selection = selection;
        this.index = selectedIndex;
        // The cast fails with a ClassCastException if the sequence at this index is not a
        // nucleotide document, so callers must pass nucleotide selections only.
        document = (NucleotideSequenceDocument) selection.getSequences().get(selectedIndex);
    }

    public AnnotatedPluginDocument getContainingDocument() {
        return selection.getContainingDocument(index);
    }

    public String getSequenceString() {
        return document.getSequenceString();
    }

    public int getSequenceLength() {
        return document.getSequenceLength();
    }

    public CharSequence getCharSequence() {
        return document.getCharSequence();
    }

    public String getDocumentName() {
        return document.getName();
    }

    public List<SequenceAnnotation> getAnnotations() {
        // A fresh list holds both sequence and track annotations, so callers can change it without
        // touching the document.
        List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>();
        for(SequenceAnnotation annotation : SequenceUtilities.getSequenceAndTrackAnnotations(document)) {
            annotations.add(annotation);
        }
        return annotations;
    }

    public NucleotideSequenceDocument getDocument() {
        return document;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        SelectedSequence that = (SelectedSequence) o;

        // Two null selections count as equal here.
        if (selection != null ? !selection.equals(that.selection) : that.selection != null) {
            return false;
        }
        if (index != that.index) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        int result = selection.getSequenceSelection().hashCode() * 11003;
        result += 563 * selection.getDocuments().hashCode();
        // The index adds only its remainder modulo 23, so indices 3 and 26 both add 3.
        result += index % 23;
        return result;
    }
}
