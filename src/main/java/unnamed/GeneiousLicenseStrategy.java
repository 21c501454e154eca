/*
 * Enforces a concurrent-user limit on one license key by exchanging messages with other running
 * copies over a KeyMessageChannel. refresh, under the state lock and only for a key with Pro
 * status, broadcasts a hash of the key plus how long ago the last license check was, then counts
 * peers. The channel handler records one heartbeat per sender whose message carries the same hash.
 * If peers plus this copy exceed the limit, and enough peers have been running longer than this
 * copy, the license is deactivated, listeners are notified and a warning is shown. validate closes
 * the channel.
 */
package unnamed;

import com.nordedex.geneious.common.ApplicationInfo;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.iseek.license.GeneiousLicenseImplementation;
import com.nordedex.iseek.license.LicenseKeyHasher;
import com.nordedex.iseek.license.LicenseScope;
import com.nordedex.iseek.license.LicenseState;
import com.nordedex.iseek.license.LicensingMethod;
import com.nordedex.iseek.license.ProStatus;
import com.nordedex.utilities.MessageHandler;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Exchanges heartbeat messages with other users of the same license key and disables the license
 * when more users than permitted are detected.
 */
class GeneiousLicenseStrategy implements LicenseStrategy {
    private final KeyMessageChannel keyChannel;
    private final LicenseState context;

    public LicensingMethod getMethod() {
        return LicensingMethod.Geneious;
    }

    GeneiousLicenseStrategy(final LicenseState context) {
        this.context = context;
        // Field initializers, including messageHandler and heartbeats, run before this constructor
        // body. The handler passed here is therefore already set even though it is declared
        // further down.
        keyChannel = KeyMessageChannel.create(messageHandler, LicenseScope.of(context.getLicense().isLicensedToAComputerNotAUser()));
    }

    public void refresh() {
        synchronized (context.getLock()) {
            // Nothing is sent or checked when the license has no key or its status is not Pro.
            if (context.getLicense().hasKey()) {
                if (!ProStatus.Pro.equals(context.getProStatus())) {
                    return;
                }
                sendHeartbeat();
                checkConcurrentUsers();
            }
        }
    }

    /**
     * Sends two messages: the bare key hash, then "<hash>:<elapsed>", where elapsed is
     * milliseconds since the last check date. For example, a check 60000 ms ago sends
     * "<hash>:60000"; the handler records only the second form.
     */
    void sendHeartbeat() {
        final String keyId = getKeyId();
        // The last check time is captured here, before the thread starts, and the thread subtracts
        // it from the clock at send time.
        final long lastCheck = context.getLastCheckDate().getTime();

        // send these in a background thread
        new Thread() {
            @Override
            public void run() {
                keyChannel.send(keyId);
                keyChannel.send(keyId + ":" + (System.currentTimeMillis() - lastCheck));
            }
        }.start();
    }

    private String getKeyId() {
        return LicenseKeyHasher.hash(context.getLicense());
    }

    /**
     * Decides inside the heartbeats lock whether to warn. Deactivation and the dialog then happen
     * outside that lock.
     */
    void checkConcurrentUsers() {
        int maxUsers = context.getUserLimit();
        final String warningTitle;

        synchronized (heartbeats) {
            pruneExpired();

            // For example, with a limit of 2 and two live peers, 2 + 1 > 2 is true.
            boolean tooManyUsers = heartbeats.size() + 1/*for ourselves*/ > maxUsers;
            // Both tests must hold: too many live peers, and enough of them running longer than
            // this copy.
            if (tooManyUsers && isOverLimit()) {
                if (context.getLicense().isLicensedToAComputerNotAUser()) {
                    warningTitle = "Too Many Users Detected";
                } else {
                    warningTitle = "Multiple Users Detected";
                }
            }
            else {
                warningTitle = null;
            }
        }

        if (warningTitle == null) {
            return; // short-circuit
        }

        final Dialogs.DialogOptions options =
                new Dialogs.DialogOptions(Dialogs.OK_ONLY, warningTitle, GuiUtilities.getMainFrame(), Dialogs.DialogIcon.WARNING);
        final String dialogText = buildWarningMessage(context);

        // The license is deactivated before the change event fires, so listeners notified next see
        // it deactivated.
        context.deactivate();
        GeneiousLicenseImplementation.fireLicenseChanged();

        // The dialog call runs on a new thread, not on the caller's thread, which may hold the
        // state lock taken in refresh.
        new Thread() {
            @Override
            public void run() {
                Dialogs.showDialog(options, dialogText);
            }
        }.start();

        return;
    }

    /**
     * Ignores onLaunch and always returns true. LicenseChecker calls this before replacing the
     * strategy, which stops this copy's channel.
     */
    public boolean validate(boolean onLaunch) {
        keyChannel.close();
        return true;
    }

