/*
 * Re-checks a Flexnet-local license on the inherited single-thread scheduler, first at once and
 * then 55 minutes after each run ends, and shuts the scheduler down once a check succeeds or the
 * failures run out.
 */
package com.nordedex.iseek.application.licensecheck;

import com.nordedex.geneious.common.logging.ApplicationLog;
import com.nordedex.iseek.application.phonehome.UserCheckSender;
import com.nordedex.iseek.license.GeneiousLicenseImplementation;
import com.nordedex.iseek.license.flexnetactivation.Activation;

import java.util.concurrent.TimeUnit;

/**
 * An Automatic license update check that sends a license check request and activation request in the background every 55 minutes.
 */
class FlexnetLicenseUpdater extends LicenseUpdateChecker {
    /**
     * Counts failed runs and is never reset; a failing run retries while the count is still 20 or
     * less, so the 22nd consecutive failure shuts the scheduler down.
     */
    private int retryCount = 0;


    @Override
    public void  start() {
        final Runnable runnable =  () -> {
            final String key = GeneiousLicenseImplementation.getLicenseKey();
            if(!checkLicense(key,  Activation.getEntitlementId(key)) && retryCount <= 20){
                retryCount +=1;
                return;
            }
            shutdownScheduler();
            ApplicationLog.info("License update check was successful. " + retryCount);
        };
        scheduler.scheduleWithFixedDelay(runnable, 0, 55, TimeUnit.MINUTES);
    }

    /**
     * Returns true when the server reports no change, or when a change is followed by a reachable
     * server and a successful reactivation; network errors and a null key or FID arrive as the
     * caught exceptions and count as failure.
     */
    private boolean checkLicense(final String key, final String fid){
        try{
            if(!sendLicenseUpdate(key, fid))
                return true;
            if(checkServerConnection() && Activation.reactivateLicense(key, fid)) {
                UserCheckSender.sendLicenseDetails(key, true);
                return true;
            }
        }catch(IllegalStateException | IllegalArgumentException e){
            ApplicationLog.error("License update check failed: " + e.getMessage());
        }
        return false;
    }

}
