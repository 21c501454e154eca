/*
 * Builds the Color submenu: one entry per coloring scheme, a divider, then a Plain Colors submenu
 * with one entry per fixed color. Each entry is a ScriptAction that sends a single Jmol "color"
 * command through the ScriptWriter. All entries share the selection tracker and save action handed
 * down through MenuBuilder. Menu order follows the declaration order of the two enums, because
 * buildActions walks their values().
 */
package com.nordedex.plugins.jmol.actions;

import com.nordedex.geneious.plugins.NordedexActionOptions;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.plugins.jmol.ScriptWriter;

import java.util.ArrayList;
import java.util.List;

class ColorActionFactory extends MenuBuilder {

    ColorActionFactory(SaveAction currentSaveAction) {
        super(currentSaveAction);
    }

    @Override
    protected GeneiousActionOptions options() {
        return new GeneiousActionOptions("Color", "Change the color scheme",
                IconUtilities.getIcons(new String[]{
                        "colorPalette_16.png", "colorPalette24.png",
                        "colorPalette32.png", "colorPalette48.png",
                        "colorPalette64.png"
                }));
    }

    @Override
    protected List<GeneiousAction> buildActions(ScriptWriter writer, SelectionTracker selectionTracker) {
        List actions = new ArrayList<GeneiousAction>();
        for (Scheme scheme : Scheme.values()) {
            actions.add(new SchemeAction(writer, scheme, selectionTracker, saveAction).createAction(false));
        }
        actions.add(new GeneiousAction.Divider());
        List plainColorActions = new ArrayList<GeneiousAction>();
        for (PlainColor plainColor : PlainColor.values()) {
            plainColorActions.add(new PlainColorAction(writer, plainColor, selectionTracker, saveAction).createAction(false));
        }
        actions.add(new GeneiousAction.SubMenu(new GeneiousActionOptions("Plain Colors"), plainColorActions));
        return actions;
    }

    private class SchemeAction extends ScriptAction {
        private final ScriptWriter writer;
        private final Scheme scheme;

        SchemeAction(ScriptWriter writer, Scheme scheme, SelectionTracker selectionTracker, SaveAction saveAction) {
            super(selectionTracker, saveAction);
            this.writer = writer;
            this.scheme = scheme;
        }

        @Override
        protected void perform() {
            // Appends the scheme's Jmol keyword, so Amino sends "color amino"; the writer adds the
            // trailing newline.
            writer.sendCommand("color " + scheme.script);
        }

        @Override
        protected GeneiousActionOptions options() {
            return new NordedexActionOptions(scheme.name, "Color by " + scheme.description, null, 0.0);
        }
    }

    private class PlainColorAction extends ScriptAction {
        private final ScriptWriter writer;
        private final PlainColor color;

        PlainColorAction(ScriptWriter writer, PlainColor color, SelectionTracker selectionTracker, SaveAction saveAction) {
            super(selectionTracker, saveAction);
            this.writer = writer;
            this.color = color;
        }

        @Override
        protected void perform() {
            // Uses the display name as the keyword, so Red sends "color Red", which command
            // listeners see as "color red\n".
            writer.sendCommand("color " + color.name);
        }

        @Override
        protected GeneiousActionOptions options() {
            return new NordedexActionOptions(color.name, "Color " + color.name, null, 0.0);
        }
    }

    /**
     * Each scheme holds the menu label, the phrase that completes the tooltip "Color by ...", and
     * the keyword appended to "color" in the script.
     */
    enum Scheme {
        Default("Default (CPK)", "the default CPK coloring scheme", "cpk"),
        FixedTemp("Fixed temperature", "fixed temperature", "fixedtemperature"),
        RelativeTemp("Relative temperature", "relative temperature", "relativetemperature"),
        Amino("Amino Acid", "amino acid", "amino"),
        Chain("Chain", "chain", "chain"),
        FormalCharge("Formal Charge", "formal charge", "formalcharge"),
        RelativeCharge("Relative Charge", "relative charge", "relativecharge"),
        Monomer("Monomer", "monomer", "monomer"),
        Shapely("Shapely", "amino acid, using the Shapely scheme", "shapely"),
        Structure("Structure", "secondary structure", "structure"),;


        private final String name;
        private final String description;
        private final String script;

        Scheme(String name, String description, String script) {
            this.name = name;
            this.description = description;
            this.script = script;
        }
    }

    /**
     * One name serves as menu label, tooltip suffix and script keyword.
     */
    enum PlainColor {
        Red("Red"),
        Green("Green"),
        Blue("Blue"),
        Cyan("Cyan"),
        Magenta("Magenta"),
        Yellow("Yellow"),
        Orange("Orange"),
        White("White"),;

        private final String name;

        PlainColor(String name) {
            this.name = name;
        }
    }
}
