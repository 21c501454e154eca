/*
 * Opens a URL string in the system browser, logging a warning instead of throwing when the string
 * is not a valid URL.
 */
package com.nordedex.plugins.cloud;

import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;

import java.net.MalformedURLException;
import java.net.URL;

public final class LinkOpener {
    private LinkOpener() {}

    /** Open a link in the user's web browser. */
    public static void openWebLink(String url) {
        try {
            SystemUtilities.openUrl(new URL(url), null);
        } catch (MalformedURLException e) {
            Logs.warning("Cloud: Cannot go to malformed web link: \"" + url + "\"");
            e.printStackTrace();
        }
    }
}
