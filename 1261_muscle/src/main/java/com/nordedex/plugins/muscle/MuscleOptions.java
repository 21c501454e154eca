/*
 * Holds the settings for one MUSCLE alignment run and turns them into an argument list, an
 * executable path and working file locations. The constructor builds the option panel with the
 * algorithm choice visible and the other settings marked advanced. It also registers a listener
 * that disables the executable picker while the run location is a server service. getInputFile,
 * getOutputFile and buildCommandLine all rely on one temporary directory, created lazily by
 * getTempDirectory and reused afterwards, so the file names in the arguments match the files
 * written and read. A missing bundled binary raises an IllegalStateException, which in development
 * mode also describes the bundled plugin directory.
 */
package com.nordedex.plugins.muscle;

import com.nordedex.geneious.common.GeneiousEnvironment;
import com.nordedex.geneious.privateApi.plugin.GeneiousServerService;
import com.nordedex.geneious.publicapi.plugin.AlignmentOperation;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.OperationLocationOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.utilities.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JPanel;

final class MuscleOptions extends Options {

    /**
     * Shown only in the header label; the bundled file name in getPlatformExecutableName is built
     * from its own separate version string.
     */
    public static final String muscleVersion = "5.1";

    /* options */
    private final BooleanOption customLocationOption;
    private final ExecutableFileSelectionOption muscleLocationOption;
    /**
     * The names of the permutation, perturbation and threads options are the MUSCLE flags
     * themselves, because buildCommandLine emits getName() as the flag before each value.
     */
    private final ComboBoxOption<OptionValue> permutationOption;
    private final ComboBoxOption<OptionValue> algorithmOption;
    private final IntegerOption perturbationOption;
    private final IntegerOption threadsOption;
    private final StringOption extraArgumentsOption;
    private final BooleanOption preserveOrderOption;

    /**
     * Null until first requested, then reused for the lifetime of these options, like outputFile.
     */
    private File inputFile;
    private File outputFile;

    /**
     * Created on first call to getTempDirectory and shared as the parent of both the input and
     * output files.
     */
    private File tempDirectory = null;


