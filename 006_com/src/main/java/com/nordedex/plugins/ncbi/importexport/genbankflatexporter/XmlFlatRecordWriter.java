/*
 * Renders the GenBank flat-file sections of one record held as a JDOM element of GenBank XML. Each
 * section getter reads named child elements, with the namespace prefix prepended to every tag, and
 * falls back to defaults when a child is absent. Text that can run long is wrapped at a 12-column
 * indent so continuation lines line up under the section labels. The feature table parses each
 * Feature element into an annotation and maps it to a location string for formatFeatures. The
 * LOCUS line gathers several fields and passes them to LocusLineFormatter. All three fields are
 * final and no getter changes them.
 */
package com.nordedex.plugins.ncbi.importexport.genbankflatexporter;

import com.nordedex.fileimportexport.GenBankIntervalParser;
import com.nordedex.fileimportexport.GenBankXmlAnnotationElementParser;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.ncbi.ContigLengthParser;
import com.nordedex.plugins.ncbi.importexport.AnnotationConverter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jebl.evolution.sequences.SequenceType;

import org.jdom.Element;

class XmlFlatRecordWriter extends AbstractFlatRecordWriter {

    /**
     * The record element itself; every lookup below is a direct child of it.
     */
    private final Element element;
    private final String namespacePrefix;
    /**
     * Decides the bp or aa unit and whether a molecule type is read for the LOCUS line.
     */
    private final SequenceType sequenceType;

    XmlFlatRecordWriter(Element element, String namespacePrefix, SequenceType sequenceType) {
        this.element = element;
        this.namespacePrefix = namespacePrefix;
        this.sequenceType = sequenceType;
    }

    /**
     * Fixed false; the topology element only affects the LOCUS line through getTopology.
     */
    @Override
    boolean isCircular() {
        return false;
    }

    /**
     * Uses the same Seq_contig child that getContigLine and the length fallback in
     * getSequenceLength read.
     */
    @Override
    boolean hasContig() {
        return element.getChild(namespacePrefix + "Seq_contig") != null;
    }

    @Override
    String getAccessionLine() {
        StringBuilder accessionString = new StringBuilder("ACCESSION   ");
        String accession = getPrimaryAccession();
        if (accession != null) {
            accessionString.append(accession);
        }

        // With no accession the trim drops the label's padding, leaving bare "ACCESSION".
        return accessionString.toString().trim();
    }

    /**
     * @return the primary accession of the record, or null if there is none.
     */
    private String getPrimaryAccession() {
        Element accessionElement = element.getChild(namespacePrefix + "Seq_primary-accession");
        if (accessionElement != null) return accessionElement.getTextTrim();
        return null;
    }

    @Override
    String getDefinitionLine() {
        StringBuilder definition = new StringBuilder("DEFINITION  ");
        Element definitionElement = element.getChild(namespacePrefix + "Seq_definition");
        if (definitionElement != null) {
            definition.append(definitionElement.getTextTrim());
        }
        // Always ends with a period; with no definition element the label's trailing space
        // triggers this, giving "DEFINITION  .".
        if (definition.charAt(definition.length() - 1) != '.') {
            definition.append('.');
        }

        // An indent of 12 matches the label width, so wrapped lines start under the definition
        // text.
        return wrapText(definition.toString(), "            ".length());
    }

    private SequenceAnnotation parseFeatureAnnotation(Element feature, GenBankIntervalParser parser) throws GenBankDocumentException {
        Element descriptionElement = feature.getChild(namespacePrefix + "Feature_key");
        Element locationElement = feature.getChild(namespacePrefix + "Feature_location");
        // Both children are checked before parsing so a malformed feature fails with
        // GenBankDocumentException, which getFeatureTable logs and skips.
        if (descriptionElement == null || locationElement == null) {
            throw new GenBankDocumentException("key == null || location == null");
        }

        // Reuses the interval parser's length and accession so parsed locations share the context
        // used later when the locations are formatted.
        GenBankXmlAnnotationElementParser gbParser = new GenBankXmlAnnotationElementParser(parser.sequenceLength, namespacePrefix, parser.accession);
        try {
            return gbParser.parseFeature(feature);
        } catch (DocumentImportException e) {
            throw new GenBankDocumentException(e);
        }

    }

