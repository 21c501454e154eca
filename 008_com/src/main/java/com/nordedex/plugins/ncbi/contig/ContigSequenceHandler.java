/*
 * Builds GenBank documents from parsed records and, when a record is only a contig summary,
 * replaces it with a full sequence assembled from its component records. assembleContigs first
 * fetches the record as text to find the GI of each non-gap part. It then asks the GenBank service
 * for the matching source ranges through a ContigCallback, which stores each returned part in its
 * slot and shifts its annotations into contig coordinates. The parts are joined in order, with
 * gaps filled by ? and marked parts reverse complemented, and the result is passed to the outer
 * callback. Failures are stored on the handler and rethrown later by throwPendingErrors, and
 * ContigCallback instances can nest so that progress from inner retrievals adds up through the
 * chain.
 */
package com.nordedex.plugins.ncbi.contig;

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
import com.nordedex.plugins.ncbi.IntRange;
import com.nordedex.plugins.ncbi.NCBIGenBankService;
import com.nordedex.plugins.ncbi.NCBIServices;
import com.nordedex.plugins.ncbi.NcbiPageFetcher;
import com.nordedex.plugins.ncbi.documents.GenBankContigFullSequence;
import com.nordedex.plugins.ncbi.documents.GenBankContigSequence;
import com.nordedex.plugins.ncbi.documents.GenBankContigSummarySequence;
import com.nordedex.plugins.ncbi.documents.GenBankSequenceDocument;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.virion.jam.util.SimpleListener;

import unnamed.GenBankDocumentBuilder;

public class ContigSequenceHandler extends GenBankDocumentBuilder {
    private final String sourceId;
    private final int offset;
    private final long initialProgress;

    /**
     * @param elementName The name of the element which you wish this parser to handle
     * @param callback    The callback to notify when a document was successfully built
     * @param sourceId    The source from which contigs should be retrieved
     * @param offset      The index passed to the callback with each status update
     * @param initialProgress The progress that has already been used
     */
    public ContigSequenceHandler(String elementName, RetrieveCallback callback, String sourceId, int offset, long initialProgress) {
        super(elementName, callback);
        this.offset = offset;
        this.initialProgress = initialProgress;
        this.sourceId = sourceId;
        // Only this id is accepted because getDocument casts the service looked up by it to
        // NCBIGenBankService.
        if(!sourceId.equals("NCBI_nucleotide_gbc")) {
            throw new IllegalArgumentException("sourceId may only be NCBI_nucleotide_gbc (the GenBank service)");
        }
    }

    /**
     * Assembly exceptions are stored here because getDocument cannot throw them; a later error
     * replaces an earlier one of the same type.
     */
    private IOException pendingIOException = null;
    private DatabaseServiceException pendingServiceException = null;

    protected GenBankSequenceDocument getDocument() {
        GenBankSequenceDocument result = super.getDocument();
        // A summary record is never returned itself: null comes back whether assembly succeeds or
        // fails, since assembleContigs delivers the full sequence to the callback directly.
        if(result instanceof GenBankContigSummarySequence) {
            NCBIGenBankService boh = (NCBIGenBankService)PluginUtilities.getGeneiousService(sourceId);
            try {
                assembleContigs((GenBankContigSummarySequence)result, ((GenBankContigSequence)result).getContigs(), boh, callback, offset, initialProgress);
                return null;
            } catch (IOException e) {
                pendingIOException = e;
            } catch (DatabaseServiceException e) {
                pendingServiceException = e;
            }
            return null;
        }
        return result;
    }

    public void throwPendingErrors() throws DatabaseServiceException, IOException {
        // An IOException is thrown before a service exception when both are pending; the fields
        // are not cleared, so repeated calls throw again.
        if(pendingIOException != null) {
            throw pendingIOException;
        }
        if(pendingServiceException != null) {
            throw pendingServiceException;
        }
    }

