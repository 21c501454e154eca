/*
 * Wraps a GeneiousAction so it can be "semi-disabled": it stays invokable, but while semi-disabled
 * it shows semiDisabledMessage in a dialog instead of running the subclass's actionDone, and it
 * shows grayed icons. The grayed icons are computed once through ThreadUtilities.invokeNowOrLater;
 * until that runnable has run, the icons from getGrayedOutIconsOriginal stand in.
 */
package com.nordedex.geneious.plugins;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.awt.event.ActionEvent;

/**
 * An action that only allows the user to perform it if the action has been enabled
 */
public abstract class NordedexAction extends GeneiousAction {

    private boolean isSemiDisabled = false;
    private String semiDisabledMessage;
    private Icons semiDisabledIcons;
    private final Icons originalIcons;



    private String help;

    public NordedexAction(GeneiousActionOptions options) {
        super(options);
        originalIcons = IconUtilities.getGrayedOutIconsOriginal(options.getIcons());
        semiDisabledIcons = originalIcons;

        ThreadUtilities.invokeNowOrLater(new Runnable() {
            public void run() {
                //create the grayed out icons once and cache them
                semiDisabledIcons = IconUtilities.createGrayedOutIcons(originalIcons, 0.3, 0.3f);
            }
        });
    }

    public void setSemiDisabled(boolean active) {
        // Returns early when the state is unchanged, so the icons are not set again.
        if(active == isSemiDisabled) {
            return;
        }
        if(active) {
            setIcons(semiDisabledIcons);
        }
        else {
            setIcons(originalIcons);
        }
        isSemiDisabled = active;
    }

    public void setSemiDisabledMessage(String message) {
        this.semiDisabledMessage = message;
    }

    public boolean isSemiDisabled() {
        return isSemiDisabled;
    }

    public void actionPerformed(ActionEvent e) {
        if(isSemiDisabled) {
            // Passes no parent component. The message is whatever setSemiDisabledMessage last
            // stored and may be null if it was never called.
            Dialogs.showMessageDialog(semiDisabledMessage, "Unable to Perform Operation",
                    null, Dialogs.DialogIcon.INFORMATION);
        }
        else {
            // Subclasses put their real work in actionDone; it is reached only while the action is
            // not semi-disabled.
            actionDone(e);
        }
    }

    public abstract void actionDone(ActionEvent e);

    public String getHelp() {
        return help;
    }

    public void setHelp(String help) {
        this.help = help;
    }



}
