/*
 * Resets a combo-box option to the first entry of a list when a change notification finds it
 * holding one captured value, then queues further work on the Swing event thread.
 */
package com.nordedex.plugins.groupSequences;

import com.nordedex.geneious.publicapi.plugin.Options;

import java.util.List;

import javax.swing.SwingUtilities;

import org.virion.jam.util.SimpleListener;

class CustomOptionSetManager$1 implements SimpleListener {
    final Options.ComboBoxOption option;
    final Options.OptionValue value;
    final List list;
    final CustomOptionSetManager manager;

    CustomOptionSetManager$1(CustomOptionSetManager owner, Options.ComboBoxOption comboboxoption, Options.OptionValue
             optionvalue, List list1) {
        manager = owner;
        option = comboboxoption;
        value = optionvalue;
        list = list1;
    }

    @Override
    public void objectChanged() {
        // Only the captured value triggers the reset; any other selection is left alone. The list
        // must be non-empty or get(0) throws.
        if (((Options.OptionValue)option.getValue()).equals(value))
        {
            option.setValue((Options.OptionValue)list.get(0));
            SwingUtilities.invokeLater(new CustomOptionSetManager$2(this));
    }

}
}
