package com.nordedex.geneious.common.operations;

import com.nordedex.geneious.common.updatedProperties.UrlStrings;

/**
 * Links to the help on actively linked documents.
 */
public final class ActiveLinksHelp {
    private ActiveLinksHelp() {
    }

    /**
     * @return the text as an HTML link to the user manual, which explains active links
     */
    public static String createHelpLink(String text) {
        return "<a href=\"" + UrlStrings.get().getUrlString("MANUAL") + "\">" + text + "</a>";
    }
}
