/*
 * Runs R scripts for the expression comparison and prepares or checks the R installation they
 * need. runScript copies the bundled bread.R resource into the working directory, rewrites the
 * chosen script in place with template values, resolves the R launcher, then runs R with the
 * options as environment variables and turns stderr into a warning string or a wrapped error. On
 * macOS and Windows downloadAndInstallR fetches and unpacks a platform archive. On Linux it
 * instead runs the bundled butter.R against an R already installed and parses its tab-separated
 * version report. Version limits come from the min constants, compared by compareVersions.
 */
package com.nordedex.plugins.expressionAnalysis;

import com.nordedex.geneious.common.e.c;
import com.nordedex.geneious.privateApi.ExecutionForOperation;
import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.utilities.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

public class RRunner {
    /**
     * Resource name of the script that runScript copies into the working directory before each
     * run; package-visible, so other classes in this package can use the name.
     */
    static final String breadScript = "bread.R";
    /**
     * Resource name of the script whose standard output checkRInstallation parses for the R,
     * DESeq2 and BiocInstaller versions.
     */
    private static final String butterScript = "butter.R";

    /**
     * Key looked up first as a system property and then in the options map to find the directory
     * holding the R launcher.
     */
    static final String RBinProperty = "RBin";
    /**
     * Lower version bounds used by checkRInstallation; each needs at least three dot-separated
     * numeric parts for compareVersions.
     */
    private static final String minRVersion = "3.3.0";
    private static final String minBiocVersion = "1.24.0";
    private static final String minDeseq2Version = "1.14.1";

    /**
     * Runs the script with R inside workingDirectory and returns the text after the first warning
     * header in stderr, or null if R printed none. The script file is rewritten in place by
     * substituteTemplate, so its original template text is gone after the call. Only its name is
     * passed to R, so it must sit in workingDirectory. When rExecutable is null the launcher comes
     * from the RBin directory. A failing R process is rethrown as wrapRError's message.
     */
    static String runScript(final File workingDirectory, File rScriptBreadOrButter, final Map<String, String> options,
                            Map<String, String> templateValues, File rExecutable, final ProgressListener progressListener)
        throws IOException, DocumentOperationException {
        progressListener.setIndeterminateProgress();

        if(workingDirectory == null) {
            throw new DocumentOperationException("Working directory cannot be null");
        }
        if(rScriptBreadOrButter == null) {
            throw new DocumentOperationException("Script file cannot be null");
        }
        // An RBin system property takes precedence over an RBin entry in options.
        String rBin = System.getProperty(RBinProperty);
        File stdoutFile = new File(workingDirectory, "stdout.txt");
        File stderrFile = new File(workingDirectory, "stderr.txt");

        if(rBin == null && options.get(RBinProperty) != null){
            rBin = options.get(RBinProperty);
        }

        File breadFile1 = FileUtilities.getResourceForClass(RRunner.class, breadScript);
        File breadFile2 = new File(workingDirectory, breadScript);
        // Overwrite replaces any bread.R left in the directory by an earlier run.
        FileUtilities.copyFile(breadFile1, breadFile2, FileUtilities.TargetExistsAction.Overwrite, ProgressListener.EMPTY);

        // Substitution has to happen before the existence check and the run, because R reads the
        // rewritten file.
        File scriptFile = substituteTemplate(rScriptBreadOrButter, templateValues);

        if(!scriptFile.exists()) {
            throw new DocumentOperationException("Trying to run an R script that does not exist ("+scriptFile + ")");
        }

        final String rExecutablePath;
        if(rExecutable == null) {
            // With RBin set to a directory D, the launcher is D/R and its companion is D/exec/R.
            // Each is given execute permission below if it lacks it, and D/exec/R is only touched
            // when it exists.
            rExecutablePath = rBin + File.separator + "R";
            File otherR = new File(rBin + File.separator + "exec" + File.separator + "R");

            File Rexe = new File(rExecutablePath);

            // make sure the R launcher can be executed
            if(!Rexe.canExecute()) {
                try{
                    makeExecutable(Rexe);
                } catch (IOException e) {
                    throw new DocumentOperationException("Unable to make " + Rexe.getPath() + " executable.", e);
                }
            }

            if(otherR.exists() && !otherR.canExecute()) {
                try{
                    makeExecutable(otherR);
                } catch (IOException e) {
                    throw new DocumentOperationException("Unable to make " + otherR.getPath() + " executable.", e);
                }
            }
        } else {
            rExecutablePath = rExecutable.getPath();
        }

        // --vanilla makes R skip user and site startup files and saved workspaces, and --slave
        // suppresses the banner and echo, so stdout carries only what the script prints.
        final List<String> arguments = Arrays.asList(rExecutablePath, "--slave", "--no-restore", "--vanilla", "--file="+scriptFile.getName());
        final Map<String, String> environmentVariables = new HashMap<String, String>();
        // Every option, including any RBin entry, becomes an environment variable that the script
        // can read.
        environmentVariables.putAll(options);
        try{
            // R writes to stdout.txt and stderr.txt in the working directory; extractWarnings
            // reads stderr on success.
            ExecutionForOperation.execute("R", arguments, environmentVariables, workingDirectory, progressListener, 1024, stdoutFile, stderrFile);
            return extractWarnings(stderrFile);
        }
        catch(DocumentOperationException e) {
            // On failure, stderr is copied to a new temp file, and wrapRError reads that copy
            // rather than stderr.txt in the working directory.
            File tempFile = FileUtilities.createTempFile("Rstd", ".err", false);
            tempFile.createNewFile();
            FileUtilities.copyFile(stderrFile, tempFile, FileUtilities.TargetExistsAction.Overwrite, ProgressListener.EMPTY);
            throw wrapRError(e, tempFile);
        }
    }

