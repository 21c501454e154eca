/*
 * Declares the JCommander-bound command-line options and decides whether an argument array is
 * meant for this command-line mode. isCliInvocation first strips launcher arguments through
 * stripLeadingArgs. It then accepts either a leading "cli" command word or any argument list that
 * JCommander can bind to a fresh instance without error. The string constants repeat several of
 * the option names declared on the fields.
 */
package com.nordedex.iseek.application.cli;

import com.beust.jcommander.JCommander;
import com.beust.jcommander.Parameter;
import com.beust.jcommander.Parameters;

import java.util.Arrays;
import java.util.List;

@Parameters
public class CliArguments {
    public static final String CLI_COMMAND = "cli";
    public static final String OPERATION_FLAG = "--operation";
    public static final String VERSION_FLAG = "--version";
    public static final String OPTIONS_FLAG = "--options";
    public static final String INPUT_FILE_PARAM = "input_file";
    public static final String OUTPUT_FLAG = "--output";
    public static final String OPTIONS_XML_FLAG = "--options-xml";

    @Parameter(names = {"-h", "--help"}, description = "Display help.", help = true)
    public boolean showHelp;

    @Parameter(names = {"-l", "--list"}, description = "List available operation ids.", help = true)
    public boolean listOperations;

    @Parameter(names = "--options-for", description = "List available options for particular operation id.", help = true)
    public String optionsFor;

    @Parameter(names = {"-version", "--version"}, description = "Display version and exit.", help = true)
    public boolean showVersion;

    /**
     * Required, so parsing fails without it. JCommander skips required checks when one of the
     * help-flagged options above is set.
     */
    @Parameter(names = {"-i", "--operation"}, description = "Unique id of operation to run, use -l or --list to get a list of these.", required = true)
    public String operationId;

    @Parameter(names = {"-o", "--options"}, description = "Specify options for the operation in the form of "
            + "<name>:<value>. Separate multiple options with space. Defaults to default options for that operation.")
    public List<String> optionValues;

    /**
     * Unnamed, so JCommander collects every positional argument here as the main parameter.
     */
    @Parameter(description = "input_file ...", required = true)
    public List<String> inputFiles;

    /**
     * This default is kept when neither -f nor --output is given.
     */
    @Parameter(names = {"-f", "--output"}, description = "Output file in any format supported by Geneious.")
    public String outputFile = "out.geneious";

    @Parameter(names = {"-x", "--options-xml"}, description = "A file containing xml representation of the options to " +
            "use. This can be obtained by exporting an options profile from Geneious. Defaults to default options for " +
            "that operation.")
    public String optionsXmlFile;

    /**
     * Example: {"-distributionVersion","cli","-i","x"} is stripped to {"cli","-i","x"} and
     * accepted on its first word. {"-i","op","a.fasta"} has no command word but parses, so it is
     * accepted too. An empty array fails both tests.
     */
    public static boolean isCliInvocation(String[] args) {
        String[] commonInvocation = stripLeadingArgs(args, false);
        boolean isCli = commonInvocation.length > 0 && commonInvocation[0].equals(CLI_COMMAND);
        if(!isCli) {
            // Treat as a CLI invocation if the arguments parse as CLI arguments.
            try {
                // Any exception, such as a missing required option or an unknown flag, leaves
                // isCli false. The parsed instance is discarded.
                new JCommander(new CliArguments(), commonInvocation);
                isCli = true;
            } catch (Exception ignore) {}
        }
        return isCli;
    }

    /**
     * Removes a single leading "-distributionVersion" element, then, if asked, a "cli" word. It
     * then drops every argument containing "NamedPipe" anywhere. Example:
     * {"-distributionVersion","cli","x","aNamedPipe"} with true gives {"x"}. The order matters,
     * because "cli" is only recognised once the version marker is gone.
     */
    public static String[] stripLeadingArgs(String[] args, boolean stripCliCommand) {
        if(args.length > 0 && "-distributionVersion".equals(args[0])) {
            args = Arrays.copyOfRange(args, 1, args.length);
        }
        if(stripCliCommand && args.length > 0 && CLI_COMMAND.equals(args[0])) {
            args = Arrays.copyOfRange(args, 1, args.length);
        }
        return Arrays.stream(args).filter(str -> !str.contains("NamedPipe")).toArray(String[]::new);
    }
}
