package com.nordedex.plugins.cloud;

import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.plugins.cloud.client.exceptions.RequestCancelledException;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Static helpers for the cloud plugin. The private constructor stops instantiation.
 */
public final class CloudUtilities {

    private CloudUtilities() {}

    public static void openWebLink(String url)
    {
        try {
            SystemUtilities.openUrl(new URL(url), null);
        } catch (MalformedURLException e) {
            Logs.warning("Cloud: Cannot go to malformed web link: \"" + url + "\"");
            e.printStackTrace();
        }
    }

    /**
     * Does a quick check for whether the given exception instance is a result of cancellation or due to an error
     * @param throwable Instance to check
     */
    public static boolean isCancellation(Throwable throwable) {
        // The message is tested on the literal, so a null message simply fails this check.
        // "Cancelled" matches in any letter case.
        if("cancelled".equalsIgnoreCase(throwable.getMessage()) ||
                throwable instanceof RequestCancelledException ||
                throwable instanceof DocumentOperationException.Canceled){
            return true;
        }
        // The cause chain is walked recursively, so a cancellation wrapped at any depth still
        // counts.
        if(throwable.getCause() != null) {
            return isCancellation(throwable.getCause());
        }
        return false;
    }

}