    /**
     * Looks for the singular "Warning message:" header first, then the plural form, and returns
     * everything after the end of that header line. For example, "x\nWarning message:\nIn f():
     * bad\n" yields "In f(): bad\n". Returns null when neither header occurs. When no newline
     * follows the header, it returns the text from the header onward.
     */
    private static String extractWarnings(File errorFile) throws DocumentOperationException {
        try {
            String contents = FileUtilities.getTextFromFile(errorFile);
            int warningIndex = contents.indexOf("Warning message:");
            if(warningIndex == -1) { //plural form when there are several warnings
                warningIndex = contents.indexOf("Warning messages:");
            }
            if(warningIndex < 0) {
                return null;
            }
            int endOfWarningIndex = contents.indexOf("\n", warningIndex);
            // The newline is searched from warningIndex, where a "W" stands, so any match is above
            // zero and this test only rules out -1.
            if(endOfWarningIndex > 0) {
                return contents.substring(endOfWarningIndex + 1);
            }
            return contents.substring(warningIndex);
        } catch (IOException e) {
            throw new DocumentOperationException(e);
        }
    }

    /**
     * Builds an HTML message from the R error block in stderrFile. It keeps lines from the first
     * one starting with "Error" up to, but not including, a line starting with "Execution halted".
     * Lines ending in R's "use warnings() to see them" hint are dropped, and a "Calls:" line gets
     * an extra newline before it. When no line is kept, the original exception message is used
     * instead.
     */
    private static DocumentOperationException wrapRError(DocumentOperationException e, File stderrFile) {
        String message = e.getMessage();
        try {
            // Index 0 marks that an Error line has been seen and index 1 that Execution halted has
            // been seen; an array lets the lambda change them.
            final boolean[] errorOccurred = new boolean[2];
            final List<String> keptLines = new ArrayList<String>();
            Files.lines(stderrFile.toPath()).forEach( line -> {
                if(line.startsWith("Error")) {
                    errorOccurred[0] = true;
                }
                if(line.startsWith("Execution halted")) {
                    errorOccurred[1] = true;
                }
                if(errorOccurred[0] && !errorOccurred[1] && !line.endsWith("(use warnings() to see them)")) {
                    keptLines.add(line);
                }
            });

            StringBuilder sb = new StringBuilder("<b>DESeq2 failed and produced the following error messages</b>:<br/><br/>");
            if(keptLines.isEmpty()) {
                sb.append(e.getMessage());
            } else {
                for(String line : keptLines) {
                    if(line.startsWith("Calls:")) {
                        sb.append("\n");
                    }
                    sb.append(line).append("\n");
                }
            }
            message = sb.toString();
            // A dispersion fit failure gets a dedicated message asking for another fit type, with
            // the full stderr text kept in the cause chain.
            if(message.contains("Error in estimateDispersionsFit")) {
                return new DocumentOperationException("<b>Invalid Fit Type</b><br/><br/>The fit type used is not possible on the given data. Choose a different fit type and try again.",
                        new DocumentOperationException(FileUtilities.getTextFromFile(stderrFile), e));
            }
            // Wrapping the original exception with the full stderr text keeps that text as the
            // cause of the returned exception.
            e = new DocumentOperationException(FileUtilities.getTextFromFile(stderrFile), e);
        } catch (IOException e1) {
            //ignore, then throw a new exception with just the message
        }
        return new DocumentOperationException(message, e);
    }

