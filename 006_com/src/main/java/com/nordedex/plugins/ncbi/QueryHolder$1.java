/*
 * Wraps a fixed string as a BasicSearchQuery that is never a browse query and has no extended
 * options. toXML returns null and fromXML ignores its input.
 */
package com.nordedex.plugins.ncbi;

import com.nordedex.geneious.publicapi.databaseservice.BasicSearchQuery;

import org.jdom.Element;

class QueryHolder$1 implements BasicSearchQuery {
    final String queryText;

    QueryHolder$1(String s) {
        queryText = s;
    }

    public String getSearchText() {
        return queryText;
    }

    public Element toXML() {
        return null;
    }

    public void fromXML(Element element) {
    }

    public Object getExtendedOptionValue(String optionName) {
        return null;
    }

    public boolean isBrowse() {
        return false;
    }
}
