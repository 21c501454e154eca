/*
 * Supplies the contents of one cloud item as a local file by downloading it on demand: each
 * getFile call creates a new temporary .geneious file named from the item's id and fills it from
 * the cloud API, reporting progress to the given listener.
 */
package com.nordedex.plugins.geneiouscloud.clouddb;

import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.nucleus.rest.client.error.ApiException;
import com.nordedex.nucleus.rest.model.Item;
import com.nordedex.plugins.geneiouscloud.utils.CloudApiUtilities;

import java.io.File;
import java.io.IOException;

import jebl.util.ProgressListener;

public class CloudPlatformDownloadableElementProvider extends GeneiousFileElementProvider {

    private Item item;

    public CloudPlatformDownloadableElementProvider(Item item, GeneiousCloudFolderService service) {
        super(service);
        this.item = item;
    }

    @Override
    public File getFile(ProgressListener progressListener) throws IOException {
        File docFile = FileUtilities.createTempFile(item.getId(), ".geneious", true);
        try {
            CloudApiUtilities.downloadUrlToFile(item, docFile, true, progressListener);
        } catch (DocumentOperationException.Canceled | ApiException e) {
            // Cancellation and API errors are both rethrown wrapped in IOException, so callers of
            // getFile only have to handle one checked failure type.
            throw new IOException(e);
        }
        return docFile;
    }
}
