/*
 * Starts a trial activation once for each new trial id found in an activation XML file,
 * remembering the last activated id in user preferences. hasNewTrial compares the id from the file
 * with the stored id. startTrial does the check and the activation on a background thread, guarded
 * by an AtomicBoolean, and then calls the given listener. getTrialId parses the file once and
 * caches the id in an AtomicInteger, where -2 means not yet read.
 */
package com.nordedex.iseek.license.flexnetactivation;

import com.nordedex.geneious.common.BuildInfo;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.utilities.xml.FilteredSaxHandler;
import com.nordedex.iseek.application.ISeekMain;
import com.nordedex.utilities.FilePreferencesFactory;

import java.io.File;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.prefs.Preferences;

import org.jdom.Element;
import org.jdom.Namespace;
import org.jdom.input.SAXBuilder;
import org.jdom.input.SAXHandler;
import org.virion.jam.util.SimpleListener;

public class FlexNetTrial {

    /**
     * The path is relative, so it is resolved against the working directory; non-release builds
     * read the development_ variant.
     */
    static final String ACTIVATION_FILE = "activation" + File.separator + (BuildInfo.isRelease() ? "" : "development_") + "geneious_trial.asr";
    private static final Preferences prefs = FilePreferencesFactory.originalPreferencesFactoryUserNodeForPackage(FlexNetTrial.class);
    private static final String LAST_TRIAL_ID = "lastTrialId";

    /**
     * Flags are set in the order silentOnSuccess, silentOnFailure, tryToGetLicense;
     * PushOutGeneiousTrial alone has tryToGetLicense false and StartFromProMenu alone is not
     * silent on success.
     */
    public enum Source {
        PushOutFlexnetTrial(true, true, true),
        StartFromWelcomeDialog(true, false, true),
        StartFromProMenu(false, false, true),
        PushOutGeneiousTrial(true, true,false);

        public boolean silentOnSuccess;
        public boolean silentOnFailure;
        public boolean tryToGetLicense;
        
        Source(boolean silentOnSuccess, boolean silentOnFailure, boolean tryToGetLicense) {
            this.silentOnSuccess = silentOnSuccess;
            this.silentOnFailure = silentOnFailure;
            this.tryToGetLicense = tryToGetLicense;
        }
    }
    /**
     * @return True if there is new trial that has not been activated
     */
    public boolean hasNewTrial() {
        int trialId = getTrialId();
        // A trial id of -1 in the file counts as no trial.
        if(trialId == -1) {
            return false;
        }
        // The stored id defaults to -1, so any id of 0 or more counts as new until saved; stored 3
        // with file id 4 gives true, and stored 4 with file id 4 gives false.
        return Integer.parseInt(prefs.get(LAST_TRIAL_ID, "-1")) < trialId;
    }

    /**
     * Set by the first startTrial call and cleared only when activation fails on a non-pro
     * version, which allows a later retry.
     */
    private AtomicBoolean trialStarted = new AtomicBoolean(false);

    /**
     * Starts the trial.
     *
     * @param whenStartComplete Called when the attempt to start the trial has finished.
     */
    public void startTrial(final SimpleListener whenStartComplete, final Source source) {
        // getAndSet checks and sets in one atomic step, so only the first caller starts a thread;
        // later callers return without their listener being called.
        if(trialStarted.getAndSet(true)) {
            return;
        }

        new Thread() {
            @Override
            public void run() {
                if(hasNewTrial()) {
                    ProgressFrame progressFrame = null;
                    // Status goes to the splash screen while it is visible, otherwise to a
                    // progress frame, which is the only case where progressFrame is non-null and
                    // completed below.
                    if(ISeekMain.isSplashVisible()) {
                        ISeekMain.updateSplashStatus("Starting trial...");
                    }
                    else {
                        progressFrame = new ProgressFrame("Starting Trial", "Starting trial...");
                        progressFrame.setProgress(0.0);
                        progressFrame.setIndeterminateProgress();
                    }
                    if(Activation.activateTrial(source)) {
                        // The id is saved only after a successful activation, which makes
                        // hasNewTrial false for this id afterwards.
                        String trialId = "" + FlexNetTrial.this.getTrialId();
                        prefs.put(LAST_TRIAL_ID, trialId);
                    }
                    else if(!License.isProVersion()) {
                        trialStarted.set(false);
                    }
                    if(progressFrame != null) progressFrame.setComplete();
                }
                // Called whether or not a new trial existed and whether or not activation
                // succeeded.
                whenStartComplete.objectChanged();
            }
        }.start();

    }

    /**
     * Holds -2 until the file is read, then the file's PUBLISHER_TRIAL_ID or 1.
     */
    private final AtomicInteger cachedTrialId = new AtomicInteger(-2);
    private int getTrialId() {
        if(cachedTrialId.get() != -2) {
            return cachedTrialId.get();
        }

        final File trialFile = new File(ACTIVATION_FILE);


        SAXBuilder saxBuilder = new SAXBuilder() {
            @Override
            protected SAXHandler createContentHandler() {
                // Only Entry elements at this path reach the handler; the Key and Value children
                // are read in the activation namespace, and the Value of the PUBLISHER_TRIAL_ID
                // entry must parse as an int.
                return new FilteredSaxHandler(Collections.singletonList("ActivationSpecificationRecord/DataDictionary/Entries/Entry"), new FilteredSaxHandler.ElementHandler() {
                    @Override
                    public void handleElement(Element element) {
                        Namespace ns = Namespace.getNamespace("http://www.macrovision.com/fnp/2004/11/activation");
                        String key = element.getChildText("Key", ns);
                        if("PUBLISHER_TRIAL_ID".equals(key)) {
                            int value = Integer.parseInt(element.getChildText("Value", ns));
                            cachedTrialId.set(value);
                        }
                    }
                }, trialFile.length());
            }
        };

        try {
            saxBuilder.build(trialFile);
            // A file without a PUBLISHER_TRIAL_ID entry gives a trial id of 1.
            if(cachedTrialId.get() == -2) {
                cachedTrialId.set(1);
            }
        } catch (Exception e) {
            // A missing file, a parse error or a non-numeric Value surfaces as an unchecked
            // exception, leaving the cache at -2 if no id was stored, so the next call reads the
            // file again.
            throw new RuntimeException(e);
        }
        return cachedTrialId.get();
    }
}
