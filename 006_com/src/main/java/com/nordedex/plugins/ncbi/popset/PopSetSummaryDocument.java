/*
 * Presents one Entrez summary record of a popset. Its ID, name and retrieval ID all come from the
 * Gi value. The description comes from Title, and the creation date is parsed from CreateDate. The
 * URN uses the same Gi value, so two summaries with the same Gi have the same URN.
 */
package com.nordedex.plugins.ncbi.popset;

import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.plugins.ncbi.NCBISummaryDocument;
import com.nordedex.utilities.DateUtils;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.jdom.Element;

public class PopSetSummaryDocument extends NCBISummaryDocument {

    public PopSetSummaryDocument() {
    }

    PopSetSummaryDocument(Element element) {
        // Zero is passed as the superclass's second constructor argument.
        super(element, 0);
    }

    public List<DocumentField> getDisplayableFields() {
        return Collections.emptyList();
    }

    public String getName() {
        return getId();
    }

    public URN getURN() {
        return new URN("popset-summary", "ncbi", getId());
    }

    @Override
    public String getId() {
        // Every ID-based member reads this value, so getName, getURN and
        // getIdForRetrievingFullDocument stay consistent with one another.
        return getValue("Gi");
    }

    @Override
    public String getIdForRetrievingFullDocument() {
        return getId();
    }

    public Date getCreationDate() {
        return DateUtils.parseDate(getValue("CreateDate"));
    }

    public String getDescription() {
        return getValue("Title");
    }

    public String getSourceID() {
        return "NCBI_popset";
    }

}
