/*
 * Builds one INSDSeq XML element for a single sequence from a DocumentInfo, optionally copying
 * elements that were kept from a parsed GenBankSequenceDocument. buildSequenceElement appends
 * children in a fixed order: header text fields, then keywords, references, copied database
 * elements, the feature table, and finally one form of the sequence itself. Blank text is dropped
 * by addTextElement, and the INSDSeq root ignores null content, so optional parts can be appended
 * without checks. Copied elements are cloned, and their GB-prefixed tag names are renamed to INSD.
 * Progress is split into three equal subtasks: header, feature table, and sequence.
 */
package com.nordedex.plugins.ncbi.importexport.genbankxmlexporter;

import com.nordedex.fileimportexport.genbank.Reference;
import com.nordedex.fileimportexport.genbank.FeatureTableXmlWriter;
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

abstract class GenBankSequenceXmlBuilder {

   /**
    * Child order in the output follows the order of the calls below, so moving a call moves its
    * element. With a null sequenceDocument, addDocumentElements copies nothing and the references
    * are rebuilt from docInfo.
    */
   static Element buildSequenceElement(DocumentInfo docInfo, GenBankSequenceDocument sequenceDocument, ProgressListener progressListener) throws GenBankDocumentException {
        // There are three equal weights, and each beginSubtask call below moves progress into the
        // next third.
        CompositeProgressListener compositeProgress = new CompositeProgressListener(progressListener, 3);
        compositeProgress.beginSubtask();

        Element seqElement = createInsdSeqElement();

        addTextElement(seqElement, "INSDSeq_locus", docInfo.getName());

        addTextElement(seqElement, "INSDSeq_length", ""+docInfo.getLength());

        String strandedness = docInfo.getStrandedness();
        // Only "ds-" and "ss-" map to a strandedness element; any other value writes none.
        if(strandedness.equals("ds-")) {
            addTextElement(seqElement, "INSDSeq_strandedness", "double");
        } else if (strandedness.equals("ss-")) {
            addTextElement(seqElement, "INSDSeq_strandedness", "single");
        }

        addTextElement(seqElement, "INSDSeq_moltype", docInfo.getMoleculeType());

        addTextElement(seqElement, "INSDSeq_topology", docInfo.getTopology());

        addTextElement(seqElement, "INSDSeq_division", docInfo.getDivision());

        addTextElement(seqElement, "INSDSeq_update-date", docInfo.getModifiedDate());

        addTextElement(seqElement, "INSDSeq_create-date", docInfo.getCreationDate());

        addTextElement(seqElement, "INSDSeq_definition", docInfo.getDescription());

        addTextElement(seqElement, "INSDSeq_primary-accession", docInfo.getAccession());

        addDocumentElements(seqElement, sequenceDocument, "entry-version", "accession-version", "other-seqids", "secondary-accessions", "project");

        // buildKeywordsElement always returns an element, so an empty keyword list still writes an
        // empty INSDSeq_keywords.
        seqElement.addContent(buildKeywordsElement(docInfo.getKeywords()));

        // The parsed segment element is copied only for entries that are not contigs.
        if(!docInfo.isContig()) {
            addDocumentElements(seqElement, sequenceDocument, "segment");
        }

        addTextElement(seqElement, "INSDSeq_source", docInfo.getSource());

        addTextElement(seqElement, "INSDSeq_organism", docInfo.getOrganism());

        addTextElement(seqElement, "INSDSeq_taxonomy", docInfo.getTaxonomy());
        
        // This can be null when the parsed document has no references element; the root's
        // overridden addContent then adds nothing.
        seqElement.addContent(buildReferencesElement(docInfo, sequenceDocument));
        addTextElement(seqElement, "INSDSeq_comment", docInfo.getComment());

        addDocumentElements(seqElement, sequenceDocument, "primary", "source-db", "database-reference");

        compositeProgress.beginSubtask();

        // The circular flag is true only for the exact topology "circular"; calling equals on the
        // literal also copes with a null topology.
        @SuppressWarnings({"ConstantConditions"})
        com.nordedex.fileimportexport.genbank.PrimarySequenceInfo primary = new com.nordedex.fileimportexport.genbank.PrimarySequenceInfo(docInfo.getAccession(), docInfo.getLength(), "circular".equals(docInfo.getTopology()));
        // The feature table writer reports its progress into the second subtask.
        Element featureTableElement = FeatureTableXmlWriter.createFeaturesElement(primary, docInfo.getFeatureMap(), compositeProgress);

        compositeProgress.beginSubtask();
        seqElement.addContent(featureTableElement);

        // Only one sequence form is written: the contig takes precedence over the alternate
        // element, which takes precedence over the raw characters.
        if(docInfo.isContig()) {
            addTextElement(seqElement, "INSDSeq_contig", docInfo.getContig());
        } else if(docInfo.hasAltSeqElement()) {
            seqElement.addContent(docInfo.getAltSeqElement());
        } else {
            addTextElement(seqElement, "INSDSeq_sequence", ""+docInfo.getSequenceCharacters());
        }

        return seqElement;
    }

