/*
 * Runs the opt-in usage-log upload cycle inside the host application. When the user has opted in,
 * initialize starts the log manager, writes a snapshot of program, license, Java and OS details to
 * the usage logger, and starts one shared Timer. It also always registers a license-change
 * listener that logs the new license details. Every five minutes after a two-minute delay, the
 * timer task takes the usage-log lock and uploads each log file, deleting it on success and
 * pausing for an hour on the first failure. _shutdown stops the timer before it shuts the log
 * manager down.
 */
package com.nordedex.plugins.usageTracking;

import com.nordedex.geneious.common.BuildInfo;
import com.nordedex.geneious.common.usage.logging.UsageLogLock;
import com.nordedex.geneious.common.usage.logging.UsageLogManager;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceListener;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.usagetracking.UsageTrackingConstants;
import com.nordedex.geneious.usagetracking.upload.UsageLogUploadRequest;
import com.nordedex.iseek.license.GeneiousLicenseImplementation;
import com.text.compare.StringComparison;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.xml.ws.WebServiceException;

import org.apache.log4j.Logger;
import org.jdom.Element;
import org.virion.jam.util.SimpleListener;

public class UsageTrackingUploadService extends GeneiousService {
    /**
     * 120000 ms is two minutes before the first run, and 300000 ms is five minutes between later
     * runs; both are passed to Timer.schedule.
     */
    private static final int INITIAL_DELAY_MS = 120000;
    private static final int PERIOD_MS = 300000;

    private static final Logger LOG = UsageTrackingConstants.getLogger();

    /**
     * One Timer is shared by all instances, and it is created and cancelled only while holding the
     * lock on running.
     */
    private static Timer timer;
    /**
     * True while uploads are allowed: startUploadTimer sets it and stopUploadTimer clears it. The
     * task checks it before each run and before each file, so a stop takes effect between files.
     */
    private static final AtomicBoolean running = new AtomicBoolean(false);
    private SimpleListener licenseListener;

    @Override
    public String getUniqueID() {
        return "com.nordedex.plugins.usageTracking.UsageTrackingUploadService";
    }

    @Override
    public String getName() {
        return "UsageTrackingUploadService";
    }

    @Override
    public String getDescription() {
        return "Uploads data about usage of functions in Geneious if the user has opted in";
    }

    @Override
    public String getHelp() {
        return null;
    }

    @Override
    public Icons getIcons() {
        return null;
    }

    @Override
    public boolean showInServiceTree() {
        return false;
    }


    private static AtomicBoolean initialized = new AtomicBoolean(false);
    private static AtomicBoolean shuttingDown = new AtomicBoolean(false);
    private static AtomicBoolean shutDown = new AtomicBoolean(false);

    @Override
    protected void initialize(GeneiousServiceListener geneiousServiceListener) {
        // Nothing is started for users who have not opted in, but the listener below is still
        // registered.
        if (UsageTrackingOptIn.isOptedIn()) {
            UsageLogManager.initialize();
            addProgramData();
            startUploadTimer();
        }

        // The license listener is registered only once.
        if(licenseListener == null) {
            // Logs the pro flag and the license details rebuilt by addLicenseInfo as formatted
            // XML, so a license change is recorded in the same logger as the program data.
            licenseListener = () -> {
                LOG.info("licenseTypeChangedIsProVersion=" + License.isProVersion());
                Element element = new Element("licenseTypeChanged");
                addLicenseInfo(element);
                LOG.info("licenseTypeChangedXml=" + StringUtilities.formatElement(element));
            };
            License.addWeakLicenseTypeChangeListener(licenseListener);
        }
        initialized.set(true);
    }

    /**
     * Appends status, subtype, cloud, type and period children. Type is empty text when the
     * modality is null, and period is Perpetual when there is no expiry date, otherwise
     * Subscription. Under tests nothing is appended.
     */
    private static void addLicenseInfo(Element parent) {
        if(TestGeneious.isRunningTest()) {
            return;
        }

        parent.addContent(new Element("status").addContent(GeneiousLicenseImplementation.getLicenseStatusForReporting(false)));
        parent.addContent(new Element("subtype").addContent(GeneiousLicenseImplementation.getLicenseSubtype()));

        parent.addContent(new Element("cloud").addContent(Boolean.toString(GeneiousLicenseImplementation.isCloudLicense())));
        String modality = GeneiousLicenseImplementation.getLicenseModality();
        parent.addContent(new Element("type").addContent(modality == null ? "" : modality));
        parent.addContent(new Element("period").addContent(GeneiousLicenseImplementation.getExpiryDate() == null ? "Perpetual" : "Subscription"));
    }

