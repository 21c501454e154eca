/*
 * Locates the file that holds the JVM options for the running application and reads or rewrites
 * the option list inside it. detectLocation picks a file and a location type (the user's
 * configuration file first, then an installation or defaults file depending on build and OS) and
 * an OptionsFormat based on OS and file contents; the result is cached once in DEFAULT. Reading
 * and writing both go through the format: findInterval marks the span of file text that holds the
 * options, parseOptions splits that span into a list, and formatOptions rebuilds it. Writing
 * splices the new text into the same span and leaves the rest of the file as it was. Callers
 * should check canRead or canWrite first, since readOptions and writeOptions throw unchecked
 * exceptions when the location is unusable.
 */
package com.nordedex.iseek.application.vmoptions;

import com.nordedex.geneious.common.AppBuild;
import com.nordedex.geneious.common.GeneiousUtilities;
import com.nordedex.geneious.common.logging.ActivityLog;
import com.nordedex.geneious.publicapi.runtime.config.RuntimeConfigurationAccessor;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.utilities.parsing.ParsingFailedException;
import com.nordedex.utilities.parsing.implementations.StringParsable;
import com.nordedex.utilities.parsing.parsers.Parser;
import com.google.common.base.Function;
import com.google.common.collect.Collections2;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

/**
 * Holds where the options live, how they are encoded and which file holds them; the reason methods
 * treat a null file or a NONE location as unusable.
 */
public class VmOptionsConfigLocation {

    final LocationType locationType;
    final OptionsFormat format;
    @Nullable
    final File vmOptionsFile;

    /**
     * Shared prefix of both the read and the write refusal messages.
     */
    private static final String NOT_RUNNING_MESSAGE = "This instance of Geneious isn't currently running with a VM options file";

    public VmOptionsConfigLocation(LocationType locationType, OptionsFormat format, File vmOptionsFile) {
        this.locationType = locationType;
        this.format = format;
        this.vmOptionsFile = vmOptionsFile;
    }

    /**
     * Computed once when the class is initialised, so a preference file created later is not
     * picked up by DEFAULT.
     */
    public static final VmOptionsConfigLocation DEFAULT = detectLocation();

    static VmOptionsConfigLocation detectLocation() {
        LocationType location = null;
        File file = null;
        OptionsFormat format = null;

        // The user's preference file is only considered while the application runs with
        // persistence available, and it wins over every installation file when it exists.
        if(GeneiousUtilities.isGeneiousRunning() && RuntimeConfigurationAccessor.getPersistency() != null) {
            File vmArgumentsFileFromUserPreferences = RuntimeConfigurationAccessor.getUserVmArgumentsFile();
            if(vmArgumentsFileFromUserPreferences.exists()) {
                file = vmArgumentsFileFromUserPreferences;
                location = LocationType.USER_CONFIG_FILE;
            }
        }

        if(file == null) {
            // On macOS release builds the options sit in an Info.plist found by searching upward
            // from the working directory.
            if(AppBuild.isReleaseBuild() && SystemUtilities.isMac()) {
                file = findFileUpwards(null, "Info.plist");
                if(file == null) {
                    location = LocationType.NONE;
                }
                else {
                    location = LocationType.INSTALLATION_IN_USE_FILE;
                }
            }
            else if(SystemUtilities.isWindows() || SystemUtilities.isLinux()) {
                String filename;
                if(AppBuild.isReleaseBuild()) {
                    filename = "Geneious.in.use.vmoptions";
                    location = LocationType.INSTALLATION_IN_USE_FILE;
                }
                else {
                    // Development builds read a defaults file chosen by VM bitness; its location
                    // type does not allow writing.
                    filename = SystemUtilities.is64BitVM() ? "Geneious.default.64bit.vmoptions" : "Geneious.default.32bit.vmoptions";
                    location = LocationType.VM_OPTIONS_DEFAULTS_FILE;
                }
                // Resolved against the working directory; whether it exists is not checked here.
                file = new File(".", filename);
            }
            else {
                location = LocationType.NONE;
            }
        }

        // The format depends on the OS, not on the location type, so a user configuration file on
        // macOS is also read as plist text. PlistKeyFormat is the fallback, and InfoPlistFormat is
        // chosen only when the text carries the plist DOCTYPE.
        if(SystemUtilities.isMac()) {
            format = new PlistKeyFormat(SystemUtilities.is64BitVM());
            String infoPlistContents;
            try {
                if(file == null) {
                    // With no file the empty text fails the DOCTYPE test, so PlistKeyFormat stays.
                    infoPlistContents = "";
                }
                else {
                    infoPlistContents = StringUtilities.getTextFromReader(new FileReader(file), true);
                }

                if(InfoPlistFormat.isInfoPlist(infoPlistContents)) {
                    format = new InfoPlistFormat();
                }
            }
            catch (IOException e) {
                // A read failure demotes the location to NONE with no file, so canRead and
                // canWrite report it as unusable instead of throwing later.
                ActivityLog.error("Could not read " + file + ": " + e.getMessage());
                e.printStackTrace();
                location = LocationType.NONE;
                file = null;
            }
        }
        else {
            // Every other OS stores one option per line, with CRLF separators on Windows.
            format = new LineFormat(SystemUtilities.isWindows());
        }

        return new VmOptionsConfigLocation(location, format, file);
    }

