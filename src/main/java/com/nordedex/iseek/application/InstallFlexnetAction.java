/*
 * Installs the licensing service for the current operating system and reports the outcome as a
 * FlexNetInstalled value. Running the action starts a background thread that calls
 * installFlexnetForAllOperatingSystems, then checks the installation again and passes the result
 * to the InstallationListener. That method installs directly on Mac and Windows; on Linux it shows
 * a shell command for the user to run as root. checkAndInstallFlexNet is the blocking entry point:
 * it detects the service, and if the service is missing it shows a dialog whose OK button runs
 * this action, then polls until the listener has stored a result. A static flag records a Windows
 * install that needs a restart, so later checks report ItIsNowButRestartRequired.
 */
package com.nordedex.iseek.application;

import com.nordedex.activation.MacFlexnetService;
import com.nordedex.activation.WindowsFlexnetService;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.Dialogs.DialogAction;
import com.nordedex.geneious.publicapi.components.Dialogs.DialogOptions;
import com.nordedex.geneious.publicapi.components.GDialog;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.utilities.Execution;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.license.LicenseDialogs;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;

import jebl.util.ProgressListener;

public class InstallFlexnetAction extends GeneiousAction{

    /**
     * May be null; actionPerformed skips the callback in that case, but the progress frame is
     * still completed.
     */
    private final InstallationListener finishedListener;
    /**
     * Passed through to installFlexnetForAllOperatingSystems and only used on the Windows path,
     * where it controls the success message about restarting.
     */
    private final boolean warnAboutRestart;
    private final Window ownerWindow;

    public static interface InstallationListener {
        void installationComplete(FlexNetInstalled result);
    }

    /**
     * Outcome passed to InstallationListener and returned by checkAndInstallFlexNet; CantTell
     * means a detection check threw rather than returning false.
     */
    public static enum FlexNetInstalled {
        No,
        NoAndUserDidntWantToInstallIt,
        CantTell,
        ItWasAlready,
        ItIsNow,
        ItIsNowButRestartRequired;
    }

    /**
     * @param finishedListener Will be called on completion of the action.
     *                         If the action is cancelled the listener will be still called.
     * @param warnAboutRestart If true a dialog indicating that a restart may be required will be shown on successful installation.
     * @param ownerWindow If non-null the dialog will be a sheet-style dialog over the parent window.
     */
    public InstallFlexnetAction(String name, InstallationListener finishedListener, boolean warnAboutRestart, Window ownerWindow) {
        // The second argument is the action's description text; the constructor then places the
        // action in the Help main menu.
        super(name, "The FLEXnet Licensing Service is required to activate a "+Geneious.getName()+" license. Requires administrator rights on this machine.");
        this.finishedListener = finishedListener;
        this.warnAboutRestart = warnAboutRestart;
        this.ownerWindow = ownerWindow;
        setMainMenuLocation(GeneiousActionOptions.MainMenu.Help, 0.15);
    }

