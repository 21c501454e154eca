/*
 * Builds and shows a popup menu under an insert button for editing a naming-pattern string option.
 * Its entries restore or clear the name, or insert a variable token at the text field's caret. The
 * fixed tokens depend on whether an assembler or a mapper is in use, and further tokens come from
 * the owner's variable options in two groups. After an insertion, the new value is written back to
 * the option, and the enclosing window is widened when the text no longer fits.
 */
package com.nordedex.plugins.alignment.assembly;

import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;

import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;

class VariableMenuListener implements ActionListener {
    final Options.StringOption nameOption;
    final boolean useAssembler;
    final Options.ButtonOption insertButton;
    final AssemblyOptions owner;

    VariableMenuListener(AssemblyOptions owner, Options.StringOption nameOption, boolean useAssembler, Options.ButtonOption insertButton) {
        this.owner = owner;
        this.nameOption = nameOption;
        this.useAssembler = useAssembler;
        this.insertButton = insertButton;
    }

    public void actionPerformed(ActionEvent e) {
        JPopupMenu variableMenu = new JPopupMenu();

        JMenuItem restoreDefault = new JMenuItem("Restore Default Name");
        restoreDefault.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                nameOption.restoreDefault();
            }
        });
        variableMenu.add(restoreDefault);
        // Restoring is offered only when the current value differs from the default, so an
        // untouched name leaves the item greyed out.
        boolean customized = !((String) nameOption.getValue()).equals(nameOption.getDefaultValue());
        restoreDefault.setEnabled(customized);

        JMenuItem clear = new JMenuItem("Clear Name");
        clear.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                nameOption.setValue("");
            }
        });
        clear.setEnabled(!((String) nameOption.getValue()).equals(""));
        variableMenu.add(clear);

        // Insertion order drives menu order, so entries appear in the order they are put. Keys are
        // the inserted tokens and values are the labels. A value of "-" marks a separator, which
        // is why each separator needs its own distinct key: a repeated key would overwrite the
        // earlier entry.
        Map<String, String> variables = new LinkedHashMap<String, String>();

        variableMenu.addSeparator();
        // This disabled item only acts as a heading for the indented entries below it.
        JMenuItem variableHeader = new JMenuItem("Insert Variable:");
        variableHeader.setEnabled(false);
        variableMenu.add(variableHeader);

        variables.put("{Reads Name}", "The name of the reads");
        if (useAssembler) {
            variables.put("{Assembler}", "The assembler algorithm");
        } else {
            variables.put("{Reference Name}", "The name of the reference sequence");
            variables.put("{Mapper}", "The mapper algorithm");
        }
        variables.put("separator1", "-");
        
        String inputGroupName = owner.getAssemblyInputGroup().getName();
        // Both maps come from the same options and prefix and differ only in the final flag; they
        // are listed as two consecutive groups.
        Map<String, String> descriptionOptions = AssemblyOptions.buildVariableMap(owner, inputGroupName + ".", owner.getVariableOptions(), false);
        Map<String, String> variableOptions = AssemblyOptions.buildVariableMap(owner, inputGroupName + ".", owner.getVariableOptions(), true);

        variables.putAll(descriptionOptions);
        // A separator is added only when both groups have entries, so an empty group never leaves
        // a stray divider.
        if(!descriptionOptions.isEmpty() && !variableOptions.isEmpty()) {
            variables.put("separator2", "-");
        }
        variables.putAll(variableOptions);

        for (final Map.Entry<String, String> entry : variables.entrySet()) {
            if (entry.getValue().equals("-")) {
                variableMenu.addSeparator();
                continue;
            }
            JMenuItem variable = new JMenuItem("    " + entry.getValue());
            variable.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    String nameString = nameOption.getValue();
                    String varName = entry.getKey();

                    // The caret is clamped to the range 0 to length so the substring calls below
                    // cannot go out of range.
                    int cursorPosition = ((JTextField) nameOption.getComponent()).getCaretPosition();
                    if (cursorPosition < 0)
                        cursorPosition = 0;
                    if (cursorPosition > nameString.length())
                        cursorPosition = nameString.length();

                    // Padding keeps the token apart from adjacent word characters. For example,
                    // with name "abc" and the caret at 3, if 'c' counts as a word character the
                    // result is "abc {Reads Name}".
                    if (cursorPosition > 0)
                        if (AssemblyOptions.isWordCharacter(nameString.charAt(cursorPosition - 1)))
                            varName = " " + varName;
                    if (cursorPosition < nameString.length())
                        if (AssemblyOptions.isWordCharacter(nameString.charAt(cursorPosition)))
                            varName = varName + " ";

                    nameOption.setValue(nameString.substring(0, cursorPosition) + varName + nameString.substring(cursorPosition));

                    // Widen the enclosing window when the new name no longer fits in the field
                    int requiredWidth = AssemblyOptions.computeTextWidth(nameOption.getValue()) + 15;
                    int currentWidth = ((JTextField)nameOption.getComponent()).getSize().width;
                    int widthChange = requiredWidth - currentWidth;
                    // Only growth is applied, so the window never shrinks here.
                    if (widthChange > 0) {
                        Container parent = ((JTextField) nameOption.getComponent()).getRootPane().getParent();
                        parent.setSize(parent.getWidth() + widthChange, parent.getHeight());
                        GuiUtilities.ensureWindowIsOnScreen((Window)parent);
                    }
                }
            });
            variableMenu.add(variable);
        }

        // Placing the menu at x 0 and at the panel's height opens it directly below the button.
        variableMenu.show(insertButton.getComponent(), 0, ((JPanel)insertButton.getComponent()).getHeight());
    }
}
