package com.nordedex.geneious.publicapi.plugin;

import com.nordedex.geneious.publicapi.components.GeneiousActionToolbar;

import java.util.Collections;
import java.util.List;

import org.virion.jam.util.SimpleListener;

/**
 * The actions a {@link DocumentViewer} contributes: its own toolbar actions, the standard edit actions
 * (save, cut, copy, paste, ...) it implements, back/forward navigation and actions it exposes to other
 * parts of the program. Every action is optional: the defaults return null or an empty list.
 */
public abstract class ActionProvider {

    /**
     * @return the viewer's own actions, shown on its toolbar and in its menus
     */
    public List<GeneiousAction> getOtherActions() {
        return Collections.emptyList();
    }

    /**
     * @return actions the viewer offers outside itself; each must be one of its factory's possible external actions
     */
    public List<GeneiousAction> getExternalActions() {
        return Collections.emptyList();
    }

    /**
     * @return components to place on the viewer's toolbar besides the actions
     */
    public List<GeneiousActionToolbar.CustomToolbarComponent> getCustomToolbarComponents() {
        return Collections.emptyList();
    }

    /**
     * @return the save action; it must only be enabled while there are unsaved changes
     */
    public GeneiousAction getSaveAction() {
        return null;
    }

    public GeneiousAction getCutAction() {
        return null;
    }

    public GeneiousAction getCopyAction() {
        return null;
    }

    public GeneiousAction getPasteAction() {
        return null;
    }

    public GeneiousAction getDeleteAction() {
        return null;
    }

    public GeneiousAction getUndoAction() {
        return null;
    }

    public GeneiousAction getRedoAction() {
        return null;
    }

    public GeneiousAction getSelectAllAction() {
        return null;
    }

    /**
     * @return the back action; a provider returns both back and forward actions or neither
     */
    public GeneiousAction getBackAction() {
        return null;
    }

    public GeneiousAction getForwardAction() {
        return null;
    }

    /**
     * Adds a listener to be told when the set of actions changes. Providers whose actions never change
     * need not override this; the default ignores the listener.
     */
    public void addActionsChangedListener(SimpleListener listener) {
    }

    public void removeActionsChangedListener(SimpleListener listener) {
    }
}
