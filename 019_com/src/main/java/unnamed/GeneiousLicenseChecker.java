/*
 * Enforces a per-key limit on concurrent users by exchanging heartbeats with other running
 * instances over a local multicast channel. Each check, if the key yields a hash and the status is
 * pro, sends the key hash twice (bare, then with this instance's uptime in milliseconds) and
 * compares the other instances' heartbeats against the user limit. The key listener turns received
 * messages for the same hash into Heartbeat records in activeUsers, keyed by sender id. Entries
 * older than 45 seconds are dropped before counting. When the limit is exceeded, the license is
 * disabled and a warning dialog appears on a separate thread.
 */
package unnamed;

import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.iseek.license.GeneiousLicense;
import com.nordedex.iseek.license.GeneiousLicenseImplementation;
import com.nordedex.iseek.license.InstanceId;
import com.nordedex.iseek.license.LicenseKeyHash;
import com.nordedex.iseek.license.LicensingMethod;
import com.nordedex.iseek.license.ProStatus;
import com.nordedex.utilities.ResultListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class GeneiousLicenseChecker implements LicenseChecker2 {
    private final MulticastKeyChannel multicast;
    private final GeneiousLicense geneiousLicense;

    public LicensingMethod getLicensingMethod() {
        return LicensingMethod.Geneious;
    }

    GeneiousLicenseChecker(GeneiousLicense license) {
        this.geneiousLicense = license;

        // Field initialisers run before this body, so keyListener, declared further down, is
        // already set when passed here; the instance id depends on whether the key is multi-user.
        multicast = MulticastKeyChannel.create(keyListener, InstanceId.get(license.getKey().isMultiUser()));
    }


    public void checkLicense() {
        // The whole check runs under the license's lock object; a key without a hash ends the
        // check with nothing sent.
        synchronized(geneiousLicense.getLock()) {
            if (!LicenseKeyHash.isFromKey(geneiousLicense.getKey())) {
                return;
            }
            if (ProStatus.Pro.equals(geneiousLicense.getProStatus())) {
                broadcastStatus();
                enforceUserLimit();
            }
        }
    }

    void broadcastStatus() {
        final String key = getLicenseKey();
        multicast.send(key);
        // The uptime suffix lets receivers tell which instance started first, e.g. started 60000
        // ms ago gives "hash:60000"; the listener only records messages that carry a time part.
        final String keyWithTime = key + ":" + (System.currentTimeMillis() - geneiousLicense.getStartTime().getTime());
        multicast.send(keyWithTime);
    }

    private String getLicenseKey() {
        return LicenseKeyHash.getKeyHash(geneiousLicense.getKey());
    }

    void enforceUserLimit() {
        // How many people can really use pro
        final int userLimit = geneiousLicense.getUserLimit();

        final String message;
        // activeUsers is locked while pruning and counting, and released before the dialog is
        // built.
        synchronized(activeUsers) {
            removeExpiredUsers();
            // This instance counts as one more: with a limit of 2 and two live heartbeats, 2 + 1 >
            // 2, so hasTooManyUsers then decides whether those others started earlier.
            boolean tooManyUserApparently = activeUsers.size() + 1 > userLimit;

            if (tooManyUserApparently && hasTooManyUsers()) {
                message = geneiousLicense.getKey().isMultiUser() ? "Too Many Users Detected" : "Multiple Users Detected";
            } else {
                message = null;
            }
        }

        if (message != null) {
            final Dialogs.DialogOptions options = new Dialogs.DialogOptions(Dialogs.OK_ONLY, message, GuiUtilities.getMainFrame(), Dialogs.DialogIcon.WARNING);
            final String warning = buildWarningMessage(geneiousLicense);
            // The license is disabled and its status updated before the dialog starts; the dialog
            // runs on its own thread, so this method returns without waiting for the user.
            geneiousLicense.disable();
            GeneiousLicenseImplementation.updateLicenseStatus();
            new Thread() {
                @Override
                public void run() {
                    Dialogs.showDialog(options, warning);
                }
            }.start();

        }
    }


    public boolean onShutdown(boolean forceShutdown) {
        multicast.close();
        return true;
    }

    /**
     * Multi-user keys get a text stating the key's user count with singular or plural wording
     * (count 1 gives "1 user" and "1 user was"). Single-user keys are told that another copy uses
     * the license. Both texts end with the contact line.
     */
    static String buildWarningMessage(GeneiousLicense geneiousLicense) {
        String mainMessage;
        if(geneiousLicense.getKey().isMultiUser()) {
            int count = geneiousLicense.getKey().getUserCount();
            mainMessage = "Sorry, this license of " + Program.name() + " only allows " + count + " user" +
                (count == 1 ? "" : "s") + " to have access to the " + License.proVersionName() + " features at once.  " +
                count + " user" + (count == 1 ? " was" : "s were") + " already using the " + License.proVersionName() +
                " features when you started " + Program.name() + "; for this reason, only " + License.freeVersionName() +
                " features are available to you at this time ";
        } else {
            mainMessage = "Your license has been temporarily disabled because another copy"+
            " of "+ Program.name() +" is currently running and using the same license. You must restart "+Program.name()+" to "+
            "re-enable your license. ";
        }


        return mainMessage+
            "\n\nIf you believe that you received this message in error, please contact "+ Program.errorEmail()+".";
    }

    /**
     * Called by the channel's reader thread for each message from another instance; it returns
     * true on every path and ignores messages when the key has no hash or the hash differs.
     */
    private final ResultListener<MulticastKeyChannel.Message> keyListener = new ResultListener<MulticastKeyChannel.Message>() {
        public boolean resultAccepted(MulticastKeyChannel.Message message) {
            Logs.fine("Received key message: "+message);
            if (!LicenseKeyHash.isFromKey(geneiousLicense.getKey())) {
                return true;
            }

            String licenseKey = getLicenseKey();

            final String messageText = message.data;
            final long receivedTime = System.currentTimeMillis();
            final int timeSeparator = messageText.indexOf(":");

            // A message is "hash" or "hash:uptime", possibly with more colon-separated parts; only
            // the text before the first colon is compared with this key's hash.
            final String keyName = timeSeparator < 0 ? messageText : messageText.substring(0, timeSeparator);
            if (!licenseKey.equals(keyName)) {
                // Not for our key
                return true;
            }

            final String lastSentAtText;
            synchronized(activeUsers) {
                if (timeSeparator >= 0) {
                    final int timeStart = timeSeparator + 1;
                    final String timeTrailing = messageText.substring(timeStart);
                    int extraTrailingIndex = timeTrailing.indexOf(":");
                    // Only the part between the first and second colons is taken as the time, e.g.
                    // "abc:1500:x" gives "1500".
                    lastSentAtText = extraTrailingIndex >= 0 ? timeTrailing.substring(0,extraTrailingIndex) : timeTrailing;
                } else {
                    lastSentAtText = null;
                }
                Long sentAt = null;
                try {
                    if (lastSentAtText != null) {
                        sentAt = Long.valueOf(lastSentAtText);
                    }
                } catch (NumberFormatException e) {
                    // In a distribution build, a malformed time leaves sentAt null and the message
                    // is skipped; otherwise this throws on the reader thread.
                    if (!Program.isRunningFromADistribution()) {
                        throw new IllegalStateException("Received packet with malformed time - should never happen: " +messageText);
                    }
                }
                if (sentAt != null) {
                    // Putting under the sender id replaces that sender's earlier heartbeat, so
                    // each other instance is counted once.
                    Heartbeat receivedAtTime = new Heartbeat(receivedTime, sentAt);
                    activeUsers.put(message.senderId, receivedAtTime);
                    if (!activeUsers.containsKey(message.senderId)) {
                        broadcastStatus();
                        enforceUserLimit();
                    }
                }
            }


            return true;
        }
    };

    /**
     * Pairs the local receive time with the sender's reported uptime, so the sender's current
     * uptime can be estimated as sentAt plus the time elapsed since receivedAt.
     */
    private static class Heartbeat {
        private final long receivedAt;
        private final long sentAt;

        Heartbeat(long receivedAt, long sentAt) {
            this.receivedAt = receivedAt;
            this.sentAt = sentAt;
        }

        long getReceivedAt() {
            return receivedAt;
        }

        long getSentAt() {
            return sentAt;
        }
    }

    /**
     * Maps sender id to its latest heartbeat; guarded by its own monitor because the reader thread
     * and checkLicense both use it.
     */
    private final Map<String, Heartbeat> activeUsers = new HashMap<String, Heartbeat>();
    private void removeExpiredUsers() {
        synchronized (activeUsers) {
            Date now = GeneiousLicense.getCurrentDate();
            List<String> toRemove = new ArrayList<String>();
            for (Map.Entry<String, Heartbeat> entry : activeUsers.entrySet()) {
                // A 45000 ms window: a sender last heard 50 s ago is removed, one heard 30 s ago
                // stays.
                if (entry.getValue().getReceivedAt() + 45000L < now.getTime()) {
                    toRemove.add(entry.getKey());
                }
            }
            for (String key : toRemove) {
                activeUsers.remove(key);
            }
        }
    }

    /**
     * Counts the other users that have been running longer than this one.
     * @return true if those users already take up all the users this license allows
     */
    private boolean hasTooManyUsers() {
        long currentTime = System.currentTimeMillis();
        long elapsedTime = currentTime - geneiousLicense.getStartTime().getTime();
        int vms = 0;
        for (Heartbeat heartbeat : activeUsers.values()) {
            // Example: our uptime is 10000 ms, and a heartbeat with sentAt 30000 was received 5000
            // ms ago, so 35000 > 10000 and that instance counts as older.
            if (heartbeat.getSentAt() + currentTime - heartbeat.getReceivedAt() > elapsedTime) {
                vms++;
            }
        }
        // With a user count of 1, one older instance is enough to return true; callers hold the
        // activeUsers lock during this loop.
        return vms >= geneiousLicense.getKey().getUserCount();
    }
}