    public static void assembleContigs(GenBankContigSummarySequence summarySequence, List<ContigInterval> contigs, NCBIGenBankService retrieveService, RetrieveCallback callback, int callbackIndex, long initialProgress) throws IOException, DatabaseServiceException {
        AtomicLong progress = new AtomicLong(0);
        // Progress from the GI fetch collects in this counter and is then added to
        // initialProgress, so the range downloads report on top of it.
        List<String> ids = fetchContigGis(contigs, summarySequence.getGid(), callback, progress);
        List<IntRange> ranges = new ArrayList<IntRange>();
        for (ContigInterval contig : contigs) {
            Logs.fine(contig.getAccession() + " (" + contig.getStart() + ", " + contig.getEnd() + ")");
            if (!contig.isGap() && contig.getAccession() != null) {
                // Ranges are built in contig order, skipping gaps, and must pair one-to-one with
                // the GIs from fetchContigGis.
                ranges.add(new IntRange(contig.getSourceStart(), contig.getSourceEnd()));
            }
        }
        assert ranges.size() == ids.size() : "froms and tos must be the same length as ids otherwise the intervals may not match up properly";
        initialProgress += progress.get();
        // One slot per interval, pre-filled with null, so ContigCallback can store results by
        // interval index in whatever order they arrive.
        List<CharSequence> subSequences = new ArrayList<CharSequence>(contigs.size());
        for(int i=0; i<contigs.size(); i++) {
            subSequences.add(null);
        }
        List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>();
        ContigCallback contigCallback = new ContigCallback(callback, contigs, subSequences, annotations, callbackIndex, initialProgress);
        ContigInterval first = contigs.get(0);
        if(first.isGap()) {
            subSequences.add(CharSequenceUtilities.repeatedCharSequence("?", first.length).subSequence(0, Math.min(first.length, ContigInterval.totalLength(contigs))));
        }
        // Results of this ranged retrieval arrive through contigCallback, which fills subSequences
        // and annotations.
        retrieveService.retrieveRanges(ids, ranges, contigCallback);
        // The capacity is set to the exact total length so the final length check can tell whether
        // the assembled sequence came out at that size.
        StringBuilder sb = new StringBuilder(ContigInterval.totalLength(contigs));
        for(int i=0; i<contigs.size(); i++) {
            ContigInterval currentInterval = contigs.get(i);
            if(currentInterval.isGap()) {
                sb.append(CharSequenceUtilities.repeatedCharSequence("?", currentInterval.getLength()));
            } else {
                CharSequence sequence = subSequences.get(i);
                if(currentInterval.isComplement()) {
                    if(sequence == null) {
                        // A missing reversed part is expected after cancellation, so the method
                        // then returns without adding a document; otherwise it is an error.
                        if(callback.isCanceled()) {
                            return;
                        }
                        throw new IllegalStateException("reverse complemented null subsequence [" + i + ", " + contigs.get(i) + " in " + summarySequence.getName());
                    }
                    sequence = SequenceUtilities.reverseComplement(sequence);
                }
                sb.append(sequence);
                // Each slot is cleared once copied so the part can be released.
                subSequences.set(i, null);
            }
        }

        // Only a result whose length equals the precomputed total is delivered; otherwise nothing
        // is added and no error is raised. Example: parts of 64 and 36 around a gap of 100 must
        // produce exactly 200 characters.
        if(sb.length() == sb.capacity()) {
            callback.add(new GenBankContigFullSequence(summarySequence, sb, annotations), null);
        }
    }

    static List<String> fetchContigGis(List<ContigInterval> contigs, String gid, final RetrieveCallback callback, final AtomicLong progress) throws IOException, DatabaseServiceException {
        // Fetches the record as plain text from efetch so SeqEntryGidParser can read the GIs of
        // its parts.
        String url = NCBIServices.getLocation() + "/entrez/eutils/efetch.fcgi?tool=geneious&email=dev@mail.example&db=nucleotide&retmode=text&id=" + gid;

        // The counter is reset here, then set to the latest value each time the fetcher reports
        // progress; the status is shown with no maximum.
        progress.set(0);
        CharSequence seqEntry = NcbiPageFetcher.fetchText(new URL(url), new RangeProgressListener() {
            public void setProgress(long value, long maximum) {
                callback.setStatus("", -1, false, -1, value, -1);
                progress.set(value);
            }

            public boolean isCanceled() {
                return callback.isCanceled();
            }

            public void close() {
            }
        });
        SeqEntryGidParser parser = new SeqEntryGidParser(seqEntry);
        try {
            // A parser IllegalStateException is rethrown as a DatabaseServiceException naming the
            // gid.
            return parser.parseGids(contigs);
        } catch (IllegalStateException ex) {
            throw new DatabaseServiceException(ex, "Could not retrieve contig gis from sequence: " + gid, false);
        }
    }

