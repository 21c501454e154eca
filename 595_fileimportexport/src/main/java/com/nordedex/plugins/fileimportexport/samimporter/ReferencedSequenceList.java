/*
 * A read-only list of sequence documents that can also answer for a referenced sequence at an
 * index and accept a document at an index. EMPTY has size 0, and each of its accessors throws
 * IndexOutOfBoundsException. wrap adapts a plain list: it delegates get and size to that list,
 * returns null for every referenced sequence and throws on putDocument.
 */
package com.nordedex.plugins.fileimportexport.samimporter;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;

import java.util.AbstractList;
import java.util.List;

public abstract class ReferencedSequenceList extends AbstractList<SequenceDocument> {

    /**
     * Shared instance whose size of 0 keeps callers that iterate it from reaching the throwing
     * methods.
     */
    static ReferencedSequenceList EMPTY = new ReferencedSequenceList() {
        @Override
        SequenceAlignmentDocument.ReferencedSequence getReferencedSequence(final int index) {
            throw new IndexOutOfBoundsException();
        }

        @Override
        void putDocument(final int index, final AnnotatedPluginDocument doc) {
            throw new IndexOutOfBoundsException();
        }

        public SequenceDocument getSequence(final int index) {
            throw new IndexOutOfBoundsException();
        }

        public int size() {
            return 0;
        }

        public SequenceDocument get(final int index) {
            return getSequence(index);
        }
    };

    abstract SequenceAlignmentDocument.ReferencedSequence getReferencedSequence(final int index);

    abstract void putDocument(final int index, final AnnotatedPluginDocument doc);

    /**
     * The given list is read on each call, so later changes to it show through the wrapper.
     */
    static ReferencedSequenceList wrap(final List<? extends SequenceDocument> list) {
        return new ReferencedSequenceList() {
            @Override
            SequenceAlignmentDocument.ReferencedSequence getReferencedSequence(final int index) {
                return null;
            }

            public SequenceDocument getSequence(final int index) {
                return list.get(index);
            }

            public int size() {
                return list.size();
            }

            public SequenceDocument get(final int index) {
                return getSequence(index);
            }

            @Override
            void putDocument(final int index, final AnnotatedPluginDocument doc) {
                throw new IndexOutOfBoundsException();
            }
        };
    }
}
