/*
 * Assembles the viewer's help page as one HTML fragment: an introductory sentence, then four
 * titled sections covering moving the view, the selection controls, the display menu and where to
 * find the full command reference. build creates one StringBuilder and passes it through each
 * private append method in turn, so the call order in build is the order of the sections in the
 * output. The returned string has no enclosing html or body element.
 */
package com.nordedex.plugins.jmol;

class HelpTextBuilder {
    /**
     * Builds a fresh string on every call and keeps no state between calls.
     */
    static String build() {
        StringBuilder sb = new StringBuilder();
        appendOverview(sb);
        appendStructureViewHelp(sb);
        appendSelectionHelp(sb);
        appendDisplayMenuHelp(sb);
        appendCommandHelp(sb);
        return sb.toString();
    }

    /**
     * Writes bare text with no heading or tags, so it runs straight into the first h3 heading that
     * follows.
     */
    private static void appendOverview(StringBuilder sb) {
        sb.append("For molecular structure documents, such as PDB documents, this displays an interactive three ");
        sb.append("dimensional view of the structure.");
    }

    /**
     * The ul is opened in the first list-item append and closed only by the last one, so these
     * appends must stay together and in this order.
     */
    private static void appendStructureViewHelp(StringBuilder sb) {
        sb.append("<h3>Structure View Manipulation</h3>");
        sb.append("<ul><li>Click and drag the mouse to rotate the structure</li>");
        sb.append("<li>Hold the Shift key then click and drag to zoom in/out</li>");
        sb.append("<li>Hold the Shift key then double-click and drag to pan</li>");
        sb.append("</ul>");
    }

    /**
     * The items run in order through the model chooser, select button, highlight checkbox,
     * structure tree and command box; the command box item carries an external documentation link
     * and closes the list in the same append.
     */
    private static void appendSelectionHelp(StringBuilder sb) {
        sb.append("<h3>Selection Controls</h3>");
        sb.append("To the right of the structure are controls that let you control the selected part of the structure.");
        sb.append("<ul><li>If the structure you are viewing contains more than one model, the <i>model</i> combo box will you choose between them</li>");
        sb.append("<li>The <i>select</i> button lets you select all, none or the nonselected region of the structure, as well as by element, group type or secondary structure</li>");
        sb.append("<li>The <i>highlight selected</i> checkbox lets you select whether to highlight the selected atoms in the structure view</li>");
        sb.append("<li>The <i>structure tree</i> shows the atoms in the structure in a tree format. Click on regions in the tree to select thoses regions. You can also shift-click and control-click to select mutliple regions at once</li>");
        sb.append("<li>The <i>command box</i> lets you type in arbitrary jmol scripting commands. To see some examples, select one of the pre-populated options in the box's drop-down. For a complete description of the commands you can use, see the <a href=\"http://www.stolaf.edu/academics/chemapps/jmol/docs\">online documentation</a></li></ul>");
    }

    /**
     * Describes the display menu entries Reset, Color, Style, Atoms, Bonds, Effects and Save, each
     * name in italics; the last append closes both the final item and the list.
     */
    private static void appendDisplayMenuHelp(StringBuilder sb) {
        sb.append("<h3>Display Menu</h3>");
        sb.append("At the top of the viewer is the display menu.  Here you can modify the appearance of the structure.");
        sb.append("<ul><li><i>Reset</i> lets you reset the position of the structure, reset the appearance of the structure to the default, or reset the appearance of the structure to its appearance when it was last saved</li>");
        sb.append("<li><i>Color</i> lets you change the color scheme of the selected region of the atom</li>");
        sb.append("<li><i>Style</i> lets you change the style of the selected region of the molecule eg to spacefill or cartoon view</li>");
        sb.append("<li><i>Atoms</i> lets you hide atoms or change their size in the selected region of the molecule. You can also choose whether to show hydrogen atoms and atom symbols</li>");
        sb.append("<li><i>Bonds</i> lets you hide bonds or change their size in the selected region of the molecule.  Covalent/ionic bonds, hydrogen bonds and disulfide bonds can be affected separately</li>");
        sb.append("<li><i>Effects</i> lets you toggle spin, antialiasing, stereo and slabbing effects for the whole molecule</li>");
        sb.append("<li><i>Save</i> saves the current appearance of the molecule</li></ul>");
    }

    /**
     * Ends the page with a plain pointer to the external command reference and no list.
     */
    private static void appendCommandHelp(StringBuilder sb) {
        sb.append("<h3>Command Help</h3>");
        sb.append("For a complete list of commands supported by Jmol, visit <a href=\"http://chemapps.stolaf.edu/jmol/docs/\">http://chemapps.stolaf.edu/jmol/docs/</a>.");
    }
}
