/*
 * Builds one nucleotide document for a GenBank record whose sequence is given as a contig layout
 * rather than as bases. fetchContigDocument parses the record's contig element and, when the
 * record lists an id starting with "gi", hands off to assembleContigDocument. That method first
 * fetches the record's text from NCBI efetch to get the gi of each piece, then asks the GenBank
 * service for the needed ranges through a ContigCallback. The callback stores each piece's bases
 * in a shared list slot matching its contig position and collects shifted annotations. The slots
 * are then joined in contig order, with gaps written as '?' and reversed pieces
 * reverse-complemented, while progress from the fetch and the callbacks is summed into one running
 * value.
 */
package com.nordedex.plugins.ncbi;

import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.plugins.RangeProgressListener;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.jdom.Element;
import org.virion.jam.util.SimpleListener;

/**
 * Fetches the contigs of a GenBank contig record and assembles them into one sequence document.
 */
@SuppressWarnings({"unchecked"})
class ContigRetriever {

    static NucleotideGenbankDocument fetchContigDocument(Element entryElement, String sourceId, RetrieveCallback callback, int sourceNum, long startingProgress) throws IOException, DatabaseServiceException {
        if(!sourceId.equals("NCBI_nucleotide_gbc")) {
            throw new IllegalArgumentException("sourceId may only be NCBI_nucleotide_gbc (the GenBank service)");
        }
        String contig = entryElement.getChildText("GB" + AbstractGenbankDocument.contigElementName);
        // A record without a contig element already carries its own sequence, so it is built
        // directly without any further retrieval.
        if(contig == null) {
            return new NucleotideGenbankDocument(entryElement, -1, true);
        }
        List<ContigLengthParser> contigs;
        try {
            contigs = ContigLengthParser.parse(contig);
        } catch (IllegalArgumentException e) {
            // The parser's message is rethrown with the record's locus prepended so the failing
            // record can be identified.
            throw new IllegalArgumentException("Error getting contigs for " + entryElement.getChildText("GBSeq_locus") + ": " + e.getMessage(), e);
        }

        Element otherSeqIdsElement = entryElement.getChild("GBSeq_other-seqids");
        for (Object e : otherSeqIdsElement.getChildren()) {
            Element element = (Element) e;
            String value = element.getContent(0).getValue();
            // Assembly starts at the first id beginning with "gi"; if no id does, the loop ends
            // and the method returns null.
            if(value.startsWith("gi")) { // only fetch contigs for gids
                NCBIGenBankService service = (NCBIGenBankService) PluginUtilities.getGeneiousService(sourceId);
                return assembleContigDocument(new NucleotideSummaryGenbankDocument(entryElement, -1, true), contigs, service, callback, sourceNum, startingProgress);
            }
        }

        return null;
    }

