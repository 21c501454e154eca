/*
 * Sends periodic license heart-beats for each locally known non-trial license that has an
 * entitlement ID, all on the inherited single-thread scheduler. start schedules one HeartbeatTask
 * per distinct key: first the most recently activated key, then the admin-property key, then the
 * remaining activated keys. Every task run reports a HeartbeatState to one shared
 * HeartbeatObserver, which drops finished keys and shuts the whole scheduler down when none
 * remain, 23 hours have passed, or the licensing method is no longer Geneious. Each key enters the
 * observer's set before its task is scheduled.
 */
package com.nordedex.iseek.application.licensecheck;

import com.nordedex.geneious.common.logging.ApplicationLog;
import com.nordedex.iseek.application.phonehome.UserCheckSender;
import com.nordedex.iseek.license.GeneiousLicenseImplementation;
import com.nordedex.iseek.license.LicensingMethod;
import com.nordedex.iseek.license.flexnetactivation.Activation;
import com.nordedex.iseek.license.ActivatedLicenses;
import com.nordedex.utilities.AdminProperties;

import java.time.LocalDateTime;
import java.util.HashSet;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 *
 * An Automatic license update check that sends heart-beats for its local licenses
 */
class GeneiousLicenseUpdater extends LicenseUpdateChecker {

    @Override
    public void  start(){
        final HeartbeatObserver observer = new HeartbeatObserver();
        final String mostRecentKey = Activation.getMostRecentlyActivated();
        // A missing or TRIAL most recent key is only logged, but it is still used below to skip
        // duplicates.
        if( mostRecentKey == null){
            ApplicationLog.debug("most recent activation id is null");
        }else {
            if(mostRecentKey.startsWith("TRIAL")) {
                ApplicationLog.debug("most recent activation id is a TRIAL license");
            }else {
                final String mostRecentFID = Activation.getEntitlementId(mostRecentKey);
                if(mostRecentFID == null){
                    ApplicationLog.debug("FID is null for most recent license");
                }else {
                    observer.activeKeys.add(mostRecentKey);
                    scheduler.scheduleWithFixedDelay(new HeartbeatTask(mostRecentKey, mostRecentFID, observer), 0, 59, TimeUnit.MINUTES);
                    ApplicationLog.debug("Schedule sending heart-beat for most recent license");
                }
            }
        }

        final String lastOpenedKey = AdminProperties.getProperty("license-key");
        // The admin-property key is trimmed only for this case-insensitive comparison; a null most
        // recent key matches nothing.
        if (lastOpenedKey != null && !lastOpenedKey.trim().equalsIgnoreCase(mostRecentKey)) {
            final String lastOpenedFID = Activation.getEntitlementId(lastOpenedKey);
            if(lastOpenedFID == null){
                ApplicationLog.debug("FID is null for license-key in admin property");
            }else {
                observer.activeKeys.add(lastOpenedKey);
                scheduler.scheduleWithFixedDelay(new HeartbeatTask(lastOpenedKey, lastOpenedFID, observer), 0, 61, TimeUnit.MINUTES);
                ApplicationLog.debug("Schedule sending heart-beat for license-key in admin property");
            }
        }

        // Remaining activated keys are scheduled unless they are trials or equal either key above
        // ignoring case; the 59, 61 and 67 minute periods separate the three groups.
        for (String key : ActivatedLicenses.getKeys()) {
            if(!ActivatedLicenses.isTrial(key) && !key.equalsIgnoreCase(lastOpenedKey) && !key.equalsIgnoreCase(mostRecentKey)) {
                String fid = Activation.getEntitlementId(key);
                if(fid!= null) {
                    observer.activeKeys.add(key);
                    scheduler.scheduleWithFixedDelay(new HeartbeatTask(key, fid, observer), 0, 67, TimeUnit.MINUTES);
                    ApplicationLog.debug("Schedule sending heart-beat for license keys in activated licenses list");
                }
            }
        }
    }

    /**
     * Result of one task run: the key it covers and whether that key needs no further heart-beats.
     */
    static class HeartbeatState{
        String licenseKey;
        boolean done;
    }

    class HeartbeatObserver implements Observer{
        final Set<String> activeKeys = new HashSet<>();
        /**
         * Set when start() builds the observer, so the first notification more than 23 hours later
         * shuts the scheduler down.
         */
        final LocalDateTime expiry = LocalDateTime.now().plusHours(23);


        @Override
        public void update(Observable o, Object arg) {
            if(o instanceof HeartbeatTask) {
                synchronized (activeKeys) {
                    HeartbeatState state = (HeartbeatState) arg;
                    if(state.done){
                        activeKeys.remove(state.licenseKey);
                    }
                    // Checked on every notification, not only when a key finishes, so an expired
                    // checker or a switch away from Geneious licensing also ends all heart-beats;
                    // this call runs on the scheduler's own thread.
                    if(activeKeys.size() == 0 || LocalDateTime.now().isAfter(expiry) ||
                            !LicensingMethod.Geneious.equals(GeneiousLicenseImplementation.currentLicensingMethod())) {
                        GeneiousLicenseUpdater.this.shutdownScheduler();
                    }
                }
            }else{
                throw new IllegalArgumentException(
                    String.format("Invalid notification from %s with %s",
                            o.getClass().getName(),
                            arg == null ? "no arguments" : arg.toString()
                    )
                );
            }
        }
    }
    class HeartbeatTask extends Observable implements Runnable{
        String fulfillmentId;
        String licenseKey ;

        HeartbeatTask(final String licenseKey, final String fulfillmentId, final HeartbeatObserver heartbeatObserver){
           this.fulfillmentId = fulfillmentId;
           this.licenseKey = licenseKey;
           this.addObserver(heartbeatObserver);
        }

        @Override
        public void run() {
            final HeartbeatState state = new HeartbeatState();
            state.licenseKey = licenseKey;
            // The state is marked done when the server says nothing changed or when a change was
            // reactivated; an unreachable server or a failed reactivation leaves it not done, so
            // the key keeps its heart-beat. An IllegalStateException from sendLicenseUpdate is not
            // caught here, so the executor suppresses that task's later runs and nothing is
            // published for it.
            if(checkServerConnection()) {
                if (sendLicenseUpdate(licenseKey, fulfillmentId)) {
                    if (Activation.reactivateLicense(licenseKey, fulfillmentId)) {
                        UserCheckSender.sendLicenseDetails(licenseKey, true);
                        state.done = true;
                        ApplicationLog.info("License update check was successful. ");
                    }
                }else
                    state.done= true;
            }
            // setChanged is required, or notifyObservers would skip the observer.
            setChanged();
            notifyObservers(state);
        }
    }

}
