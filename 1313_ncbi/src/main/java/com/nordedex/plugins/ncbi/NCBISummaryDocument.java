/*
 * Holds one NCBI eSummary XML record and a flat map of its field values, and derives accession and
 * ID strings from those fields. setElement stores a clone of the element and recursively indexes
 * its children into the map. Subclasses supply getFullDocumentId and read fields through getField.
 */
package com.nordedex.plugins.ncbi;

import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.plugin.Geneious;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import jebl.util.ProgressListener;

import org.jdom.Element;

public abstract class NCBISummaryDocument implements PluginDocument, XMLSerializable.OldVersionCompatible, KnowsSourceSummaryDocument {

    public NCBISummaryDocument() {
    }

    /**
     * Holds the cloned record. toXML returns this same element, so it stays null until setElement
     * runs.
     */
    protected Element summaryXml = null;

    public NCBISummaryDocument(Element NCBIsummary) {
        setElement(NCBIsummary);
    }

    public Element toXML(Geneious.MajorVersion version, ProgressListener progress) {
        return summaryXml;
    }

    public Geneious.MajorVersion getVersionSupport(VersionSupportType type) {
        return Geneious.MajorVersion.Version6_0;
    }

    @Override
    public Element toXML() {
        return toXML(Geneious.getMajorVersion(), ProgressListener.EMPTY);
    }

    public void fromXML(Element e) {
        setElement(e);
    }

    public String getSummaryId() {
        return getIdentifier(true);
    }

    /**
     * With preferVersion true, a valid accession version wins; otherwise the ID is returned, even
     * if it is invalid. With false the order is swapped. For example, AccessionVersion "X.1" and
     * Id "123" give "X.1" for true and "123" for false.
     */
    public String getIdentifier(boolean preferVersion) {
        String accessionVersion = getAccessionVersion();
        String id = getId();
        //make sure the identifiers are valid
        if (preferVersion) {
            return isValid(accessionVersion) ? accessionVersion : id;
        } else {
            return isValid(id) ? id : accessionVersion;
        }
    }

    public String getAccessionVersion() {
        String accessionVersion = getField("AccessionVersion");
        return isValid(accessionVersion) ? accessionVersion : IdExtractor.extractId(getField("Extra"),false);
    }

    public String getId() {
        String id = getField("Id");
        return isValid(id) ? id : getField("Gi");
    }

    /**
     * Rejects null, the empty string and "unknown" in any letter case.
     */
    public boolean isValid(String id) {
        return id != null && !id.toUpperCase().equals("UNKNOWN") && !id.equals("");
    }

    /**
     * Finds the ID of the full document for which this summary was created.
     *
     * @return null if there is no such ID, the ID otherwise
     */
    @Nullable
    public abstract String getFullDocumentId();

    /**
     * Keys are Item Name attributes or plain tag names taken from every nesting level. A later
     * duplicate key overwrites an earlier one.
     */
    private Map<String, String> fieldValues = new HashMap<String, String>();

    protected String getField(String key) {
        return fieldValues.get(key);
    }

    protected void setElement(Element fullElement) {
        this.summaryXml = (Element) fullElement.clone();
        indexChildren(summaryXml);
    }

    /**
     * Item children are keyed by their Name attribute and other children by their tag name, each
     * with its trimmed text. Children that have children of their own are then indexed recursively
     * into the same map, so both a parent's text and its children's values are stored.
     */
    private void indexChildren(Element parent) {
        @SuppressWarnings("unchecked")
        List<Element> children = parent.getChildren();
        for (Element child : children) {
            if("Item".equals(child.getName())) {
                fieldValues.put(child.getAttributeValue("Name"), child.getText().trim());                
            }
            else {
                fieldValues.put(child.getName(), child.getText().trim());
            }
            if(!child.getChildren().isEmpty()) {
                indexChildren(child);
            }
        }
    }

    void putField(String field, String value) {
        fieldValues.put(field, value);
    }

    public Object getFieldValue(String fieldCodeName) {
        return fieldValues.get(fieldCodeName);
    }

    public String toHTML() {
        return null;
    }

}
