package com.nordedex.iseek.application.globalSearch;

import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;

import java.util.Locale;

/**
 * The kinds of global search result.
 */
public enum SearchResultItemType {
    DOCUMENT(StandardIcons.document),
    FOLDER(StandardIcons.folder),
    ACTION(StandardIcons.play),
    WITHIN_DOCUMENT(StandardIcons.search);

    private final StandardIcons defaultIcons;

    SearchResultItemType(StandardIcons defaultIcons) {
        this.defaultIcons = defaultIcons;
    }

    /**
     * @return the icons for a result of this kind that has none of its own
     */
    public Icons getDefaultIcons() {
        return defaultIcons.getIcons();
    }

    /**
     * @return the name of this kind in usage tracking records
     */
    public String getUsageTrackingValue() {
        return name().toLowerCase(Locale.ROOT);
    }
}
