/*
 * Registers by logging in to an online account through a separately installed document operation.
 * It first blocks until service initialization finishes, then looks up the login operation by
 * class name and runs it with no documents. A missing operation, a cancellation and other failures
 * each map to their own result.
 */
package com.nordedex.iseek.license.registration;

import com.nordedex.components.DelayDialog;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.ServiceUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.license.LicensingMethod;

import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.List;

import jebl.util.ProgressListener;

public class GeneiousAccountRegistrationValue extends RegistrationTypeOptionValue{

    /**
     * The value name under which this type is stored and selected.
     */
    private static final String cloudTypeName = "cloud";
    private static final String loginStringKey = "GENEIOUS_ACCOUNT_LOGIN_STRING";
    private static final String loginLabel = "Log in to Geneious Account";
    private static final String loginDescriptionKey = "GENEIOUS_ACCOUNT_LOGIN_DESCRIPTION";
    private static final String loginDescription = "Select this option if you have a Geneious Account";

    /**
     * Both the label and the description can be overridden by an optional property, with the
     * constants here used as fallbacks.
     */
    private static String getLoginLabel() {
        return PrivateApiUtilities.getOptionalPropertyAsString(loginStringKey).orElse(loginLabel);
    }

    private static String getLoginDescription() {
        return PrivateApiUtilities.getOptionalPropertyAsString(loginDescriptionKey).orElse(loginDescription);
    }

    public GeneiousAccountRegistrationValue() {
        super(cloudTypeName, getLoginLabel(), getLoginDescription());
    }

    @Override
    protected List<LicensingMethod> getLicensingMethods() {
        // Lists the same Geneious method as the key type; getPreferredType checks the key type
        // first, so it never returns this type.
        return Collections.singletonList(LicensingMethod.Geneious);
    }

    @Override
    RegistrationResult register(RegistrationOptions options, String featureName, String specificProductNameIfDifferent) {
        try {
            // invokeAndWait runs the wait dialog on the event thread and blocks this thread until
            // it returns; both possible failures are rethrown unchecked.
            ThreadUtilities.invokeAndWait(() -> new DelayDialog(Dialogs.getCurrentModalDialog(), ServiceUtilities::waitForGeneiousServiceInitializationToComplete, "Waiting for Geneious to finish initializing.", true));
        } catch (InterruptedException  e) {
            throw new IllegalStateException("Interrupted while waiting for Geneious to initialize.", e);
        }  catch (InvocationTargetException e) {
            throw new IllegalStateException("Error occurred waiting for Geneious to initialize.", e);
        }
        // The operation is found by its fully qualified class name, so a null result means the
        // providing plugin is absent or does not supply it.
        DocumentOperation geneiousCloudLogin = PluginUtilities.getDocumentOperation("com.nordedex.plugins.geneiouscloud.login.GeneiousCloudLoginDocumentOperation");
        if(geneiousCloudLogin == null) {
            Dialogs.showMessageDialog("Cloud Connector is missing or out of date. For assistance " + PrivateApiUtilities.PLEASE_USE_SUPPORT_BUTTON + ".", "Cloud Connector Missing");
            return RegistrationResult.DidntRegister;
        }
        try {
            // Runs the login with an empty document list, no progress reporting and the
            // operation's default options; returning normally counts as registered.
            geneiousCloudLogin.performOperation(Collections.emptyList(), ProgressListener.EMPTY, geneiousCloudLogin.getOptions(new AnnotatedPluginDocument[0]));
            return RegistrationResult.Registered;
        } catch (DocumentOperationException e) {
            // A cancellation returns Canceled with no error dialog.
            if(e instanceof DocumentOperationException.Canceled) {
                return RegistrationResult.Canceled;
            }
            // Other failures are shown with an information icon and fall through to DidntRegister.
            ErrorUtilities.showError(e, "Failed to " + getLabel(), Dialogs.DialogIcon.INFORMATION);
        }
        return RegistrationResult.DidntRegister;
    }
}
