/*
 * Watches the clock reading from ActiveLicense.getCurrentDate for backward jumps, counts the
 * serious ones and moves the license between enabled, temporarily disabled and permanently
 * disabled states. checkClock is the entry point. Each call compares the new reading with
 * lastDate, adds any backward distance to backwardsMillis and moves latestDate only forwards. It
 * re-enables the license when the clock passes latestDate and the temporarilyDisabled flag is
 * clear. A backward jump judged bad goes to reportTampering, which raises numDateReversals and
 * warns, disables temporarily or disables permanently according to the policy's limit. The two
 * static dialog flags are shared by every instance, while checkClock and reportTampering update
 * the instance state under the object's monitor.
 */
package com.nordedex.iseek.license;

import com.nordedex.geneious.common.AppInfo;
import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;

import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Detects and tracks unexpected changes of the system clock.
 */
final class DateTamperingManager {
    /**
     * When true, checkClock will not re-enable the license even after the clock passes latestDate.
     * disableTemporarily sets it, and enable or setTemporarilyDisabled(true) clear it.
     */
    private boolean temporarilyDisabled = false;

    /**
     * Builds a manager from a given status, last date and reversal count. latestDate starts equal
     * to lastDate and backwardsMillis at zero, so backward movement is only totalled from here on.
     */
    DateTamperingManager(EnabledStatus status, Date lastDate, int numDateReversals) {
        this.status = status;
        this.lastDate = lastDate;
        this.numDateReversals = numDateReversals;
        this.latestDate = lastDate;
    }

    /**
     * Fresh state: enabled with no reversals, and latestDate a separate copy of the current
     * reading.
     */
    DateTamperingManager() {
        this.status = EnabledStatus.ENABLED;
        this.lastDate = ActiveLicense.getCurrentDate();
        this.latestDate = new Date(lastDate.getTime());
        this.numDateReversals = 0;
    }

    /**
     * Allows override of the latest date.
     *
     * @param latestDate a new latest date.
     */
    void setLatestDate(Date latestDate) {
        // The new value is not compared with the old one. checkClock then only moves it forwards
        // from whatever is set here.
        this.latestDate = latestDate;
    }

    /**
     * isEnabled treats only ENABLED as licensed.
     */
    enum EnabledStatus {
        ENABLED, DISABLED_TEMPORARILY, DISABLED_PERMANENTLY
    }

    /**
     * Static, so shared by every manager. licenseErrorShown blocks further tampering dialogs until
     * a re-enable notice clears it, and reenableShown does the reverse.
     */
    private static boolean licenseErrorShown = false, reenableShown = false;

    private EnabledStatus status = EnabledStatus.ENABLED;
    private Date lastDate;
    private int numDateReversals;
    private Date latestDate;

    /**
     * Running total of every backward jump seen by this instance, never reduced. It is not among
     * the constructor arguments and is left out of equals and hashCode.
     */
    private long backwardsMillis = 0;

    private static final long ONE_HOUR_MILLIS = 60 * 60 * 1000;
    /**
     * Two days is 172,800,000 ms and one day 86,400,000 ms.
     */
    private static final long TWO_DAYS_MILLIS = 48 * ONE_HOUR_MILLIS;
    private static final long ONE_DAY_MILLIS = 24 * ONE_HOUR_MILLIS;

