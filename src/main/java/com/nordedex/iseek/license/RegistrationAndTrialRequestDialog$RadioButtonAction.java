/*
 * Pairs a radio button, created with the given label text, with the listener that the dialog runs
 * when that button is selected and OK is pressed.
 */
package com.nordedex.iseek.license;

import javax.swing.JRadioButton;

import org.virion.jam.util.SimpleListener;

/**
* represents GUI actions triggered by radio buttons
*/
public class RegistrationAndTrialRequestDialog$RadioButtonAction {
    public final JRadioButton button;
    public final SimpleListener listener;

    public RegistrationAndTrialRequestDialog$RadioButtonAction(String text, SimpleListener listener) {
        button = new JRadioButton(text);
        this.listener = listener;
    }
}
