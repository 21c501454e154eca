/*
 * Wraps an NCBI summary whose name, full document id and URN all come from the summary id, with
 * the description taken from the Title field and the creation date parsed from CreateDate.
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
 * Documents instantiated from instances of this class represent parsed summaries for PopSet documents.
 */
public class PopSetSummaryDocument extends NCBISummaryDocument {
    public PopSetSummaryDocument() {
    }

    PopSetSummaryDocument(Element xml) {
        super(xml);
    }

    @Override
    public List<DocumentField> getDisplayableFields() {
        return Collections.emptyList();
    }

    @Override
    public String getName() {
        return this.getSummaryId();
    }

    @Override
    public URN getURN() {
        return new URN("popset-summary", "ncbi", this.getSummaryId());
    }

    @Override
    public String getFullDocumentId() {
        return this.getSummaryId();
    }

    /**
     * Parses the yyyy/MM/dd pattern, so "2010/03/15" gives 15 March 2010; an unparsable value
     * returns null, which the builder replaces with the current time.
     */
    @Override
    public Date getCreationDate() {
        try {
            return new SimpleDateFormat("yyyy/MM/dd").parse(this.getField("CreateDate"));
        } catch (ParseException e) {
            return null;
        }
    }

    @Override
    public String getDescription() {
        return this.getField("Title");
    }

    @Override
    public String getSourceSummary() {
        return "NCBI_popset";
    }
}
