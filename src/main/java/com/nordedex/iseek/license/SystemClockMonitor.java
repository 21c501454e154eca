/*
 * Tracks the system clock between checks to catch it being set back, escalating from warnings to
 * temporary and then permanent disabling. checkClock compares the current date with the last one
 * seen. A single setback over a day, or setbacks totalling over two days, counts as tampering.
 * reportTampering then weighs the tamper count against the policy's maximum. Moving past the
 * latest date ever seen re-enables any disabled, unsuspended monitor. The static flags are shared
 * by all instances.
 */
package com.nordedex.iseek.license;

import com.nordedex.geneious.common.BuildInfo;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;

import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

/**
 * A representation of the current state of the system clock.
 * <p>
 * The system clock may have been tampered with - e.g. by setting the date back in order to use an expired license.
 * This monitor keeps track of the repeated setting back and dialogs that promptly warn the user to refrain from
 * altering the system clock date/time settings.
 */
final class SystemClockMonitor {

    enum EnabledStatus {ENABLED, DISABLED_TEMPORARILY, DISABLED_PERMANENTLY}

    /**
     * Shared by every monitor, so only one tampering dialog shows until a re-enable notice clears
     * it.
     */
    private static boolean warningShown = false;

    private static boolean reenableNotified = false;

    /**
     * Changed by reportTampering and suspendLicense; reenable, including the automatic call in
     * checkClock, sets it back to ENABLED.
     */
    private EnabledStatus status = EnabledStatus.ENABLED;
    /**
     * True only after suspend(); it stops checkClock from re-enabling, and reenable clears it.
     */
    private boolean suspended = false;
    /**
     * Date seen by the previous check; each setback is measured against it.
     */
    private Date lastKnownDate;
    private int tamperCount;
    /**
     * Highest date seen; the clock must move past it again before an automatic re-enable.
     */
    private Date latestDate;
    /**
     * Never reset, so small setbacks add up: three setbacks of 20 hours each total 60 hours,
     * passing the two-day limit on the third.
     */
    private long accumulatedSetBack = 0;
    private static final long ONE_HOUR_MILLIS = 60 * 60 * 1000;
    private static final long TWO_DAYS_MILLIS = 48 * ONE_HOUR_MILLIS;
    private static final long ONE_DAY_MILLIS = 24 * ONE_HOUR_MILLIS;

    /**
     * Restores a saved monitor; latestDate starts at the given date and the setback total at zero.
     */
    SystemClockMonitor(EnabledStatus status, Date date, int tamperCount) {
        this.status = status;
        this.lastKnownDate = date;
        this.tamperCount = tamperCount;
        this.latestDate = date;
    }

    SystemClockMonitor() {
        status = EnabledStatus.ENABLED;
        this.lastKnownDate = LicenseState.currentDate();
        this.latestDate = new Date(lastKnownDate.getTime());
        tamperCount = 0;
    }

    void setLatestDate(Date latestDate) {
        this.latestDate = latestDate;
    }

    /**
     * With a maximum of 6, counts 1 to 3 only warn, 4 to 6 disable temporarily, and 7 on disable
     * permanently. The half is rounded down, so a maximum of 5 warns only on 1 and 2.
     */
    private void reportTampering(final ClockTamperPolicy policy, final Date originalDate) {
        final AtomicReference<String> message = new AtomicReference<String>();
        String restOfMessage = "Please contact " + BuildInfo.getProductName() + " support at " + "<a href=\"mailto:" + BuildInfo.getSupportEmail() + "\">" + BuildInfo.getSupportEmail() + "</a> if you believe " +
                "that you are receiving this message in error.\n\nThe Examplesoft development team.";

        String datesNote = "The date changed from " + originalDate + " to " + lastKnownDate + ". ";

        // Locked so that concurrent reports each raise the count once and pick their message from
        // the resulting count.
        synchronized(SystemClockMonitor.this) {
            tamperCount++;
            int maxCount = policy.getMaxTamperCount();
            if(tamperCount <= maxCount / 2) {
                message.set(BuildInfo.getProductName() + " has detected that the system date setting has been tampered with. " + datesNote +
                        "This may indicate faulty hardware, or an attempt to reactivate an expired license. You are on your " +
                        "honor not to meddle with the license verification system. Without the support of paying " +
                        "users, " + BuildInfo.getProductName() + " could not exist.\n\nYour license will remain active " +
                        "for now. However, should this reoccur several times then " + BuildInfo.getProductName() +
                        " will deactivate this license permanently.\n\n" + restOfMessage);
            } else if(tamperCount <= maxCount) {
                message.set(BuildInfo.getProductName() + " has detected repeated tampering with the system clock. " + datesNote +
                        "The license has been temporarily" +
                        " deactivated and can be reactivated by restarting " + BuildInfo.getProductName() + ". If this reoccurs, " +
                        BuildInfo.getProductName() + " may permanently deactivate this license.\n\n" + restOfMessage);
                // Passing true leaves suspended false, so moving the clock past latestDate can
                // later re-enable the license automatically.
                suspendLicense(true);
            } else {
                message.set(BuildInfo.getProductName() + " has permanently deactivated this license because of repeated " +
                        "tampering with the system clock." + datesNote + "\n\n" + restOfMessage);
                disablePermanently();
            }
        }

        // The count and status change on every report, but a dialog appears only for the first
        // report since the last re-enable notice.
        if(warningShown) {
            return;
        }
        warningShown = true;
        reenableNotified = false;
        new Thread() {
            public void run() {
                Dialogs.showMessageDialog(message.get(),
                                "License error",
                                GuiUtilities.getMainFrame(), Dialogs.DialogIcon.WARNING);
            }
        }.start();
    }

