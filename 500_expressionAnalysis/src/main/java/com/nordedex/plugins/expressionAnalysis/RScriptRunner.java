/*
 * Runs R scripts as separate processes for expression analysis and prepares the R installation
 * they need. runScript finds the R binary from a system property, then the environment map, or an
 * explicit executable. It copies the bundled bread.R into the working directory and rewrites the
 * script template in place, then runs R with stdout and stderr captured to files there. On
 * success, warnings are taken from stderr; on failure, stderr becomes an HTML error message.
 * downloadAndInstallR unzips a downloaded R build into place on Mac and Windows, but on Linux runs
 * butter.R to check the R, DESeq2 and BiocManager versions; findRExecutable searches PATH with
 * "which".
 */
package com.nordedex.plugins.expressionAnalysis;

import com.nordedex.geneious.privateApi.ExecutionForOperation;
import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.Logs;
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

@SuppressWarnings("WeakerAccess")
public class RScriptRunner {

    static final String BREAD_SCRIPT_NAME = "bread.R";
    private static final String BUTTER_SCRIPT_NAME = "butter.R";
    /**
     * Key read first as a JVM system property and, failing that, from the environment-variable map
     * given to runScript; its value is the directory holding the R launcher.
     */
    static final String R_BIN_KEY = "RBin";

    // Minimum supported versions of R, BiocManager and DESeq2
    private static final String MIN_R_VERSION = "3.3.0";
    /**
     * These strings go through compareVersions, which reads the first three numeric dot-separated
     * parts, so each must keep the X.Y.Z form.
     */
    private static final String MIN_BIOCMANAGER_VERSION = "1.24.0";
    private static final String MIN_DESEQ2_VERSION = "1.14.1";

    // Run script with R
    static String runScript(File dir, File scriptFile, Map<String, String> environmentVariables,
                            Map<String, String> templateVariables, File rExecutableToUse, ProgressListener progress)
            throws IOException, DocumentOperationException {

        // Preconditions: dir and scriptFile must be non-null, and the script must sit directly in
        // dir, because R is given only its file name and runs with dir as its working directory;
        // the result is R's warning text from stderr, or null if there is none.
        progress.setIndeterminateProgress();

        if (dir == null) {
            throw new DocumentOperationException("Working directory cannot be null");
        }

        if (scriptFile == null) {
            throw new DocumentOperationException("Script file cannot be null");
        }

        // The system property takes precedence; the entry in environmentVariables is consulted
        // only when the property is unset, and neither is used when rExecutableToUse is given.
        String rBin = System.getProperty(R_BIN_KEY);
        File outFile = new File(dir, "stdout.txt");
        // Both capture files live in dir; stderr.txt is scanned for warnings on success or copied
        // into the error message on failure.
        File err = new File(dir, "stderr.txt");

        // Fall back to the R bin directory passed in the environment variables
        if(rBin == null && environmentVariables.get(R_BIN_KEY) != null) {
            rBin = environmentVariables.get(R_BIN_KEY);
        }

        // Copy bread to the working directory, which R is run from
        FileUtilities.copyFile(FileUtilities.getResourceForClass(RScriptRunner.class, BREAD_SCRIPT_NAME),
                new File(dir, BREAD_SCRIPT_NAME),
                FileUtilities.TargetExistsAction.Overwrite, ProgressListener.EMPTY);

        // The template is rewritten in place, so scriptFile itself now holds the stripped,
        // substituted text; a second run on the same file finds no comment lines or placeholders
        // left to process.
        File scriptFileToRun = preprocessScriptTemplate(scriptFile, templateVariables);

        // preprocessScriptTemplate only prints read or write errors and still returns the file, so
        // a missing script is reported here instead.
        if (!FileUtilities.exists(scriptFileToRun)) {
            throw new DocumentOperationException("Trying to run an R script that does not exist (" +
                    scriptFileToRun + ")");
        }

        String rPath;
        // With no explicit executable, both the bin/R launcher and bin/exec/R need execute
        // permission; exec/R is only touched if present, while a missing launcher makes the
        // permission change fail with an IOException that is rethrown as a
        // DocumentOperationException.
        if (rExecutableToUse == null) {
            // Make sure the R launcher and exec/R are executable
            rPath = rBin + File.separator + "R";
            File rFile = new File(rPath);
            File execRFile = new File(rBin + File.separator + "exec" + File.separator + "R");

            if (!rFile.canExecute()) {
                try {
                    makeExecutable(rFile);
                } catch (IOException e) {
                    throw new DocumentOperationException("Unable to make " + rFile.getPath() + " executable.", e);
                }
            }
            if (FileUtilities.exists(execRFile) && !execRFile.canExecute()) {
                try {
                    makeExecutable(execRFile);
                } catch (IOException e) {
                    throw new DocumentOperationException("Unable to make " + execRFile.getPath() + " executable.", e);
                }
            }
        }else {
            rPath = rExecutableToUse.getPath();
        }

        // We call --file=<script> so R knows what script to run (rather than defaulting
        // to running commands off of stdin)
        List<String> args = Arrays.asList(rPath, "--slave", "--no-restore", "--vanilla",
                "--file=" + scriptFileToRun.getName());

        // The caller's map is copied into a new map for the executor, and any RBin entry is passed
        // to R as an ordinary environment variable.
        Map<String, String> env = new HashMap<String, String>();
        env.putAll(environmentVariables);
        try {
            // Failures reported by the executor as DocumentOperationException are rebuilt below
            // with R's stderr; an IOException propagates unchanged.
            ExecutionForOperation.execute("R", args, env, dir, progress, 1024, outFile, err);
            // Get warnings.
            return  getWarningsFromOutput(err);
        } catch (DocumentOperationException ex) {
            // buildRErrorException reads this temporary copy of stderr, both line by line and as
            // whole text, rather than stderr.txt in dir.
            File errFile = FileUtilities.createTempFile("Rstd", ".err", false);
            errFile.createNewFile();
            FileUtilities.copyFile(err, errFile, FileUtilities.TargetExistsAction.Overwrite, ProgressListener.EMPTY);
            throw buildRErrorException(ex, errFile);
        }
    }

