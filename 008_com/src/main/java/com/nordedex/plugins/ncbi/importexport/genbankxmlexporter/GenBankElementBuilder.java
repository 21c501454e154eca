/*
 * Builds one INSDSeq XML element for a sequence being exported. createSequenceElement is the
 * single entry point: it appends header text fields taken from DocumentInfo, then clones of stored
 * XML fragments when an original GenBank document is supplied, then a references block, a feature
 * table and finally the residues or contig text. Without an original document every fragment copy
 * is skipped and references are rebuilt from the info's records instead. Progress is split into
 * three equal subtasks: header, feature table, and sequence.
 */
package com.nordedex.plugins.ncbi.importexport.genbankxmlexporter;

import com.nordedex.fileimportexport.genbank.FeatureTableXml;
import com.nordedex.fileimportexport.genbank.Reference;
import com.nordedex.fileimportexport.genbank.ReferenceRecord;
import com.nordedex.fileimportexport.genbank.SequenceLocus;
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

abstract class GenBankElementBuilder {

    static Element createSequenceElement(DocumentInfo info, GenBankSequenceDocument genBankDocument, ProgressListener progress) throws GenBankDocumentException {
        CompositeProgressListener sequenceProgress = new CompositeProgressListener(progress, 3);
        sequenceProgress.beginSubtask();
        // Children are appended in call order and written in that order, so moving any call below
        // changes where its element sits in the output.
        Element sequenceElement = createSequenceRootElement();

        // Values that we get from the DocumentInfo, so can be built whether we have an original GenBankDocument or not:
        addTextElement(sequenceElement, "INSDSeq_locus", info.getName());
        // Prefixing an empty string turns the numeric length into text, e.g. 1500 becomes "1500".
        addTextElement(sequenceElement, "INSDSeq_length", "" + info.getLength());
        addTextElement(sequenceElement, "INSDSeq_strandedness", info.getStrandedness());
        addTextElement(sequenceElement, "INSDSeq_moltype", info.getMoleculeType());
        addTextElement(sequenceElement, "INSDSeq_topology", info.getTopology());
        addTextElement(sequenceElement, "INSDSeq_division", info.getDivision());
        addTextElement(sequenceElement, "INSDSeq_update-date", info.getModifiedDate());
        addTextElement(sequenceElement, "INSDSeq_create-date", info.getCreationDateText());
        addTextElement(sequenceElement, "INSDSeq_definition", info.getDescription());
        addTextElement(sequenceElement, "INSDSeq_primary-accession", info.getAccession());
        addXmlFragments(sequenceElement, genBankDocument, "entry-version", "accession-version", "other-seqids", "secondary-accessions", "project");
        // The keywords element is added even when the list is empty, giving an INSDSeq_keywords
        // element with no children.
        sequenceElement.addContent(buildKeywordsElement(info.getKeywords()));

        // Segment data is copied only for plain sequence export; contig exports omit it.
        if (!info.isContigExport()) {
            addXmlFragments(sequenceElement, genBankDocument, "segment");
        }
        addTextElement(sequenceElement, "INSDSeq_source", info.getSource());
        addTextElement(sequenceElement, "INSDSeq_organism", info.getOrganism());
        addTextElement(sequenceElement, "INSDSeq_taxonomy", info.getTaxonomy());

        // This may be null when the original document has no stored references; the root's
        // addContent ignores null, so nothing is added then.
        sequenceElement.addContent(buildReferencesElement(info, genBankDocument));

        addTextElement(sequenceElement, "INSDSeq_comment", info.getComment());
        // Values that we get from the GenBankSequenceDocument, so can only be built if we have the original GenBankDocument:
        addXmlFragments(sequenceElement, genBankDocument, "primary", "source-db", "database-reference");

        sequenceProgress.beginSubtask();
        // The locus counts as circular only when topology is exactly the lowercase string
        // "circular"; any other value, including null, gives a linear locus.
        SequenceLocus features = new SequenceLocus(info.getAccession(), info.getLength(), "circular".equals(info.getTopology()));
        // The same composite listener is handed to the feature table builder during the second
        // subtask, so its progress reports fall in that slice.
        sequenceElement.addContent(FeatureTableXml.createFeatureTableElement(features, info.getAnnotations(), sequenceProgress));

        sequenceProgress.beginSubtask();
        // Exactly one of contig or residues is written, matching the contig check that skipped
        // segment above.
        if (info.isContigExport()) {
            addTextElement(sequenceElement, "INSDSeq_contig", info.getContig());
        } else {
            addTextElement(sequenceElement, "INSDSeq_sequence", "" + info.getSequence());
        }
        return sequenceElement;
    }

