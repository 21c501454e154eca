package com.nordedex.plugins.cloud.primitives;

import javax.annotation.Nullable;

/**
 * A group of document sources, with the first connected one among them as the logged in source.
 */
public class DocumentSourceSet {

    private final DocumentSource[] sources;

    private final DocumentSource loggedInSource;

    public DocumentSourceSet(DocumentSource[] sources) {
        this.sources = sources;
        DocumentSource loggedInSource = null;
        // The first connected source wins and later ones are ignored; if none is connected, the
        // logged-in source stays null.
        for (DocumentSource source : sources) {
            if (source.isConnected) {
                loggedInSource = source;
                break;
            }
        }
        this.loggedInSource = loggedInSource;
    }

    public boolean hasLoggedInSource() {
        return loggedInSource != null;
    }


    @Nullable
    public DocumentSource getLoggedInSource() {
        return loggedInSource;
    }

    public DocumentSource[] getSources() {
        // Returns the internal array itself, so changes made to it by callers are visible here.
        return sources;
    }

}
