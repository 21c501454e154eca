/*
 * Assembles the viewer's action set: a Reset submenu, a divider, the Color, Style, Atoms, Bonds
 * and Effects submenus, and a trailing divider, plus a separate Save action. All menus share one
 * ScriptWriter and one SelectionTracker, and the tracker is registered with the Jmol viewer to
 * receive selection changes. attachDocument must run before Save or Reset to Saved is used,
 * because both read the document set there.
 */
package com.nordedex.plugins.jmol.actions;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.ActionProvider;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.plugins.jmol.ScriptWriter;
import com.nordedex.plugins.jmol.actions.styleaction.StyleMenu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jmol.api.JmolViewer;

public class JmolActionProvider extends ActionProvider {
    private final List<GeneiousAction> actions;
    private final SaveAction saveAction;
    private final GeneiousAction.SubMenu resetMenu;

    private final ScriptWriter writer;

    public JmolActionProvider(JmolViewer viewer, ScriptWriter writer, AnnotatedPluginDocument document) {
        this.writer = writer;
        // One tracker is shared by every menu, so all actions see the same selection state.
        SelectionTracker selectionTracker = new SelectionTracker();
        actions = new ArrayList<GeneiousAction>();

        // Passes this provider so Reset to Saved can later read the saved state and disable Save.
        // ResetMenu only stores the reference at this point, which matters because saveAction is
        // still unassigned here.
        resetMenu = new ResetMenu(this).createSubMenu(writer, selectionTracker);
        actions.add(resetMenu);
        actions.add(new GeneiousAction.Divider());

        List<ActionMenu> otherMenus = Arrays.asList(
                new ColorMenu(),
                new StyleMenu(),
                new AtomsMenu(),
                new BondsMenu(),
                new EffectsMenu());
        for(ActionMenu menu : otherMenus) {
            actions.add(menu.createSubMenu(writer, selectionTracker));
        }

        actions.add(new GeneiousAction.Divider());
        // Save is kept out of the actions list and handed out separately through getSaveAction.
        saveAction = new SaveAction(writer, viewer);

        viewer.addSelectionListener(selectionTracker);
    }

    public void attachDocument(AnnotatedPluginDocument document) {
        saveAction.setDocument(document);
        // Reset completely, then restore the saved state of the document
        List<GeneiousAction> subMenuActions = resetMenu.getSubMenuActions();
        // Indices follow ResetMenu.createActions: 0 is Reset View, 1 is Reset Completely and 2 is
        // Reset to Saved, so reordering that list breaks this call. Resetting completely first
        // means the saved state is applied on top of Jmol defaults.
        subMenuActions.get(1).actionPerformed(null);
        subMenuActions.get(2).actionPerformed(null);
        // Every write enables Save through its writer listener. When no state is saved, Reset to
        // Saved does not disable it, so it is turned off here.
        saveAction.setEnabled(false);
    }

    public List<GeneiousAction> getOtherActions() {
        return actions;
    }

    public GeneiousAction getSaveAction() {
        return saveAction;
    }

    public String getSavedState() {
        return saveAction.getSavedState();
    }
}
