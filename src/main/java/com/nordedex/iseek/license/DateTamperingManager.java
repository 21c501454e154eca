/*
 * Tracks the system clock between calls and moves a license from enabled to temporarily and then
 * permanently disabled when the clock goes backwards too far. checkDateChange is the entry point:
 * it classifies the change since the last call, records the latest time seen, re-enables a
 * disabled license once the clock passes that time, and hands large backward moves to
 * reportClockTampering. reportClockTampering counts reversals against the policy's maxReversals.
 * State changes happen under the instance lock, while dialogs run on new threads.
 */
package com.nordedex.iseek.license;

import com.nordedex.geneious.common.AppBuild;
import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;

import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Used to track the system date and disable the license if it appears that the date has been tampered with.
 * <p/>
 * The tampering manager keeps track of the last known date that was recorded. If the date goes backwards by more
 * than a day, or by more than two days in total, the clock is treated as tampered with. If a later date than any
 * previously seen is encountered then a temporarily disabled license is re-enabled.
 */
final class DateTamperingManager {
    /**
     * When set, a temporarily disabled license is not re-enabled by the clock moving forward;
     * disableTemporarily sets it, and a temporary disable caused by clock tampering clears it.
     */
    private boolean lockedOut = false;
    public interface DateTamperingPolicy {
        boolean canReenable();
        int maxReversals();
    }

    enum EnabledStatus {
        ENABLED, DISABLED_TEMPORARILY, DISABLED_PERMANENTLY
    }

    /**
     * Static, so at most one tampering dialog appears across all instances until a re-enable
     * dialog clears the flag.
     */
    private static boolean errorDialogShown = false;

    /**
     * Keeps track of whether a re-enable dialog has been shown. Reset when the clock tampering dialog is shown,
     * set when the re-enable dialog is displayed.
     */
     private static boolean reenableDialogShown = false;

    private EnabledStatus enabledStatus = EnabledStatus.ENABLED;
    private Date lastKnownDate;
    private int reversalCount;
    private Date maxSeenDate;

    /**
     * Running total of every backward move this instance has seen; it is never reduced, so small
     * reversals add up toward the two-day limit.
     */
    private long backwardsMillis = 0;

    private static final long ONE_HOUR_MILLIS = 60 * 60 * 1000;
    private static final long TWO_DAYS_MILLIS = 48 * ONE_HOUR_MILLIS;
    private static final long ONE_DAY_MILLIS = 24 * ONE_HOUR_MILLIS;
    
    DateTamperingManager(EnabledStatus enabledStatus, Date lastKnownDate, int reversalCount) {
        this.enabledStatus = enabledStatus;
        this.lastKnownDate = lastKnownDate;
        this.reversalCount = reversalCount;
        // maxSeenDate starts at the stored last known date; setMaxSeenDate can replace it
        // afterwards.
        this.maxSeenDate = lastKnownDate;
    }

    DateTamperingManager() {
        this.enabledStatus = EnabledStatus.ENABLED;
        // A fresh manager starts enabled at the current time with no reversals.
        this.lastKnownDate = ManagedLicense.getCurrentTime();
        this.maxSeenDate = new Date(lastKnownDate.getTime());
        this.reversalCount = 0;
    }

    void setMaxSeenDate(Date maxDate) {
        maxSeenDate = maxDate;
    }

    private void reportClockTampering(final DateTamperingPolicy policyHandler, Date oldDate) {
        final AtomicReference<String> messageRef = new AtomicReference<String>();
        final String footer = "If you believe that you are receiving this message in error and it has happened repeatedly, " + PrivateApiUtilities.PLEASE_USE_SUPPORT_BUTTON + ".\n\n" +
                    "The Westbrook Software development team.";
        final String dateChangeDetails = "The date changed from " + oldDate + " to " + lastKnownDate + ". ";
        synchronized (this) {
            reversalCount++;
            int maxMessageReversals = policyHandler.maxReversals();
            // With maxReversals 6, reversals 1 to 3 only warn, 4 to 6 disable temporarily, and 7
            // onward disable permanently; with 5, only reversals 1 and 2 warn, since 5 / 2 is 2.
            if(reversalCount <= maxMessageReversals / 2) {
                messageRef.set(AppBuild.getAppName() + " has detected that the system date setting has changed unexpectedly. " + dateChangeDetails + 
                        "This may indicate faulty hardware, or an attempt to reactivate an expired license. " +
                        "Your license will remain active for now. However, should this reoccur several times then " + AppBuild.getAppName() + " will deactivate this license permanently.\n\n" + footer);
            } else if(reversalCount <= maxMessageReversals) {
                messageRef.set(AppBuild.getAppName() + " has detected repeated unexpected changes in the system clock. " + dateChangeDetails + 
                        "The license has been temporarily deactivated and can be reactivated by restarting " + AppBuild.getAppName() +
                        ". If this reoccurs, " + AppBuild.getAppName() + " may permanently deactivate this license.\n\n" + footer);
                // Passing true leaves lockedOut false, so a later forward clock can re-enable the
                // license.
                setTemporarilyDisabled(true);
            } else {
                messageRef.set(AppBuild.getAppName() + " has permanently deactivated this license because of repeated unexpected changes in the system clock." + dateChangeDetails + 
                        "\n\n" + footer);
                disablePermanently();
            }
        }

        // The count is raised and the status changed even when the dialog is suppressed.
        if (errorDialogShown) return;
        errorDialogShown = true;
        reenableDialogShown = false;
        new Thread() {
            public void run() {
                Dialogs.showMessageDialog(messageRef.get(), "License error", GuiUtilities.getMainFrame(), Dialogs.DialogIcon.WARNING);
            }
        }.start();
    }

