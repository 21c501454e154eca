/*
 * Lays out a dialog's buttons built from Actions in a horizontal box, pushed to the right edge by
 * leading glue. There is one affirmative button, an optional cancel button and any number of extra
 * buttons. The order follows the platform: on Mac it is cancel, extras, affirmative; elsewhere it
 * is affirmative, extras, cancel. Buttons are separated by 5-pixel struts. allButtons records the
 * same order as the components added and is exposed through getAllButtons.
 */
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
 * Class for displaying the buttons on {@link com.nordedex.geneious.publicapi.components.GDialog}s
 *
 */
public class DialogButtonPanel extends GPanel {
  
    private final GButton okButton;
    private final GButton cancelButton;
    /**
     * Filled in display order by the constructor and returned directly, so any change a caller
     * makes affects this list.
     */
    private final List<GButton> allButtons = new ArrayList<GButton>();

    public DialogButtonPanel(final Action affirmativeAction, Action cancelAction, Action... extraActions) {
        // Passing -1 for both mnemonics leaves them unset, since only values of zero or more are
        // applied.
        this(affirmativeAction, -1, cancelAction, -1, extraActions);
    }

    DialogButtonPanel(final Action okLabel, final int okMnemonic, Action cancelLabel, int cancelMnemonic, Action... extraActions) {
        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));

        // Both a null affirmative action and any null extra action are rejected before any
        // component is added.
        if(okLabel == null)
            throw new IllegalArgumentException("affirmativeAction cannot be null");
        for(Action extraAction : extraActions) {
            if(extraAction == null) {
                throw new IllegalArgumentException("cannot have a null extraAction");
            }
        }

        // Leading glue takes the spare width, so the buttons sit at the right edge.
        add(Box.createHorizontalGlue());

        if (SystemUtilities.isMac()) {
            // On Mac the border adds a 15-pixel right inset; elsewhere only the 5-pixel top and
            // bottom insets are used.
            setBorder(new EmptyBorder(5, 0, 5, 15));
        } else {
            setBorder(new EmptyBorder(5,0,5,0));
        }

        okButton = createButton(okLabel);
        if (okMnemonic >= 0) {
            okButton.setMnemonic(okMnemonic);
        }

        if(cancelLabel != null) {
          cancelButton = createButton(cancelLabel);
          if(cancelMnemonic >= 0){
            cancelButton.setMnemonic(cancelMnemonic);
          }
        }else{
          // A null cancel action leaves no cancel button, so getCancelButton returns null and
          // allButtons holds only the affirmative and extra buttons.
          cancelButton = null;
        }

        GButton[] extras = new GButton[extraActions.length];
        for(int i = 0; i < extraActions.length; i++) {
            Action extraAction = extraActions[i];
            extras[i] = createButton(extraAction);
        }

        if(SystemUtilities.isMac()){
            if(cancelButton != null){
                add(cancelButton);
                allButtons.add(cancelButton);
            }
            // Example: with cancel C, extras E1 and E2, and ok O, Mac gives allButtons [C, E1, E2,
            // O], while other platforms give [O, E1, E2, C].
            allButtons.addAll(Arrays.asList(extras));
            for (GButton gButton : extras) {
                add(Box.createHorizontalStrut(5));
                add(gButton);
            }
            add(Box.createHorizontalStrut(5));
            add(okButton);
            allButtons.add(okButton);
        }else{
            add(okButton);
            allButtons.add(okButton);
            allButtons.addAll(Arrays.asList(extras));
            
            for (int i = 0; i < extras.length; i++) {
                GButton gButton = extras[i];
                add(Box.createHorizontalStrut(5));
                add(gButton);
            }


            if(cancelButton != null){
                add(Box.createHorizontalStrut(5));
                add(cancelButton);
                allButtons.add(cancelButton);
            }
        }
    }

    private GButton createButton(Action action) {
        GButton button = new GButton(action);
        // A minimum width of zero lets BoxLayout shrink the button horizontally while keeping its
        // preferred height.
        button.setMinimumSize(new Dimension(0, button.getPreferredSize().height));
        return button;
    }

    /**
     * Components added with constraints have their minimum size pinned to their preferred size.
     */
    public void add(Component comp, Object constraints) {
        comp.setMinimumSize(comp.getPreferredSize());
        super.add(comp, constraints);
    }

    public JButton getAffirmativeButton() {
        return okButton;
    }

    public JButton getCancelButton() {
        return cancelButton;
    }

    /**
     * Returns a modifiable list of all the buttons in the appropriate order for showing in the dialog
     * @return  all buttons
     */
    public List<GButton> getAllButtons() {
        return allButtons;
    }
}
