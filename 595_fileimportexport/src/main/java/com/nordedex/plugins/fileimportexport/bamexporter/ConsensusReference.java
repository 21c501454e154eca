/*
 * Decides which sequence each exported alignment is placed against in the BAM output: the
 * alignment's own marked reference sequence when it has one, otherwise a consensus built from the
 * alignment. ConsensusSelection splits the chosen export items into alignments with and without a
 * reference. It builds one set of consensus options covering the second group. It later turns each
 * alignment into a DocumentNameProvider through buildContig, which contig iteration and record
 * building both use. empty() is the variant used when there is nothing to select from.
 */
package com.nordedex.plugins.fileimportexport.bamexporter;

import com.nordedex.geneious.common.CollectionUtilities;
import com.nordedex.geneious.common.consensusSequence.ConsensusBuilder;
import com.nordedex.geneious.common.consensusSequence.ConsensusOptions;
import com.nordedex.geneious.common.gaps.GappedPositionMap;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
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

/**
 * References include contigs in multiread documents.
 */
abstract class ConsensusReference {

    /**
     * Common case: no reference selected, and the default consensus options are appropriate.
     */
    static ConsensusReference empty() {
        // Anonymous subclass that returns fresh default consensus options and a fixed description.
        return new ConsensusReference() {
            @Override
            ConsensusOptions getConsensusOptions() {
                return ConsensusOptions.createDefault();
            }

            @Override
            String getDescription() {
                return "For those sequences without a reference, Geneious will use the consensus sequence as the reference";
            }
        };
    }

    static class ConsensusSelection extends ConsensusReference {

        private final ConsensusOptions consensusOptions;
        private final int contigCount;
        private final int alignmentCount;
        private final List<DocumentExportItem> sourceDocuments;

        /**
         * Field initializers for withoutReference and withReference run before this body even
         * though they are declared further down, so the lists already exist when the loop fills
         * them. Only alignments are sorted into either list; other documents only add to
         * contigCount.
         */
        ConsensusSelection(List<DocumentExportItem> sourceDocuments) throws IOException, DocumentOperationException {
            this.sourceDocuments = sourceDocuments;
            int contigs = 0;
            int alignments = 0;
            for(DocumentExportItem item : sourceDocuments) {
                if(DocumentType.isAlignment(item.getDocument().getDocument())) {
                    ++alignments;
                    // Example: an alignment whose reference index is -1 goes into
                    // withoutReference, and an index of 0 or higher puts it in withReference.
                    if(getReferenceIndex(item.getDocument()) == -1) {
                        withoutReference.add(item);
                    }
                    else {
                        withReference.add(item);
                    }
                }
                // A single sequence counts as one contig; any other document contributes its
                // nucleotide sequence count field.
                contigs += DocumentType.isSequence(item.getDocument().getDocument()) ? 1
                        : (Integer) item.getDocument().getFieldValue(DocumentField.NUCLEOTIDE_SEQUENCE_COUNT);
            }
            contigCount = contigs;
            alignmentCount = alignments;
            // Options are built only when at least one alignment needs a consensus, so
            // getConsensusOptions returns null when every alignment has its own reference.
            consensusOptions = withoutReference.isEmpty() ? null
                    : createConsensusOptions(Arrays.stream(getWithoutReferenceDocs()).map(DocumentExportItem::getDocument)
                    .toArray(AnnotatedPluginDocument[]::new));
        }

        /**
         * Element-by-element, order-sensitive comparison with the list given to the constructor.
         */
        public boolean matchesSources(List<DocumentExportItem> list) {
            return list.equals(sourceDocuments);
        }

        /**
         * The stored field value is tried first so the document need not be loaded; only when it
         * is absent is the alignment loaded, and a load failure surfaces as IOException.
         */
        private static Integer getReferenceIndex(AnnotatedPluginDocument doc) throws IOException {
            Integer referenceIndex = (Integer) doc.getFieldValue(DocumentField.CONTIG_REFERENCE_SEQUENCE_INDEX);
            return referenceIndex != null ? referenceIndex : ((SequenceAlignmentDocument) doc.getDocumentOrThrow(IOException.class)).getContigReferenceSequenceIndex();
        }

        /**
         * @return The documents for which Geneious creates a consensus sequence in order to use it as a reference
         */
        DocumentExportItem[] getWithoutReferenceDocs() {
            return withoutReference.toArray(new DocumentExportItem[0]);
        }

