package com.nordedex.plugins.ncbi.contig;

import com.nordedex.geneious.common.logging.BlastLogger;
import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.plugins.ncbi.NCBIGenBankService;
import com.nordedex.plugins.ncbi.ProgressRetrieveCallback;
import com.nordedex.plugins.ncbi.documents.GenBankContigFullNucleotideSequence;
import com.nordedex.plugins.ncbi.documents.GenBankContigSequence;
import com.nordedex.plugins.ncbi.documents.GenBankContigSummarySequence;
import com.nordedex.plugins.ncbi.documents.GenBankSequenceDocument;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jebl.util.ProgressListener;

import org.jdom.Element;

/**
 * Something which has a list of accessions/contigs that should be retrieved from GenBank
 */
public abstract class ContigSource {

    public static final String ACCESSION_TYPE = "accession";

    /**
     * Names found in Seq_alt-seq -> AltSeqData -> AltSeqData_name
     */
    public static final String WGS_SCAFFOLD_TYPE = "WGS_SCAFLD";
    public static final String WGS_TYPE = "WGS";

    public static final String TSA_TYPE = "TSA"; // Transcriptome Shotgun Assembly

    /**
     * A contig source based on coordinates
     */
    public static class ContigIntervalSource extends ContigSource {

        /**
         * Gap contigs are included, so they count toward the total length but produce no
         * annotation.
         */
        private final List<Contig> contigs;

        ContigIntervalSource(List<Contig> contigs) {
            this.contigs = contigs;
        }

        /**
         * Gets the combined length of all constituent contigs
         *
         * @return total length of contigs
         */
        public int getTotalLength() {
            // An int total; lengths are summed as they are, with no overflow check.
            int total = 0;
            for (Contig contig : contigs) {
                total += contig.getLength();
            }
            return total;
        }

        public static ContigIntervalSource fromSequence(GenBankContigSequence sequence) throws IllegalArgumentException {
            try {
                return new ContigIntervalSource(ContigInterval.parseContigs(sequence.getElements("contig")));
            } catch (ContigInterval.DodgyContentException e) {
                throw new IllegalArgumentException("Error getting contigs for " + sequence.getName() + ": " + e.getMessage(), e);
            }
        }

        @Override
        public List<SequenceAnnotation> getAnnotations() {
            List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>();
            for(Contig contig : contigs) {
                if(contig instanceof GapContig) continue;
                SequenceAnnotation annotation = new SequenceAnnotation(contig.getAccession(), ACCESSION_TYPE);
                annotation.addInterval(contig.getInterval());
                annotations.add(annotation);
            }
            return annotations;
        }

        @Override
        public boolean isSingleContig() {
            return contigs.size() == 1;
        }

        public Contig getSingleContig() {
            assert isSingleContig();
            return contigs.get(0);
        }
    }


    /**
     * Returns null rather than an empty list when nothing matches.
     */
    public static List<Element> findAltSeqItems(GenBankContigSequence sequence, String type) {
        return findAltSeqItems(sequence, Collections.singletonList(type));
    }

    public static List<Element> findAltSeqItems(GenBankContigSequence sequence, List<String> types) {

        Element altSeq = findChildElement(sequence, "Seq_alt-seq", sequence.getSequenceElement());
        // No Seq_alt-seq element gives null, the same as finding no matching items.
        if(altSeq == null) return null;

        List<Element> elements = new ArrayList<Element>();

        List<Element> altSeqDatas = altSeq.getChildren(sequence.getNamespacePrefix() + "AltSeqData");
        for (Element altSeqData : altSeqDatas) {

            // An AltSeqData matching several listed types is added once per match.
            for (String type : types) {
                if (type.equals(altSeqData.getChildText(sequence.getNamespacePrefix() + "AltSeqData_name"))) {
                    // Only the first AltSeqItem under each AltSeqData_items is used.
                    final Element altSeqItems = findElementPath(sequence, altSeqData, "AltSeqData_items", "AltSeqItem");
                    if (altSeqItems != null) {
                        elements.add(altSeqItems);
                    }
                }
            }
        }

        return elements.isEmpty() ? null : elements;
    }

    private static Element findElementPath(GenBankContigSequence sequence, Element root, String... pathNames) {
        Element current = root;
        for (String pathName : pathNames) {
            current = findChildElement(sequence, pathName, current);
            // A missing step anywhere in the path gives null instead of throwing.
            if(current == null) return null;
        }
        return current;
    }

