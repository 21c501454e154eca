/*
 * Logs the cloud connection in or out automatically as the license state changes. Each
 * objectChanged call reads the license state again and logs out when an active license has just
 * become inactive while logged in. While the license is active and the connection is logged out,
 * it starts a token login in the background. The constructor records the first license state and
 * runs the same check once.
 */
package com.nordedex.plugins.cloud.login;

import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.cloud.CloudThreadUtilities;
import com.nordedex.plugins.cloud.client.ConnectionLoginState;
import com.nordedex.plugins.cloud.client.exceptions.ClientException;
import com.nordedex.plugins.cloud.client.exceptions.UnsupportedClientException;
import com.nordedex.plugins.cloud.client.nucleus.NucleusCloudConnection;
import com.nordedex.plugins.cloud.primitives.LoginState;
import com.nordedex.plugins.cloud.ui.LoginHelper;
import com.nordedex.plugins.cloud.ui.LoginOptions;

import java.util.concurrent.atomic.AtomicBoolean;

import org.virion.jam.util.SimpleListener;

public class AutoLoginListener implements SimpleListener {
    /**
     * Static, so background login attempts are serialised across every listener instance, not just
     * within one.
     */
    private static final Object LOCK = new Object();

    private final NucleusCloudConnection connection;
    private final AtomicBoolean licenseActive;

    public AutoLoginListener(NucleusCloudConnection connection) {
        this.connection = connection;
        this.licenseActive = new AtomicBoolean(isLicensed());
        objectChanged();
    }

    private static boolean isLicensed() {
        // Counts as licensed only when a license is set, it is the pro version and a session token
        // is present.
        return License.hasLicenseBeenSet() && License.isProVersion() && PrivateApiUtilities.getIsulSessionToken() != null;
    }

    @Override
    public void objectChanged() {
        // Guard against concurrent license changes
        synchronized (licenseActive) {
            // Store the current license state, keeping the previous one
            boolean oldState = this.licenseActive.getAndSet(isLicensed());

            ConnectionLoginState loginState = connection.getLoginState();

            // The license went from active to inactive while logged in, so log out
            if (oldState && !this.licenseActive.get() && loginState == ConnectionLoginState.LOGGED_IN) {
                autoLogout();
            }

            // Only auto-login while the license is active and the user is logged out.
            if (!this.licenseActive.get()) {
                return;
            }

            if (loginState == ConnectionLoginState.LOGGED_OUT) {
                autoLogin();
            } else {
                Logs.warning("User is already actively " + loginState + " skipping automatic login");
            }
        }
    }

    private void autoLogout() {
        Logs.info("Cloud auto logout triggered due to license release");

        // The state is checked again because it may have changed since objectChanged read it.
        if (connection.getLoginState() != ConnectionLoginState.LOGGED_IN) return;

        connection.logout();
    }

    private void autoLogin() {
        Logs.info("Cloud auto login triggered due to license activation");

        if (connection.getLoginState() != ConnectionLoginState.LOGGED_OUT) return;

        // Runs off the calling thread because attemptAutoLogin sleeps between retries.
        CloudThreadUtilities.runInBackground(() -> {
            CredentialStore credentialStore = connection.getLoginManifest().getCredentialStore();
            attemptAutoLogin(new LoginHelper(connection, credentialStore), connection);
        });
    }

    private static void attemptAutoLogin(LoginHelper helper, NucleusCloudConnection connection) {
        String failMessage = null;

        // Pause before each of the four attempts: the first runs immediately and later ones wait
        // 2, 5 and 15 seconds, so the last attempt starts about 22 seconds in.
        final int[] delayMillis = { 0, 2000, 5000, 15000 };

        for (int currentDelay : delayMillis) {
            ThreadUtilities.sleep(currentDelay);

            synchronized (LOCK) {
                String sessionToken = PrivateApiUtilities.getIsulSessionToken();
                String activationToken = PrivateApiUtilities.getIsulActivationToken();

                // Without an activation token, this attempt makes no login call and the loop moves
                // on to the next delay.
                if (activationToken == null) {
                    Logs.warning("Attempted to auto-login with ISUL, however ISUL activation token was null.");
                    continue;
                }

                try {
                    // Stops early if something else logged in during the wait.
                    if (connection.getLoginState() == ConnectionLoginState.LOGGED_IN) return;

                    LoginState loginState = helper.login(new IsulTokenAuthPayload(
                            sessionToken,
                            activationToken
                    ), true);

                    if (loginState.loggedIn) {
                        return;
                    }

                    failMessage = loginState.message;
                } catch (UnsupportedClientException e) {
                    // An unsupported client is not retried; the dialog is shown and the loop ends.
                    LoginOptions.showUnsupportedDialog();
                    return;
                } catch (ClientException t) {
                    failMessage = StringUtilities.formatStackTrace(t);
                }

                Logs.warning("Failed attempt to auto-login: " + failMessage);
            }
        }

        // Reached only when every attempt failed or was skipped. If all were skipped for a missing
        // activation token, failMessage is still null, and the check fires when assertions are
        // enabled.
        assert failMessage != null : "Got no reason for failure to auto login";
    }
}
