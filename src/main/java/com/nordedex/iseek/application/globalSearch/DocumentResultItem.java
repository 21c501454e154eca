/*
 * A search result standing for one or more documents identified by URN, plus an optional service
 * that holds them. execute() opens the URNs through GlobalSearchManager under the item's name. The
 * item is unavailable when there is no service. Its key joins the URN strings in list order, so
 * items with the same URNs in the same order compare equal. The discovery time is exported
 * separately as an XML attribute.
 */
package com.nordedex.iseek.application.globalSearch;

import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.awt.Color;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.jdom.Element;

final class DocumentResultItem extends SearchResultItem {

    private final List<URN> urns;
    private final long discoveryTime;

    @Nullable
    private final GeneiousService service;

    public DocumentResultItem(MatchScore score, String name, String description, long timeMillis, Icons icons, List<URN> urns, @Nullable GeneiousService service, long discoveryTime) {
        super(score, name, description, timeMillis, icons);
        // This assert runs only when assertions are enabled; otherwise an empty list is accepted.
        assert urns.size() > 0 : "Document result item must have at least one document URN!";
        this.urns = urns;
        this.service = service;
        this.discoveryTime = discoveryTime;
    }

    public List<URN> getUrns() {
        return urns;
    }

    public GeneiousService getService() {
        return service;
    }

    @Override
    public void execute() {
        GlobalSearchManager.openDocuments(this.getName(), this.urns, this.service);
    }

    @Override
    public boolean isAvailable() {
        // A missing service marks the item unavailable, and the UI then gets the fixed "Document
        // not found" message.
        return this.service != null;
    }

    @Override
    public String getUnavailableMessage() {
        return "Document not found";
    }

    @Override
    public Color getTextColor() {
        return super.getTextColor();
    }

    @Override
    public SearchResultItemType getType() {
        return SearchResultItemType.DOCUMENT;
    }

    @Override
    public void addXmlAttributes(Element result) {
        // discoveryTime is kept separate from the base class's timeMillis, which drives the date
        // display and recency sorting.
        result.setAttribute("discoveryTimeMs", String.valueOf(discoveryTime));
    }

    @Override
    public String getKey() {
        return StringUtilities.listToString(urns.stream().map(URN::toString).collect(Collectors.toList()));
    }
}