    private static Element findChildElement(GenBankContigSequence sequence, String pathName, Element current) {
        List<Element> children = sequence.getChildElements(current, pathName);
        if(children.isEmpty()) {
            return null;
        }
        // When several children share the name, the first one wins.
        return children.get(0);
    }

    public abstract List<SequenceAnnotation> getAnnotations();

    public abstract boolean isSingleContig();

    public static final DocumentField WGS_LIST_FIELD = DocumentField.createBooleanField("WGS", "Document list containing WGS sequences", "is_wgs_list", false, true);

    /**
     * A contig source based on a set of identifiers or accessions
     */
    public static class GenBankContigSource extends ContigSource {
        private final GenBankContigSequence contigSequence;

        public static ContigSource create(GenBankContigSequence sequence) throws IllegalArgumentException {
            return new GenBankContigSource(sequence);
        }

        GenBankContigSource(GenBankContigSequence contigSequence) {
            this.contigSequence = contigSequence;
        }

        @Override
        public boolean isSingleContig() {
            return false;
        }

        @Override
        public List<SequenceAnnotation> getAnnotations() {
            List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>();
            for (SequenceAnnotation annotation : contigSequence.getSequenceAnnotations()) {
                if (ACCESSION_TYPE.equals(annotation.getType())) {
                    annotations.add(annotation);
                }
            }
            return annotations;
        }

        /**
         * Downloads the full GenBank document for each contig.
         * Be aware that these downloads can be extremely large.
         *
         * @param summary the summary sequence whose contigs are downloaded
         * @param geneiousService a GenBank service
         * @param callback receives the downloaded documents and progress
         * @param threadCount the number of threads used to fetch data from the server
         * @throws java.io.IOException
         * @throws com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException
         */
        public void retrieveFullSequences(GenBankContigSummarySequence summary, NCBIGenBankService geneiousService, RetrieveCallback callback, int threadCount) throws IOException, DatabaseServiceException {
            Map<String, List<String>> contigs = collectAccessionGroups(summary);
            assembleDocuments(geneiousService, callback, threadCount, contigs);
        }

        private void assembleDocuments(NCBIGenBankService geneiousService, RetrieveCallback callback, int threadCount, Map<String, List<String>> contigs) throws DatabaseServiceException, IOException {
            try {
                boolean correctDescription = true;
                long bytesDownloaded = 0;
                for (String name : contigs.keySet()) {
                    // Each group's tracker starts from the bytes already counted by earlier
                    // groups, so progress keeps rising across groups.
                    ProgressRetrieveCallback tracker = new ProgressRetrieveCallback(callback, bytesDownloaded);
                    List<String> accessions = contigs.get(name);
                    Map<String, GenBankSequenceDocument> documents = fetchDocuments(geneiousService, accessions, tracker, threadCount);
                    // On cancel, the remaining groups are skipped silently and no exception is
                    // thrown.
                    if (tracker.isCanceled()) {
                        return;
                    }

                    // A single accession becomes one full sequence named after the summary with
                    // the group name. This assumes the fetched map holds that accession.
                    if (accessions.size() == 1) {
                        GenBankSequenceDocument sequenceDocument = documents.get(accessions.get(0));
                        GenBankContigFullNucleotideSequence resultDocument = new GenBankContigFullNucleotideSequence((GenBankContigSummarySequence) contigSequence, sequenceDocument.getCharSequence(), sequenceDocument.getSequenceAnnotations());
                        resultDocument.setName(resultDocument.getName() + " (" + name + ")");

                        callback.add(resultDocument, Collections.<String, Object>emptyMap());
                    } else {
                        List<GenBankSequenceDocument> documentList = new ArrayList<GenBankSequenceDocument>(documents.values());
                        // Results are sorted by name because the map order is arbitrary.
                        documentList.sort(Comparator.comparing(PluginDocument::getName));

                        DefaultSequenceListDocument contigList = DefaultSequenceListDocument.forBothSequenceTypes(documentList, ProgressListener.EMPTY);
                        contigList.setName(contigSequence.getName() + " (" + name + ")");
                        URN base = contigSequence.getURN();
                        // The first list keeps the summary's URN unchanged. Later lists, when
                        // there are several groups, get the group name appended with whitespace
                        // turned into underscores, for example "WGS 2" becomes "WGS_2". This keeps
                        // their URNs distinct.
                        if(contigs.size() > 1 && !correctDescription) {
                            // We need to be able to match this list with the summary - so we need to modify the last element of the URN
                            if(base == null) {
                                throw new IllegalStateException("All documents from GenBank should have a URN/identifier, if there is no URN the summary matching won't work correctly");
                            }
                            base = new URN("sequence", "genbank", base.element + name.replaceAll("\\s+", "_"));
                        }
                        contigList.setUrn(base);
                        // Only list groups clear this flag. A single-accession group before the
                        // first list does not use up the unchanged URN.
                        correctDescription = false;

                        for (DocumentField field : contigSequence.getDisplayableFields()) {
                            // Topology is not copied to the list.
                            if(field == DocumentField.TOPOLOGY_FIELD) continue;
                            contigList.addDisplayableField(field);
                            contigList.setFieldValue(field.getCode(), contigSequence.getFieldValue(field.getCode()));
                        }

                        Object summarizedDescription = contigSequence.getFieldValue(DocumentField.DESCRIPTION_FIELD.getCode());
                        // For example, a summary description "Foo genome, whole genome shotgun"
                        // with accessions A01 to A09 gives "Foo genome (A01-A09)". The range uses
                        // list order, not sorted names.
                        String range = accessions.get(0) + "-" + accessions.get(accessions.size() - 1);
                        String description;
                        if (summarizedDescription != null) {
                            description = ((String) summarizedDescription).split(",")[0] + " (" + range + ")";
                        } else {
                            description = range;
                        }
                        contigList.setFieldValue(DocumentField.DESCRIPTION_FIELD, description);
                        contigList.setFieldValue(WGS_LIST_FIELD.getCode(), true);

                        callback.add(contigList, Collections.<String, Object>emptyMap());
                    }

                    bytesDownloaded = tracker.getTotalBytesDownloaded();
                }
            } catch (IllegalStateException e) {
                // Turns the missing-URN failure into a service exception for the caller.
                throw new DatabaseServiceException(e, e.getMessage(), false);
            }
        }

