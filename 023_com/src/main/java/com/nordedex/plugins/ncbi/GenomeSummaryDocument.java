/*
 * Presents one NCBI Genome summary record as a document, reading its values from the named Item
 * children of the summary element. Caption gives the name, Title the description, CreateDate and
 * UpdateDate the dates, and Length an optional Sequence Length field. The gi is taken from the
 * Extra item and also serves as the source.
 */
package com.nordedex.plugins.ncbi;

import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.utilities.DateUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jdom.Element;

/**
 * A NCBI 'summary' style document for the 'Genome' database.
 */
@SuppressWarnings("unused")
public class GenomeSummaryDocument extends NCBISummaryDocument {
    public GenomeSummaryDocument(Element element, int ignore) {
        super(element, ignore);
    }

    /**
     * Uses the gi from the Extra item as the source, and fails hard when none can be found.
     */
    @Override
    public String getSource() {
        String id = getId();
        if (id != null) {
            return id;
        }
        throw new RuntimeException("A Genome summary must have a id field!");
    }

    public String getDocumentType() {
        return "NCBI_genome";
    }

    public GenomeSummaryDocument() {
    }

    public String getGi() {
        final String extra = getItemText("Extra");
        return extractGi(extra);
    }

    /**
     * Built once on first request, so the Length item is checked only at that moment.
     */
    private List<DocumentField> displayableFields = null;

    public List<DocumentField> getDisplayableFields() {
        if(displayableFields == null) {
            displayableFields = new ArrayList<DocumentField>();
            if(getLength() != -1) {
                displayableFields.add(DocumentField.createIntegerField("Sequence Length", "Sequence Length", "sequence_length"));
            }
        }
        return displayableFields;
    }

    public String getName() {
        return getItemText("Caption");
    }

    public String getDescription() {
        return getItemText("Title");
    }

    public Date getCreationDate() {
        String date = getItemText("CreateDate");
        return DateUtils.parseDate(date);
    }

    public URN getURN() {
        final String id = getUid();
        return new URN("genome-summary", "ncbi", id);
    }

    /**
     * Scans the Item children for the one whose Name attribute is "Extra", skipping any
     * non-element content.
     */
    public String getId() {
        final List items = summaryElement.getChildren("Item");
        if(items == null) {
            return null;
        }
        for (Object itemObj : items) {
            if (!(itemObj instanceof Element)) {
                continue;
            }

            final Element item = (Element) itemObj;
            if ("Extra".equals(item.getAttributeValue("Name"))) {
                return extractGi(item.getText());
            }

        }
        return null;
    }

    /**
     * indexOf returns -1 when "gi|" is missing, which makes sectionStart 2. For example,
     * "gi|12345|ref|" gives "12345". Null is returned when the prefix or the closing bar is
     * missing.
     */
    private static String extractGi(String extra) {
        int sectionStart = extra.indexOf("gi|") + 3;
        int sectionEnd = extra.indexOf("|", sectionStart);
        if (sectionStart == 2 || sectionEnd == -1) {
            return null;
        }

        return extra.substring(sectionStart, sectionEnd);
    }

    @Override
    public Object getFieldValue(String fieldCode) {
        if(fieldCode.equals(PluginDocument.MODIFIED_DATE_FIELD.getCode())) {
            return DateUtils.parseDate(getItemText("UpdateDate"));
        }
        if(fieldCode.equals("sequence_length")) {
            return getLength();
        }
        return super.getFieldValue(fieldCode);
    }

    /**
     * Returns -1 when the Length item is missing or not an integer; getDisplayableFields then
     * omits the length field.
     */
    private int getLength() {
        String length = getItemText("Length");
        if (length == null) {
            return -1;
        }
        try {
            return Integer.parseInt(length);
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