    /**
     * A per-computer license gets a user-count message whose plurals follow the permitted count,
     * for example "1 user ... was" or "3 users ... were". A per-user license gets a message about
     * another running copy. Both end with the support contact.
     */
    static String buildWarningMessage(LicenseState context) {
        String warningText;
        if (context.getLicense().isLicensedToAComputerNotAUser()) {
            int numberOfPermittedConcurrentUsers = context.getLicense().getNumberOfPermittedConcurrentUsers();

            warningText = "Sorry, this license of " + ApplicationInfo.getApplicationName();
            warningText += " only allows " + numberOfPermittedConcurrentUsers + " user";
            warningText += (numberOfPermittedConcurrentUsers == 1) ? "" : "s";
            warningText += " to have access to the " + License.proVersionName() + " features at once.  " + numberOfPermittedConcurrentUsers + " user";
            warningText += (numberOfPermittedConcurrentUsers == 1) ? " was" : "s were";
            warningText += " already using the " + License.proVersionName() + " features when you started " + ApplicationInfo.getApplicationName();
            warningText += "; for this reason, only " + License.freeVersionName() + " features are available to you at this time ";
        }
        else {
            warningText = "Your license has been temporarily disabled because another copy of " + ApplicationInfo.getApplicationName() + " is ";
            warningText += "currently running and using the same license. You must restart " + ApplicationInfo.getApplicationName() + " to re-enable your license. ";
        }
        warningText += "\n\nIf you believe that you received this message in error, please contact " + ApplicationInfo.getSupportContact() + ".";
        return warningText;
    }

    /**
     * Always returns true, including for messages about other keys or with malformed times.
     */
    private final MessageHandler<KeyMessageChannel.KeyMessage> messageHandler = new MessageHandler<KeyMessageChannel.KeyMessage>() {
        @Override
        public boolean handle(final KeyMessageChannel.KeyMessage message) {
            DebugLog.log("Received key message: " + message);

            // Only care about messages on the current key.
            if (context.getLicense().hasKey()) {
                String expectedKeyId = getKeyId();

                String id = message.text;
                long now = System.currentTimeMillis();

                int colon = id.indexOf(":");
                // For example, "<hash>:1500" gives the key part "<hash>", and a message with no
                // colon is compared whole.
                String keyFromMessage = colon < 0 ? id : id.substring(0, colon);

                if (!expectedKeyId.equals(keyFromMessage)) {
                    return true;
                }

                synchronized (heartbeats) {
                    // A bare-hash message has no colon, so it records no heartbeat.
                    if (colon >= 0) {
                        // time reported by the sender
                        String lat = id.substring(colon + 1);
                        // ignore anything after a further colon
                        if (lat.contains(":")) {
                            colon = lat.indexOf(":");
                            lat = lat.substring(0, colon);
                        }

                        Long latency;
                        try {
                            latency = Long.valueOf(lat);
                        }
                        catch (NumberFormatException e) {
                            latency = null;
                            if (!ApplicationInfo.isReleaseBuild()) {
                                throw new IllegalStateException("Received packet with malformed time - " +
                                        "should never happen: " + id);
                            }
                        }

                        if (latency != null) {
                            // Stores the local receive time and the sender's reported uptime; a
                            // later message from the same sender replaces the earlier entry.
                            UserHeartbeat info = new UserHeartbeat(now, latency);
                            heartbeats.put(message.senderId, info);
                            if (!heartbeats.containsKey(message.senderId)) {
                                sendHeartbeat();
                                checkConcurrentUsers();
                            }
                        }
                    }
                }
            }
            return true;
        }
    };

    private static class UserHeartbeat {
        private final long timestamp;
        private final long latency;

        UserHeartbeat(long timestamp, long latency) {
            this.timestamp = timestamp;
            this.latency = latency;
        }

        long getTimestamp() {
            return timestamp;
        }

        long getLatency() {
            return latency;
        }
    }

    /**
     * Keyed by sender id and guarded by its own monitor, which both the handler and
     * checkConcurrentUsers hold while using it.
     */
    private final Map<String, UserHeartbeat> heartbeats = new HashMap<String, UserHeartbeat>();

    /**
     * Removes entries received more than 45 s before LicenseState.currentDate(). For example, an
     * entry received at 100000 ms goes once the current time passes 145000. Ids are collected
     * first so the map is not modified during iteration, and the lock is re-entrant because
     * callers already hold it.
     */
    private void pruneExpired() {
        synchronized (heartbeats) {
            long expiration = 45 * 1000; // 45 seconds
            Date currentDate = LicenseState.currentDate();

            List<String> expiredIds = new ArrayList<String>();

            for (Map.Entry<String, UserHeartbeat> entry : heartbeats.entrySet()) {
                if (entry.getValue().getTimestamp() + expiration < currentDate.getTime()) {
                    expiredIds.add(entry.getKey());
                }
            }

            for (String id : expiredIds) {
                heartbeats.remove(id);
            }
        }
    }

    /**
     * Counts peers that have run longer than this copy: a peer's reported uptime plus the time
     * since its message, compared with this copy's time since its last check. For example, with an
     * own uptime of 10000, a peer that reported 8000 and was heard 3000 ms ago gives 11000, so it
     * counts. The method is true once the count reaches the permitted number of users.
     */
    private boolean isOverLimit() {
        long currentTime = System.currentTimeMillis();
        long uptime = currentTime - context.getLastCheckDate().getTime();

        int count = 0;
        for (UserHeartbeat heartbeat : heartbeats.values()) {
            long dur = heartbeat.getLatency() + currentTime - heartbeat.getTimestamp();
            if (dur > uptime) {
                count++;
            }
        }

        return count >= context.getLicense().getNumberOfPermittedConcurrentUsers();
    }
}
