/*
 * Turns a command-line template string with bracketed placeholders into the argument array used to
 * launch an external program. buildCommandArray first flattens the option tree into arguments
 * through addAllOptions and addOptionArgs, then picks the executable, then walks the
 * whitespace-separated template tokens and substitutes each placeholder. The switchPrefixMap,
 * keyed by option name, decides for each option whether its flag and value are skipped, emitted
 * without the flag, split into separate arguments or joined into one. Templates starting with
 * "java " run on the host's Java executable instead of the supplied executable path.
 */
package com.nordedex.iseek.plugin.wrapperplugins;

import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PasswordOption;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.utilities.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class CommandLineTemplate {
    public static final String INPUT_FILES_TOKEN = "[inputFileNames]";
    public static final String REF_SEQ_TOKEN = "[inputRefSeqFileName]";
    public static final String INPUT_FOLDER_TOKEN = "[inputFolderName]";
    /**
     * Recognised only as a whole token; it expands to every option argument followed by every
     * auxCommandLine entry. Embedded inside a longer token it stays as literal text.
     */
    public static final String OTHER_OPTIONS_TOKEN = "[otherOptions]";

    private final String commandLine;
    private final String description;
    public static final String JAVA_PREFIX = "java ";

    CommandLineTemplate(String commandLine, String description) {
        this.commandLine = commandLine;
        this.description = description;
    }

    public String getCommandLine() {
        return commandLine;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Example: template "java -jar [pluginPath]/t.jar [otherOptions] [inputFileNames]" with files
     * a and b gives [java executable, "-jar", canonical plugin path + "/t.jar", option args...,
     * aux args..., "a", "b"].
     */
    String[] buildCommandArray(String inputExecutablePath, String refSeqFileName, List<String> inputFileNames, Options options, List<String> auxCommandLine,
                               Map<String, String> switchPrefixMap, File inputFolder, File pluginPath) throws DocumentOperationException {
        // Option arguments are collected before the template is read, so they are built even when
        // the template has no [otherOptions] token.
        List<String> otherOptions = new ArrayList<String>();    //the arguments from the Options
        addAllOptions(otherOptions, options, switchPrefixMap);

        List<String> outputList = new ArrayList<String>();
        String trimmed = commandLine.trim();
        // The trailing space in the prefix means a command such as "javac ..." does not match and
        // still uses inputExecutablePath.
        if(trimmed.startsWith(JAVA_PREFIX)) {
            trimmed = trimmed.substring(JAVA_PREFIX.length()).trim();
            outputList.add(SystemUtilities.getJavaExecutable());
        }
        else {
            outputList.add(inputExecutablePath);
        }
        // Splits the rest of the template on runs of whitespace; the executable word itself is not
        // part of the template tokens.
        for(String token : (List<String>) Utils.tokenizeAllowingQuotedBlocks(Pattern.compile("\\s+"), trimmed)) {
            if(token.equals(OTHER_OPTIONS_TOKEN)) {
                outputList.addAll(otherOptions);
                outputList.addAll(auxCommandLine);
                // Option and aux arguments are added as they are and never go through the
                // placeholder substitution below.
                continue;
            }
            // Substitutions run in a fixed order on each token (plugin path, reference file, input
            // folder, then input files), so one token may hold several placeholders.
            if(token.contains("[pluginPath]")) {
                try {
                    token = token.replace("[pluginPath]", pluginPath.getCanonicalPath());
                } catch (IOException e) {
                    throw new DocumentOperationException(e);
                }
            }
            if(token.contains(REF_SEQ_TOKEN)) {
                token = token.replace(REF_SEQ_TOKEN, refSeqFileName);
            }
            if(token.contains(INPUT_FOLDER_TOKEN)) {
                token = token.replace(INPUT_FOLDER_TOKEN, inputFolder.toString());
            }

            // A stand-alone input token expands to one argument per file in list order, so two
            // files give two arguments.
            if(token.equals(INPUT_FILES_TOKEN)) {
                for (String fileName : inputFileNames) {
                    outputList.add(fileName);
                }
            }
            else if(token.contains(INPUT_FILES_TOKEN) && inputFileNames.size() != 1) {
                throw new DocumentOperationException("With multiple input files the '" + INPUT_FILES_TOKEN +
                    "' variable should be a stand-alone argument");

            }
            else {
                // With one file "a.fa", the token "in=[inputFileNames]" becomes "in=a.fa"; tokens
                // without the placeholder are added unchanged.
                token = token.replace(INPUT_FILES_TOKEN, inputFileNames.get(0));
                outputList.add(token);
            }
        }

        return outputList.toArray(new String[outputList.size()]);
    }

    /**
     * Depth first: an Options object's own options come before those of its child Options, and
     * children are handled recursively.
     */
    private void addAllOptions(List<String> args, Options options, Map<String, String> switchPrefixMap) throws DocumentOperationException {
        List<Options.Option> optionsList = (List<Options.Option>) (List) options.getOptions();
        for (Options.Option option : optionsList) {
            addOptionArgs(switchPrefixMap, args, option);
        }
        
        for(Options childOptions : options.getChildOptions().values()) {
            addAllOptions(args, childOptions, switchPrefixMap);
        }
    }

    private void addOptionArgs(Map<String, String> switchPrefixMap, List<String> args, Options.Option option)
            throws DocumentOperationException {
        // Hidden, disabled and label options contribute no arguments at all.
        if(!option.isVisible() || option instanceof Options.LabelOption || !option.isEnabled()) {
            return;
        }
        String flag = OptionFlags.toCommandLineSwitch(option.getName());
        // Lookups use the option name, so an option missing from the map gets a null prefix and
        // takes the default flag-then-value form below.
        String switchPrefix = switchPrefixMap.get(option.getName());
        if(OptionCreationOptions.IGNORE_ENTIRELY_VALUE.getName().equals(switchPrefix)) {
            return;
        }
        // A true boolean adds the bare flag, a false one adds nothing; the switch prefix only
        // matters here when it says to ignore the option entirely.
        if(option instanceof Options.BooleanOption) {
            if(((Options.BooleanOption)option).getValue()) {
                args.add(flag);
            }
        }
        else {
            Object value = option.getValue();

            // Despite the name, this flag decides whether the value is split on spaces into
            // several arguments (true) or kept as one argument (false).
            boolean addFlagAsSeperateArgument = true;
            String valueString = value.toString();
            // An empty value drops the option completely, flag included.
            if("".equals(valueString)) {
                return;
            }
            // Multi-line text is trimmed and written to a temporary file whose path replaces the
            // value; whitespace-only text adds nothing.
            if(option instanceof Options.MultipleLineStringOption) {
                try {
                    valueString = valueString.trim();
                    if(valueString.isEmpty()) {
                        return;
                    }
                    File tempFile = FileUtilities.createTempFile("tempFile", ".txt", false);
                    FileUtilities.writeTextToFile(tempFile, valueString);
                    valueString = tempFile.getPath();
                    addFlagAsSeperateArgument = false;
                } catch (IOException e) {
                    throw new DocumentOperationException(e);
                }
            }
            // For password options the value comes from getPassword rather than from the toString
            // of getValue, and is kept as one argument.
            if(option instanceof PasswordOption) {
                valueString = ((PasswordOption) option).getPassword();
                addFlagAsSeperateArgument = false;
            }

            // With the ignore-switch setting only the value is emitted, with no flag in front of
            // it.
            if(OptionCreationOptions.IGNORE_SWITCH_VALUE.getName().equals(switchPrefix)) {
                if(addFlagAsSeperateArgument) {
                    args.addAll(splitArgs(valueString));
                }
                else {
                    args.add(valueString);
                }
            }
            else {
                // String option values stay whole even when they contain spaces: "a b" gives
                // [flag, "a b"], while another option type with value "1 2" gives [flag, "1",
                // "2"].
                if(switchPrefix == null || " ".equals(switchPrefix)) {
                    if(option instanceof Options.StringOption) {
                        addFlagAsSeperateArgument = false;
                    }
                    args.add(flag);
                    if(addFlagAsSeperateArgument) {
                        args.addAll(splitArgs(valueString));
                    }
                    else {
                        args.add(valueString);
                    }
                }
                else {
                    // Any other prefix joins the three parts into one argument: flag "F", prefix
                    // "=" and value 5 give "F=5".
                    args.add(flag + switchPrefix + valueString);
                }
            }
        }
    }

    /**
     * Splits on each single space, so "a  b" gives ["a", "", "b"].
     */
    private List<String> splitArgs(String valueString) {
        return Arrays.asList(valueString.split(" "));
    }

    public boolean isJavaCommand() {
        // Null-safe version of the prefix test used in buildCommandArray.
        return commandLine != null && commandLine.trim().startsWith(JAVA_PREFIX);
    }
}
