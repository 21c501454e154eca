/*
 * Supplies the concrete options object for the construct-design operation by passing the selected
 * documents and two fixed flags to AbstractSendConstructDesignsOptions; the no-argument form uses
 * an empty selection.
 */
package com.nordedex.plugins.luma;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

public class SendConstructDesignsOptions extends AbstractSendConstructDesignsOptions {

    public SendConstructDesignsOptions() throws DocumentOperationException {
        this(new AnnotatedPluginDocument[0]);
    }

    public SendConstructDesignsOptions(AnnotatedPluginDocument[] docs) throws DocumentOperationException {
        super(docs, false, true);
    }
}