    /**
     * Returns everything after the line holding the first "Warning message:" or, failing that,
     * "Warning messages:"; the singular marker is not a substring of the plural, hence the two
     * searches. Example: stderr "x\nWarning message:\nfoo\n" gives "foo\n". With no marker the
     * result is null, and a marker with no newline after it returns the text from the marker on.
     */
    private static String getWarningsFromOutput(File outputFile) throws DocumentOperationException{
        try {
            String msg = FileUtilities.getTextFromFile(outputFile);
            int index = msg.indexOf("Warning message:");
            if(index == -1){
                index = msg.indexOf("Warning messages:");
            }
            if (index < 0){
                return null;
            }
            int  newLine = msg.indexOf("\n", index);
            if(newLine > 0){
                return msg.substring(newLine + 1);
            }else{
                return msg.substring(index);
            }
        } catch (IOException e) {
            throw new DocumentOperationException(e);
        }
    }


    // Build a user friendly exception message from the bread error output
    private static DocumentOperationException buildRErrorException(DocumentOperationException originalEx,
                                                                   File errFile) {
        // Returns an exception whose message is an HTML summary of the R error and whose cause
        // carries the full stderr text chained to originalEx; if the file can't be read, the cause
        // is originalEx itself.
        DocumentOperationException ex;
        String errMsg;
        errMsg = originalEx.getMessage();
        try {
            // The flags sit in an array because the lambda may only capture effectively final
            // variables. Index 0 turns true at the first line starting with "Error" and index 1 at
            // the first starting with "Execution halted"; neither is ever reset.
            final boolean[] bools = new boolean[]{false, false};
            final List<String> lines = new ArrayList<String>();
            Files.lines(errFile.toPath()).forEach(line -> {

                // Collect the lines from the first "Error" line up to "Execution halted"
                if (line.startsWith("Error")) {
                    bools[0] = true;
                }
                if (line.startsWith("Execution halted")) {
                    bools[1] = true;
                }
                boolean isError = bools[0];
                boolean isHalted = bools[1];
                // Kept lines therefore run from the first Error line up to, but not including,
                // Execution halted, including any non-Error lines in between, and the "(use
                // warnings() to see them)" hint is dropped.
                if (isError && !isHalted && !line.endsWith("(use warnings() to see them)")) {
                    lines.add(line);
                }
            });

            StringBuilder sb = new StringBuilder("<b>DESeq2 failed and produced the following error messages</b>:<br/><br/>");
            // If stderr had no Error line, the summary falls back to the executor's own message.
            if (lines.isEmpty()) {
                sb.append(originalEx.getMessage());
            } else {
                for (String line : lines) {
                    // An extra newline is put before R's "Calls:" line to separate it from the
                    // error text above.
                    if (line.startsWith("Calls:")) {
                        sb.append("\n");

                    }
                    sb.append(line).append("\n");
                }
            }
            errMsg = sb.toString();
            // This DESeq2 failure is replaced by a fixed message asking for another fit type, with
            // the full stderr kept as the inner cause.
            if (errMsg.contains("Error in estimateDispersionsFit")) {
                return new DocumentOperationException(
                        "<b>Invalid Fit Type</b><br/><br/>The fit type used is not possible on the given " +
                                "data. Choose a different fit type and try again.", new DocumentOperationException(
                                        FileUtilities.getTextFromFile(errFile), originalEx));
            }
            ex = new DocumentOperationException(FileUtilities.getTextFromFile(errFile), originalEx);
        }
        catch (IOException ex1) {
            ex = originalEx;
        }
        return new DocumentOperationException(errMsg, ex);
    }