    /**
     * Runs "which R" in a fresh temp directory and returns its single output line, the path of R
     * on the search path. No output, more than one line, or a single empty line all throw with the
     * install help message.
     */
    static String findRExecutable() throws DocumentOperationException, IOException {
        File stdoutFile = FileUtilities.createTempFile("stdout.txt", true);
        File stderrFile = FileUtilities.createTempFile("stderr.txt", true);
        ExecutionForOperation.execute("Searching for R", Arrays.asList("which", "R"),
                Collections.emptyMap(), FileUtilities.createTempDir(true), ProgressListener.EMPTY, 1024,
                stdoutFile, stderrFile);
        List<String> filePaths = Files.lines(stdoutFile.toPath()).collect(Collectors.toList());
        if(filePaths.size() != 1 || filePaths.size() == 1 && filePaths.get(0).equals("")) {
            throw new DocumentOperationException(getRInstallHelpMessage());
        }
        return filePaths.get(0);
    }

    /**
     * Rewrites templatedFile in place and returns the same File. Lines starting with "#" are
     * dropped, which removes R comment lines whose "#" is in the first column, while indented
     * comments stay. Other lines pass through substituteVariables unless values is empty.
     */
    static File substituteTemplate(File templatedFile, Map<String, String> values) {
        if(templatedFile == null) {
            throw new IllegalArgumentException("Template file cannot be null");
        }
        StringBuilder sb = new StringBuilder();
        try (Stream<String> lines = Files.lines(templatedFile.toPath())) {
            // Map equality means every empty map, of any implementation, matches here and skips
            // substitution.
            if(Collections.emptyMap().equals(values)) {
                lines.filter(line -> !line.startsWith("#"))
                        .forEach(line -> sb.append(line).append("\n"));
            } else {
                lines.filter(line -> !line.startsWith("#"))
                        .forEach(line -> sb.append(substituteVariables(line, values)).append("\n"));
            }
            // TRUNCATE_EXISTING is needed because the new text is shorter whenever lines are
            // dropped; without it, old bytes would remain at the end. The text is encoded with the
            // platform default charset.
            Files.write(templatedFile.toPath(), sb.toString().getBytes(), StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return templatedFile;
    }

    private static String substituteVariables(String line, Map<String, String> templateValues) {
        List<String> mappedTemplateValues = templateValues.keySet().stream()
                .filter(line::contains)
                .map(key -> line.replace(key, templateValues.get(key)))
                .collect(Collectors.toList());

        return mappedTemplateValues.isEmpty() ? line : mappedTemplateValues.get(0);
    }

    /**
     * Requires rootDirectory to contain a bin directory. On Windows nothing more is checked;
     * elsewhere bin/R and bin/exec/R must both exist as regular files.
     */
    static boolean isValidRInstallation(File rootDirectory) {
        if (!rootDirectory.exists()) {
            return false;
        }
        File binDirectory = new File(rootDirectory, "bin");
        if (!binDirectory.exists() || !binDirectory.isDirectory()) {
            return false;
        }
        File rExecutable = new File(binDirectory, "R");
        if(SystemUtilities.isWindows()) {
            rExecutable = new File(binDirectory, "R.exe");
        }
        File otherR = new File(binDirectory, "exec" + File.separator + "R");
        if(!SystemUtilities.isWindows() && (!rExecutable.exists() || !rExecutable.isFile() || !otherR.exists() || !otherR.isFile())) {
            return false;
        }
        return true;
    }

    /**
     * Opens a connection to the archive for the given version by appending "Mac-" or "Win-", the
     * version and ".zip" to a fixed base address; version V on Windows ends in Win-V.zip. Any
     * other system throws.
     */
    private static URLConnection openDownloadConnection(String version) throws DocumentOperationException, IOException {
        if (version == null) {
            throw new IllegalArgumentException("Version string cannot be null");
        }

        final String baseUrl = "https://assets.strandview.example/expressionAnalysis/expressionAnalysis";
        if(SystemUtilities.isMac()) {
            return new URL(baseUrl + "Mac-" + version + ".zip").openConnection();
        }

        if(SystemUtilities.isWindows()) {
            return new URL(baseUrl + "Win-" + version + ".zip").openConnection();
        }

        throw new DocumentOperationException("Unsupported operating system");
    }

    /**
     * Returns the directory holding the R launcher. On Linux nothing is downloaded:
     * installedExecutable must already be a working R with acceptable packages, and its parent
     * directory is returned. Elsewhere the archive is saved to tempLocationForZip, unpacked into a
     * sibling named rInstallDir plus "_temp", and renamed onto rInstallDir, giving
     * rInstallDir/bin. Cancellation is checked after download, unzip and rename, and throws
     * Canceled.
     */
    static String downloadAndInstallR(String version, File tempLocationForZip, File rInstallDir, File installedExecutable, ProgressListener progressListener) throws DocumentOperationException {
        CompositeProgressListener progress = new CompositeProgressListener(progressListener, 3);
        try {
            if (SystemUtilities.isLinux()) {
                checkLinuxRUsable(installedExecutable.getPath());
                return installedExecutable.getParent();
            }

            URLConnection connection = openDownloadConnection(version);
            try {
                Utils.a(progress, tempLocationForZip, connection, "Downloading R");
            } catch (UnknownHostException e) {
                throw new DocumentOperationException("Unable to connect to " + connection.getURL().getHost() + " to download DESeq2." +
                        "<br/><br/>Please check your internet connection and try again, or if the problem persists, contact support using the Support button.");
            }
            if (progress.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }

            // The old install is removed first so that the rename below has no existing target.
            if (!FileUtilities.deleteFileOrDirectory(rInstallDir, true)) {
                throw new DocumentOperationException("Can't delete " + rInstallDir);
            }

            // Unpacking into a separate _temp directory and renaming at the end means rInstallDir
            // only appears once the archive has been fully extracted.
            File rInstallTempDir = new File(rInstallDir.toString() + "_temp");
            // A _temp directory left by an earlier run is deleted and recreated, so the unzip
            // always starts from an empty directory.
            if (rInstallTempDir.exists()) {
                boolean wasDeleted = FileUtilities.deleteFileOrDirectory(rInstallTempDir, true);
                if(!wasDeleted) {
                    throw new DocumentOperationException("Unable to delete temporary folder from previous run.");
                }
                boolean wasCreated = rInstallTempDir.mkdirs();
                if(!wasCreated) {
                    throw new DocumentOperationException("Unable to create temporary folder");
                }
            } else if(!rInstallTempDir.mkdirs()) {
                throw new DocumentOperationException("Unable to create temporary folder");
            }

            FileUtilities.unzip(tempLocationForZip, rInstallTempDir, progress);
            if (progress.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }

            boolean wasMoved = rInstallTempDir.renameTo(rInstallDir);
            if (!wasMoved) {
                throw new DocumentOperationException("Can't rename " + rInstallTempDir + " to " + rInstallDir);
            }
            if (progress.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }

            return rInstallDir.getPath() + File.separator + "bin";
        } catch (IOException e) {
            throw new DocumentOperationException(e);
        }
    }

    /**
     * On systems other than Windows, sets the file's permissions to exactly rwxr-xr-x (755),
     * replacing whatever was there. On Windows it does nothing. It returns true in both cases, and
     * failures surface as IOException.
     */
    private static boolean makeExecutable(File file) throws IOException {
        if(!SystemUtilities.isWindows()) {
            Set<PosixFilePermission> perms = new HashSet<PosixFilePermission>();
            //add permissions we need
            perms.add(PosixFilePermission.OWNER_READ);
            perms.add(PosixFilePermission.OWNER_WRITE);
            perms.add(PosixFilePermission.OWNER_EXECUTE);

            perms.add(PosixFilePermission.GROUP_READ);
            perms.add(PosixFilePermission.GROUP_EXECUTE);

            perms.add(PosixFilePermission.OTHERS_READ);
            perms.add(PosixFilePermission.OTHERS_EXECUTE);

            Files.setPosixFilePermissions(file.toPath(), perms);
        }
        return true;
    }

    /**
     * Builds the HTML help shown when R can't be run, adding install advice chosen by the prefix
     * of the Linux distribution name: Ubuntu, CentOS or Fedora, Debian, or a package-manager hint
     * for any other. If the distribution can't be read, the message ends after the request for a
     * valid location.
     */
    static String getRInstallHelpMessage() {
        StringBuilder rInstallBuilder = new StringBuilder("<b>The R executable location you entered can't be run.</b><br><br>");
        rInstallBuilder.append("Please enter a valid location. ");
        try {
            String linuxDistribution = PrivateApiUtilities.getLinuxDistro();
            rInstallBuilder.append("To install R, ");
            if (linuxDistribution.startsWith("Ubuntu")) {
                rInstallBuilder.append("follow the instructions on the <a href=\"https://cloud.r-project.org/bin/linux/ubuntu/README.html\">R Project website</a>.");
            } else if (linuxDistribution.startsWith("CentOS") || linuxDistribution.startsWith("Fedora")) {
                rInstallBuilder.append("follow the instructions on the  <a href=\"https://cloud.r-project.org/bin/linux/redhat/README\">R Project website</a>.");
            } else if (linuxDistribution.startsWith("Debian")) {
                rInstallBuilder.append("follow the instructions on the  <a href=\"https://cloud.r-project.org/bin/linux/debian/\">R Project website</a>.");
            } else {
                rInstallBuilder.append("refer to your package manager's documentation.");
            }
        } catch (IOException e) {
            com.nordedex.geneious.common.b.b.c("Couldn't check Linux distribution");
        }
        return rInstallBuilder.toString();
    }

    /**
     * Throws unless the path names an executable file and the bundled butter.R, run by that R in a
     * fresh temp directory, reports versions that checkRInstallation accepts. An empty result
     * means R is usable; any other text is the problem list embedded in the thrown HTML message.
     */
    private static void checkLinuxRUsable(String installedExecutablePath) throws IOException, DocumentOperationException {
        File installedExecutable = new File(installedExecutablePath);
        if(!installedExecutable.isFile() || !installedExecutable.canExecute()) {
            throw new DocumentOperationException("R was found in PATH, but could not be executed.");
        }
        File butter = FileUtilities.getResourceForClass(RRunner.class, butterScript);
        File tempDirectory = FileUtilities.createTempDir(true);
        FileUtilities.copyFile(butter, new File( tempDirectory, butterScript), FileUtilities.TargetExistsAction.Overwrite, ProgressListener.EMPTY);
        File stdoutFile = new File(tempDirectory, "stdout.txt");
        File stderrFile = new File(tempDirectory, "stderr.txt");
        // Uses the same R flags as runScript; the bare script name resolves because the process
        // runs in tempDirectory, where butter.R was just copied.
        ExecutionForOperation.execute("R", Arrays.asList(installedExecutable.getPath(), "--slave", "--no-restore", "--vanilla", "--file="+butterScript),
                Collections.emptyMap(), tempDirectory, ProgressListener.EMPTY, 1024, stdoutFile, stderrFile);
        String warning = checkRInstallation(stdoutFile);
        if (warning.isEmpty()) {
            return;
        }
        throw new DocumentOperationException("<html><b>R is installed, but can't be used to " +
                    "<i>Compare Expression Levels</i>.</b>" +
                    "<br><br>" + warning + "<br><br>To run this operation on Linux you must have DESeq2 installed through Bioconductor. " +
                    "Refer to the <a href=\"https://support.strandview.example/hc/en-us/articles/115003419588\">DESeq2 and Linux</a> article on the Strandview Knowledge Base for assistance.</html>");
    }

    /**
     * Parses lines of the form key, tab, value from the script output and checks the R, DESeq2 and
     * BiocInstaller entries. Returns an empty string when nothing blocks use, otherwise an HTML
     * list of problems. A missing output file returns a plain advisory message rather than
     * throwing, while other read failures throw.
     */
    private static String checkRInstallation(File outputFile) throws DocumentOperationException {
        List<String> errors = new ArrayList<String>();
        boolean isDeseq2VersionSupported = false;
        boolean supportDialogIfUnsupported = false;
        // Upper DESeq2 bound compared through compareVersions, so it has to be a dotted version
        // with at least three numeric parts.
        String supportedUpTo = c.a().a("MAX_DESEQ2_VERSION");
        BufferedReader input = null;
        try{
            input = new BufferedReader(new FileReader(outputFile));
            String line = input.readLine();
            Map<String, String> installInfo = new HashMap<String, String>();
            while(line != null) {
                // A limit of 2 keeps any further tabs inside the value.
                String[] split = line.split("\t", 2);
                if (split.length == 2) {
                    installInfo.put(split[0], split[1]);
                } else {
                    // A line without a tab is skipped, except that it fails when assertions are
                    // enabled.
                    assert false : "Invalid R output.";
                }
                line = input.readLine();
            }
            //first check for R (necessary for executing scripts in this plug-in)
            String installedVersion = installInfo.get("R");
            if (compareVersions(installedVersion, minRVersion) < 0) {
                errors.add(String.format("Installed R version (%s) is not supported (version %s and greater are supported).", installedVersion,minRVersion));
            }
            //second, check for DESeq2
            String installedDeseq2 = installInfo.get("DESeq2");
            // "NA" marks an absent package. Below minDeseq2Version is an error; above
            // supportedUpTo only raises the dialog later; anything in between, bounds included, is
            // supported. For example, with supportedUpTo 1.18.1, installed 1.20.0 gives 18 minus
            // 20, which is -2, so supportDialogIfUnsupported is set.
            if(installedDeseq2.equals("NA")) {
                errors.add("DESeq2 is not installed");
            } else if (compareVersions(installedDeseq2, minDeseq2Version) < 0) {
                String supportedString = describeSupportedVersions(supportedUpTo);
                errors.add(String.format("Installed DESeq2 version (%s) is not supported (%s supported).", installedDeseq2, supportedString));
            } else if (compareVersions(supportedUpTo, installedDeseq2) < 0) {
                supportDialogIfUnsupported = true;
            } else {
                isDeseq2VersionSupported = true;
            }
            //third, check for Bioconductor
            if (!isDeseq2VersionSupported) {
                String bioconductorVersion = installInfo.get("BiocInstaller");
                if(bioconductorVersion.equals("NA")) {
                    errors.add("Bioconductor is not installed");
                } else if (compareVersions(bioconductorVersion, minBiocVersion) < 0) {
                    errors.add(String.format("Installed Bioconductor version (%s) is not supported (versions %s and greater are supported).", bioconductorVersion, minBiocVersion));
                }
            }
        } catch (FileNotFoundException e) {
            //fail in a more informative way if user has problems installing R
            return "R appears to be installed, but failed to check version. Please verify your installation.";
        } catch (IOException e) {
            throw new DocumentOperationException("Failed to read output from R. There may be something wrong with your file system.");
        } finally {
            if(input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    com.nordedex.geneious.common.b.b.c("IOException closing file");
                }
            }
        }
        // With no errors, the only case left to handle is a DESeq2 newer than supportedUpTo. That
        // case asks the user to continue or cancel through a dialog keyed for don't-show-again,
        // and cancelling throws Canceled.
        if(errors.isEmpty()) {
            String supportTip = "<html><b>The installed version of DESeq2 is not supported.</b><br><br>" +
                    "The operation may not succeed if you continue." +
                    "<br><br>DESeq2 " + describeSupportedVersions(supportedUpTo) + " currently supported. " +
                    "If you would like this version to be supported in Strandview, please contact us using the Support " +
                    "button in the Strandview toolbar.</html>";
            if(!isDeseq2VersionSupported && supportDialogIfUnsupported) {
                if(!Dialogs.showContinueCancelDialogWithDontShowAgain(supportTip, "Unsupported DESeq2 Version", null,
                        Dialogs.DialogIcon.INFORMATION, "rnaSeqUnsupportedDESeq2")) {
                    throw new DocumentOperationException.Canceled();
                }
            }
            return ""; //No warnings. All good.
        } else {
            StringBuilder message = new StringBuilder();
            message.append("The following problems were found with your R installation:<br><br>").append("<ul>");
            for (String error : errors) {
                message.append("<li>").append(error).append("</li>");
            }
            message.append("</ul>");
            return message.toString();
        }
    }

    /**
     * Phrases the supported DESeq2 range for messages. With supportedUpTo equal to 1.14.1 it gives
     * "version 1.14.1 is", and with 1.18.1 it gives "versions 1.14.1 through 1.18.1 are".
     */
    private static String describeSupportedVersions(String supportedUpTo) {
        return minDeseq2Version.equals(supportedUpTo) ?
                String.format("version %s is", minDeseq2Version) : String.format("versions %s through %s are",
                minDeseq2Version, supportedUpTo);
    }

    // compares the first three components of two dotted version strings
    private static int compareVersions(String first, String second) {
        // Returns the difference at the first differing part, not just its sign; for example,
        // 3.4.1 against 3.3.0 gives 4 minus 3, which is 1. Both strings need at least three parts,
        // or IndexOutOfBoundsException is thrown, and each part must be numeric, or parseInt
        // throws NumberFormatException.
        List<Integer> firstVersions = Stream.of(first.split("\\.")).map(Integer::parseInt).collect(Collectors.toList());
        List<Integer> secondVersions = Stream.of(second.split("\\.")).map(Integer::parseInt).collect(Collectors.toList());

        for(int i = 0; i < 3; i++) {
            int cmp = firstVersions.get(i) - secondVersions.get(i);
            if(cmp != 0) {
                return cmp;
            }
        }
        return 0;
    }
}