    /**
     * Skips null and blank values, so "  " produces no element; non-blank values are written
     * untrimmed.
     */
    private static void addTextElement(Element parent, String elementName, String value) {
        if (value == null || "".equals(value.trim())) return;
        Utils.addTextElement(parent, elementName, value);
    }

    /**
     * With an original document, its stored references block wins and the DocumentInfo records are
     * ignored, even when that stored block is absent.
     */
    private static Element buildReferencesElement(DocumentInfo info, GenBankSequenceDocument genBankDocument) {
        if (genBankDocument == null) {
            return buildReferenceListElement(info.getReferences());
        }
        Element references = genBankDocument.getFromXml("references");
        // A JDOM element can belong to only one parent, so a clone is attached and the document's
        // own XML stays untouched.
        return references == null ? null : (Element) references.clone();
    }

    /**
     * Only this root drops null children; the nested elements built below are plain JDOM elements,
     * so their builders pass only non-null content.
     */
    private static Element createSequenceRootElement() {
        return new Element("INSDSeq") {
            // Null content is ignored, so optional elements that may be missing can be passed straight in.
            public Element setContent(Content content) {
                return content == null ? null : super.setContent(content);
            }
            public Element addContent(Content child) {
                return child == null ? null : super.addContent(child);
            }
        };
    }

    /**
     * Looks up each key in the order given and appends a clone of its stored element; unknown keys
     * are skipped, and nothing happens when there is no original document.
     */
    private static void addXmlFragments(Element parent, GenBankSequenceDocument genBankDocument, String... childKeys) {
        if (genBankDocument == null) return;

        for (String childKey : childKeys) {
            Element child = genBankDocument.getFromXml(childKey);
            if (child == null) continue;

            parent.addContent((Element) child.clone());
        }
    }

    private static Element buildKeywordsElement(List<String> keywords) {
        Element keywordsElement = new Element("INSDSeq_keywords");
        for (String keyword : keywords) {
            addTextElement(keywordsElement, "INSDKeyword", keyword);
        }
        return keywordsElement;
    }

    private static Element buildReferenceListElement(List<ReferenceRecord> references) {
        Element referenceListElement = new Element("INSDSeq_references");
        for (ReferenceRecord reference : references) {
            referenceListElement.addContent(buildReferenceElement(reference));
        }
        return referenceListElement;
    }

    private static Element buildReferenceElement(ReferenceRecord reference) {
        Element referenceElement = new Element("INSDReference");
        addTextElement(referenceElement, "INSDReference_reference", reference.referenceNumber);
        // Position and authors elements are omitted when their lists are empty, rather than
        // written empty.
        if (!reference.positions.isEmpty()) {
            addTextElement(referenceElement, "INSDReference_position", formatLocations(reference.positions));
        }
        if (!reference.authors.isEmpty()) {
            Element authorsElement = new Element("INSDReference_authors");
            // The record's collections are untyped, hence the raw casts; each entry is treated as
            // a String.
            for (String author : (List<String>) (List) reference.authors) {
                addTextElement(authorsElement, "INSDAuthor", author);
            }
            referenceElement.addContent(authorsElement);
        }
        // Each remaining field is written under its own XML element name from inXml, with blank
        // values dropped by addTextElement.
        for (Reference.StringField field : (Set<Reference.StringField>) (Set) reference.stringFields.keySet()) {
            addTextElement(referenceElement, field.inXml, (String) reference.stringFields.get(field));
        }

        return referenceElement;
    }

    /**
     * Joins intervals as from..to with "; " between them, e.g. intervals 1-100 and 200-250 give
     * "1..100; 200..250".
     */
    private static String formatLocations(List<SequenceAnnotationInterval> locations) {
        List<String> locationStrings = new ArrayList<String>();
        for (SequenceAnnotationInterval location : locations) {
            locationStrings.add("" + location.getFrom() + ".." + location.getTo());
        }
        return StringUtilities.join("; ", locationStrings);
    }
}
