/*
 * Wraps an NCBI genome summary XML element as a summary document and reads its values through
 * getField by element name. The full-document id is the summary id with its version stripped, and
 * the name falls back from Caption to Assembly_Accession. Dates are parsed as yyyy/MM/dd. A
 * sequence length column is offered only when Length parses as an integer.
 */
package com.nordedex.plugins.ncbi.genome;

import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.plugins.ncbi.AccessionUtilities;
import com.nordedex.plugins.ncbi.NCBISummaryDocument;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.annotation.Nullable;

import org.jdom.Element;

public class GenomeSummaryDocument extends NCBISummaryDocument {
    private static final String sequenceLengthCode = "sequence_length";

    public GenomeSummaryDocument(Element NCBIsummary) {
        super(NCBIsummary);
    }

    @Override @Nullable
    public String getFullDocumentId() {
        return AccessionUtilities.stripVersion(getSummaryId());
    }

    @Override
    public String getSourceSummary() {
        return "NCBI_genome";
    }

    public GenomeSummaryDocument() {
        super();
    }

    /**
     * Built on the first call to getDisplayableFields and reused on later calls.
     */
    private List<DocumentField> displayableFields = null;

    @Override
    public List<DocumentField> getDisplayableFields() {
        if(displayableFields == null) {
            displayableFields = new ArrayList<DocumentField>();
            // A result of -1 marks a missing or unparseable length, so such summaries expose no
            // Sequence Length column.
            if(getSequenceLength() != -1) {
                displayableFields.add(DocumentField.createIntegerField("Sequence Length", "Sequence Length", sequenceLengthCode));
            }
        }
        return displayableFields;
    }

    @Override
    public String getName() {
        String caption = getField("Caption");
        if(caption == null) {
            return getField("Assembly_Accession");
        }
        return caption;
    }

    @Override
    public String getDescription() {
        return getField("Title");
    }

    @Override
    @Nullable
    public Date getCreationDate() {
        // Tries CreateDate first, then Create_Date. Text not in yyyy/MM/dd form, such as a value
        // using dashes, gives null rather than an exception.
        String date = getField("CreateDate");
        if(date == null) {
            date = getField("Create_Date");
        }
        try {
            return new SimpleDateFormat("yyyy/MM/dd").parse(date);
        } catch (ParseException e) {
            return null;
        }
    }

    @Override
    public URN getURN() {
        return new URN("genome-summary", "ncbi", getIdentifier(false));
    }

    @Override
    public Object getFieldValue(String fieldCodeName) {
        // The modified-date code is answered from UpdateDate in the same yyyy/MM/dd form.
        // sequenceLengthCode maps to the parsed length, which may be -1, and every other code goes
        // to the superclass.
        if(fieldCodeName.equals(PluginDocument.MODIFIED_DATE_FIELD.getCode())) {
            try {
                return new SimpleDateFormat("yyyy/MM/dd").parse(getField("UpdateDate"));
            } catch (ParseException e) {
                return null;
            }
        }
        if(fieldCodeName.equals(sequenceLengthCode)) {
            return getSequenceLength();
        }
        return super.getFieldValue(fieldCodeName);
    }

    /**
     * A Length of "5000" gives 5000; an absent or non-numeric value such as "5k" gives -1.
     */
    private int getSequenceLength() {
        String lengthString = getField("Length");
        if(lengthString == null) {
            return -1;
        }
        try {
            return Integer.parseInt(lengthString);
        } catch(NumberFormatException e) {
            return -1;
        }
    }
}