    /**
     * Static, so it is shared by every instance and by checkAndInstallFlexNet; it is only set when
     * an install returned true, which only the Windows branch does, and it is never reset.
     */
    private static boolean userInstalledFlexnetSinceGeneiousStarted = false;
    private static boolean userInstalledFlexnetSinceGeneiousStarted() {
        return userInstalledFlexnetSinceGeneiousStarted;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Runs on its own thread because installFlexnetForAllOperatingSystems shows modal dialogs
        // and runs the installer; showInstallFlexnetDialog relies on this call returning at once.
        new Thread("Install FLEXnet"){
            @Override
            public void run() {
                boolean canceled = false;
                ProgressFrame progressFrame = new ProgressFrame("Install FLEXnet","Installing FLEXnet", ownerWindow);
                // Stays null if the install throws, which sends the outcome below to No unless the
                // user cancelled.
                Boolean restartNeeded = null;
                try {
                    restartNeeded = installFlexnetForAllOperatingSystems(true, progressFrame, warnAboutRestart);
                    // Unboxing is safe here because the call above returned normally; Mac and
                    // Linux return false, so only a Windows install sets the flag.
                    if(restartNeeded) { //linux doesn't need a restart so returns false so we don't have to restart Geneious
                        userInstalledFlexnetSinceGeneiousStarted = true;
                    }
                }
                catch (DocumentOperationException.Canceled ignored) {
                    // Cancelled covers declining the reinstall prompt and pressing Cancel on the
                    // Linux instructions; it is caught before the general exception so it is not
                    // reported as an error.
                    canceled = true;
                }
                catch (DocumentOperationException e) {
                    ErrorUtilities.handleException(e);
                }
                finally {
                    if(finishedListener != null) {
                        FlexNetInstalled result;
                        try {
                            if(canceled) {
                                result = FlexNetInstalled.NoAndUserDidntWantToInstallIt;
                            }
                            else if(restartNeeded != null && isFlexnetInstalled()) {
                                if(restartNeeded) {
                                    result = FlexNetInstalled.ItIsNowButRestartRequired;
                                }
                                else {
                                    result = FlexNetInstalled.ItIsNow;
                                }
                            }
                            else {
                                result = FlexNetInstalled.No;
                            }
                        }
                        catch(DocumentOperationException e) {
                            // The second detection check itself failed, so the state is unknown
                            // rather than No.
                            result = FlexNetInstalled.CantTell;
                        }
                        finishedListener.installationComplete(result);
                    }
                    // In finally so the progress window is closed on success, cancellation and
                    // error alike, and only after the listener has been told.
                    progressFrame.setComplete();
                }
            }
        }.start();
    }

    /**
     *
     * @param promptIfReInstalling - If true and Flexnet is already installed a prompt will appear asking if the user
     *      is sure they want to install Flexnet.
     * @param progress to display installation progress.
     * @param warnHereAboutRestart  If true a dialog indicating that a restart may be required will be shown on successful installation.
     * @return true if user must restart Geneious after installing, false if no restart needed
     * @throws DocumentOperationException
     */
    private static boolean installFlexnetForAllOperatingSystems(boolean promptIfReInstalling, ProgressListener progress, boolean warnHereAboutRestart) throws DocumentOperationException {
        // No installer reports a fraction done, so the progress bar only shows activity.
        progress.setIndeterminateProgress();

        //check whether Flexnet is already installed - we just warn about this right now
        if(isFlexnetInstalled() && promptIfReInstalling) {
            // Throws Canceled unless the user chooses Proceed, which stops the install before any
            // platform step runs.
            promptFlexnetAlreadyInstalled();
        }
        
        if(SystemUtilities.isMac()) {
            // The Mac install needs no restart, so false is returned at once.
            MacFlexnetService.install("licensing_service");
            return false;
        }
        else if(SystemUtilities.isWindows()) {
            WindowsFlexnetService.getInstance().install(progress);            
            // showInstallFlexnetDialog passes false, so this message only appears when the action
            // is built with warnAboutRestart set.
            if(warnHereAboutRestart) {
                String restartStuff = "You will need to restart "+Geneious.getName()+" before activating any licenses. If you are an admin, do not activate another user's license.";
                Dialogs.showMessageDialog("<html><b>FLEXnet installed successfully.</b><br><br>"+restartStuff+"</html>", "FLEXnet Install Successful", null, Dialogs.DialogIcon.INFORMATION);
            }
            return true;
        }
        else if(SystemUtilities.isLinux()) {
            // Both paths are built from the working directory, so the install script and service
            // binary are expected under licensing_service next to where the program was started;
            // the binary path is quoted in the command.
            String path = System.getProperty("user.dir") + "/licensing_service/linux64/FNPLicensingService";
            tellALinuxUserHowToInstallFlexnet(System.getProperty("user.dir") + "/licensing_service/install_fnp.sh \"" + path + "\"");
        }
        else {
            // Reached when none of the three platform checks matches; actionPerformed reports the
            // error and, because restartNeeded stays null, the result is No.
            throw new DocumentOperationException("Unknown operating system: " + System.getProperty("os.name"));
        }
        // Only the Linux branch reaches here, once the user has pressed Continue; the caller then
        // checks whether the service file now exists.
        return false;
    }