    /**
     * Runs "which R" in a fresh temp directory and returns the output only if it is exactly one
     * non-empty line, such as a single path; zero lines, one empty line, or several lines all
     * throw the R-not-found message.
     */
    static String findRExecutable() throws DocumentOperationException, IOException {

        File outFile = FileUtilities.createTempFile("stdout.txt", true);
        File err = FileUtilities.createTempFile("stderr.txt", true);
        List<String> args = Arrays.asList("which", "R");
        ExecutionForOperation.execute("Searching for R", args, Collections.<String, String>emptyMap(),
                FileUtilities.createTempDir(true), ProgressListener.EMPTY, 1024, outFile, err );
        List<String> lines = Files.lines(outFile.toPath()).collect(Collectors.toList());

        if(!(lines.size() == 1) || (lines.size() == 1 && lines.get(0).equals(""))) {
            throw new DocumentOperationException(getRNotFoundMessage());
        }
        return lines.get(0);

    }

    /**
     * Drops every line whose first character is "#", substitutes variables unless the map equals
     * an empty map, and overwrites the template with the result, returning the same File. Comment
     * lines indented with spaces are kept, and a null template throws IllegalArgumentException.
     */
    static File preprocessScriptTemplate(File scriptTemplate, Map<String, String> variables) {

        if (scriptTemplate == null) {
            throw new IllegalArgumentException("Template file cannot be null");
        }

        StringBuilder sb = new StringBuilder();
        try(Stream<String> lines = Files.lines(scriptTemplate.toPath())) {

            // Remove comment lines and substitute template variables

            if(Collections.emptyMap().equals(variables)) {
                lines.filter(l -> !l.startsWith("#")).forEach(line -> sb.append(line).append("\n"));
            }else {
                lines.filter(l -> !l.startsWith("#")).forEach(line ->
                        sb.append(applyVariables(line, variables)).append("\n"));
            }
            // forEach has consumed the whole stream before this write, so the file is overwritten
            // only after all its lines are read; TRUNCATE_EXISTING removes any leftover tail when
            // the new text is shorter.
            java.nio.file.Files.write(scriptTemplate.toPath(), sb.toString().getBytes(), StandardOpenOption.WRITE,
                    StandardOpenOption.TRUNCATE_EXISTING);
        }
        catch (IOException e) {
            // The IOException is only printed; the caller still gets the file back, and runScript
            // then checks that it exists.
            e.printStackTrace();
       }
        return scriptTemplate;
    }

    /**
     * Builds one candidate per variable key found in the line, each with every occurrence of that
     * single key replaced, and returns the first candidate; only one key is substituted per line.
     * With A mapped to 1 and B to 2, the line "A+B" becomes either "1+B" or "A+2", depending on
     * the map's key iteration order.
     */
    private static String applyVariables(String line, Map<String, String> variables) {

        List<String> subVars = variables.keySet().stream().filter(line::contains).
                map(substitutionVariable -> line.replace(substitutionVariable, variables.get(substitutionVariable))).
                collect(Collectors.toList());

        if(subVars.isEmpty()){
            return line;

        }else {
            return subVars.get(0);
        }
    }

