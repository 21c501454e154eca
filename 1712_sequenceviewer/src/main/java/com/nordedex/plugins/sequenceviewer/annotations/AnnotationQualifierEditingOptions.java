/*
 * Builds the dialog options for editing one annotation qualifier: a name field, hidden when
 * editing the annotation name itself, and a value field. The value can come from typed text or
 * from copiedValue, which is filled from an existing source reference or from CopyValueFromOptions
 * and is shown only as a watermark. getQualifierValue returns the typed text and falls back to
 * copiedValue when the field is empty. A value field that starts as a single line grows to eight
 * rows once its text becomes long or multiline.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.geneious.publicapi.components.GTextArea;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.plugins.sequenceviewer.SequenceViewerModel;
import com.nordedex.plugins.sequenceviewer.editing.QualifierSource;

import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.virion.jam.util.SimpleListener;

/**
 * Options for editing an annotation qualifier.
 *
 */
class AnnotationQualifierEditingOptions extends Options {

    private final StringOption nameOption;
    private final MultipleLineStringOption valueOption;

    /**
     * Holds the value chosen by copying, not typed; the empty string means nothing is copied.
     */
    private String copiedValue = "";

    public AnnotationQualifierEditingOptions(SequenceViewerModel manager, String name, String value, boolean isAnnotationName, boolean isForProperties, QualifierSource.AnnotationProperties properties) {

        beginAlignHorizontally();
        String nameLabel = "Name:";
        String valueLabel = " Value:";
        nameOption = addStringOption("name", nameLabel, name);
        endAlignHorizontally();
        nameOption.setFillHorizontalSpace(true);
        nameOption.setVisible(!isAnnotationName);

        final int rows = 8;
        beginAlignHorizontally();
        // A value that QualifierSource can display as a source reference is moved into copiedValue
        // and the field is blanked, so the reference shows only as the watermark.
        if (isForProperties && QualifierSource.getDisplayText(value) != null) {
            copiedValue = value;
            value = "";
        }
        // For example, a 51-character value or one with a newline opens at eight rows; a
        // 50-character single-line value opens at one row.
        boolean isMultiline = isLongOrMultiline(value);

        valueOption = addMultipleLineStringOption("value", valueLabel, value, isMultiline ? rows : 1, true);
        valueOption.setFillHorizontalSpace(true);

        updateWatermark();
        if(!isMultiline) {
            // The listener is added only for a field that starts at one row. Any edit drops
            // copiedValue, because typed text now takes precedence.
            valueOption.addChangeListener(new SimpleListener() {
                boolean handled = false;
                @Override
                public void objectChanged() {
                    copiedValue = "";
                    valueOption.setWatermark("", true);
                    // handled makes the field grow only once, on the first change that makes the
                    // text long or multiline.
                    if(!handled && isLongOrMultiline(valueOption.getValue())) {
                        handled = true;
                        JScrollPane valueField = (JScrollPane)valueOption.getComponent();
                        GTextArea textArea = (GTextArea)valueField.getViewport().getComponent(0);
                        textArea.setRows(rows);
                        // This is the extra height the eight-row field needs. The window is grown
                        // by that amount so the dialog does not squeeze the other rows.
                        int increaseIfRequired = valueField.getPreferredSize().height - valueField.getSize().height;
                        valueField.setMinimumSize(valueField.getPreferredSize());
                        if(increaseIfRequired > 0) {
                            Window containingWindow = ((Window)textArea.getTopLevelAncestor());
                            containingWindow.setSize(containingWindow.getWidth(), containingWindow.getHeight() + increaseIfRequired);
                        }
                    }
                }
            });
        }

        if (isForProperties) {
            ButtonOption variablesButton = addButtonOption("variablesButton", "", "", StandardIcons.duplicate.getIcons().getIcon16(), 2);
            variablesButton.setDescription("Show advanced options for copying annotation property value(s) from other locations");
            variablesButton.addActionListener(e -> {
                String variablesValue = CopyValueFromOptions.chooseValue(manager, getQualifierValue(), isAnnotationName, properties);
                if (variablesValue != null) {
                    // The field is cleared before copiedValue is assigned. If clearing fires the
                    // change listener, its reset of copiedValue is then overwritten.
                    valueOption.setValue("");
                    copiedValue = variablesValue;
                    updateWatermark();
                }
            });
        }

        endAlignHorizontally();

        setHideRestoreDefaultsButton(true);
    }

    /**
     * Updates the watermark with the {@link #copiedValue}
     */
    private void updateWatermark() {
        // getDisplayText gives null when copiedValue is not a recognised source reference, and the
        // watermark is then cleared.
        String displayText = QualifierSource.getDisplayText(copiedValue);
        if (displayText != null) {
            valueOption.setWatermark(displayText, true);
        } else {
            valueOption.setWatermark("", true);
        }
    }

    private static boolean isLongOrMultiline(String value) {
        return value.length() > 50 || value.contains("\n");
    }

    @Override
    protected JPanel createPanel() {
        JScrollPane valueField = (JScrollPane)valueOption.getComponent();
        valueField.setMinimumSize(valueField.getPreferredSize());
        GTextArea textArea = (GTextArea)valueField.getViewport().getComponent(0);
        // Plain Enter is unbound in the text area, and Shift+Enter, acting on key release, inserts
        // a line break instead.
        textArea.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, false), "none");
        textArea.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, InputEvent.SHIFT_DOWN_MASK, true), "insert-break");

        // Focus goes to the value field only when the name is already filled in. The request is
        // deferred until the panel has been shown.
        if(valueOption.isEnabled() && !nameOption.getValue().isEmpty()) {
            SwingUtilities.invokeLater(textArea::requestFocus);
        }
        return super.createPanel();
    }

    public String getQualifierName() {
        return nameOption.getValue();
    }

    public String getQualifierValue() {
        // An empty field falls back to copiedValue, which may itself be empty.
        if (valueOption.getValue().isEmpty()) {
            return copiedValue;
        }
        return valueOption.getValue();
    }

}
