/*
 * Builds the MUSCLE settings panel and turns the chosen values into a command line. The
 * constructor creates the controls. getExecutablePath picks the custom or bundled binary, and
 * getCommandLineArguments emits, in order, the algorithm flag, the input and output file names,
 * the permutation, perturbation and thread settings, and any extra arguments. The temp directory
 * and both file names are created on first use and cached, so one options object maps to one temp
 * directory and the names stay the same across calls. When input properties carry location
 * options, moving to a server service disables the custom executable field.
 */
package com.nordedex.plugins.muscle;

import com.nordedex.geneious.privateApi.plugin.GeneiousServerService;
import com.nordedex.geneious.publicapi.plugin.AlignmentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.OperationLocationOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.utilities.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JPanel;

/** Options for MUSCLE
  */
final class MuscleOptions extends Options {
    /**
     * Used in the panel label and in the bundled binary name; for example, on Windows the bundled
     * name becomes "muscle-5.1_b.exe".
     */
    public static final String VERSION = "5.1";
    private final BooleanOption useCustomLocationOption;
    private final ExecutableFileSelectionOption muscleLocationOption;

    private final ComboBoxOption<OptionValue> permutationOption;
    private final ComboBoxOption<OptionValue> algorithmOption;
    private final IntegerOption perturbOption;
    private final IntegerOption threadsOption;
    private final StringOption extraArgumentsOption;
    private final BooleanOption preserveOrderOption;

    private File inputFile;
    private File outputFile;
    private File tempDirectory = null;

    public MuscleOptions(final AlignmentOperation.InputProperties inputProperties) throws DocumentOperationException {
        super(MuscleOptions.class);
        
        beginAlignHorizontally();
            addLabel(String.format("<html><i><a href=\"https://www.drive5.com/muscle/\">Muscle %s</a> by Robert C. Edgar</i></html>", VERSION));
        endAlignHorizontally();
        
        // Each value's name is the flag placed first on the command line, so PPP emits -align and
        // Super5 emits -super5.
        OptionValue[] algorithmValues = new OptionValue[]{
            new OptionValue("-align", "PPP", "The standard muscle algorithm"),
            new OptionValue("-super5", "Super5", "Super5 is recommended when the PPP algorithm is too slow")
        };
        algorithmOption = addComboBoxOption("Algorithm", "Algorithm:", algorithmValues, algorithmValues[0]);

        addDivider("").setAdvanced(true);
        
        preserveOrderOption = addBooleanOption("preserveSequenceOrder", "Preserve Sequence Order", true);
        
        // The option name doubles as the command-line flag and is read back with getName() when
        // arguments are built; -perm and -threads work the same way.
        perturbOption = addIntegerOption("-perturb","HMM Perturbations",0);

        // The chosen value's name is passed literally, so the default yields "-perm none".
        OptionValue[] permutations = new OptionValue[] {
            new OptionValue("none","none"),
            new OptionValue("abc","abc"),
            new OptionValue("acb","acb"),
            new OptionValue("bca","bca")
        };
        permutationOption = addComboBoxOption("-perm","Guide Tree Permutations:",permutations,permutations[0]);

        threadsOption = addIntegerOption("-threads","Threads:",4);
        
        beginAlignHorizontally();
            extraArgumentsOption = addStringOption("extraArguments", "Extra Command Line Arguments:", "");
            extraArgumentsOption.setDescription("Any additional MUSCLE command-line options seperated by spaces");
        endAlignHorizontally();
        beginAlignHorizontally();
            useCustomLocationOption = addBooleanOption("useCustomLocation", "Use custom MUSCLE executable:", false);
            // Resolved eagerly as the file chooser's default, so the constructor can throw
            // whatever getBundledExecutablePath throws.
            File muscleExecutable = new File(getBundledExecutablePath());
            muscleLocationOption = addExecutableFileSelectionOption("muscleLocation", "", getExecutableName(), muscleExecutable.getAbsolutePath());
            muscleLocationOption.setDisabledValue("");
            muscleLocationOption.setDescription("Location of the " + getExecutableName() + " executable if you want to run a different version of MUSCLE than the one bundled with Geneious");
            useCustomLocationOption.addDependent(muscleLocationOption, true);
            useCustomLocationOption.setDescription(muscleLocationOption.getDescription());
            // Null input properties, as with the general options, or missing location options mean
            // no listener is attached.
            OperationLocationOptions locationOptions = inputProperties != null ? inputProperties.getLocationOptions() : null;
            if(locationOptions != null) {
                locationOptions.addLocationChangedListener(new OperationLocationOptions.LocationChangedListener() {
                    @Override
                    public void locationChanged(GeneiousService newLocation) {
                        // Any service other than a server service re-enables the field.
                        muscleLocationOption.setEnabled(!(newLocation instanceof GeneiousServerService));
                    }
                });
            }
        endAlignHorizontally();
        
        // The options below are advanced
        preserveOrderOption.setAdvanced(true);
        perturbOption.setAdvanced(true);
        permutationOption.setAdvanced(true);
        threadsOption.setAdvanced(true);
        
        useCustomLocationOption.setAdvanced(true);
        extraArgumentsOption.setAdvanced(true);
        muscleLocationOption.setAdvanced(true);

    }
    
