/*
 * Keeps the cloud login in step with ISUL licence state by reacting to change notifications. Each
 * objectChanged call recomputes whether an ISUL session is available. Losing it while logged in
 * triggers autoLogout; having it while logged out triggers autoLogin, which retries an ISUL login
 * on a background thread. The constructor runs this check once straight away, so a licence already
 * active at construction starts a login.
 */
package com.nordedex.plugins.cloud.login;

import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.cloud.CloudFeatures;
import com.nordedex.plugins.cloud.CloudThreadUtilities;
import com.nordedex.plugins.cloud.client.ConnectionLoginState;
import com.nordedex.plugins.cloud.client.exceptions.ClientException;
import com.nordedex.plugins.cloud.client.exceptions.UnsupportedClientException;
import com.nordedex.plugins.cloud.client.nucleus.NucleusCloudConnection;
import com.nordedex.plugins.cloud.primitives.LoginResult;
import com.nordedex.plugins.cloud.ui.AuthenticationAttempt;
import com.nordedex.plugins.cloud.ui.LoginOptions;

import java.util.concurrent.atomic.AtomicBoolean;

import org.virion.jam.util.SimpleListener;

public class AutoLoginListener implements SimpleListener {
    /**
     * Static, so retry rounds from every listener instance take turns rather than overlapping.
     */
    private static final Object AUTO_LOGIN_LOCK = new Object();

    private final NucleusCloudConnection connection;
    /**
     * Holds the availability seen at the previous notification, which lets objectChanged detect a
     * true-to-false transition.
     */
    private final AtomicBoolean autoLoginEnabled;

    public AutoLoginListener(NucleusCloudConnection connection) {
        this.connection = connection;
        this.autoLoginEnabled = new AtomicBoolean(isIsulSessionAvailable());
        objectChanged();
    }

    private static boolean isIsulSessionAvailable() {
        return License.hasLicenseBeenSet() && License.isLicensed() && PrivateApiUtilities.getIsulSessionToken() != null;
    }

    @Override
    public void objectChanged() {
        // Synchronizing on the flag object makes reading the old value and storing the new one a
        // single step per notification, even when notifications arrive on several threads.
        synchronized (this.autoLoginEnabled) {
            boolean wasLoginEnabled = autoLoginEnabled.getAndSet(isIsulSessionAvailable());
            ConnectionLoginState loginState = connection.getLoginState();
            if (wasLoginEnabled && !autoLoginEnabled.get() && loginState == ConnectionLoginState.LOGGED_IN) {
                autoLogout();
            }
            if (!autoLoginEnabled.get()) {
                return;
            }
            if (CloudFeatures.isIsulAutoLoginDisabled()) {
                Logs.info("ISUL auto-login is disabled, skipping automatic login");
                return;
            }
            // Only LOGGED_OUT starts a login; any other state is logged and left alone.
            if (loginState == ConnectionLoginState.LOGGED_OUT) {
                autoLogin();
            } else {
                Logs.warning("User is already actively " + loginState + " skipping automatic login");
            }
        }
    }

    private void autoLogout() {
        Logs.info("Cloud auto logout triggered due to license release");

        if (connection.getLoginState() != ConnectionLoginState.LOGGED_IN) {
            return;
        }

        connection.setAutoReconnect(true);
    }

    private void autoLogin() {
        Logs.info("Cloud auto login triggered due to license activation");

        // The state is checked again here, and the login itself is handed to
        // CloudThreadUtilities.runAsync, so the notifying thread does not wait through the retry
        // delays.
        if (connection.getLoginState() != ConnectionLoginState.LOGGED_OUT) {
            return;
        }

        CloudThreadUtilities.runAsync(() -> {
            ServerAccount serverAccount = connection.getCloudManifest().getServerAccount();
            AuthenticationAttempt attempt = new AuthenticationAttempt(connection, serverAccount);
            attemptIsulLogin(attempt, connection);
        });
    }

    /**
     * Makes up to four attempts, sleeping 0, 2, 5 and 15 seconds before each (22 seconds at most).
     * The sleep happens outside the lock, and the tokens are re-read inside it each round. A
     * missing activation token skips to the next round; an existing login or a successful attempt
     * ends the loop. An unsupported client shows a dialog and stops; other client errors are
     * logged and retried.
     */
    static private void attemptIsulLogin(AuthenticationAttempt attempt, NucleusCloudConnection connection) {
        String failureReason = null;
        for (int sleep : new int[]{0, 2_000, 5_000, 15_000}) {
            ThreadUtilities.sleep(sleep);
            synchronized (AUTO_LOGIN_LOCK) {
                String isulSessionToken = PrivateApiUtilities.getIsulSessionToken();
                String isulActivation = PrivateApiUtilities.getIsulActivationToken();
                if (isulActivation == null) {
                    Logs.warning("Attempted to auto-login with ISUL, however ISUL activation token was null.");
                    continue;
                }
                try {
                    if (connection.getLoginState() == ConnectionLoginState.LOGGED_IN) {
                        // stop trying once the user is already logged in
                        return;
                    }

                    IsulCredentials credentials = new IsulCredentials(isulSessionToken, isulActivation);
                    LoginResult result = attempt.login(credentials, true);
                    if (result.success) {
                        return;
                    }

                    failureReason = result.message;
                } catch (UnsupportedClientException e) {
                    LoginOptions.showUnsupportedClientDialog();
                    return;
                } catch (ClientException e) {
                    failureReason = StringUtilities.formatStackTrace(e);
                }
                Logs.warning("Failed attempt to auto-login: " + failureReason);
            }
        }
        // Reached only when all four rounds end without returning.
        assert failureReason != null : "Got no reason for failure to auto login";
    }
}
