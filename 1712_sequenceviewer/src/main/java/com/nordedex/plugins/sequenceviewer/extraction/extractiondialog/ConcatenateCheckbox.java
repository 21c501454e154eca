package com.nordedex.plugins.sequenceviewer.extraction.extractiondialog;

import com.nordedex.geneious.publicapi.components.GCheckBox;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.extractionoptiondata.ExtractionOptionData;

import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JRadioButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Handles extraction where the user can select many intervals, annotations or annotations with intervals
 */
public class ConcatenateCheckbox {

    /**
     * Null when concatenation does not apply to the selection type. Every method below must check
     * for this.
     */
    private final JCheckBox checkBox;
    /**
     * The method used when the box is ticked. NoConcatenation only when there is no checkbox.
     */
    ExtractionOptions.ConcatenationMethod concatenationMethod;


    /**
     * Unavailable means no checkbox exists. It differs from Off, where the box exists but is
     * unticked.
     */
    enum ConcatenationState {Unavailable, Off, On}

    /**
     * Creates the checkbox that fits the selection type, or none if concatenation does not apply.
     */
    ConcatenateCheckbox(ExtractionOptionData.AnnotationOrRegionSelectionType selectionType) {
        // Both annotation types share the "concatenateAnnotation" preference, so a choice made for
        // one is restored for the other.
        if(selectionType == ExtractionOptionData.AnnotationOrRegionSelectionType.MultiIntervalSingleAnnotation) {
            // "Each" style
            checkBox = new GCheckBox("Concatenate intervals within annotation into a single sequence", false);
            this.concatenationMethod = ExtractionOptions.ConcatenationMethod.ConcatenateEach;
            // Passes true here but false for the "concatenate" preference, so the two kinds of
            // preference use different values.
            BaseExtractionDialog.bindCheckBox("concatenateAnnotation", checkBox, true);
        } else if(selectionType == ExtractionOptionData.AnnotationOrRegionSelectionType.MultiIntervalMultiAnnotations) {
            // "Each" style
            checkBox = new GCheckBox("Concatenate intervals within each annotation into a single sequence", false);
            this.concatenationMethod = ExtractionOptions.ConcatenationMethod.ConcatenateEach;
            BaseExtractionDialog.bindCheckBox("concatenateAnnotation", checkBox, true);
        } else if(selectionType == ExtractionOptionData.AnnotationOrRegionSelectionType.SingleSequenceMultiIntervalNonAnnotation) {
            // "All" style
            checkBox = new GCheckBox("Concatenate all intervals", false);
            // Both "All" styles share the "concatenate" preference, even though their labels
            // differ.
            BaseExtractionDialog.bindCheckBox("concatenate", checkBox, false);
            this.concatenationMethod = ExtractionOptions.ConcatenationMethod.ConcatenateAll;
        } else if(selectionType == ExtractionOptionData.AnnotationOrRegionSelectionType.SingleIntervalMultiAnnotationsSingleSequence) {
            // "All" style (with a different label)
            checkBox = new GCheckBox("Concatenate all annotations", false);
            BaseExtractionDialog.bindCheckBox("concatenate", checkBox, false);
            this.concatenationMethod = ExtractionOptions.ConcatenationMethod.ConcatenateAll;
        } else {
            // All other selection types get no checkbox, so every query reports no concatenation.
            checkBox = null;
            this.concatenationMethod = ExtractionOptions.ConcatenationMethod.NoConcatenation;
        }
    }

    /**
     * Returns the state of the checkbox - if there is no checkbox - it's labelled 'Unavailable'
     * @return the state of the check box
     */
    ConcatenationState getState() {
        if(checkBox != null) {
            return checkBox.isSelected() ? ConcatenateCheckbox.ConcatenationState.On :
                    ConcatenateCheckbox.ConcatenationState.Off;
        } else {
            return ConcatenationState.Unavailable;
        }
    }

    /**
     * @return returns one of the enum values ConcatenateAll, ConcatenateEach or NoConcatenation
     */
    ExtractionOptions.ConcatenationMethod getConcatenationMethod() {
        // An unticked box gives NoConcatenation, never its stored method. Read the stored method
        // for the style instead.
        return checkBox != null && checkBox.isSelected() ? this.concatenationMethod : ExtractionOptions.ConcatenationMethod.NoConcatenation;
    }

    /**
     * Add change listener to checkbox
     * @param changeListener listener to add
     */
    void addChangeListener(ChangeListener changeListener) {
        if(checkBox != null) {
            checkBox.addChangeListener(changeListener);
        }
    }

    /**
     * Add an action listener to checkbox
     * @param actionListener the listener
     */
    void addActionListener(ActionListener actionListener) {
        if(checkBox != null) {
            checkBox.addActionListener(actionListener);
        }
    }

    /**
     * Return the checkbox for Each style or null if not Each style
     */
    JCheckBox getEachCheckBox() {
        // Lets the dialog reach the box only through the accessor for its style. The other
        // accessor returns null.
        return ExtractionOptions.ConcatenationMethod.ConcatenateEach == concatenationMethod ? checkBox : null;
    }

    JCheckBox getAllCheckBox() {
        return ExtractionOptions.ConcatenationMethod.ConcatenateAll == concatenationMethod ? checkBox : null;
    }


    /**
     * @param optionsPanel panel to add checkbox
     * @param intervalRadioButton the radio button whose selection enables or disables the checkbox
     * @param radioButtonChangeListener listener to fire when state of checkbox changes
     * @return true if added to panel
     */
    boolean addToPanel(final OptionsPanel optionsPanel, final JRadioButton intervalRadioButton, final ChangeListener radioButtonChangeListener) {
        // With no checkbox nothing is added, no listener is attached or fired, and false is
        // returned.
        if(checkBox != null) {
            optionsPanel.addSpanningComponent(checkBox);
            // Without a radio button the box stays enabled all the time.
            if(intervalRadioButton != null) {
                ChangeListener enabledHandler = new ChangeListener() {
                    @Override
                    public void stateChanged(ChangeEvent event) {
                        // The box is usable only while the interval radio button is selected.
                        checkBox.setEnabled(intervalRadioButton.isSelected());
                        // Passes a null event, so the listener must not depend on the event
                        // argument.
                        radioButtonChangeListener.stateChanged(null);
                    }
                };
                intervalRadioButton.addChangeListener(enabledHandler);
                // Run once so the enabled state matches the radio button before any change occurs.
                enabledHandler.stateChanged(null);
            }
            checkBox.addChangeListener(radioButtonChangeListener);
            // Fires once after wiring so the listener sees the initial checkbox state.
            radioButtonChangeListener.stateChanged(null);
            return true;
        } else {
            return false;
        }
    }
}