    /**
     * A directory passes when it exists and has a bin subdirectory; on Windows that alone decides
     * the result, while elsewhere bin/R and bin/exec/R must both exist as regular files.
     */
    static boolean isValidRInstallDir(File dir) {

        if(!FileUtilities.exists(dir)) {
            return false;
        }

        File bin = new File(dir, "bin");
        if(!FileUtilities.exists(bin) || !bin.isDirectory()) {
            return false;
        }

        File r = new File(bin, "R");
        if(SystemUtilities.isWindows()) {
            r = new File(bin, "R.exe");
        }

        File execR = new File(bin, "exec" + File.separator + "R");
        return SystemUtilities.isWindows() || (FileUtilities.exists(r) && r.isFile() && FileUtilities.exists(execR) && execR.isFile());
    }

    /**
     * The zip name is a fixed base followed by "Mac-" or "Win-", the version, and ".zip", so
     * version V on a Mac ends in "Mac-V.zip"; other systems throw, and a null version is rejected.
     */
    private static URLConnection openRDownloadConnection(String version) throws DocumentOperationException, IOException {

        if(version == null) {
            throw new IllegalArgumentException("Version string cannot be null");
        }

        String repoPathPlaceholder = "https://assets.vendor.example/expressionAnalysis/expressionAnalysis";
        if (SystemUtilities.isMac()) {
            return new URL(repoPathPlaceholder + "Mac-" + version + ".zip").openConnection();
        }
        if (SystemUtilities.isWindows()) {
            return new URL(repoPathPlaceholder + "Win-" + version + ".zip").openConnection();
        }
        throw new DocumentOperationException("Unsupported operating system");

    }

    /**
     * Downloads and installs R for Windows and OSX.
     * For Linux this is just a check to ensure that R is installed and suitable for use.
     *
     * @param version   Version of R to download
     * @param tempSpace File to download the R zip into (not used on Linux)
     * @param rDir      Directory to extract R into (not used on Linux)
     * @param rExecutableToUse If we are on Linux, the executable R to check
     * @param progress  For reporting progress during download
     * @return the directory containing the R executable
     */
    static String downloadAndInstallR(String version, File tempSpace, File rDir, File rExecutableToUse, ProgressListener progress)
            throws DocumentOperationException {

        // Splits the caller's progress into three parts; the same composite listener is given to
        // both the download and the unzip.
        CompositeProgressListener cpl = new CompositeProgressListener(progress, 3);

        try {
            // On Linux nothing is downloaded: rExecutableToUse must be non-null and pass the
            // butter.R checks, and its parent directory is returned as the bin directory.
            if (SystemUtilities.isLinux()) {
                checkRInstallation(rExecutableToUse.getPath());
                return rExecutableToUse.getParent();
            }
            URLConnection connection = openRDownloadConnection(version);

            try {
                Utils.downloadToFile(cpl, tempSpace, connection, "Downloading R");
            } catch (UnknownHostException e) {
                throw new DocumentOperationException(
                        "Unable to connect to " + connection.getURL().getHost() + " to download DESeq2" + ".<br/><br/>" + "Please check your internet connection and try again, or if the problem persists, " +
                                PrivateApiUtilities.PLEASE_USE_SUPPORT_BUTTON + ".");
            }

            // Cancelling during the download stops here, before the existing rDir is deleted, so a
            // previous install stays in place.
            if (cpl.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }

            if (!FileUtilities.deleteFileOrDirectory(rDir, true)) {
                throw new DocumentOperationException("Can't delete " + rDir);
            }

            // Extraction goes into a sibling named rDir plus "_temp", which is renamed to rDir
            // only after unzipping finishes, so a failed or cancelled unzip leaves no partial tree
            // at rDir.
            File tempDir = new File(rDir.toString() + "_temp");

            // Start from an empty temporary directory
            if (FileUtilities.exists(tempDir)) {
                if (!FileUtilities.deleteFileOrDirectory(tempDir, true)) {
                    throw new DocumentOperationException("Unable to delete temporary folder from previous run.");
                }
                if (!tempDir.mkdirs()) {
                    throw new DocumentOperationException("Unable to create temporary folder");
                }
            } else {
                if (!tempDir.mkdirs()) {
                    throw new DocumentOperationException("Unable to create temporary folder");
                }
            }

            FileUtilities.unzip(tempSpace, tempDir, cpl);

            if (cpl.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }

            // The error text reports whether each of the two paths exists after the failed rename.
            if (!FileUtilities.renameToWithRetry(tempDir, rDir)) {
                throw new DocumentOperationException("Can't rename " + tempDir + " (exists=" + FileUtilities.exists(tempDir) + ") to " + rDir + " (exists=" + FileUtilities.exists(rDir) + ")");
            }

            if (cpl.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }
            // The returned value is the bin directory inside the newly installed rDir.
            return rDir.getPath() + File.separator + "bin";

        } catch (IOException e) {
            throw new DocumentOperationException(e);
        }
    }

