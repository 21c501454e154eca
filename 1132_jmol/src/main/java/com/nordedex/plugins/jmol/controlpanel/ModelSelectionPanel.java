/*
 * Holds the model chooser: a combo box whose first item is ModelNumber.ALL, followed by one item
 * per model serial number. It keeps the combo in step with the viewer by watching script output
 * for "model N" or "frame N" and selecting that model. It also builds the script fragments that
 * other panels use to keep selections inside the chosen model. setModelSerialNumbers must run
 * first, since getCurrentModel and hasMoreThanOneModelSerialNumber read the list it stores.
 */
package com.nordedex.plugins.jmol.controlpanel;

import com.nordedex.geneious.publicapi.components.GComboBox;
import com.nordedex.plugins.jmol.ScriptWriter;
import com.nordedex.plugins.jmol.controlpanel.structuretree.ModelNumber;
import com.nordedex.utilities.Utils;

import java.awt.BorderLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;

import org.virion.jam.util.SimpleListener;

class ModelSelectionPanel extends JPanel {

    private final JComboBox models;

    ModelSelectionPanel(final ScriptWriter writer) {
        setLayout(new BorderLayout());
        final JPanel topPanel = new JPanel();
        topPanel.add(new JLabel("Model:"));
        models = new GComboBox();
        models.setPrototypeDisplayValue("xxxxx");
        topPanel.add(models);
        add(topPanel, BorderLayout.NORTH);
        add(new JSeparator(), BorderLayout.CENTER);
        // Output such as "...\nframe 3;..." selects model 3. Nothing happens when no model is
        // found or when that model is already selected.
        writer.addOutputListener(new ScriptWriter.OutputListener() {
            public void messageReceived(String message) {
                ModelNumber matchingModel = ModelPrefix.find(message);
                if(matchingModel != null && !matchingModel.equals(models.getSelectedItem())) {
                    models.setSelectedItem(matchingModel);
                }
            }
        });
    }

    /**
     * This is set while the combo is rebuilt, so the change listener ignores the item events fired
     * by removeAllItems and addItem.
     */
    private boolean settingModelSerialNumbers = false;
    private List<Integer> values;
    void setModelSerialNumbers(List<Integer> values) {
        settingModelSerialNumbers = true;
        models.removeAllItems();
        models.addItem(ModelNumber.ALL);
        // With a list such as [1, 2, 3], the combo becomes ALL, 1, 2, 3 and index 1 (model 1) is
        // selected. With an empty list, only ALL remains.
        if(!values.isEmpty()) {
            for(Integer model : values) {
                models.addItem(ModelNumber.valueOf(model));
            }
            models.setSelectedIndex(1);
        }
        ModelSelectionPanel.this.values = values;
        settingModelSerialNumbers = false;
        // After the flag is cleared, the listener is invoked by hand with a null event, so the
        // rebuilt selection is checked once instead of on each item event.
        if(listener != null) {
           listener.itemStateChanged(null);
        }
    }

    ModelNumber getCurrentModel() {
        // An empty serial list is reported as model 1, not as the ALL item that the combo shows.
        return values.isEmpty() ? ModelNumber.valueOf(1) : (ModelNumber)models.getSelectedItem();
    }

    boolean hasMoreThanOneModelSerialNumber() {
        return values.size() > 1;
    }

    String getModelScript() {
        //This also replaces the current selection with the whole chosen model.
        return "Model " + models.getSelectedItem() + "\nselect " + getModelExpression() + "\n";
    }

    public String getModelExpression() {
        if(models.getSelectedItem() == ModelNumber.ALL) {
            return "all";
        } else {
            return "*/" + models.getSelectedItem();
        }
    }

    private ItemListener listener;
    private Object modelLastTimeListenerFired = null;
    /**
     * Any listener installed earlier is removed first, so this method never leaves two attached.
     */
    void setModelChangeListener(final SimpleListener listener) {
        if(this.listener != null) {
            models.removeItemListener(this.listener);
        }
        this.listener = new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                if(settingModelSerialNumbers) {
                    return;
                }
                Utils.i();
                Object currentModel = models.getSelectedItem();
                // The check compares by reference with the item seen at the previous call, and
                // skips an empty combo.
                if(modelLastTimeListenerFired != currentModel && models.getItemCount() > 0) {
                    listener.objectChanged();
                }
                modelLastTimeListenerFired = models.getSelectedItem();
            }
        };
        models.addItemListener(this.listener);
    }

    private static class ModelPrefix {
        private final static ModelPrefix[] PREFIXES = new ModelPrefix[] {new ModelPrefix("model "), new ModelPrefix("frame ")};

        private final String prefix;
        ModelPrefix(String prefix) {
            this.prefix = prefix;
        }

        /**
         * Search the given string for "<modelprefix><serialnumber>" such
         * as "model 1" or "frame 1".
         * @param message the message for the search.
         * @return the model found in the string or null if none found.
         */
        static ModelNumber find(String message) {
            for(ModelPrefix prefix : PREFIXES) {
                ModelNumber found = prefix.findIn(message);
                if(found != null) {
                    return found;
                }
            }
            return null;
        }

        private ModelNumber findIn(String message) {
            // It can sometimes be on its own line.
            String[] potentialFrames = {"\n" + prefix, ";" + prefix };
            // A match after a newline wins over one after a semicolon, and the start of the
            // message is checked only when neither appears. For example, "frame 2\nmodel 5" with
            // the prefix "model " gives 5.
            for(String potentialFrame : potentialFrames) {
                int modelIndex = message.indexOf(potentialFrame);
                if(modelIndex != -1) {
                    return parseValueAt(message, modelIndex + potentialFrame.length());
                }
            }
            if(message.startsWith(prefix)) {
                return parseValueAt(message, prefix.length());
            }
            return null;
        }

        /**
         * Return a model number represented by the string in between the given
         * index and the first occurrence of either ';' or '\n' or the end of the string.
         * @param message the message.
         * @param start the start index.
         * @return the model number.
         */
        private static ModelNumber parseValueAt(String message, int start) {
            return toModel(message.substring(start, findEnd(message, start)));
        }

        private static int findEnd(String message, int from) {
            // Example: for "1;x\ny" from index 0, semi is 1 and newline is 3, so the value ends at
            // 1 and reads "1".
            int semi = message.indexOf(";", from);
            int newline = message.indexOf("\n", from);

            if(semi == -1) {
                return newline == -1 ? message.length() : newline;
            } else if(newline == -1){
                return semi;
            }
            return Math.min(semi, newline);
        }


        /**
         * Convert a string in the format used by Jmol into a ModelNumber.
         *
         * @param modelString the model string.
         * @return the model, or null if no such model represented.
         */
        private static ModelNumber toModel(String modelString) {
            // "0" and "all" both map to ALL. Text that is not a plain integer, such as "2.1",
            // makes parseInt throw NumberFormatException, which is caught and gives null.
            if("all".equals(modelString) || "0".equals(modelString)) {
                return ModelNumber.ALL;
            } else {
                try {
                    return ModelNumber.valueOf(Integer.parseInt(modelString));
                } catch (RuntimeException e) {
                    return null;
                }
            }
        }
    }
}