        /**
         * Fetches all the documents for a set of accessions
         *
         * @param geneiousService a GenBank service
         * @param accessions accessions of the documents to download
         * @param callback for reporting progress
         * @param threadCount the number of fetches to make from GenBank at once
         * @return a Map of accession to the corresponding document
         * @throws DatabaseServiceException
         */
        private static Map<String, GenBankSequenceDocument> fetchDocuments(NCBIGenBankService geneiousService, List<String> accessions, RetrieveCallback callback, int threadCount) throws DatabaseServiceException {
            // The accumulated collector documents are copied into a new map for the caller.
            DocumentCollector collector = new DocumentCollector(callback, threadCount, 0);
            geneiousService.retrieveByAccessions(accessions, collector);
            return new HashMap<String, GenBankSequenceDocument>(collector.documents);
        }

        /**
         * Expands an accession range to list of accessions.
         * If the first & last are from the same set it works, but not across sets (eg. "EG000000" & "XY999999").
         *
         * @param first the first accession in the range
         * @param last the last accession in the range
         * @return a list of all the accessions in the range
         */
        @SuppressWarnings("AccessToStaticFieldLockedOnInstance")
        private static List<String> expandAccessionRange(String first, String last) {
            // If last sorts before first, the loop below yields an empty list, and that group is
            // later dropped.
            if (first.equals(last)) return Collections.singletonList(first);

            // For example, "ULMH01000009" and "ULMH01000011" share the prefix "ULMH010000". The
            // numbers run from 9 to 11, zero-padded to 2 digits, giving ...09, ...10, ...11.
            final int prefixChars = commonPrefixLength(first, last);
            final String prefix = first.substring(0, prefixChars);
            // The suffix must be digits that fit an int; otherwise NumberFormatException is
            // thrown.
            final int firstNumber = Integer.parseInt(first.substring(prefixChars));
            final int lastNumber = Integer.parseInt(last.substring(prefixChars));

            List<String> out = new ArrayList<String>();
            final int numberOfChars = first.length() - prefix.length();
            for (int i = firstNumber; i <= lastNumber; i++) {
                String num = Integer.toString(i);
                // Padding restores the width of the digits that differed, so numbers keep their
                // original length.
                while(num.length() < numberOfChars) {
                    num = "0" + num;
                }
                out.add(prefix + num);
            }
            return out;
        }

