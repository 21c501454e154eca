/*
 * Describes and fetches the pieces a GenBank contig record is assembled from. AnnotationGroup
 * turns a parsed contig element into one accession annotation per non-gap segment.
 * WgsContigAnnotations reads an accession range from the record's alternate-sequence data and
 * fetches those records through the GenBank service page by page. It then concatenates them into
 * one full nucleotide document, with annotations shifted onto the joined sequence. The static
 * helpers walk the record's XML (Seq_alt-seq, AltSeqData, AltSeqItem), expand a first and last
 * accession into an explicit list, and build the OR query used for fetching.
 */
package com.nordedex.plugins.ncbi.contig;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.Condition;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.plugins.ncbi.NCBIGenBankService;
import com.nordedex.plugins.ncbi.ProgressTracker;
import com.nordedex.plugins.ncbi.RetrievalDefaults;
import com.nordedex.plugins.ncbi.documents.GenBankContigFullNucleotideSequence;
import com.nordedex.plugins.ncbi.documents.GenBankContigSequence;
import com.nordedex.plugins.ncbi.documents.GenBankContigSummarySequence;
import com.nordedex.plugins.ncbi.documents.GenBankSequenceDocument;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.ESearchPager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

/**
 * This class is for constructing ContigAnnotations from the Contig information that GenBank returns
 */
public abstract class ContigAnnotations {
    /**
     * Annotations marking which accession covers which region of the contig.
     */
    public abstract List<SequenceAnnotation> getAnnotations();

    /**
     * AnnotationGroup answers true for exactly one segment; the WGS form always answers false.
     */
    public abstract boolean isSingle();

    /**
     * Contig made from the segments parsed out of the record's contig element, gap segments
     * included.
     */
    public static class AnnotationGroup extends ContigAnnotations {
        private final List<ContigSegment> parts;

        AnnotationGroup(List<ContigSegment> parts) {
            this.parts = parts;
        }

        /**
         * Sum of all segment lengths, gap segments included.
         */
        public int getTotalLength() {
            int totalLength = 0;
            for (ContigSegment part : parts) {
                totalLength += part.getLength();
            }
            return totalLength;
        }

        /**
         * Parser failures are rethrown as IllegalArgumentException carrying the sequence name and
         * the parser's message.
         */
        public static AnnotationGroup forSequence(GenBankContigSequence sequence) throws IllegalArgumentException {
            try {
                Element contig = sequence.getSeqValue("contig");
                List<ContigSegment> parts = ContigParser.parse(contig);
                return new AnnotationGroup(parts);
            } catch (ContigParser.DodgyContentException e) {
                throw new IllegalArgumentException("Error getting contigs for " + sequence.getName() + ": " + e.getMessage(), e);
            }
        }

        @Override
        public List<SequenceAnnotation> getAnnotations() {
            // Gap segments carry no accession and are skipped, so the result can be shorter than
            // parts; each other segment yields one ACCESSION-typed annotation named after its
            // accession and covering its interval.
            List<SequenceAnnotation> specificAnnotations = new ArrayList<>();
            for (ContigSegment part : parts) {
                if (part instanceof GapSegment) {
                    continue;
                }
                SequenceAnnotation annotation = new SequenceAnnotation(part.getAccession(), ACCESSION);
                annotation.addInterval(part.getInterval());
                specificAnnotations.add(annotation);
            }
            return specificAnnotations;
        }

        public boolean isSingle() {
            return parts.size() == 1;
        }

        /**
         * Precondition isSingle(); it is checked only when assertions are enabled, otherwise the
         * first segment is returned.
         */
        public ContigSegment getSingleSegment() {
            assert isSingle();
            return parts.get(0);
        }
    }

    /**
     * Contig whose pieces are whole-genome-shotgun or TSA records listed as an accession range;
     * the wrapped sequence must be a GenBankContigSummarySequence for fetchAndAssemble to build
     * its result.
     */
    public static class WgsContigAnnotations extends ContigAnnotations {
        private final GenBankContigSequence sequence;

        public static ContigAnnotations create(GenBankContigSequence sequence) throws IllegalArgumentException {
            return new WgsContigAnnotations(sequence);
        }

        WgsContigAnnotations(GenBankContigSequence seq) {
            this.sequence = seq;
        }