    /**
     * Collects part sequences for one contig assembly into lists owned by assembleContigs, writing
     * them inside synchronized(contigs). Progress is summed through parent and child callbacks.
     */
    private static class ContigCallback extends RetrieveCallback {
        private final RetrieveCallback delegate;
        private final List<ContigInterval> contigs;
        private final List<CharSequence> subSequences;
        private final List<SequenceAnnotation> annotations;
        private final int callbackIndex;
        private long progress = 0;
        private long baseProgress;
        /**
         * Nested callbacks that have reported progress; their totals are added to this one's.
         */
        private Set<ContigCallback> childCallbacks = new HashSet<ContigCallback>();

        ContigCallback(RetrieveCallback delegate, List<ContigInterval> contigs, List<CharSequence> subSequences, List<SequenceAnnotation> annotations, int callbackIndex, long baseProgress) {
            this.delegate = delegate;
            this.contigs = contigs;
            this.subSequences = subSequences;
            this.annotations = annotations;
            this.callbackIndex = callbackIndex;
            this.baseProgress = baseProgress;
        }

        protected void _add(PluginDocument document, Map<String, Object> searchResultProperties) {
            GenBankSequenceDocument seqDoc = (GenBankSequenceDocument)document;
            CharSequence result = seqDoc.getSequenceString();
            synchronized(contigs) {
                for(int i=0; i<contigs.size(); i++) {
                    ContigInterval contig = contigs.get(i);
                    // Matches by accession without version and by exact length, so a part of the
                    // wrong length is ignored and its slot stays null. The loop does not stop at a
                    // match, so two intervals with the same accession and length both receive the
                    // sequence and its annotations.
                    if (!contig.isGap() && stripVersion(contig.getAccession()).equals(stripVersion(seqDoc.getAccession())) && contig.getLength() == result.length()) {
                        //only accept a sequence whose length matches the requested interval
                        subSequences.set(i, result);
                        for(SequenceAnnotation annotation : seqDoc.getSequenceAnnotations()) {
                            // Annotations are shifted by startPosition minus one, so a part
                            // starting at 65 moves its annotations right by 64.
                            annotations.add(new SequenceAnnotation(annotation, contig.startPosition-1));
                        }
                    }
                }
            }
        }

        private String stripVersion(String accession) {
            // Example: AF069288.1 becomes AF069288, and an accession with no dot is returned
            // unchanged.
            return accession.contains(".") ? accession.substring(0, accession.indexOf(".")) : accession;
        }

        protected void _add(AnnotatedPluginDocument document, Map<String, Object> searchResultProperties) {
            PluginDocument doc = document.getDocumentOrNull();
            // Unloaded documents are skipped; loaded ones go through add, which reaches the
            // plain-document path.
            if(doc != null) {
                add(doc, searchResultProperties);
            }
        }

        /**
         * Property fields are ignored and nothing is forwarded to the delegate.
         */
        public void setPropertyFields(List<DocumentField> fields, DocumentField source) {
        }

        protected boolean _isCanceled() {
            return delegate.isCanceled();
        }

        @Override
        protected void _setStatus(String status, long current, boolean indeterminate, long max, long progress, long maximumProgress) {
            // Only absolute progress is handled: max and maximumProgress must be -1, which is
            // checked only when assertions are enabled.
            assert max == -1 && maximumProgress == -1;
            this.progress = progress;
            //we need to notify all delegates in the chain, so they can keep track of the total progress for this sequence
            if(delegate instanceof ContigCallback) {
                ((ContigCallback)delegate).addChild(this);
            } else {
                // At the top of the chain the outer callback receives the summed progress of this
                // callback and its children.
                delegate.setStatus(status, callbackIndex, indeterminate, max, totalProgress(), maximumProgress);
            }
        }

        /**
         * Registers the child, then registers this callback with each level above, so the top
         * callback reports a total that includes every descendant. Because the set ignores
         * repeats, re-registering is harmless. Example: base 100, own progress 20 and one child at
         * 30 report 150.
         */
        private boolean addChild(ContigCallback child) {
            childCallbacks.add(child);
            if(delegate instanceof ContigCallback) {
                return ((ContigCallback)delegate).addChild(this);
            }
            return delegate.setStatus(null, callbackIndex, false, -1, totalProgress(), -1);
        }

        public void issueWarning(String title, String message) {
            delegate.issueWarning(title, message);
        }

        public boolean acceptsChangesAfterRetrieveCompletes(SimpleListener downloadListener) {
            return delegate.acceptsChangesAfterRetrieveCompletes(downloadListener);
        }

        private long totalProgress() {
            // Recursive total: own progress plus base, plus each registered child's total.
            long result = progress + baseProgress;
            for(ContigCallback child : childCallbacks) {
                result += child.totalProgress();
            }
            return result;
        }
    }
}
