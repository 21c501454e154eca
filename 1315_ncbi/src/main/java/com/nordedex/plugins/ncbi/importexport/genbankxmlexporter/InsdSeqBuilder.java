/*
 * Turns one DocumentInfo, optionally backed by a GenBankSequenceDocument, into an INSDSeq JDOM
 * element. buildInsdSeq appends children in a fixed order under three progress subtasks: header
 * fields and references, then the feature table, then the contig or sequence data. Scalar fields
 * come from the DocumentInfo and are skipped when blank. Identifier, segment and database fields
 * are cloned from the GenBank document's stored XML, with GB element names renamed to INSD.
 */
package com.nordedex.plugins.ncbi.importexport.genbankxmlexporter;

import com.nordedex.fileimportexport.genbank.FeatureTableXml;
import com.nordedex.fileimportexport.genbank.Reference;
import com.nordedex.fileimportexport.genbank.SequenceDescriptor;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.ncbi.documents.GenBankSequenceDocument;
import com.nordedex.plugins.ncbi.importexport.documentinfo.DocumentInfo;
import com.nordedex.plugins.ncbi.importexport.genbankflatexporter.GenBankDocumentException;
import com.nordedex.utilities.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.jdom.Content;
import org.jdom.Element;

/**
 * Builds an INSDSeq XML element for a sequence.
 * Some elements are copied directly from the GenBank document when one is available.
 */
class InsdSeqBuilder {
    private DocumentInfo sequenceInfo;

    InsdSeqBuilder(DocumentInfo sequenceInfo) {
        this.sequenceInfo = sequenceInfo;
    }

    static Element buildInsdSeq(DocumentInfo sourceDocument, GenBankSequenceDocument dbDocument, ProgressListener progress) throws GenBankDocumentException {
        // The three equal subtasks cover the header and references, the feature table, and the
        // sequence data.
        CompositeProgressListener progressListener = new CompositeProgressListener(progress, 3);
        progressListener.beginSubtask();
        Element insdSeq = createInsdSeqElement();

        setTextIfPresent(insdSeq, "INSDSeq_locus", sourceDocument.getLocus());
        // The length string is never blank, so INSDSeq_length is always written.
        setTextIfPresent(insdSeq, "INSDSeq_length", "" + sourceDocument.getLength());
        String strandedness = sourceDocument.getStrandedness();
        // Only the codes ds- and ss- are mapped, and any other value leaves strandedness out. The
        // value must not be null.
        if(strandedness.equals("ds-"))
            setTextIfPresent(insdSeq, "INSDSeq_strandedness", "double");
        else if(strandedness.equals("ss-"))
            setTextIfPresent(insdSeq, "INSDSeq_strandedness", "single");

        setTextIfPresent(insdSeq, "INSDSeq_moltype", sourceDocument.getMoleculeTypeName());
        setTextIfPresent(insdSeq, "INSDSeq_topology", sourceDocument.getTopology());
        setTextIfPresent(insdSeq, "INSDSeq_division", sourceDocument.getDivision());
        setTextIfPresent(insdSeq, "INSDSeq_update-date", sourceDocument.getModifiedDate());
        setTextIfPresent(insdSeq, "INSDSeq_create-date", sourceDocument.getCreationDate());
        setTextIfPresent(insdSeq, "INSDSeq_definition", sourceDocument.getDescription());
        setTextIfPresent(insdSeq, "INSDSeq_primary-accession", sourceDocument.getAccession());
        // These fields exist only in the GenBank document's stored XML, so they are omitted when
        // that document is null.
        addDocumentElements(insdSeq, dbDocument, "entry-version", "accession-version", "other-seqids", "secondary-accessions", "project");

        // The keywords element is added even when the list is empty or every keyword is blank.
        insdSeq.addContent(buildKeywords(sourceDocument.getKeywords()));

        // Contigs skip the segment field, and further down they get INSDSeq_contig instead of
        // sequence data.
        if (!sourceDocument.isContig()) {
            addDocumentElements(insdSeq, dbDocument, "segment");
        }

        setTextIfPresent(insdSeq, "INSDSeq_source", sourceDocument.getSource());
        setTextIfPresent(insdSeq, "INSDSeq_organism", sourceDocument.getOrganism());
        setTextIfPresent(insdSeq, "INSDSeq_taxonomy", sourceDocument.getTaxonomy());
        // This may be null when the GenBank document has no references element; the null-tolerant
        // INSDSeq element ignores it.
        insdSeq.addContent(getReferences(sourceDocument, dbDocument));
        setTextIfPresent(insdSeq, "INSDSeq_comment", sourceDocument.getComment());
        addDocumentElements(insdSeq, dbDocument, "primary", "source-db", "database-reference");

        progressListener.beginSubtask();
        // The feature table is marked circular only when the topology is exactly circular.
        SequenceDescriptor descriptor = new SequenceDescriptor(sourceDocument.getAccession(), sourceDocument.getLength(), "circular".equals(sourceDocument.getTopology()));
        insdSeq.addContent(FeatureTableXml.toElement(descriptor, sourceDocument.getAnnotations(), progressListener));

        progressListener.beginSubtask();
        if (sourceDocument.isContig()) {
            setTextIfPresent(insdSeq, "INSDSeq_contig", sourceDocument.getNcbiContig());
        }
        else {
            // Stored XML sequence content takes precedence over the plain sequence text.
            if (sourceDocument.hasXml()) {
                insdSeq.addContent(sourceDocument.getXml());
            }
            else {
                setTextIfPresent(insdSeq, "INSDSeq_sequence", "" + sourceDocument.getSequenceText());
            }
        }

        return insdSeq;
    }