    static NucleotideGenbankDocument assembleContigDocument(NucleotideSummaryGenbankDocument annotatedDocument, List<ContigLengthParser> contigs, NCBIGenBankService service, RetrieveCallback callback, int sourceNum, final long startingProgress) throws IOException, DatabaseServiceException {
        // Filled by the efetch progress listener, so retrieval progress can start where the fetch
        // left off.
        final AtomicLong progress = new AtomicLong(0);
        List<String> gis = fetchContigGis(contigs, annotatedDocument.getGID(), callback, progress);

        List<SequenceRange> intervals = new ArrayList<SequenceRange>();
        for (ContigLengthParser contig : contigs) {
            Logs.fine(contig.getAccession() + " (" + contig.getStart() + ", " + contig.getEnd() + ")");
            // Only non-gap pieces with an accession get an interval, which keeps this list aligned
            // one-to-one with the gi list checked below.
            if (!contig.isGap() && contig.getAccession() != null) {
                intervals.add(new SequenceRange(contig.getRangeStart(), contig.getRangeEnd()));
            }
        }

        assert intervals.size() == gis.size() : "froms and tos must be the same length as ids otherwise the intervals may not match up properly";

        long progressOffset = startingProgress + progress.get();

        // Pre-filled with nulls so the callback can write slot i for contig i with set(i),
        // whatever order the pieces arrive in.
        List<CharSequence> sequences = new ArrayList<CharSequence>(contigs.size());
        for (int i = 0; i < contigs.size(); i++) {
            sequences.add(null);
        }

        List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>();
        ContigCallback contigCallback = new ContigCallback(callback, contigs, sequences, annotations, sourceNum, progressOffset);

        ContigLengthParser contigOne = contigs.get(0);
        if (contigOne.isGap()) {
            CharSequence seq = CharSequenceUtilities.repeatedCharSequence("?", contigOne.length);
            sequences.add(seq.subSequence(0, Math.min(contigOne.length, ContigLengthParser.totalLength(contigs))));
        }

        // The loop below reads the slots and annotation list that the callback fills from the
        // retrieved documents.
        service.retrieveRanges(gis, intervals, contigCallback);

        StringBuilder sequenceBuilder = new StringBuilder(ContigLengthParser.totalLength(contigs));
        // For example, a 100-base piece, a 50-base gap and a reversed 30-base piece give 100
        // bases, then 50 '?', then the reverse complement of the 30 bases: 180 characters in all.
        for (int i = 0; i < contigs.size(); i++) {
            ContigLengthParser contig = contigs.get(i);
            if (contig.isGap()) {
                sequenceBuilder.append(CharSequenceUtilities.repeatedCharSequence("?", contig.getLength()));
            } else {
                CharSequence bases = sequences.get(i);
                if (contig.isReverse()) {
                    bases = SequenceUtilities.reverseComplement(bases);
                }
                sequenceBuilder.append(bases);
                // Releases the piece once it is copied into the builder, since the list is not
                // read again.
                sequences.set(i, null);
            }
        }

        // only build the document when the assembled sequence has exactly the expected total length
        if (sequenceBuilder.length() == sequenceBuilder.capacity()) {
            return new NucleotideGenbankDocument(annotatedDocument, StringUtilities.extract(sequenceBuilder), annotations, true);
        } else {
            return null;
        }
    }

    // Builds an efetch URL for the single gid, streams the text response while forwarding progress
    // and cancellation to the callback, and parses the gi of each contig from it. A parser
    // IllegalStateException is turned into a DatabaseServiceException that names the gid.
    static List<String> fetchContigGis(List<ContigLengthParser> contigs, String gid, final RetrieveCallback callback, final AtomicLong progressHolder) throws IOException, DatabaseServiceException {
        StringBuilder url = new StringBuilder(NCBIServices.getNcbiLocation());
        url.append("/entrez/eutils/efetch.fcgi");
        url.append("?tool=geneious&email=dev@vendor.example");
        url.append("&db=nucleotide");
        url.append("&retmode=text&id=");
        url.append(gid);
        // Reset so the holder reflects only this fetch's progress.
        progressHolder.set(0);
        CharSequence asnXml = UrlTextFetcher.fetch(new URL(url.toString()), new RangeProgressListener() {

            public void setProgress(long current, long maximum) {
                // Only the current count is passed on; -1 leaves the message count, minimum and
                // maximum unset.
                callback.setStatus("", -1, false, -1, current, -1);
                progressHolder.set(current);
            }

            public boolean isCanceled() {
                return callback.isCanceled();
            }

            public void close() {

            }
        });
        AsnGidParser gidParser = new AsnGidParser(asnXml);
        try {
            return gidParser.getGids(contigs);
        } catch (IllegalStateException e) {
            throw new DatabaseServiceException(e, "Could not retrieve contig gis from sequence: " + gid, false);
        }
    }

    // Receives the documents retrieved for each contig range and forwards cancellation, warnings
    // and status to a delegate. When the delegate is itself a ContigCallback, status goes up the
    // chain so that the outermost one reports the combined progress.
    private static class ContigCallback extends RetrieveCallback {
        private final RetrieveCallback delegate;
        private final List<ContigLengthParser> contigs;
        private final List<CharSequence> sequences;
        private final List<SequenceAnnotation> annotations;
        private final int sourceNum;
        /**
         * Latest progress value reported to this callback by its own retrieval.
         */
        private long progress = 0;
        private long progressOffset;
        /**
         * Nested callbacks that have reported through this one; their progress is added in
         * getTotalProgress.
         */
        private Set<ContigCallback> childCallbacks = new HashSet<ContigCallback>();

