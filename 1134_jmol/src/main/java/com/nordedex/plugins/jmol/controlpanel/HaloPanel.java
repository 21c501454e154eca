/*
 * Keeps a Highlight checkbox and the viewer's selection-halo setting in sync in both directions.
 * Ticking the box runs a selectionhalos on or off script. Every executed script is scanned, and
 * either a selectionhalos command or a state load script updates the box. Two flags stop each
 * direction from echoing back into the other.
 */
package com.nordedex.plugins.jmol.controlpanel;

import com.nordedex.components.GCheckBox;
import com.nordedex.plugins.jmol.JmolScriptRunner;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

class HaloPanel extends JPanel
{
    private ActionListener listener = null;
    private final JCheckBox checkBox;

    HaloPanel(JmolScriptRunner writer)
    {
        super(new FlowLayout(FlowLayout.CENTER, 0, 0));
        setBorder(new EmptyBorder(3, 0, 0, 4));

        checkBox = new GCheckBox("Highlight", false, true);
        add(checkBox);

        setScriptWriter(writer);
    }

    /**
     * Each flag is set only around the runner call or the programmatic checkbox change, so the
     * script listener ignores the box's own script and the action listener ignores changes that
     * came from a script.
     */
    private volatile boolean isSettingFromCheckbox = false;
    private volatile boolean isSettingFromScript = false;

    private void setScriptWriter(final JmolScriptRunner writer)
    {
        if (listener != null) {
            checkBox.removeActionListener(listener);
        }
        listener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (isSettingFromScript) {
                    return;
                }
                isSettingFromCheckbox = true;
                writer.runScript("selectionhalos " + (checkBox.isSelected() ? "on" : "off"));
                isSettingFromCheckbox = false;
            }
        };
        writer.addScriptListener(new JmolScriptRunner.ScriptListener() {
            @Override
            public void scriptExecuted(String fullScript)
            {
                if (isSettingFromCheckbox) {
                    return;
                }
                // Searches the lower-cased script for the last selectionhalos command; for example
                // "select all;selectionHalos ON" yields "ON", which counts as on, while "true" is
                // matched only in lower case.
                int selectionHalosIndex = fullScript.toLowerCase().lastIndexOf(SELECTIONHALOS);
                if (selectionHalosIndex != -1) {
                    String script = fullScript.substring(selectionHalosIndex + SELECTIONHALOS.length());
                    boolean isOn = script.toLowerCase().startsWith(ON) || script.startsWith("true");
                    setSelected(isOn);
                } else if (fullScript.startsWith("# jmol state")) { //is a load script.
                    setSelected(false);
                }
            }
        });

        checkBox.addActionListener(listener);
    }

    private void setSelected(boolean on)
    {
        isSettingFromScript = true;
        checkBox.setSelected(on);
        isSettingFromScript = false;
    }

    private static final String SELECTIONHALOS = "selectionhalos ";
    private static final String ON = "on";
}