    /**
     * Find a file, trying the current working directory, or a start dir if given,
     * and then up the directory tree to the root.
     * @param startDir Where to start looking. If null it will start in the user.dir
     * @param filename The name of the file to find
     * @return the found file if found, otherwise null
     */
    static File findFileUpwards(File startDir, String filename) {
        // A null start directory becomes the working directory, which must be set and must exist.
        if(startDir == null) {
            String userDir = System.getProperty("user.dir");
            if(userDir == null) {
                throw new IllegalStateException("user.dir is null but should point to the current working directory");
            }

            startDir = new File(userDir);

            if(!startDir.exists()) {
                throw new IllegalStateException("Current working directory does not exist");
            }
        }

        File f = new File(startDir, filename);
        // Climbs one directory at a time until the file is found or the root has been checked. For
        // example, starting at /a/b it checks /a/b/Info.plist, then /a/Info.plist, then
        // /Info.plist.
        while(startDir.getParentFile() != null && !f.exists()) {
            startDir = startDir.getParentFile();
            f = new File(startDir, filename);
        }

        // Reached with a missing file only after the root itself has been checked.
        if(!f.exists()) {
            return null;
        }
        return f;
    }

    /**
     * @return null if the VM arguments can be read, otherwise the reason why they cannot be read
     */
    @Nullable
    public String getCannotReadReason() {
        // Readable whenever a file is known and the location is not NONE; whether the file exists
        // is left to the actual read.
        if(vmOptionsFile != null && locationType != LocationType.NONE) {
            return null;
        }
        return NOT_RUNNING_MESSAGE + ", so it cannot be read from.";
    }

    /**
     * @return null if we think the VM options can be written to, otherwise the reason why they cannot be written to
     */
    @Nullable
    public String getCannotWriteReason() {
        if(vmOptionsFile != null && locationType != LocationType.NONE) {
            // Location types that forbid writing, such as the defaults file, are refused before
            // file permissions are even looked at.
            if(!locationType.canTryAndWriteTo) {
                return "Cannot write to the VM options file, as it is in a read-only state." + (AppBuild.isReleaseBuild() ? "" : "\n\nSince you're running from dev, Geneious probably can't write to it.");
            }

            // File.canWrite is also false when the file does not exist, so a missing file gets
            // this permission message.
            if(!vmOptionsFile.canWrite()) {
                String runningAsAdminSuggestion = SystemUtilities.isWindows()
                                                          ? "\nIf you are using Windows Vista or later you must run Geneious as an administrator" +
                                                                    " (right click on Geneious and choose " +
                                                                    "\"Run as administrator\")."
                                                          : "";

                return "You do not have permission to modify the file " + vmOptionsFile.getAbsolutePath() + runningAsAdminSuggestion;
            }

            return null;
        }
        return NOT_RUNNING_MESSAGE + ", so it cannot be written to.";
    }

    /**
     * @return The file in which VM options should be written
     */
    @Nullable
    public File getFile() {
        return vmOptionsFile;
    }

    /**
     * Precondition: canRead. Parse failures are rewrapped as the checked malformed-file exception,
     * while an IOException from findInterval passes through unchanged.
     */
    public List<String> readOptions() throws IOException, VmOptionsFileWasMalformedException {
        if(getCannotReadReason() != null) {
            throw new BadAttemptToReadVmOptionsException("Please check getCannotReadReasonIfAny() before you call this. " + getCannotReadReason());
        }

        try {
            return readOptionsFromFile(vmOptionsFile, format);
        }
        catch (ParsingFailedException e) {
            throw new VmOptionsFileWasMalformedException(e);
        }
    }

    public static List<String> readOptionsFromFile(File f, OptionsFormat format) throws IOException, ParsingFailedException {
        String fileText = FileUtilities.getTextFromFile(f);
        return parseOptions(fileText, format);
    }

