/*
 * Obtains a license key from a key server through a client library, parses its two text lines into
 * a LicenseState and reports failures in dialogs. The license field holds the client object during
 * a fetch and after a success; each failure path resets it to null and returns null. Queue status
 * and the obtaining flag are shared through static fields of ZalravioSession. Once a key request
 * has been made, the listener is told when the attempt has produced a result or failed.
 */
package com.nordedex.iseek.license;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.zalravio.License;
import com.zalravio.LicenseException;
import com.zalravio.ksapi;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;

import org.virion.jam.util.SimpleListener;

final class ZalravioLicenseFetcher {
    private License license;

    License getLicense() {
        return license;
    }

    /**
     * Runs the same fetch with a listener that ignores notifications.
     */
    LicenseState fetchLicense(boolean isSilent) {
        return fetchLicenseWithListener(isSilent, new SimpleListener() {
            @Override
            public void objectChanged() {
                // do nothing
            }
        });
    }

    LicenseState fetchLicenseWithListener(boolean isSilent,
                                                 SimpleListener licenseFetchAttemptListener) {
        license = ZalravioSession.createLicense();
        // In silent mode, when the client can report status and says no license can be obtained,
        // this returns null without contacting the server or notifying the listener.
        if (isSilent
                && License.clientCanGetInfo()
                && !License.canObtain()) 
        {
            // tell the caller that the license wasn't obtained by returning null
            license = null;
            return null;
        }

        // Queue status is cleared before each attempt and set again only by a KEY_ONQUEUE error.
        ZalravioSession.onQueue = false;
        String keyAsText;
        try {
            keyAsText = obtainKeyString();
            try {
                final LicenseState licenseToInstate = parseLicense(keyAsText);
                licenseFetchAttemptListener.objectChanged();

                // An invalid license shows the wrong-version or expired dialog, even in silent
                // mode, and then falls through to null.
                if (licenseToInstate.isValid()) {
                    return licenseToInstate;
                } else {
                    showExpiredDialog(getLicenseFileProblem(licenseToInstate));
                }
            } catch(Exception e) {
                // Any parse failure lands here, including key text with fewer than two lines. The
                // invalid-key dialog is shown only when not silent and the client can queue
                // silently.
                licenseFetchAttemptListener.objectChanged();
                if (!isSilent && License.clientCanQueueSilently()) {
                    showInvalidKeyError();
                }
            }
        } catch(LicenseException exc) {
            licenseFetchAttemptListener.objectChanged();
            if (!isSilent) {
                // handleLicenseError runs only when shouldReportError returns false, that is when
                // the client can queue silently or the error is KEY_NOCLIENT, NOT_LINKED or
                // TOO_OLD.
                if(!shouldReportError(exc)) {
                    handleLicenseError(exc);
                }
            }
            if (exc.getError() == ksapi.ErrorMessage.KEY_ONQUEUE) {
                ZalravioSession.onQueue = true;
            }
        }
        // we won't keep a license object unless we've actually got something.
        license = null;
        return null;
    }

    private boolean isKeyMissing(LicenseException exc) {
        return exc.getError() == ksapi.ErrorMessage.KEY_NOCLIENT
            || exc.getError() == ksapi.ErrorMessage.KEY_SERVERNOTFOUND;
    }

    private boolean shouldReportError(LicenseException exc) {
        if(License.clientCanQueueSilently()) {
            return false;
        }
        return (exc.getError() != ksapi.ErrorMessage.KEY_NOCLIENT
            && exc.getError() != ksapi.ErrorMessage.NOT_LINKED
             && exc.getError() != ksapi.ErrorMessage.TOO_OLD);
    }

    /**
     * A wrong version takes precedence; every other invalid state is reported as expired.
     */
    private String getLicenseFileProblem(LicenseState licenseState) {
        if (licenseState.isWrongVersion()) {
            return "The license file on the server does is not current for this version of Geneious";
        } else {
            return "The license file on the server is expired.";
        }
    }

    private String obtainKeyString() throws LicenseException {
        // Request flags for obtain; bit 0x20000 is added when the client can queue silently.
        int kd = 1881145344;
        if(License.clientCanQueueSilently()) {
            kd = kd | 0x20000;
        }
        // Cleared in finally, so the flag drops back even when obtain throws.
        ZalravioSession.obtaining = true;
        try {
            String license_key = new String(license.obtain(kd));
            return license_key;
        } finally {
            ZalravioSession.obtaining = false;
        }
    }

    private LicenseState parseLicense(String keyAsText) throws IOException, InvalidLicenseException {
        BufferedReader reader = new BufferedReader(new StringReader(keyAsText));
        String geneiousStr = reader.readLine();
        // readLine returns null when the text has only one line, so trim throws and the caller
        // treats the key as invalid.
        String licenseStr = reader.readLine().trim();

        return new LicenseState(true,
            new LicenseContext(), GeneiousKeyLicense
                .parse(licenseStr,
                    geneiousStr), UserLicenseSerializers.readRegistration());
    }

    private void showInvalidKeyError() {
        EvolveLicenseHelper.showLicenseMessage("The license file on the server" +
                " contains an invalid key.",
            "Invalid Key", true);
    }

    private void showExpiredDialog(String productName) {
        EvolveLicenseHelper.showLicenseMessage(
            productName,
            "License Expired", true);
    }

    /**
     * Queue errors get the waiting notice, missing client or server errors get the setup notice,
     * and anything else gets the key server error.
     */
    private void handleLicenseError(LicenseException exc) {
        if (exc.getError() == ksapi.ErrorMessage.KEY_ONQUEUE) {
            showNoLicensesFree(exc);
        } else {
            if (isKeyMissing(exc)) {
                showSwitchError(exc);
            } else {
                showKeyServerError(exc);
            }
        }
    }

    private void showKeyServerError(LicenseException exc) {
        EvolveLicenseHelper.showLicenseMessage(
            "Error getting key from KeyServer: " + exc.getMessage(),
            "Invalid Key", true);
    }

    private void showSwitchError(LicenseException exc) {
        EvolveLicenseHelper.showLicenseMessage("Geneious cannot switch to using Zalravio K2 licensing. "
                +  exc.getError().getMessage(), "KeyAccess Not Set Up Correctly", false);
    }

    private void showNoLicensesFree(LicenseException exc) {
        Dialogs.showMessageDialog(exc.getError().getMessage() + ".  You will be given" +
                " a license from KeyServer when one comes available.", "No Licenses Free");
    }
}
