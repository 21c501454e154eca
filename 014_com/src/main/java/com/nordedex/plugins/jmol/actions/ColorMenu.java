/*
 * Builds the Color submenu: one action per coloring scheme, a divider, and then a nested Plain
 * Colors submenu with one action per fixed color. When run, each action writes a 'color ...'
 * command to the shared ScriptWriter. The enum constant behind the action supplies both the menu
 * text and the script keyword. The SelectionTracker is handed to each action's ScriptAction base.
 */
package com.nordedex.plugins.jmol.actions;

import com.nordedex.geneious.plugins.NordedexActionOptions;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.plugins.jmol.ScriptWriter;

import java.util.ArrayList;
import java.util.List;

class ColorMenu extends ActionMenu {
    @Override
    protected GeneiousActionOptions getActionOptions() {
        return new GeneiousActionOptions("Color", "Change the color scheme", IconUtilities.getIcons("colorPalette_16.png"));
    }

    @Override
    protected List<GeneiousAction> createActions(ScriptWriter writer, SelectionTracker tracker) {
        List<GeneiousAction> actions = new ArrayList<GeneiousAction>();

        // Menu order follows the declaration order of Scheme, so reordering the constants reorders
        // the menu.
        for (Scheme scheme : Scheme.values()) {
            actions.add(new SchemeAction(writer, scheme, tracker).createAction());
        }
        actions.add(new GeneiousAction.Divider());

        List<GeneiousAction> plainColors = new ArrayList<GeneiousAction>();
        for (PlainColor color : PlainColor.values()) {
            plainColors.add(new PlainColorAction(writer, color, tracker).createAction());
        }
        // Plain colors sit in their own nested submenu rather than at the top level, and that
        // submenu's options are built without setProOnly.
        actions.add(new GeneiousAction.SubMenu(new GeneiousActionOptions("Plain Colors"), plainColors));

        return actions;
    }

    private class SchemeAction extends ScriptAction {
        private final ScriptWriter writer;
        private final Scheme scheme;

        SchemeAction(ScriptWriter writer, Scheme scheme, SelectionTracker tracker) {
            super(tracker);
            this.writer = writer;
            this.scheme = scheme;
        }

        /**
         * Writes the script keyword, not the display name; for example, Scheme.Amino writes 'color
         * amino'.
         */
        protected void performAction() {
            writer.write("color " + scheme.script);
        }

        protected GeneiousActionOptions createOptions() {
            // The tooltip is 'Color by ' plus the description, for example 'Color by secondary
            // structure'.
            return new NordedexActionOptions(scheme.name, "Color by " + scheme.description, null, 0.0);
        }
    }

    private class PlainColorAction extends ScriptAction {
        private final ScriptWriter writer;
        private final PlainColor color;

        PlainColorAction(ScriptWriter writer, PlainColor color, SelectionTracker tracker) {
            super(tracker);
            this.writer = writer;
            this.color = color;
        }

        protected void performAction() {
            // The display name doubles as the Jmol color keyword, for example 'color Red', so each
            // name must stay a color that Jmol recognises.
            writer.write("color " + color.name);
        }

        protected GeneiousActionOptions createOptions() {
            return new NordedexActionOptions(color.name, "Color "+color.name, null, 0.0);
        }

    }

    /**
     * Each constant carries a display name, a description used in the tooltip, and the keyword
     * appended to 'color '.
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
        Structure("Structure", "secondary structure", "structure")
        ;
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
     * The single name serves as both the menu label and the script keyword.
     */
    enum PlainColor {
        Red("Red"),
        Green("Green"),
        Blue("Blue"),
        Cyan("Cyan"),
        Magenta("Magenta"),
        Yellow("Yellow"),
        Orange("Orange"),
        White("White")
        ;
        private final String name;

        PlainColor(String name) {
            this.name = name;
        }
    }
}
