/*
 * Defines the common shape of a document reference, a URN, a name and a contig flag, with
 * subclasses supplying all three. toXML turns an entry into a documentEntry element with urn and
 * name child texts, plus an empty isContig child for contigs only. createDocEntryList reads such
 * elements back as LightweightDocumentEntry objects, so any entry, live or parsed, returns as the
 * lightweight kind.
 */
package com.nordedex.plugins.alignment.assembly;

import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jdom.Element;

/**
 * Represents a reference to a document.
 * For lightweight serialisation of reference documents for assembly results.
 */
@SuppressWarnings({"PackageVisibleField"})
abstract class DocumentEntry {
    protected static final String URN_KEY = "urn";
    protected static final String DOC_NAME_KEY = "name";
    protected static final String IS_CONTIG_KEY = "isContig";

    abstract URN getUrn();
    abstract String getName();
    abstract boolean isContig();

    Element toXML() {
        Element result = new Element("documentEntry");
        result.addContent(new Element(URN_KEY).setText(getUrn().toString()));
        result.addContent(new Element(DOC_NAME_KEY).setText(getName()));
        if(isContig())
            result.addContent(new Element(IS_CONTIG_KEY));
        return result;
    }

    // Wraps the entries' elements, in list order, under one element named by main.
    static Element getDocListElement(String main, List<? extends DocumentEntry> documentEntries) {
        Element result = new Element(main);
        for(DocumentEntry document : documentEntries) {
            result.addContent(document.toXML());
        }
        return result;
    }

    static List<DocumentEntry> createDocEntryList(Element el) throws XMLSerializationException {
        // A null element yields an immutable empty list, so callers must not add to the result in
        // that case.
        if(el == null)
            return Collections.emptyList();
        ArrayList<DocumentEntry> documents = new ArrayList<DocumentEntry>();
        //noinspection unchecked
        for(Element child : (List<Element>) el.getChildren()) {
            // Child elements with any other name are skipped.
            if("documentEntry".equals(child.getName()))
                documents.add(new LightweightDocumentEntry(child));
        }
        return documents;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof DocumentEntry)) return false;

        DocumentEntry that = (DocumentEntry) o;

        // Entries of different subclasses are equal when name and URN match; a null name or URN
        // here throws NullPointerException.
        return getName().equals(that.getName()) && getUrn().equals(that.getUrn());
    }

    @Override
    public int hashCode() {
        // Built from the same two values as equals, URN first and then name, joined by a factor of
        // 31.
        int result = getUrn().hashCode();
        result = 31 * result + getName().hashCode();
        return result;
    }
}
