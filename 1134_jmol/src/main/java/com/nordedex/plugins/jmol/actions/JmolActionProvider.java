/*
 * Assembles the viewer's menu from a reset submenu, a divider, five submenus for colors, styles,
 * atoms, bonds and effects, and a closing divider. All of these share one SaveAction and one
 * ActionContext, and that ActionContext is also registered as a selection listener on the viewer.
 */
package com.nordedex.plugins.jmol.actions;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.ActionProvider;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.plugins.jmol.JmolScriptRunner;
import com.nordedex.plugins.jmol.actions.styleaction.StyleActions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jmol.api.JmolViewer;
import org.virion.jam.util.SimpleListener;
import org.virion.jam.util.SimpleListenerManager;

public class JmolActionProvider extends ActionProvider {

    private final List<GeneiousAction> otherActions;
    private final SaveAction saveAction;
    private final SimpleListenerManager listeners = new SimpleListenerManager();

    public JmolActionProvider(JmolViewer viewer, JmolScriptRunner runner) {
        ActionContext actionContext = new ActionContext();
        otherActions = new ArrayList<GeneiousAction>();

        saveAction = new SaveAction(viewer);
        // ResetActions is the only group that also receives this provider.
        GeneiousAction resetMenu = new ResetActions(this, saveAction).createSubMenu(runner, actionContext);
        otherActions.add(resetMenu);
        otherActions.add(new GeneiousAction.Divider());

        for(ActionGroup actionGroup : Arrays.asList(new ActionGroup[]{
                new ColorActions(saveAction),
                new StyleActions(saveAction),
                new AtomActions(saveAction),
                new BondsActions(saveAction),
                new EffectActions(saveAction)
        })) {
            otherActions.add(actionGroup.createSubMenu(runner, actionContext));
        }
        otherActions.add(new GeneiousAction.Divider());
        viewer.addSelectionListener(actionContext);
    }

    public void documentChanged(AnnotatedPluginDocument document) {
        saveAction.setDocument(document);
        // Save starts disabled for each new document; an ActionThatNeedsSaving re-enables it when
        // it finishes, and SaveAction ignores enabling until a property change listener is
        // attached.
        saveAction.setEnabled(false);
        // Fired after the document is set, so listeners see the new document in the save action.
        listeners.fire();
    }

    void addListener(SimpleListener listener) {
        listeners.add(listener);
    }

    public List<GeneiousAction> getOtherActions() {
        return otherActions;
    }

    public SaveAction getSaveActionHandle() {
        return saveAction;
    }

    public String getSavedState() {
        return saveAction.getSavedState();
    }

    /**
     * Returns the same object as getSaveActionHandle, typed as the base action class.
     */
    public GeneiousAction getSaveAction() {
        return getSaveActionHandle();
    }
}
