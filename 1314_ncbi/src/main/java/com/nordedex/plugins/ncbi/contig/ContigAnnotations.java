package com.nordedex.plugins.ncbi.contig;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.Condition;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.plugins.ncbi.CountingCallback;
import com.nordedex.plugins.ncbi.NCBIConstants;
import com.nordedex.plugins.ncbi.NCBIGenBankService;
import com.nordedex.plugins.ncbi.documents.GenBankContigFullNucleotideSequence;
import com.nordedex.plugins.ncbi.documents.GenBankContigSequence;
import com.nordedex.plugins.ncbi.documents.GenBankContigSummarySequence;
import com.nordedex.plugins.ncbi.documents.GenBankSequenceDocument;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.QuerySource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jebl.util.ProgressListener;

import org.jdom.Element;

/**
 * Annotations for contigs.
 */
public abstract class ContigAnnotations {

    public abstract List<SequenceAnnotation> getAnnotations();

    public abstract boolean isSingleAccession();


    /**
     * Annotations built from the segments of a contig element, one per non-gap segment.
     */
    public static class ContigAnnotationList extends ContigAnnotations {

        private final List<ContigSegment> items;

        ContigAnnotationList(List<ContigSegment> items) {
            this.items = items;
        }

        /**
         * Computes the total segment length.
         *
         * @return the total segment length
         */
        public int getTotalLength() {
            int totalLength = 0;
            for (ContigSegment segment : items) {
                totalLength += segment.getLength();
            }
            return totalLength;
        }

        public static ContigAnnotationList forSequence(GenBankContigSequence sequence) throws IllegalArgumentException {
            try {
                // A parse failure is rethrown as IllegalArgumentException that names the sequence
                // and keeps the cause.
                final List<ContigSegment> contigs = ContigElementParser.parseSegments(sequence.getElementsByName("contig"));
                return new ContigAnnotationList(contigs);
            } catch (ContigElementParser.DodgyContentException is) {
                throw new IllegalArgumentException("Error getting contigs for " + sequence.getName() + ": " + is.getMessage(), is);
            }
        }

        @Override
        public List<SequenceAnnotation> getAnnotations() {
            List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>();
            for (ContigSegment segment : items) {
                if(!(segment instanceof GapSegment)) {
                    // The annotation name is the segment's start value, and the interval comes
                    // from the segment itself.
                    SequenceAnnotation annotation = new SequenceAnnotation(segment.getStart(), ACCESSION_TYPE);
                    annotation.addInterval(segment.getInterval());
                    annotations.add(annotation);
                }
            }
            return annotations;
        }

        @Override
        public boolean isSingleAccession() {
            // A list with one gap segment also counts as a single accession, even though
            // getAnnotations returns nothing for it.
            return items.size() == 1;
        }

        public ContigSegment getSingleItem() {
            // With assertions disabled, an empty list throws IndexOutOfBoundsException here and a
            // longer list silently returns its first item.
            assert isSingleAccession();
            return items.get(0);
        }
    }

    public static final String ACCESSION_TYPE = "accession";


    public static class WgsContigAnnotations extends ContigAnnotations {

        public static ContigAnnotations create(GenBankContigSequence element) throws IllegalArgumentException {
            return new WgsContigAnnotations(element);
        }

        private final GenBankContigSequence contig;

        WgsContigAnnotations(GenBankContigSequence element) {
            this.contig = element;
        }

        @Override
        public List<SequenceAnnotation> getAnnotations() {
            List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>();
            for (SequenceAnnotation annotation : contig.getSequenceAnnotations()) {
                // Only accession-type annotations already on the contig are returned, in their
                // original order.
                if(ACCESSION_TYPE.equals(annotation.getType())) {
                    annotations.add(annotation);
                }
            }
            return annotations;
        }

        /**
         * Fetches the WGS sequences listed by the given contig summary and adds them to the callback.
         *
         * @param contigSummary the contig summary whose WGS accessions are fetched
         * @param retrieveService the service for communicating with NCBI
         * @param callback a callback for reporting results and progress
         * @param maxContigBatchSize the batch size passed on to the document collector
         */
        public void fetchSequences(GenBankContigSummarySequence contigSummary, NCBIGenBankService retrieveService, RetrieveCallback callback, int maxContigBatchSize) throws IOException, DatabaseServiceException {
            List<String> accessions = getWgsAccessions(contigSummary);
            retrieveAndAssemble(retrieveService, callback, maxContigBatchSize, accessions);
        }

