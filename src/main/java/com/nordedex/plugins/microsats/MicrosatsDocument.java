/*
 * Holds one imported raw trace as a name plus an int[][] of rows, and round-trips it through XML.
 * Each row becomes a value element of space-separated integers inside a values element, next to a
 * name element. The no-argument constructor leaves both fields null until fromXML fills them.
 * Several metadata accessors return null, and the field list is empty.
 */
package com.nordedex.plugins.microsats;

import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.jdom.Element;

public class MicrosatsDocument implements PluginDocument {

    private int[][] values;
    private String name;

    public MicrosatsDocument() {
    }

    public MicrosatsDocument(String name, int[][] values) {
        this.values = values;
        this.name = name;
    }

    /**
     * Returns the stored array itself, not a copy, so the viewer and the document share it.
     */
    public int[][] getValues() {
        return values;
    }

    public void setValues(int[][] values) {
        this.values = values;
    }

    public List<DocumentField> getDisplayableFields() {
        return Collections.emptyList();
    }

    public Object getFieldValue(String key) {
        return null;
    }

    public String getName() {
        return name;
    }

    public URN getURN() {
        return null;
    }

    public Date getCreationDate() {
        return null;
    }

    public String getDescription() {
        return "An ABI raw trace";
    }

    public String toHTML() {
        return null;
    }

    public Element toXML() {
        Element element = new Element("MicrosatsDocument");
        Element valuesElement = new Element("values");
        for(int i=0; i<values.length; i++) {
            Element rowElement = new Element("value");
            rowElement.setText(formatValues(values[i]));
            valuesElement.addContent(rowElement);
        }
        element.addContent(valuesElement);
        element.addContent(new Element("name").setText(name));
        return element;
    }

    /**
     * Joins the numbers with single spaces; for example, {3, 10, 7} becomes "3 10 7", which
     * fromXML splits back on spaces.
     */
    public String formatValues(int[] vals) {
        StringBuilder valBuilder = new StringBuilder();
        for(int j=0; j<vals.length; j++) {
            if(j > 0) valBuilder.append(" ");
            valBuilder.append(vals[j]);
        }
        return valBuilder.toString();
    }

    /**
     * Reads the layout that toXML writes. A missing element or a non-integer token is rethrown as
     * XMLSerializationException, and the name may already have been replaced by then.
     */
    public void fromXML(Element element) throws XMLSerializationException {
        try {
            name = element.getChildText("name");
            List rowList = element.getChild("values").getChildren("value");
            // The row count comes from the number of value elements, and each row keeps its own
            // length.
            values = new int[rowList.size()][];
            for(int i=0; i<rowList.size(); i++) {
                String text = ((Element) rowList.get(i)).getText();
                String[] items = text.split(" ");
                int[] ints = new int[items.length];
                for(int j=0; j<ints.length; j++) {
                    ints[j] = Integer.parseInt(items[j]);
                }
                values[i] = ints;
            }
        } catch (Exception e) {
            throw new XMLSerializationException(e);
        }
    }


}
