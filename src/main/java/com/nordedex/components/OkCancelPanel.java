package com.nordedex.components;

import com.nordedex.utilities.Utils;
import com.nordedex.utilities.Utils.Platform;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.border.EmptyBorder;

/**
 * A panel that puts OK or Cancel buttons next to an empty area, which gets all the extra
 * horizontal space
 */
public class OkCancelPanel extends GPanel
{

    public GButton okButton;
    public GButton cancelButton;
    /**
     * Holds the extra buttons, then OK, then Cancel. The Cancel entry is null when there is no
     * cancel button.
     */
    public final List allButtons = new ArrayList();

    public OkCancelPanel()
    {
        this(Dialogs.OK.label, Dialogs.CANCEL.label);
    }

    public OkCancelPanel(String okButtonLabel, String cancelButtonLabel)
    {
        this(okButtonLabel, cancelButtonLabel, new Action[0]);

    }

    /**
     * Create an OkCancel panel with custom buttons.  If you want to have no cancel button, pass in
     * cancelButtonLabel as null.
     * If you want to override the OK button's behaviour, call setOkAction
     */
    public OkCancelPanel(String okButtonLabel, String cancelButtonLabel, Action[] extraActions)
    {
        // A mnemonic of -1 means none; only values of 0 or more are applied.
        this(okButtonLabel, -1, cancelButtonLabel, -1, extraActions);
    }

    /**
     * Create an OkCancel panel with custom buttons.
     * If you want to override the OK button's behaviour, call setOkAction.  If you pass null
     * for cancelButtonLabel, you don't get a cancel button.
     * @param okButtonMnemonic key character of the mnemonic for the OK button (use KeyEvent.VK_<key> constant)
     * @param cancelButtonMnemonic key character of the mnemonic for the cancel button
     */
    public OkCancelPanel(
            String okButtonLabel,
            int okButtonMnemonic,
            String cancelButtonLabel,
            int cancelButtonMnemonic,
            Action[] extraActions)
    {
        super(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints(
                GridBagConstraints.RELATIVE,
                GridBagConstraints.RELATIVE,
                1,
                1,
                1,
                1,
                GridBagConstraints.CENTER,
                GridBagConstraints.BOTH,
                new Insets(5, 5, 5, 0),
                0,
                0);
        // This empty label has weightx 1 and takes all spare width, pushing the buttons right.
        // weightx is then reset so the buttons keep their natural width.
        add(new JLabel(), gbc);
        gbc.weightx = 0;
        if(Utils.getPlatform() == Utils.Platform.MacOS)
        {
            setBorder(new EmptyBorder(0, 0, 0, 15));            
        }

        okButton = new GButton(okButtonLabel);
        if(okButtonMnemonic >= 0)
        {
            okButton.setMnemonic(okButtonMnemonic);
        }

        if(cancelButtonLabel != null)
        {
            cancelButton = new GButton(cancelButtonLabel);
            if(cancelButtonMnemonic >= 0)
            {
                cancelButton.setMnemonic(cancelButtonMnemonic);
            }
        }
        GButton[] b = new GButton[extraActions.length];
        for(int i = 0; i < extraActions.length; i++)
        {
            Action action = extraActions[i];
            b[i] = new GButton(action);
        }
        allButtons.addAll(Arrays.asList(b));
        allButtons.add(okButton);
        allButtons.add(cancelButton);
        // On Mac the order is Cancel, extras, OK. Elsewhere it is OK, extras, Cancel. Whichever
        // button comes last gets REMAINDER to end the row.
        if (Utils.getPlatform() == Utils.Platform.MacOS)
        {
            if(cancelButton != null)
            {
                add(cancelButton, gbc);
            }
            for(GButton g : b)
            {
                add(g, gbc);
            }
            gbc.gridwidth = GridBagConstraints.REMAINDER;
            add(okButton, gbc);
        }
        else
        {
            add(okButton, gbc);
            for(int i = 0; i < b.length; i++)
            {
                if(i == b.length - 1 && cancelButton == null) // no cancel button, so the last extra button ends the row
                {
                    gbc.gridwidth = GridBagConstraints.REMAINDER;
                }
                add(b[i], gbc);
            }
            if(cancelButton != null)
            {
                gbc.gridwidth = GridBagConstraints.REMAINDER;
                add(cancelButton, gbc);

            }

        }

    }

    /**
     * Setting minimum to preferred stops buttons, and the spacer label, from shrinking below their
     * labels in a narrow panel.
     */
    @Override
    public void add(Component component, Object constraints)
    {
        component.setMinimumSize(component.getPreferredSize());
        super.add(component, constraints);
    }

    /**
     * setAction would replace the button text with the action's name, so the existing label is put
     * back afterwards.
     */
    public void setOkAction(Action action)
    {
        String currentText = okButton.getText();   // retain the label
        okButton.setAction(action);
        okButton.setText(currentText);
    }

    /**
     * Only valid when a cancel button exists; with a null cancel label, cancelButton is null here.
     */
    public void setCancelAction(Action action)
    {
        String currentText = cancelButton.getText();   // retain the label
        cancelButton.setAction(action);
        cancelButton.setText(currentText);
    }

    public JButton getOkButton()
    {
        return okButton;
    }

    public List getAllButtons()
    {
        return allButtons;
    }
}