        @Override
        String getDescription() {
            // Calling this when no alignment needs a consensus is a state error, since the text
            // only describes consensus creation.
            if(withoutReference.isEmpty()) {
                throw new IllegalStateException();
            }
            // When every alignment lacks a reference, the qualifier is dropped and singular or
            // plural wording is chosen by alignmentCount.
            if (withoutReference.size() == alignmentCount) {
                return alignmentCount == 1 ? "Geneious will use the consensus sequence as the reference"
                        : "Geneious will use the consensus sequences as the references";
            }
            return "For those sequences without a reference, Geneious will use the consensus sequence as the reference";
        }

        public List<DocumentExportItem> getAllDocuments() {
            // Alignments with a reference come first, then those without, so this order can differ
            // from the constructor's input order.
            return CollectionUtilities.concatenate(new Collection[]{withReference, withoutReference});
        }

        @Override
        public ConsensusOptions getConsensusOptions() {
            return consensusOptions;
        }

        private ConsensusOptions createConsensusOptions(AnnotatedPluginDocument[] docs) throws DocumentOperationException {
            return new ConsensusOptions(false, docs);
        }

        public int getContigCount() {
            return contigCount;
        }

        public int getAlignmentCount() {
            return alignmentCount;
        }

        List<DocumentExportItem> withoutReference = new ArrayList<DocumentExportItem>();
        List<DocumentExportItem> withReference = new ArrayList<DocumentExportItem>();

        Iterable<DocumentNameProvider> getContigs() {
            final List docs = getAllDocuments();
            return new ContigIterable(this,docs);
        }

        private static Pattern whitespacePattern = Pattern.compile("\\s");

        /**
         * Assumes the item holds an alignment; getAllDocuments contains only alignments, so
         * iteration through getContigs meets this.
         */
        public DocumentNameProvider contigForDocument(DocumentExportItem item) throws DocumentOperationException {

            return buildContig((SequenceAlignmentDocument) item.getDocument().getDocument());
        }

        public DocumentNameProvider contigForAlignment(AlignmentNameProvider alignmentNameProvider) throws DocumentOperationException {

            return buildContig(alignmentNameProvider.getAlignment());
        }

        private DocumentNameProvider cachedContig = null;

        private DocumentNameProvider buildContig(SequenceAlignmentDocument alignmentDocument) throws DocumentOperationException {
            final int referenceIndex = alignmentDocument.getContigReferenceSequenceIndex();
            if(referenceIndex == -1) {

                // With exactly one alignment, the consensus is built once and then reused on later
                // requests. With several alignments, each call builds a new consensus.
                if(alignmentCount == 1 && cachedContig != null) {

                    return cachedContig;
                }
                final DefaultSequenceDocument consensus = ConsensusBuilder.buildConsensus(alignmentDocument, consensusOptions, ProgressListener.EMPTY) ;
                final DocumentNameProvider ret = new DocumentNameProvider(consensus);
                if(alignmentCount == 1) {
                    cachedContig = ret;
                }
                return ret;
            } else {

                // The alignment's own reference sequence is wrapped directly, with no consensus
                // work.
                return new DocumentNameProvider(alignmentDocument.getSequence(referenceIndex));
            }
        }

        /**
         * True when the contig's span, from its leading gaps to the end of its bases, lies wholly
         * inside one block of the reference map. Example: blocks starting at 0 and 50 with lengths
         * 40 and 30, and a contig with 10 leading gaps and 20 bases, give min 10 and max 30,
         * inside the first block, so true; with 35 bases, max 45 fits neither block, so false.
         */
        static boolean isCovered(SequenceDocument contig, GappedPositionMap referenceSeq) {

            SequenceView sv = new SequenceView(contig, null);
            int min = sv.leadingGaps;
            int max = min + sv.bases.length();
            int[] rmin = referenceSeq.getBlockStarts();
            int[] rlen = referenceSeq.getBlockLengths();
            for(int i = 0; i < rmin.length; ++i) {
                if(min >= rmin[i] && max <= (rmin[i] + rlen[i])) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * @return the options used to build consensus references
     **/
    abstract ConsensusOptions getConsensusOptions();

    /**
     * @return information about how this reference will be created
     */
    abstract String getDescription();
}