    /**
     * Find and parse out the option string from the file contents
     * @param fileText The contents of the file in which the VM options were found
     * @param format The format in which the options were written
     * @return The options as a list in order
     * @throws IOException If the options could not be found in the file contents
     */
    public static List<String> parseOptions(String fileText, OptionsFormat format) throws IOException, ParsingFailedException {
        // Only the located span is handed to the format's parser, so surrounding plist markup
        // never reaches it.
        Interval interval = format.findInterval(fileText);
        String substring = fileText.substring(interval.getFrom(), interval.getToExclusive());
        return format.parseOptions(substring);
    }

    /**
     * Precondition: canWrite; otherwise an unchecked exception carrying the refusal reason is
     * thrown.
     */
    public void writeOptions(List<String> vmOptions) throws IOException {
        if(getCannotWriteReason() != null) {
            throw new BadAttemptToWriteVmOptionsException("Please check getCannotWriteReasonIfAny() before you call this. " + getCannotWriteReason());
        }

        writeOptionsToFile(vmOptions, vmOptionsFile, format);
    }

    /**
     * @param vmOptions The VM options to write in their new form
     * @param fileToWriteTo The VM options file that should be written to
     * @param format The format to which the options are to be written
     * @throws IOException if there was a problem writing the options
     */
    static void writeOptionsToFile(List<String> vmOptions, File fileToWriteTo, OptionsFormat format) throws IOException {
        // Re-reads the current file so that everything outside the options span is kept; the file
        // must already contain a span the format can find.
        String fileText = FileUtilities.getTextFromFile(fileToWriteTo);
        Interval interval = format.findInterval(fileText);
        String newOptionsString = format.formatOptions(vmOptions);
        // For text "A<opts>B", where the interval covers <opts>, the result is "A" followed by the
        // new options string and then "B".
        String newFileText = fileText.substring(0, interval.getFrom()) + newOptionsString + fileText.substring(interval.getToExclusive());

        // FileWriter truncates the file and uses the platform default charset.
        final FileWriter fileWriter = new FileWriter(fileToWriteTo);
        try {
            fileWriter.write(newFileText);
        }
        finally {
            // Closed in finally so the handle is released even when the write fails.
            fileWriter.close();
        }
    }

    public boolean canRead() {
        return getCannotReadReason() == null;
    }

    public boolean canWrite() {
        return getCannotWriteReason() == null;
    }

    public enum LocationType {
        /** We can't find a file containing the VM options for this instance */
        NONE(false),

        /** The default VM options file for the running architecture; never written to */
        VM_OPTIONS_DEFAULTS_FILE(false),

        /** The VM options file in use by this installation */
        INSTALLATION_IN_USE_FILE(true),

        /** The VM arguments file from the user's runtime configuration. This is checked before any other location. */
        USER_CONFIG_FILE(true);
        /**
         * A static permission only; the actual file permission is checked separately in
         * getCannotWriteReason.
         */
        public final boolean canTryAndWriteTo;

        LocationType(boolean canTryAndWriteTo) {
            this.canTryAndWriteTo = canTryAndWriteTo;
        }
    }

    /**
     * findInterval locates the options span in the whole file, parseOptions splits only that span,
     * and formatOptions produces replacement text for exactly that span.
     */
    public interface OptionsFormat {
        List<String> parseOptions(String text) throws ParsingFailedException;
        String formatOptions(List<String> options);
        Interval findInterval(String fileText) throws IOException;
    }

    /**
     * Subclasses supply just a separator and a per-option parser. Formatting joins the options
     * with the separator, and parsing runs OptionListParser over the whole span.
     */
    public abstract static class FormatBase implements OptionsFormat {
        abstract String getSeparator();

        public String formatOptions(List<String> options) {
            return StringUtilities.join(getSeparator(), options);
        }

        abstract Parser<String> getParser();

        public List<String> parseOptions(String text) throws ParsingFailedException {
            StringParsable parsable = new StringParsable(text);
            OptionListParser optionsArrayParser = new OptionListParser(getParser());

            List<String> parsedOptions = optionsArrayParser.parse(parsable);
            return parsedOptions;
        }
    }