        /**
         * Fetches the given accessions and then sorts them into longest-first order to form a pseudo-contig
         *
         * @param retrieveService the service for communicating with NCBI
         * @param callback a callback for reporting results and progress. Contigs fetched will be added to this callback.
         * @param maxContigBatchSize the batch size passed on to the document collector
         * @param accessions the accessions of the contigs to fetch
         * @throws DatabaseServiceException if there was an error communicating with NCBI
         * @throws IOException if there was an error communicating with NCBI
         */
        private void retrieveAndAssemble(NCBIGenBankService retrieveService, RetrieveCallback callback, int maxContigBatchSize, List<String> accessions) throws DatabaseServiceException, IOException {
            try {
                Map<String, GenBankSequenceDocument> docsByAccession = fetchDocuments(retrieveService, accessions, callback, maxContigBatchSize);

                // Only a single accession avoids the list wrapper. If the fetch produced no
                // document for it, get returns null and the next call fails on it.
                if (accessions.size() == 1) {
                    // We don't really want a list-thing with only one sequence in it
                    // so discard the list and relabel the single document
                    String accession = accessions.get(0);
                    final GenBankSequenceDocument downloadedDoc = docsByAccession.get(accession);
                    // The cast requires that this object was created from a
                    // GenBankContigSummarySequence.
                    callback.add(new GenBankContigFullNucleotideSequence((GenBankContigSummarySequence) contig,
                            downloadedDoc.getCharSequence(), downloadedDoc.getSequenceAnnotations()), Collections.<String,Object>emptyMap());

                } else {
                    ArrayList<SequenceDocument> seqDocuments = new ArrayList<SequenceDocument>(docsByAccession.values());

                    // Present in order of decreasing length
                    Collections.sort(seqDocuments, new Comparator<SequenceDocument>() {
                        public int compare(SequenceDocument o1, SequenceDocument o2) {
                            // Longest sequence first. Subtraction cannot overflow here because
                            // sequence lengths are non-negative ints.
                            return o2.getSequenceLength() - o1.getSequenceLength();
                        }
                    });

                    // Create a sequence list 
                    DefaultSequenceListDocument list = DefaultSequenceListDocument.forBothSequenceTypes(seqDocuments, ProgressListener.EMPTY);
                    list.setName(contig.getName());
                    list.setUrn(contig.getURN());
                    for (DocumentField field : contig.getDisplayableFields()) {
                        // Identity comparison against the shared field constant. Every other
                        // displayable field of the contig is copied onto the list with its value.
                        if (field == DocumentField.TOPOLOGY_FIELD) {
                            // topology is not copied to the sequence list
                            continue;
                        }
                        list.addDisplayableField(field);
                        list.setFieldValue(field.getCode(), contig.getFieldValue(field.getCode()));
                    }

                    // Mark the list as containing WGS sequences
                    list.setFieldValue(WGS_FIELD.getCode(), true);
                    callback.add(list, Collections.<String, Object>emptyMap());
                }
            } catch (IllegalStateException e) {
                // An IllegalStateException from unwrapping a document in DocumentCollector is
                // reported as a DatabaseServiceException, passing false as the third argument.
                throw new DatabaseServiceException(e, e.getMessage(), false);
            }
        }

        @Override
        public boolean isSingleAccession() {
            return false;
        }

        /**
         * Accessions from all matching elements are concatenated in element order, and duplicates
         * are kept. A contig with no matching element throws IllegalArgumentException.
         */
        private List<String> getWgsAccessions(GenBankContigSequence element) {
            List<Element> wgsElements = findWgsElements(element);
            if(wgsElements == null) {
                throw new IllegalArgumentException("No WGS element for " + element.getAccession());
            }

            List<String> accessions = new ArrayList<String>();
            for (Element wgsElement : wgsElements) {
                accessions.addAll(getAccessionsFromElement(element, wgsElement));
            }
            return accessions;
        }

        protected List<Element> findWgsElements(GenBankContigSequence element) {
            // The WGS_SCAFLD entry takes precedence. WGS and TSA entries are used only when no
            // scaffold entry is present.
            List<Element> wgsElements = findElements(element, WGS_SCAFFOLD_ELEMENT);
            if(wgsElements == null) {
                // Fall back to alt-seq data named "WGS" or "TSA"
                wgsElements = findAltSeqElements(element, Arrays.asList("WGS", "TSA"));
            }
            return wgsElements;
        }
    }

    public static List<Element> findElements(GenBankContigSequence element, String elementName) {
        return findAltSeqElements(element, Collections.singletonList(elementName));
    }