        /**
         * Unlike AnnotationGroup, this reuses the record's existing annotations and keeps only
         * those typed ACCESSION.
         */
        @Override
        public List<SequenceAnnotation> getAnnotations() {
            List<SequenceAnnotation> specificAnnotations = new ArrayList<>();
            for (SequenceAnnotation annotation : sequence.getSequenceAnnotations()) {
                if (ACCESSION.equals(annotation.getType())) {
                    specificAnnotations.add(annotation);
                }
            }

            return specificAnnotations;
        }

        /**
         * Expands the accession range stored in the given record, then fetches and joins those
         * records and delivers the assembled document to callback.
         */
        public void retrieveWgsContigs(GenBankContigSummarySequence sequence, NCBIGenBankService service,
                                       RetrieveCallback callback, int pageSize) throws IOException, DatabaseServiceException {
            List<String> accessions = getAccessions(sequence);
            fetchAndAssemble(service, callback, pageSize, accessions);
        }

        private void fetchAndAssemble(NCBIGenBankService service, RetrieveCallback callback, int pageSize, List<String> accessions) throws DatabaseServiceException, IOException {
            try {
                Map<String, GenBankSequenceDocument> documents = fetchDocuments(service, accessions, callback, pageSize);
                StringBuilder sequence = new StringBuilder();
                List<SequenceAnnotation> annotations = new ArrayList<>();
                // Accessions are walked in range order, not fetch order, so the joined sequence
                // follows the listed order; an accession the search did not return aborts the
                // whole assembly.
                for (String accession : accessions) {
                    GenBankSequenceDocument document = documents.get(accession);
                    if (document == null) {
                        throw new IllegalStateException("No sequence found for accession: " + accession);
                    }

                    // Offset is the length joined so far; source annotations are dropped and every
                    // other annotation is copied shifted by it.
                    int offset = sequence.length();
                    for (SequenceAnnotation annotation : document.getSequenceAnnotations()) {
                        if (!"source".equals(annotation.getType())) {
                            annotations.add(new SequenceAnnotation(annotation, offset));
                        }
                    }
                    // Marker for this piece in 1-based inclusive coordinates: with pieces of 500
                    // and 300 bases, the second gets 501-800.
                    SequenceAnnotationInterval interval = new SequenceAnnotationInterval(sequence.length() + 1,
                            sequence.length() + document.getSequenceLength());
                    annotations.add(new SequenceAnnotation(new SequenceAnnotation(
                            document.getAccession(), ACCESSION, new SequenceAnnotationInterval[]{interval}
                    )));
                    try {
                        sequence.append(document.getCharSequence());
                    } catch (OutOfMemoryError e) {
                        throw new DatabaseServiceException(e, e.getMessage(), false);
                    }
                }
                // The result is delivered through the callback rather than returned, and the field
                // set at construction is cast to the summary type here.
                callback.add(new GenBankContigFullNucleotideSequence(
                        (GenBankContigSummarySequence) this.sequence, sequence, annotations), Collections.<String, Object>emptyMap());
            } catch (IllegalStateException e) {
                throw new DatabaseServiceException(e, e.getMessage(), false);
            }
        }

        public boolean isSingle() {
            return false;
        }

        /**
         * Throws IllegalArgumentException when the record has neither a WGS_SCAFLD entry nor a WGS
         * or TSA entry.
         */
        private List<String> getAccessions(GenBankContigSequence sequence) {
            Element wgsElement = findWgsElement(sequence);
            if (wgsElement == null) {
                throw new IllegalArgumentException("No WGS element for " + sequence.getAccession());
            }
            return parseAccessions(sequence, wgsElement);
        }

        /**
         * WGS_SCAFLD is preferred; entries named WGS or TSA are considered only when it is absent.
         */
        protected Element findWgsElement(GenBankContigSequence sequence) {
            Element wgsElement = ContigAnnotations.findElement(sequence, WGS_SCAFLD);
            if (wgsElement == null) {
                return ContigAnnotations.findAltSeqElement(sequence, Arrays.asList("WGS", "TSA"));
            }
            return wgsElement;
        }
    }

    /**
     * Single-name form of findAltSeqElement.
     */
    public static Element findElement(GenBankContigSequence sequence, String name) {
        return ContigAnnotations.findAltSeqElement(sequence, Collections.singletonList(name));
    }

