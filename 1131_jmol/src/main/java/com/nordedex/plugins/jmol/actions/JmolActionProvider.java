/*
 * Builds the display menu for one Jmol viewer and exposes its save action. The constructor creates
 * one SelectionTracker shared by every submenu and registers it with the viewer. It then assembles
 * Reset, a divider, the Color, Style, Atoms, Bonds and effects submenus, and a closing divider.
 * setDocument points the save action at a new document, disables the action, and fires the
 * listeners added through addListener.
 */
package com.nordedex.plugins.jmol.actions;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.ActionProvider;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.plugins.jmol.ScriptWriter;
import com.nordedex.plugins.jmol.actions.styleaction.StyleActionFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jmol.api.JmolViewer;
import org.virion.jam.util.SimpleListener;
import org.virion.jam.util.SimpleListenerManager;

public class JmolActionProvider extends ActionProvider {

    private final List<GeneiousAction> otherActions;
    private final SaveAction saveAction;
    private final EffectsMenu highlightAction;
    private final SimpleListenerManager listeners = new SimpleListenerManager();

    public JmolActionProvider(JmolViewer viewer, ScriptWriter scriptWriter) {
        final SelectionTracker selectionTracker = new SelectionTracker();
        this.otherActions = new ArrayList<GeneiousAction>();
        this.saveAction = new SaveAction(viewer);

        final GeneiousAction.SubMenu resetSubmenu = new ResetMenu(this, saveAction).createSubMenu(scriptWriter, selectionTracker);
        otherActions.add(resetSubmenu);
        otherActions.add(new GeneiousAction.Divider());
        // The effects menu is kept in a field as well as added to the list, so that setHighlighted
        // can reach it.
        this.highlightAction = new EffectsMenu(saveAction);
        for (MenuBuilder menuBuilder : Arrays.asList(new MenuBuilder[]{new ColorActionFactory(saveAction),
                new StyleActionFactory(saveAction),
                new AtomsMenu(saveAction),
                new BondsMenu(saveAction),
                highlightAction})) {
            otherActions.add(menuBuilder.createSubMenu(scriptWriter, selectionTracker));
        }
        otherActions.add(new GeneiousAction.Divider());
        viewer.addSelectionListener(selectionTracker);
    }

    public void setHighlighted(boolean highlighted) {
        this.highlightAction.stopSpin(highlighted);
    }


    public void setDocument(AnnotatedPluginDocument document) {
        saveAction.setDocument(document);
        // Stays disabled until an ActionThatNeedsSaving enables it; listeners fire only after the
        // save action holds the new document.
        saveAction.setEnabled(false);
        listeners.fire();
    }

    void addListener(SimpleListener listener) {
        this.listeners.add(listener);
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<GeneiousAction> getOtherActions() {
        return otherActions;
    }

    public SaveAction getSaveActionInstance() {
        return saveAction;
    }


    public String getSavedState() {
        return saveAction.getSavedState();
    }

    /**
     * Same object as getSaveActionInstance, typed as a GeneiousAction.
     */
    public GeneiousAction getSaveAction() {
        return getSaveActionInstance();
    }
}
