/*
 * Wraps an annotated document whose content must be a nucleotide sequence and serves it as a
 * SequenceSource. The constructor checks the type once and keeps both the wrapper and the
 * unwrapped sequence document. Every read after that is passed straight to the sequence document,
 * apart from getAnnotatedDocument.
 */
package com.nordedex.plugins.primerDesign;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.ArrayList;
import java.util.List;

/**
 * Sequence source backed by a single nucleotide sequence document.
 */
public final class SequenceDocumentAdapter implements SequenceSource {
    private AnnotatedPluginDocument annotatedDocument;
    private NucleotideSequenceDocument nucleotideDocument;

    public SequenceDocumentAdapter(AnnotatedPluginDocument annotatedDocument) throws DocumentOperationException {
        PluginDocument pluginDocument = annotatedDocument.getDocument();
        // Rejects any other document type before a field is set, so no adapter exists with a
        // non-nucleotide document.
        if(!(pluginDocument instanceof NucleotideSequenceDocument)) {
            throw new IllegalArgumentException("You must construct this with a single NucleotideSequenceDocument. You provided a " + pluginDocument.getClass());
        }

        this.annotatedDocument = annotatedDocument;
        // The cast cannot fail here because the check above has already accepted the document's
        // type.
        this.nucleotideDocument = (NucleotideSequenceDocument) annotatedDocument.getDocument();
    }

    @Override
    public AnnotatedPluginDocument getAnnotatedDocument() {
        return annotatedDocument;
    }

    @Override
    public String getSequenceString() {
        return nucleotideDocument.getSequenceString();
    }

    @Override
    public int getSequenceLength() {
        return nucleotideDocument.getSequenceLength();
    }

    @Override
    public CharSequence getCharSequence() {
        return nucleotideDocument.getCharSequence();
    }

    @Override
    public String getName() {
        return nucleotideDocument.getName();
    }

    @Override
    public List<SequenceAnnotation> getAnnotations() {
        // A fresh ArrayList is built on each call, so callers get their own list of both sequence
        // and track annotations and can change it without touching the document.
        List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>();
        for(SequenceAnnotation annotation : SequenceUtilities.getSequenceAndTrackAnnotations(nucleotideDocument)) {
            annotations.add(annotation);
        }
        return annotations;
    }

    @Override
    public NucleotideSequenceDocument getNucleotideDocument() {
        return nucleotideDocument;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SequenceDocumentAdapter that = (SequenceDocumentAdapter) o;

        // The double negation is true when both annotated documents are null or when they are
        // equal; the nucleotide document is not compared, because it is taken from the annotated
        // one.
        return !(annotatedDocument != null ? !annotatedDocument.equals(that.annotatedDocument) : that.annotatedDocument != null);
    }

    @Override
    public int hashCode() {
        // Null fields count as 0, and the two field hashes are combined with the usual 31
        // multiplier.
        int result = annotatedDocument != null ? annotatedDocument.hashCode() : 0;
        result = 31 * result + (nucleotideDocument != null ? nucleotideDocument.hashCode() : 0);
        return result;
    }
}
