/*
 * Base for the concatenation option sets: it adds a heading label, then the ordering option
 * spanning the full width, then a blank spacer label, and leaves subclasses to turn the chosen
 * order into a document.
 */
package com.nordedex.geneious.common.sequenceconcatenation;

import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;

import jebl.util.ProgressListener;

public abstract class ConcatenationOptions<T extends DocumentOrderingOption> extends Options {
    /**
     * Kept so subclasses can read the final order when createDocument runs.
     */
    protected final T orderingOption;

    public ConcatenationOptions(T orderingOption) throws DocumentOperationException {
        super(ConcatenationOptions.class);
        this.addLabel("Choose order:").setSpanningComponent(true);
        this.orderingOption = orderingOption;
        orderingOption.setSpanningComponent(true);
        addCustomOption(orderingOption);
        addLabel(" ");
    }

    public abstract PluginDocument createDocument(ProgressListener progressListener) throws DocumentOperationException;

}
