package com.nordedex.iseek.application.vmoptions;

import com.nordedex.geneious.common.logging.ActivityLog;
import com.nordedex.geneious.common.privateapi.ClipboardAccess;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.utilities.Utils;
import com.google.common.base.Function;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

/**
 * Utilities for reading and writing JVM options such as max heap size
 *
 */
public class VmOptionsUtils {
    /**
     * Set an option
     *
     * @param setting the option to be set.  eg. {@link #MAX_HEAP_OPTION}
     * @param value the value to set the option to.  eg. max heap size = 4096
     * @throws VmOptionsFileException if there was an problem writing the option
     */
    public static <E> void setOption(VmOption<E> setting, E value) throws VmOptionsFileException {
        setOption(VmOptionsConfigLocation.DEFAULT, setting, value);
    }
    
    /**
     * Set an option
     * @param location where the VM options are read from and written to
     *
     * @param setting the option to be set.  eg. {@link #MAX_HEAP_OPTION}
     * @param value the value to set the option to.  eg. max heap size = 4096
     * @throws VmOptionsFileException if there was an problem reading or writing the option
     */
    public static <E> void setOption(VmOptionsConfigLocation location, VmOption<E> setting, E value) throws VmOptionsFileException {
        List<String> oldOptions;
        try {
            oldOptions = location.readOptions();
        }
        catch (IOException e) {
            throw new VmOptionsFileIOException(e);
        }

        List<String> newOptions = replaceOption(oldOptions, setting, value);

        try {
            location.writeOptions(newOptions);
        }
        catch (IOException e) {
            throw new VmOptionsFileIOException(e);
        }
    }

    public static List<String> getDefaultOptions() {
        return Utils.getDefaultVmOptions();
    }

    /**
     * Replace an option in a list with the new value
     *
     * @param fileLines the lines of text in the vmOptions file
     * @param setting The setting to replace
     *                eg {@link VmOptionsUtils#MAX_HEAP_OPTION}
     * @param value The new value that the setting should take.  eg. Max heap = 4096
     * @param <E> The type that the value should take. For example, Boolean, Integer, String, etc
     * @return a new list of lines, which contains the setting with the new value
     */
    public static <E> List<String> replaceOption(List<String> fileLines, VmOption<E> setting, E value) {
        // The result is a copy, so the caller's list is never modified.
        List<String> returnLines = new ArrayList<String>(fileLines);
        ListIterator<String> lineToReplaceIterator = findOptionIterator(returnLines, setting);
        String newLine = setting.format(value);
        if (lineToReplaceIterator != null) {
            // Remove the old value and replace it with the new
            lineToReplaceIterator.remove();
            lineToReplaceIterator.add(newLine);
        } else {
            // Does not exist - add to the end
            returnLines.add(newLine);
        }
        return returnLines;
    }

    public static ErrorMessage buildErrorMessage(VmOptionsFileException e, String setting) {
        String message;
        String details;
        if (e instanceof VmOptionsFileIOException) {
            IOException exception = ((VmOptionsFileIOException)e).getCause();
            if(SystemUtilities.isWindows() && exception instanceof FileNotFoundException) {
                String pathToExe = System.getProperty("user.dir") + File.separator + "Geneious Prime.exe";
                message =
                        "It looks like you don't have permission to change this setting. In order to do this, you must " +
                                "run Geneious Prime as an administrator. Right click the executable (" + pathToExe +
                                ") and choose \"Run as administrator\"";

            } else {
                message = "There was an I/O exception trying to write this setting. Please try again, or, if the problem " +
                        "persists, contact Support";
            }

            details = e.getMessage();

        } else if(e instanceof VmOptionsFileWasMalformedException) {
            message = "This setting could not be changed, as the file that stores these settings is malformed. Please contact Support.";
            details = e.getMessage();
        } else {
            message = "This setting could not be changed. An unspecified type of error occurred. Please contact Support";
            details = e.getMessage();
        }

        return new ErrorMessage(setting, message, details);
    }

    public static class ErrorMessage {
        public final String title, message;
        public final String details;

        public ErrorMessage(String title, String message, String details) {
            this.title = title;
            this.message = message;
            this.details = details;
        }

        public void showDialog() {
            if(!TestGeneious.isRunningTest()) {
                Dialogs.showMessageDialog(this.message, "Could not " + title, null, Dialogs.DialogIcon.WARNING);
            }
        }

        public void logDetails() {
            ActivityLog.error(this.details);
        }
    }

    /**
     * Fetch an option from JVM options
     *
     * @param setting the option to be returned.  eg. {@link #MAX_HEAP_OPTION}
     * @return the value of the option as set in JVM options
     * @throws IOException if there was a problem reading the option
     */
    @Nullable
    public static <E> E getOption(VmOption<E> setting) throws IOException, VmOptionsFileWasMalformedException, VmOptionWasMalformedException {
        return getOption(VmOptionsConfigLocation.DEFAULT.readOptions(), setting);
    }

    /**
     * Fetch an option from a list of options
     * @param options the list of options to search
     * @param setting the option to be returned.  eg. {@link #MAX_HEAP_OPTION}
     * @return the value of the option as set in the list, or null if it is not present
     * @throws VmOptionWasMalformedException if the option could not be parsed
     */
    @Nullable
    public static <E> E getOption(List<String> options, VmOption<E> setting) throws VmOptionWasMalformedException {
        ListIterator<String> iterator = findOptionIterator(options, setting);
        if(iterator == null) return null;
        // The iterator returned by findOptionIterator is positioned just after the match, so
        // previous() yields the matching line.
        return setting.parse(iterator.previous()); // previous() returns the matching option
    }