    /**
     * properties may be null, in which case no location listener is registered.
     */
    public MuscleOptions(AlignmentOperation.InputProperties properties) {
        super(MuscleOptions.class);

        beginAlignHorizontally();
        addLabel(String.format("<html><i><a href=\"https://www.drive5.com/muscle/\">Muscle %s</a> by Robert C. Edgar</i></html>", muscleVersion));
        endAlignHorizontally();


        // Each OptionValue name is the MUSCLE subcommand placed first on the command line, so
        // choosing PPP sends "-align" and choosing Super5 sends "-super5".
        OptionValue[] algorithms = new OptionValue[]{
                new OptionValue("-align", "PPP", "The standard muscle algorithm"),
                new OptionValue("-super5", "Super5", "Super5 is recommended when the PPP algorithm is too slow")
        };
        algorithmOption = addComboBoxOption("Algorithm", "Algorithm:", algorithms, algorithms[0]);

        addDivider("").setAdvanced(true);

        // Not passed to MUSCLE by buildCommandLine; callers read it through
        // isPreserveSequenceOrder.
        preserveOrderOption = addBooleanOption("preserveSequenceOrder", "Preserve Sequence Order", true);

        // With the default of 0, every command line contains "-perturb 0".
        perturbationOption = addIntegerOption("-perturb", "HMM Perturbations", 0);
        OptionValue[] intermediateSequenceTypeValues = new OptionValue[]{
                new OptionValue("none", "none"),
                new OptionValue("abc", "abc"),
                new OptionValue("acb", "acb"),
                new OptionValue("bca", "bca")
        };
        // The chosen value name is passed verbatim after -perm, so the default sends the literal
        // word "none".
        permutationOption = addComboBoxOption("-perm", "Guide Tree Permutations:", intermediateSequenceTypeValues, intermediateSequenceTypeValues[0]);
        threadsOption = addIntegerOption("-threads", "Threads:", 4);
        beginAlignHorizontally();
        extraArgumentsOption = addStringOption("extraArguments", "Extra Command Line Arguments:", "");
        extraArgumentsOption.setDescription("Any additional MUSCLE command-line options seperated by spaces");
        endAlignHorizontally();
        beginAlignHorizontally();
        customLocationOption = addBooleanOption("useCustomLocation", "Use custom MUSCLE executable:", false);
        // getBundledExecutablePath throws if the bundled binary cannot be found, so constructing
        // these options fails in that case, even before the custom location is considered.
        File defaultExe = new File(getBundledExecutablePath());
        muscleLocationOption = addExecutableFileSelectionOption(
                "muscleLocation",
                "",
                getExecutableName(),
                defaultExe.getAbsolutePath());
        muscleLocationOption.setDisabledValue("");
        muscleLocationOption.setDescription("Location of the " + getExecutableName()
                + " executable if you want to run a different version of MUSCLE than the one bundled with Geneious");
        // Links the path field to the checkbox; getExecutablePath likewise reads the field only
        // when the box is ticked and Geneious is not running as a server.
        customLocationOption.addDependent(muscleLocationOption, true);
        customLocationOption.setDescription(muscleLocationOption.getDescription());

        OperationLocationOptions locationOptions = properties != null ? properties.getLocationOptions() : null;
        if(locationOptions != null) {
            locationOptions.addLocationChangedListener(new OperationLocationOptions.LocationChangedListener() {
                public void locationChanged(GeneiousService newLocation) {
                    // Disables the path field while the chosen location is a server service and
                    // re-enables it for any other location.
                    muscleLocationOption.setEnabled(!(newLocation instanceof GeneiousServerService));
                }
            });
        }
        
        endAlignHorizontally();
        
        //advanced
        preserveOrderOption.setAdvanced(true);
        perturbationOption.setAdvanced(true);
        permutationOption.setAdvanced(true);
        threadsOption.setAdvanced(true);
        customLocationOption.setAdvanced(true);
        extraArgumentsOption.setAdvanced(true);
        muscleLocationOption.setAdvanced(true);
    }

    public boolean isPreserveSequenceOrder() {
        return preserveOrderOption.getValue();
    }

    private String getExecutableName() {
        // Name shown for the file chooser; ".exe" is appended only on Windows, giving muscle.exe
        // there and muscle elsewhere.
        return "muscle" + (SystemUtilities.isWindows() ? ".exe" : "");
    }

    private String getBundledExecutablePath() {
        String exeName = getPlatformExecutableName();
        try {
            // Looks up the platform-specific file among the resources for this class; an
            // IllegalStateException from the lookup is rethrown with a clearer message.
            return FileUtilities.getResourceForClass(MuscleOptions.class, exeName).getAbsolutePath();
        }catch(IllegalStateException e) {
            // Development mode adds a diagnosis of the bundled plugin directory, while other runs
            // get only the short message.
            if(GeneiousEnvironment.isDevelopmentMode()) {
                throw new IllegalStateException("MUSCLE executable is missing. " +
                        explainMissingExecutable(exeName));
            }
            else {
                throw new IllegalStateException("MUSCLE executable is missing");
            }
        }
    }

    private String explainMissingExecutable(String exeName) {
        String exeDir = getBundledPluginDirectory();

        File dir = new File(exeDir);

        if(dir.exists()) {
            String[] files = dir.list();
            // File.list() returns null on an I/O error instead of throwing, hence this separate
            // message.
            if(files == null) {
                return "The directory exists but there was an error trying to list the contents of it";
            }
            else {
                return "The directory does not contain " + exeName + " but it does contain " +
                            StringUtilities.humanJoin(new ArrayList<String>(Arrays.asList(files)));
            }
        }
        else  {
            return "The directory does not exist: " + exeDir;
        }

    }

