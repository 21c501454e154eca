/*
 * Detects other running copies on the same license key by exchanging multicast heartbeats, and
 * warns when there are too many. A heartbeat carries the encoded key and this license's age. The
 * listener records matching heartbeats from other instances in users, keyed by sender instance id,
 * and answers a first sighting with its own heartbeat and a recheck. checkConcurrency prunes stale
 * entries under the users lock and shows any warning on a new thread; update closes the messenger.
 */
package com.nordedex.iseek.license.checkers;

import com.nordedex.geneious.common.AppBuild;
import com.nordedex.geneious.common.logging.ActivityLog;
import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.iseek.license.GeneiousLicenseImplementation;
import com.nordedex.iseek.license.InstallationIdentifier;
import com.nordedex.iseek.license.LicenseKeys;
import com.nordedex.iseek.license.LicenseStatus;
import com.nordedex.iseek.license.LicensingMethod;
import com.nordedex.iseek.license.ManagedLicense;
import com.nordedex.utilities.Callback;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Checks the number of current users of this license key
 */
class GeneiousChecker implements LicenseContainer {
    private final MulticastMessenger messenger;
    private final ManagedLicense context;

    @Override
    public LicensingMethod getMethod() {
        return LicensingMethod.Geneious;
    }

    GeneiousChecker(ManagedLicense context) {
        this.context = context;
        // Field initializers, including listener, users and executor, run before this body, so the
        // reader started by the messenger already has a complete listener. The instance id depends
        // on whether the license is tied to a computer rather than a user.
        messenger = MulticastMessenger.create(listener,
                InstallationIdentifier.getInstallationId(context.getLicenseInformation().isLicensedToAComputerNotAUser()));
    }
    private static final String SEPARATOR = ":";

    @Override
    public void start2() {
        synchronized(context.getStateCopier()) {
            // Runs under the license state lock; a keyless or non-Active license sends nothing and
            // skips the check.
            if (context.getLicenseInformation().hasKey() && LicenseStatus.Active.equals(context.getStatus())) {
                    sendHeartbeat();
                    checkConcurrency();
                }
        }
    }

    void sendHeartbeat() {
        // At most one send is outstanding: while the previous one is unfinished, a further
        // heartbeat is dropped rather than queued.
        if(pendingSend == null || pendingSend.isDone()) {
            final String identity = getIdentity();
            // The text is the key, a colon, then milliseconds since the context's creation date,
            // taken when the send runs. For example, a license created 90 s ago sends KEY:90000,
            // and MulticastMessenger prefixes its instance id.
            final long startTime = context.getCreationDate().getTime();

            pendingSend = executor.submit(new Runnable() {
            @Override
            public void run() {
                messenger.send(identity+ SEPARATOR+(System.currentTimeMillis()-startTime));
            }
            });
        }
    }

    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private volatile Future pendingSend;

    private String getIdentity() {
        return LicenseKeys.encodeLicenseKey(context.getLicenseInformation());        
    }

    void checkConcurrency() {
        int max = context.getConcurrentUserCount();
        //Warn if I am over
        boolean soBadTheDialogIsNeeded = false;
        String title = null;
        Set<String> computers = null;
        synchronized(users) {
            pruneExpired();
            // Both conditions must hold: live entries plus this instance exceed the concurrent
            // user count, and isOverLimit is true. For example, a count of 1 with one live entry
            // gives 2 > 1, and then isOverLimit decides.
            soBadTheDialogIsNeeded = (users.size()+1 > max) && isOverLimit();
            if(soBadTheDialogIsNeeded) {
                if(context.getLicenseInformation().isLicensedToAComputerNotAUser()) {
                    title = "Too Many Users Detected";
                } else {
                    title = "Multiple Users Detected";
                }

                computers = new LinkedHashSet<String>();
                for(Claim claim : users.values()) {
                    if(claim.computer != null) {
                        computers.add(claim.computer);
                    }
                }

            }
        }
        // The warning is prepared outside the users lock. The date tampering reset and the
        // license-changed event run first, and the dialog runs on a new thread rather than on the
        // caller's.
        if(soBadTheDialogIsNeeded) {
            final Dialogs.DialogOptions options = new Dialogs.DialogOptions(
                    Dialogs.OK_ONLY,
                    title,
                    GuiUtilities.getMainFrame(),
                    Dialogs.DialogIcon.WARNING);
            final String message = buildMessage(context, computers);
            context.resetDateTampering();
            GeneiousLicenseImplementation.fireLicenseChanged();
            new Thread() {
                @Override
                public void run() {
                    Dialogs.showDialog(options, message);
                }
            }.start();
        }


    }

    @Override
    public void update(boolean removal) {
        messenger.close();
    }