    /**
     * Returns the AltSeqItem element found under AltSeqData_items for each AltSeqData whose name
     * is in itemNames. Only the first Seq_alt-seq under the root is searched.
     */
    public static List<Element> findAltSeqElements(GenBankContigSequence element, List<String> itemNames) {
        Element altSeqElem = findFirstChild(element, "Seq_alt-seq", element.getRootElement());
        if(altSeqElem == null) {
            return null;
        }
        List<Element> list = new ArrayList<Element>();
        // The alt-seq element is looked up through contig.getChildElements, but its AltSeqData
        // children are read with the element's prefix added to the name. Both lookups must agree
        // on the namespace prefix.
        for (Element child : (List<Element>)altSeqElem.getChildren(element.getPrefix() + "AltSeqData")) {
            for (String itemName : itemNames) {
                // A child matching more than one name in itemNames is added once per match.
                if(itemName.equals(child.getChildText(element.getPrefix() + "AltSeqData_name"))) {
                    Element items = findDescendant(element, child, "AltSeqData_items", "AltSeqItem");
                    if(items != null) {
                        list.add(items);
                    }
                }
            }
        }
        // Null rather than an empty list signals that nothing was found. findWgsElements relies on
        // this to try its fallback names, and getWgsAccessions relies on it to reject the contig.
        return list.isEmpty() ? null : list;
    }

    public static final DocumentField WGS_FIELD = DocumentField.createBooleanField("WGS", "Document list containing WGS sequences", "is_wgs_list", false, true);

    /**
     * @param element an element
     * @param names an ordered list of names of elements to search recursively
     * @return the first descendant whose name matches each progressive name in the list
     */
    private static Element findDescendant(GenBankContigSequence contig, Element element, String... names) {
        for (String name : names) {
            element = findFirstChild(contig, name, element);
            if(element == null) {
                return null;
            } 
        }
        return element;
    }

    private static Element findFirstChild(GenBankContigSequence contig, String name, Element parentElement) {
        List<Element> children = contig.getChildElements(parentElement, name);
        return children.isEmpty() ? null : children.get(0);
    }

    public static final String WGS_SCAFFOLD_ELEMENT = "WGS_SCAFLD";

    /**
     * Pages through the OR query of all accessions. Each page of accession hits is fetched in
     * full, and the next page is requested only after the current one is stored. The loop stops
     * when a page comes back empty.
     */
    protected static Map<String, GenBankSequenceDocument> fetchDocuments(NCBIGenBankService retrieveService, List<String> accessions, RetrieveCallback callback, int maxContigBatchSize) throws DatabaseServiceException, IOException {
        List allDataIntervals = new ArrayList();
        QuerySource accessionQuerySource = new QuerySource(createAccessionQuery(accessions), "nucleotide");

        // The count is threaded through each callback as the next one's starting count, so
        // progress keeps running across pages instead of restarting at zero.
        CountingCallback findCallback = new CountingCallback(callback, 0);
        List<String> accessionsForNextFetch = fetchAccessions(accessionQuerySource, findCallback);
        long startCount = findCallback.getCount();

        Map<String, GenBankSequenceDocument> docsByAccession = new HashMap<String, GenBankSequenceDocument>();

        while(!accessionsForNextFetch.isEmpty()) {
            // retrieveRanges is given one interval per accession, so the interval list must be
            // rebuilt to the size of each page.
            allDataIntervals.clear();
            // one full-range interval per accession
            for (int ii=0; ii < accessionsForNextFetch.size(); ii++) {
                allDataIntervals.add(NCBIConstants.ALL_DATA_INTERVAL);
            }
            DocumentCollector docCollector = new DocumentCollector(callback, maxContigBatchSize, startCount);
            retrieveService.retrieveRanges(accessionsForNextFetch, allDataIntervals, docCollector);
            startCount = docCollector.getCount();
            CountingCallback findCallback2 = new CountingCallback(callback, startCount);
            accessionsForNextFetch = fetchAccessions(accessionQuerySource, findCallback2);
            startCount = findCallback2.getCount();
            // Documents are keyed by the accession the document reports. A later page with the
            // same accession replaces the earlier entry.
            docsByAccession.putAll(docCollector.documentsByAccession);
        }
        return docsByAccession;
    }
    
    /**
     * Collects fetched documents by accession as well as passing them through the base callback. A
     * document that is not a GenBankSequenceDocument fails the cast with a ClassCastException.
     */
    private static class DocumentCollector extends DocumentRetrieveCallback {

        final Map<String, GenBankSequenceDocument> documentsByAccession = new HashMap<String, GenBankSequenceDocument>();

        DocumentCollector(RetrieveCallback callback, int maxContigBatchSize, long startCount) {
            super(callback, maxContigBatchSize, startCount);
        }

        @Override
        protected void _add(PluginDocument document, Map<String, Object> properties) {
            store((GenBankSequenceDocument) document);
        }

