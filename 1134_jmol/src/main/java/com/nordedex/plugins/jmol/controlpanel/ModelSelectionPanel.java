/*
 * Offers a model chooser listing All followed by one entry per model serial number, and turns the
 * current choice into a Model and select script. It also watches executed scripts for model or
 * frame commands and moves the chooser to match. A flag suppresses item events while the list is
 * rebuilt, and the change listener is then called once directly. The listener forwards a change
 * only when the selected object differs from the one it last saw.
 */
package com.nordedex.plugins.jmol.controlpanel;

import com.nordedex.geneious.publicapi.components.GComboBox;
import com.nordedex.plugins.jmol.JmolScriptRunner;
import com.nordedex.plugins.jmol.controlpanel.structuretree.ModelId;
import com.nordedex.utilities.ThreadUtilities;

import java.awt.BorderLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;

import org.virion.jam.util.SimpleListener;

class ModelSelectionPanel extends JPanel
{
    private final JComboBox models;
    private List<Integer> values;
    private ItemListener listener;

    ModelSelectionPanel(JmolScriptRunner writer)
    {
        setLayout(new BorderLayout());

        JPanel modelPanel = new JPanel();
        modelPanel.add(new JLabel("Model:"));
        models = new GComboBox();
        models.setPrototypeDisplayValue("xxxxx");
        modelPanel.add(models);

        add(modelPanel, BorderLayout.NORTH);
        add(new JSeparator(), BorderLayout.CENTER);

        writer.addScriptListener(new JmolScriptRunner.ScriptListener()
        {
            @Override
            public void scriptExecuted(String fullScript)
            {
                ModelId model = ModelPrefix.parse(fullScript);
                // Only moves the chooser when the script names a model other than the one
                // currently selected.
                if (model != null && !model.equals(models.getSelectedItem())) {
                    models.setSelectedItem(model);
                }
            }
        });
    }

    /**
     * True while the list is rebuilt, so the item listener ignores the events that removeAllItems
     * and addItem raise.
     */
    private boolean settingModelSerialNumbers = false;

    void setModelSerialNumbers(List<Integer> values)
    {
        settingModelSerialNumbers = true;
        models.removeAllItems();
        models.addItem(ModelId.ALL);
        if (!values.isEmpty()) {
            for (Integer value : values) {
                models.addItem(ModelId.of(value));
            }
            // Index 1 is the first serial number because index 0 holds All; an empty list leaves
            // All as the only entry.
            models.setSelectedIndex(1);
        }
        this.values = values;
        settingModelSerialNumbers = false;
        // Events were suppressed during the rebuild, so the listener is invoked once directly with
        // a null event to report the new selection.
        if (listener != null) {
            listener.itemStateChanged(null);
        }
    }

    /**
     * Requires setModelSerialNumbers to have run; with no serial numbers it reports model 1 rather
     * than the All entry the chooser shows.
     */
    ModelId getCurrentModel()
    {
        return values.isEmpty() ? ModelId.of(1) : (ModelId) models.getSelectedItem();
    }

    boolean hasMoreThanOneModelSerialNumber() {
        return values.size() > 1;
    }

    String getModelScript() {
        return "Model " + models.getSelectedItem() + "\n" + "select " + getModelExpression() + "\n";
    }

    public String getModelExpression()
    {
        if (models.getSelectedItem() == ModelId.ALL) {
            return "all";
        } else {
            return "*/" + models.getSelectedItem();
        }
    }

    private Object modelLastTimeListenerFired = null;

    void setModelChangeListener(final SimpleListener modelChangeListener)
    {
        if (listener != null) {
            models.removeItemListener(listener);
        }
        listener = new ItemListener()
        {
            @Override
            public void itemStateChanged(ItemEvent e)
            {
                if (settingModelSerialNumbers) {
                    return;
                }

                ThreadUtilities.assertIsEventThread();

                // Forwards only if the selected object differs by identity from the last call's
                // and the list isn't empty; the last-seen item is updated on every call that gets
                // past the rebuild check.
                Object selectedItem = models.getSelectedItem();
                if (modelLastTimeListenerFired != selectedItem && models.getItemCount() > 0) {
                    modelChangeListener.objectChanged();
                }
                modelLastTimeListenerFired = models.getSelectedItem();
            }
        };
        models.addItemListener(listener);
    }

    /**
     * Finds the model a script switches to, from a "model " or "frame " command.
     */
    private static class ModelPrefix
    {
        private static final ModelPrefix[] PREFIXES = new ModelPrefix[] {
                new ModelPrefix("model "),
                new ModelPrefix("frame ")};
        private final String keyword;

        ModelPrefix(String keyword) {
            this.keyword = keyword;
        }

        /**
         * Tries "model " before "frame ", so when both appear and the model value parses, the
         * model command wins; otherwise the frame command is used.
         */
        static ModelId parse(String fullScript) {
            for (ModelPrefix prefix : PREFIXES) {
                ModelId model = prefix.findModel(fullScript);
                if (model != null) {
                    return model;
                }
            }
            return null;
        }

        private ModelId findModel(String fullScript)
        {
            // Matching is case-sensitive, and the keyword must follow a newline or semicolon or
            // open the script; a newline match is checked before a semicolon match. For "select
            // all;frame 3;spin on" the value is "3".
            String[] prefixes = new String[] {"\n" + keyword, ";" + keyword};
            for (String prefix : prefixes) {
                int lastIndexOf = fullScript.indexOf(prefix);
                if (lastIndexOf != -1) {
                    return parseModelAt(fullScript, lastIndexOf + prefix.length());
                }
            }
            if (fullScript.startsWith(keyword)) {
                return parseModelAt(fullScript, keyword.length());
            }
            return null;
        }

        private static ModelId parseModelAt(String fullScript, int start)
        {
            return toModel(fullScript.substring(start, findValueEnd(fullScript, start)));
        }

        /**
         * The value ends at the earlier of the next ';' or newline, or at the end of the script if
         * neither follows.
         */
        private static int findValueEnd(String fullScript, int afterIndexOf)
        {
            int indexOf = fullScript.indexOf(";", afterIndexOf);
            int indexOf1 = fullScript.indexOf("\n", afterIndexOf);
            if (indexOf == -1) {
                if (indexOf1 == -1) {
                    return fullScript.length();
                } else {
                    return indexOf1;
                }
            } else if (indexOf1 == -1) {
                return indexOf;
            } else {
                return Math.min(indexOf, indexOf1);
            }
        }

        /**
         * Both "all" and "0" mean every model; a value Integer.parseInt rejects, such as "2.1" or
         * one with a leading space, gives null.
         */
        private static ModelId toModel(String modelValue)
        {
            if ("all".equals(modelValue) || "0".equals(modelValue)) {
                return ModelId.ALL;
            }
            try {
                return ModelId.of(Integer.parseInt(modelValue));
            } catch (RuntimeException e) {
                return null;
            }
        }
    }
}
