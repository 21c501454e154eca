/*
 * Keeps a cloud license active by asking the license manager for a license again and again on one
 * background thread. start cancels any pending run and does the first heartbeat on the calling
 * thread. Each heartbeat then schedules the next one. After a licensing, connection,
 * service-unavailable or other API failure the next one comes 30 seconds later; otherwise it comes
 * after the application's license validity period minus a safety margin. A cancellation ends the
 * chain with nothing scheduled, and stopping cancels the pending heartbeat before licenses are
 * deactivated.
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

public class Heartbeater {
    private static final Logger LOGGER = LoggerFactory.getLogger(Heartbeater.class);

    private static final Duration CONNECTION_FAILURE_RETRY_INTERVAL = Duration.ofSeconds(30);
    private final CloudLicenseManager cloudLicenseManager;
    private final ScheduledExecutorService scheduledExecutorService;
    private final ApplicationInfo applicationInfo;
    /**
     * Null while nothing is scheduled; set by scheduleHeartbeatInFuture and cleared by
     * cancelNextHeartbeat.
     */
    private ScheduledFuture<?> nextHeartbeatFuture = null;
    /**
     * Limits repeated unknown-error dialogs within one sequence; cancelNextHeartbeat resets it on
     * every start and stop.
     */
    private boolean shownUnknownErrorDialogAlreadyThisSequence;

    public Heartbeater(CloudLicenseManager cloudLicenseManager, ApplicationInfo applicationInfo) {
        this.cloudLicenseManager = cloudLicenseManager;
        this.scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
        this.applicationInfo = applicationInfo;
        this.shownUnknownErrorDialogAlreadyThisSequence = false;
    }

    /**
     * Short intervals lose a fixed 2 seconds, floored at zero; longer ones shrink to three
     * quarters. For example, 8s gives 6s, 1s gives 0s and 60s gives 45s.
     */
    public static Duration getSafeHeartbeatInterval(Duration maxHeartbeatInterval) {
        final long maxAsMillis = maxHeartbeatInterval.toMillis();
        if(maxAsMillis < 10000L) {
            return Duration.ofMillis(Math.max(0L, maxAsMillis - 2000L));
        }
        return maxHeartbeatInterval.multipliedBy(3L).dividedBy(4L);
    }

    public synchronized void start() {
        cancelNextHeartbeat();
        heartbeatAndRenew(true);
    }

    /**
     * A first heartbeat runs on the caller of start; each later one runs on the executor thread
     * through scheduleHeartbeatInFuture.
     */
    private void heartbeatAndRenew(boolean firstHeartbeat) {
        boolean useShorterHeartbeatInterval = false;
        try {
            cloudLicenseManager.tryGetAndActivateLicense(firstHeartbeat);
        } catch (LicensingException | ConnectionException | ServiceUnavailableException e) {
            useShorterHeartbeatInterval = true;
        } catch (ApiException e) {
            // The dialog is handed to the UI via invokeNowOrLater, and its condition reads the
            // per-sequence flag so repeat failures do not each produce a dialog.
            ThreadUtilities.invokeNowOrLater(() -> ApiErrorHandler.maybeShowDialog(e, null, () -> !shownUnknownErrorDialogAlreadyThisSequence));
            shownUnknownErrorDialogAlreadyThisSequence = true;
            useShorterHeartbeatInterval = true;
        }
        catch (DocumentOperationException.Canceled canceled) {
            // Returning without scheduling ends the heartbeat chain until start is called again.
            return;
        }
        final Duration heartbeatInterval = useShorterHeartbeatInterval ? CONNECTION_FAILURE_RETRY_INTERVAL : getHeartbeatInterval();

        scheduleHeartbeatInFuture(heartbeatInterval);
    }

    private Duration getHeartbeatInterval() {
        // Duration.parse expects ISO-8601 text and throws on anything else; "PT1H" becomes 45
        // minutes after the safety buffer.
        final Duration applicationHeartbeatInterval = Duration.parse(applicationInfo.getDurationLicenseHeartbeatValid());
        return getSubtractSafetyBuffer() ? getSafeHeartbeatInterval(applicationHeartbeatInterval) : applicationHeartbeatInterval;
    }

    /**
     * Cancelling first keeps a queued heartbeat from reactivating a license that is about to be
     * deactivated; floatingOnly limits deactivation to FLOATING licenses.
     */
    public synchronized void stopAndDeactivateLocalAndRemoteLicenses(boolean floatingOnly) {
        cancelNextHeartbeat();

        if (floatingOnly) {
            cloudLicenseManager.deactivateSaasLicenseLocallyAndRemotely(licenseDetails ->
                    licenseDetails.licenseType == CloudLicenseManager.LicenseType.FLOATING);
        } else {
            cloudLicenseManager.deactivateSaasLicenseLocallyAndRemotely();
        }
    }

    private void cancelNextHeartbeat() {
        if (nextHeartbeatFuture != null) {
            // Passing false lets a heartbeat already running finish rather than interrupting it.
            nextHeartbeatFuture.cancel(false);
            nextHeartbeatFuture = null;
        }
        shownUnknownErrorDialogAlreadyThisSequence = false;
    }

    private void scheduleHeartbeatInFuture(Duration howLongIntoTheFuture) {
        final long nextRenewalTimeEpochMillis = Instant.now().plus(howLongIntoTheFuture).toEpochMilli();
        // The delay is measured against the clock again and clamped at zero, so a 45s interval
        // gives roughly 45000 ms and never a negative delay.
        long delay = nextRenewalTimeEpochMillis - System.currentTimeMillis();
        delay = Math.max(0L, delay);
        nextHeartbeatFuture = scheduledExecutorService.schedule(() -> heartbeatAndRenew(false), delay, TimeUnit.MILLISECONDS);
    }

    /**
     * Always true here, so getHeartbeatInterval always applies getSafeHeartbeatInterval; returning
     * false would use the raw server interval.
     */
    boolean getSubtractSafetyBuffer() {
        return true;
    }

    public SaasCertificateDetails getSaasCertificateDetails() {
        return CloudLicenseManager.getSaasCertificateDetails();
    }
}
