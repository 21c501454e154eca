/*
 * Builds one menu action per Style. Running it turns off every selectable style except the chosen
 * one, then writes the chosen style's own scripts. The first and last scripts of that batch are
 * passed to the writer before any of them is written, so the writer knows the bounds of the batch.
 */
package com.nordedex.plugins.jmol.actions.styleaction;

import com.nordedex.geneious.plugins.NordedexActionOptions;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.plugins.jmol.ScriptWriter;
import com.nordedex.plugins.jmol.actions.SelectionTracker;
import com.nordedex.plugins.jmol.actions.ScriptAction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class StyleAction extends ScriptAction {
    private final ScriptWriter writer;
    private final Style style;

    StyleAction(ScriptWriter writer, Style style, SelectionTracker selectionTracker) {
        super(selectionTracker);
        this.writer = writer;
        this.style = style;
    }

    @Override
    protected void performAction() {
        List<String> scripts = styleScripts(style);
        // The bounds must be registered before the loop writes anything; get(0) requires the
        // script list to hold at least one entry.
        writer.addSelectionListenerDisableListener(scripts.get(0), scripts.get(scripts.size() - 1));
        for(String script : scripts) {
            writer.write(script);
        }
    }

    @Override
    protected GeneiousActionOptions createOptions() {
        return new NordedexActionOptions(style.getName(), "Display the molecule as " + style.getName().toLowerCase(), null, 0.0);
    }

    private static List<String> styleScripts(Style style) {
        List<String> result = new ArrayList<String>();
        result.addAll(offScriptsExcept(style));
        // Choosing Hidden writes only the off scripts, which turns off every selectable style and
        // turns nothing on.
        if(style != Style.Hidden) {
            result.addAll(style.onScript());
        }
        return result;
    }

    private static List<String> offScriptsExcept(Style exception) {
        List<String> offScripts = new ArrayList<String>();
        for (Style style : selectableStyles())
            if(style != exception)
                offScripts.add(style.offScript());
        return offScripts;
    }

    /**
     * Starts from a copy of Style.values() so enum order is kept, then drops Hidden and every
     * divider; the off scripts come out in that order.
     */
    private static List<Style> selectableStyles() {
        List<Style> selectableStyles = new ArrayList<Style>(Arrays.asList(Style.values()));
        for (Style style : Style.values())
            if(style == Style.Hidden || style.isDivider())
                selectableStyles.remove(style);
        return selectableStyles;
    }
}