    /**
     * Null or whitespace-only text, for example "  ", produces no element; any other text is
     * passed on untrimmed.
     */
    private static void addTextElement(Element parent, String elementName, String elementText) {
        if(elementText == null || "".equals(elementText.trim())) {
            return;
        }

        Utils.addTextElement(parent, elementName, elementText);
    }

    /**
     * With no parsed document, the references are rebuilt from docInfo; otherwise the original
     * references element is cloned without the GB-to-INSD renaming that addDocumentElements
     * applies.
     */
    private static Element buildReferencesElement(DocumentInfo docInfo, GenBankSequenceDocument parsedDocument) {
        if(parsedDocument == null) {
            return buildReferencesList(docInfo.getReferences());
        } else {
            Element references = parsedDocument.getOriginalElement("references");
            // Cloning gives a detached copy, so the parsed document's own tree is left unchanged.
            return references == null ? null : (Element)references.clone();
        }
    }

    //<editor-fold desc="Boring bit: Units -> XML Element">

    // Ignores null content so optional child elements can be added unconditionally
    private static Element createInsdSeqElement() {
        // Only this root element tolerates null; the nested elements built below are plain JDOM
        // elements.
        return new Element("INSDSeq") {
            @Override
            public Element setContent(Content content) {
                return content == null ? null : super.setContent(content);
            }

            @Override
            public Element addContent(Content content) {
                return content == null ? null : super.addContent(content);
            }
        };
    }

    /**
     * Each name is looked up in the parsed document. Names with no element are skipped, and the
     * rest are cloned, renamed and appended in argument order. A null document copies nothing.
     */
    private static void addDocumentElements(Element element, GenBankSequenceDocument document, String... elementsToCopy) {
        if(document == null) { return; }

        for (String elementName : elementsToCopy) {
            Element parsedElement = document.getOriginalElement(elementName);
            if(parsedElement != null) {
                element.addContent(renameGbToInsdTags((Element) parsedElement.clone()));
            }
        }
    }

    /**
     * Renames in place and recurses into every child, so for example GBSeq_project becomes
     * INSDSeq_project, while names without the GB prefix stay unchanged. Because it mutates its
     * argument, callers pass a clone.
     */
    private static Element renameGbToInsdTags(Element instance) {
        String name = instance.getName();
        if(name.startsWith("GB")) {
            instance.setName("INSD"+name.substring(2));
        }
        // The JDOM getChildren list is untyped, hence the cast.
        for(Element child : (List<Element>)instance.getChildren()) {
            renameGbToInsdTags(child);
        }
        return instance;
    }

    private static Element buildKeywordsElement(List<String> keywords) {
        Element keywordsElement = new Element("INSDSeq_keywords");
        // Blank keywords are skipped by addTextElement, so they leave no empty INSDKeyword.
        for (String keyword : keywords) {
            addTextElement(keywordsElement, "INSDKeyword", keyword);
        }
        return keywordsElement;
    }

    /**
     * An empty list yields an empty INSDSeq_references element.
     */
    private static Element buildReferencesList(List<Reference> references) {
        Element referencesElement = new Element("INSDSeq_references");
        for (Reference reference : references) {
            referencesElement.addContent(buildReferenceElement(reference));
        }
        return referencesElement;
    }

    private static Element buildReferenceElement(Reference reference) {
        Element refElement = new Element("INSDReference");

        addTextElement(refElement, "INSDReference_reference", reference.referenceText);

        // A position element is written only when the reference has at least one interval.
        if(!reference.intervals.isEmpty()) {
            addTextElement(refElement, "INSDReference_position", joinIntervalPositions(reference.intervals));
        }

        // The authors wrapper is added only for a non-empty author list; blank names inside it are
        // still skipped.
        if(!reference.authors.isEmpty()) {
            Element authorsElement = new Element("INSDReference_authors");
            for (String author : (List<String>) reference.authors) {
                addTextElement(authorsElement, "INSDAuthor", author);
            }
            refElement.addContent(authorsElement);
        }

        // Each string field is written under its own inXml tag name, in the key set's iteration
        // order.
        for (Reference.StringField stringField : (Set<Reference.StringField>) reference.stringFields.keySet()) {
            addTextElement(refElement, stringField.inXml, (String) reference.stringFields.get(stringField));
        }

        return refElement;
    }

    /**
     * For example, intervals 1..100 and 200..250 give "1..100; 200..250".
     */
    private static String joinIntervalPositions(List<SequenceAnnotationInterval> intervals) {
        List<String> positions = new ArrayList<String>();
        for(SequenceAnnotationInterval interval : intervals) {
            positions.add("" + interval.getFrom() + ".." + interval.getTo());
        }
        return StringUtilities.join("; ", positions);
    }    
    //</editor-fold>
}
