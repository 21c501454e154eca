package com.nordedex.plugins.featureFinder;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;

import org.virion.jam.util.SimpleListener;

/**
 * Hidden option holding the ordered set of warnings; it shows as a clickable link only while
 * enabled and non-empty.
 */
class WarningOption extends Options.Option<Set<String>, JButton> {

    WarningOption() {
        super("name", "", Collections.<String>emptySet());
        updateVisibility();
        addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                updateVisibility();
            }
        });
    }

    void clearWarnings() {
        setValue(Collections.<String>emptySet());
    }

    void addWarning(String warning) {
        // A copy is made so setValue sees a new value and fires change listeners.
        Set<String> warnings = new LinkedHashSet<String>(getValue());
        // Serialised sets are split on ", ", so a comma inside a message would break the round
        // trip.
        if(warning.contains(",")) {
            throw new IllegalArgumentException("cannot put comma in message, it is used as message separator when serialised");
        }
        warnings.add(warning);
        setValue(warnings);
    }

    public Set<String> parseSerialized(String serialized) {
        // Length 2 is an empty set written as "[]"; otherwise the brackets are stripped and
        // entries split on ", ", e.g. "[a, b]" gives a and b.
        if(serialized.length() == 2) {
            return Collections.emptySet();
        }
        Set<String> ret = new LinkedHashSet<String>();
        for(String s : serialized.substring(1, serialized.length() - 1).split(", ")) {
            ret.add(s);
        }
        return ret;
    }

    protected void refreshComponent(JButton component, Set<String> value) {
        updateVisibility();
    }

    private void updateVisibility() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                setVisible(isEnabled() && !getValue().isEmpty());
            }
        };
        // Tests wait for the visibility change so its effect is visible immediately; otherwise it
        // may be queued on the event thread.
        if(TestGeneious.isRunningTest()) {
            ThreadUtilities.invokeNowOrWait(runnable);
        } else {
            ThreadUtilities.invokeNowOrLater(runnable);
        }

    }

    protected JButton createWarningButton() {
        final JButton button = new JButton(new AbstractAction("<html><font color=blue><u>Some features ignored</u></font></html>", StandardIcons.warning.getIcons().getIcon16()) {
            @Override
            public void actionPerformed(ActionEvent e) {
                showWarningDialog(false);
            }
        });
        // Keeps the link colour in step with the enabled state by swapping the colour in the HTML
        // label.
        button.addPropertyChangeListener("enabled", new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                if((Boolean)evt.getNewValue()) {
                    button.setText(button.getText().replace("color=gray", "color=blue"));
                } else {
                    button.setText(button.getText().replace("color=blue", "color=gray"));
                }
            }
        });
        button.setBorderPainted(false);
        button.setContentAreaFilled(false);
        button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        return button;
    }

    /**
     * didIgnore chooses "did" after a run and "will" when the user clicks the link beforehand.
     */
    void showWarningDialog(boolean didIgnore) {
        Dialogs.showMessageDialog("Geneious " + (didIgnore ? "did" : "will") + " not search for all features in the selected folder, because:\n" +
                "-" + StringUtilities.join("\n-", getValue()), "Some Features Ignored");
    }

    @Override
    protected JButton createComponent() {
        return createWarningButton();
    }

    @Override
    protected void setValueOnComponent(JButton component, Set<String> value) {
        refreshComponent(component, value);
    }

    @Override
    public Set<String> getValueFromString(String value) {
        return parseSerialized(value);
    }
}
