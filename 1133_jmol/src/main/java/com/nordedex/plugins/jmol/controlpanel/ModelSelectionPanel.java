/*
 * Panel with a combo box listing an All entry followed by one entry per model serial number. It
 * builds the select expression and the model script for the chosen model. It tracks scripts sent
 * through the writer and moves the combo to any model or frame they name. A single change listener
 * is notified only when the chosen item really changes, and notifications are held back while the
 * list is being refilled.
 */
package com.nordedex.plugins.jmol.controlpanel;

import com.nordedex.geneious.publicapi.components.GComboBox;
import com.nordedex.plugins.jmol.ScriptWriter;
import com.nordedex.plugins.jmol.controlpanel.structuretree.ModelNode;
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
    /**
     * Null until setModelSerialNumbers is first called, so getCurrentModel and
     * hasMoreThanOneModelSerialNumber need that call first.
     */
    private List<Integer> values;
    private ItemListener listener;

    ModelSelectionPanel(ScriptWriter writer) {
        setLayout(new BorderLayout());
        JPanel modelSelectPanel = new JPanel();
        modelSelectPanel.add(new JLabel("Model:"));
        models = new GComboBox();
        models.setPrototypeDisplayValue("xxxxx");
        modelSelectPanel.add(models);
        add(modelSelectPanel, BorderLayout.NORTH);
        add(new JSeparator(), BorderLayout.CENTER);
        // Moving the combo here fires its item listener, so a model command sent from elsewhere
        // also notifies the change listener.
        writer.addListener(new ScriptWriter.ScriptListener() {
            public void scriptChanged(String script) {
                ModelNode model = ModelPrefix.findModel(script);
                if(model != null && !model.equals(models.getSelectedItem())) {
                    models.setSelectedItem(model);
                }
            }
        });
    }

    /**
     * True only while the combo is being refilled, so the item events fired by removeAllItems and
     * addItem are ignored.
     */
    private boolean settingModelSerialNumbers = false;

    void setModelSerialNumbers(List<Integer> values) {
        settingModelSerialNumbers = true;
        models.removeAllItems();
        models.addItem(ModelNode.ALL);
        if(!values.isEmpty()) {
            for(Integer value : values) {
                models.addItem(ModelNode.of(value));
            }
            // Index 1 is the first real model, with All at index 0; for values 1 and 2 the items
            // are All, 1, 2 and the first model is chosen. With no values only All is present and
            // remains selected.
            models.setSelectedIndex(1);
        }
        this.values = values;
        settingModelSerialNumbers = false;
        if(listener != null) {
            // Fired once by hand with a null event after the refill, so the listener still sees
            // the new selection, subject to its repeat check.
            listener.itemStateChanged(null);
        }
    }

    ModelNode getCurrentModel() {
        // With no serial numbers this answers model 1, even though the combo shows All.
        return values.isEmpty() ? ModelNode.of(1) : (ModelNode) models.getSelectedItem();
    }

    boolean hasMoreThanOneModelSerialNumber() {
        return values.size() > 1;
    }

    String getModelScript() {
        // Pairs a Model command for the chosen item with a select command limited to that model.
        return "Model " + models.getSelectedItem() + "\n" +
                "select " + getModelExpression() + "\n";
    }

    public String getModelExpression() {
        if(models.getSelectedItem() == ModelNode.ALL) {
            return "all";
        }
        return "*/" + models.getSelectedItem();
    }

    /**
     * Last item the listener saw, compared by identity, so an equal but distinct node counts as a
     * change.
     */
    private Object modelLastTimeListenerFired = null;
    void setModelChangeListener(final SimpleListener listener) {
        if (this.listener != null) {
            // Only one item listener is kept; installing a new one removes the previous one.
            models.removeItemListener(this.listener);
        }
        this.listener = new ItemListener() {
            public void itemStateChanged(ItemEvent itemEvent) {
                if (settingModelSerialNumbers) {
                    return;
                }
                Utils.a();
                Object selected = models.getSelectedItem();
                // only notify when the selected model actually differs from the last notified one
                if (modelLastTimeListenerFired != selected && models.getItemCount() > 0) {
                    listener.objectChanged();
                }
                // Recorded on every event, including the ones that did not notify.
                modelLastTimeListenerFired = models.getSelectedItem();
            }
        };
        models.addItemListener(this.listener);
    }

    /**
     * Finds a model or frame command in script text and turns its argument into a ModelNode. The
     * "model " prefix is tried before "frame ", and matching is case-sensitive.
     */
    private static class ModelPrefix {
        private static final ModelPrefix[] PREFIXES = new ModelPrefix[] {
                new ModelPrefix("model "), new ModelPrefix("frame ")
        };

        private final String prefix;

        ModelPrefix(String prefix) {
            this.prefix = prefix;
        }

        static ModelNode findModel(String text) {
            for(ModelPrefix prefix : PREFIXES) {
                ModelNode model = prefix.findInText(text);
                if(model != null) {
                    return model;
                }
            }
            return null;
        }

        /**
         * Looks first for the prefix after a newline, then after a semicolon, and last at the very
         * start of the text; only the first match of the first form found is used. For "select
         * all;frame 3\n", ";frame " matches at 10, so parsing starts at 17 and stops at the
         * newline at 18, giving "3".
         */
        private ModelNode findInText(String text) {
            for(String prefixToTry : new String[]{
                    "\n" + prefix,
                    ";" + prefix
                }) {
                int position = text.indexOf(prefixToTry);
                if(position != -1) {
                    return parseAt(text, position + prefixToTry.length());
                }
            }
            return text.startsWith(prefix) ? parseAt(text, prefix.length()) : null;
        }

        private static ModelNode parseAt(String text, int postPrefix) {
            return toModel(text.substring(postPrefix, endOfToken(text, postPrefix)));
        }

        /**
         * Returns the nearer of the next semicolon and the next newline at or after start, or the
         * text length when neither follows.
         */
        private static int endOfToken(String text, int start) {
            int indexOfNewline = text.indexOf(";", start);
            int indexOfSemicolon = text.indexOf("\n", start);
            if(indexOfNewline == -1) {
                return indexOfSemicolon == -1 ? text.length() : indexOfSemicolon;
            }
            if(indexOfSemicolon == -1) {
                return indexOfNewline;
            }
            return Math.min(indexOfNewline, indexOfSemicolon);
        }

        /**
         * "all" and "0" both mean every model, and any token that is not an integer gives null, so
         * no model change is applied.
         */
        private static ModelNode toModel(String value) {
            if("all".equals(value) || "0".equals(value)) {
                return ModelNode.ALL;
            }
            try {
                return ModelNode.of(Integer.parseInt(value));
            } catch (RuntimeException e) {
                return null;
            }
        }
    }
}
