/*
 * Runs once at once and then every 24 hours on its own executor, and each run creates and starts a
 * fresh checker that matches the current licensing method. Every checker it creates is registered
 * with one static notifier, and stop() shuts the executor down and then publishes through that
 * notifier, so each checker stops its own scheduler. start must run first for stop to have an
 * executor to shut down.
 */
package com.nordedex.iseek.application.licensecheck;

import com.nordedex.geneious.common.logging.ApplicationLog;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.iseek.application.InstallFlexnetAction;
import com.nordedex.iseek.license.GeneiousLicenseImplementation;
import com.nordedex.iseek.license.LicensingMethod;

import java.util.Observable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Starts the automatic license update check.
 */
public final  class LicenseUpdateScheduler implements Runnable {


    private static ScheduledExecutorService executor;
    private static final LicenseUpdateNotifier notifier = new LicenseUpdateNotifier();

    public LicenseUpdateScheduler() {}

    public static void start(){
        // Tests and headless runs get no automatic checks, and stop then returns early because
        // executor stays null.
        if(TestGeneious.isRunningTest() || Geneious.isHeadless())
            return;
        executor =  Executors.newSingleThreadScheduledExecutor();
        executor.scheduleWithFixedDelay(new LicenseUpdateScheduler(), 0, 24, TimeUnit.HOURS);
    }

    public static void stop(){
        if(executor == null)
            return;
        try {
            executor.shutdown();
            try {
                if (!executor.awaitTermination(200, TimeUnit.MILLISECONDS)) {
                    executor.shutdownNow();
                }
            } catch (InterruptedException ex) {
                executor.shutdownNow();
            }
        }catch (Exception e){
            ApplicationLog.error("Error in shutting down automatic license check:" + e.getMessage());
        } finally {
            // Publishing sits in finally, so the checkers are told to stop even if shutting down
            // this executor failed.
            notifier.publish();
        }
        ApplicationLog.info("Completed automatic license update scheduler shutdown");
    }

    @Override
    public void run() {
        // Flexnet-local licensing always gets a FlexnetLicenseUpdater; Geneious licensing gets
        // heart-beats only when Flexnet is installed, and an error while checking counts as not
        // installed; any other method starts nothing.
        if(LicensingMethod.Flexnet_local.equals( GeneiousLicenseImplementation.currentLicensingMethod())) {
            LicenseUpdateChecker checker = new FlexnetLicenseUpdater();
            checker.start();
            // Observers are never removed, so the notifier collects one checker per run and
            // publish reaches all of them.
            notifier.addObserver(checker);
            return;
        }
        if(LicensingMethod.Geneious.equals( GeneiousLicenseImplementation.currentLicensingMethod())) {
            boolean isFlexNetInstalled = false;
            try {
                isFlexNetInstalled = InstallFlexnetAction.isFlexnetInstalled();
            } catch (DocumentOperationException e) {
                ApplicationLog.error("Error in Auto updating license: " + e.getMessage());
            }
            if (isFlexNetInstalled) {
                LicenseUpdateChecker checker = new GeneiousLicenseUpdater();
                checker.start();
                notifier.addObserver(checker);
            }
        }
    }

    static class LicenseUpdateNotifier extends Observable{
        void publish() {//only way of accessing the protected method.
            setChanged();
            notifyObservers();
        }
    }

}
