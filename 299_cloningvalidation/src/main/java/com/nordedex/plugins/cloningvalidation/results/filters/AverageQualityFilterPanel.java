/*
 * Builds the average-quality filter control: a comparator dropdown followed by either one value
 * field or a min/max pair, and turns the current entries into a quality filter on the results
 * view. createPanel wires each text field and the dropdown to onFilterChanged, so every keystroke
 * or comparator change goes through the inherited FilterPanel handling. isValid checks that the
 * visible entries parse. applyFilter builds a condition from the selected comparator and installs
 * it with setAverageQualityFilter, and clearFilter removes it by passing null. Changing the
 * comparator rebuilds valueRowPanel in place, so the row always reflects the latest selection.
 */
package com.nordedex.plugins.cloningvalidation.results.filters;

import com.nordedex.plugins.cloningvalidation.results.CloningValidationResultsPanel;
import com.nordedex.plugins.cloningvalidation.results.CloningValidationResultsView;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.util.Objects;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class AverageQualityFilterPanel extends FilterPanel {
    private JComboBox<CloningValidationResultsView.Comparator> comparatorBox;
    private JTextField valueField;
    /**
     * minField and maxField are created in createPanel but only join the row once RANGE is chosen;
     * they keep their text while hidden.
     */
    private JTextField minField;
    private JTextField maxField;
    /**
     * Row whose children are replaced by showValueField and showRangeFields; the comparator box
     * always stays first.
     */
    private JPanel valueRowPanel;

    public AverageQualityFilterPanel(CloningValidationResultsPanel resultsPanel) {
        super(resultsPanel);
    }

    @Override
    protected JPanel createPanel() {
        JLabel headingLabel = new JLabel("AVERAGE QUALITY");
        JPanel controlPanel = new JPanel();
        controlPanel.setLayout(new BoxLayout(controlPanel, BoxLayout.Y_AXIS));
        valueRowPanel = new JPanel();
        valueRowPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
        // The dropdown lists every Comparator constant. The row starts with the single value field
        // whatever is selected, and the range fields appear only after an item event with RANGE
        // selected.
        comparatorBox = new JComboBox<>(CloningValidationResultsView.Comparator.values());
        valueField = new JTextField(8);
        valueRowPanel.add(comparatorBox);
        valueRowPanel.add(valueField);
        headingLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
        valueRowPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        controlPanel.add(headingLabel);
        controlPanel.add(Box.createRigidArea(new Dimension(0, 10)));
        controlPanel.add(valueRowPanel);
        minField = new JTextField(2);
        maxField = new JTextField(2);

        // Each document listener forwards all three notification kinds to onFilterChanged, so
        // typing, deleting or attribute changes all trigger a re-check.
        minField.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                onFilterChanged();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                onFilterChanged();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                onFilterChanged();
            }
        });
        maxField.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                onFilterChanged();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                onFilterChanged();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                onFilterChanged();
            }
        });
        // JComboBox sends a DESELECTED and a SELECTED event per change, so this runs twice. Each
        // run reads the current selection rather than the event, so both runs build the same row.
        comparatorBox.addItemListener(e -> {
            if(Objects.equals(comparatorBox.getSelectedItem(), CloningValidationResultsView.Comparator.RANGE)) {
                showRangeFields();
            } else {
                showValueField();
            }
            onFilterChanged();
        });

        valueField.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                onFilterChanged();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                onFilterChanged();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                onFilterChanged();
            }
        });

        return controlPanel;
    }

    private void showValueField() {
        // removeAll detaches the range components so they are not left beside the value field.
        // updateLayout then refreshes the display.
        valueRowPanel.removeAll();
        valueRowPanel.add(comparatorBox);
        valueRowPanel.add(valueField);
        updateLayout();
    }

    private void showRangeFields() {
        valueRowPanel.removeAll();
        valueRowPanel.add(comparatorBox);
        valueRowPanel.add(minField);
        // A new label is made on each call because removeAll discards the previous one.
        JLabel joiningLabel = new JLabel("and");
        joiningLabel.setHorizontalAlignment(SwingConstants.CENTER);
        valueRowPanel.add(joiningLabel);
        valueRowPanel.add(maxField);
        updateLayout();
    }

    @Override
    protected boolean isValid() {
        // Enum constants are singletons, so == is enough to detect RANGE.
        if(comparatorBox.getSelectedItem() == CloningValidationResultsView.Comparator.RANGE) {
            try {
                // Both bounds must parse as int and min must not exceed max. For example "10" and
                // "10" is valid, "20" and "10" is not, and an empty field fails parsing. No 1 to
                // 100 limit is applied here.
                return Integer.parseInt(minField.getText()) <= Integer.parseInt(maxField.getText());
            } catch (NumberFormatException e) {
                return false;
            }
        } else {
            try {
                int quality = Integer.parseInt(valueField.getText());
                // A single value must be 1 to 100 inclusive: "0" is rejected, "100" accepted, and
                // "abc" fails parsing.
                return quality > 0 && quality <= 100;
            } catch (NumberFormatException e) {
                return false;
            }
        }
    }

    @Override
    protected void applyFilter(CloningValidationResultsView resultsView) {
        CloningValidationResultsView.Comparator selection = (CloningValidationResultsView.Comparator)comparatorBox.getSelectedItem();
        // Each case parses its field or fields without catching, so non-integer text throws
        // NumberFormatException here. It then wraps the condition in an AverageQualityFilter that
        // replaces the view's current one.
        switch(selection) {

            case GREATER_THAN:
                CloningValidationResultsView.LessThanCondition gatCondition;
                gatCondition = new CloningValidationResultsView.LessThanCondition(Integer.parseInt(valueField.getText()));
                resultsView.setAverageQualityFilter(new CloningValidationResultsView.AverageQualityFilter(gatCondition));
                break;
            case LESS_THAN:
                CloningValidationResultsView.GreaterThanCondition ltCondition;
                ltCondition = new CloningValidationResultsView.GreaterThanCondition(Integer.parseInt(valueField.getText()));
                resultsView.setAverageQualityFilter(new CloningValidationResultsView.AverageQualityFilter(ltCondition));
                break;
            case EQUALS:
                CloningValidationResultsView.EqualsCondition eqCondition;
                eqCondition = new CloningValidationResultsView.EqualsCondition(Integer.parseInt(valueField.getText()));
                resultsView.setAverageQualityFilter(new CloningValidationResultsView.AverageQualityFilter(eqCondition));
                break;
            case RANGE:
                CloningValidationResultsView.RangeCondition betweenCondition;
                // RangeCondition receives the min field value first and the max field value
                // second.
                betweenCondition = new CloningValidationResultsView.RangeCondition(Integer.parseInt(minField.getText()), Integer.parseInt(maxField.getText()));
                resultsView.setAverageQualityFilter(new CloningValidationResultsView.AverageQualityFilter(betweenCondition));
                break;
        }
    }

    @Override
    protected void clearFilter(CloningValidationResultsView resultsView) {
        // Passing null removes the average-quality filter from the view.
        resultsView.setAverageQualityFilter(null);
    }
}
