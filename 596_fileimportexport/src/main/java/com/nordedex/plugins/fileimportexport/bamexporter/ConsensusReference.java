/*
 * Picks the sequence that serves as the reference for each exported alignment: the alignment's own
 * reference sequence when it has one, otherwise a consensus computed with shared ConsensusOptions.
 * ReferenceSelection is built once from the chosen documents. Its constructor counts alignments
 * and sequences and splits the alignments by whether their reference index is -1, and it creates
 * consensus options only if some alignment lacks a reference. getSequences walks the referenced
 * documents and then the unreferenced ones, and getSequenceWithoutSpaces is the common path that
 * returns each reference with whitespace in its name replaced. defaultReference offers a fixed
 * description together with ConsensusOptions.c(), without any documents.
 */
package com.nordedex.plugins.fileimportexport.bamexporter;

import com.nordedex.geneious.common.C;
import com.nordedex.geneious.common.consensusSequence.ConsensusOptions;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

import jebl.util.ProgressListener;

abstract class ConsensusReference {
    abstract String getDescription();

    abstract ConsensusOptions getConsensusOptions();

    static ReferenceSelection create(AnnotatedPluginDocument[] documents) throws IOException, DocumentOperationException {
        return new ReferenceSelection(documents);
    }

    static class ReferenceSelection extends ConsensusReference {
        private final ConsensusOptions consensusOptions;
        private final int sequenceCount;
        private final int alignmentCount;
        /**
         * Kept only so that sameDocuments can compare a later selection against it.
         */
        private final AnnotatedPluginDocument[] documents;

        /**
         * Both lists are filled in the constructor, and getAllDocuments places the referenced list
         * ahead of the unreferenced one.
         */
        List<AnnotatedPluginDocument> unreferencedDocuments = new ArrayList<AnnotatedPluginDocument>();
        List<AnnotatedPluginDocument> referencedDocuments = new ArrayList<AnnotatedPluginDocument>();

        ReferenceSelection(AnnotatedPluginDocument[] documents) throws IOException, DocumentOperationException {
            this.documents = documents;
            int sequences = 0;
            int alignments = 0;

            for(AnnotatedPluginDocument document : documents) {
                if(DocumentType.isAlignment(document)) {
                    alignments++;

                    // A reference index of -1 means the alignment has no reference sequence of its
                    // own, so it needs a consensus.
                    if(getReferenceIndex(document) == -1) unreferencedDocuments.add(document);
                    else referencedDocuments.add(document);
                }
                // A plain sequence counts as one, and any other document adds its
                // NUCLEOTIDE_SEQUENCE_COUNT field. For example, an alignment of 12 reads plus 2
                // single sequences gives 14.
                sequences += (DocumentType.isSequence(document) ? 1 : (Integer)document.getFieldValue(DocumentField.NUCLEOTIDE_SEQUENCE_COUNT));
            }

            this.sequenceCount = sequences;
            this.alignmentCount = alignments;

            // This stays null when every alignment has a reference; the consensus branch in
            // getReferenceSequence is reached only for index -1 documents, and those exist only
            // when it is set.
            consensusOptions = unreferencedDocuments.isEmpty() ? null : createConsensusOptions(getUnreferencedDocuments());
        }

        public boolean sameDocuments(AnnotatedPluginDocument[] documents) {
            // Arrays.equals compares element by element, so the same documents in a different
            // order do not match.
            return Arrays.equals(documents, this.documents);
        }

        private static Integer getReferenceIndex(AnnotatedPluginDocument document) throws IOException {
            // The field is read first so the document need not be loaded. If the field is absent,
            // the full document is loaded, which can throw IOException.
            Integer fieldValue = (Integer)document.getFieldValue(DocumentField.CONTIG_REFERENCE_SEQUENCE_INDEX);
            if(fieldValue == null) {
                fieldValue = ((SequenceAlignmentDocument)document.getDocumentOrThrow(IOException.class)).getContigReferenceSequenceIndex();
            }
            return fieldValue;
        }

        AnnotatedPluginDocument[] getUnreferencedDocuments() {
            return unreferencedDocuments.toArray(new AnnotatedPluginDocument[unreferencedDocuments.size()]);
        }