    /**
     * Checks that the FLEXnet Licensing Service is installed. If not, and silent is false, displays a dialog allow the
     * user to install FLEXnet. This method will not return until the FLEXnet installation is finished or the user has
     * canceled. If the dialog is canceled, this method will return NoAndUserDidntWantToInstallIt.
     * In silent mode the method will not present any dialogs and just return whether FLEXnet is installed.
     *
     * @param silent Install in silent mode
     * @param ownerWindow If non-null the dialog will be a sheet-style dialog over the parent window.
     *                    This parameter has no affect when using silent=true
     * @return whether FLEXnet was already installed or the outcome of installing it.
     *          If silent, No is returned if FLEXnet is not already installed.
     */
    public static FlexNetInstalled checkAndInstallFlexNet(boolean silent, Window ownerWindow) {
        // The old-location check only differs from the current one on Linux and Mac; on Windows
        // both calls give the same answer, so an absent service there always leads to the Install
        // dialog.
        boolean flexnetInstalled;
        boolean linuxFlexnetInstalledOldVersion = false;
        try {
            flexnetInstalled = isFlexnetInstalled();
            linuxFlexnetInstalledOldVersion = isFlexnetInstalled(true);
        } catch (DocumentOperationException e) {
            // On this error path the result of the dialog is ignored and CantTell is always
            // returned, even if the user runs the install from it.
            DialogAction skipAction = new DialogAction("FLEXnet already installed") {
                @Override
                public boolean performed(GDialog dialog) {
                    return true;
                }
            };
            if(!silent) {
                showInstallFlexnetDialog(
                        skipAction,
                        "Install FLEXnet",
                        "<html><b>Unable to determine whether FLEXnet is installed.</b><br><br>" +
                                "An error occurred: " + e.getMessage() + "<br><br>" +
                                "</html>",
                        ErrorUtilities.getExceptionDescription(e), ownerWindow);
            }
            return FlexNetInstalled.CantTell;
        }

        // Silent mode never shows a dialog, so a missing service gives No without trying to
        // install it.
        if(!flexnetInstalled) {
            if(silent) {
                return FlexNetInstalled.No;
            }
            LicenseDialogs.licenseChecked = true;
            DialogAction skipAction = new DialogAction("Activate Later") {
                @Override
                public boolean performed(GDialog dialog) {
                    return true;
                }
            };
            // Chosen when the service is missing from the current location but found at the old
            // one, so only the wording and the OK label differ from the fresh-install dialog
            // below.
            if (linuxFlexnetInstalledOldVersion) {
                return showInstallFlexnetDialog(
                        skipAction,
                        "Upgrade FLEXnet",
                        "<html><b>To activate " + Geneious.getName() + ", FLEXnet must be upgraded.</b><br><br>" +
                                "Your FLEXnet licensing service requires upgrade" +
                                (SystemUtilities.isMac() ? " for macOS compatibility" : "") + ". " +
                                "This will require administrator privileges on this computer. " +
                                "If you choose to Activate Later, you can upgrade FLEXnet later via <i>Help -> Install FLEXnet</i>." +
                                "</html>",
                        null, ownerWindow
                );
            }
            return showInstallFlexnetDialog(
                    skipAction,
                    "Install FLEXnet",
                    "<html><b>To activate " + Geneious.getName() + ", FLEXnet must be installed.</b><br><br>" +
                            "The FLEXnet licensing service is required for activation of " + Geneious.getName() + ". " +
                            "Installation will require administrator privileges on this computer. " +
                            "If you choose to Activate Later, you can install FLEXnet later via <i>Help -> Install FLEXnet</i>." +
                            "</html>",
                    null, ownerWindow
            );
        } else {
            // A service detected after a Windows install during this session still reports that a
            // restart is required, rather than ItWasAlready.
            return userInstalledFlexnetSinceGeneiousStarted() ? FlexNetInstalled.ItIsNowButRestartRequired : FlexNetInstalled.ItWasAlready;
        }
    }

