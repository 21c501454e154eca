/*
 * Options for sending construct designs, built from the selected documents with false passed to
 * AbstractSendConstructDesignsOptions; the no-argument form uses an empty selection.
 */
package com.nordedex.plugins.luma;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

public class SendConstructDesignsOptions extends AbstractSendConstructDesignsOptions {

    /**
     * Creates the options with no documents selected
     */
    public SendConstructDesignsOptions() throws DocumentOperationException {
        this(new AnnotatedPluginDocument[0]);
    }

    public SendConstructDesignsOptions(AnnotatedPluginDocument[] annotatedPluginDocuments) throws DocumentOperationException {
        super(annotatedPluginDocuments, false);
    }
}
