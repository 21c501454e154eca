/*
 * Runs license heartbeats. start cancels any pending run and does one heartbeat at once on the
 * calling thread, and after that each heartbeat schedules the next on a single background thread,
 * forming a chain. After a licensing, connection, service-unavailable or API failure, the next try
 * comes after 30 seconds. After success it comes after the application's heartbeat-valid duration,
 * shortened by a safety buffer. A canceled operation ends the chain without scheduling another
 * run, and stopAndDeactivateLocalAndRemoteLicenses cancels the chain before it deactivates
 * licenses.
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
import com.nordedex.plugins.geneiouscloud.activate.exceptions.LicensingException;

import java.time.Duration;
import java.time.Instant;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts the process of checking whether we have a license and renewing it on the right schedule if so
 */
public class Heartbeater {
    private static final Logger LOGGER = LoggerFactory.getLogger(Heartbeater.class);
    private static final Duration CONNECTION_FAILURE_RETRY_INTERVAL = Duration.ofSeconds(30);
    private final CloudLicenseManager cloudLicenseManager;
    private final ScheduledExecutorService scheduledExecutorService;
    private final ApplicationInfo applicationInfo;
    private ScheduledFuture<?> nextHeartbeatFuture = null;
    /**
     * True once an API error dialog has been requested in the current sequence;
     * cancelNextHeartbeat clears it on both start and stop.
     */
    private boolean shownUnknownErrorDialogAlreadyThisSequence;

    public Heartbeater(CloudLicenseManager cloudLicenseManager, ApplicationInfo applicationInfo) {
        this.cloudLicenseManager = cloudLicenseManager;
        // With a single thread, scheduled heartbeats run one at a time.
        this.scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
        this.applicationInfo = applicationInfo;
        this.shownUnknownErrorDialogAlreadyThisSequence = false;
    }

    public static Duration getSafeHeartbeatInterval(Duration maxHeartbeatInterval) {

        //Below 10s, subtract 2s (never going below zero); otherwise use three quarters of the interval.
        long maxAsMillis = maxHeartbeatInterval.toMillis();
        // For example, 8s gives 6s, 1s gives 0, and 60s gives 45s.
        if(maxAsMillis < 10_000) return Duration.ofMillis(Math.max(0, maxAsMillis - 2000));
        else return maxHeartbeatInterval.multipliedBy(3).dividedBy(4);
    }

    /**
     * Go online and try to check licensing details and run heartbeat.
     */
    public synchronized void start() {
        cancelNextHeartbeat();
        // true tells the license manager that this is the first heartbeat of a new sequence.
        heartbeatAndRenew(true);
    }

    private void heartbeatAndRenew(boolean firstHeartbeat) {
        boolean useShorterHeartbeatInterval = false;
        try {
            cloudLicenseManager.tryGetAndActivateLicense(firstHeartbeat);
        } catch (LicensingException | ConnectionException | ServiceUnavailableException e) {
            useShorterHeartbeatInterval = true; //Will just try again
        } catch (ApiException e) {
            // The dialog is handed to the UI thread with a supplier that reports whether a dialog
            // was already shown in this sequence.
            ThreadUtilities.invokeNowOrLater(() -> ApiErrorHandler.maybeShowDialog(e, null, () -> !shownUnknownErrorDialogAlreadyThisSequence));
            shownUnknownErrorDialogAlreadyThisSequence = true;
            useShorterHeartbeatInterval = true; //Retry again later
        } catch (DocumentOperationException.Canceled canceled) {
            // Returning here skips scheduling, so no further heartbeat runs until start is called
            // again.
            return;
        }

        Duration heartbeatInterval = useShorterHeartbeatInterval ? CONNECTION_FAILURE_RETRY_INTERVAL : getHeartbeatInterval();
        scheduleHeartbeatInFuture(heartbeatInterval);
    }

    private Duration getHeartbeatInterval() {
        // The value is parsed as an ISO-8601 duration; for example, "PT1H" becomes 45 minutes once
        // the safety buffer is applied.
        Duration applicationHeartbeatInterval = Duration.parse(applicationInfo.getDurationLicenseHeartbeatValid());

        return getSubtractSafetyBuffer() ? getSafeHeartbeatInterval(applicationHeartbeatInterval) : applicationHeartbeatInterval;
    }

    /**
     * Stop heartbeats and deactivate licenses locally and remotely.
     */
    public synchronized void stopAndDeactivateLocalAndRemoteLicenses(boolean floatingOnly) {
        cancelNextHeartbeat();
        if (floatingOnly) {
            // Only licenses whose details have the FLOATING type are deactivated.
            cloudLicenseManager.deactivateSaasLicenseLocallyAndRemotely(licenseDetails -> licenseDetails.licenseType == CloudLicenseManager.LicenseType.FLOATING);
        } else {
            cloudLicenseManager.deactivateSaasLicenseLocallyAndRemotely();
        }
    }

    private void cancelNextHeartbeat() {
        if (nextHeartbeatFuture != null) {
            // false lets a heartbeat that is already running finish instead of interrupting it.
            nextHeartbeatFuture.cancel(false);
            nextHeartbeatFuture = null;
        }
        shownUnknownErrorDialogAlreadyThisSequence = false;
    }

    private void scheduleHeartbeatInFuture(Duration howLongIntoTheFuture) {
        // The delay comes from an absolute target time, so it equals the interval minus the few
        // milliseconds between the two clock reads.
        long nextRenewalTimeEpochMillis = Instant.now().plus(howLongIntoTheFuture).toEpochMilli();
        long delay = nextRenewalTimeEpochMillis - System.currentTimeMillis();
        // safety against delay being < 0, so a late run restarts immediately
        delay = Math.max(0, delay);
        nextHeartbeatFuture = scheduledExecutorService.schedule(() -> heartbeatAndRenew(false),
                delay, TimeUnit.MILLISECONDS);
    }

    /**
     * This method is package-private and not final, so a subclass in the same package can turn off
     * the buffer; here it always returns true.
     */
    boolean getSubtractSafetyBuffer() {
        return true;
    }

    public SaasCertificateDetails getSaasCertificateDetails() {
        return CloudLicenseManager.getSaasCertificateDetails();
    }
}