    /**
     * Replaces the file's whole permission set with rwxr-xr-x (owner read, write and execute;
     * group and others read and execute) rather than only adding execute bits. On Windows nothing
     * changes, and true is returned whenever no exception is thrown.
     */
    private static boolean makeExecutable(File toMakeExecutable) throws IOException {

        // POSIX permissions are only set on non-Windows systems
        if (!SystemUtilities.isWindows()) {
            Set<PosixFilePermission> perms = new HashSet<PosixFilePermission>();
            perms.add(PosixFilePermission.OWNER_READ);
            perms.add(PosixFilePermission.OWNER_WRITE);
            perms.add(PosixFilePermission.OWNER_EXECUTE);
            perms.add(PosixFilePermission.GROUP_READ);
            perms.add(PosixFilePermission.GROUP_EXECUTE);
            perms.add(PosixFilePermission.OTHERS_READ);
            perms.add(PosixFilePermission.OTHERS_EXECUTE);

            Files.setPosixFilePermissions(toMakeExecutable.toPath(), perms);
        }
        return true;
    }

    /**
     * Builds an HTML message whose install hint depends on the prefix of the Linux distribution
     * name: Ubuntu, CentOS or Fedora, and Debian each get R Project instructions, and any other
     * name gets a package-manager pointer. If the lookup throws an IOException, the hint is left
     * out and the failure is only logged.
     */
    static String getRNotFoundMessage() {
        StringBuilder message = new StringBuilder();
        message.append("<b>The R executable location you entered can't be run.</b><br><br>");


        message.append("Please enter a valid location. ");
        try {
            String os;
            os = PrivateApiUtilities.getLinuxDistro();
            message.append("To install R, ");
            if (os.startsWith("Ubuntu")) {
                message.append("follow the instructions on the <a href=\"https://cloud.r-project.org/bin/linux/ubuntu/README.html\">R Project website</a>.");
            } else if (os.startsWith("CentOS") || os.startsWith("Fedora")) {
                message.append("follow the instructions on the  <a href=\"https://cloud.r-project.org/bin/linux/redhat/README\">R Project website</a>.");
            } else if (os.startsWith("Debian")) {
                message.append("follow the instructions on the  <a href=\"https://cloud.r-project.org/bin/linux/debian/\">R Project website</a>.");
            } else {
                message.append("refer to your package manager's documentation.");
            }
        }
        catch (IOException e) {
            Logs.info("Couldn't check Linux distribution");
        }
        return message.toString();
    }

