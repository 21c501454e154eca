/*
 * Query holding the Pfam values to look up and a Field that says whether they are accessions or
 * names, with JDOM XML round-tripping. Only the map's keys matter: toXML writes each key, and
 * fromXML restores each as a key mapped to null.
 */
package com.nordedex.plugins.pfam.pfamservices.swisspfam;

import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.utilities.Utils;

import java.util.HashMap;
import java.util.Map;

import org.jdom.Element;

public class PfamSequenceQuery implements Query {
    private Map values;
    private Field field;



    public static enum Field {
        ACCESSION,
        NAME
    }

    public PfamSequenceQuery() {

    }

    public PfamSequenceQuery(Map values, Field field) {
        this.values = values;
        this.field = field;
    }

    public Object getExtendedOptionValue(String optionName) {
        return null;
    }

    public boolean isBrowse() {
        return false;
    }

    public Element toXML() {
        Element element = new Element("PfamSequenceQuery");
        Element valuesElement = new Element("values");

        // Map values are not written; only the keys are written, in the map's own iteration order.
        for(Object o : values.entrySet()) {
            Map.Entry entry = (Map.Entry) o;
            String value = (String) entry.getKey();
            Utils.addTextElement(valuesElement, "value", value);
        }
        element.addContent(valuesElement);
        // NAME is written as "name"; ACCESSION or a null field is written as "accession".
        Utils.addTextElement(element, "field", field == Field.NAME ? "name" : "accession");
        return element;
    }

    public void fromXML(Element element) throws XMLSerializationException {
        // Unlike DomainArchitectureQuery, existing entries are kept and the read keys are added to
        // them.
        if(values == null) {
            values = new HashMap();
        }
        Element elValues = element.getChild("values");
        for(int i = 0; i < elValues.getChildren().size(); i++) {
            Element elValue = (Element) elValues.getChildren().get(i);
            values.put(elValue.getChildText("value"), null);
            // The field is set inside the loop, so with an empty "values" element it keeps its
            // earlier value. Any text other than "name" gives ACCESSION.
            field =  element.getChildText("field").equals("name") ? Field.NAME : Field.ACCESSION;
        }
    }

    public Map getValues() {
        return values;
    }

    public Field getField() {
        return field;  
    }
}
