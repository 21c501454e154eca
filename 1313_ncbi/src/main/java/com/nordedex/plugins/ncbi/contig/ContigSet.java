/*
 * Supplies accession annotations for a GenBank contig sequence in two ways: ContigFinder parses
 * the raw "contig" field into components and annotates each non-gap piece, while ContigAssembler
 * reuses the sequence's existing "accession" annotations and can download the listed pieces.
 * Assembly reads the Seq_alt-seq XML for WGS, WGS scaffold and TSA items, expands each accession
 * range into single accessions, then fetches each group through AccessionMapCallback. A group with
 * one accession becomes a full nucleotide sequence; larger groups become a name-sorted sequence
 * list document. A running download offset is carried from group to group.
 */
package com.nordedex.plugins.ncbi.contig;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.plugins.ncbi.NCBIGenBankService;
import com.nordedex.plugins.ncbi.documents.GenBankContigFullNucleotideSequence;
import com.nordedex.plugins.ncbi.documents.GenBankContigSequence;
import com.nordedex.plugins.ncbi.documents.GenBankContigSummarySequence;
import com.nordedex.plugins.ncbi.documents.GenBankSequenceDocument;
import com.nordedex.plugins.ncbi.OffsetRetrieveCallback;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jebl.util.ProgressListener;

import org.jdom.Element;

public abstract class ContigSet {
    public static final String SCAFFOLDS_SUFFIX = " (Scaffolds)";
    public static final String CONTIGS_SUFFIX = " (Contigs)";
    public static final String ACCESSION_TYPE = "accession";
    public static final String WGS_SCAFFOLD_KEY = "WGS_SCAFLD";
    public static final String WGS_KEY = "WGS";
    public static final String TSA_KEY = "TSA";
    /**
     * Boolean field set to true on every sequence list document that assembly produces.
     */
    public static final DocumentField IS_WGS_LIST_FIELD = DocumentField.createBooleanField("WGS", "Document list containing WGS sequences", "is_wgs_list", false, true);

    public static class ContigFinder extends ContigSet {
        private final List<ContigComponent> contigs;

        ContigFinder(List<ContigComponent> contigs) {
            this.contigs = contigs;
        }

        /**
         * Gap lengths count too, so this is the full span including unsequenced runs.
         */
        public int getTotalLength() {
            int length = 0;
            for (ContigComponent contig : contigs) {
                length += contig.getLength();
            }
            return length;
        }

        public static ContigFinder fromSequence(GenBankContigSequence gen) throws IllegalArgumentException {
            try {
                // Parse failures are rethrown as IllegalArgumentException carrying the sequence
                // name.
                return new ContigFinder(ContigInterval.parseAll(gen.getRawFieldValue("contig")));
            } catch (ContigInterval.DodgyContentException e) {
                throw new IllegalArgumentException("Error getting contigs for " + gen.getName() + ": " + e.getMessage(), e);
            }
        }

        @Override
        public List<SequenceAnnotation> getAnnotations() {
            List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>();
            for (ContigComponent contig : contigs) {
                if(contig instanceof ContigGap) {
                    // Gaps must be skipped, since ContigGap.getInterval throws.
                    continue;
                }
                // Each non-gap component becomes one annotation, named after the component, typed
                // "accession" and holding its single interval.
                SequenceAnnotation annotation = new SequenceAnnotation(contig.getName(), ACCESSION_TYPE);
                annotation.addInterval(contig.getInterval());
                annotations.add(annotation);
            }
            return annotations;
        }

        @Override
        public boolean isSingleContig() {
            return contigs.size() == 1;
        }

        public ContigComponent getSingleContig() {
            // The assertion only runs when assertions are enabled; otherwise the first component
            // is returned whatever the count, and an empty list throws IndexOutOfBoundsException.
            assert isSingleContig();
            return contigs.get(0);
        }
    }

    public static class ContigAssembler extends ContigSet {
        private final GenBankContigSequence sequence;

        public static ContigSet fromSequence(GenBankContigSequence gen) throws IllegalArgumentException {
            return new ContigAssembler(gen);
        }

