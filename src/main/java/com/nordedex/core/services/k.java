/*
 * Declares the main window's help panel and viewer operations as an abstract base in which each of
 * the five methods throws UnsupportedOperationException, so a call works only where a subclass
 * overrides it.
 */
package com.nordedex.core.services;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;

import javax.swing.Icon;
import javax.swing.JComponent;

/**
 * Help panel and viewer controls of the main window. Every method throws until a subclass
 * implements it.
 */
public abstract class k {

    /**
     * A subclass that overrides only some methods still fails with an unchecked exception on the
     * others, not with a silent no-op.
     */
    public void helpPanelViewerSelected(String title, Icon icon, JComponent component, AnnotatedPluginDocument[] documents, DocumentViewer viewer) {
        throw new UnsupportedOperationException("not implemented");
    }

    public void setViewerExpanded(boolean expanded) {
        throw new UnsupportedOperationException("not implemented");
    }

    public void showHelp() {
        throw new UnsupportedOperationException("not implemented");
    }

    public void setHelpText(String title, String text) {
        throw new UnsupportedOperationException("not implemented");
    }

    public void resetHelpTextToDefault() {
        throw new UnsupportedOperationException("not implemented");
    }
}