    /**
     * Find an option in a list of options
     * @param options the list of options to search
     * @param setting the option to find
     * @return an iterator pointing at the option if found, otherwise null
     */
    @Nullable
    static <E> ListIterator<String> findOptionIterator(List<String> options, VmOption<E> setting) {
        return ClipboardAccess.findFirst(options, new Function<String, Boolean>() {
            @Override
            public Boolean apply(@Nullable String s) {
                try {
                    // A line counts as this option whenever parse returns a non-null value. A
                    // FlagOption returns null rather than false, so an absent flag is not matched.
                    return setting.parse(s) != null;
                }
                catch (VmOptionWasMalformedException e) {
                    // a malformed value still means the option is present
                    return true;
                }
            }
        });
    }

    public static List<String> applySubstitutions(List<String> options, List<String> substitutions) {
        Substitution substitution = new Substitution(VmOptionSubstitutionRules.RULES);
        Substitution.Session session = substitution.newSession(options);
        session.substitute(substitutions);
        return session.getItems();
    }

    /**
     * Used to set heap size limit in number of MB
     */
    public static final VmOption<Integer> MAX_HEAP_OPTION = new VmOption<Integer>() {
        public final Pattern pattern = Pattern.compile("^-Xmx([0-9]*)([kKmMgG])$");

        public Integer parse(String formattedOption) throws VmOptionWasMalformedException {
            Matcher matcher = pattern.matcher(formattedOption);
            if(matcher.find()) {
                String numberPart = matcher.group(1);
                String unitPart = matcher.group(2);
                int multiplier;
                try {
                    // An empty number, such as "-Xmxm", fails to parse and is reported as
                    // malformed, while the option still counts as present.
                    multiplier = Integer.parseInt(numberPart);
                }
                catch(NumberFormatException e) {
                    throw new VmOptionWasMalformedException(e);
                }

                if(unitPart.equalsIgnoreCase("k")) {
                    // Integer division truncates, so -Xmx1536k parses to 1 MB and anything under
                    // 1024k parses to 0. With g, the multiplication can overflow once the value
                    // exceeds 2097151g.
                    multiplier /= 1024;
                }
                else if(unitPart.equalsIgnoreCase("g")) {
                    multiplier *= 1024;
                }
                // m is already in megabytes
                return multiplier;
            }
            return null;
        }

        public String format(Integer maxHeapSizeMb) {
            // The output always uses the M unit, so a round trip normalizes any k or g value to
            // megabytes.
            return "-Xmx" + maxHeapSizeMb + "M";
        }
    };

    public static class FlagOption implements VmOption<Boolean> {
        private final String flag;
        protected FlagOption(String flag) {
            this.flag = flag;
        }

        public Boolean parse(String formattedOption) throws VmOptionWasMalformedException {
            // Returns null rather than false when the line is a different option, so an absent
            // flag is never reported as false.
            return formattedOption.equals(flag) ? true : null;
        }

        public String format(Boolean option) {
            return flag;
        }
    }

    /** Whether Java should use the system proxy settings **/
    public static final VmOption<Boolean> USE_SYSTEM_PROXIES_OPTION = new VmOption<Boolean>() {
        public final String optionName = "-Djava.net.useSystemProxies";
        public final Pattern pattern = Pattern.compile("^" + Pattern.quote(optionName) + "=(.*)$");

        public Boolean parse(String formattedOption) throws VmOptionWasMalformedException {
            Matcher matcher = pattern.matcher(formattedOption);
            if(matcher.find()) {
                String part = matcher.group(1);
                // Any value other than "true", ignoring case, parses to false. It is still
                // non-null, so the option counts as present.
                return Boolean.valueOf(part);
            }
            return null;
        }

        public String format(Boolean option) {
            // A null value throws NullPointerException when it is unboxed here.
            return "-Djava.net.useSystemProxies=" + Boolean.toString(option).toLowerCase();
        }
    };

    /** Enables the concurrent mark sweep garbage collector **/
    public static final VmOption<Boolean> CONC_MARK_SWEEP_OPTION = new FlagOption("-XX:+UseConcMarkSweepGC");

    public static <K, Z extends Map<K, String>> Z unquoteAll(Z map) {
        for (Map.Entry<K, String> entry : map.entrySet()) {
            String value = entry.getValue();
            entry.setValue(unquote(value));
        }
        return map;
    }

    public static <Z extends List<String>> Z unquoteAll(Z list) {
        for (int i = 0; i < list.size(); i++) {
            String s = list.get(i);
            list.set(i, unquote(s));
        }
        return list;
    }

    public static String unquote(String value) {
        // A value with no space or tab is returned unchanged, even if it contains quotes.
        if(!value.contains("\t") && !value.contains(" ")) {
            return value; // There aren't any reserved characters
        }

        if(value.startsWith("\"") && value.endsWith("\"")) {
            return value; // It's already quoted
        }
        // A value with whitespace that is only partly quoted has all its quote characters removed,
        // so "a \"b" becomes "a b".
        return value.replace("\"", "");
    }

    public static class VmOptionWasMalformedException extends Exception {

        public VmOptionWasMalformedException(String message) {
            super(message);
        }

        public VmOptionWasMalformedException(String message, Throwable cause) {
            super(message, cause);
        }

        public VmOptionWasMalformedException(Throwable cause) {
            super(cause);
        }
    }
}