        ContigAssembler(GenBankContigSequence sequence) {
            this.sequence = sequence;
        }

        @Override
        public boolean isSingleContig() {
            // Always false here, even when the sequence lists a single piece.
            return false;
        }

        @Override
        public List<SequenceAnnotation> getAnnotations() {
            List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>();
            for (SequenceAnnotation annotation : sequence.getSequenceAnnotations()) {
                // Keeps only annotations typed "accession" and drops every other annotation type.
                if(ACCESSION_TYPE.equals(annotation.getType())) {
                    annotations.add(annotation);
                }
            }
            return annotations;
        }

        /**
         * Performs a full sequence download
         */
        public void assemble(GenBankContigSummarySequence summarySequence, NCBIGenBankService service, RetrieveCallback callback, int count) throws IOException, DatabaseServiceException {
            Map<String, List<String>> seqMap = buildSequenceMap(summarySequence);
            retrieveAndAssemble(service, callback, count, seqMap);
        }

        private void retrieveAndAssemble(NCBIGenBankService service, RetrieveCallback callback, int count,
                                         Map<String, List<String>> seqMap) throws DatabaseServiceException, IOException {
            try {
                // Each group's OffsetRetrieveCallback is built from the downloaded count that the
                // previous group's callback reports, so the first group starts at zero.
                long offset = 0;
                // Only the first group delivered as a list keeps the sequence's own URN; later
                // list groups get a URN with a suffix so they stay distinct.
                boolean first = true;
                // The map is a HashMap, so the group order, and with it which group keeps the
                // plain URN, does not follow insertion order.
                for (String key : seqMap.keySet()) {
                    OffsetRetrieveCallback offsetCallback = new OffsetRetrieveCallback(callback, offset);
                    List<String> retrievems = seqMap.get(key);
                    Map<String, GenBankSequenceDocument> documentMap = retrieveMap(service, retrievems, offsetCallback, count);
                    if(offsetCallback.isCanceled()) {
                        // Cancelling stops all remaining groups and returns without delivering
                        // anything for the current group.
                        return;
                    }

                    if(retrievems.size() == 1) {
                        // The lookup uses the expanded accession as given, while
                        // AccessionMapCallback keys by version-stripped accession, so the two must
                        // match or the result is null. The cast below requires the sequence passed
                        // to the constructor to be a GenBankContigSummarySequence.
                        GenBankSequenceDocument previouslyUnknownDoc = documentMap.get(retrievems.get(0));
                        callback.add(new GenBankContigFullNucleotideSequence((GenBankContigSummarySequence) sequence,
                                previouslyUnknownDoc.getCharSequence(), previouslyUnknownDoc.getSequenceAnnotations()), Collections.EMPTY_MAP);
                    } else {
                        List<SequenceDocument> actualDocs = new ArrayList<SequenceDocument>(documentMap.values());
                        // Sorting by name fixes the list order, because values from the HashMap
                        // come back in no set order.
                        Collections.sort(actualDocs, new Comparator<SequenceDocument>() {
                            public int compare(SequenceDocument sequenceDocument, SequenceDocument sequenceDocument1) {
                                return sequenceDocument.getName().compareTo(sequenceDocument1.getName());
                            }
                        });
                        DefaultSequenceListDocument doc = DefaultSequenceListDocument.forBothSequenceTypes(actualDocs, ProgressListener.EMPTY);
                        // WGS gives " (Contigs)", WGS_SCAFLD gives " (Scaffolds)", and any other
                        // key, here TSA, gives " (TSA)".
                        String suffix = key.equals(WGS_KEY) ? CONTIGS_SUFFIX : key.equals(WGS_SCAFFOLD_KEY) ? SCAFFOLDS_SUFFIX : " (TSA)";
                        doc.setName(sequence.getName() + suffix);
                        URN newURN = sequence.getURN();
                        if(seqMap.size() > 1 && !first) {
                            if(newURN == null) {
                                throw new IllegalStateException("All documents from GenBank should have a URN/identifier, if there is no URN the summary matching won't work correctly");
                            }
                            // Whitespace becomes underscores: an element "ABC" with the scaffold
                            // suffix becomes "ABC_(Scaffolds)".
                            newURN = new URN("sequence", "genbank", newURN.element + suffix.replaceAll("\\s+", "_"));
                        }
                        doc.setUrn(newURN);
                        first = false;
                        for (DocumentField documentField : sequence.getDisplayableFields()) {
                            // Every displayable field of the contig sequence except topology is
                            // copied onto the list document.
                            if (documentField == DocumentField.TOPOLOGY_FIELD) continue;
                            doc.addDisplayableField(documentField);
                            doc.setFieldValue(documentField.getCode(), sequence.getFieldValue(documentField.getCode()));
                        }
                        doc.setFieldValue(IS_WGS_LIST_FIELD.getCode(), true);
                        callback.add(doc, Collections.EMPTY_MAP);
                    }
                    // Moves the offset on to this group's downloaded count before the next group
                    // starts.
                    offset = offsetCallback.getDownloaded();
                }
            } catch (IllegalStateException e) {
                // Failures signalled as IllegalStateException, such as a missing URN, reach the
                // caller as DatabaseServiceException.
                throw new DatabaseServiceException(e, e.getMessage(), false);
            }
        }

