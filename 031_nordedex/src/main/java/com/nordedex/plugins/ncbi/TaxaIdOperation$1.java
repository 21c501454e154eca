/*
 * Minimal search query holding only its search text in a public field; it has no XML form, no
 * extended options, and is never a browse query.
 */
package com.nordedex.plugins.ncbi;

import com.nordedex.geneious.publicapi.databaseservice.BasicSearchQuery;

import org.jdom.Element;

public class TaxaIdOperation$1 implements BasicSearchQuery {
    public String searchText;

    public String getSearchText() {
        return searchText;
    }


    public Element toXML() {
        return null;
    }

    public void fromXML(Element queryElement) {

    }

    public Object getExtendedOptionValue(String key) {
        return null;
    }

    public boolean isBrowse() {
        return false;
    }
}
