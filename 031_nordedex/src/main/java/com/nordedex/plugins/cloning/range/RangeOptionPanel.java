/*
 * Shows a Range as two integer spinners, one for the minimum and one for the maximum, with caption
 * labels laid out in one row or, in compact mode for large ranges, in a two-row grid. Both
 * spinners are built before any label, because each label takes its height from the minimum
 * spinner. Callers hear about edits through addChangeListener. Non-circular ranges also get
 * listeners that keep the minimum no greater than the maximum.
 */
package com.nordedex.plugins.cloning.range;

import com.nordedex.components.ModifiedSpinnerNumberModel;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Panel to display and edit a {@link Range}.<br>
 * The layout is as follows:
 * <br>&nbsp; textBefore &nbsp; [minimum] &nbsp; textBetween &nbsp; [maximum] &nbsp; textAfter
 * <br>or, if the panel is displayed in the compact format, on two lines
 * <br>&nbsp; textBefore &nbsp; [minimum]
 * <br>&nbsp; textBetween &nbsp; [maximum] &nbsp; textAfter
 */
class RangeOptionPanel extends JPanel {
    private final JSpinner minSpinner;
    private final JSpinner maxSpinner;

    RangeOptionPanel(String textBefore, String textBetween, String textAfter,
                     Range wholeRange, Range range, boolean isCircular, boolean isCompact) {
        // set default values
        minSpinner = getSpinner(wholeRange.getMinimum(), wholeRange);
        minSpinner.setValue(range.getMinimum());

        maxSpinner = getSpinner(wholeRange.getMaximum(), wholeRange);
        maxSpinner.setValue(range.getMaximum());

        // construct panel
        setFlowLayout();

        // Two lines are used only when compact mode is requested and the upper limit is at least
        // 10000. A whole range ending at 9999 stays on one line even in compact mode.
        boolean needsSpace = wholeRange.getMaximum() >= 10000;
        if (isCompact &&
                needsSpace) { // auto-layout in compact mode
            layOutComponentOnTwoLines(textBefore, textBetween, textAfter);
        } else {
            layOutComponentOnOneLine(textBefore, textBetween, textAfter);
        }

        // add stay-in-range listeners after initialization, so that the maximum value is not overwritten
        if (!isCircular) {
            // Circular ranges get no such listeners, so their minimum may end up above their
            // maximum.
            addStayInRangeListeners();
        }
    }

    private boolean empty(String text) {
        return "".equals(text);
    }

    private JLabel label(String text) {
        JLabel label = new JLabel(text);
        label.setPreferredSize(new Dimension(label.getPreferredSize().width, minSpinner.getPreferredSize().height));
        return label;
    }

    private JPanel getPanel(Component firstComponent, Component secondComponent) {
        JPanel panel = new JPanel(new GridLayout(2, 1));
        panel.add(firstComponent);
        panel.add(secondComponent);
        return panel;
    }

    private void layOutComponentOnTwoLines(String textBefore, String textBetween, String textAfter) {
        add(getPanel(label(textBefore), label(textBetween)));
        add(getPanel(minSpinner, maxSpinner));
        add(getPanel(label(""), label(textAfter)));
    }

    private void setFlowLayout() {
        setLayout(new BoxLayout(this, BoxLayout.LINE_AXIS));
    }

    private void layOutComponentOnOneLine(String textBefore, String textBetween, String textAfter) {
        if(!empty(textBefore)) {
            add(label(textBefore));
        }
        add(minSpinner);
        add(label(textBetween));
        add(maxSpinner);
        if(!empty(textAfter)) {
            add(label(textAfter));
        }
    }

    /**
     * The listener also fires for changes made by the stay-in-range listeners, so an edit that
     * drags the other spinner along notifies it twice.
     */
    void addChangeListener(ChangeListener listener) {
        minSpinner.addChangeListener(listener);
        maxSpinner.addChangeListener(listener);
    }

    /**
     * Each listener drags the other spinner along rather than rejecting the edit. For example,
     * raising the minimum to 12 while the maximum is 10 sets the maximum to 12.
     */
    private void addStayInRangeListeners() {
        minSpinner.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                int min = (Integer) minSpinner.getValue();
                if (min > (Integer) maxSpinner.getValue()) {
                    maxSpinner.setValue(min);
                }
            }
        });
        maxSpinner.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                int max = (Integer) maxSpinner.getValue();
                if (max < (Integer) minSpinner.getValue()) {
                    minSpinner.setValue(max);
                }
            }
        });
    }

    /**
     * Width is measured while the model's upper bound is ten times the whole-range maximum, then
     * fixed at five sixths of that width. The bound is computed in long and capped at
     * Integer.MAX_VALUE, so a maximum of 300,000,000 cannot overflow. The model is then replaced
     * by one bounded only by Integer.MAX_VALUE, and the fixed preferred size keeps the narrower
     * width.
     */
    private static JSpinner getSpinner(int min, Range wholeRange) {
        int restrictedMax = (int) Math.min(Integer.MAX_VALUE, wholeRange.getMaximum() * 10L);
        ModifiedSpinnerNumberModel model = new ModifiedSpinnerNumberModel(min, wholeRange.getMinimum(), restrictedMax, 1);
        JSpinner spinner = new JSpinner(model);
        Dimension preferredSize = spinner.getPreferredSize();
        spinner.setPreferredSize(new Dimension(preferredSize.width * 5 / 6, preferredSize.height));
        spinner.setModel(new ModifiedSpinnerNumberModel(min, wholeRange.getMinimum(), Integer.MAX_VALUE, 1));
        spinner.setFont(new JLabel().getFont());
        return spinner;
    }

    public Range getRange() {
        return new Range((Integer) minSpinner.getValue(), (Integer) maxSpinner.getValue());
    }

    /**
     * Runs with the stay-in-range listeners active, and the minimum is set first. Going from 1–10
     * to 20–30 first pushes the maximum to 20, then the next call sets it to 30.
     */
    void setRange(Range range) {
        minSpinner.setValue(range.getMinimum());
        maxSpinner.setValue(range.getMaximum());
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Forwarded by hand because disabling a JPanel does not disable its children.
        super.setEnabled(enabled);
        minSpinner.setEnabled(enabled);
        maxSpinner.setEnabled(enabled);
    }
}
