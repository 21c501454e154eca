/*
 * Provides a string-valued option that appears as a push button labelled with the option's value.
 * The options framework calls createComponent to build the button and setValueOnComponent to
 * relabel it. Clicks are passed on to listeners registered with addListener.
 */
package com.nordedex.plugins.readSequenceAloud;

import com.nordedex.geneious.publicapi.plugin.Options;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;

/**
 * Like the SliderOption in the plugin, but with a button
 */
class ButtonOption extends Options.Option<String, JButton> {
    /**
     * This list is read at click time, so listeners added after the button exists still receive
     * its events.
     */
    private List<ActionListener> listeners = new ArrayList<ActionListener>();


    public ButtonOption(String label, String title) {
        super(label, "", title);
    }


    public String parseValue(String value) {
        return value;
    }

    protected void setButtonText(JButton button, String text) {
        button.setText(text);
    }

    protected JButton createButton() {
        JButton button = new JButton((String) getValue());

        // A single relay listener per button passes each click to every registered listener, in
        // the order they were added.
        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                for (ActionListener listener : listeners) {
                    listener.actionPerformed(e);
                }
            }
        });

        return button;
    }

    public void addListener(ActionListener listener) {
        listeners.add(listener);
    }

    @Override
    protected JButton createComponent() {
        return createButton();
    }

    @Override
    protected void setValueOnComponent(JButton component, String value) {
        setButtonText((JButton) component, (String) value);
    }

    @Override
    public String getValueFromString(String string) {
        return parseValue(string);
    }
}
