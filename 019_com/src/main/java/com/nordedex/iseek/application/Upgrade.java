/*
 * Checks a remote version list for a newer installer of the running program, announces it in a
 * dialog, and then looks for plugin updates and new plugins. The public no-argument upgradeCheck
 * starts a background thread that throttles the check to about once a day. That thread calls
 * doUpgradeCheck, which builds the list URL with license and OS query parameters and passes it to
 * the parsing method. Plugin checks run only when no new program version was announced. Dialogs
 * are shown on the event thread, and preferences record the last version offered, whether it was a
 * beta, and the date of the last check.
 */
package com.nordedex.iseek.application;

import com.nordedex.components.GCheckBox;
import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GDialog;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.license.GeneiousLicenseImplementation;
import com.nordedex.iseek.plugin.PluginDescriptor;
import com.nordedex.iseek.plugin.PluginDownloadManager;
import com.nordedex.iseek.plugin.PluginTable;
import com.nordedex.iseek.standard.preferences.GeneralInfo;
import com.nordedex.iseek.standard.preferences.GeneralPreferences;
import com.nordedex.utilities.Utils;
import com.nordedex.utilities.VersionNumberUtilities;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.virion.jam.util.SimpleListener;

/**
 * Stateless holder of static upgrade-check routines; all shared state lives in the Preferences
 * node and the shared date format below.
 */
public class Upgrade {

    /**
     * Per-user preference node that persists the last announced version, its beta flag and the
     * last check date between runs.
     */
    private static final Preferences PREFS = Preferences.userNodeForPackage(Upgrade.class);


