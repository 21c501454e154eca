/*
 * Listens for license changes and, once the application holds a pro license with an ISUL session
 * token while the connection is logged out, logs in with an ISUL token payload in the background.
 * objectChanged reads both tokens, recomputes the licensed flag and checks the login state.
 * autoLogin checks the state again and hands the work to CloudExecutors. attemptAutoLogin connects
 * through an AuthenticatedConnector for the active login flow and retries up to four times.
 * Locking the licensed flag serializes concurrent change notifications.
 */
package com.nordedex.plugins.cloud.login;

import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.cloud.CloudExecutors;
import com.nordedex.plugins.cloud.client.ConnectionLoginState;
import com.nordedex.plugins.cloud.client.exceptions.ClientException;
import com.nordedex.plugins.cloud.client.exceptions.UnsupportedClientException;
import com.nordedex.plugins.cloud.client.nucleus.NucleusCloudConnection;
import com.nordedex.plugins.cloud.primitives.DocumentSource;
import com.nordedex.plugins.cloud.ui.AuthenticatedConnector;
import com.nordedex.plugins.cloud.ui.LoginOptions;

import java.util.concurrent.atomic.AtomicBoolean;

import org.virion.jam.util.SimpleListener;

/**
 * If a user has an ISUL license, logs them in automatically when the license changes
 */
public class IsulAutoLogin implements SimpleListener {

    private final NucleusCloudConnection connection;
    /**
     * Set from the license state at construction and recomputed on every change notification.
     */
    private final AtomicBoolean licensed;

    public IsulAutoLogin(NucleusCloudConnection connection) {
        this.connection = connection;
        licensed = new AtomicBoolean(isIsulLicensed());
    }

    private static boolean isIsulLicensed() {
        // All three must hold: a pro license without an ISUL session token does not count as
        // licensed.
        return License.hasLicenseBeenSet() && License.isProVersion() && PrivateApiUtilities.getIsulSessionToken() != null;
    }

    @Override
    public void objectChanged() {
        synchronized (licensed) {
            // Both tokens are read before the flag is recomputed, and either may be null.
            String isulSessionToken = PrivateApiUtilities.getIsulSessionToken();
            String isulActivationToken = PrivateApiUtilities.getIsulActivationToken();
            licensed.getAndSet(isIsulLicensed());
            if (!licensed.get()) {
                return;
            }
            ConnectionLoginState state = connection.getLoginState();
            // Only LOGGED_OUT starts a login; every other state is only logged.
            if (state == ConnectionLoginState.LOGGED_OUT) {
                // A missing activation token is only warned about; the login still goes ahead with
                // null.
                if (isulActivationToken == null) {
                    Logs.warning("User appeared to be on ISUL license but was missing activation token");
                }
                autoLogin(isulSessionToken, isulActivationToken);
            } else {
                Logs.warning("User is already actively " + state + " skipping automatic login");
            }
        }
    }

    private void autoLogin(String sessionToken, String activationToken) {
        Logs.info("Cloud auto login triggered due to license activation");
        // The state is checked again because this method can be reached after the caller's check.
        if (connection.getLoginState() != ConnectionLoginState.LOGGED_OUT) {
            return;
        }
        // The login runs off the notifying thread, and the active login flow is looked up only
        // when the task runs.
        CloudExecutors.execute(() -> {
            LoginFlow flow = connection.getPreferredServers().getActiveServer();
            attemptAutoLogin(sessionToken, activationToken, new AuthenticatedConnector(connection, flow), connection);
        });
    }

    private static void attemptAutoLogin(String sessionToken, String activationToken, AuthenticatedConnector connector, NucleusCloudConnection connection) {
        String failureReason = null;
        // Delays in milliseconds before each attempt
        int[] sleepSeconds = new int[] {0,1000,3000,10000};
        // The first attempt runs at once. The later ones wait 1, 3 and 10 seconds, so the fourth
        // starts about 14 seconds after the first.
        for (int waitTime : sleepSeconds) {
            ThreadUtilities.sleep(waitTime);
            try {
                // Stops retrying as soon as any login has succeeded, including one not made by
                // this loop.
                if (connection.getLoginState() == ConnectionLoginState.LOGGED_IN) {
                    // Someone else logged in in the meantime
                    return;
                }
                DocumentSource result = connector.connect(new IsulTokenAuthPayload(sessionToken, activationToken), true);
                if (result.isConnected) {
                    return;
                }
                // A failed source carries its failure text as its name.
                failureReason = result.name;
            } catch (UnsupportedClientException e) {
                // An unsupported client ends all retries at once after showing the warning.
                LoginOptions.showUnsupportedClientWarning();
                return;
            } catch (ClientException e) {
                failureReason = StringUtilities.formatStackTrace(e);
            }
            Logs.warning("Failed attempt to auto-login: " + failureReason);
        }
        // Reached only after all four attempts failed; these asserts fire only when assertions are
        // enabled.
        assert failureReason != null : "Got no reason for failure to auto login";
        assert false :  failureReason + " (Note. This is expected and can be ignored if you are using an ISUL trial license)";
    }


}
