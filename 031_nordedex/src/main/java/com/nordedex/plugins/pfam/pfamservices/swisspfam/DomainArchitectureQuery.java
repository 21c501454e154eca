/*
 * Query carrying a list of Pfam accession strings and an exact flag, with round-tripping through
 * JDOM XML. toXML writes the flag as text, then an "accessions" element holding one "accession"
 * per item, each with a "name" child. fromXML reads the same shape back. It is never a browse
 * query and offers no extended options.
 */
package com.nordedex.plugins.pfam.pfamservices.swisspfam;

import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.utilities.Utils;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

public class DomainArchitectureQuery implements Query {
    private boolean exact;
    private List accessions;


    /**
     * Leaves accessions null; fromXML then fills it.
     */
    public DomainArchitectureQuery() {

    }

    public DomainArchitectureQuery(List accessions, boolean exact) {
        this.accessions = accessions;
        this.exact = exact;
    }

    public Object getExtendedOptionValue(String optionName) {
        return null;  // doesn't do anything
    }

    public boolean isBrowse() {
        return false;  
    }

    public Element toXML() {
        Element element = new Element("DomainArchitectureQuery");
        Utils.addTextElement(element, "exact", "" + exact);
        {
            Element accessionsElement = new Element("accessions");
            // Each item is cast to String, so the list must hold only strings.
            for(Object accession : accessions) {
                String acc = (String)accession;
                Element accElement = new Element("accession");
                Utils.addTextElement(accElement, "name", acc);
                accessionsElement.addContent(accElement);
            }
            element.addContent(accessionsElement);
        }

        return element;
    }

    public void fromXML(Element element) throws XMLSerializationException {
        // A missing "exact" child gives false, since Boolean.valueOf(null) returns false.
        exact = Boolean.valueOf(element.getChildText("exact"));
        Element accList = element.getChild("accessions");
        // The list is replaced rather than appended to, and any child of "accessions" counts,
        // whatever its name.
        accessions = new ArrayList();
        for(Object o : accList.getChildren()) {
            Element e = (Element) o;
            accessions.add(e.getChildText("name"));
        }
    }

    public List getAccessions() {
        return accessions;
    }

    public boolean isExact() {
        return exact;
    }
}