    @Override
    String getFeatureTable(boolean groupByFeature) throws GenBankDocumentException {
        // A missing or invalid length throws here and aborts the whole table, unlike per-feature
        // failures, which are only logged.
        int sequenceLength = getSequenceLength();
        String primaryAccession = getPrimaryAccession();
        GenBankIntervalParser parser = new GenBankIntervalParser(primaryAccession, sequenceLength);

        Element featureTable = element.getChild(namespacePrefix + "Seq_feature-table");
        List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>();
        if (featureTable != null) {
            for (Object annotationElement : featureTable.getChildren(namespacePrefix + "Feature")) {
                try {
                    SequenceAnnotation annotation = parseFeatureAnnotation((Element) annotationElement, parser);
                    annotations.add(annotation);
                } catch (GenBankDocumentException dge) {
                    logger.warning(dge.getMessage() + lineSeparator + ErrorUtilities.getStackTraceOnly(dge));
                }
            }
        }

        // In the ungrouped branch this HashMap is what formatFeatures iterates, so features come
        // out in its iteration order rather than XML order.
        Map<SequenceAnnotation, String> breakupFeatures = new HashMap<SequenceAnnotation, String>();
        if (groupByFeature) {
            breakupFeatures = AnnotationConverter.buildAnnotationMap(annotations, groupByFeature, true);
        } else {
            for (SequenceAnnotation sequenceAnnotation : annotations) {
                String joinType = AnnotationConverter.getJoinType(sequenceAnnotation);
                // Each annotation gets its NCBI feature key restored and is paired with its join
                // type, which formatFeature passes to the interval parser as the compound
                // location.
                breakupFeatures.put(AnnotationConverter.restoreNcbiFeatureKey(sequenceAnnotation, false), joinType);
            }
        }
        return formatFeatures(breakupFeatures, parser, groupByFeature);
    }

    /*
     * NCBI GenBank format uses "ss-" for single stranded, "ds-" for double stranded, "ms-" for mixed stranded and blanks for unknown
     */
    private String getStrandedness() {
        Element strand = element.getChild(namespacePrefix + "Seq_strandedness");
        if (strand != null) {
            String strandText = strand.getTextTrim();
            if (Character.isDigit(strandText.charAt(0))) {
                // if strandText is e.g. "2", then the name of the strand can be obtained from the value attribute.
                strandText = strand.getAttributeValue("value");
            }

            if (strandText.startsWith("D") || strandText.startsWith("d")) {
                return "ds-";
            }
            if (strandText.startsWith("S") || strandText.startsWith("s")) {
                return "ss-";
            }
            if (strandText.startsWith("M") || strandText.startsWith("m")) {
                return "ms-";
            }
        }
        return "   ";
    }

    private String getMoleculeType() {
        // Proteins get an empty molecule type, which the formatter pads to six spaces; for
        // nucleotides the Seq_moltype child is read directly.
        if (isNucleotide()) {
            Element element_ =  element.getChild(namespacePrefix + "Seq_moltype");
            String moleculeType = element_.getTextTrim();
            if (Character.isDigit(moleculeType.charAt(0))) {
                // if moleculeType is e.g. "2", then the name of the molecule type can be obtained from the value attribute.
                moleculeType = element_.getAttributeValue("value");
            }
            return moleculeType;
        }
        return "";
    }

    private String getTopology() {
        Element topology = element.getChild(namespacePrefix + "Seq_topology");
        if (topology != null) {
            String topologyText = topology.getTextTrim();
            if (Character.isDigit(topologyText.charAt(0))) {
                // if topologyText is e.g. "2", then the name of the topology can be obtained from that attribute.
                topologyText = topology.getAttributeValue("value");
            }
            return topologyText;
        }
        // Default when absent; the formatter pads it to 8 columns.
        return "linear ";
    }

    private String getDivision() {
        Element division = element.getChild(namespacePrefix + "Seq_division");
        if (division != null) return division.getTextTrim();
        // Default division when absent; the formatter pads or truncates to 3 columns.
        return "UNA";
    }