    private static boolean isFlexnetInstalled() throws DocumentOperationException {
        return isFlexnetInstalled(false);
    }

    private static boolean isFlexnetInstalled(boolean checkOldLocation) throws DocumentOperationException {
        // At most one platform test matches on a given system; if none does, the result is false
        // rather than an error.
        return (SystemUtilities.isLinux() && isFlexnetInstalledLinux(checkOldLocation)) ||
               (SystemUtilities.isMac() && MacFlexnetService.isInstalled(checkOldLocation)) ||
               (SystemUtilities.isWindows() && WindowsFlexnetService.getInstance().isInstalled());
    }

    private static boolean isFlexnetInstalledLinux(boolean checkOldLocation) {

        // Picks between the current and the older install folder; only the folder changes, and the
        // service binary name inside it is the same.
        String licensingServiceFolderName = checkOldLocation ? "/usr/local/share/flexerasoftware/service64/11.8.0" : "/usr/local/share/FNP/service64/11.16.3";

        // True only if a regular file exists at that path; a missing folder or a directory of that
        // name gives false.
        return new File(licensingServiceFolderName + "/FNPLicensingService").isFile();
    }

    private static FlexNetInstalled showInstallFlexnetDialog(final DialogAction otherAction, String okActionName, String content, String details, Window ownerWindow) {

        // Written by the listener on the install thread and read on the calling thread; null means
        // the install has not finished yet.
        final AtomicReference<FlexNetInstalled> installStatus = new AtomicReference<FlexNetInstalled>();

        InstallationListener listener = new InstallationListener() {
            public void installationComplete(FlexNetInstalled result) {
                installStatus.set(result);
            }
        };

        // Built with warnAboutRestart false, so a Windows install reports
        // ItIsNowButRestartRequired to the caller instead of showing its own message.
        final GeneiousAction action = new InstallFlexnetAction(okActionName, listener, false, ownerWindow);
        final DialogAction okAction = new DialogAction(action.getName()) {
            @Override
            public boolean performed(GDialog dialog) {
                // Starts the install thread and returns at once; returning true lets the dialog
                // close while the install runs.
                action.actionPerformed(null);
                return true;
            }
        };

        DialogOptions dialogOptions = new DialogOptions(new Dialogs.DialogAction[]{okAction, otherAction}, okActionName, ownerWindow, Dialogs.DialogIcon.INFORMATION);
        // A non-null details string uses the dialog variant that can show extra detail, here the
        // exception description; the chosen action comes back as an Object and is cast.
        DialogAction result = (DialogAction) (details == null ? Dialogs.showDialog(dialogOptions, content) : Dialogs.showMoreOptionsDialog(dialogOptions, content, details));

        // Any choice other than OK, including the skip action, counts as the user declining to
        // install.
        if(result.equals(okAction)) {
            // Blocks the calling thread, checking every 100 ms, until actionPerformed has called
            // the listener from its finally block.
            while(installStatus.get() == null) {
                ThreadUtilities.sleep(100);
            }
            return installStatus.get();
        }
        else {
            return FlexNetInstalled.NoAndUserDidntWantToInstallIt;
        }
    }

    private static void promptFlexnetAlreadyInstalled() throws DocumentOperationException.Canceled {
        String message = "<html><b>FLEXnet appears to already be installed. Proceed anyway?</b><br><br>" +
                "Installation requires administrator rights on this computer - if you are unable to successfully run this installer, " +
                "please contact your system administrator if necessary." +
                "</html>";
        String proceed = "Proceed";
        DialogOptions dialogOptions = new DialogOptions(new String[]{proceed, "Cancel"}, "FLEXnet Installation", null, Dialogs.DialogIcon.INFORMATION);
        // Comparing from the constant side means a closed dialog, or any answer other than
        // Proceed, also cancels.
        if (!proceed.equals(Dialogs.showDialog(dialogOptions, message))) {
            throw new DocumentOperationException.Canceled();
        }
    }

