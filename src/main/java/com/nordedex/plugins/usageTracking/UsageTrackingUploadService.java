/*
 * When usage tracking is on, this service starts usage logging, logs a summary of program,
 * license, Java and OS details, and schedules periodic upload of log files. One static Timer runs
 * a UsageTrackingUploadTask 2 minutes after start and every 5 minutes after that. startTimer and
 * stopTimer lock on trackingActive so a repeated start does nothing, and the task reads
 * trackingActive to stop early. sendLogFile uploads one file and deletes it only after a
 * successful upload.
 */
package com.nordedex.plugins.usageTracking;

import com.nordedex.geneious.common.AppBuild;
import com.nordedex.geneious.common.tracking.logging.UsageLogFiles;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceListener;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.usagetracking.UsageTrackingConstants;
import com.nordedex.geneious.usagetracking.upload.UsageLogUploadRequest;
import com.nordedex.iseek.license.GeneiousLicenseImplementation;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.xml.ws.WebServiceException;

import org.apache.log4j.Logger;
import org.jdom.Element;
import org.virion.jam.util.SimpleListener;

public class UsageTrackingUploadService extends GeneiousService {


    /**
     * 2 x 60 x 1000 = 120000 ms before the first upload run.
     */
    private static final int INITIAL_DELAY_MILLIS = 2 * 60 * 1000;
    /**
     * 5 x 60 x 1000 = 300000 ms between upload runs.
     */
    private static final int PERIOD_MILLIS = 5 * 60 * 1000;
    final static Logger LOG = UsageTrackingConstants.getLogger();
    /**
     * Shared by all instances and replaced with a new Timer each time tracking is started.
     */
    private static Timer timer;
    /**
     * Serves both as the on/off flag read by the upload task and as the monitor for startTimer and
     * stopTimer.
     */
    final static AtomicBoolean trackingActive = new AtomicBoolean(false);
    /**
     * Created once per service instance; the null check in initialize stops a second registration.
     */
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
    private static AtomicBoolean shutdownComplete = new AtomicBoolean(false);

    protected void initialize(GeneiousServiceListener listener) {
        // Logging starts before logProgramData so the summary is recorded. The license listener
        // below is registered whether or not tracking is enabled.
        if(UsageTrackingSettings.isEnabled()) {
            UsageLogFiles.startLogging();
            logProgramData();
            startTimer();
        }
        if(licenseListener == null) {
            licenseListener = new SimpleListener() {
                @Override
                public void objectChanged() {
                    LOG.info("licenseTypeChangedIsProVersion="+ License.isProVersion());
                    Element licenseTypeChangedXml = new Element("licenseTypeChanged");
                    addLicenseInfo(licenseTypeChangedXml);
                    LOG.info("licenseTypeChangedXml="+ StringUtilities.formatElement(licenseTypeChangedXml));
                }
            };
            License.addWeakLicenseTypeChangeListener(licenseListener);
        }
        initialized.set(true);
    }

    private static void addLicenseInfo(Element programDataXml) {
        // Adds nothing during tests. Otherwise it adds status, subtype, cloud, type and period;
        // period is "Subscription" whenever an expiry date exists and "Perpetual" otherwise.
        if(TestGeneious.isRunningTest()) {
            return;
        }

        programDataXml.addContent(new Element("status").addContent(GeneiousLicenseImplementation.getLicenseStatusForReporting(false)));
        programDataXml.addContent(new Element("subtype").addContent(GeneiousLicenseImplementation.getLicenseSubtype()));
        programDataXml.addContent(new Element("cloud").addContent(Boolean.toString(GeneiousLicenseImplementation.isCloudLicense())));
        programDataXml.addContent(new Element("type").addContent(GeneiousLicenseImplementation.isFloatingForUsageTracking() ? "Floating" : "Personal"));

        String period = "Perpetual";
        if(GeneiousLicenseImplementation.getExpiryDate() != null) {
            period = "Subscription";
        }
        programDataXml.addContent(new Element("period").addContent(period));
    }

    private static void logProgramData() {
        String geneiousVersion = Geneious.getVersion();
        String programBuildDate = AppBuild.getBuildDate();
        boolean runningFromADistribution = com.nordedex.geneious.privateApi.PrivateApiUtilities.isRunningFromADistribution();
        // For example "<version> (64 bit)"; missing properties become "unknown" and "?".
        String javaVersion = System.getProperty("java.version", "unknown") + " (" + System.getProperty("sun.arch.data.model", "?") + " bit)";
        long maxMemory = Runtime.getRuntime().maxMemory();

        Element programDataXml = new Element("programDataXml");
        programDataXml.addContent(new Element("geneiousVersion").addContent(geneiousVersion));
        programDataXml.addContent(new Element("programBuildDate").addContent(programBuildDate));
        programDataXml.addContent(new Element("runningFromADistribution").addContent("" + runningFromADistribution));
        programDataXml.addContent(new Element("isProVersion").addContent("" + License.isProVersion()));
        addLicenseInfo(programDataXml);
        programDataXml.addContent(new Element("javaVersion").addContent(javaVersion));
        programDataXml.addContent(new Element("osName").addContent(System.getProperty("os.name")));
        programDataXml.addContent(new Element("osVersionNum").addContent(System.getProperty("os.version")));
        programDataXml.addContent(new Element("osArch").addContent(System.getProperty("os.arch")));
        // Grouped with commas, so 4294967296 bytes is logged as "4,294,967,296".
        programDataXml.addContent(new Element("maxMemory").addContent(new DecimalFormat("#,###").format(maxMemory)));

        LOG.info("programDataXml=" + StringUtilities.formatElement(programDataXml));
    }

    static void startTimer() {
        // A cancelled java.util.Timer cannot be rescheduled, so each start creates a new Timer and
        // a new task, which also resets the task's backoff.
        synchronized(trackingActive) {
            if(trackingActive.get()) {
                return;
            }
            trackingActive.set(true);
            TimerTask task = new UsageTrackingUploadTask();
            int delay = INITIAL_DELAY_MILLIS;
            int period = PERIOD_MILLIS;
            timer = new Timer("UsageTrackingUploadServiceTimer");
            timer.schedule(task, delay, period);
            LOG.info("usageTrackingServiceTimer scheduled to start in " + delay + "ms with period " + period);

        }
    }

    /**
     * Returns false only on WebServiceException, which leaves the file in place for a later run.
     * Other runtime exceptions propagate. A file that was uploaded but cannot be deleted raises
     * IllegalStateException, not false.
     */
    static boolean sendLogFile(File file) {
        LOG.info("sending log file to server. name=" + file.getName());
        try {

            UsageLogUploader.upload(new UsageLogUploadRequest(file));
        } catch(WebServiceException ex) {
            LOG.warn("error sending log file: " + file.getName() + ", not deleting log file");
            return false;
        }
        LOG.info("deleting log file. name=" + file.getName());
        if(!FileUtilities.deleteFileOrDirectory(file, true)) {
            throw new IllegalStateException("couldn't delete file after sending to server");
        }
        return true;
    }

    protected void _shutdown() {
        // Clears the flag first, then stops the timer and then logging.
        shuttingDown.set(true);
        LOG.info("shuttingDownUsageTrackingService");
        stopTimer();
        UsageLogFiles.stopLogging();
        shutdownComplete.set(true);
    }

    static void stopTimer() {
        synchronized(trackingActive) {
            // Timer.cancel does not interrupt a task that is already running, so the flag is
            // cleared first; the running task checks it between files and stops.
            trackingActive.set(false);
            if(timer != null) {
                timer.cancel();
            }
        }
    }
}