    static enum DateChange {
        WentForwardOverAMinute,
        WentForwardUnderAMinute,
        WentBackwards;
    }

    /**
     * Example: last known 10:00 and now 09:30 gives WentBackwards, adding 30 minutes to the total
     * without tampering. Now 10:00:30 gives WentForwardUnderAMinute, and now 10:02 gives
     * WentForwardOverAMinute.
     */
    DateChange checkClock(ClockTamperPolicy policy) {
        Date originalDate = lastKnownDate;
        boolean tampering = false;
        DateChange returnType;
        synchronized (this) {
            synchronized (this) {
                Date now = LicenseState.currentDate();
                if(now.before(originalDate)) {
                    long setBackByMillis = originalDate.getTime() - now.getTime();
                    assert setBackByMillis > 0;
                    accumulatedSetBack += setBackByMillis;
                    tampering = setBackByMillis > ONE_DAY_MILLIS || accumulatedSetBack > TWO_DAYS_MILLIS;
                    returnType = DateChange.WentBackwards;
                } else if(now.getTime() > originalDate.getTime() + 60000){
                    returnType = DateChange.WentForwardOverAMinute;
                } else {
                    returnType = DateChange.WentForwardUnderAMinute;
                }
                if(now.after(latestDate)) {
                    latestDate = now;
                    // Covers any non-enabled status, permanent included, as long as suspend()
                    // hasn't been called.
                    if(status != EnabledStatus.ENABLED && !suspended) {
                        reenable();
                        // The re-enable above happens whatever the policy says; allowsReenable
                        // only decides whether the user is told.
                        if(policy.allowsReenable()) {
                            if(!reenableNotified) {
                                reenableNotified = true;
                                // Clearing warningShown lets the next tampering report show its
                                // dialog again.
                                warningShown = false;
                                new Thread() {
                                    public void run() {
                                        Dialogs.showMessageDialog("Your license has been re-enabled because the system clock has been set forward again", "License Re-enabled", GuiUtilities.getMainFrame(), Dialogs.DialogIcon.WARNING);
                                    }

                                }.start();
                            }
                        }
                    }
                }
                lastKnownDate = now;
            }
        }
        // Reported outside the lock, quoting the date seen before this check.
        if(tampering) {
            reportTampering(policy, originalDate);
        }
        return returnType;
    }

    boolean suspend() {
        return suspendLicense(false);
    }

    boolean isSuspended() {
        return suspended;
    }

    /**
     * Returns whether the monitor was enabled; only then does status become DISABLED_TEMPORARILY,
     * though suspended is set either way.
     */
    private synchronized boolean suspendLicense(boolean active) {
        suspended = !active;
        boolean result = isEnabled();
        if(result) {
            status = EnabledStatus.DISABLED_TEMPORARILY;
        }
        return result;
    }

    Date getLastKnownDate() {
        return new Date(lastKnownDate.getTime());
    }

    Date getLatestDate() {
        return new Date(latestDate.getTime());
    }

    int getTamperCount() {
        return tamperCount;
    }


    synchronized boolean isPermanentlyDisabled() {
        return status.equals(EnabledStatus.DISABLED_PERMANENTLY);
    }

    /**
     * Returns true only when this call made the change.
     */
    private synchronized boolean disablePermanently() {
        boolean result = isPermanentlyDisabled();
        if(!result) {
            status = EnabledStatus.DISABLED_PERMANENTLY;
        }
        return !result;
    }

    synchronized boolean isEnabled() {
        return status.equals(EnabledStatus.ENABLED);
    }

    /**
     * Clears the suspension too, so it also undoes suspend().
     */
    void reenable() {
        status = EnabledStatus.ENABLED;
        suspended = false;
    }

    /**
     * Uses the same three fields as equals; latestDate, suspended and the setback total are left
     * out of both.
     */
    @Override
    public int hashCode() {
        int result = status.hashCode();
        result = 31 * result + lastKnownDate.hashCode();
        result = 31 * result + tamperCount;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if(!(obj instanceof SystemClockMonitor)) {
            return false;
        }
        SystemClockMonitor other = (SystemClockMonitor) obj;
        return status == other.status &&
                lastKnownDate.equals(other.lastKnownDate) &&
                tamperCount == other.tamperCount;
    }

    /**
     * getMaxTamperCount sets both thresholds in reportTampering: half of it, rounded down, for
     * warnings only, and the full value for temporary disabling.
     */
    public static interface ClockTamperPolicy {
        boolean allowsReenable();
        int getMaxTamperCount();
    }
}
