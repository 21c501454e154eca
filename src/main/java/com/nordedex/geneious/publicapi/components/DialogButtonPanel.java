package com.nordedex.geneious.publicapi.components;

import com.nordedex.geneious.publicapi.utilities.SystemUtilities;

import java.awt.Component;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.border.EmptyBorder;

/**
 * A Panel that should be used by all dialogs as the bottom panel for ok / cancel and other actions
 */
public class DialogButtonPanel extends GPanel {
    private final GButton okButton;
    private final GButton cancelButton;
    /**
     * Buttons in on-screen left-to-right order, matching the add calls below.
     */
    private final List<GButton> allButtons = new ArrayList<GButton>();

    /**
     * Constructor
     * @param affirmativeAction the Action that the affirmative button should perform when activated
     * @param cancelAction if non-null, the Action that the cancel button should perform (if null no cancel button is added)
     * @param extraActions extra actions to appear between the ok and cancel button (e.g. "Select All, Select None" dialogs)
     */
    public DialogButtonPanel(Action affirmativeAction, Action cancelAction, Action... extraActions){
        // A mnemonic of -1 means none is set.
        this(affirmativeAction, -1, cancelAction, -1, extraActions);
    }

    /**
     * Constructor
     * @param affirmativeAction the Action that the affirmative button should perform when activated
     * @param affirmativeMnemonic mnemonic of OK button as per {@link javax.swing.AbstractButton#setMnemonic(int)} or -1 if no mnemonic is to be set
     * @param cancelAction if non-null, the Action that the cancel button should perform (if null no cancel button is added)
     * @param cancelMnemonic mnemonic of Cancel button as per {@link javax.swing.AbstractButton#setMnemonic(int)} or -1 if no mnemonic is to be set
     * @param extraActions extra actions to appear between the ok and cancel button (e.g. "Select All, Select None" dialogs)
     */
    DialogButtonPanel(Action affirmativeAction, int affirmativeMnemonic, Action cancelAction, int cancelMnemonic, Action... extraActions){
        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));

        if(affirmativeAction == null) {
            throw new IllegalArgumentException("affirmativeAction cannot be null");
        }
        // Nulls are rejected before any button is built or added.
        for(Action extraAction : extraActions) {
            if(extraAction == null) {
                throw new IllegalArgumentException("cannot have a null extraAction");
            }
        }

        // Leading glue pushes all buttons to the right edge.
        add(Box.createHorizontalGlue());

        if(SystemUtilities.isMac()){
            setBorder(new EmptyBorder(5, 0, 5, 15));
        }else{
            setBorder(new EmptyBorder(5, 0, 5, 0));
        }

        okButton = createButton(affirmativeAction);
        if(affirmativeMnemonic >= 0) {
            okButton.setMnemonic(affirmativeMnemonic);            
        }

        if(cancelAction != null){
            cancelButton = createButton(cancelAction);
            if(cancelMnemonic >= 0) {
                cancelButton.setMnemonic(cancelMnemonic);
            }
        }else{
            cancelButton = null;
        }

        GButton[] extraButtons = new GButton[extraActions.length];
        for(int i = 0; i < extraActions.length; i++){
            extraButtons[i] = createButton(extraActions[i]);
        }

        // On Mac the order is cancel, extras, OK, with OK rightmost. Elsewhere it is OK, extras,
        // cancel. allButtons follows the same order.
        if(SystemUtilities.isMac()){
            if(cancelButton != null){
                add(cancelButton);
                allButtons.add(cancelButton);
            }

            allButtons.addAll(Arrays.asList(extraButtons));
            for(GButton button : extraButtons){
                add(Box.createHorizontalStrut(5));
                add(button);
            }
            add(Box.createHorizontalStrut(5));
            add(okButton);
            allButtons.add(okButton);
        }else{
            add(okButton);
            allButtons.add(okButton);

            allButtons.addAll(Arrays.asList(extraButtons));
            for(int i = 0; i < extraButtons.length; i++){
                GButton extraButton = extraButtons[i];
                add(Box.createHorizontalStrut(5));
                add(extraButton);
            }
            if(cancelButton != null){
                add(Box.createHorizontalStrut(5));
                add(cancelButton);
                allButtons.add(cancelButton);
            }
        }
    }

    private GButton createButton(Action action) {
        final GButton component = new GButton(action);
        // A minimum width of 0 lets BoxLayout shrink the width while the height stays at its
        // preferred value.
        component.setMinimumSize(new Dimension(0, component.getPreferredSize().height));
        return component;
    }

    @Override
    public void add(Component comp, Object constraints) {
        // Anything added with a constraints object is given its preferred size as its minimum, so
        // it is never squeezed.
        comp.setMinimumSize(comp.getPreferredSize());
        super.add(comp, constraints);
    }

    public JButton getAffirmativeButton() {
        return okButton;
    }

    public JButton getCancelButton() {
        // Null when no cancel action was given.
        return cancelButton;
    }

    public List<GButton> getAllButtons() {
        // Returns the live list, so callers' changes alter it.
        return allButtons;
    }
}
