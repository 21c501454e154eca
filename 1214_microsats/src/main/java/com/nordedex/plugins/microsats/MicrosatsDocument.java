/*
 * Holds a trace as one int array per channel along with a name, and round-trips both through XML:
 * toXML writes each channel as a space-separated line of integers using valuesToString, and
 * fromXML splits those lines back into arrays. Most of the other plugin-document members return
 * empty lists or null.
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
    /**
     * Indexed as values[channel][sample]; the importer fills one row per tab-separated column of
     * its data file. The array is stored and returned by reference, not copied.
     */
    private int[][] values;
    private String name;

    /**
     * Leaves name and values null until fromXML fills them.
     */
    public MicrosatsDocument() {
    }

    public MicrosatsDocument(String name, int[][] values) {
        this.values = values;
        this.name = name;
    }

    public int[][] getValues() {
        return this.values;
    }

    public List<DocumentField> getDisplayableFields() {
        return Collections.emptyList();
    }

    public Object getFieldValue(String fieldName) {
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
        Element rootElement = new Element("MicrosatsDocument");
        Element valuesElement = new Element("values");

        for (int i = 0; i < values.length; i++) {
            Element v = new Element("value");
            v.setText(valuesToString(values[i]));
            valuesElement.addContent(v);
        }

        rootElement.addContent(valuesElement);
        rootElement.addContent(new Element("name").setText(name));
        return rootElement;
    }

    /**
     * Joins the numbers with single spaces and no trailing separator, so {5, 12, 7} becomes "5 12
     * 7", the form fromXML splits on a single space.
     */
    public String valuesToString(int[] doubles) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < doubles.length; i++) {
            if (i > 0) out.append(" ");
            out.append(doubles[i]);
        }
        return out.toString();
    }

    /**
     * Any failure here, such as a missing values element or a token that Integer.parseInt rejects,
     * is rethrown wrapped in an XMLSerializationException.
     */
    public void fromXML(Element element) throws XMLSerializationException {
        try {
            this.name = element.getChildText("name");
            List v = element.getChild("values").getChildren("value");
            this.values = new int[v.size()][];
            for (int i = 0; i < v.size(); i++) {
                String[] split = ((Element)v.get(i)).getText().split(" ");
                int[] doubles = new int[split.length];
                for (int j = 0; j < doubles.length; j++) {
                    doubles[j] = Integer.parseInt(split[j]);
                }
                values[i] = doubles;
            }
        } catch (Exception e) {
            throw new XMLSerializationException(e);
        }
    }
}