        private static Map<String, GenBankSequenceDocument> retrieveMap(NCBIGenBankService service, List<String> accessions, RetrieveCallback callback, int count) throws DatabaseServiceException, IOException {
            Map<String, GenBankSequenceDocument> map = new HashMap<String, GenBankSequenceDocument>();
            // The caller's count is passed as the map callback's maximum, with a zero offset of
            // its own.
            AccessionMapCallback mapCallback = new AccessionMapCallback(callback, count, 0);
            service.retrieveByIds(accessions, mapCallback);
            map.putAll(mapCallback.getDocumentsByAccession());
            return map;
        }

        /**
         * Expands accession ranges by connecting a minimum and maximum value of the tail
         * <pre>
         * JHQG01000001 to JHQG01000004 =>
         *  [JHQG01000001, JHQG01000002, JHQG01000003, JHQG01000004]
         *  </pre>
         */
        private static List<String> expandRange(String min, String max) {
            // Equal bounds give a one-element list without any number parsing.
            if(min.equals(max)) {
                return Collections.singletonList(min);
            }
            int length = min.length();
            final int maxLength = max.length();
            if (length != maxLength) {
                throw new IllegalArgumentException("Accessions do not match: " + min + ", " + max);
            }

            // state and index move together and end at the length of the shared prefix. For
            // ABCD01000009 to ABCD01000012 the prefix is "ABCD010000", start is 9, end is 12 and
            // totalLength is 2, so the result runs from ABCD01000009 to ABCD01000012.
            int state = 0;
            int index = 0;
            while (index < length && min.charAt(index) == max.charAt(index)) {
                state++;
                index++;
            }
            String prefix = min .substring(0, state);
            // If the differing tail holds letters, parseInt throws NumberFormatException; if start
            // exceeds end, the loop adds nothing.
            int start = Integer.parseInt(min.substring(state));
            int end = Integer.parseInt(max.substring(state));
            List<String> result = new ArrayList<String>();
            int totalLength = length - prefix.length();
            for (int i = start; i <= end; i++) {
                String number = Integer.toString(i);
                // Left-pads with zeros to the tail width, so 9 becomes "09" when the width is 2.
                while (number.length() < totalLength) {
                    number = "0" + number;
                }
                result.add(prefix + number);
            }
            return result;
        }
        
        private  Map<String, List<String>> buildSequenceMap(GenBankContigSequence contigSequence) {
            // Only types that yield at least one accession get a key, and an empty result is
            // rejected below.
            Map<String, List<String>> map = new HashMap<String, List<String>>();
            addAccessions(contigSequence, WGS_KEY, map);
            addAccessions(contigSequence, WGS_SCAFFOLD_KEY, map);
            addAccessions(contigSequence, TSA_KEY, map);
            if(map.isEmpty()) {
                throw new IllegalArgumentException("No WGS element for " + contigSequence.getAccession());
            }
            return map;
        }

