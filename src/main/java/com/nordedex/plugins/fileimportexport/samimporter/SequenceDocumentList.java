/*
 * Presents a list of sequence documents that also offers package-private hooks for a referenced
 * sequence at an index and for adding a document at an index. get always delegates to getDocument.
 * EMPTY has no elements, and each of its accessors throws IndexOutOfBoundsException. wrap gives a
 * view over an existing list: it reads through to that list, returns null for every referenced
 * sequence and refuses additions by throwing.
 */
package com.nordedex.plugins.fileimportexport.samimporter;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;

import java.util.AbstractList;
import java.util.List;

@SuppressWarnings("UnusedDeclaration")
public abstract class SequenceDocumentList extends AbstractList<SequenceDocument> {
    /**
     * Shared instance of size zero; any index passed to its methods throws.
     */
    static SequenceDocumentList EMPTY = new SequenceDocumentList() {
        @Override
        SequenceAlignmentDocument.ReferencedSequence getReferencedSequence(int index) {
            throw new IndexOutOfBoundsException();
        }

        @Override
        void addDocument(int index, AnnotatedPluginDocument doc) {
            throw new IndexOutOfBoundsException();
        }

        public SequenceDocument getDocument(int index) {
            throw new IndexOutOfBoundsException();
        }

        @Override
        public int size() {
            return 0;
        }

        @Override
        public SequenceDocument get(int index) {
         // Delegates so that get and getDocument behave the same.
         return getDocument(index);
        }
    };

    /**
     * Implementations decide whether an index has a referenced sequence; the wrap view always
     * returns null.
     */
    abstract SequenceAlignmentDocument.ReferencedSequence getReferencedSequence(int index);
    abstract void addDocument(int index, AnnotatedPluginDocument doc);

    /**
     * Not a copy: size and elements follow later changes to the given list.
     */
    static SequenceDocumentList wrap(final List<? extends SequenceDocument> documents) {
        return new SequenceDocumentList() {
            @Override
            SequenceAlignmentDocument.ReferencedSequence getReferencedSequence(int index) {
                return null;
            }

            public SequenceDocument getDocument(int index) {
                return documents.get(index);
            }

            @Override
            public int size() {
                return documents.size();
            }

            @Override
            void addDocument(int index, AnnotatedPluginDocument doc) {
                // The wrap view is read-only; adding at any index throws.
                throw new IndexOutOfBoundsException();
            }

            @Override
            public SequenceDocument get(int index) {
             return getDocument(index);
            }
        };
    }
}
