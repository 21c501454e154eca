/*
 * Element provider that hands element requests to a cloud document source. The source can be
 * replaced through setFolder, and each getElement call reads from whichever source is current at
 * that moment.
 */
package com.nordedex.plugins.cloud.primitives;

import com.nordedex.geneious.publicapi.documents.ElementProvider;
import com.nordedex.plugins.cloud.client.CloudDocumentSource;

import java.io.IOException;

import jebl.util.ProgressListener;

import org.jdom.Element;

public class FolderElementProvider implements ElementProvider {

    private CloudDocumentSource folder;

    public FolderElementProvider(CloudDocumentSource folder) {
        setFolder(folder);
    }

    public void setFolder(CloudDocumentSource folder) {
        this.folder = folder;
    }

    public CloudDocumentSource getFolder() {
        return folder;
    }

    @Override
    public Element getElement(ProgressListener progressListener) throws IOException {
        // Any IOException from the source passes straight through.
        return folder.getElement(progressListener);
    }
}
