/*
 * Holds the inputs and outputs of one assembly group: the source entries, the contigs produced and
 * the sequences left unassembled. A batch is built either from live documents, with each contig
 * document wrapped in a ContigDocumentEntry, or from a JDOM element. toXML writes a "batch"
 * element with an identifier attribute and three child lists, which the Element constructor reads
 * back using the same key names.
 */
package com.nordedex.plugins.alignment.assembly;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

/**
 * Contains the data objects required for one Assembly and its results.
 */
class AssemblyBatch {

    String identifier;

    // list of all documents added by the user to be assembled
    List<? extends DocumentEntry> sourceDocuments;

    // results of assembly:
    List<ContigDocumentEntry> resultContigs;

    // list of all unassembled docs extracted from the source documents
    List<? extends DocumentEntry> unassembledSequences;

    /**
     * A null identifier is stored as an empty string, so toXML always has a value to write. The
     * two entry lists are kept as given; only the contig list is built fresh.
     */
    AssemblyBatch(String identifier, List<DocumentBackedDocumentEntry> sourceDocs, List<AnnotatedPluginDocument> contigs,  List<DocumentBackedDocumentEntry> unassembledDocs) throws DocumentOperationException {
        if(identifier == null) {
            this.identifier = "";
        } else {
            this.identifier = identifier;
        }
        sourceDocuments = sourceDocs;
        this.unassembledSequences = unassembledDocs;
        resultContigs = new ArrayList<ContigDocumentEntry>();
        for(AnnotatedPluginDocument annotatedContig : contigs) {
            this.resultContigs.add(new ContigDocumentEntry(annotatedContig));
        }
    }

    /**
     * Reads the layout written by toXML: each child of the contig element becomes one
     * ContigDocumentEntry, in document order.
     */
    AssemblyBatch(Element element) throws XMLSerializationException {
        identifier = element.getAttributeValue(ID_KEY);
        sourceDocuments = LightweightDocumentEntry.createDocEntryList(element.getChild(SOURCE_KEY));
        unassembledSequences = LightweightDocumentEntry.createDocEntryList(element.getChild(UNASSEMBLED_KEY));
        resultContigs = new ArrayList<ContigDocumentEntry>();
        Element contigsElement = element.getChild(CONTIG_KEY);
        for (Element aChildren : contigsElement.getChildren()) {
            resultContigs.add(new ContigDocumentEntry(aChildren));
        }
    }

    Element toXML() {
        final Element root = new Element("batch");
        root.setAttribute(ID_KEY, identifier);
        root.addContent(DocumentEntry.getDocListElement(SOURCE_KEY, sourceDocuments));
        root.addContent(DocumentEntry.getDocListElement(UNASSEMBLED_KEY, unassembledSequences));
        Element contigsElement = new Element(CONTIG_KEY);
        root.addContent(contigsElement);
        for (ContigDocumentEntry entry : resultContigs) {
            contigsElement.addContent(entry.toXML());
        }
        return root;
    }

    /**
     * Flattens the documents into entries through AssemblyUtilities.getEntries, so one document
     * can add several entries. Null documents are skipped, and an empty list yields an empty
     * result.
     */
    static List<DocumentEntry> createDocumentEntries(List<AnnotatedPluginDocument> sourceDocuments) throws DocumentOperationException {
        final ArrayList<DocumentEntry> entries = new ArrayList<DocumentEntry>();
        for (AnnotatedPluginDocument sourceDoc : sourceDocuments) {
            if(sourceDoc != null) {
                entries.addAll(AssemblyUtilities.getEntries(sourceDoc));
            }
        }
        return entries;
    }

    /**
     * These names must match between toXML and the Element constructor, or written batches cannot
     * be read back.
     */
    private final String ID_KEY = "identifier";
    private final String SOURCE_KEY = "sourceDocuments";
    private final String UNASSEMBLED_KEY = "unassembledSequences";
    private final String CONTIG_KEY = "contig";
}
