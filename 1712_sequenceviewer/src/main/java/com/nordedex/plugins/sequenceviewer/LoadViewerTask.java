/*
 * Background task that builds a subviewer's component and hands it back through a shared
 * AtomicReference rather than its return value, which is always null.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.publicapi.components.RunnableWithProgress;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.plugins.parentdescendantviewer.viewers.ParentOrDescendantSubViewer;

import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JLabel;

import jebl.util.ProgressListener;

/**
 * The task which loads the subviewers in the background.
 *
 * @see SequenceViewerParentDescendantDialogs
 */
class LoadViewerTask implements RunnableWithProgress<Object> {
    final AtomicReference result;
    final ParentOrDescendantSubViewer viewer;

    final SequenceViewerParentDescendantDialogs$7 owner;

    LoadViewerTask(SequenceViewerParentDescendantDialogs$7 owner, AtomicReference atomicReference, ParentOrDescendantSubViewer viewer) {
        this.owner = owner;
        result = atomicReference;
        this.viewer = viewer;
    }

    /**
     * On cancellation the reference is left unchanged. Any other DocumentOperationException
     * becomes a bold HTML error label showing the message and details, with line breaks turned
     * into <br>.
     */
    @Override
    public Object run(ProgressListener progress) {
        try {
            result.set(this.viewer.createComponent(progress));
        } catch (DocumentOperationException.Canceled canceled) {

        } catch (DocumentOperationException ex) {
            result.set(new JLabel("<html><b>Error: " + ex.getMessage() + "</b><br><br>" + ErrorUtilities.getErrorDetails(ex).replace("\n", "<br>")));
        }

        return null;
    }
}