    private String getBundledPluginDirectory() {

        // Builds user.dir/bundledPlugins/<full class name>/<each package part>. For example,
        // com.nordedex.plugins.muscle.MusclePlugin gives
        // .../bundledPlugins/com.nordedex.plugins.muscle.MusclePlugin/com/nordedex/plugins/muscle/MusclePlugin.
        String className = MusclePlugin.class.getName();
        String[] parts = className.split("\\.");
        List<String> fileParts = new LinkedList<String>();
        fileParts.add(System.getProperty("user.dir"));
        fileParts.add("bundledPlugins");
        fileParts.add(className);
        fileParts.addAll(Arrays.asList(parts));

        return String.join(File.separator, fileParts);
    }

    /** @return Like muscle-5.1_b.exe etc */
    private String getPlatformExecutableName() {
        // This string, not muscleVersion, decides the bundled file name; for example Linux gives
        // muscle-5.1_b.linux_intel64.
        String version = "5.1_b";
        switch(Utils.getOperatingSystem()) {
            case Windows:
                return "muscle-" + version + ".exe";
            case Linux:
                return "muscle-" + version + ".linux_intel64";
            case MacOS:
                return "muscle-" + version + ".macos_intel64";
            default:
                // Any other operating system falls back to the plain name "muscle", which the
                // resource lookup must then find.
                return "muscle";
        }
    }

    @Override
    protected JPanel createPanel() {
        // Gives every combo box the same prototype value, so its width is taken from that text
        // instead of from measuring its items; this runs before super.createPanel() builds the
        // panel.
        for (Option option : getOptions()) {
            if(option instanceof ComboBoxOption) {
                ((JComboBox) option.getComponent()).setPrototypeDisplayValue("half penalty");
            }
        }
        return super.createPanel();
    }

    public String getExecutablePath() {
        // On a server, the custom path is ignored and the bundled binary is used. Off a server, a
        // blank custom field yields an empty string, which align rejects.
        if (!Geneious.isServer() && customLocationOption.getValue()) {
            return muscleLocationOption.getValue();
        }
        else {
            return getBundledExecutablePath();
        }
    }

    /**
     * With default settings this gives [-align, musclein.fasta, -output, muscleout.fasta, -perm,
     * none, -perturb, 0, -threads, 4]. Only bare file names are used, so MUSCLE finds them only
     * when it runs with the temporary directory as its working directory.
     */
    List<String> buildCommandLine() throws IOException {
        List<String> cmd = new ArrayList<String>();
        cmd.add(algorithmOption.getValue().getName());
        cmd.add(getInputFile().getName());
        cmd.add("-output");
        cmd.add(getOutputFile().getName());
        cmd.add(permutationOption.getName());
        cmd.add(permutationOption.getValue().getName());
        cmd.add(perturbationOption.getName());
        cmd.add(String.valueOf(perturbationOption.getValue()));
        cmd.add(threadsOption.getName());
        cmd.add(String.valueOf(threadsOption.getValue()));
        if (extraArgumentsOption.getValue() != null && !extraArgumentsOption.getValue().isEmpty()) {
            // Extra arguments are split on runs of whitespace and appended after the built-in
            // flags; quotes are not interpreted, so a quoted value containing spaces becomes
            // several arguments.
            cmd.addAll(Arrays.asList(extraArgumentsOption.getValue().split("\\s+")));
        }
        return cmd;
    }

    File getInputFile() throws IOException {
        if (inputFile == null) {
            inputFile = new File(getTempDirectory(), "musclein.fasta");
        }
        return inputFile;
    }

    File getOutputFile() throws IOException {
        if (outputFile == null) {
            outputFile = new File(getTempDirectory(), "muscleout.fasta");
        }
        return outputFile;
    }

    File getTempDirectory() throws IOException {
        if (tempDirectory == null) {
            // createTempFile yields a unique path as a file; deleting it and making a directory
            // with the same name reuses that unique name for the directory.
            tempDirectory = FileUtilities.createTempFile("geneious", "muscle", false);
            tempDirectory.delete();
            tempDirectory.mkdir();
        }
        return tempDirectory;
    }
}
