/*
 * Opens a URL string through SystemUtilities. A string that java.net.URL rejects as malformed is
 * logged as a warning with its stack trace printed, instead of being thrown.
 */
package com.nordedex.plugins.cloud;

import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;

import java.net.MalformedURLException;
import java.net.URL;

public final class WebLinkOpener {

    private WebLinkOpener() {
    }

    public static void openWebLink(String url) {
        try {
            URL urlObject = new URL(url);
            SystemUtilities.openUrl(urlObject, null);
        } catch (MalformedURLException e) {
            Logs.warning("Cloud: Cannot go to malformed web link: \"" + url + "\"");
            e.printStackTrace();
        }
    }
}
