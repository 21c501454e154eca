/*
 * Wraps an NCBI genome summary element, reading name, title, dates and length from its named
 * values and extracting a GI number from its "Extra" item. That GI names the full record to fetch,
 * and sequenceId exposes it so the service can pair summaries with retrieved sequences. A missing
 * or non-numeric length becomes -1, which hides the length column and is also returned as that
 * field's value.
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

public class GenomeSummaryDocument extends NCBISummaryDocument {

    @Override
    public String getIdForRetrievingFullDocument() {
        // Full retrieval cannot proceed without a GI, so a missing Extra item or one lacking the
        // gi| marker ends in a RuntimeException.
        String gi = getGi();
        if(gi == null) {
            throw new RuntimeException("A Genome summary must have a id field!");
        }
        else {
            return gi;
        }
    }

    public String getSourceID() {
        return "NCBI_genome";
    }


    private static final String LENGTH_KEY = "sequence_length";

    public GenomeSummaryDocument(Element docSumElement, int length) {
        super(docSumElement, length);

    }

    public GenomeSummaryDocument() {

    }


    /**
     * Built once on the first call and reused afterwards, so the length check runs only at that
     * moment.
     */
    private List<DocumentField> fields = null;

    public List<DocumentField> getDisplayableFields() {
        if(fields == null) {
            fields = new ArrayList<DocumentField>();
            if(getLength() != -1) {
                fields.add(DocumentField.createIntegerField("Sequence Length", "Sequence Length", LENGTH_KEY));
            }
        }
        return fields;
    }

    public String sequenceId() {
        return parseGiFromExtraField(getValue("Extra"));
    }

    public String getName() {
        return getValue("Caption");
    }

    public String getDescription() {
        return getValue("Title");
    }


    public Date getCreationDate() {
        return DateUtils.parseDate(getValue("CreateDate"));
    }

    public URN getURN() {
        URN urn = new URN("genome-summary", "ncbi", getId());
        return urn;
    }

    public String getGi() {
        // Scans the raw Item children for the one whose Name attribute is Extra, returning null
        // when none exists.
        List list = NCBIsummary.getChildren("Item");
        if(list == null) return null;
        for (Object aList : list) {
            if (aList instanceof Element) {
                Element child = (Element) aList;
                if ("Extra".equals(child.getAttributeValue("Name"))) {
                    return parseGiFromExtraField(child.getText());
                }
            }
        }
        return null;
    }

    private static String parseGiFromExtraField(String extra) {
        // With "gi|12345|ref", indexOf gives 0, so start is 3 and end is 8, returning 12345; a
        // start of 2 means "gi|" was absent, and an end of -1 means no closing bar.
        int start = extra.indexOf("gi|")+3;
        int end = extra.indexOf("|", start);
        return start == 2 || end == -1 ?
                null : extra.substring(start, end);
    }

    @Override
    public Object getFieldValue(String fieldCode) {
        // The modified date comes from UpdateDate, while the creation date comes from CreateDate.
        if(fieldCode.equals(PluginDocument.MODIFIED_DATE_FIELD.getCode())) {
            return DateUtils.parseDate(getValue("UpdateDate"));
        } else if(fieldCode.equals(LENGTH_KEY)) {
            return getLength();
        }
        return super.getFieldValue(fieldCode);
    }

    private int getLength() {
        String value = getValue("Length");
        if(value == null) return -1;
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
