/*
 * Holds one NCBI summary record as a cloned XML element, plus a map from each "Item" child's Name
 * attribute to its text. fromOrig builds both. fromXML also reads back the download length limit
 * that toXML stores in the element, then removes it. Subclasses supply the id used to fetch the
 * full record.
 */
package com.nordedex.plugins.ncbi;

import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.utilities.Utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

public abstract class NCBISummaryDocument implements PluginDocument, KnowsSourceSummaryDocument {

    public int getMaxSequenceLengthToDownload() {
        return maxSeqLenToDownload;
    }

    /**
     * Stays -1 when no limit was passed in or none was found in saved XML.
     */
    protected int maxSeqLenToDownload = -1;

    public NCBISummaryDocument() {
    }

    protected Element NCBIsummary = null;

    public NCBISummaryDocument(Element element, int maxSeqLenToDownload) {
        fromOrig(element);
        this.maxSeqLenToDownload = maxSeqLenToDownload;
    }

    public Element toXML() {
        // The limit is added as a child of the held element itself, so the element returned
        // carries it for fromXML to read back.
        Utils.addTextElement(NCBIsummary, "maxSeqLenToDownload", "" + maxSeqLenToDownload);
        return NCBIsummary;
    }

    public void fromXML(Element element) {
        fromOrig(element);
        String maxSeqLen = NCBIsummary.getChildText("maxSeqLenToDownload");
        this.maxSeqLenToDownload = maxSeqLen == null ? -1 : Integer.valueOf(maxSeqLen);
        // Removing the child keeps the held element in its fetched layout, so a later toXML call
        // adds a single fresh copy.
        NCBIsummary.removeChild("maxSeqLenToDownload");
    }

    public String getId() {
        return NCBIsummary.getChild("Id").getText();
    }

    public abstract String getIdForRetrievingFullDocument();

    private Map<String, String> values = new HashMap<String, String>();

    protected String getValue(String key) {
        return values.get(key);
    }

    protected void fromOrig(Element element) {
        // Cloning keeps this document from sharing nodes with the caller's tree.
        NCBIsummary = (Element) element.clone();
        List<Element> elems = NCBIsummary.getChildren("Item");
        for (Element item : elems) {
            String name = item.getAttributeValue("Name");
            // Items with the same Name overwrite each other, so the last one wins.
            values.put(name, item.getText());
        }
    }

    void setValue(String key, String value) {
        values.put(key, value);
    }

    public Object getFieldValue(String code) {
        return values.get(code);
    }

    public String toHTML() {
        return null;
    }
}
