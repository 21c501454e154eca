/*
 * Posts an EndUserDetails JSON body to the configured USER_CHECK_URL and retries every five
 * seconds on a single shared scheduler until the endpoint answers 200 or 204. The public entry
 * points return at once outside a distribution build, in tests or when headless. Otherwise they
 * resend a saved pending body, report the currently installed license, or report a license looked
 * up by key. Each send replaces any retry loop still running. A failed attempt saves the body as
 * the pending check for sendUserCheck to resend later, and success marks the check complete so
 * nothing more is sent.
 */
package com.nordedex.iseek.application.phonehome;

import com.nordedex.geneious.common.config.Configuration;
import com.nordedex.geneious.common.logging.ApplicationLog;
import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.iseek.license.GeneiousLicenseImplementation;
import com.nordedex.iseek.license.LicenseInfo;
import com.nordedex.iseek.license.LicenseStatus;
import com.nordedex.iseek.license.LicenseType;
import com.nordedex.iseek.license.flexnetactivation.Activation;
import com.nordedex.utilities.Utils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class UserCheckSender {

    /**
     * The exact bytes posted on each attempt, and what is saved as the pending check when an
     * attempt fails.
     */
    private byte[] requestBody;

    /**
     * Resends a previously saved body as it is, without rebuilding details from the current
     * license.
     */
    private UserCheckSender(byte[] requestBody) {
        this.requestBody = requestBody;
    }

    /**
     * If serialization fails, only an error naming the details is logged; toString masks the key
     * in that message.
     */
    public UserCheckSender(EndUserDetails endUserDetails) {
        try {
            requestBody = endUserDetails.convertToByte();
        } catch (IOException e) {
            ApplicationLog.error("Couldn't send lks call for " + endUserDetails.toString());
        }
    }

    /**
     * Static and shared by all instances, so only one retry loop runs at a time; scheduleRetries
     * reassigns it.
     */
    private static ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);

    /**
     * Sends a user check for this machine unless one has already been completed,
     * retrying every few seconds until it succeeds.
     */
    public static void sendUserCheck() {
        if(!PrivateApiUtilities.isRunningFromADistribution() || TestGeneious.isRunningTest() || Geneious.isHeadless()) {
            return;
        }
        // Order matters: a completed check wins over a pending one, and a fresh report of the
        // current license is built only when neither exists.
        if(Utils.isUserCheckComplete()) {
            // Do nothing. LKS calls don't need to be made.
        } else if(Utils.hasPendingUserCheck()) {
            sendPendingDetails();
        } else {
            sendCurrentLicense(false);
        }
    }

    /**
     * This method will extract the user details for the given license key and send them.
     */
    public static void sendLicenseDetails(String licenseKey, boolean currentLicense) {
        if(!PrivateApiUtilities.isRunningFromADistribution() || TestGeneious.isRunningTest() || Geneious.isHeadless()) {
            return;
        }
        String currentlyStoredKey = GeneiousLicenseImplementation.getLicenseKey();
        // A blank key or the key already stored counts as the current license, and is sent with
        // isActivation set to the opposite of currentLicense. Any other key is looked up in the
        // trust store. For example, sendLicenseDetails(" ", false) sends the current license as an
        // activation.
        if (("".equals(licenseKey.trim())) || licenseKey.trim().equals(currentlyStoredKey)) {
            UserCheckSender.sendCurrentLicense(!currentLicense);
        } else {
            UserCheckSender.sendTrustStoreLicense(licenseKey);
        }
    }

    /**
     * Even if there are retryable calls already on a thread, we will replace them.
     */
    static void sendPendingDetails() {
        final UserCheckSender instance = new UserCheckSender(Utils.getPendingUserCheck());
        instance.scheduleRetries();
    }

    /**
     * Even if there are retryable calls already on a thread, we will replace them.
     */
    static void sendCurrentLicense(boolean isActivation) {
        // Any exception while reading license data or building the body is logged, and nothing is
        // scheduled.
        try {
            LicenseType lt = GeneiousLicenseImplementation.getLicenseType();
            Date expiryDate = GeneiousLicenseImplementation.getExpiryDate();
            String licenseeName = GeneiousLicenseImplementation.getLicenseeName();
            String licenseModality = GeneiousLicenseImplementation.getLicenseModality();
            String licenseKey = GeneiousLicenseImplementation.getLicenseKey();
            String entitlementId = GeneiousLicenseImplementation.getFulfillmentId();
            LicenseStatus currentLicenseStatus = GeneiousLicenseImplementation.getLicenseStatus();
            EndUserDetails endUserDetails = new EndUserDetails(isActivation, licenseeName, licenseKey, entitlementId, lt, currentLicenseStatus, expiryDate, licenseModality);
            UserCheckSender instance = new UserCheckSender(endUserDetails);
            instance.scheduleRetries();
        } catch (Exception e) {
            ApplicationLog.error("Couldn't load license information to send to LKS." + e.getMessage());
        }
    }

    static void sendTrustStoreLicense(String licenseKey) {
        try {
            LicenseInfo licenseInfo = Activation.getLicenseInfo(licenseKey);
            // With no trust-store record for the key, the current license is reported instead,
            // flagged as an activation.
            if (licenseInfo == null) {
                ApplicationLog.error("Couldn't load license information from trust-store sending details load from current license.");
                sendCurrentLicense(true);
            } else {
                LicenseType lt = licenseInfo.getLicenseType();
                Date expiryDate = licenseInfo.getExpiryDate();
                String licenseeName = licenseInfo.getLicenseeName();
                String licenseModality = licenseInfo.getLicenseModality().toString();
                String entitlementId = Activation.getEntitlementId(licenseKey);
                // The other details come from the trust-store record, but the status is still that
                // of the current license.
                LicenseStatus currentLicenseStatus = GeneiousLicenseImplementation.getLicenseStatus();
                EndUserDetails endUserDetails = new EndUserDetails(true, licenseeName, licenseKey, entitlementId, lt, currentLicenseStatus, expiryDate, licenseModality);
                UserCheckSender instance = new UserCheckSender(endUserDetails);
                instance.scheduleRetries();
            }
        } catch (Exception e) {
            ApplicationLog.error("Couldn't load license information to send to LKS." + e.getMessage());
        }
    }

    /**
     * The first attempt runs immediately, and each failed attempt is followed by a five-second
     * wait after it finishes. A successful attempt stops the scheduler from inside its own task.
     */
    private void scheduleRetries() {
        if(!scheduler.isShutdown()) {
            stopScheduler();
        }
        // A fresh pool is needed because a shut-down executor accepts no new tasks.
        scheduler = Executors.newScheduledThreadPool(1);
        Runnable r = () -> {
            if(postDetails()) {
                stopScheduler();
            }
        };
        scheduler.scheduleWithFixedDelay(r, 0L, 5L, TimeUnit.SECONDS);
    }

    /**
     * Requests an orderly shutdown and waits up to 800 ms, then interrupts whatever is still
     * running. It does the same if the wait itself is interrupted.
     */
    private void stopScheduler() {
        scheduler.shutdown();
        try {
            if(!scheduler.awaitTermination(800, TimeUnit.MILLISECONDS)) {
                scheduler.shutdownNow();
            }
        } catch(InterruptedException e) {
            scheduler.shutdownNow();
        }
    }

    /**
     * @return true if the LKS endpoint responded with a 200 or 204 status-code.
     */
    private boolean postDetails() {
        HttpURLConnection con = null;
        OutputStream outputStream = null;
        try {
            URL url = new URL(Configuration.getInstance().getString("USER_CHECK_URL"));
            con = (HttpURLConnection) url.openConnection();
            con.setDoOutput(true);
            con.setRequestMethod("POST");
            con.setRequestProperty("Content-Type", "application/json");
            outputStream = con.getOutputStream();
            outputStream.write(requestBody);
            outputStream.flush();
            outputStream.close();
            outputStream = null; // In case the exception is thrown, don't close it in finally
            int responseCode = con.getResponseCode();

            // Any other status, such as 500 or a redirect, counts as a failure, and the body is
            // kept for a later send.
            if(responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_NO_CONTENT) {
                Utils.markUserCheckComplete();
                return true;
            } else {
                Utils.savePendingUserCheck(requestBody);
            }
        } catch (IOException e) {
            // A network or URL failure is treated like a bad status: the body is saved and the
            // attempt returns false so the loop retries.
            Utils.savePendingUserCheck(requestBody);
        } finally {
            GeneralUtilities.attemptClose(outputStream);
            if(con != null) {
                con.disconnect();
            }
        }

        return false;
    }

}