    public boolean preservesSequenceOrder() {
        return (Boolean)preserveOrderOption.getValue();
    }
    
    private String getExecutableName() {
        // Gives muscle.exe on Windows and plain muscle elsewhere. This is both the chooser's
        // expected file name and the name searched for on PATH.
        return "muscle" + (SystemUtilities.isWindows() ? ".exe" : "");
    }

    private String getBundledExecutablePath() throws DocumentOperationException {
        String executableName = getBundledExecutableName();
        String installed = getInstalledExecutablePath();
        // The PATH copy is used only when no resource with the bundled name sits beside this
        // class. Otherwise, or when nothing is installed, the bundled resource is used.
        if (MuscleOptions.class.getResource(executableName) == null && installed != null) {
            return installed;
        }
        File executableFile = FileUtilities.getBinaryResourceForClass(MuscleOptions.class, executableName);
        return executableFile.getAbsolutePath();
    }

    /** @return the MUSCLE installed on the PATH (e.g. Debian's package muscle), used where none is bundled; null if none */
    private String getInstalledExecutablePath() {
        String path = System.getenv("PATH");
        // A missing PATH variable gives an empty loop. Directories are tried in PATH order, and
        // the first executable match wins.
        for (String directory : path == null ? new String[0] : path.split(File.pathSeparator)) {
            File candidate = new File(directory, getExecutableName());
            if (candidate.canExecute()) {
                return candidate.getAbsolutePath();
            }
        }
        return null;
    }

    private String getBundledExecutableName() {
        // With VERSION 5.1 on Linux this gives "muscle-5.1_b.linux_intel64"; an unrecognised
        // platform falls back to plain "muscle".
        String versionSuffix = VERSION + "_b";
        switch(Utils.getPlatform()) {
            case Windows:
                return "muscle-"+versionSuffix+".exe";
            case MacOS:
                return "muscle-"+versionSuffix+".macos_intel64";
            case Linux:
                return "muscle-"+versionSuffix+".linux_intel64";
            default:
                return "muscle";
        }
    }

    @Override
    protected JPanel createPanel() {
        // Give each combo box a prototype value so its width is computed from it
        for(Option op : getOptions()) {
            if(op instanceof ComboBoxOption) {
                JComboBox combo = (JComboBox)op.getComponent();
                // The same string is used for every combo box, so they all share a width based on
                // it rather than on their longest entry.
                combo.setPrototypeDisplayValue("half penalty");
            }
        }
        return super.createPanel();
    }

    public String getExecutablePath() throws DocumentOperationException {
        // The custom path applies only off-server and only when ticked. Otherwise the bundled
        // lookup runs, and that lookup may return a copy found on PATH.
        if(!Geneious.isServer() && useCustomLocationOption.getValue()) {
            return (String)muscleLocationOption.getValue();
        }
        return getBundledExecutablePath();
    }

    List<String> getCommandLineArguments() throws IOException {
        List<String> arguments = new ArrayList<String>();
        
        // With the defaults the result is "-align musclein.fasta -output muscleout.fasta -perm
        // none -perturb 0 -threads 4".
        arguments.add(algorithmOption.getValue().getName());
        
        // input file name and output file name
        arguments.add(getInputFile().getName());   
        arguments.add("-output");
        arguments.add(getOutputFile().getName());

        arguments.add(permutationOption.getName());
        arguments.add(permutationOption.getValue().getName());
        
        arguments.add(perturbOption.getName());
        arguments.add(String.valueOf(perturbOption.getValue()));
        
        arguments.add(threadsOption.getName());
        arguments.add(String.valueOf(threadsOption.getValue()));

        if(extraArgumentsOption.getValue() != null && !extraArgumentsOption.getValue().isEmpty()) {
            // The text is split on runs of whitespace, so "-a  -b" becomes two arguments; quoting
            // does not group words.
            arguments.addAll(Arrays.asList(extraArgumentsOption.getValue().split("\\s+")));
        }
        
        return arguments;
    }

    File getInputFile() throws IOException {
        // The first call also creates the temp directory if it does not exist yet.
        if(inputFile == null) {
            inputFile = new File(getTempDirectory(), "musclein.fasta");
        }
        return inputFile;
    }

    File getOutputFile() throws IOException {
        if(outputFile == null) {
            outputFile = new File(getTempDirectory(), "muscleout.fasta");
        }
        return outputFile;
    }
    
    File getTempDirectory() throws IOException {
        if(tempDirectory == null) {
            // createTempFile supplies a unique name. The file is then deleted and a directory is
            // made at that same path.
            tempDirectory = FileUtilities.createTempFile("geneious", "muscle", false);
            tempDirectory.delete();
            tempDirectory.mkdir();
        }
        return tempDirectory;
    }
}
