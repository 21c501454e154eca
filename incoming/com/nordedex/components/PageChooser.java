package com.nordedex.components;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * Lets the user pick a page number, from 1 to a maximum.
 */
public class PageChooser extends JPanel {

    private final SpinnerNumberModel model = new SpinnerNumberModel(1, 1, 1, 1);
    private final JLabel ofLabel = new JLabel("of 1");
    private final List<ActionListener> listeners = new ArrayList<ActionListener>();
    private int lastPage = 1;

    public PageChooser() {
        super(new FlowLayout(FlowLayout.LEFT, 3, 0));
        setOpaque(false);
        add(new JLabel("Page"));
        add(new JSpinner(model));
        add(ofLabel);
        model.addChangeListener(e -> fireChanged());
    }

    /**
     * @return the chosen page, counting from 1
     */
    public int getPage() {
        return model.getNumber().intValue();
    }

    /**
     * Sets the number of pages; the chosen page is reduced to it if it is larger.
     */
    public void setMaximumPage(int maximumPage) {
        int maximum = Math.max(1, maximumPage);
        ofLabel.setText("of " + maximum);
        if (getPage() > maximum) {
            model.setMaximum(maximum);
            model.setValue(maximum);
        } else {
            model.setMaximum(maximum);
        }
    }

    /**
     * The listener is told each time the chosen page changes.
     */
    public void addChangeListener(ActionListener listener) {
        listeners.add(listener);
    }

    private void fireChanged() {
        if (getPage() == lastPage) {
            return;
        }
        lastPage = getPage();
        ActionEvent event = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "page");
        for (ActionListener listener : new ArrayList<ActionListener>(listeners)) {
            listener.actionPerformed(event);
        }
    }
}
