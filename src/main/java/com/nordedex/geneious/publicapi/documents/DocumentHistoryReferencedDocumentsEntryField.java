/*
 * A history field that records a list of document references, each a URN paired with a revision
 * number. It is built either from annotated documents, capturing their current URN and revision,
 * or from XML. Its value is not stored but rendered from the references on every read. toXML and
 * fromXML use the same layout: a root element with a name attribute and one entry per reference
 * containing a revision and a urn element.
 */
package com.nordedex.geneious.publicapi.documents;

import com.nordedex.core.documents.ReferencedDocumentRef;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

public class DocumentHistoryReferencedDocumentsEntryField extends DocumentHistoryEntryFieldImplementation {

    /**
     * fromXML appends to this list without clearing it, so reading twice doubles the references.
     */
    private List<ReferencedDocumentRef> references = new ArrayList<ReferencedDocumentRef>();
    
    private final static String NAME_ATTRIBUTE = "name";
    private final static String REVISION_ELEMENT = "revision";
    private final static String URN_ELEMENT = "urn";

    DocumentHistoryReferencedDocumentsEntryField(String fieldName, List<AnnotatedPluginDocument> referencedDocuments) {
        // The empty value passed up is never used for display, because getFieldValue is
        // overridden.
        super("com.nordedex.referencedDocuments", fieldName, "");

        for(AnnotatedPluginDocument annotatedPluginDocument : referencedDocuments) {
            references.add(new ReferencedDocumentRef(annotatedPluginDocument.getURN(), annotatedPluginDocument.getRevisionNumber()));
        }
    }

    /**
     * @return the referenced documents' URNs, each with the revision referenced
     */
    public List<UrnWithRevisionNumber> getUrnsWithRevisionNumbers() {
        // Returns a fresh list on each call, and each element reads straight through to its
        // reference.
        List<UrnWithRevisionNumber> result = new ArrayList<UrnWithRevisionNumber>();
        for (final ReferencedDocumentRef reference : references) {
            result.add(new UrnWithRevisionNumber() {
                public URN getUrn() {
                    return reference.getUrn();
                }

                public int getRevisionNumber() {
                    return reference.getRevision();
                }
            });
        }
        return result;
    }

    @Override
    public String getFieldValue() {
        // Rendered at read time, e.g. "A@3, B@5", so the value always reflects the current
        // reference list.
        return DocumentHistoryEntryImplementation.getStringRepresentation(references);
    }
    
    public DocumentHistoryReferencedDocumentsEntryField(Element elem) throws XMLSerializationException {
        // A missing name attribute makes the field name null.
        super("com.nordedex.referencedDocuments", elem.getAttributeValue(NAME_ATTRIBUTE), "");
        fromXML(elem);
    }

    @Override
    public void fromXML(Element elem) throws XMLSerializationException {
        // Every child element counts as one reference, whatever its tag name.
        for(Element entryElement : (List<Element>)elem.getChildren()) {
            String revisionAsString = entryElement.getChildText(REVISION_ELEMENT);
            Element urnElement = entryElement.getChild(URN_ELEMENT);
            // Both elements are checked before any parsing. A failure stops the loop, but
            // references read before the bad entry stay in the list.
            if(revisionAsString == null) {                
                throw new XMLSerializationException("Missing revision element");
            }
            if(urnElement == null) {
                throw new XMLSerializationException("Missing urn element");
            }
            try {
                // A revision such as "3a" fails here and is rethrown as an
                // XMLSerializationException naming the bad text.
                int revision = Integer.parseInt(revisionAsString);
                URN urnAtTimeOfReference = URN.fromXML(urnElement);
                ReferencedDocumentRef ref = new ReferencedDocumentRef(urnAtTimeOfReference, revision);
                references.add(ref);
            } catch(NumberFormatException ex) {
                throw new XMLSerializationException("Revision was not an integer: " + revisionAsString);
            } catch (MalformedURNException e) {
                throw new XMLSerializationException("XML contained invalid URN: " + e.getMessage(), e);  
            }

        }
    }

    @Override
    public Element toXML() {
        Element elem = new Element("XMLSerialisableRootElement");
        elem.setAttribute(NAME_ATTRIBUTE, getFieldName());
        for(ReferencedDocumentRef reference : references) {
            Element referenceElement = new Element("entry");
            referenceElement.addContent(new Element(REVISION_ELEMENT).setText("" + reference.getRevision()));
            // The URN is written as a weak reference under the urn element, the same element
            // fromXML reads back with URN.fromXML.
            referenceElement.addContent(reference.getUrn().toXMLAsWeakReference(URN_ELEMENT));
            elem.addContent(referenceElement);
        }
        return elem;
    }


}