    /**
     * Walks Seq_alt-seq, then the first AltSeqData whose AltSeqData_name is in elementNames, then
     * its AltSeqData_items and AltSeqItem children, and returns that AltSeqItem. AltSeqData
     * entries are scanned in document order, so the first matching entry wins whatever the order
     * of elementNames. A missing step at any level yields null.
     */
    public static Element findAltSeqElement(GenBankContigSequence sequence, List<String> elementNames) {
        Element el = sequence.getElement();
        final Element altSeq = findChildElement(sequence,"Seq_alt-seq", el);
        if (altSeq == null) {
            return null;
        }
        @SuppressWarnings("unchecked") List<Element> altSeqDatas = altSeq.getChildren(sequence.getPrefix() + "AltSeqData");
        for (Element altSeqData : altSeqDatas) {
            for (String elementName : elementNames) {
                if (!elementName.equals(altSeqData.getChildText(sequence.getPrefix() + "AltSeqData_name"))) {
                    continue;
                }
                for (String element : Arrays.asList("AltSeqData_items", "AltSeqItem")) {
                    altSeqData = findChildElement(sequence, element, altSeqData);
                    if (altSeqData == null) {
                        return null;
                    }
                }
                return altSeqData;
            }
        }
        return null;
    }

    /**
     * First prefixed child with the given name, or null when there is none.
     */
    private static Element findChildElement(final GenBankContigSequence sequence, String name, Element el) {
        final List alts = sequence.getChildrenWithPrefix(el, name);
        if (alts.isEmpty()) {
            return null;
        }
        Element alt = (Element) alts.get(0);
        return alt;
    }

    /**
     * Alt-seq entry name tried first when locating WGS accessions.
     */
    public static final String WGS_SCAFLD = "WGS_SCAFLD";

    /**
     * Runs one ESearch over the nucleotide database for all accessions and retrieves the hits page
     * by page until a page comes back empty. Results are keyed by accession, and a later page
     * replaces an earlier document with the same accession.
     */
    protected static Map<String, GenBankSequenceDocument> fetchDocuments(NCBIGenBankService service, List<String> accessions, RetrieveCallback callback, int pageSize) throws DatabaseServiceException, IOException {
        List pageDocuments = new ArrayList<>();
        ESearchPager pager = new ESearchPager(buildQuery(accessions), "nucleotide");
        ProgressTracker fetchProgress = new ProgressTracker(callback, 0);
        List<String> pageAccessions = fetchAccessions(pager, fetchProgress);
        long totalContigs = fetchProgress.getCount();
        Map<String, GenBankSequenceDocument> documents = new HashMap<>();
        while (!pageAccessions.isEmpty()) {
            pageDocuments.clear();
            // One DEFAULT entry per accession on the page, parallel to pageAccessions, is passed
            // to retrieveSequences with it.
            for (int i = 0; i < pageAccessions.size(); i++) {
                pageDocuments.add(RetrievalDefaults.DEFAULT);
            }

            // A fresh collector for each page, given the count that the fetch tracker reached
            // after the latest search page.
            DocumentCollector collector = new DocumentCollector(callback, pageSize, totalContigs);
            service.retrieveSequences(pageAccessions, pageDocuments, collector);
            long totalSequences = collector.getCount();

            // The next page is requested only after this page's documents are retrieved; its
            // tracker starts from the number of sequences the collector counted.
            fetchProgress = new ProgressTracker(callback, totalSequences);
            pageAccessions = fetchAccessions(pager, fetchProgress);
            totalContigs = fetchProgress.getCount();
            documents.putAll(collector.documents);
        }
        return documents;
    }

    /**
     * Callback that keeps each retrieved GenBank document by accession instead of passing it on;
     * wrapped documents are unwrapped first and throw IllegalStateException if they hold none.
     */
    private static class DocumentCollector extends DocumentRetrieveCallback {
        final Map<String, GenBankSequenceDocument> documents = new HashMap<>();

        DocumentCollector(RetrieveCallback callback, int pageSize, long totalSequences) {
            super(callback, pageSize, totalSequences);
        }

        @Override
        protected void _add(PluginDocument document, Map<String, Object> properties) {
            store((GenBankSequenceDocument) document);
        }