    /**
     * Builds one programDataXml element and writes it only to the usage logger as a single
     * formatted line; nothing is returned or kept.
     */
    private static void addProgramData() {
        String version = Geneious.getVersion();
        String programBuildDate = BuildInfo.getBuildDate();
        boolean runningFromDist = BuildInfo.isRunningFromDistribution();
        // For example, java.version 11.0.2 with a 64-bit data model gives "11.0.2 (64 bit)". When
        // both properties are absent, the defaults give "unknown (? bit)".
        String javaVersion = System.getProperty("java.version", "unknown")
                + " (" + System.getProperty("sun.arch.data.model", "?") + " bit)";
        long maxMem = Runtime.getRuntime().maxMemory();

        Element programDataXml = new Element("programDataXml");
        programDataXml.addContent(new Element("geneiousVersion").addContent(version));
        programDataXml.addContent(new Element("programBuildDate").addContent(programBuildDate));
        programDataXml.addContent(new Element("runningFromADistribution").addContent("" + runningFromDist));
        programDataXml.addContent(new Element("isProVersion").addContent("" + License.isProVersion()));
        addLicenseInfo(programDataXml);
        programDataXml.addContent(new Element("javaVersion").addContent(javaVersion));
        programDataXml.addContent(new Element("osName").addContent(System.getProperty("os.name")));
        programDataXml.addContent(new Element("osVersionNum").addContent(System.getProperty("os.version")));
        programDataXml.addContent(new Element("osArch").addContent(System.getProperty("os.arch")));
        // The pattern adds grouping separators from the default locale, so 4294967296 bytes become
        // 4,294,967,296 in an English locale.
        programDataXml.addContent(new Element("maxMemory")
                .addContent(new DecimalFormat("#,###").format(maxMem)));

        LOG.info("programDataXml=" + StringUtilities.formatElement(programDataXml));
    }


    static void startUploadTimer() {
        // Holding this lock makes the check-and-set atomic with creating the Timer, so a second
        // call while running returns without scheduling another task.
        synchronized (running) {
            if (running.get()) {
                return;
            }
            running.set(true);

            final TimerTask timerTask = new TimerTask() {
                // Time in milliseconds before which runs return at once; 0 means no pause is in
                // effect.
                long retryTime = 0;

                @Override
                public void run() {
                    if (!running.get()) {
                        return;
                    }
                    // After a failure at time T, runs return immediately until T plus one hour,
                    // which skips about eleven of the five-minute runs.
                    if (retryTime > 0 && SystemUtilities.currentTimeMillis() < retryTime) {
                        return;
                    }

                    // The lock is held across the whole batch, including the uploads. The finally
                    // block releases it on the early return and on any thrown exception.
                    UsageLogLock.getLock().lock();
                    try {
                        List<File> logs = Arrays.asList(UsageLogManager.getLogFiles());

                        // Files are tried in the reverse of the order that
                        // StringComparison.compare gives for their names.
                        logs.sort((o1, o2) -> -1 * StringComparison.compare(o1.getName(), o2.getName()));

                        for (File file : logs) {
                            if (!running.get()) {
                                return;
                            }


                            // Files the log manager marks to skip are neither uploaded nor
                            // deleted.
                            if (!UsageLogManager.shouldSkip(file)) {
                                if (!uploadLogFile(file)) {
                                    /**
                                     * We failed to send a log file to the server. Stop sending logs
                                     * until the retry time has passed.
                                     */

                                    // try again in an hour
                                    retryTime = SystemUtilities.currentTimeMillis() + (60 * 60 * 1000);
                                    LOG.warn("Failed to upload usage tracking logs. Waiting for an hour before trying again");
                                    // The loop stops at the first failed file, leaving it and the
                                    // remaining files for the first run after the pause.
                                    break;
                                }
                            }
                        }
                    } finally {
                        UsageLogLock.getLock().unlock();
                    }
                }
            };

            timer = new Timer("UsageTrackingUploadServiceTimer");
            timer.schedule(timerTask, INITIAL_DELAY_MS, PERIOD_MS);
            LOG.info("usageTrackingServiceTimer scheduled to start in " + INITIAL_DELAY_MS + "ms with period " + PERIOD_MS);
        }
    }


    /**
     * @param logFile the file to upload/process
     * @return true if the log file was successfully sent back to the server
     */
    private static boolean uploadLogFile(File logFile) {
        LOG.info("sending log file to server. name=" + logFile.getName());
        try {
            // Only a WebServiceException counts as a failed send; any other exception from the
            // uploader propagates out through the timer task.
            UsageLogUploader.upload(new UsageLogUploadRequest(logFile));
        } catch (WebServiceException e) {
            LOG.warn("error sending log file: " + logFile.getName() + ", not deleting log file");
            return false;
        }
        LOG.info("deleting log file. name=" + logFile.getName());
        // A file is deleted only after a successful send. If the deletion fails, the
        // IllegalStateException propagates instead of returning false, so no hour-long pause is
        // set.
        if (!FileUtilities.deleteFileOrDirectory(logFile, true)) {
            throw new IllegalStateException("couldn't delete file after sending to server");
        }
        return true;
    }


    @Override
    protected void _shutdown() {
        shuttingDown.set(true);
        LOG.info("shuttingDownUsageTrackingService");

        // The timer is stopped before the log manager shuts down, so no new upload run starts
        // afterwards. A run already in progress stops at its next check of running.
        stopUploadTimer();

        UsageLogManager.shutdown();
        shutDown.set(true);
    }

    /**
     * Clears running and cancels the Timer under the same lock as startUploadTimer, so a later
     * start creates a fresh Timer.
     */
    static void stopUploadTimer() {
        synchronized (running) {
            running.set(false);
            if (timer != null) {
                timer.cancel();
            }
        }
    }

}
