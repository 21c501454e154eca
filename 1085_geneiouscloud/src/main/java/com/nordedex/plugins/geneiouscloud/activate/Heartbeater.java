/*
 * Keeps a cloud licence activated by repeatedly asking CloudLicenseManager to fetch and activate
 * it, chaining each attempt onto a single-thread scheduler. start cancels any pending attempt and
 * runs the first one at once on the caller's thread. Each later attempt schedules the next itself:
 * after 30 seconds if it failed, or after the server-given interval (shortened by a safety buffer)
 * if it succeeded. A cancelled attempt schedules nothing, so the chain ends until start is called
 * again. stopAndDeactivateLocalAndRemoteLicenses ends the chain and removes licences.
 */
package com.nordedex.plugins.geneiouscloud.activate;

import com.nordedex.geneious.privateApi.SaasCertificateDetails;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.nucleus.rest.client.error.ApiException;
import com.nordedex.nucleus.rest.client.error.ConnectionException;
import com.nordedex.nucleus.rest.client.error.ServiceUnavailableException;
import com.nordedex.nucleus.rest.model.ApplicationInfo;
import com.nordedex.plugins.geneiouscloud.ApiErrorHandler;
import com.nordedex.plugins.geneiouscloud.exceptions.LicensingException;

import java.time.Duration;
import java.time.Instant;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class Heartbeater {
    private static final Duration CONNECTION_FAILURE_RETRY_INTERVAL = Duration.ofSeconds(30);

    private final CloudLicenseManager cloudLicenseManager;
    private final ScheduledExecutorService scheduledExecutorService;
    private final ApplicationInfo applicationInfo;

    private ScheduledFuture<?> nextHeartbeatFuture = null;
    /**
     * Limits the unknown-error dialog to one per heartbeat sequence; cancelNextHeartbeat resets
     * it, so each start or stop begins a new sequence.
     */
    private boolean shownUnknownErrorDialogAlreadyThisSequence;

    public Heartbeater(CloudLicenseManager cloudLicenseManager, ApplicationInfo applicationInfo) {
        this.cloudLicenseManager = cloudLicenseManager;
        scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
        this.applicationInfo = applicationInfo;
        shownUnknownErrorDialogAlreadyThisSequence = false;
    }

    /**
     * Intervals under 10 seconds lose 2 seconds, never going below zero (5s gives 3s, 1s gives 0).
     * Longer intervals are cut to three quarters (60s gives 45s).
     */
    public static Duration getSafeHeartbeatInterval(Duration maxHeartbeatInterval) {
        long maxAsMillis = maxHeartbeatInterval.toMillis();
        if(maxAsMillis < 10_000)
        {
            return Duration.ofMillis(Math.max(0, maxAsMillis - 2_000));
        }

        return maxHeartbeatInterval.multipliedBy(3).dividedBy(4); // Heartbeat is 3/4 of the safety
    }

    /**
     * Activates the locally stored license immediately, then attempts to heartbeat and, if successful, will renew the license locally
     */
    public synchronized void start() {
        cancelNextHeartbeat();
        heartbeatAndRenew(true);
    }

    /**
     * Attempts to heartbeat with the server and, if successful, will renew the licence locally.
     * If the heartbeat fails, the licence will not be removed yet, but the next heartbeat attempt will be scheduled
     */
    private void heartbeatAndRenew(boolean firstHeartbeat) {
        boolean useShorterHeartbeatInterval = false;
        try {
            // The first attempt passes true so the manager can treat it differently from the
            // scheduled retries that pass false.
            cloudLicenseManager.tryGetAndActivateLicense(firstHeartbeat);
        }catch(LicensingException | ConnectionException | ServiceUnavailableException e) {
            useShorterHeartbeatInterval = true;
        } catch (ApiException e) {
            // The supplier lets the error handler check the once-per-sequence flag before showing
            // a dialog, and the flag is set straight after.
            ThreadUtilities.invokeNowOrLater(() -> ApiErrorHandler.maybeShowDialog(e, null, () -> !shownUnknownErrorDialogAlreadyThisSequence));
            shownUnknownErrorDialogAlreadyThisSequence = true;
            useShorterHeartbeatInterval = true;
        } catch (DocumentOperationException.Canceled canceled) {
            // Returns before rescheduling, which ends the heartbeat chain.
            return;
        }

        Duration heartbeatInterval = useShorterHeartbeatInterval ? CONNECTION_FAILURE_RETRY_INTERVAL : getHeartbeatInterval();
        scheduleHeartbeatInFuture(heartbeatInterval);
    }

    private Duration getHeartbeatInterval() {
        // The server gives the validity as an ISO-8601 duration text, so "PT1H" parses to one hour
        // and becomes 45 minutes after the buffer.
        Duration applicationHeartbeatInterval = Duration.parse(applicationInfo.getDurationLicenseHeartbeatValid());
        return getSubtractSafetyBuffer() ? getSafeHeartbeatInterval(applicationHeartbeatInterval) : applicationHeartbeatInterval;
    }

    /**
     * Stops the heartbeat service and deactivates the licenses locally and remotely
     */
    public synchronized void stopAndDeactivateLocalAndRemoteLicenses(boolean floatingOnly) {
        cancelNextHeartbeat();
        if(floatingOnly) {
            // Only licences whose type is FLOATING are deactivated. Other types stay active, but
            // heartbeats stop either way.
            cloudLicenseManager.deactivateSaasLicenseLocallyAndRemotely(licenseDetails -> licenseDetails.licenseType == CloudLicenseManager.LicenseType.FLOATING);
        } else {
            cloudLicenseManager.deactivateSaasLicenseLocallyAndRemotely();
        }
    }

    private void cancelNextHeartbeat() {
        if(nextHeartbeatFuture != null) {
            // Passing false lets an attempt that is already running finish rather than
            // interrupting it.
            nextHeartbeatFuture.cancel(false);
            nextHeartbeatFuture = null;
        }
        shownUnknownErrorDialogAlreadyThisSequence = false;
    }

    private void scheduleHeartbeatInFuture(Duration howLongIntoTheFuture) {
        long nextRenewalTimeEpochMillis = Instant.now().plus(howLongIntoTheFuture).toEpochMilli();
        // Converts the target time back into a delay from now, clamped at zero, so the executor
        // never gets a negative delay.
        long delay = nextRenewalTimeEpochMillis - System.currentTimeMillis();
        delay = Math.max(0, delay);
        nextHeartbeatFuture = scheduledExecutorService.schedule(() -> this.heartbeatAndRenew(false), delay, TimeUnit.MILLISECONDS);
    }

    // Whether the server's heartbeat interval is shortened by a safety buffer
    boolean getSubtractSafetyBuffer() {
        return true;
    }

    public SaasCertificateDetails getSaasCertificateDetails() {
        return CloudLicenseManager.getSaasCertificateDetails();
    }

    public CloudLicenseManager getCloudLicenseManager() {
        return cloudLicenseManager;
    }
}
