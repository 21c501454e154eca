/*
 * A combo-box entry for choosing a reference sequence. It presents itself as a PluginDocument so
 * it can sit among document choices in a selection option. It carries only an index, name,
 * description, enabled flag and none marker. Its document-style getters return null, and its state
 * is saved and restored as attributes through toXML and fromXML.
 */
package com.nordedex.plugins.alignment.assembly;

import com.nordedex.geneious.publicapi.components.GComboBox;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionOption;

import java.util.Date;
import java.util.List;

import org.jdom.Element;

public class ReferenceSequenceFromSelectedDocuments implements GComboBox.DescriptionProvider, GComboBox.EnabledStateProvider, PluginDocument, DocumentSelectionOption.DoNotRememberInPreferences {
    private int index;
    private String name;
    private String description;
    private boolean enabled;
    private boolean isNone;

    /**
     * Leaves every field at its default until fromXML fills it in.
     */
    public ReferenceSequenceFromSelectedDocuments(){

    }

    public ReferenceSequenceFromSelectedDocuments(int index, String name, String description, boolean enabled, boolean isNone) {
        this.index = index;
        this.name = name;
        this.description = description;
        this.enabled = enabled;
        this.isNone = isNone;
    }

    public List<DocumentField> getDisplayableFields() {
        return null;
    }

    public Object getFieldValue(String code) {
        return null;
    }

    public URN getURN() {
        return null;
    }

    public Date getCreationDate() {
        return null;
    }

    /**
     * All five fields are written as text attributes. A null description becomes the literal text
     * "null", which fromXML reads back as that text.
     */
    public Element toXML() {
        Element root = new Element("XMLSerialisableRootElement");
        root.setAttribute("name", name);
        root.setAttribute("index", ""+index);
        root.setAttribute("description", ""+description);
        root.setAttribute("enabled", ""+enabled);
        root.setAttribute("isNone", ""+isNone);
        return root;
    }

    /**
     * A missing or non-numeric index throws NumberFormatException. The flags come from
     * Boolean.valueOf, which yields false for an absent value or any text other than "true" in any
     * case.
     */
    public void fromXML(Element root) throws XMLSerializationException {
        name = root.getAttributeValue("name");
        description = root.getAttributeValue("description");
        index = Integer.parseInt(root.getAttributeValue("index"));
        enabled = Boolean.valueOf(root.getAttributeValue("enabled"));
        isNone = Boolean.valueOf(root.getAttributeValue("isNone"));
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String toHTML() {
        return null;
    }

    public int getIndex() {
        return index;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isNoneOption() {
        return isNone;
    }
}