    /**
     * Called by checkClock after a bad backward jump, when lastDate already holds the new reading,
     * so the message reads from previousDate to lastDate. With getMaxDateTampers of 4, reversals 1
     * to 2 only warn, 3 to 4 disable temporarily and the fifth disables permanently.
     */
    private void reportTampering(final TamperingPolicy policy, Date previousDate) {
        // The message is built under the lock but read by the dialog thread, and the holder lets
        // the anonymous class capture it.
        final AtomicReference<String> message = new AtomicReference<String>();

        final String plsUseSupport = "If you believe that you are receiving this message in error and it has happened repeatedly, " + PrivateApiUtilities.PLEASE_USE_SUPPORT_BUTTON + ".\n\n" +
                    "The Example Labs development team.";
        final String dateChangeMsg = "The date changed from " + previousDate + " to " + lastDate + ". ";
        synchronized (this) {
            numDateReversals++;

            final int maxDateTampers = policy.getMaxDateTampers();

            // Integer division: a limit of 5 gives 2, so only reversals 1 and 2 get the warning.
            if(numDateReversals <= maxDateTampers / 2) {
                message.set(AppInfo.getName() + " has detected that the system date setting has changed unexpectedly. " + dateChangeMsg +
                    "This may indicate faulty hardware, or an attempt to reactivate an expired license. Your license will remain active for now. " +
                    "However, should this reoccur several times then " + AppInfo.getName() + " will deactivate this license permanently." + "\n\n" +
                    plsUseSupport);
            }
            else if(numDateReversals <= maxDateTampers) {
                message.set(AppInfo.getName() + " has detected repeated unexpected changes in the system clock. " + dateChangeMsg + "The license has been temporarily deactivated and can be " +
                    "reactivated by restarting " + AppInfo.getName() + ". If this reoccurs, " + AppInfo.getName() + " may permanently deactivate this license." + "\n\n" + plsUseSupport);
                // Passing true leaves temporarilyDisabled false, so checkClock can re-enable once
                // the clock passes latestDate again.
                setTemporarilyDisabled(true);
            }
            else {
                message.set(AppInfo.getName() + " has permanently deactivated this license because of repeated unexpected changes in the system clock." + dateChangeMsg + "\n\n" + plsUseSupport);
                disablePermanently();
            }
        }

        // The count and status change on every report. Only the dialog is skipped while an earlier
        // one is still counted as shown.
        if(licenseErrorShown)
            return;
        licenseErrorShown = true;
        reenableShown = false;


        // Shown on a new thread, so checkClock returns without waiting for the dialog to close.
        new Thread() {
            @Override
            public void run() {
                Dialogs.showMessageDialog(message.get(), "License error", GuiUtilities.getMainFrame(), Dialogs.DialogIcon.WARNING);
            }
        }.start();
    }

    /**
     * An unchanged reading also counts as WentForwardUnderAMinute, since only a strictly earlier
     * time is WentBackwards.
     */
    enum DateChange {
        WentForwardOverAMinute, WentForwardUnderAMinute, WentBackwards
    }

    /**
     * Meant to be called repeatedly. Example: lastDate 10:00 and now 09:30 gives 30 minutes back
     * and WentBackwards, which is tampering only if backwardsMillis now exceeds two days.
     */
    DateChange checkClock(final TamperingPolicy policy) {
        DateChange dateChange;
        boolean dateTamper;
        // Captured before the lock and passed to reportTampering for its message.
        final Date previousDate = lastDate;

        synchronized (this) {
            final long oneMinute = 60 * 1000;

            synchronized (DateTamperingManager.this) {
                final Date now = ActiveLicense.getCurrentDate();
                if (now.before(previousDate)) {

                    // Always positive here, because now is strictly before previousDate.
                    long millis = previousDate.getTime() - now.getTime();
                    assert millis > 0;
                    backwardsMillis += millis;

                    boolean badDateChange;
                    // A single 25-hour jump is bad at once. Jumps of 20 hours each are not bad
                    // until the third brings the total to 60 hours.
                    if(millis > ONE_DAY_MILLIS || backwardsMillis > TWO_DAYS_MILLIS) {
                        // it has gone backwards by more than one day, or by more than 48 hours across a series of changes
                        badDateChange = true;
                    }
                    else {
                        // it has gone backwards by under 24 hours, which may be innocent clock drift or a one-off change
                        badDateChange = false;
                    }

                    dateTamper = badDateChange;
                    dateChange = DateChange.WentBackwards;
                }
                else {
                    dateTamper = false;
                    dateChange = now.getTime() > previousDate.getTime() + oneMinute ?
                            DateChange.WentForwardOverAMinute : DateChange.WentForwardUnderAMinute;
                }
                // latestDate is the high-water mark. Re-enabling needs the clock to go past it,
                // not merely forward from a backward jump.
                if (now.after(latestDate)) { // only move the latest date forwards
                    latestDate = now;

                    // Applies to any status other than ENABLED while the flag is clear, which
                    // covers both states that reportTampering sets.
                    if (status != EnabledStatus.ENABLED && !temporarilyDisabled) { // it has gone forwards again. Re-enable
                        enable();
                        // The license is re-enabled whatever canReenable says, because that only
                        // governs the notice. Clearing licenseErrorShown lets the next tampering
                        // report show its dialog again.
                        if (policy.canReenable() && !reenableShown) {
                            reenableShown = true;
                            licenseErrorShown = false;

                            new Thread() {
                                public void run() {
                                    Dialogs.showMessageDialog("Your license has been re-enabled because the system clock has been set forward again",
                                            "License Re-enabled", GuiUtilities.getMainFrame(), Dialogs.DialogIcon.WARNING);
                                }
                            }.start();
                        }
                    }
                }
                // Updated on every call, so each backward distance is measured from the previous
                // reading only.
                lastDate = now;
            }
        }
        // Reported after the lock is released, and reportTampering takes the lock again to count
        // and change the status.
        if(dateTamper) {
            reportTampering(policy, previousDate);
        }
        return dateChange;
    }

