/*
 * Menu action for one display style. Performing it turns off every other selectable style and then
 * turns the chosen one on, sending each script line in order through the writer. The Hidden style
 * sends only the off scripts. Because requiresSelection keeps its default, the style change needs
 * a selection.
 */
package com.nordedex.plugins.jmol.actions.styleaction;

import com.nordedex.geneious.plugins.NordedexActionOptions;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.plugins.jmol.ScriptWriter;
import com.nordedex.plugins.jmol.actions.SaveAction;
import com.nordedex.plugins.jmol.actions.ScriptAction;
import com.nordedex.plugins.jmol.actions.SelectionState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class StyleAction extends ScriptAction {
    private final ScriptWriter writer;
    private final Style style;

   StyleAction(
            ScriptWriter writer, Style style, SelectionState selection, SaveAction saveAction) {
       super(selection, saveAction);
       this.writer = writer;
        this.style = style;
    }

    @Override
    protected void perform() {
        // For selectable styles A, B and C with B chosen, the list is A's off script, C's off
        // script, then B's on scripts.
        List<String> scripts = buildScriptList(style);
        // surround receives the first and last lines of the list, so the list must contain at
        // least one script.
        writer.surround(scripts.get(0), scripts.get(scripts.size() - 1));
        for (String script : scripts) {
            writer.send(script);
        }
    }

    @Override protected GeneiousActionOptions getOptions() {
        return new NordedexActionOptions(style.getName(),
                "Display the molecule as " + style.getName().toLowerCase(), null, 0);
    }

    private static List<String> buildScriptList(Style style) {
        List<String> scriptList = new ArrayList<String>();
        scriptList.addAll(offScriptsExcept(style));
        // Hidden contributes no on scripts, so choosing it only switches the other styles off.
        if (style != Style.Hidden) {
            scriptList.addAll(style.onScript());
        }
        return scriptList;
    }

    /** Builds a list of off scripts for all selectable styles except the passed one */
    private static List<String> offScriptsExcept(Style exceptStyle) {
        List<String> offScripts = new ArrayList<String>();
        for (Style style : selectableStyles()) {
            if (style != exceptStyle) {
                offScripts.add(style.offScript());
            }
        }
        return offScripts;
    }

    /**
     * Removes entries from a copy while looping over values(), so the list being edited is never
     * the one iterated. Hidden and the divider entries are dropped.
     */
    private static List<Style> selectableStyles() {
        List<Style> selectableStyles = new ArrayList<Style>(
                Arrays.asList(Style.values()));
        for (Style style : Style.values()) {
            if (style == Style.Hidden || style.isDivider()) {
                selectableStyles.remove(style);
            }
        }
        return selectableStyles;
    }
}
