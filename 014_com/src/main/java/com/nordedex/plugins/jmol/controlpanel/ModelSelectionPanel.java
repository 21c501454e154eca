/*
 * Lets the user pick which model of a multi-model structure to show, using a spinner over the
 * document's model serial numbers. User changes are reported through the SimpleListener installed
 * by setModelChangeListener. Scripts written elsewhere that contain a lowercase "model N" move the
 * spinner instead. The settingFromScript flag stops those moves from being reported back. The
 * label and spinner are gated on the pro licence.
 */
package com.nordedex.plugins.jmol.controlpanel;

import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.plugins.jmol.ScriptWriter;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSpinner;
import javax.swing.SpinnerListModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.virion.jam.util.SimpleListener;

/**
 * A panel that allows the user to select which model in a multi-model PDB to display.
 */
class ModelSelectionPanel extends JPanel {
    private final JSpinner spinner;
    private List<Integer> values;
    private ChangeListener listener;
    private volatile boolean settingFromScript;

    ModelSelectionPanel(ScriptWriter writer) {
        super(new BorderLayout());

        JPanel topPanel = new JPanel();
        String labelText = "Model:";
        JLabel label = new JLabel(labelText);
        topPanel.add(label);
        spinner = new JSpinner();
        // Fixes the width at 50 pixels and keeps the spinner's own preferred height.
        spinner.setPreferredSize(new Dimension(50, spinner.getPreferredSize().height));
        addLicenseListener(labelText, label);
        topPanel.add(spinner);

        add(topPanel, BorderLayout.NORTH);
        add(new JSeparator(), BorderLayout.CENTER);

        //set spinner value when the model changes in a script external to this panel
        writer.addListener(new ScriptWriter.ScriptWriteListener() {
            @Override
            public void scriptWritten(String script) {
                // Every script written through the writer is parsed; -1 means no model number was
                // found.
                int modelNumber = ModelNumberParser.parseModelNumber(script);
                if(modelNumber != -1) {
                    // The flag makes the change listener skip the callback, so a spinner moved by
                    // a script does not write another model script.
                    settingFromScript = true;
                    spinner.setValue(modelNumber);
                    settingFromScript = false;
                }
            }
        });
    }

    private void addLicenseListener(final String labelText, final JLabel label) {
        SimpleListener licenseListener = new SimpleListener() {
            public void objectChanged() {
                label.setText(License.proOnlyName(labelText));
                spinner.setEnabled(License.isProVersion());
            }
        };
        License.addLicenseTypeChangeListener(licenseListener);
        // Called once at once so the label and enabled state are right before any licence change.
        licenseListener.objectChanged();
    }

    void setModelSerialNumbers(List<Integer> values) {
        // An empty list leaves the spinner's model as it was; values is still stored, so
        // getCurrentModel then returns 1.
        if(!values.isEmpty()) {
            spinner.setModel(new SpinnerListModel(values));
        }
        this.values = values;
    }

    int getCurrentModel() {
        // Requires setModelSerialNumbers to have been called first, since values starts null; with
        // an empty list the model is 1.
        return values.isEmpty() ? 1 : (Integer)spinner.getValue();
    }

    boolean hasMoreThanOneModelSerialNumber() {
        return values.size() > 1;
    }

    String getModelScript() {
        // For example, current model 3 gives "Model 3\n".
        return "Model " + getCurrentModel() + "\n";
    }

    void setModelChangeListener(final SimpleListener modelChangeListener) {
        // Each call replaces the previous listener, so at most one callback is attached.
        if(listener != null) {
            spinner.removeChangeListener(listener);
        }

        listener = new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                if(!settingFromScript) {
                    modelChangeListener.objectChanged();
                }
            }
        };
        spinner.addChangeListener(listener);
    }

    private static class ModelNumberParser {
        static int parseModelNumber(String script) {
            // Patterns are tried in order: "\nmodel ", then ";model ", then a leading "model ".
            // Only the first match is parsed, and matching is case-sensitive, so the "Model "
            // script from getModelScript is not picked up. Example: "select all;model 2;spin"
            // matches ";model " and leaves "2;spin".
            for (String modelString : new String[]{"\nmodel ", ";model "}) {
                int i = script.indexOf(modelString);
                if (i != -1) {
                    return parseModelNumberAt(script, modelString, i);
                }
            }
            if(script.startsWith("model ")) {
                return parseModelNumberAt(script, "model ", 0);
            }
            return -1;
        }

        private static int parseModelNumberAt(String script, String modelString, int i) {
            script = script.substring(i + modelString.length());
            return parseIntOrMinusOne(script, findArgumentEnd(script));
        }

        /**
         * The argument ends at the first ';' or newline, whichever comes earlier, or at the end of
         * the string; for "2;spin" that is 1, giving "2".
         */
        private static int findArgumentEnd(String script) {
            int semicolonLoc = script.indexOf(";");
            int newLineLoc = script.indexOf("\n");
            if(semicolonLoc == -1) {
                if(newLineLoc == -1) {
                    return script.length();
                } else {
                    return newLineLoc;
                }
            } else {
                if(newLineLoc == -1) {
                    return semicolonLoc;
                } else {
                    return Math.min(semicolonLoc, newLineLoc);
                }
            }
        }

        private static int parseIntOrMinusOne(String modelString, int end) {
            try {
                // Anything that is not a plain integer, such as "all" or "2 " with a trailing
                // space, gives -1.
                return Integer.parseInt(modelString.substring(0, end));
            } catch(NumberFormatException e) {
                return -1;
            }
        }
    }
}
