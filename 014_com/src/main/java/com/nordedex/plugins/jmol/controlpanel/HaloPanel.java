/*
 * Keeps a Highlight checkbox in step with the viewer's selection halos in both directions.
 * Clicking the box writes a "selectionhalos on" or "selectionhalos off" script. Every script
 * written through the writer is inspected, and the box is ticked or cleared to match. Two flags
 * stop each direction from echoing back into the other.
 */
package com.nordedex.plugins.jmol.controlpanel;

import com.nordedex.components.GCheckBox;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.plugins.jmol.ScriptWriter;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import org.virion.jam.util.SimpleListener;

/**
 * A checkbox panel that adds or removes 'halos' around the selected atoms.
 */
class HaloPanel extends JPanel {
    private ActionListener listener = null;
    private final JCheckBox checkBox;
    private String CHECK_BOX_LABEL = "Highlight";

    HaloPanel(ScriptWriter writer) {
        super(new FlowLayout(FlowLayout.CENTER, 0, 0));
        setBorder(new EmptyBorder(3, 0, 0, 4));
        checkBox = new GCheckBox(CHECK_BOX_LABEL, false, true);
        addLicenseListener();
        add(checkBox);
        setScriptWriter(writer);
    }

    private void addLicenseListener() {
        SimpleListener licenseListener = new SimpleListener() {
            public void objectChanged() {
                // Marks the label as pro-only and disables the box unless the pro version is
                // active; the listener is also called once at once to set the initial state.
                checkBox.setText(License.proOnlyName(CHECK_BOX_LABEL));
                checkBox.setEnabled(License.isProVersion());
            }
        };
        License.addLicenseTypeChangeListener(licenseListener);
        licenseListener.objectChanged();
    }

    /**
     * isSettingFromCheckbox is true while the box's own script is written; isSettingFromScript is
     * true while a script updates the box.
     */
    private volatile boolean isSettingFromCheckbox = false;
    private volatile boolean isSettingFromScript = false;
    private static final String SELECTIONHALOS = "selectionhalos ";
    private static final String ON = "on";

    private void setScriptWriter(final ScriptWriter writer) {
        // Removes any listener from an earlier call so one click writes one script.
        if(listener != null) {
            checkBox.removeActionListener(listener);
        }
        listener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Ignores a change made by setSelected, so syncing from a script never writes a
                // new script.
                if(isSettingFromScript) return;

                isSettingFromCheckbox = true;
                writer.write(SELECTIONHALOS + (checkBox.isSelected() ? "on" : "off"));
                isSettingFromCheckbox = false;
            }
        };
        writer.addListener(new ScriptWriter.ScriptWriteListener() {
            @Override
            public void scriptWritten(String script) {
                // Skips the script this panel just wrote, since the box already shows that state.
                if(isSettingFromCheckbox) return;

                // The last occurrence wins, matched ignoring case; for example, "selectionhalos
                // off;selectionhalos ON" leaves "ON", which lowercases to "on", so the box is
                // ticked; "off" or any other word clears it.
                int i = script.toLowerCase().lastIndexOf(SELECTIONHALOS);
                if (i != -1) {
                    script = script.substring(i + SELECTIONHALOS.length());
                    boolean selected = script.toLowerCase().startsWith(ON) || script.startsWith("true");
                    setSelected(selected);
                } else if(script.startsWith("# jmol state")) {
                    setSelected(false);
                }
            }
        });
        checkBox.addActionListener(listener);
    }

    /**
     * While the flag is set, the action listener returns without writing.
     */
    private void setSelected(boolean selected) {
        isSettingFromScript = true;
        checkBox.setSelected(selected);
        isSettingFromScript = false;
    }
}