        private void addAccessions(GenBankContigSequence contigSequence, String type, Map<String, List<String>> map) {
            // getAltSeqItems returns null rather than an empty list when nothing matches, so both
            // cases are checked.
            List<Element> elements = getAltSeqItems(contigSequence, type);
            if (elements == null || elements.isEmpty()) {
                return;
            }
            List<String> accessions = new ArrayList<String>();
            for (Element element : elements) {
                accessions.addAll(readAccessions(contigSequence, element));
            }
            if(accessions.isEmpty()) {
                return;
            }
            map.put(type, accessions);
        }

        private static List<String> readAccessions(GenBankContigSequence contigSequence, Element element) {
            // First-accn is required. Its text can hold a whole range as "A-B"; otherwise
            // last-accn is optional and defaults to the first accession.
            String firstAccn = requireChild(contigSequence, "AltSeqItem_first-accn", element, false).getText();
            String lastAccn;
            if(firstAccn.contains("-")) {
                String[] parts = firstAccn.split("-");
                // The assertion is checked only with assertions enabled; without it, parts after
                // the second are ignored.
                assert parts.length == 2;
                firstAccn = parts[0];
                lastAccn = parts[1];
            } else {
                Element lastAccnElement = requireChild(contigSequence, "AltSeqItem_last-accn", element, true);
                lastAccn = lastAccnElement == null ? firstAccn : lastAccnElement.getText();
            }
            return expandRange(firstAccn, lastAccn);
        }

        /**
         * @param op should we allow if the child doesn't exist
         */
        private static Element requireChild(GenBankContigSequence contigSequence, String named, Element element, boolean op) {
            // With op true a missing child yields null; with op false it throws
            // IllegalArgumentException naming the element.
            List<Element> values = contigSequence.getChildElements(element, named);
            if(values.isEmpty()) {
                if(op) {
                    return null;
                }
                throw new IllegalArgumentException("no " + named + " element");
            }
            return values.get(0);
        }
    }

    public abstract List<SequenceAnnotation> getAnnotations();

    public abstract boolean isSingleContig();

    public static List<Element> getAltSeqItems(GenBankContigSequence genBankContigSequence, String key) {
        return getAltSeqItems(genBankContigSequence, Collections.singletonList(key));
    }

    public static List<Element> getAltSeqItems(GenBankContigSequence genBankContigSequence, List<String> keys) {
        // Only the root's first Seq_alt-seq child is searched; with none, the result is null.
        Element seqAltSeq = findFirstChild(genBankContigSequence, "Seq_alt-seq", genBankContigSequence.getRootElement());
        if (seqAltSeq == null) {
            return null;
        }

        List<Element> altContigItems = new ArrayList<Element>();
        // Child names are prefixed with the document's namespace prefix, and the same holds for
        // the name lookup below.
        List<Element> altSeqData = seqAltSeq.getChildren(genBankContigSequence.getNamespacePrefix() + "AltSeqData");
        for (Element altDataElement : altSeqData) {
            for (String key : keys) {
                // An AltSeqData block whose name equals any key adds its first
                // AltSeqData_items/AltSeqItem element; blocks without that path are skipped.
                if (key.equals(altDataElement.getChildText(genBankContigSequence.getNamespacePrefix() + "AltSeqData_name"))) {
                    Element altSeqItem = findChild(genBankContigSequence, altDataElement, "AltSeqData_items", "AltSeqItem");
                    if (altSeqItem != null) {
                        altContigItems.add(altSeqItem);
                    }
                }
            }
        }
        return altContigItems.isEmpty() ? null : altContigItems;
    }

    private static Element findChild(GenBankContigSequence genBankContigSequence, Element parent, String... childNames) {
        // Descends one level per name, always taking the first matching child, and returns null as
        // soon as a step is missing.
        for (String childName : childNames) {
            parent = findFirstChild(genBankContigSequence, childName, parent);
            if(parent == null) {
                return null;
            }
        }
        return parent;
    }

    private static Element findFirstChild(GenBankContigSequence genBankContigSequence, String childName, Element parent ) {
        List<Element> elements = genBankContigSequence.getChildElements(parent, childName);
        return elements.isEmpty() ? null : elements.get(0);
    }
}