    /**
     * Blank means null, empty or whitespace only. A written value keeps its original spacing,
     * since only the test trims it.
     */
    private static void setTextIfPresent(Element element, String field, String value) {
        if(value != null && !"".equals(value.trim())) {
            Utils.addTextElement(element, field, value);
        }
    }

    /**
     * Gets reference data from the GenBank document if there is one, and builds it otherwise
     */
    private static Element getReferences(DocumentInfo doc, GenBankSequenceDocument seq) {
        // Without a GenBank document, the list is built from the DocumentInfo references. With
        // one, its stored references element is cloned as is, without GB-to-INSD renaming, or null
        // is returned if it has none.
        if (seq == null) {
            return buildReferenceList(doc.getReferences());
        }
        Element refs = seq.getXmlElement("references");
        if (refs == null) {
            return null;
        }
        // JDOM refuses content that already has a parent, so a clone is added instead of the
        // document's own element.
        return (Element) refs.clone();
    }

    // INSDSeq element that silently ignores null content
    private static Element createInsdSeqElement() {
        // getReferences may yield null. These overrides turn a null child into a no-op that
        // returns null, so callers can add optional parts without checks. Only the single-child
        // overloads are covered.
        return new Element("INSDSeq") {
            @Override
            public Element setContent(Content child) {
                if (child == null) { return null; }
                return super.setContent(child);
            }

            @Override
            public Element addContent(Content child) {
                if (child == null) { return null; }
                return super.addContent(child);
            }
        };
    }

    /**
     * Copies each named field that the GenBank document stores and skips names it lacks. Clones
     * are renamed, so the document's own XML is left unchanged.
     */
    private static void addDocumentElements(Element element, GenBankSequenceDocument seq, String... fieldNames) {
        if (seq == null) { return; }
        for (String field : fieldNames) {
            Element child = seq.getXmlElement(field);
            if (child == null) { continue; }
            element.addContent(renameGbToInsd((Element) child.clone()));
        }
    }

    // Recursively renames GB-prefixed elements to their INSD equivalents
    private static Element renameGbToInsd(Element elem) {
        // For example, GBSeq_accession-version becomes INSDSeq_accession-version. Names without
        // the GB prefix stay as they are, and all descendants are processed depth first.
        String name = elem.getName();
        if (name.startsWith("GB")) {
            elem.setName("INSD" + name.substring(2));
        }
        // getChildren returns a raw List in this JDOM API, hence the cast.
        for (Element child : (List<Element>) elem.getChildren()) {
            renameGbToInsd(child);
        }
        return elem;
    }

    private static Element buildKeywords(List<String> keywords) {
        Element keywordsElem = new Element("INSDSeq_keywords");
        for (String keyword : keywords) {
            setTextIfPresent(keywordsElem, "INSDKeyword", keyword);
        }
        return keywordsElem;
    }

    /**
     * An empty reference list still yields an empty INSDSeq_references element.
     */
    private static Element buildReferenceList(List<Reference> references) {
        Element refListElem = new Element("INSDSeq_references");
        for (Reference ref : references) {
            refListElem.addContent(buildReference(ref));
        }
        return refListElem;
    }

    private static Element buildReference(Reference ref) {
        Element refElem = new Element("INSDReference");
        setTextIfPresent(refElem, "INSDReference_reference", ref.number);
        // The position and authors elements are written only when the reference has some. Each
        // string field is written under its own XML element name.
        if (!ref.positions.isEmpty()) {
            setTextIfPresent(refElem, "INSDReference_position", formatPositions(ref.positions));
        }
        if (!ref.authors.isEmpty()) {
            Element authors = new Element("INSDReference_authors");
            for (String author : (List<String>) (List) ref.authors) {
                setTextIfPresent(authors, "INSDAuthor", author);
            }
            refElem.addContent(authors);
        }
        for (Reference.StringField field : (Set<Reference.StringField>) (Set) ref.stringFields.keySet()) {
            setTextIfPresent(refElem, field.inXml, (String) ref.stringFields.get(field));
        }
        
        return refElem;
    }

    /**
     * Joins the intervals as from..to with a semicolon separator: intervals 1-100 and 200-250 give
     * 1..100; 200..250.
     */
    private static String formatPositions(List<SequenceAnnotationInterval> parts) {
        List<String> posList = new ArrayList<String>();
        for (SequenceAnnotationInterval interval : parts) {
            posList.add(interval.getFrom() + ".." + interval.getTo());
        }
        return StringUtilities.join("; ", posList);
    }
}
