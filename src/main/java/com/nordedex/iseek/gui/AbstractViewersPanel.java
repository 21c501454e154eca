package com.nordedex.iseek.gui;

import com.nordedex.core.services.MainFrameHelper;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.UserEditablePreferences;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Base of the panels that show the viewers of a set of documents (a single set of viewer tabs, or
 * a panel split into several of them). It also owns the "expand document view" toggle, which asks
 * the main window to give the viewers all of its space.
 */
public abstract class AbstractViewersPanel extends JPanel {

    private final MainFrameHelper mainFrameHelper;

    private final GeneiousAction.ToggleAction expandViewerAction = new GeneiousAction.ToggleAction(
            new GeneiousActionOptions("Expand Document View", "Expand the document view to fill the window",
                    IconUtilities.getIcons("expandViewer16.png"))) {
        @Override
        public void actionToggled(ActionEvent e, boolean selected) {
            mainFrameHelper.setViewerExpanded(selected);
        }
    };

    protected AbstractViewersPanel(MainFrameHelper mainFrameHelper) {
        this.mainFrameHelper = mainFrameHelper;
    }

    /**
     * @return true if document windows keep their own viewer preferences rather than sharing those
     *         of the main window
     */
    public static boolean isSeparatePrefsForWindows() {
        return UserEditablePreferences.getBooleanSettingIfNotPresent("ViewersPanel.separatePreferencesForWindows", false);
    }

    /**
     * @return the closest viewers panel containing the component (or the component itself), or
     *         null if it is not inside one
     */
    public static AbstractViewersPanel getDocumentPanelParent(Component component) {
        return getDocumentPanelParent(component, AbstractViewersPanel.class);
    }

    /**
     * @return the closest viewers panel of the given class containing the component (or the
     *         component itself), or null if it is not inside one
     */
    public static AbstractViewersPanel getDocumentPanelParent(Component component, Class<? extends AbstractViewersPanel> panelClass) {
        for (Component c = component; c != null; c = c.getParent()) {
            if (panelClass.isInstance(c)) {
                return (AbstractViewersPanel) c;
            }
        }
        return null;
    }

    public abstract boolean isAnyViewerCurrentlySaving();

    /**
     * @return the action that saves the changes made in the viewers; enabled while there are any
     */
    public abstract GeneiousAction getSaveAction();

    /**
     * @return true if a viewer has changes that are not saved yet
     */
    public boolean hasUnsavedChanges() {
        return getSaveAction().isEnabled();
    }

    public abstract void setSelectedViewer(DocumentViewerWrapper wrapper);

    /**
     * Selects the viewer with the given name.
     *
     * @return the selected viewer's component, or null if there is no such viewer
     */
    public abstract JComponent setSelectedViewer(String name);

    /** Same as {@link #setSelectedViewer(DocumentViewerWrapper)}. */
    public void selectTabComponent(DocumentViewerWrapper wrapper) {
        setSelectedViewer(wrapper);
    }

    public abstract boolean isAnyDocumentDeleted();

    public abstract DocumentViewerWrapper getSelectedViewerWrapper();

    /**
     * @return all the viewers shown, the selected one first
     */
    public abstract List<DocumentViewerWrapper> getViewerWrappersWithSelectedFirst();

    /**
     * Makes the viewers that have the keyboard focus the current ones. A panel with only one set of
     * viewers has nothing to do.
     */
    public void refreshFocusOwner() {
    }

    public abstract void removeDocumentRestriction(Runnable invokeAfterwards);

    public abstract String getNameForDocuments();

    /**
     * @return the documents viewed, after following aliases
     */
    public abstract List<AnnotatedPluginDocument> getDocuments();

    public abstract List<AnnotatedPluginDocument> getDocumentsWithoutFollowingAliases();

    public abstract boolean isViewingDocument(AnnotatedPluginDocument document);

    /**
     * Stops viewing the documents.
     *
     * @return false if the documents could not be let go (for example the user cancelled saving
     *         changes)
     */
    public abstract boolean clear(NoLongerViewedReason reason);

    /** Same as {@link #clear(NoLongerViewedReason)} for no specific reason. */
    public boolean clear() {
        return clear(NoLongerViewedReason.NO_SPECIFIC_REASON);
    }

    /**
     * Views the documents.
     *
     * @param invokeWhenAllLoadingIsFinished run once the viewers have loaded, or null
     * @return false if the current documents could not be let go
     */
    public abstract boolean setDocuments(List<AnnotatedPluginDocument> documents, Runnable invokeWhenAllLoadingIsFinished);

    public abstract void dispose();

    /**
     * Shows whether the viewers fill the main window (without telling the main window).
     */
    public void setViewerExpanded(boolean expanded) {
        expandViewerAction.setSelected(expanded);
    }

    /**
     * @return a new toolbar button that expands the viewers to fill the main window and back
     */
    protected JComponent getExpandViewerButton() {
        return expandViewerAction.asToolbarButton();
    }

    abstract void clearStuffForTesting();
}
