/*
 * Represents one item a batch rename can change: a whole document, one sequence inside a sequence
 * list, or one row inside an alignment. Each implementation reads the current value through a
 * RenameField and applies a new name. Each rename returns a list of documents that belong to the
 * change. DocumentTarget writes through the RenameField. SequenceTarget and AlignmentTarget change
 * the sequence name directly. getTarget returns the same object that getValue reads from, which is
 * the document for DocumentTarget and the sequence for the other two.
 */
package com.nordedex.plugins.batchRename;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.Renamable;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.ExtendedEditableSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.ImmutableSequence;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.documents.types.PhylogenyDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.plugins.batchRename.renamefield.RenameField;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public interface RenameTarget {
    /**
     * Applies newName and returns the documents involved in the change. Depending on the
     * implementation, the list may include the renamed document and the alignment or tree that
     * references it.
     */
    List<AnnotatedPluginDocument> rename(String newName, RenameField renameField) throws DocumentOperationException;
    /**
     * @param renameField The field to read from the target
     * @return The current value
     */
    String getValue(RenameField renameField) throws DocumentOperationException;
    /**
     * Returns the object the rename acts on: the document itself, or the single sequence for
     * per-sequence targets.
     */
    Object getTarget();

    /**
     * Renames a whole document by writing the new value into the given RenameField and then saving
     * the document.
     */
    static class DocumentTarget implements RenameTarget {
        private final AnnotatedPluginDocument document;
        private final boolean isPhylogeny;
        private final AnnotatedPluginDocument treeDocument;

        DocumentTarget(AnnotatedPluginDocument document) {
            this.document = document;
            this.isPhylogeny = false;
            treeDocument = null;
        }

        /**
         * treeDocument is the alignment or tree that references this document. isPhylogeny is true
         * only when treeDocument is non-null and its document class is a PhylogenyDocument.
         */
        DocumentTarget(AnnotatedPluginDocument document, AnnotatedPluginDocument treeDocument) {
            this.document = document;
            this.isPhylogeny = (treeDocument != null && PhylogenyDocument.class.isAssignableFrom(treeDocument.getDocumentClass()));
            this.treeDocument = treeDocument;
        }

        @Override
        public List<AnnotatedPluginDocument> rename(String newName, RenameField renameField) {
            // The value is set first and then saved, so the saved document holds the new name. The
            // result is a singleton list of the referencing document when one was given, and an
            // empty list otherwise.
            renameField.setValue(document, newName);
            document.save();
            return treeDocument == null ? Collections.<AnnotatedPluginDocument>emptyList() : Collections.singletonList(treeDocument);
        }

        @Override
        public String getValue(RenameField renameField) throws DocumentOperationException {
            return renameField.getValue(document);
        }

        @Override
        public Object getTarget() {
            return document;
        }
    }

    /**
     * Renames one sequence inside a sequence list, either on its own or as a document referenced
     * by an alignment or tree.
     */
    static class SequenceTarget implements RenameTarget {

        private final AnnotatedPluginDocument document;
        private final SequenceDocument sequence;
        private final boolean isPhylogeny;
        private final AnnotatedPluginDocument treeDocument;
        private int index;

        SequenceTarget(AnnotatedPluginDocument document, SequenceDocument.Alphabet alphabet, int index) throws DocumentOperationException {
            this(document, alphabet, index, null);
        }

        SequenceTarget(AnnotatedPluginDocument document, SequenceDocument.Alphabet alphabet, int index, AnnotatedPluginDocument treeDocument) throws DocumentOperationException {
            this.document = document;
            this.isPhylogeny = (treeDocument != null && PhylogenyDocument.class.isAssignableFrom(treeDocument.getDocumentClass()));
            this.treeDocument = treeDocument;
            // The document's content must be a SequenceListDocument, or the cast throws
            // ClassCastException.
            SequenceListDocument list = (SequenceListDocument)document.getDocument();
            // Any alphabet other than NUCLEOTIDE selects the amino acid list. So index counts from
            // 0 within that alphabet's list, not within the combined list, and an index out of
            // range throws IndexOutOfBoundsException.
            List<? extends SequenceDocument> sequences = alphabet == SequenceDocument.Alphabet.NUCLEOTIDE ? list.getNucleotideSequences() : list.getAminoAcidSequences();
            this.sequence = (SequenceDocument)sequences.get(index);
            this.index = index;
        }

        @Override
        public List<AnnotatedPluginDocument> rename(String newName, RenameField renameField) throws DocumentOperationException {
            // A Renamable sequence is renamed in place. Otherwise an immutable sequence in an
            // editable list is swapped for a renamed copy at the same index. Any other case throws
            // DocumentOperationException.
            if (sequence instanceof Renamable) {
                ((Renamable)sequence).setName(newName);
            }
            else {
                PluginDocument originalPluginDocument = document.getDocument();
                if (sequence instanceof ImmutableSequence && originalPluginDocument instanceof ExtendedEditableSequenceListDocument) {
                    ImmutableSequence copyWithNewName = ((ImmutableSequence)sequence).createCopyWithNewName(newName);
                    ExtendedEditableSequenceListDocument list = (ExtendedEditableSequenceListDocument)originalPluginDocument;
                    if (sequence instanceof NucleotideSequenceDocument) {
                        list.replaceNucleotideSequence(index,(NucleotideSequenceDocument) copyWithNewName);
                    } else if (sequence instanceof AminoAcidSequenceDocument) {
                        list.replaceAminoAcidSequence(index, (AminoAcidSequenceDocument)copyWithNewName);
                    } else {
                        throw new IllegalStateException("Attempted to rename an ImmutableSequence of class " + sequence.getClass() + ". This class " +
                                "is netiher an AminoAcidSequenceDocument nor a NucleotideSequenceDocument. Hence the ExtendedEditableSequenceListDocument " +
                                "it is a part of has no way of adding the copy with a new name.");
                    }
                } else {
                    throw new DocumentOperationException("Attempting to rename a sequence that is not renamable.");
                }
            }
            // Returns both the sequence list document and the referencing tree or alignment
            // document.
            return Arrays.asList(document, treeDocument);
        }

        @Override
        public String getValue(RenameField renameField) throws DocumentOperationException {
            return renameField.getValue(sequence);
        }

        @Override
        public Object getTarget() {
            return sequence;
        }
    }

    /**
     * Renames one row inside the alignment itself, for rows that have no separately renamable
     * source document. The document's content must be a SequenceAlignmentDocument.
     */
    static class AlignmentTarget implements RenameTarget {
        private final AnnotatedPluginDocument document;
        private final SequenceAlignmentDocument alignment;
        private final int index;
        private final SequenceDocument sequence;

        AlignmentTarget(AnnotatedPluginDocument document, int index) throws DocumentOperationException {
            this.document = document;
            this.alignment = (SequenceAlignmentDocument)document.getDocument();
            this.sequence = alignment.getSequence(index);
            this.index = index;
        }

        @Override
        public List<AnnotatedPluginDocument> rename(String newName, RenameField renameField) throws DocumentOperationException {
            alignment.setSequenceName(index, newName, true);
            // Only the alignment document is returned, because the change is held inside the
            // alignment.
            return Collections.singletonList(document);
        }

        @Override
        public String getValue(RenameField renameField) throws DocumentOperationException {
            return renameField.getValue(sequence);
        }

        @Override
        public Object getTarget() {
            return sequence;
        }
    }
}