    /**
     * Forces the product into an unlicensed state.
     *
     * @return true if the product was previously enabled
     */
    boolean disableTemporarily() {
        // Passing false sets temporarilyDisabled to true, so checkClock will not re-enable until
        // enable is called.
        return setTemporarilyDisabled(false);
    }

    boolean isTemporarilyDisabled() {
        return temporarilyDisabled;
    }

    /**
     * The status changes only from ENABLED, so a permanent disable is never downgraded. The flag
     * is written before isEnabled, which re-enters the same monitor.
     */
    private synchronized boolean setTemporarilyDisabled(boolean doNothing) {
        temporarilyDisabled = !doNothing;
        final boolean previouslyEnabled = isEnabled();
        if(previouslyEnabled) status = EnabledStatus.DISABLED_TEMPORARILY;
        return previouslyEnabled;
    }

    /**
     * @return a copy of the last observed date.
     */
    Date getLastDate() {
        return new Date(lastDate.getTime());
    }

    /**
     * Returns a copy, like getLastDate.
     */
    Date getLatestDate() {
        return new Date(latestDate.getTime());
    }

    int getNumDateReversals() {
        return numDateReversals;
    }

    /**
     *
     * @return true if we are permanently disabled due to too much date tampering.
     */
    synchronized boolean isPermanentlyDisabled() {
        return status.equals(EnabledStatus.DISABLED_PERMANENTLY);
    }

    private synchronized boolean disablePermanently() {
        // Returns false if the status is already permanent. Any other status, including temporary,
        // becomes permanent.
        final boolean previouslyEnabled = !isPermanentlyDisabled();
        if(previouslyEnabled) {
            status = EnabledStatus.DISABLED_PERMANENTLY;
        }
        return previouslyEnabled;
    }

    /**
     * @return whether the license is currently enabled.
     */
    synchronized boolean isEnabled() {
        return status.equals(EnabledStatus.ENABLED);
    }

    /**
     * Not synchronized itself, and checkClock calls it while holding the monitor. It clears both
     * the status and the temporarilyDisabled flag.
     */
    void enable() {
        status = EnabledStatus.ENABLED;
        temporarilyDisabled = false;
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals.
        return numDateReversals + 31 * (lastDate.hashCode() + 31 * status.hashCode());
    }

    @Override
    public boolean equals(Object obj) {
        if(!(obj instanceof DateTamperingManager))
            return false;
        DateTamperingManager issmo = (DateTamperingManager) obj;
        return (status == issmo.status && lastDate.equals(issmo.lastDate) && numDateReversals == issmo.numDateReversals);
    }

    /**
     * getMaxDateTampers sets the tier limits in reportTampering, and canReenable only decides
     * whether the re-enable notice appears.
     */
    public interface TamperingPolicy {
        int getMaxDateTampers();
        boolean canReenable();
    }
}
