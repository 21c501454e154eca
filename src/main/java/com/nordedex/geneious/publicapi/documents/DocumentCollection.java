/*
 * Holds a list of other annotated documents and stores them in XML as their URNs. toXML adds a
 * documentCollection element with one URN child per referenced document to the base element, and
 * fromXML reads those URNs and resolves each back to a document through DocumentUtilities. URNs
 * that are malformed or that resolve to no document are skipped, so a round trip can return fewer
 * references than were written.
 */
package com.nordedex.geneious.publicapi.documents;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

public class DocumentCollection extends AbstractPluginDocument {

    /**
     * Kept in insertion order, and duplicates are allowed.
     */
    List<AnnotatedPluginDocument> referencedDocuments;

    public DocumentCollection() {
        referencedDocuments = new ArrayList<AnnotatedPluginDocument>();
    }

    public void addReferencedDocument(AnnotatedPluginDocument document) {
        referencedDocuments.add(document);
    }

    /**
     * Returns the live list, so callers' changes alter this collection.
     */
    public List<AnnotatedPluginDocument> getReferencedDocuments() {
        return referencedDocuments;
    }

    public Element toXML() {
        Element root = super.toXML();
        Element documentCollectionElement = new Element("documentCollection");
        for (AnnotatedPluginDocument document : referencedDocuments) {
            documentCollectionElement.addContent(document.getURN().toXML("URN"));
        }
        root.addContent(documentCollectionElement);
        return root;
    }

    /**
     * Appends to the current list without clearing it, so calling this on a filled collection adds
     * to what is already there; a missing documentCollection element leaves the list unchanged.
     */
    public void fromXML(Element elem) throws XMLSerializationException {
        super.fromXML(elem);
        Element documentCollectionElement = elem.getChild("documentCollection");
        if (documentCollectionElement == null) {
            return;
        }
        List<Element> referencedDocumentURNs = documentCollectionElement.getChildren("URN");
        for (Element urnElement : referencedDocumentURNs) {
            if (urnElement instanceof Element) {
                Element temp = (Element) urnElement;
                try {
                    URN documentURN = URN.fromXML(temp);
                    if (documentURN != null) {
                        // Resolution depends on the target document being reachable when this
                        // runs; a null result drops that reference.
                        AnnotatedPluginDocument referencedDocument = DocumentUtilities.getDocumentByURN(documentURN);
                        if (referencedDocument != null) {
                            this.addReferencedDocument(referencedDocument);
                        }
                    }
                } catch (MalformedURNException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * These three methods always throw, so callers must not rely on them for this document type.
     */
    public String getName() {
        throw new UnsupportedOperationException("getName() not implemented");
    }

    public String getDescription() {
        throw new UnsupportedOperationException("getSummary() not implemented");
    }

    public String toHTML() {
        throw new UnsupportedOperationException("toHTML() not implemented");
    }


}