    /**
     * Requires an executable regular file, runs butter.R with it in a fresh temp directory, and
     * reads stdout.txt as key, tab, value lines. The keys R, DESeq2 and BiocManager give versions,
     * with "NA" marking an absent package. All problems found are gathered and thrown together as
     * one HTML list.
     */
    private static void checkRInstallation(String rPath) throws IOException, DocumentOperationException {
        File rExecutable = new File(rPath);
        if (!rExecutable.isFile() || !rExecutable.canExecute()) {
            throw new DocumentOperationException("R was found in PATH, but could not be executed.");
        }

        File butter = FileUtilities.getResourceForClass(RScriptRunner.class, BUTTER_SCRIPT_NAME);
        File tempDir = FileUtilities.createTempDir(true);
        FileUtilities.copyFile(butter, new File(tempDir, BUTTER_SCRIPT_NAME),
                FileUtilities.TargetExistsAction.Overwrite, ProgressListener.EMPTY);

        File outFile = new File(tempDir, "stdout.txt");
        File errFile = new File(tempDir, "stderr.txt");

        ExecutionForOperation.execute("R",
                Arrays.asList(rExecutable.getPath(), "--slave", "--no-restore", "--vanilla", "--file=" + BUTTER_SCRIPT_NAME),
                Collections.<String, String>emptyMap(), tempDir, ProgressListener.EMPTY, 1024, outFile, errFile);

        List<String> criticalErrors = new ArrayList<String>();
        try (BufferedReader reader = new BufferedReader(new FileReader(outFile))) {
            // Comparing versions

            String line = reader.readLine();
            Map<String, String> values = new HashMap<String, String>();

            while (line != null) {
                // Limit 2 keeps any further tabs inside the value; a line without a tab trips the
                // assertion only when assertions are enabled, and is otherwise skipped.
                String[] keyAndValue = line.split("\t", 2);
                if(keyAndValue.length == 2) {
                    values.put(keyAndValue[0], keyAndValue[1]);
                }else {
                    assert false: "Invalid R output.";
                }
                line = reader.readLine();
            }

            // Example: R "3.6.3" against "3.3.0" first differs in the second part, 6 minus 3 is 3,
            // so it passes.
            if (compareVersions(values.get("R"), MIN_R_VERSION) < 0) {
                criticalErrors.add(String.format(
                        "Installed R version (%s) is not supported (version %s and greater are supported).",
                        values.get("R"), MIN_R_VERSION));
            }

            boolean isDESeq2Installed = true;
            String deseqVersion = values.get("DESeq2");
            if (deseqVersion.equals("NA")) {
                criticalErrors.add("DESeq2 is not installed");
                isDESeq2Installed = false;
            } else if (compareVersions(deseqVersion, MIN_DESEQ2_VERSION) < 0) {
                criticalErrors.add(String.format(
                        "Installed DESeq2 version (%s) is not supported. Minimum supported version is %s",
                        deseqVersion, MIN_DESEQ2_VERSION));
                isDESeq2Installed = false;
            }

            // Only check BiocManager if a supported DESeq2 is not installed.
            if (!isDESeq2Installed) {
                String biocMangerVersion = values.get("BiocManager");
                if (biocMangerVersion.equals("NA")) {
                    criticalErrors.add("Bioconductor (BiocManager) is not installed");
                } else if (compareVersions(biocMangerVersion, MIN_BIOCMANAGER_VERSION) < 0) {
                    criticalErrors.add(String.format(
                            "Installed Bioconductor version (%s) is not supported (versions %s and greater are supported).",
                             biocMangerVersion, MIN_BIOCMANAGER_VERSION));
                }
            }

            if (!criticalErrors.isEmpty()) {
                StringBuilder errorString = new StringBuilder();
                errorString.append("The following problems were found with your R installation:<br><br>").
                        append("<ul>");
                for (String criticalError : criticalErrors) {
                    errorString.append("<li>").append(criticalError).append("</li>");
                }
                errorString.append("</ul>");

                throw new DocumentOperationException("<html><b>R is installed, but can't be used to <i>Compare" +
                        " Expression Levels</i>.</b><br><br>" + errorString.toString() + "<br><br>" +
                        "To run this operation on Linux you must have DESeq2 installed through Bioconductor. " +
                        "Refer to the <a href=\"https://help.vendor.example/hc/en-us/articles/360045071591\">" +
                        "DESeq2 and Linux</a> article on the Example Knowledge Base for assistance.</html>");
            }
        } catch (FileNotFoundException e) {
            // FileReader throws this when stdout.txt can't be opened, and it is reported as a
            // failed version check rather than as a read error.
            throw new DocumentOperationException("<html> R appears to be installed, but failed to check version." +
                    " Please verify your installation.</html>");
        } catch (IOException e) {
            throw new DocumentOperationException("Failed to read output from R. There may be something wrong with your" +
                    " file system.");
        }
    }

    /**
     * Compares the first three dot-separated parts as integers, in order, and returns the
     * difference of the first pair that differs, or 0; a negative result means actual is older.
     * Because the parts are numbers, "3.10.0" against "3.3.0" gives 10 minus 3 = 7. Both strings
     * need at least three integer parts, and any extra parts are ignored.
     */
    private static int compareVersions(String actual, String expected) {
        List<Integer> actualParts = Arrays.stream(actual.split("\\.")).map(
                Integer::parseInt).collect(Collectors.toList());

        List<Integer> expectedParts = Arrays.stream(expected.split("\\.")).map(
                Integer::parseInt).collect(Collectors.toList());

        for (int i = 0; i < 3; i++) {
            int difference = actualParts.get(i) - expectedParts.get(i);
            if (difference != 0) {
                return difference;
            }
        }
        return 0;
    }
}