        @Override
        protected void _add(AnnotatedPluginDocument document, Map<String, Object> properties) {
            // Unwrapping failures surface as IllegalStateException, which retrieveAndAssemble
            // turns into a DatabaseServiceException.
            store((GenBankSequenceDocument) document.getDocumentOrThrow(IllegalStateException.class));
        }

        private void store(GenBankSequenceDocument document) {
            documentsByAccession.put(document.getAccession(), document);
        }
    }

    protected static List<String> fetchAccessions(QuerySource query, RetrieveCallback callback) throws IOException, DatabaseServiceException {
        List<String> accessions = query.nextBatch().getAccessions();
        // Only the total count is known at this point. The -1 values leave the other progress
        // fields unspecified.
        callback.setStatus("", -1, false, -1, query.getTotalCount(), -1);
        return accessions;
    }

    /**
     * @param accessions some accessions
     * @return A query that should give all sequences with those accessions when run on NCBI's http://www.ncbi.nlm.nih.gov/nuccore/ website
     */
    private static Query createAccessionQuery(List<String> accessions) {
        List<Query> fieldQueries = new ArrayList<Query>();
        for (String accession : accessions) {
            // use colons in place of dashes
            accession = accession.replace("-", ":");
            fieldQueries.add(Query.Factory.createFieldQuery(DocumentField.ACCESSION_FIELD, Condition.EQUAL, new Object[] {accession}, Collections.<String, Object>emptyMap()));
        }
        return Query.Factory.createOrQuery(fieldQueries.toArray(new Query[fieldQueries.size()]), Collections.<String,Object>emptyMap());
    }

    /**
     * @param startAccession the beginning of the range to expand. Must match endAccession except for the last n numeric characters.
     * @param endAccession the end of the range to expand. Must match startAccession except for the last n numeric characters.
     * @return a list of expanded accessions. Both startAccession and endAccession will be included.
     */
    private static List<String> expandAccessionRange(String startAccession, String endAccession) {
        // Equal accessions short-circuit. Otherwise parsing an empty remainder would throw.
        if(startAccession.equals(endAccession)) {
            return Collections.singletonList(startAccession);
        }

        int accessionLength = startAccession.length();
        // Padding assumes both ends have the same width, so accessions of different lengths are
        // rejected.
        if(accessionLength != endAccession.length()) {
            throw new IllegalArgumentException("Accessions do not match: " + startAccession + ", " + endAccession);
        }

        // assumes the range is given in lexicographically increasing directions
        int commonPrefixLength = 0;
        for (int ii=0; ii < accessionLength && (startAccession.charAt(ii) == endAccession.charAt(ii)); ii++) {
            commonPrefixLength++;
        }

        String commonPrefix = startAccession.substring(0, commonPrefixLength);
        int start = Integer.parseInt(startAccession.substring(commonPrefixLength));
        int end = Integer.parseInt(endAccession.substring(commonPrefixLength));
        List<String> accessions = new ArrayList<String>();
        int accessionSuffixLength = accessionLength - commonPrefix.length();
        for (int ii=start; ii <= end; ii++) {
            String candidate = Integer.toString(ii);
            while(candidate.length() < accessionSuffixLength) {
                candidate = "0" + candidate;  // prefix a 0
            }
            accessions.add(commonPrefix + candidate);
        }
        return accessions;
    }

    protected static List<String> getAccessionsFromElement(GenBankContigSequence element, Element wgsElement) {
        String startAccession = findChildElement(element, "AltSeqItem_first-accn", wgsElement, false).getText();
        String endAccession;
        // A first accession of the form "X-Y" is treated as the whole range. With more than one
        // dash, the assert fails when assertions are enabled. Otherwise only the first two parts
        // are used.
        if(startAccession.contains("-")) {
            // In some cases WGS actually has a range in one accession, so we need this hack.
            String[] ends = startAccession.split("-");
            assert ends.length == 2;
            startAccession = ends[0];
            endAccession = ends[1];
        } else {
            Element lastAccnEl = findChildElement(element, "AltSeqItem_last-accn", wgsElement, true);
            // defaults to the first accession when the last one is absent
            endAccession = lastAccnEl == null ? startAccession : lastAccnEl.getText();
        }
        return expandAccessionRange(startAccession, endAccession);
    }

    private static Element findChildElement(GenBankContigSequence element, String childName, Element parent, boolean optional) {
        List<Element> firstAccnElement = element.getChildElements(parent, childName);
        if (firstAccnElement.isEmpty()) {
            if (optional) {
                return null;
            } else {
                throw new IllegalArgumentException("no " + childName + " element");
            }
        }
        return firstAccnElement.get(0);
    }
}
