/*
 * Builds the Color submenu: one item per Scheme in declaration order, then a divider, then a
 * nested "Plain Colors" submenu with one item per PlainColor. Each item is a JmolAction subclass
 * whose run sends a "color" script to the runner. Every item is created with createAction(false),
 * so each is wrapped as an ActionThatNeedsSaving. Neither subclass overrides requiresSelection, so
 * executing one with an empty selection shows a message instead of recoloring.
 */
package com.nordedex.plugins.jmol.actions;

import com.nordedex.geneious.plugins.NordedexActionOptions;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.plugins.jmol.JmolScriptRunner;

import java.util.ArrayList;
import java.util.List;

class ColorActions extends ActionGroup {

    ColorActions(SaveAction saveAction) {
        super(saveAction);
    }

    @Override
    protected GeneiousActionOptions createOptions() {
        return new GeneiousActionOptions("Color", "Change the color scheme",
            IconUtilities.getIcons("colorPalette_16.png"));
    }

    @Override
    protected List<GeneiousAction> createActions(JmolScriptRunner runner, ActionContext context) {
        List<GeneiousAction> actions = new ArrayList<GeneiousAction>();
        // Scheme.values() keeps declaration order, so Default (CPK) is the first item in the menu.
        for (Scheme scheme : Scheme.values()) {
            actions.add(new SchemeAction(runner, scheme, context, saveAction).createAction(false));
        }
        actions.add(new GeneiousAction.Divider());
        List<GeneiousAction> innerActions = new ArrayList<GeneiousAction>();
        for (PlainColor plainColor : PlainColor.values()) {
            innerActions.add(new PlainColorAction(runner, plainColor, context, saveAction).createAction(false));
        }
        // The plain colors are nested one level deeper, so they appear as a single submenu below
        // the divider, after the schemes.
        actions.add(new GeneiousAction.SubMenu(new GeneiousActionOptions("Plain Colors"), innerActions));
        return actions;
    }


    /**
     * Each entry holds a menu label, a phrase that follows "Color by " in the description, and the
     * keyword appended to "color " when the action runs. For example, Amino gives the label "Amino
     * Acid", the description "Color by amino acid" and the script "color amino".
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
        Structure("Structure", "secondary structure", "structure");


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
     * The name field serves as both the menu label and the script argument, so Red is described as
     * "Color Red" and runs "color Red".
     */
    enum PlainColor {
        Red("Red"), Green("Green"), Blue("Blue"), Cyan("Cyan"), Magenta("Magenta"), Yellow("Yellow"), Orange("Orange"), White("White");

        private final String name;

        PlainColor(String name) {
            this.name = name;
        }
    }



    private class PlainColorAction extends JmolAction {
        private final JmolScriptRunner viewer;
        private final PlainColor color;

        PlainColorAction(JmolScriptRunner viewer, PlainColor color, ActionContext context, SaveAction saveAction) {
            super(context, saveAction);
            this.viewer = viewer;
            this.color = color;
        }

        @Override
        protected void run() {
            // this.color.name reads the private field, not Enum.name(). The two match here only
            // because each constructor argument equals the constant's identifier.
            viewer.runScript("color " + this.color.name);
        }

        @Override
        protected GeneiousActionOptions createOptions() {
            return new NordedexActionOptions(this.color.name, "Color " + this.color.name, null, 0.0D);
        }
    }

    private class SchemeAction extends JmolAction {

        private final JmolScriptRunner viewer;
        private final Scheme scheme;


        SchemeAction(JmolScriptRunner viewer, Scheme scheme, ActionContext context, SaveAction saveAction) {
            super(context, saveAction);
            this.viewer = viewer;
            this.scheme = scheme;
        }

        @Override
        protected void run() {
            // Uses the script keyword rather than the label, so Structure runs "color structure".
            viewer.runScript("color " + this.scheme.script);
        }

        @Override
        protected GeneiousActionOptions createOptions() {
            return new NordedexActionOptions(this.scheme.name, "Color by " + this.scheme.description, null, 0.0D);
        }

    }
}