    /**
     * Shows a dialog to tell the user how they can install FLEXnet as a root user / using sudo as FLEXnet must be installed
     * as root on Linux.
     * @param installationCommand the shell command that installs FLEXnet.
     * @throws DocumentOperationException
     */
    private static void tellALinuxUserHowToInstallFlexnet(String installationCommand) throws DocumentOperationException {
        DialogOptions dialogOptions = new DialogOptions(new String[]{"Continue", "Cancel"}, "Activating FLEXnet License", null, Dialogs.DialogIcon.INFORMATION);
        // Widened by half so the long install command fits on fewer wrapped lines.
        dialogOptions.setMaxWidth((int) (dialogOptions.getMaxDimensions().width * 1.5));

        boolean isLsbInstalled = isLsbInstalled();
        String infoMessage = "<html><b>You must install FLEXnet to activate " + Geneious.getName() + ".</b><br><br>To continue activation, first install";
        // Without LSB the message adds a first step for installing it before the service can be
        // installed.
        if(!isLsbInstalled) {
            infoMessage += " LSB and then";
        }
        infoMessage += " FLEXnet by running this shell command as root or using sudo:<br/><br/>";
        String message;
        if(!isLsbInstalled) {
            String stepOne = "<code><i>&nbsp;&nbsp;apt-get install lsb-core</i></code>";
            String stepTwo = "<code><i>&nbsp;&nbsp;yum install redhat-lsb-core</i></code>";
            String steptThree = "<code><i>&nbsp;&nbsp;" + installationCommand + "</i></code>";
            message = infoMessage +
                    "To install LSB on Ubuntu:<br/>" +
                    stepOne +
                    "<br/><br/>To install LSB on Fedora/Redhat/CentOS:<br/>" +
                    stepTwo +
                    "<br/><br/>" +
                    "Then to install FLEXnet paste this as one line into the terminal:<br/>" +
                    steptThree +
                    "<br/><br/>";
        }
        else {
            String retVal = "<code><i>&nbsp;&nbsp;" + installationCommand + "</i></code>";
            message = infoMessage +
                    retVal +
                    "<br/><br/>This is all one command to be pasted into the terminal on one line.<br/><br/>";
        }
        message += "After successful installation of FLEXnet, press Continue.";
        Object dialogAction = Dialogs.showDialog(dialogOptions, message);
        // Cancel propagates as Canceled up to actionPerformed, which reports
        // NoAndUserDidntWantToInstallIt.
        if(dialogAction.equals("Cancel")) {
            throw new DocumentOperationException.Canceled();
        }
    }

    /**
     * Runs lsb_release and treats LSB as present only if the combined stdout and stderr,
     * lower-cased, contain both "lsb version" and "core".
     */
    private static boolean isLsbInstalled() {
        final StringBuilder lsbCommandOutput = new StringBuilder();
        // Both streams go into one buffer, so the match holds wherever the tool writes its report.
        Execution.OutputListener streamListener = new Execution.OutputListener() {
            public void stdoutWritten(String text) {
                lsbCommandOutput.append(text);
            }

            public void stderrWritten(String text) {
                lsbCommandOutput.append(text);
            }
        };
        Execution execution = new Execution(new String[]{"lsb_release"}, ProgressListener.EMPTY, streamListener, "", false);
        try {
            execution.execute();
            String output = lsbCommandOutput.toString().toLowerCase();
            return output.contains("lsb version") && output.contains("core");
        }
        catch(InterruptedException e) {
            return false;
        }
        catch(IOException e) {
            return false;
        }
    }
}