        /**
         * Gets the length of the common prefix of two strings
         *
         * @param first the first string
         * @param other the second string
         * @return the number of leading characters both strings share
         */
        private static int commonPrefixLength(String first, String other) {
            int length = first.length();
            // Accessions of different lengths are rejected rather than compared.
            if(length != other.length()) {
                throw new IllegalArgumentException("Accessions do not match: " + first + ", " + other);
            }
            int prefixChars = 0;
            for (int i = 0; i < length; i++) {
                if (first.charAt(i) == other.charAt(i)) {
                    prefixChars++;
                } else {
                    break;
                }
            }
            return prefixChars;
        }

        /**
         * The GenBank XML document that backs this sequence has lists of accessions of different types (e.g. WGS, TSA) inside
         * For each element, this returns the ranges of accessions listed inside and groups them together
         * by the type of the element they were in
         *
         * @param contigSequence the document to search for accession ranges
         * @return a Map of a group name (e.g. WGS, WGS 1, WGS 2 etc) that corresponds to the element of a given type (possibly
         * of one accession range e.g. WGS_SCAFLD) to the list of all accessions in that list.
         *
         * If there are multiple lists of the same type then these are
         * listed as e.g. WGS 1, WGS 2, etc.
         */
        public Map<String, List<String>> collectAccessionGroups(GenBankContigSequence contigSequence) {
            // Keys are type names, numbered from 1 when a type has several lists. HashMap order
            // decides the order in which groups are downloaded and which list keeps the plain URN.
            Map<String, List<String>> names = new HashMap<String, List<String>>();
            collectAccessionsOfType(contigSequence, WGS_TYPE, names);
            collectAccessionsOfType(contigSequence, WGS_SCAFFOLD_TYPE, names);
            collectAccessionsOfType(contigSequence, TSA_TYPE, names);
            collectAccessionsOfType(contigSequence, "TLS", names);

            // No known accession list type was found
            if(names.isEmpty()) {
                // An empty result is an error only outside a distribution. In a distribution it is
                // logged, and an empty map is returned, so nothing is downloaded.
                if(!PrivateApiUtilities.isRunningFromADistribution()) {
                    throw new IllegalArgumentException("No WGS element for "+contigSequence.getRecordId() + ", please check whether NCBI introduced a new type we need to handle");
                } else {
                    BlastLogger.log("No WGS element for " +contigSequence.getRecordId());
                }
            }

            return names;

        }

        private void collectAccessionsOfType(GenBankContigSequence contigSequence, String type, Map<String, List<String>> names) {
            List<Element> items = findAltSeqItems(contigSequence, type);

            if(items == null || items.isEmpty()) return;

            // A single list of a type is keyed by the bare type name. With several lists, every
            // one is numbered, including the first.
            boolean multiple = items.size() > 1;
            for (int i = 0; i < items.size(); i++) {
                Element item = items.get(i);
                List<String> accessions = readAccessionRange(contigSequence, item);
                // Empty ranges are skipped, but the numbering still counts them, so keys can have
                // gaps.
                if (accessions.isEmpty()) continue;

                names.put(type + (multiple ? ' ' + Integer.toString(i+1) : ""), accessions);
            }
        }

        private static List<String> readAccessionRange(GenBankContigSequence contigSequence, Element item) {
            //  <AltSeqItem_first-accn>ULMH01000001-ULMH01029142</AltSeqItem_first-accn>
            Element firstAccession = findOptionalChild(contigSequence, "AltSeqItem_first-accn", item, false);
            String firstAcc = firstAccession.getText();
            String lastAcc;
            if (firstAcc.contains("-")) {
                // Contig accessions look like ULMH01000001-ULMH01005072, we need to parse this out
                String[] split = firstAcc.split("-");
                // Only one dash is expected. Extra parts would be ignored when assertions are off.
                assert split.length == 2;
                firstAcc = split[0];
                lastAcc = split[1];
            } else {
                Element e = findOptionalChild(contigSequence, "AltSeqItem_last-accn", item, true);
                // Without a last accession, the range is the single first accession.
                lastAcc = (e == null) ? firstAcc : e.getText();
            }
            return expandAccessionRange(firstAcc, lastAcc);
        }

        private static Element findOptionalChild(GenBankContigSequence contigSequence, String tag, Element item, boolean optional){
            List<Element> matches = contigSequence.getChildElements(item, tag);
            if(matches.isEmpty()) {
                if(optional) {
                    return null;
                }
                else {
                    throw new IllegalArgumentException("no " + tag + " element");
                }
            }
            return matches.get(0);
        }
    }
}