    enum DateChange {
        WentForwardOverAMinute,WentForwardUnderAMinute, WentBackwards
    }

    // Compares the current time with the last known date, reporting tampering if it went backwards too far
    DateChange checkDateChange(DateTamperingPolicy policyHandler) {
        boolean shouldLogTampering = false;
        Date oldDate = this.lastKnownDate;

        DateChange result;
        synchronized (this) {
            Date now = ManagedLicense.getCurrentTime();

            // Example: one jump back of 30 hours exceeds a day and is reported. Jumps of 20 hours
            // are not reported alone, but the third brings the total to 60 hours, over two days,
            // and is reported.
            if(now.before(oldDate)) {
                // Date has gone backwards. Might be just a timezone change, so only large or accumulated
                // reversals are treated as tampering
                long residual = oldDate.getTime() - now.getTime();
                assert residual > 0;
                backwardsMillis += residual;
                if(residual > ONE_DAY_MILLIS || backwardsMillis > TWO_DAYS_MILLIS) {
                    shouldLogTampering = true;
                }
                result =  DateChange.WentBackwards;
            } else if(now.getTime() > oldDate.getTime() + 1000 * 60) {
                result =  DateChange.WentForwardOverAMinute;
            } else {
                result =  DateChange.WentForwardUnderAMinute;
            }

            // Once the clock passes the highest time seen, any status other than ENABLED is
            // cleared unless lockedOut is set; the policy only decides whether the dialog appears.
            if(now.after(maxSeenDate)) {
                maxSeenDate = now;
                if(enabledStatus != EnabledStatus.ENABLED && !lockedOut) {
                    reenable();
                    if(policyHandler.canReenable() && !reenableDialogShown) {
                        reenableDialogShown = true;
                        // Clearing errorDialogShown lets the next tampering report show its dialog
                        // again.
                        errorDialogShown = false;
                        new Thread() {
                            public void run() {
                                Dialogs.showMessageDialog("Your license has been re-enabled because the system clock has been set forward again", "License Re-enabled", GuiUtilities.getMainFrame(), Dialogs.DialogIcon.WARNING);
                            }
                        }.start();

                    }
                }
            }

            lastKnownDate = now;
        }

        // Reporting runs after the lock is released; reportClockTampering takes the lock again for
        // its own updates.
        if(shouldLogTampering) {
            reportClockTampering(policyHandler, oldDate);
        }

        return result;
    }

    boolean disableTemporarily() {
        // This path also sets lockedOut, so the license stays disabled when the clock moves
        // forward until reenable is called.
        return setTemporarilyDisabled(false);
    }

    boolean isLockedOut() {
        return lockedOut;
    }

    private synchronized boolean setTemporarilyDisabled(boolean fromRestart) {
        lockedOut = !fromRestart;
        // True only if the license was enabled on entry, in which case it becomes temporarily
        // disabled; otherwise the status is left as it is, so a permanent disable is never
        // downgraded.
        boolean nowDisabled = isEnabled();
        if (nowDisabled) {
            enabledStatus = EnabledStatus.DISABLED_TEMPORARILY;
        }
        return nowDisabled;
    }

    Date getLastKnownDate() {
        return new Date(lastKnownDate.getTime());
    }

    Date getMaxSeenDate() {
        return new Date(maxSeenDate.getTime());
    }

    int getReversalCount() {
        return reversalCount;
    }

    synchronized boolean isPermanentlyDisabled() {
        return enabledStatus.equals(EnabledStatus.DISABLED_PERMANENTLY);
    }

    private synchronized boolean disablePermanently() {
        boolean wasPreviouslyPermanentlyDisabled = isPermanentlyDisabled();
        if (!wasPreviouslyPermanentlyDisabled) {
            enabledStatus = EnabledStatus.DISABLED_PERMANENTLY;
        }
        // Returns true only on the call that actually makes the disable permanent.
        return !wasPreviouslyPermanentlyDisabled;
    }

    synchronized boolean isEnabled() {
        return enabledStatus.equals(EnabledStatus.ENABLED);
    }


    void reenable() {
        enabledStatus = EnabledStatus.ENABLED;
        lockedOut = false;
    }


    @Override
    public int hashCode() {
        // Hashing and equality use only the status, last known date and reversal count; the max
        // seen date, the backward total and lockedOut are ignored.
        int result = enabledStatus.hashCode();
        result = 31 * result + lastKnownDate.hashCode();
        result = 31 * result + reversalCount;
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof DateTamperingManager)) return false;

        DateTamperingManager other = (DateTamperingManager) o;
        return enabledStatus == other.enabledStatus &&
                lastKnownDate.equals(other.lastKnownDate) &&
                reversalCount == other.reversalCount;
    }
}