    private String getUpdateDate() {
        Element update_date = element.getChild(namespacePrefix + "Seq_update-date");
        if (update_date != null) return update_date.getTextTrim();
        // Passed as text to the String overload of the formatter, so an absent date yields an
        // empty date field rather than today's date.
        return "";
    }

    @Override
    String getLocusLine() throws GenBankDocumentException {
        // Only checked when assertions are enabled; it confirms the element is the record itself,
        // so the child lookups hit the right level.
        assert (namespacePrefix + "Seq").equals(element.getName());

        return LocusLineFormatter.formatLocusLine(
                getLocus(),
                getSequenceLength(),
                isNucleotide(),
                getStrandedness(),
                    getMoleculeType(),
                getTopology(),
                getDivision(),
                getUpdateDate()
        );

    }

    private boolean isNucleotide() {
        return sequenceType == SequenceType.NUCLEOTIDE;
    }

    private String getLocus() {
        Element locusElement = element.getChild(namespacePrefix + "Seq_locus");
        // Requires a Seq_locus child; there is no fallback name.
        return locusElement.getTextTrim();
    }

    /**
     * Seq_length is preferred; otherwise the length comes from the contig specification; with
     * neither, an exception is thrown. For example "1234" gives 1234, while "12a" raises an
     * exception whose message includes that text.
     */
    private int getSequenceLength() throws GenBankDocumentException {
        Element lengthElement = element.getChild(namespacePrefix + "Seq_length");
        if (lengthElement != null) {
            try {
                String lengthText = lengthElement.getTextTrim();
                int length = Integer.parseInt(lengthText);
                return length;
            } catch (NumberFormatException nfe) {
                throw new GenBankDocumentException(
                    "The length of the document (" + lengthElement.getTextTrim() + ") is not a valid number");
            }
        } else {
            // get the contig length

            Element xmlContig =  element.getChild(namespacePrefix + "Seq_contig");
            if (xmlContig != null) {
                int contiglength = ContigLengthParser.parseLength(ContigLengthParser.extractContigSpec(xmlContig.getTextTrim()));
                return contiglength;
            } else {
                throw new GenBankDocumentException("Document has no length");
            }

        }
    }

    @Override
    String getKeywordsLine() {
        // Joins the trimmed text of every element child with "; " and ends with a period, so
        // children "a" and "b" give "KEYWORDS    a; b."; with none the result is "KEYWORDS    .".
        StringBuilder keywords = new StringBuilder("KEYWORDS    ");
        Element keywordsElement = element.getChild(namespacePrefix + "Seq_keywords");
        if (keywordsElement != null) {
            List<String> children = new ArrayList<String>();
            for (Object kElement : keywordsElement.getChildren()) {
                if (kElement instanceof Element) {
                    children.add(((Element) kElement).getTextTrim());
                }
            }
            keywords.append(StringUtilities.join("; ", children));
        }
        if (keywords.charAt(keywords.length() - 1) != '.') {
            keywords.append('.');
        }

        return wrapText(keywords.toString(), "            ".length());
    }

    @Override
    String getOriginLine() {
        // Without a segment element the label is returned with its trailing spaces; the text is
        // not wrapped.
        StringBuilder origin = new StringBuilder("ORIGIN      ");
        Element segmentElement = element.getChild(namespacePrefix + "Seq_segment");
        if (segmentElement != null) {
            origin.append(segmentElement.getTextTrim());
            if (origin.charAt(origin.length() - 1) != '.') {
                origin.append('.');
            }
        }

        return origin.toString();
    }

    @Override
    String getReferencesLine() {
        Element referenceElement = element.getChild(namespacePrefix + "Seq_references");
        // Returning null rather than an empty string lets the caller leave out the section
        // entirely.
        if (referenceElement == null) return null;  // No reference data, so no lines

        StringBuilder builder = new StringBuilder();
        for (Object refElement : referenceElement.getChildren(namespacePrefix + "Reference")) {
            builder.append(formatReference((Element) refElement, namespacePrefix));
        }

        // Each formatted reference ends with a line separator; the trim removes the last one.
        return builder.toString().trim();
    }