    /**
     * A computer-tied license gets the permitted count with matching wording: 1 gives '1 person
     * ... 1 person is' and 3 gives '3 people ... 3 people are'. Any other license is told to
     * restart. One address adds 'computer:', several add 'computers:' joined by commas, and none
     * adds nothing; the support line always closes the message.
     */
    static String buildMessage(ManagedLicense context, Set<String> computers) {
        String preamble;

        if(context.getLicenseInformation().isLicensedToAComputerNotAUser()) {
            int permittedConcurrentUsers = context.getLicenseInformation().getNumberOfPermittedConcurrentUsers();
            preamble = "Sorry, your license only allows "+permittedConcurrentUsers+" "
                       +(permittedConcurrentUsers==1 ? "person" : "people")+" to access "+ AppBuild.getProductName()+" at once " +
                       "and " +permittedConcurrentUsers+(permittedConcurrentUsers==1 ? " person is" : " people are")+
                       " already using it." +
                       " Features will be restricted until you can obtain a license.";
        } else {
            preamble = "Your license has been temporarily disabled because another copy of " + AppBuild.getProductName() + " is " +
                    "currently running and using the same license. You must restart "+AppBuild.getProductName()+" to re-enable your license. ";
        }
            String message;
        if(computers != null && !computers.isEmpty()) {
            if(computers.size() > 1) {
                message = preamble+"\n\nThis license is also being "
                        +"used by the following computers: "+StringUtilities.join(", ", computers);
            } else {
                message = preamble+"\n\nThis license is also being "
                        +"used by the following computer: "+StringUtilities.join(", ", computers);
            }
        } else {
            message = preamble;

        }
        return message+"\n\nIf you believe that you received this message in error, "+ PrivateApiUtilities.PLEASE_USE_SUPPORT_BUTTON+".";
    }
        
        private final Callback<MulticastMessenger.Message> listener = new Callback<MulticastMessenger.Message>() {
            // Data is ignored while the license has no key, or when its part before the first
            // colon is not this license's encoded key; the callback always returns true.
            public boolean handle(MulticastMessenger.Message message) {
                ActivityLog.info("Received key message: "+message);
                if (context.getLicenseInformation().hasKey()) {
                    String current = getIdentity();
                    String messageData = message.data;
                    long currentTime = System.currentTimeMillis();
                    int front = messageData.indexOf(SEPARATOR);
                    String messageIdentity = front < 0 ? messageData : messageData.substring(0, front);
                    if (current.equals(messageIdentity)) {
                    synchronized(users) {
                        if(front >= 0) {
                            String value = messageData.substring(front+1);
                            // Only the text up to a further colon is kept, so 'KEY:90000:x' yields
                            // 90000; data with no colon at all records nothing.
                            if(value.contains(SEPARATOR)) {
                                value = value.substring(0, value.indexOf(SEPARATOR));
                            }
                            Long since5;
                            // A non-numeric time is dropped in release builds; otherwise the
                            // IllegalStateException leaves the callback, and the reader thread
                            // counts it as a failure.
                            try {
                                since5 = Long.valueOf(value);
                            } catch (NumberFormatException e) {
                                since5 = null;
                                if(!AppBuild.isReleaseBuild()) {
                                    throw new IllegalStateException("Received packet with malformed time - should never happen: " + messageData);
                                }
                            }
                            if(since5 != null) {
                                // Each message replaces the sender's claim: firstSeen becomes the
                                // local receive time, and lastSeen the sender's reported age in
                                // milliseconds.
                                Claim claim = new Claim(currentTime, since5, message.address);
                                boolean newInstance = !users.containsKey(message.instanceId);
                                users.put(message.instanceId, claim);
                                if(newInstance) {
                                    // First message from this instance: announce ourselves and re-check the user count
                                    sendHeartbeat();
                                    checkConcurrency();
                                }
                            }
                        }

                    }
                    }
                }
                return true;
            }
        };

    /**
     * One heard heartbeat: the local receive time, the sender's age when it sent, and its address,
     * which may be null.
     */
    private static class Claim {
        private final long firstSeen;
        private final long lastSeen;
        private final String computer;

        Claim(long firstSeen, long lastSeen, String computer) {
            this.firstSeen = firstSeen;
            this.lastSeen = lastSeen;
            this.computer = computer;
        }

        long getFirstSeen() {
            return firstSeen;
        }

        long getLastSeen() {
            return lastSeen;
        }
    }

    /**
     * Holds the latest claim per sender instance id; every read and write happens inside
     * synchronized(users).
     */
    private final Map<String, Claim> users = new HashMap<String, Claim>();

    private static final double TOLERANCE = 1.5;
    // Users not heard from within this time are forgotten
    private static final long USER_TIMEOUT_MS = 30*1000+15000;
    /**
     * Drops entries received more than 45 000 ms before ManagedLicense.getCurrentTime. For
     * example, a claim received at 0 is gone on a check at 46 000 ms unless a newer heartbeat has
     * replaced it.
     */
    private void pruneExpired() {
        synchronized(users) {
        Date now = ManagedLicense.getCurrentTime();
        List<String> toRemove = new ArrayList<String>();
        for(Map.Entry<String, Claim> user : users.entrySet()) {
            if(user.getValue().getFirstSeen()+USER_TIMEOUT_MS < now.getTime()) {
                toRemove.add(user.getKey());
            }
        }
        for(String key : toRemove) {
            users.remove(key);
        }
        }
    }

    /**
     * Counts claims from senders that have run longer than this license, comparing sender age plus
     * time since receipt with this license's age. With this license 60 s old, a sender that
     * reported 100 000 ms 5 s ago gives 105 000 > 60 000 and is counted; one that reported 20 000
     * ms is not. So a newer instance counts older ones but not the reverse, and reaching the
     * permitted user count means over the limit.
     */
    private boolean isOverLimit() {
        long currentTime = System.currentTimeMillis();
        long creationTime = context.getCreationDate().getTime();
        long timeSinceCreation = currentTime-creationTime;
        int totalUsers = 0;
        for(Claim claim : users.values()) {
            long timeSinceFirst = currentTime - claim.getFirstSeen();
            long tolerance = (long)(claim.getLastSeen() + timeSinceFirst);
            if(tolerance > timeSinceCreation) {
                totalUsers++;
            }
        }
        return totalUsers >= context.getLicenseInformation().getNumberOfPermittedConcurrentUsers();
    }
}
