package com.nordedex.iseek.application.launcherwrapper;

import com.nordedex.utilities.parsing.ParsingFailedException;

/**
 * Links of the application's URL scheme ({@link GeneiousUrlHandler#SCHEME}) that open files or
 * select documents, e.g. typed or pasted into the global search.
 */
public class LauncherLinks {
    private LauncherLinks() {
    }

    public static boolean isLauncherLink(String text) {
        return text != null && text.trim().startsWith(GeneiousUrlHandler.SCHEME);
    }

    /**
     * @return whether the link names more than one document
     */
    public static boolean linksToMultipleDocuments(String link) {
        if (!isLauncherLink(link)) {
            return false;
        }
        try {
            GeneiousUrlHandler.ParsedUrl parsed = GeneiousUrlHandler.parse(link.trim());
            return parsed.urns != null && parsed.urns.size() > 1;
        } catch (ParsingFailedException e) {
            return false;
        }
    }

    /**
     * Opens the file or selects the documents the link names.
     */
    public static void openLink(String link) {
        GeneiousUrlHandler.open(link.trim());
    }
}