        @Override
        String getDescription() {
            // Throws when no alignment needs a consensus, so callers must check that unreferenced
            // documents exist before asking.
            if(unreferencedDocuments.isEmpty()) throw new IllegalStateException();
            // The wording depends on whether all alignments or only some lack a reference, and on
            // whether there is one alignment or several.
            if(unreferencedDocuments.size() == alignmentCount) {
                if(alignmentCount == 1) return "Geneious will use the consensus sequence as the reference";
                else return "Geneious will use the consensus sequences as the references";
            } else {
                return "For those sequences without a reference, Geneious will use the consensus sequence as the reference";
            }
        }

        public List<AnnotatedPluginDocument> getAllDocuments() {
            return C.a(new Collection[]{referencedDocuments, unreferencedDocuments});
        }

        @Override
        public ConsensusOptions getConsensusOptions() {
            return consensusOptions;
        }

        private ConsensusOptions createConsensusOptions(AnnotatedPluginDocument[] documents) throws DocumentOperationException {
            return new ConsensusOptions(false, documents);
        }

        public int getSequenceCount() {
            return sequenceCount;
        }

        public int getAlignmentCount() {
            return alignmentCount;
        }

        Iterable<SequenceDocument> getSequences() {
            // Every element must be an alignment document, because getSequence casts each one to
            // SequenceAlignmentDocument.
            List list = getAllDocuments();
            return new ReferenceSequenceIterable(this, list);
        }

        private static Pattern whitespacePattern = Pattern.compile("\\s");
        SequenceDocument getSequence(AnnotatedPluginDocument document) throws DocumentOperationException {
            return getSequenceWithoutSpaces((SequenceAlignmentDocument)document.getDocument());
        }

        public SequenceDocument getSequenceWithoutSpaces(SequenceAlignmentDocument document) throws DocumentOperationException {
            SequenceDocument document1 = getReferenceSequence(document);
            // Every whitespace character, tabs included, is replaced with an underscore; for
            // example, "chr 1" becomes "chr_1". Names without whitespace return the original
            // document unchanged.
            if(whitespacePattern.matcher(document1.getName()).find()) {
                String name = document1.getName().replaceAll(whitespacePattern.pattern(), "_");
                document1 = new DefaultNucleotideSequence(name, document1.getCharSequence());
            }
            return document1;
        }

        private SequenceDocument cachedReference = null;
        private SequenceDocument getReferenceSequence(SequenceAlignmentDocument document) throws DocumentOperationException {
            int contigReferenceSequenceIndex = document.getContigReferenceSequenceIndex();
            if(contigReferenceSequenceIndex == -1) {
                // With more than one alignment nothing is cached, and each call computes the
                // consensus again.
                if(alignmentCount == 1 && cachedReference != null) return cachedReference;  // Avoids having to compute the consensus twice if only one reference is required
                DefaultSequenceDocument consensus = com.nordedex.geneious.common.consensusSequence.g.a(document, consensusOptions, ProgressListener.EMPTY);
                if(alignmentCount == 1) cachedReference = consensus;
                return consensus;
            } else {
                // A referenced alignment uses its own sequence at the reference index.
                return document.getSequence(contigReferenceSequenceIndex);
            }
        }

        /**
         * Returns true when the read's span, from its leading gaps to the leading gaps plus its
         * character count, lies fully inside one pair of starts[i] and starts[i] + lengths[i]. For
         * example, with starts {10} and lengths {100}, a read at 20 with 30 characters ends at 50
         * and returns true, while a read at 5 returns false. Empty arrays always give false.
         */
        static boolean isWithinRegion(SequenceDocument document, com.nordedex.geneious.common.a.a regions) {
            AbstractSamRecordBuilder.SequenceData data = new AbstractSamRecordBuilder.SequenceData(document, null);
            int left = data.leadingGaps;
            int right = left + data.chars.length();
            int[] starts = regions.g();
            int[] lengths = regions.f();
            for(int i = 0; i < starts.length; ++i) {
                if(left >= starts[i] && right <= starts[i] + lengths[i]) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Used when no ReferenceSelection exists; it supplies ConsensusOptions.c() and a fixed
     * description.
     */
    static ConsensusReference defaultReference() {
        return new ConsensusReference() {
            @Override
            ConsensusOptions getConsensusOptions() {
                return ConsensusOptions.c();
            }

            @Override
            String getDescription() {
                return "For those sequences without a reference, Geneious will use the consensus sequence as the reference";
            }
        };
    }
}
