package com.nordedex.iseek.application;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.Dialogs.DialogAction;
import com.nordedex.geneious.publicapi.components.GDialog;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.license.ChangeCounter;
import com.nordedex.iseek.license.registration.LicenseActivator;
import com.nordedex.iseek.license.registration.RegistrationTypeOptionValue;

import java.awt.Component;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import org.virion.jam.util.SimpleListener;

/**
 * Builds a set of actions to be shown on a license dialog
 */
public abstract class DialogActionsBuilder extends DialogButtons{

    private final Dialogs.DialogAction trialButton;
    private final Dialogs.DialogAction activateButton;
    private final Dialogs.DialogAction[] buttons;

    /**
     * Builds a set of Dialog Actions for the license dialog
     *
     * @param changeListener     notified when action is performed so that the dialog can be updated
     * @param allowRestricted    Whether to allow an option to continue in restricted mode, or if it should say 'Cancel'
     */
    public DialogActionsBuilder(final SimpleListener changeListener, boolean allowRestricted) {
        this(changeListener, allowRestricted, null);
    }

    /**
     * Builds a set of Dialog Actions for the license dialog
     *
     * @param changeListener     notified when action is performed so that the dialog can be updated
     * @param allowRestricted    Whether to allow an option to continue in restricted mode, or if it should say 'Cancel'
     * @param trialLaterLabel    The text shown on the 'trial later' button.  It is assumed that the accept button for
     *                           this dialog will launch the 'TrialRequestAction'
     */
    public DialogActionsBuilder(SimpleListener changeListener, boolean allowRestricted, String trialLaterLabel) {
        this.trialButton = new TrialRequestAction(changeListener);
        trialButton.setTooltip("<html>Start a free 14 day trial.<br>After your trial, you won't lose any data but " +
                " features will be " + License.restrictedName(false) + ". To continue using " + Geneious.getName() +
                " you will then need to buy a license.</html>");

        // Read once here, so the set of buttons is fixed when the builder is made, while
        // getDefaultButton reads the value again on each call.
        boolean isCounterBelowLimit = ChangeCounter.isCounterBelowLimit();
        this.activateButton = new ActivateLicenseAction(changeListener);

        if (trialLaterLabel == null || trialLaterLabel.length() == 0) {
            trialLaterLabel = "Trial Later";
        }

        // With allowRestricted false the label is always Cancel; otherwise it depends on whether a
        // trial is still on offer.
        String laterButtonLabel = allowRestricted
                ? (isCounterBelowLimit ? trialLaterLabel : "Run in " + License.restrictedName(true) + " Mode") : "Cancel";
        DialogAction laterAction = new DialogAction(laterButtonLabel) {
            @Override
            public boolean performed(GDialog dialog) {
                changeListener.objectChanged();
                return performDialogAction(dialog);
            }
        };
        laterAction.setTooltip("<html>Use the " + License.restrictedName(false) + " version of " + Geneious.getName() +
                " (not all features will be enabled).<br>The trial can be activated at any time from the Help menu.</html>");
        activateButton.setTooltip("Activate a license if you have already purchased " + Geneious.getName());

        // The trial button appears only while the counter is below its limit; activate always
        // comes first.
        buttons = isCounterBelowLimit
                ? new Dialogs.DialogAction[]{activateButton, trialButton, laterAction}
                : new Dialogs.DialogAction[]{activateButton, laterAction};
    }

    /**
     * @return the list of buttons to show on the dialog
     */
    @Override
    public Dialogs.DialogAction[] getButtons() {
        return this.buttons;
    }

    /**
     * @return the default button on the dialog
     */
    @Override
    public Dialogs.DialogAction getDefaultButton() {
        // Read again on each call, so this can name the trial button even when it was left out of
        // getButtons.
        return ChangeCounter.isCounterBelowLimit() ? trialButton : activateButton;
    }

    private class TrialRequestAction extends RegistrationAction {
        public TrialRequestAction(SimpleListener changeListener) {
            super("Request Trial", changeListener);
        }

        /**
         * Used to prevent someone running multiple web browsers to request 2 trials at once...
         */
        private AtomicBoolean requestInProgress = new AtomicBoolean(false);

        @Override
        protected String getRegistrationMessage(Component owner) {
            final String TRIAL_URL = ChangeCounter.getTrialUrl();
            // The flag is cleared on a later event-queue pass, which only blocks repeat clicks
            // made before that pass runs.
            if(!requestInProgress.get()) {
                requestInProgress.set(true);
                SystemUtilities.openUrl(toUrl(TRIAL_URL), owner);
                // dumb simple way to prevent someone running multiple web browsers to request 2 trials at once...
                ThreadUtilities.invokeLater(new Runnable() {
                    public void run() {
                        requestInProgress.set(false);
                    }
                });
            }
            return "<html><a href=\"" + TRIAL_URL + "\">Register online</a> for a trial and we'll email you a license to paste in below:</html>";
        }

        @Override
        protected List<RegistrationTypeOptionValue> getRegistrationTypes() {
            return Collections.singletonList(RegistrationTypeOptionValue.licenseKeyValue);
        }

        private URL toUrl(String s) {
            URL url = null;
            try {
                url = new URL(s);
            } catch (MalformedURLException e) {
                // The trial address is expected to be well formed; a bad one fails here as an
                // unchecked exception.
                throw new RuntimeException(e);
            }
            return url;
        }
    }

    private class ActivateLicenseAction extends RegistrationAction {
        ActivateLicenseAction(SimpleListener changeListener) {
            super("Activate a License", changeListener);
        }

        @Override
        protected String getRegistrationMessage(Component owner) {
            return null;
        }

        @Override
        protected List<RegistrationTypeOptionValue> getRegistrationTypes() {
            return RegistrationTypeOptionValue.getAllTypes(true);
        }
    }

    private abstract class RegistrationAction extends DialogAction {

        private final SimpleListener listener;

        public RegistrationAction(String actionName, SimpleListener changeListener) {
            super(actionName);
            this.listener = changeListener;
        }

        @Override
        public boolean performed(final GDialog dialog) {
            listener.objectChanged();
            // Keeps the last JComponent child of the dialog, or null if there is none.
            JComponent component = null;
            for (Component child : dialog.getComponents()) {
                if (child instanceof JComponent) {
                    component = (JComponent) child;
                }
            }
            LicenseActivator.activateLicenseAsync(component, getRegistrationMessage(dialog), getRegistrationTypes(), new LicenseActivator.RegistrationCallback() {
                @Override
                public void onResult(RegistrationTypeOptionValue.RegistrationResult result) {
                    if(result == RegistrationTypeOptionValue.RegistrationResult.DidntRegister ||
                            result == RegistrationTypeOptionValue.RegistrationResult.Canceled) {
                        // When nothing was registered or the user cancelled, the dialog stays
                        // open.
                        return;
                    }
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            // Runs on the Swing thread; the dialog closes only if
                            // performDialogAction agrees.
                            if(acceptDialog(dialog) && dialog != null) {
                                dialog.dispose();
                            }
                        }
                    });
                }
            }, null, null);
            // False keeps the dialog open while activation runs asynchronously.
            return false;
        }

        protected boolean acceptDialog(GDialog dialog) {
            return performDialogAction(dialog);
        }

        /**
         * @param dialog the dialog that shows your options.  This is the context of the paner that is displaying options.
         * @return string to be displayed to the user for online registration, or null for none
         */
        protected abstract String getRegistrationMessage(Component dialog);

        /**
         * @return the list of options for the user to registration
         */
        protected abstract List<RegistrationTypeOptionValue> getRegistrationTypes();
    }
}
