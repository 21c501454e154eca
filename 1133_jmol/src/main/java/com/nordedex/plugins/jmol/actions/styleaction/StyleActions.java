/*
 * Builds the Style menu: one entry per value of the style enum in declaration order, with divider
 * values turned into menu separators and every other value turned into a StyleAction. All entries
 * are created as menu actions, so they go through the save-tracking path of ScriptAction.
 */
package com.nordedex.plugins.jmol.actions.styleaction;

import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.plugins.jmol.ScriptWriter;
import com.nordedex.plugins.jmol.actions.ActionGroup;
import com.nordedex.plugins.jmol.actions.SaveAction;
import com.nordedex.plugins.jmol.actions.SelectionState;

import java.util.ArrayList;
import java.util.List;

public class StyleActions extends ActionGroup {
    public StyleActions(SaveAction saveAction) {
        super(saveAction);
    }

    @Override
    protected GeneiousActionOptions getOptions() {
        return new GeneiousActionOptions("Style", "Change the style",
                icon("style16.png"));
    }

    @Override
    protected List<GeneiousAction> createActions(
            final ScriptWriter writer, final SelectionState selection) {
        List<GeneiousAction> result = new ArrayList<GeneiousAction>();
        for (Style style : Style.values()) {
            if (style.isDivider()) {
                result.add(new GeneiousAction.Divider());
            } else {
                // The flag passed as false picks the ActionThatNeedsSaving wrapper, and Hidden is
                // included here even though StyleAction never treats it as selectable.
                result.add(new StyleAction(writer, style, selection, saveAction).createAction(false));
            }
        }
        return result;
    }
}
