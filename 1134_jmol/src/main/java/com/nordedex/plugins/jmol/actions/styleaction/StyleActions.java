/*
 * Builds the Style menu group from the Style enum: one apply action per style, in declaration
 * order, with a Divider in place of each divider entry, and all of them sharing the same script
 * runner, context and save action.
 */
package com.nordedex.plugins.jmol.actions.styleaction;

import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.plugins.jmol.JmolScriptRunner;
import com.nordedex.plugins.jmol.actions.ActionContext;
import com.nordedex.plugins.jmol.actions.ActionGroup;
import com.nordedex.plugins.jmol.actions.SaveAction;

import java.util.ArrayList;
import java.util.List;

public class StyleActions extends ActionGroup {
    public StyleActions(SaveAction saveAction) {
        super(saveAction);
    }

    @Override
    protected GeneiousActionOptions createOptions() {
        return new GeneiousActionOptions("Style", "Change the style", loadIcon("style16.png"));
    }

    @Override
    protected List<GeneiousAction> createActions(JmolScriptRunner writer, ActionContext context) {
        // Iterating Style.values() ties menu order to enum declaration order, so reordering the
        // enum reorders the menu.
        List actions = new ArrayList();
        for (Style style : Style.values()) {
            if (style.isDivider()) {
                actions.add(new GeneiousAction.Divider());
            } else {
                actions.add(new ApplyStyleAction(writer, style, context, saveAction).createAction(false));
            }
        }
        return actions;
    }
}
