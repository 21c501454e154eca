/*
 * Turns one sequence's DocumentInfo into a single INSDSeq JDOM element, adding children in the
 * fixed order written here. Fields come from the info, and when a GenBankSequenceDocument is
 * given, extra stored XML pieces are cloned from it with their GB-prefixed names rewritten to
 * INSD. Text values go through addIfNotBlank, so null or whitespace-only values produce no child.
 * The INSDSeq element itself drops null content, which lets helpers return null for absent parts.
 * Progress is split into three subtasks: header fields, feature table and sequence body.
 */
package com.nordedex.plugins.ncbi.importexport.genbankxmlexporter;

import com.nordedex.fileimportexport.genbank.FeatureTableElementBuilder;
import com.nordedex.fileimportexport.genbank.LocusInfo;
import com.nordedex.fileimportexport.genbank.Reference;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.ncbi.documents.GenBankSequenceDocument;
import com.nordedex.plugins.ncbi.importexport.genbankflatexporter.GenBankDocumentException;
import com.nordedex.utilities.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.jdom.Content;
import org.jdom.Element;

import unnamed.DocumentInfo;

/**
 * Builds a GenBank XML Element from a sequence (including GenBankSequenceDocuments)
 *
 */
abstract class GenBankXmlBuilder {

    /**
     * Creates a GenBank XML Element from a {@link com.nordedex.plugins.ncbi.documents.GenBankSequenceDocument}
     *
     * @param genBankData GenBankData of sequence
     * @param genbankDocument document to copy extra fields from, such as versions, references, primary and segment;
     *                        may be null
     * @param progressListener a progress listener
     * @return a GenBank XML Element
     * @throws com.nordedex.plugins.ncbi.importexport.genbankflatexporter.GenBankDocumentException if data in format is missing from GenBank data
     */
    static Element sequenceToElement(DocumentInfo genBankData, GenBankSequenceDocument genbankDocument, ProgressListener progressListener) throws GenBankDocumentException {
        // The three subtasks are begun in turn before the header fields, the feature table and the
        // sequence body.
        CompositeProgressListener progress = new CompositeProgressListener(progressListener,3);
        progress.beginSubtask();

        // The null-dropping element is needed because referencesElement can return null, and that
        // result is added without a check.
        Element insdSeq = newInsdSeqElement();
        addIfNotBlank(insdSeq, "INSDSeq_locus", genBankData.getName());
        // The length is turned into text by concatenation, so this child is always written, e.g.
        // 1500 becomes "1500".
        addIfNotBlank(insdSeq, "INSDSeq_length", ""+genBankData.getSequenceLength());
        String strandedness = genBankData.getStrandedness();
        // Only the codes "ds-" and "ss-" are mapped, to "double" and "single"; any other
        // strandedness value writes no strandedness child.
        if(strandedness.equals("ds-")){
            addIfNotBlank(insdSeq, "INSDSeq_strandedness", "double");
        } else if (strandedness.equals("ss-")) {
            addIfNotBlank(insdSeq, "INSDSeq_strandedness", "single");
        }
        addIfNotBlank(insdSeq, "INSDSeq_moltype", genBankData.getMoleculeType());
        addIfNotBlank(insdSeq, "INSDSeq_topology", genBankData.getTopology());
        addIfNotBlank(insdSeq, "INSDSeq_division", genBankData.getDivisionCode());
        addIfNotBlank(insdSeq, "INSDSeq_update-date", genBankData.getModifiedDate());
        addIfNotBlank(insdSeq, "INSDSeq_create-date", genBankData.getCreationDateString());
        addIfNotBlank(insdSeq, "INSDSeq_definition", genBankData.getDescription());
        addIfNotBlank(insdSeq, "INSDSeq_primary-accession", genBankData.getAccession());
        // These children come only from the document, so with a null document none of them appear;
        // the order of the names sets their order in the output.
        addExternalElements(insdSeq, genbankDocument, "entry-version", "accession-version", "other-seqids", "secondary-accessions", "project");
        insdSeq.addContent(keywordsElement(genBankData.getKeywords()));
        if(!genBankData.hasContig()) {
            addExternalElements(insdSeq, genbankDocument, "segment");//try get segment from document if not otherwise available
        }

        addIfNotBlank(insdSeq, "INSDSeq_source", genBankData.getSource());
        addIfNotBlank(insdSeq, "INSDSeq_organism", genBankData.getOrganism());
        addIfNotBlank(insdSeq, "INSDSeq_taxonomy", genBankData.getTaxonomy());

        // Placed after taxonomy and before comment to keep the INSDSeq child order; a null result
        // is silently ignored by the element.
        insdSeq.addContent(referencesElement(genBankData, genbankDocument));

        addIfNotBlank(insdSeq, "INSDSeq_comment", genBankData.getComment());
        addExternalElements(insdSeq, genbankDocument, "primary", "source-db", "database-reference");

        progress.beginSubtask();
        // The locus is marked circular only when the topology is exactly "circular"; a null
        // topology gives false because the literal is the receiver of equals.
        insdSeq.addContent(FeatureTableElementBuilder.createFeatureTable(
                new LocusInfo(genBankData.getAccession(),genBankData.getSequenceLength(), "circular".equals(genBankData.getTopology())),
                genBankData.getAnnotations(),
                progress));

        progress.beginSubtask();
        // Exactly one of three bodies is written, in priority order: contig text, the info's
        // stored XML element, or the sequence as DNA text.
        if(genBankData.hasContig()) {
            addIfNotBlank(insdSeq, "INSDSeq_contig", genBankData.getContig());
        } else if(genBankData.getXmlElement() != null){
            insdSeq.addContent(genBankData.getXmlElement());
        } else {
            addIfNotBlank(insdSeq, "INSDSeq_sequence", "" + genBankData.getSequenceAsDna());
        }
        return insdSeq;
    }