        @Override
        protected void _add(AnnotatedPluginDocument document, Map<String, Object> properties) {
            store((GenBankSequenceDocument) document.getDocumentOrThrow(IllegalStateException.class));
        }

        private void store(GenBankSequenceDocument document) {
            documents.put(document.getAccession(), document);
        }
    }

    /**
     * Fetches the pager's next page of ids and reports the pager's total hit count to callback as
     * the overall total.
     */
    protected static List<String> fetchAccessions(ESearchPager pager, RetrieveCallback callback) throws IOException, DatabaseServiceException {
        final List<String> ids = pager.nextPage().getIds();
        callback.setStatus("", -1, false, -1, pager.getTotalCount(), -1);
        return ids;
    }

    /**
     * Each accession becomes an exact ACCESSION_FIELD match, with dashes replaced by colons, and
     * all of them are OR-ed into one query.
     */
    private static Query buildQuery(List<String> accessions) {
        List<Query> queries = new ArrayList<>();
        for (String accession : accessions) {
            String accessionContigBase = accession.replace("-", ":");
            queries.add(Query.Factory.createFieldQuery(DocumentField.ACCESSION_FIELD, Condition.EQUAL,
                    new Object[]{accessionContigBase}, Collections.<String, Object>emptyMap()));
        }

        return Query.Factory.createOrQuery(queries.toArray(new Query[queries.size()]),
                Collections.<String, Object>emptyMap());
    }

    /**
     * Expands start..end by splitting off their common prefix and counting through the numeric
     * remainder, zero-padded to the remainder's width. ABC0098 to ABC0102 has prefix ABC0 and
     * numbers 98 to 102 at width 3, giving ABC0098, ABC0099, ABC0100, ABC0101 and ABC0102. Unequal
     * lengths throw IllegalArgumentException, a non-numeric remainder throws
     * NumberFormatException, and a start above end gives an empty list.
     */
    private static List<String> expandAccessionRange(String start, String end) {
        if (start.equals(end)) {
            // a single accession rather than a range
            return Collections.singletonList(start);
        } else {
            final int len = start.length();
            if (len != end.length()) {
                throw new IllegalArgumentException("Accessions do not match: " + start + ", " + end);
            }

            int commonLen = 0;

            while (commonLen < len && start.charAt(commonLen) == end.charAt(commonLen)) {
                ++commonLen;
            }
            final String base = start.substring(0, commonLen);
            final int startNo = Integer.parseInt(start.substring(commonLen));
            final int endNo = Integer.parseInt(end.substring(commonLen));
            final List<String> result = new ArrayList<>();
            final int width = len - base.length();
            for (int i = startNo; i <= endNo; i++) {
                String val = Integer.toString(i);
                while (val.length() < width) {
                    val = "0" + val;
                }
                result.add(base + val);
            }
            return result;
        }
    }

    /**
     * AltSeqItem_first-accn may hold the whole range as start-end; otherwise the optional
     * AltSeqItem_last-accn supplies the end, which defaults to start for a single accession.
     */
    protected static List<String> parseAccessions(GenBankContigSequence sequence, Element rootElement) {
        String start = findRequiredChild(sequence, "AltSeqItem_first-accn", rootElement, false).getText();
        String end;
        if (start.contains("-")) {
            String[] accessionParts = start.split("-");
            assert accessionParts.length == 2;
            start = accessionParts[0];
            end = accessionParts[1];
        } else {
            Element endEl = findRequiredChild(sequence, "AltSeqItem_last-accn", rootElement, true);
            end = endEl == null ? start : endEl.getText();
        }
        return expandAccessionRange(start, end);
    }

    /**
     * Returns the first prefixed child with the given name; when there is none, returns null if
     * optional and throws IllegalArgumentException otherwise.
     */
    private static Element findRequiredChild(GenBankContigSequence sequence, String name, Element el, boolean optional) {
        List<?> children = sequence.getChildrenWithPrefix(el, name);
        if (children.isEmpty()) {
            if (optional) {
                return null;
            }
            throw new IllegalArgumentException("no " + name + " element");
        }
        return (Element) children.get(0);
    }

    /**
     * Annotation type used for the per-piece accession markers.
     */
    public static final String ACCESSION = "accession";
}
