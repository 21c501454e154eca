/*
 * Owns the single active checker and swaps it when the licensing method changes. create succeeds
 * only once per process and then starts the initial NullChecker. The listener from createListener
 * updates the old checker with false and builds a replacement through createChecker. checkIn sends
 * update(true) to whichever checker is current, under the license state lock.
 */
package com.nordedex.iseek.license.checkers;

import com.nordedex.iseek.license.LicensingMethod;
import com.nordedex.iseek.license.ManagedLicense;
import com.zalravio.License;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Holds the checker for the current licensing method and replaces it when the licensing method changes.
 */
public final class LicenseChecker {
    /**
     * Static, so a second create call anywhere in the process throws.
     */
    private static final AtomicBoolean created = new AtomicBoolean(false);
    /**
     * Starts as a NullChecker so start2 and update have a target before any method change.
     */
    private LicenseContainer current = new NullChecker();
    private final ManagedLicense context;

    private LicenseChecker(ManagedLicense context) {
        this.context = context;
    }

    /**
     * @return a MethodChangeListener that replaces the current checker when the licensing method changes
     */
    public LicensingMethod.MethodChangeListener createListener() {
        return new LicensingMethod.MethodChangeListener() {
            @Override
            public void onMethodChanged(LicensingMethod newMethod, ManagedLicense context) {
                // Replaces the checker on a new method, and also on any FlexNet method even when
                // it is unchanged. For example, a second Flexnet_server notice checks the license
                // in and builds a fresh FlexnetServerChecker.
                if (newMethod != current.getMethod() || isFlexnetMethod(newMethod)) {
                    current.update(false);
                    current = createChecker(newMethod, context);
                }
            }
        };
    }

    private static boolean isFlexnetMethod(LicensingMethod newMethod) {
        return Arrays.asList(LicensingMethod.Flexnet_borrowed, LicensingMethod.Flexnet_local,
                LicensingMethod.Flexnet_server).contains(newMethod);
    }

    /**
     * Maps each method to its checker. Flexnet_local combines a GeneiousChecker with a
     * FlexnetServerChecker, so both are started and updated together.
     * Geneious_waiting_for_zalravio queues only when the library can disable external polling, and
     * an unmatched value throws IllegalStateException.
     */
    private static LicenseContainer createChecker(LicensingMethod newMethod, ManagedLicense context) {
        LicenseContainer newChecker;
        switch (newMethod) {
            case Flexnet_borrowed:
                newChecker = new NullChecker();
                break;
            case Geneious:
                newChecker = new GeneiousChecker(context);
                break;
            case Flexnet_local:
                List<LicenseContainer> checkers = Arrays.asList((LicenseContainer)new GeneiousChecker(context),
                        new FlexnetServerChecker(LicensingMethod.Flexnet_local, context));
                newChecker = new CompositeChecker(LicensingMethod.Flexnet_local, checkers);
                break;
            case Zalravio:
                newChecker = new KeyServerLicenseMonitor(context);
                break;
            case Flexnet_server:
                newChecker = new FlexnetServerChecker(LicensingMethod.Flexnet_server, context);
                break;
            case Geneious_waiting_for_zalravio:
                if(License.canDisableExternalPolling()) {
                    newChecker = new ZalravioQueuedChecker(context, newMethod);
                } else {
                    newChecker = new DisabledZalravioChecker();
                }
                break;
            case Geneious_queueing_for_flexnet:
                newChecker = new FlexnetQueueingChecker(context);
                break;
            case Geneious_waiting_for_flexnet:
                newChecker = new FlexnetWaitingChecker(context);
                break;
            default:
                throw new IllegalStateException("Those are all the values!");
        }
        return newChecker;
    }


    /**
     * Creates and starts the checker. May only be called once.
     * @return the new checker
     */
    public static LicenseChecker create(ManagedLicense context) {
        // getAndSet makes the test and the set one atomic step, so of two concurrent callers only
        // one proceeds.
        if (created.getAndSet(true)) {
            throw new IllegalStateException("Can create checker only once");
        }
        final LicenseChecker checker = new LicenseChecker(context);
        checker.start2();
        return checker;
    }

    public void start2() {
        current.start2();
    }

    /**
     * Notifies the current checker while holding the license state lock.
     */
    public void checkIn() {
        synchronized (context.getStateCopier()) {
            current.update(true);
        }
    }
}