    private static void addIfNotBlank(Element parent, String childName, String value) {
        // Trimming is used only for the emptiness test; the value written keeps its original
        // whitespace.
        if(value != null && !"".equals(value.trim())) {
            Utils.addTextElement(parent, childName, value);
        }
    }

    /**
     * Builds the references from the GenBank data when there is no document, otherwise copies the document's references element.
     * @param genBankData GenBank data of the sequence
     * @param genbankDocument holding XML, may be null
     * @return the references element, or null if the document has none
     */
    private static Element referencesElement(DocumentInfo genBankData, GenBankSequenceDocument genbankDocument) {
        // Without a document the references are built from the info's reference list; with a
        // document only its stored references element is used, and the info's own references are
        // not read.
        if(genbankDocument == null) {
            return buildReferences(genBankData.getReferences());
        }
        Element references = genbankDocument.getXmlElement("references");
        // Cloned because a JDOM element can have only one parent, and the stored element must stay
        // attached to its document.
        return references == null ? null : (Element)references.clone();
    }


    /**
     * Creates an INSDSeq element that silently ignores null content.
     */
    private static Element newInsdSeqElement() {
        // Both setContent and addContent return null instead of adding when given null, so callers
        // can pass optional parts directly.
        return new Element("INSDSeq") {
            @Override
            public Element setContent(Content child) {
                return child == null ? null : super.setContent(child);
            }

            @Override
            public Element addContent(Content child) {
                return child == null ? null : super.addContent(child);
            }
        };
    }

    private static void addExternalElements(Element insdSeq, GenBankSequenceDocument genBankDocument, String... fieldNames) {
        if (genBankDocument == null) {
            return;
        }
        // Fields the document lacks are skipped; each found element is cloned before renaming, so
        // the document's own XML is left unchanged.
        for (String fieldName : fieldNames) {
            Element element = genBankDocument.getXmlElement(fieldName);
            if (element != null) {
                insdSeq.addContent(renameGbToInsd((Element) element.clone()));
            }
        }
    }

    private static Element renameGbToInsd(Element element) {
        String name = element.getName();
        // Renames in place, e.g. "GBSeq_primary" becomes "INSDSeq_primary"; names not starting
        // with "GB" are kept, and the recursion below applies the same rule to every descendant.
        if(name.startsWith("GB")){
            element.setName("INSD" + name.substring(2));
        }
        for (Element child : ((List<Element>) element.getChildren())) {
            renameGbToInsd(child);
        }
        return element;
    }


    /**
     * @param keywords list of keywords
     * @return keywordsElement
     */
    private static Element keywordsElement(List<String> keywords) {
        // The keywords element is always returned, even when empty, and blank keywords are
        // skipped.
        Element keywordsElement = new Element("INSDSeq_keywords");
        for (String keyword : keywords) {
            addIfNotBlank(keywordsElement, "INSDKeyword", keyword);
        }
        return keywordsElement;
    }


    /**
     * @param refs List of reference
     * @return Element the references element
     */
    private static Element buildReferences(List<Reference> refs) {
        // Always returns an element, possibly with no children, with the references in list order.
        Element referencesElement = new Element("INSDSeq_references");

        for (Reference ref : refs) {
            referencesElement.addContent(referenceElement(ref));
        }
        return referencesElement;
    }


    /**
     * @param ref reference to be processed into XML
     * @return the INSDReference element
     */
    private static Element referenceElement(Reference ref) {
        Element refElement = new Element("INSDReference");
        addIfNotBlank(refElement, "INSDReference_reference", ref.number);
        // The position child is written only for a non-empty interval list; the authors container
        // is likewise skipped when there are no authors, though it can still end up empty if every
        // author is blank.
        if(!ref.positions.isEmpty()) {
            addIfNotBlank(refElement, "INSDReference_position", formatPositions(ref.positions));
        }
        if(!ref.authors.isEmpty()) {
            Element authorsElement = new Element("INSDReference_authors");
            for (String author : (List<String>) (List) ref.authors) {
                addIfNotBlank(authorsElement, "INSDAuthor", author);
            }
            refElement.addContent(authorsElement);
        }
        // Each string field is written under its own XML tag name from inXml, in the key set's
        // iteration order.
        for (Reference.StringField stringField : (Set<Reference.StringField>) (Set) ref.stringFields.keySet()) {
            addIfNotBlank(refElement, stringField.inXml, (String) ref.stringFields.get(stringField));
        }
        return refElement;
    }

    private static String formatPositions(List<SequenceAnnotationInterval> intervals) {
        List<String> formatted = new ArrayList<String>();
        for (SequenceAnnotationInterval interval : intervals) {
            // Each interval becomes "from..to", and the parts are joined with "; ", e.g. intervals
            // 1–100 and 200–300 give "1..100; 200..300".
            formatted.add("" + interval.getFrom() + ".." + interval.getTo());
        }
        return StringUtilities.join("; ", formatted);
    }

}
