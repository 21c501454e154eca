/*
 * Switches the molecule display to one style by running scripts: an off script for every other
 * visible style, then the chosen style's on scripts. The run marks the first and last script as a
 * range with the runner, then runs every script in order. The menu entry's name and its
 * description both come from the style's name.
 */
package com.nordedex.plugins.jmol.actions.styleaction;

import com.nordedex.geneious.plugins.NordedexActionOptions;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.plugins.jmol.JmolScriptRunner;
import com.nordedex.plugins.jmol.actions.ActionContext;
import com.nordedex.plugins.jmol.actions.JmolAction;
import com.nordedex.plugins.jmol.actions.SaveAction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class ApplyStyleAction extends JmolAction {
    private final JmolScriptRunner writer;
    private final Style style;

    ApplyStyleAction(JmolScriptRunner writer, Style style, ActionContext context, SaveAction action) {
        super(context, action);
        this.writer = writer;
        this.style = style;
    }

    @Override
    protected void run() {
        List scripts = getScripts(style);
        writer.markScriptRange((String) scripts.get(0), (String) scripts.get(scripts.size() - 1));

        for (Object script1 : scripts) {
            String script = (String) script1;
            writer.runScript(script);
        }
    }

    @Override
    protected GeneiousActionOptions createOptions() {
        return new NordedexActionOptions(style.getName(), "Display the molecule as " + style.getName().toLowerCase(), null, 0.0);
    }

    /**
     * Off scripts come first so the chosen style's on scripts are applied after the other styles
     * are switched off; for Hidden only off scripts are returned, one per visible style.
     */
    private static List<String> getScripts(Style style) {
        List scripts = new ArrayList();
        scripts.addAll(ApplyStyleAction.getOffScripts(style));

        if (style != Style.Hidden) {
            scripts.addAll(style.onScript());
        }
        return scripts;
    }

    private static List<String> getOffScripts(Style style) {
        List scripts = new ArrayList();
        for (Style style1 : visibleStyles()) {
            if (style1 != style) {
                scripts.add(style1.offScript());
            }
        }
        return scripts;
    }

    /**
     * Copies all Style values in enum order and drops Hidden and every divider entry, so Hidden
     * never receives an off script from another style.
     */
    private static List<Style> visibleStyles() {
        List visibleStyles = new ArrayList(Arrays.asList(Style.values()));

        for (Style style : Style.values()) {
            if ((style == Style.Hidden) || (style.isDivider())) {
                visibleStyles.remove(style);
            }
        }
        return visibleStyles;
    }
}
