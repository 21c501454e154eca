/*
 * Builds the descendant table component as a background task and passes it back through a shared
 * reference, which the caller reads once DelayDialog has finished running it.
 */
package com.nordedex.core.documents;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.publicapi.components.RunnableWithProgress;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.plugins.parentdescendantviewer.viewers.ParentOrDescendantSubViewer;

import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JLabel;

import jebl.util.ProgressListener;

class DescendantLoadTask implements RunnableWithProgress<Object> {
    final AtomicReference result;
    final ParentOrDescendantSubViewer viewer;
    final Runnable owner;

    DescendantLoadTask(Runnable owner, AtomicReference result, ParentOrDescendantSubViewer viewer) {
        this.owner = owner;
        this.result = result;
        this.viewer = viewer;
    }

    /**
     * Cancellation leaves the reference unset, and the caller treats an unset reference as an
     * error. Any other failure is stored as an HTML label with the message and its description,
     * with newlines turned into line breaks. Always returns null.
     */
    @Override
    public Object run(ProgressListener progressListener) {
        try {
            this.result.set(this.viewer.createComponent(progressListener));
        } catch (DocumentOperationException.Canceled canceled) {
        } catch (DocumentOperationException e) {
            this.result.set(new JLabel("<html><b>Error: " + e.getMessage() + "</b><br><br>" + ErrorUtilities.getExceptionDescription(e).replace("\n", "<br>")));
        }

        return null;
    }
}