    /**
     * Builds one reference block, which requires a Reference_reference child. Each optional
     * subsection has a 12-column label and is wrapped at 12 and followed by a line separator, and
     * subsections appear in a fixed order.
     */
    private static String formatReference(Element reference, String namespacePrefix) {
        StringBuilder bldr = new StringBuilder("REFERENCE   ");
        bldr.append(reference.getChild(namespacePrefix + "Reference_reference").getTextTrim());
        bldr.append(lineSeparator);

        Element authorsElement = reference.getChild(namespacePrefix + "Reference_authors");
        if (authorsElement != null) {
            StringBuilder authors = new StringBuilder("  AUTHORS   ");
            for (Object author : authorsElement.getChildren(namespacePrefix + "Author")) {
                // A comma goes before every author except the first; the first is detected because
                // the builder still ends in the label's trailing space. Authors "A" and "B" give "
                // AUTHORS   A, B".
                if (authors.charAt(authors.length() - 1) != ' ') {
                    authors.append(", ");
                }
                authors.append(((Element) author).getTextTrim());
            }
            bldr.append(wrapText(authors.toString(), "            ".length()));
            bldr.append(lineSeparator);
        }

        Element consortiumElement = reference.getChild(namespacePrefix + "Reference_consortium");
        if (consortiumElement != null) {
            StringBuilder consortium = new StringBuilder("  CONSRTM   ");
            consortium.append(consortiumElement.getTextTrim());
            bldr.append(wrapText(consortium.toString(), "            ".length()));
            bldr.append(lineSeparator);
        }

        Element titleElement = reference.getChild(namespacePrefix + "Reference_title");
        if (titleElement != null) {
            StringBuilder title = new StringBuilder("  TITLE     ");
            title.append(titleElement.getTextTrim());
            bldr.append(wrapText(title.toString(), "            ".length()));
            bldr.append(lineSeparator);
        }
        Element journalElement = reference.getChild(namespacePrefix + "Reference_journal");
        if (journalElement != null) {
            StringBuilder journal = new StringBuilder("  JOURNAL   ");
            journal.append(journalElement.getTextTrim());
            bldr.append(wrapText(journal.toString(), "            ".length()));
            bldr.append(lineSeparator);
        }

        Element pubmedElement = reference.getChild(namespacePrefix + "Reference_pubmed");
        if (pubmedElement != null) {
            StringBuilder pubmed = new StringBuilder("  PUBMED    ");
            pubmed.append(pubmedElement.getTextTrim());
            bldr.append(wrapText(pubmed.toString(), "            ".length()));
            bldr.append(lineSeparator);
        }

        Element remarkElement = reference.getChild(namespacePrefix + "Reference_remark");
        if (remarkElement != null) {
            StringBuilder remark = new StringBuilder("  REMARK    ");
            remark.append(remarkElement.getTextTrim());
            bldr.append(wrapText(remark.toString(), "            ".length()));
            bldr.append(lineSeparator);
        }
        return bldr.toString();
    }

    /**
     * Emits the lower-cased sequence in rows of 60 bases split into six blocks of 10. Each row
     * starts with its 1-based start position right-justified in 9 columns, and no separator
     * follows the last row. For 65 bases, row one holds bases 1–60 and row two starts "       61"
     * and holds the last 5 bases. Without a sequence element the result is empty.
     */
    @Override
    String getSequenceLines() {
        StringBuilder seqBuilder = new StringBuilder();
        Element sequenceElement = element.getChild(namespacePrefix + "Seq_sequence");
        final int columns = 6;
        if (sequenceElement != null) {
            final int blocksPerRow = columns;
            final int basesPerBlock = 10;
            final int totalBasesPerRow = blocksPerRow * basesPerBlock;

            String sequence = sequenceElement.getTextTrim().toLowerCase();
            int index = 0;
            while (index < sequence.length()) {
                seqBuilder.append(padField(index + 1, 9, true));

                int blocks = 0;
                for (int pos = index; blocks < blocksPerRow && pos < sequence.length(); pos += basesPerBlock, blocks++) {
                    seqBuilder.append(' ');

                    // A block reaching or passing the end takes the rest of the sequence, which
                    // may be shorter than 10; exactly 60 bases ends on the sixth block with no
                    // trailing separator.
                    if (pos + basesPerBlock >= sequence.length()) {
                        seqBuilder.append(sequence.substring(pos));
                        break;
                    } else {
                        seqBuilder.append(sequence.substring(pos, pos + basesPerBlock));
                    }
                }
                index += totalBasesPerRow;
                if (index < sequence.length()) {
                    seqBuilder.append(lineSeparator);
                }
            }
        }

        return seqBuilder.toString();
    }