    public static class InfoPlistFormat implements OptionsFormat {
        public static boolean isInfoPlist(String infoPlistContents) {
            return infoPlistContents.contains("<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">");
        }

        /**
         * The match covers the JVMOptions key, an array of one or more non-empty string elements
         * and the whitespace after it. The interval therefore includes the key, which is why
         * formatOptions writes the key again.
         */
        private static final String ARRAY_REGEX = "<key>JVMOptions</key>\\s*<array>\\s*(<string>[^<]+</string>\\s*)+</array>\\s*";
        private static final String STRING_REGEX = "<string>([^<]+)</string>";

        public Interval findInterval(String fileText) throws IOException {
            Pattern keyRegex = Pattern.compile(ARRAY_REGEX);
            Matcher keyRegexMatcher = keyRegex.matcher(fileText);
            if(keyRegexMatcher.find()) {
                // Only the first matching array is used.
                return new Interval(keyRegexMatcher.start(), keyRegexMatcher.end()); 
            }
            throw new IOException("Could not find JVMOPtions in Info.plist");
        }

        public List<String> parseOptions(String text) throws ParsingFailedException {
            List<String> options = new ArrayList<String>();
            Pattern keyRegex = Pattern.compile(STRING_REGEX);
            Matcher keyRegexMatcher = keyRegex.matcher(text);
            // Collects each string element's body in order, with no XML unescaping.
            while(keyRegexMatcher.find()) {
                String keyContents = keyRegexMatcher.group(1);
                options.add(keyContents);
            }
            return options;
        }

        /**
         * Rebuilds the key and the array and ends with a newline to stand in for the trailing
         * whitespace the match consumed. For example, ["-Xmx1g", "-Xss1m"] gives the key line,
         * then "<array>", then "<string>-Xmx1g</string>" and "<string>-Xss1m</string>" on their
         * own lines, then "</array>" and a newline. Options are not escaped.
         */
        public String formatOptions(List<String> vmOptions) {
            return "<key>JVMOptions</key>\n" +
                    "<array>\n" +
                    StringUtilities.join("\n", Collections2.transform(vmOptions, new Function<String, String>() {
                        @Override
                        @Nullable
                        public String apply(@Nullable String s) {
                            return "<string>" + s + "</string>";
                        }
                    })) + "\n" +
                    "</array>\n";
        }
    }

    public static class LineFormat extends FormatBase {
        private boolean windows;

        public LineFormat(boolean windows) {
            this.windows = windows;
        }

        /**
         * The whole file is the options span.
         */
        public Interval findInterval(String fileText) {
            return new Interval(0, fileText.length());
        }

        public Parser<String> getParser() {
            return OptionListParser.LINE_OPTION;
        }

        public String getSeparator() {
            return windows ? "\r\n" : "\n";
        }
    }

    public static class PlistKeyFormat extends FormatBase {
        private boolean is64Bit;

        public PlistKeyFormat(boolean is64Bit) {
            this.is64Bit = is64Bit;
        }

        /**
         * Finds the key for the running architecture, then the first string element after it, and
         * returns the text between that opening tag and the next closing tag. For
         * "<key>VMOptions.x86_64</key><string>-Xmx1g -Xss1m</string>" the span is "-Xmx1g -Xss1m".
         */
        public Interval findInterval(String fileText) {
            String key = is64Bit ? "VMOptions.x86_64" : "VMOptions.i386";

            String preceedingTagText = "<string>";
            String trailingTagText = "</string>";
            int preceedingTagStartIndex = fileText.indexOf("<key>" + key + "</key>");
            int prefixIndex = fileText.indexOf(preceedingTagText, preceedingTagStartIndex);
            int optionsStringStart = prefixIndex + preceedingTagText.length();
            int optionsStringEnd = fileText.indexOf(trailingTagText, optionsStringStart);
            return new Interval(optionsStringStart, optionsStringEnd);
        }

        public Parser<String> getParser() {
            return OptionListParser.SPACE_SEPARATED_OPTION;
        }

        /**
         * Matches the space-separated parser, so a parsed and re-formatted list keeps the same
         * shape.
         */
        public String getSeparator() {
            return " ";
        }
    }

    /**
     * Unchecked base for read and write attempts made without first checking canRead or canWrite.
     */
    public static class BadAttemptToAccessVmOptionsFileException extends RuntimeException {
        public BadAttemptToAccessVmOptionsFileException(String message) {
            super(message);
        }
        public BadAttemptToAccessVmOptionsFileException(String message, Throwable cause) {
            super(message, cause);
        }
        public BadAttemptToAccessVmOptionsFileException(Throwable cause) {
            super(cause);
        }
    }

    public static class BadAttemptToReadVmOptionsException extends BadAttemptToAccessVmOptionsFileException {
        public BadAttemptToReadVmOptionsException(String message) {
            super(message);
        }
        public BadAttemptToReadVmOptionsException(String message, Throwable cause) {
            super(message, cause);
        }
        public BadAttemptToReadVmOptionsException(Throwable cause) {
            super(cause);
        }
    }

    public static class BadAttemptToWriteVmOptionsException extends BadAttemptToAccessVmOptionsFileException {
        public BadAttemptToWriteVmOptionsException(String message) {
            super(message);
        }
        public BadAttemptToWriteVmOptionsException(String message, Throwable cause) {
            super(message, cause);
        }
        public BadAttemptToWriteVmOptionsException(Throwable cause) {
            super(cause);
        }
    }
}