    /**
     * Base directory for the version list and installers; installer links are formed as this base
     * plus an optional platform directory plus the file name.
     */
    private static String urlString ="https://www.vendor.example/installers/geneious/";
    private static final String RELEASE_NOTES_URL = "https://www.vendor.example/assets/documentation/geneious/release_notes.html";
    /**
     * Preference keys; changing a key string makes previously stored values invisible, so the next
     * automatic check would announce again.
     */
    private static final String KEY_LAST_VERSION_FOUND = "lastVersionFound2";
    private static final String KEY_LAST_VERSION_WAS_BETA = "lastVersionWasBeta";
    private static final String KEY_LAST_UPGRADE_CHECK = "lastUpgradeCheck";
    /**
     * Day-precision format used both for build dates in the version list and for the stored
     * last-check date; SimpleDateFormat is not thread-safe, so every use is wrapped in
     * synchronized (DATE_FORMAT).
     */
    private static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * @param includeBeta       if beta versions should be shown
     * @param url               the URL to check
     * @param showModal         if modal dialog should be displayed
     * @param isAutomaticCheck  true if this is an automatic check.  If true, the user will be given a "Don't check for updates" button.
     * @return true if a new version was announced
     */
    static boolean upgradeCheck(boolean includeBeta, URL url, boolean showModal, boolean isAutomaticCheck) {
        // Network reads and the blocking dialog wait must not run on the Swing event thread, so
        // this asserts the caller is off it.
        Utils.assertIsNotDispatchThread();
        Logs.fine("upgrade checking");

        try {
            InputStream is = url.openConnection().getInputStream();

            // Candidate state for the best installer seen so far; nextVersion stays null when no
            // line qualifies, which makes the method return false without a dialog.
            String nextVersion = null;
            String platformName = null;
            boolean nextVersionIsBeta = false;
            // Starts at "0" so the first qualifying file, already known to be newer than the
            // running version, compares greater and replaces it.
            String bestMatchVersionString = "0";
            Date versionCompilationDate = null;
            Date fiveMinutesAfterVersionCompilation = null;

            //Check the source data to find the most up-to-date version
            boolean isLinuxJRE = new File("jre").exists();

            BufferedReader br = new BufferedReader(new InputStreamReader(is));

            for(String line; (line = br.readLine()) != null; ) {
                boolean isBeta = false;
                String s;
                if(line.startsWith("beta ")) {
                    if(!includeBeta) {
                        continue;
                    }
                    isBeta = true;
                    s = line.substring("beta ".length());
                } else if(line.startsWith("release ")) {
                    s = line.substring("release ".length());
                } else if(line.startsWith("buildDate ")) {
                    String dateStr = line.substring("buildDate ".length());
                    boolean dateIsBeta;
                    // A buildDate line is tagged beta or release; the beta date goes to
                    // versionCompilationDate and the release date to
                    // fiveMinutesAfterVersionCompilation, and a later line of the same kind
                    // overwrites an earlier one.
                    if(dateStr.startsWith("beta ")) {
                        dateIsBeta = true;
                        dateStr = dateStr.substring("beta ".length());
                    } else if(dateStr.startsWith("release ")) {
                        dateIsBeta = false;
                        dateStr = dateStr.substring("release ".length());
                    } else {
                        continue;
                    }
                    // An unparsable date is ignored, leaving any earlier date in place, so the
                    // build date later falls back to the current time.
                    try {
                        synchronized (DATE_FORMAT) {
                            Date versionCompilationDateTemp = DATE_FORMAT.parse(dateStr);

                            if(dateIsBeta) {
                                versionCompilationDate = versionCompilationDateTemp;
                            } else {
                                fiveMinutesAfterVersionCompilation = versionCompilationDateTemp;
                            }
                        }

                    } catch(ParseException e) {
                    }
                    continue;
                } else {
                    continue;
                }

                int index = s.indexOf(" ");
                if (index == -1) {
                    continue;
                }
                String platformString = s.substring(0, index);
                String fileName = s.substring(index + 1);



                boolean goodMatch = false;

                // The file name must contain a platform token: "unix" for Linux and Solaris,
                // "macos" for macOS, and "win64" or "windows" on Windows depending on whether the
                // VM is 64-bit. On any other platform goodMatch stays false and the line is
                // dropped.
                switch(Utils.getPlatform()) {
                    case Linux:
                    case SolarisSparc:
                    case SolarisX86:
                        goodMatch = fileName.indexOf("unix") != -1;
                        break;
                    case MacOS:
                        goodMatch = fileName.indexOf("macos") != -1;
                        break;
                    case Windows:
                        String installerType = is64BitVM() ? "win64" : "windows";
                        goodMatch = fileName.indexOf(installerType) != -1;
                        break;
                }

                if(!goodMatch) {
                    continue;
                }

                // Only names with the expected installer prefix are parsed; matching lines with
                // any other name are silently ignored.
                if(fileName.startsWith("Geneious_")) {
                    // The version runs from after the first underscore at index 10 or later up to
                    // the first "." or "_with_jre". A span such as 9_1_2 then becomes 9.1.2. If
                    // either bound is missing the line is skipped.
                    int versionIntStart = fileName.indexOf("_", 10);
                    int versionIntEnd = Utils.firstIndexOf(fileName, new String[]{".", "_with_jre"});

                    if(versionIntEnd == -1 || versionIntStart == -1) {
                        continue;
                    }

                    boolean matchesPlatform;
                    if (Utils.getPlatform() == Utils.Platform.Linux && isLinuxJRE) {
                        matchesPlatform = fileName.contains("jre");
                    } else {
                        matchesPlatform = !fileName.contains("jre");
                    }

                    if (!matchesPlatform) {
                        continue;
                    }

                    String fileVersionString = fileName.substring(versionIntStart + 1, versionIntEnd);
                    fileVersionString = fileVersionString.replaceAll("_", ".");

                    // Files not strictly newer than the running program are skipped, so equal
                    // versions are never offered.
                    if (VersionNumberUtilities.compare(Program.version(), fileVersionString) >= 0) {
                        continue;
                    }

                    //bestMatchVersionString is the latest version if VersionNumberUtilities.compare returns >0.
                    int result = VersionNumberUtilities.compare(bestMatchVersionString, fileVersionString);
                    // Because && binds tighter than ||, a file replaces the pick when its version
                    // is newer, or when it is the same version and the current pick is a beta.
                    // This lets a release line for 9.1.2 override an earlier beta line for 9.1.2,
                    // but not the reverse.
                    if (result < 0 || result == 0 && nextVersionIsBeta == true) { //if the file is newer than current bestMatchVersionString use the new version
                        bestMatchVersionString = fileVersionString;
                        nextVersion = fileName;
                        platformName = platformString;
                        nextVersionIsBeta = isBeta;
                    }
                    Logs.temp(fileName);
                    Logs.temp("" + fileVersionString);
                }
            }
            if (nextVersion != null) {
                final String shortVersionString = bestMatchVersionString;
                // For manual checks the stored values are not read, so a version that was already
                // announced is shown again.
                boolean lastSavedVersionWasBeta = false;

                //Load values previously found and save in Preferences
                String oldDetails = "";
                if(isAutomaticCheck) {
                    lastSavedVersionWasBeta = PREFS.getBoolean(KEY_LAST_VERSION_WAS_BETA, false);
                    oldDetails = PREFS.get(KEY_LAST_VERSION_FOUND, "");
                }

                // An automatic check stays silent when this version was already announced, unless
                // the stored announcement was a beta and the version is now found as a release.
                // For example, stored 9.1.2 beta with found 9.1.2 release still announces.
                if (bestMatchVersionString.equals(oldDetails) && (!lastSavedVersionWasBeta || nextVersionIsBeta)) {
                    return false;
                }

                // A platform field of "." means the installer sits directly under the base URL
                // with no subdirectory.
                String url1 = platformName.equals(".") ? "" : platformName + "/";
                URL nextUrl =  new URL(urlString+url1+nextVersion);

                // The build date used for the upgrade-eligibility test is the date listed for the
                // chosen kind (beta or release), or now when none was parsed.
                Date buildDate = new Date();
                if(nextVersionIsBeta && versionCompilationDate != null) {
                    buildDate = versionCompilationDate;
                } else if(!nextVersionIsBeta && fiveMinutesAfterVersionCompilation != null) {
                    buildDate = fiveMinutesAfterVersionCompilation;
                }

                // The license decides which paragraph appears: a paid-upgrade notice, a
                // one-time-purchase or subscription note for paid licenses, or nothing extra
                // otherwise.
                final boolean isNotEligibleForFreeUpgrades = GeneiousLicenseImplementation.requiresPaidUpgrade(buildDate);
                final String betaString = nextVersionIsBeta ? " (beta)" : "";
                final String newVersionMessage;
                {
                    // The HTML message is assembled once here so the runnable below can capture it
                    // as a final value.
                    StringBuilder sb = new StringBuilder();
                    sb.append("<center><h3>").append(Program.name()).append(" version ").append(bestMatchVersionString).append(betaString);
                    sb.append(" is now available!</h3></center> ");
                    if(isNotEligibleForFreeUpgrades) {
                        sb.append("<b>IMPORTANT: You are no longer eligible for free upgrades.</b> ");
                        sb.append("To use the new version of ").append(Program.name()).append(", ");
                        sb.append("you need to purchase an upgrade license. These are available at a fraction of the normal price ");
                        sb.append(" from our ");
                        sb.append("<a href=\"").append(Program.URLs.store()).append("\">online store</a>.\n\n");
                    } else if(GeneiousLicenseImplementation.hasPaidLicense()) {
                        if(GeneiousLicenseImplementation.getSubscription() == null) {
                            sb.append("Your one-time purchase license currently allows you to upgrade for free.");
                            sb.append("\n<font size=\"2\">(One-time purchases include support/upgrades for the first year. Thereafter, upgrades are available at ");
                            sb.append("heavily discounted rates - see <a href=\"").append(Program.URLs.store()).append("\">www.vendor.example/store</a>.)</font>\n\n");
                        } else {
                            sb.append("Your subscription license allows you to upgrade for free.\n\n");
                        }
                    }
                    sb.append("To upgrade, download the installer from:\n");
                    sb.append("<a href=\"").append(nextUrl.toString()).append("\">");
                    sb.append(nextUrl.toString()).append("</a>\n");
                    sb.append("Then shut down ").append(Program.name()).append(" and install the");
                    sb.append(" new version to the same location as this version.\n\n");
                    if(nextVersionIsBeta) {
                        sb.append("<b>Note:</b> Version ").append(bestMatchVersionString).append(" of ").append(Program.name());
                        sb.append(" is a beta. This means it has been made available prior to its official release ");
                        sb.append("for the purposes of testing. The level of quality may not be as high as a ");
                        sb.append("official release so we recommend backing up all data before upgrading.\n\n");
                    } else {
                        sb.append("<b>Note:</b> You will not lose any data when upgrading, but we recommend backing up all data before upgrading.\n\n");
                    }
                    sb.append("Read what's new in the ");
                    sb.append("<a href=\"").append(RELEASE_NOTES_URL).append("\">").append(Program.name());
                    sb.append(" ").append(bestMatchVersionString).append(" release notes</a>.");

                    newVersionMessage = sb.toString();
                }

                // With an empty beta string the title gets a double space; the text is shown as
                // is.
                final String title = "New " + (nextVersionIsBeta ? "beta" : "") + " version of "+Program.name()+" available";
                final boolean beta = nextVersionIsBeta;

                // Dialog work runs on the event thread; the captured finals carry the version,
                // beta flag and message into it.
                Runnable runnable = new Runnable() {
                    public void run() {

                        // Set by the extra button's action so that, after the dialog returns, the
                        // update-check preference can be switched off.
                        final AtomicBoolean dontCheckPressed = new AtomicBoolean(false);

                        // Closes the dialog by disposing the window that holds the button's root
                        // pane, so showDialog returns without one of the named options being
                        // pressed.
                        AbstractAction action = new AbstractAction("Don't check for updates") {
                            public void actionPerformed(ActionEvent e) {
                                dontCheckPressed.set(true);
                                ((Window)((AbstractButton) e.getSource()).getRootPane().getParent()).dispose();
                            }
                        };

                        final JButton dontCheckButton = new JButton(action);

                        JPanel buttonPanel = new JPanel(new FlowLayout());
                        buttonPanel.add(dontCheckButton);
                        buttonPanel.setPreferredSize(new Dimension(dontCheckButton.getPreferredSize().width + 10,
                                dontCheckButton.getPreferredSize().height + 10));

                        String laterString = "Tell me again later";

                        Dialogs.DialogOptions dialogOptions;
                        // Only automatic checks offer "Tell me again later" and the "Don't check
                        // for updates" button; a manual check shows just OK.
                        if (isAutomaticCheck) {
                            dialogOptions = new Dialogs.DialogOptions(new String[]{"OK", laterString}, title);
                        }
                        else {
                            dialogOptions = new Dialogs.DialogOptions(new String[]{"OK"}, title);
                        }
                        dialogOptions.setMaxWidth(600);
                        Object result = Dialogs.showDialog(dialogOptions, newVersionMessage, isAutomaticCheck ? buttonPanel : null);

                        // Turning off update checks writes the whole GeneralInfo back, so it is
                        // read, changed and saved in this order.
                        if(dontCheckPressed.get()) {
                            GeneralInfo generalInfo = GeneralPreferences.getGeneralInfo();
                            generalInfo.setCheckForUpdates(false);
                            GeneralPreferences.setGeneralInfo(generalInfo);
                        }

                        // Any result other than the later option records this version and its beta
                        // flag, so later automatic checks stay silent for it. Choosing later
                        // leaves the stored values unchanged so it is offered again.
                        if(!result.equals(laterString)) {
                            PREFS.put(KEY_LAST_VERSION_FOUND, shortVersionString);
                            PREFS.putBoolean(KEY_LAST_VERSION_WAS_BETA, beta);
                        }
                    }
                };
                // Modal mode blocks this thread until the dialog closes, so the return value
                // follows the user's choice; otherwise the dialog is queued and true is returned
                // at once.
                if (showModal) {
                    ThreadUtilities.invokeNowOrWait(runnable);
                }
                else {
                    ThreadUtilities.invokeNowOrLater(runnable);
                }
            } else {
                return false;
            }

            Logs.temp(nextVersion+","+bestMatchVersionString);

        } catch (MalformedURLException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        Logs.temp("finished upgrade checking");
        return true;
    }

    /**
     * Runs the daily automatic check on a new thread named "Upgrade Check", so the caller never
     * blocks on the network or dialogs.
     */
    public static void upgradeCheck() {
        Runnable upgradeRunnable = new Runnable() {
            public void run() {
                boolean checkWasDone = false;

                GeneralInfo generalInfo = GeneralPreferences.getGeneralInfo();

                // A missing or unparsable stored date leaves lastTime at 0, which always exceeds
                // the 24-hour gap and forces a check.
                String timeString = PREFS.get(KEY_LAST_UPGRADE_CHECK, null);
                long lastTime = 0L;

                if (timeString != null) {
                    synchronized (DATE_FORMAT) {
                        try {
                            lastTime = DATE_FORMAT.parse(timeString).getTime();
                        }
                        catch(ParseException ignore) { }
                    }
                }

                // The stored date has only day precision, so lastTime is midnight of the last
                // check day. A check runs once more than 86,400,000 ms have passed since that
                // midnight and update checking is enabled.
                if (generalInfo.isCheckForUpdates() && new Date().getTime() - lastTime > 24 * 60 * 60 * 1000) {
                    checkWasDone = doUpgradeCheck(true);

                    // The check date is stored even when the check failed or found nothing, so a
                    // failure waits another day before retrying.
                    synchronized (DATE_FORMAT) {
                        String timeStr = DATE_FORMAT.format(new Date());
                        PREFS.put(KEY_LAST_UPGRADE_CHECK,timeStr);
                    }
                    // A successful announcement skips both plugin checks for this run; if none was
                    // announced, or checking was disabled or throttled, plugin checks still run.
                    if (checkWasDone) {
                        // Don't do any other checks
                        return;
                    }
                }
                checkForPluginUpdates();  //only done if no new program version was announced
                checkForNewPlugins();
            }
        };

        Thread upgradeCheckThread = new Thread(upgradeRunnable, "Upgrade Check");
        upgradeCheckThread.start();
    }

    /**
     * Builds the version-list URL and runs a modal check with the user's beta preference;
     * automaticCheck selects the suppression rules and extra buttons in upgradeCheck.
     */
    public static boolean doUpgradeCheck(boolean automaticCheck) {
        String licenseInfoUrlAppendage = Upgrade.getLicenseInfoUrlAppendage();
        URL versionsURL;
        try {
            // A malformed URL here means the constant base is broken, so it is rethrown unchecked
            // rather than treated as no update.
            versionsURL = new URL(urlString + "GeneiousVersions.txt" + licenseInfoUrlAppendage);
        } catch (MalformedURLException e) {
            throw new RuntimeException("Malformed URL for GeneiousVersions.txt", e);
        }

        return upgradeCheck(GeneralPreferences.getGeneralInfo().isCheckForBetaVersions(), versionsURL, true, automaticCheck);
    }

    /**
     * Builds a query string with the running version, one of four license-type tags (pro purchased
     * or trial, basic before trial, or basic expired), and the OS name, version and architecture.
     */
    private static String getLicenseInfoUrlAppendage() {
        String licenseInfoUrlAppendage = "?Version=" + Geneious.getVersion();
        if(License.isProVersion()) {
            if(GeneiousLicenseImplementation.isPurchased()) {
                licenseInfoUrlAppendage += "&VersionType=Pro_Purchased";
            } else {
                licenseInfoUrlAppendage += "&VersionType=Pro_Trial";
            }
        } else {
            if(GeneiousLicenseImplementation.isBeforeTrial()) {
                licenseInfoUrlAppendage += "&VersionType=Basic_BeforeTrial";
            } else {
                licenseInfoUrlAppendage += "&VersionType=Basic_ExpiredTrialOrLicense";
            }
        }
        // Spaces become underscores and no other encoding is done, so "Mac OS X" becomes Mac_OS_X.
        // A missing os.version yields a trailing underscore.
        licenseInfoUrlAppendage += "&OS=" + System.getProperty("os.name").replace(" ", "_") + "_" + System.getProperty("os.version", "").replace(" ", "_");
        licenseInfoUrlAppendage += "&OSArch=" + System.getProperty("os.arch").replace(" ", "_");
        return licenseInfoUrlAppendage;
    }

    /**
     * Announces newly available plugins unless the announcement type is CHECK_FOR_NONE; one plugin
     * gets a simple dialog and several get a selectable table.
     */
    private static void checkForNewPlugins() {
        boolean isCheckForBetaPlugins = PluginDownloadManager.isCheckForBetaPlugins();
        PluginDownloadManager.AnnouncementType announcementType = PluginDownloadManager.getCheckForNewPlugins();
        boolean checkForNewPlugins = announcementType != PluginDownloadManager.AnnouncementType.CHECK_FOR_NONE;

        if(!checkForNewPlugins) {
            return;
        }

        try {
            final List<PluginDescriptor.DownloadablePlugin> availablePluginVersions = PluginDownloadManager.getPluginsToAnnounce(isCheckForBetaPlugins, announcementType, false);
            if (availablePluginVersions.size() == 1) {
                // invokeNowOrWait blocks this background thread until the dialog is closed, so
                // marking happens after the user responds.
                ThreadUtilities.invokeNowOrWait(new Runnable() {
                    public void run() {
                        announceSinglePlugin(false, availablePluginVersions.get(0));
                    }
                });
            } else if (availablePluginVersions.size() > 1) {
                ThreadUtilities.invokeNowOrWait(new Runnable() {
                    public void run() {
                        announceMultiplePlugins(false, availablePluginVersions);
                    }
                });
            }
            // Every listed plugin is marked as announced whatever the user chose, so it is not
            // offered again by later checks; an empty list marks nothing and shows nothing.
            for (PluginDescriptor.DownloadablePlugin availablePluginVersion: availablePluginVersions) {
                PluginDownloadManager.markAsAnnounced(availablePluginVersion);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same flow as checkForNewPlugins, but for updates to installed plugins and gated by the
     * plugin-update setting; its dialogs use the update texts and controls.
     */
    private static void checkForPluginUpdates() {
        boolean checkForPluginUpdates = PluginDownloadManager.isCheckForPluginUpdates();
        boolean isCheckForBetaPlugins = PluginDownloadManager.isCheckForBetaPlugins();

        if(!checkForPluginUpdates) {
            return;
        }

        try {
            final List<PluginDescriptor.DownloadablePlugin> availableUpdates = PluginDownloadManager.getPluginUpdates(isCheckForBetaPlugins, false);
            if (availableUpdates.size() == 1) {
                ThreadUtilities.invokeNowOrWait(new Runnable() {
                    public void run() {
                        announceSinglePlugin(true, availableUpdates.get(0));
                    }
                });
            } else if (availableUpdates.size() > 1) {
                ThreadUtilities.invokeNowOrWait(new Runnable() {
                    public void run() {
                        announceMultiplePlugins(true, availableUpdates);
                    }
                });
            }

            for (PluginDescriptor.DownloadablePlugin availableUpdate : availableUpdates) {
                PluginDownloadManager.markAsAnnounced(availableUpdate);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows one plugin with Download and Install or Don't Install. The opt-out checkbox is handled
     * before any download starts, and it disables either update checks or new-plugin announcements
     * depending on isPluginUpdate.
     */
    private static void announceSinglePlugin(boolean isPluginUpdate, PluginDescriptor.DownloadablePlugin availablePlugin) {
        String pluginUpdateString = isPluginUpdate ? "plugin update" : "plugin";
        String pluginUpdateString2 = isPluginUpdate ? "Plugin Update" : "Plugin";
        final List<PluginDescriptor.DownloadablePlugin> availablePluginVersions = Collections.singletonList(availablePlugin);


        final String downloadAndInstall = "Download and Install";
        Dialogs.DialogOptions options = new Dialogs.DialogOptions(new String[]{downloadAndInstall, "Don't Install"}, "New " + pluginUpdateString2 + " Available");
        options.setMaxWidth(options.getMaxDimensions().width + 30);

        OptionsPanel optionsPanel = new OptionsPanel();
        String labelText = "A new " + pluginUpdateString + " is avaialable for download:";
        JLabel label = new JLabel(labelText);
        optionsPanel.addSpanningComponent(label);

        String textToShow;
        if (isPluginUpdate) {
            // Updates show the plugin's update description and new plugins show its general
            // description.
            textToShow = availablePlugin.getUpdateDescription();
        } else {  //new plugin
            textToShow = availablePlugin.getDescription();
        }
        JComponent pluginDescription = Dialogs.createTextComponentForDialog(textToShow, true, options);
        // Gives the text component a scroll-pane border; if it is itself a scroll pane, its view
        // is painted opaque white so it reads as a text box.
        pluginDescription.setBorder(new JScrollPane().getBorder());
        if (pluginDescription instanceof JScrollPane) {
            JScrollPane pane = (JScrollPane)pluginDescription;
            pane.getViewport().getView().setBackground(Color.white);
            if (pane.getViewport().getView() instanceof JComponent) {
                JComponent component = (JComponent)pane.getViewport().getView();
                component.setOpaque(true);
            }

        }
        optionsPanel.addSpanningComponent(pluginDescription);
        JCheckBox checkBox = new GCheckBox("Don't check for new " + pluginUpdateString + "s");

        Object result = Dialogs.showDialog(options, optionsPanel, checkBox);

        if(checkBox.isSelected()) {
            if (isPluginUpdate) {
                PluginDownloadManager.setCheckForPluginUpdates(false);
            }
            else {
                PluginDownloadManager.setCheckForNewPlugins(PluginDownloadManager.AnnouncementType.CHECK_FOR_NONE);
            }
        }

        // Any other result, including closing the dialog, installs nothing.
        if(downloadAndInstall.equals(result)) {
            PluginDownloadManager.downloadAndInstall(availablePluginVersions, null, null);
        }


    }

    /**
     * Shows several plugins in a table where each can be ticked. The install button stays disabled
     * until at least one row is selected, and only the ticked plugins are downloaded.
     */
    private static void announceMultiplePlugins(boolean isPluginUpdate, final List<PluginDescriptor.DownloadablePlugin> availablePluginVersions) {
        String pluginUpdateString = isPluginUpdate ? "plugin updates" : "plugins";
        String pluginUpdateString2 = isPluginUpdate ? "Plugin Updates" : "Plugins";

        OptionsPanel optionsPanel = new OptionsPanel();
        String labelText = "New " + pluginUpdateString + " are available for download:";
        JLabel label = new JLabel(labelText);
        optionsPanel.addSpanningComponent(label);

        final PluginTable.PluginControl type = isPluginUpdate ? PluginTable.PluginControl.UPDATE : PluginTable.PluginControl.INSTALL;
        // New-plugin tables get CHECK_FOR_ANY as their announcement type and update tables get
        // null; the table also receives the update flag.
        final PluginTable availableTable = new PluginTable(true, type, true, isPluginUpdate, isPluginUpdate ? null : PluginDownloadManager.AnnouncementType.CHECK_FOR_ANY, false);
        availableTable.setDownloadablePluginsData(availablePluginVersions);
        availableTable.setPreferredSize(new Dimension(700, 220));
        optionsPanel.addSpanningComponent(availableTable);


        final Dialogs.DialogAction downloadAndInstall = new Dialogs.DialogAction("Download and Install " + pluginUpdateString2) {
            public boolean performed(GDialog dialog) {
                return true;
            }
        };
        downloadAndInstall.setEnabled(false);
        // Recomputes the install button state from the table's selection map whenever the table
        // reports a change.
        SimpleListener listener = new SimpleListener() {
            public void objectChanged() {
                boolean enableDownloadAndInstall = false;
                Map<PluginDescriptor.DownloadablePlugin, Boolean> newPlugins = availableTable.getDownloadablePluginStates();

                for (Boolean selected : newPlugins.values()) {
                    if (selected) {
                        enableDownloadAndInstall = true;
                        break;
                    }
                }
                downloadAndInstall.setEnabled(enableDownloadAndInstall);
            }
        };
        // Called once before registration so the button starts in the right state for the table's
        // initial selections.
        listener.objectChanged();
        availableTable.addStateChangedListener(listener);

        final Dialogs.DialogAction dontInstall = new Dialogs.DialogAction("Don't Install") {
            public boolean performed(GDialog dialog) {
                return true;
            }
        };
        JCheckBox checkBox = new GCheckBox("Don't check for new " + pluginUpdateString);

        Dialogs.DialogOptions options = new Dialogs.DialogOptions(new Dialogs.DialogAction[]{downloadAndInstall, dontInstall}, "New " + pluginUpdateString2 + " Available", optionsPanel, Dialogs.DialogIcon.NO_ICON);
        options.setMaxWidth(1400);
        options.setMaxHeight(440);
        Object result = Dialogs.showDialog(options, optionsPanel, checkBox);


        // The result is the chosen DialogAction object, so identity with the install action
        // selects the download path; the table is passed so the download can act on it.
        if(downloadAndInstall.equals(result)) {
            List<PluginDescriptor.DownloadablePlugin> pluginsToDownload = new ArrayList<PluginDescriptor.DownloadablePlugin>();

            // Selections are read again after the dialog closes, so ticks changed while it was
            // open are honoured.
            for (Map.Entry<PluginDescriptor.DownloadablePlugin,Boolean> entry : availableTable.getDownloadablePluginStates().entrySet()) {
                if (entry.getValue()) {
                    pluginsToDownload.add(entry.getKey());
                }
            }
            PluginDownloadManager.downloadAndInstall(pluginsToDownload, null, availableTable);
        }

        // Unlike the single-plugin dialog, the opt-out is applied after any download has been
        // started.
        if(checkBox.isSelected()) {
            if (isPluginUpdate) {
                PluginDownloadManager.setCheckForPluginUpdates(false);
            }
            else {
                PluginDownloadManager.setCheckForNewPlugins(PluginDownloadManager.AnnouncementType.CHECK_FOR_NONE);
            }
        }
    }

    /**
     * Prefers the sun.arch.data.model property; when it is absent, a "64" anywhere in the
     * lower-cased VM name counts as 64-bit. Any other model value, such as "32", means not 64-bit.
     */
    private static boolean is64BitVM() {
        String bits = System.getProperty("sun.arch.data.model", "?");
        if(bits.equals("64"))
            return true;
        else if(bits.equals("?"))
            return System.getProperty("java.vm.name").toLowerCase().indexOf("64") >= 0;
        else
            return false;

    }
}
