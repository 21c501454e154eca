/*
 * Summary document for an NCBI popset record, built by the superclass from an XML element. The Gi
 * property serves as its name, id and URN key, the CreateDate and Title properties supply the
 * creation date and description, and no fields are offered for display.
 */
package com.nordedex.plugins.ncbi.popset;

import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.plugins.ncbi.NCBISummaryDocument;
import com.nordedex.utilities.DateParser;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.jdom.Element;

public class PopSetSummaryDocument extends NCBISummaryDocument {
    @SuppressWarnings({"UnusedDeclaration"})
    public PopSetSummaryDocument() {
    }

    PopSetSummaryDocument(Element element) {
        super(element, 0);
    }

    /**
     * Returns an empty immutable list, so this summary shows no fields of its own.
     */
    public List<DocumentField> getDisplayableFields() {
        return Collections.emptyList();
    }

    public String getName() {
        return getGi();
    }

    public URN getURN() {
        return new URN("popset-summary", "ncbi", getGi());
    }

    @Override
    public String getGi() {
        return getProperty("Gi");
    }

    @Override
    public String getId() {
        return getGi();
    }


    public Date getCreationDate() {
        return DateParser.parse(getProperty("CreateDate"));
    }

    public String getDescription() {
        return getProperty("Title");
    }

    public String getTypeName() {
        return "NCBI_popset";
    }
}