        ContigCallback(RetrieveCallback delegate, List<ContigLengthParser> contigs, List<CharSequence> sequences, List<SequenceAnnotation> annotations, int sourceNum, long progressOffset) {
            this.delegate = delegate;
            this.contigs = contigs;
            this.sequences = sequences;
            this.annotations = annotations;
            this.sourceNum = sourceNum;
            this.progressOffset = progressOffset;
        }

        /**
         * Matches the retrieved document to contigs by accession, so one document fills every
         * non-gap slot with that accession. Annotations are shifted by contig.start - 1; for
         * example, a piece starting at position 101 moves its annotations 100 bases along.
         */
        protected void _add(PluginDocument document, Map<String, Object> searchResult) {
            AbstractGenbankDocument genbankDoc = (AbstractGenbankDocument) document;
            String sequence = genbankDoc.getSequenceString();

            // Locks on the shared contigs list so concurrent adds do not interleave their writes
            // to sequences and annotations.
            synchronized (contigs) {
                for (int i = 0; i < contigs.size(); i++) {
                    ContigLengthParser contig = contigs.get(i);
                    if (!contig.isGap() && contig.getAccession().equals(genbankDoc.getAccession())) {
                        assert sequence.length() == contig.getLength() : sequence.length() + " : " + contig.getLength();
                        sequences.set(i, sequence);
                        List<SequenceAnnotation> anns = genbankDoc.getSequenceAnnotations();
                        for (SequenceAnnotation ann : anns) {
                            annotations.add(new SequenceAnnotation(ann, contig.start - 1));
                        }
                    }
                }
            }
        }

        protected void _add(AnnotatedPluginDocument annotatedPluginDocument, Map<String, Object> searchResult) {
            // Documents that are not loaded are skipped, and their slots stay null.
            PluginDocument doc = annotatedPluginDocument.getDocumentOrNull();
            if (doc != null) {
                add(doc, searchResult);
            }
        }

        @Override
        public void setPropertyFields(List<DocumentField> documentFields, DocumentField fieldToFind) {
            //do nothing
        }

        protected boolean _isCanceled() {
            return delegate.isCanceled();
        }

        @Override
        protected void _setStatus(String message, long numMessages, boolean indeterminateProgress, long progressMin, long progressCurrent, long progressMax) {
            assert progressMin == -1 && progressMax == -1;
            // Stores the new value, then either passes it up the callback chain or, at the top,
            // reports the combined total under this source number.
            progress = progressCurrent;
            if(delegate instanceof ContigCallback) {
                ((ContigCallback)delegate).reportChildStatus(this);
            } else {
                delegate.setStatus(message, sourceNum, indeterminateProgress, progressMin, getTotalProgress(), progressMax);
            }
        }

        /**
         * Registers the reporting child, then recurses upward until a delegate that is not a
         * ContigCallback receives the combined total.
         */
        private boolean reportChildStatus(ContigCallback callback) {
            childCallbacks.add(callback);
            if(delegate instanceof ContigCallback) {
                return ((ContigCallback)delegate).reportChildStatus(this);
            }
            return delegate.setStatus(null, sourceNum, false, -1, getTotalProgress(), -1);

        }

        @Override
        public void issueWarning(String warning, String messageForLog) {
            delegate.issueWarning(warning, messageForLog);
        }

        @Override
        public boolean acceptsChangesAfterRetrieveCompletes(SimpleListener listener) {
            return delegate.acceptsChangesAfterRetrieveCompletes(listener);
        }

        /**
         * Adds this callback's offset and progress to each child's total, recursively. For
         * example, an offset of 500, progress of 200 and one child totalling 100 give 800.
         */
        private long getTotalProgress() {
            long progressSum = progress + progressOffset;
            for (ContigCallback child : childCallbacks) {
                progressSum += child.getTotalProgress();
            }
            return progressSum;
        }
    }
}
