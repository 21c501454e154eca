/*
 * Shows a popup menu under a name option's button, offering restore-default, clear, and
 * insert-variable actions. Variable entries come from fixed placeholders chosen by forAssembly,
 * followed by option variables that the owner builds for its selected assembler. Each item gets
 * its own listener, which is handed this listener and, for variables, the map entry. That listener
 * then uses the option, the owner and the entry.
 */
package com.nordedex.plugins.alignment.assembly;

import com.nordedex.geneious.publicapi.components.GMenuItem;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

class NameVariableMenuListener implements ActionListener {

    final Options.StringOption option;
    final boolean forAssembly;
    final Options.ButtonOption button;
    final AssemblyOptions owner;

    NameVariableMenuListener(AssemblyOptions owner, Options.StringOption option, boolean forAssembly, Options.ButtonOption button) {
        this.owner = owner;
        this.option = option;
        this.forAssembly = forAssembly;
        this.button = button;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        JPopupMenu menu = new JPopupMenu();

        // restore default name
        JMenuItem item = new GMenuItem("Restore Default Name");
        item.addActionListener(new RestoreDefaultListener(this));
        menu.add(item);
        // Enabled only when the current value differs from the default; the cast requires the
        // option value to be a String.
        item.setEnabled(!((String)option.getValue()).equals(option.getDefaultValue()));

        // clear name
        item = new GMenuItem("Clear Name");
        item.addActionListener(new ClearValueListener(this));
        item.setEnabled(!((String)option.getValue()).equals(""));
        menu.add(item);

        // insert variable
        Map<String,String> entries = new LinkedHashMap<String,String>();
        menu.addSeparator();
        item = new GMenuItem("Insert Variable:");      
        item.setEnabled(false);
        menu.add(item);
        entries.put("{Reads Name}", "The name of the reads");
        if(forAssembly) {
            entries.put("{Assembler}", "The assembler algorithm");
        } else {
            entries.put("{Reference Name}", "The name of the reference sequence");
            entries.put("{Mapper}", "The mapper algorithm");
        }
        // A value of "-" marks a separator, so the separator keys only need to be distinct from
        // every real key.
        entries.put("separator1", "-");
        // The prefix is the assembler's short name plus a dot, so the short name "A" gives "A.".
        String prefix = owner.getSelectedAssembler().getShortName() + ".";
        Map<String,String> assManScript = owner.addOptionVariables(prefix,owner.getSelectedAssemblerOptions(),false);
        // Same call with the flag set to true; these entries are listed after the first set.
        Map<String,String> assVariables = owner.addOptionVariables(prefix,owner.getSelectedAssemblerOptions(),true);

        // add any assembly/reference/mapper options that are included in the variables
        entries.putAll(assManScript);

        // if some options as variables and some from scripting argumements add separated
        if(!assManScript.isEmpty() && !assVariables.isEmpty()) {
            entries.put("separator2", "-");
        }
        entries.putAll(assVariables); // rest of assembler options

        // now build up the menu
        for(Map.Entry<String,String> entry : entries.entrySet()) {
            // Any entry whose description is "-", including one from the owner's maps, becomes a
            // separator.
            if(entry.getValue().equals("-")) {
                menu.addSeparator();
            } else {
                // The four-space indent nests each variable under the disabled "Insert Variable:"
                // header.
                item = new GMenuItem("    "+entry.getValue());
                item.addActionListener(new InsertEntryListener(this, entry));
                menu.add(item);
            }
        }

        // Placing the menu at y equal to the panel height puts it just below the button; the cast
        // requires the button component to be a JPanel.
        menu.show(button.getComponent(),0,((JPanel)button.getComponent()).getHeight());
    }
}
