/*
 * Describes a popset from NCBI summary data: name, identifier and URN all come from the id, while
 * the description and creation date are read from the Title and CreateDate summary fields.
 */
package com.nordedex.plugins.ncbi.popset;

import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.plugins.ncbi.NCBISummaryDocument;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.jdom.Element;

/**
 * PopSet summary document
 */
public class PopSetSummaryDocument extends NCBISummaryDocument {

    public PopSetSummaryDocument(){
        super();
    }

    PopSetSummaryDocument(Element note) {
        super(note);
    }

    public List<DocumentField> getDisplayableFields() {
        return Collections.emptyList(); //TODO Should show some useful information...
    }

    public String getName() {
        return getId();
    }

    public URN getURN() {
        return new URN("popset-summary", "ncbi", getId());
    }

    public String getIdentifier() {
        return getId();
    }

    /**
     * Expects a year/month/day value separated by slashes; text that does not parse returns null,
     * which the popset retriever replaces with the current time.
     */
    public Date getCreationDate() {
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd");
            return format.parse(getSummaryField("CreateDate"));
        }catch (ParseException ex) {
            return null;
        }
    }

    public String getDescription() {
        return getSummaryField("Title");
    }

    @Override
    public String getTypeName() {
        return "NCBI_popset";
    }

}