    @Override
    String getContigLine() throws GenBankDocumentException {
        final Element contigElement = element.getChild(namespacePrefix + "Seq_contig");
        if (contigElement == null) {
            // Only reached when hasContig is false.
            throw new GenBankDocumentException("No contig element in contig");
        }
        final StringBuilder buf = new StringBuilder("CONTIG      ");
        // Only the contig text is wrapped; the 12-space continuation indent aligns with the label
        // prepended here.
        buf.append(wrapText(contigElement.getTextTrim(), "            ".length()));
        return buf.toString();
    }

    @Override
    String getSourceLine() {
        StringBuilder source = new StringBuilder("SOURCE      ");
        Element sourceElement = element.getChild(namespacePrefix + "Seq_source");
        Element organismElement = element.getChild(namespacePrefix + "Seq_organism");
        Element taxonomyElement = element.getChild(namespacePrefix + "Seq_taxonomy");

        // SOURCE text prefers Seq_source, then the organism name, then a lone period.
        if (sourceElement != null) {
            source.append(sourceElement.getTextTrim());
        } else if (organismElement != null) { //if there is no source element we'll use organism
            source.append(organismElement.getTextTrim());
        } else {
            source.append('.');
        }
        source.append(lineSeparator);

        source.append("  ORGANISM  ");
        if (organismElement != null) {
            source.append(organismElement.getTextTrim());
        }

        // Starts with 12 spaces so the taxonomy sits under the ORGANISM value. Without taxonomy
        // these 12 spaces are still appended to the ORGANISM line.
        StringBuilder organism = new StringBuilder("            ");
        if (taxonomyElement != null) {
            source.append(lineSeparator);
            organism.append(taxonomyElement.getTextTrim());
            // Adds a closing period when the taxonomy text lacks one.
            if (organism.charAt(organism.length() - 1) != '.') {
                organism.append('.');
            }
        }
        source.append(wrapText(organism.toString(), "            ".length()));

        return source.toString();
    }

    @Override
    String getCommentLine() {
        Element commentElement = element.getChild(namespacePrefix + "Seq_comment");
        // Null lets the caller drop the COMMENT section entirely.
        if (commentElement == null) return null;    // No comment, so don't bother writing out this line

        StringBuilder comment = new StringBuilder("COMMENT     ");
        comment.append(commentElement.getTextTrim());
        if (comment.charAt(comment.length() - 1) != '.') {
            comment.append('.');
        }
        return wrapText(comment.toString(), "            ".length());
    }

    /**
     * Starts with the accession-version text, then adds the first other seqid whose text begins
     * with "gi" in any case, with '|' changed to ':', so "gi|12345" becomes "gi:12345". Only one
     * such id is used. Unlike the accession line, the result is not trimmed.
     */
    @Override
    String getVersionLine() {
        StringBuilder versionString = new StringBuilder("VERSION     ");
        Element accessionElement = element.getChild(namespacePrefix + "Seq_accession-version");
        if (accessionElement != null) {
            versionString.append(accessionElement.getTextTrim());
        }

        Element seqIdsElement = element.getChild(namespacePrefix + "Seq_other-seqids");
        if (seqIdsElement != null) {

            List seqIds = seqIdsElement.getChildren(namespacePrefix + "Seqid");
            if (seqIds != null) {
                for (Object id1 : seqIds) {
                    String id2 = ((Element) id1).getTextTrim();
                    if (!"gi".equalsIgnoreCase(id2.substring(0, 2))) continue;

                    String giId = id2.replace('|', ':');
                    // Two spaces separate the gi id from an accession-version already appended;
                    // otherwise the label's own padding already separates it.
                    if (versionString.charAt(versionString.length() - 1) != ' ') {
                        versionString.append("  ");
                    }
                    versionString.append(giId);
                    break;
                }
            }
        }
        return versionString.toString();
    }

}
