/*
 * Shared base for the option panels of the BBTools operations: it checks the input documents,
 * builds the Java command line that starts a BBTools main class, and reads help text out of the
 * bundled shell scripts. Subclasses add their own controls in their constructors, usually calling
 * addMemoryOption so that the memory field exists. When a run is prepared, buildCommand in the
 * subclass first calls buildCommandLine here, then appends its own arguments. The memory field,
 * the auto-memory flag and the location options are shared between the panel setup and the command
 * builder, and a location listener keeps them in step when the run location changes.
 */
package com.nordedex.plugins.bbtools;

import com.nordedex.geneious.common.F;
import com.nordedex.geneious.privateApi.ExecutionForOperation;
import com.nordedex.geneious.privateApi.plugin.GeneiousServerService;
import com.nordedex.geneious.publicapi.components.AlertPanel;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationInput;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.OperationLocationOptions;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.options.CommandLinePluginOptions;
import com.nordedex.utilities.Utils;
import com.nordedex.utilities.u;
import com.google.common.collect.Sets;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.swing.JComponent;

/**
 * Common base for BBTool Options
*/
public abstract class AbstractBBOptions extends CommandLinePluginOptions {


    /**
     * Can be null, for example when the options are built with no operation input; every use
     * checks for null first.
     */
    private final OperationLocationOptions locationOptions;
    /**
     * Stays null until addMemoryOption or addMemoryOptionWithLabel is called; buildCommandLine
     * then uses the computed default instead of a user value.
     */
    private IntegerOption memoryOption;
    /**
     * True only when the memory option was added with a recommended maximum of 0, meaning the
     * amount may be chosen from system memory on a server.
     */
    private boolean autoMemory = false;
    private Option<String, ? extends JComponent> serverMemoryLabel;

    private final AlertPanel alertPanel = new AlertPanel();
    /**
     * Share of total system memory used on 64-bit machines with at least 2100 MB, and the figure
     * shown in the memory description and server label.
     */
    private static final int SERVER_MEMORY_PERCENT = 85;
    
    /**
     * @param operationInput An object containing information about what data the operation is invoked for and where to run it.  Can be null. 
     * @throws DocumentOperationException If any of the input sequences do not meet the requirements of the plugin.  I.e. by calling {@link #requiresNucleotideSequences()}. 
     */
    public AbstractBBOptions(String programName, DocumentOperationInput operationInput) throws DocumentOperationException {
        // A null input gives no location and an empty document array, so the nucleotide check in
        // the other constructor has nothing to reject.
        this(programName, operationInput != null ? operationInput.getLocationOptions() : null,
                operationInput != null ? operationInput.getInputDocumentsArray() : new AnnotatedPluginDocument[0]);
        
    }
    
    /**
     * @param locationOptions Where the operation is run.  Can be null. 
     * @throws DocumentOperationException If any of the input sequences do not meet the requirements of the plugin.  I.e. by calling {@link #requiresNucleotideSequences()}. 
     */
    public AbstractBBOptions(String programName, OperationLocationOptions locationOptions, AnnotatedPluginDocument... inputs) throws DocumentOperationException {
        // The program name passed here is what getProgramName later returns for labels,
        // descriptions and error text.
        super(programName);
        this.locationOptions = locationOptions;
        // This overridable check runs while the superclass is still being built, so a subclass
        // override runs before the subclass's own fields are set and should not depend on them.
        if (requiresNucleotideSequences()) {
            for (AnnotatedPluginDocument input : inputs) {
                Integer count = (Integer)input.getFieldValue(DocumentField.NUCLEOTIDE_SEQUENCE_COUNT);
                // A missing count counts as zero, so a document without the field is rejected the
                // same way as one holding no nucleotide sequences.
                if(count == null || count < 1) {
                    throw new DocumentOperationException(programName + " only works on nucleotide sequences.");
                }
            }
        }
    }

    /**
     * Places a warning alert in its own horizontal row and returns the option that holds it, so
     * callers can position or hide it.
     */
    protected Option addDataLossWarning() {
        beginAlignHorizontally();
        alertPanel.showAlert("Information such as meta-data and annotations may be lost", "This operation modifies your documents and may remove meta-data such as descriptions and annotations.", AlertPanel.AlertLevel.WARNING);
        Option warningOption = addCustomComponent(() -> alertPanel);
        endAlignHorizontally();
        return warningOption;
    }

    /**
     * Defaults to requiring nucleotide input; a subclass that accepts other sequences can return
     * false to skip the constructor check.
     */
    protected boolean requiresNucleotideSequences() {
        return true;
    }

    /**
     * Builds the command line to run.
     * @return the command line
     * @param outputDir The output directory of the operation.  This has been created in the local machines
     * temp directory.
     */
    public abstract List<String> buildCommand(File outputDir) throws DocumentOperationException;

    /**
     * True only when location options exist and the selected location is a server service; with no
     * location options the run is treated as local.
     */
    protected boolean isServerLocation() {
        return locationOptions != null && locationOptions.getSelectedLocation() instanceof GeneiousServerService;
    }

    /**
     * Adds an HTML label whose link text is the program name and points to baseUrl, followed by
     * the long name.
     */
    protected void addCitationLabel(String baseLongName, String baseUrl) {
        addLabel("<html><center><i><center><a href=\"" + baseUrl + "\">" + getProgramName() + "</a> " + baseLongName + " by Jordan Hale&nbsp;</html>", true, true);
    }

    protected void addMemoryOption(int recommendedMaxMemory) {
        addMemoryOptionWithLabel(recommendedMaxMemory, null);
    }
    
    /**
     * The default starts at 700 MB and is replaced by getDefaultMemory when system memory can be
     * read. A positive recommendedMaxMemory lowers it but never raises it: with a default of 13000
     * and a recommendation of 4000 the field starts at 4000, and with a recommendation of 20000 it
     * stays at 13000. A recommendation of 0 turns on auto memory.
     */
    protected void addMemoryOptionWithLabel(int recommendedMaxMemory, String label) {
        int memoryLimit = 700;
        try {
            memoryLimit = getDefaultMemory();
        } catch (Utils.CantGetSystemMemoryException e) {
            e.printStackTrace();
        }
        if (recommendedMaxMemory > 0 && recommendedMaxMemory < memoryLimit) {
            memoryLimit = recommendedMaxMemory;
        }

        beginAlignHorizontally(null, false);
        // Accepts 100 to 9999999 MB and steps by 100 MB in the spinner.
        memoryOption = addIntegerOption("memoryToAllocate", "Maximum memory to use:", memoryLimit, 100, 9999999);
        memoryOption.setUnits("MB");
        memoryOption.setSpanningComponent(true);
        memoryOption.setPreferredWidth(100);        
        memoryOption.setIncrement(100);
        memoryOption.setAdvanced(true);
        memoryOption.setDescription("Specify the maximum amount of memory that " + getProgramName() + " will use. This should ideally be no more than " + SERVER_MEMORY_PERCENT + "% of system memory");

        autoMemory = recommendedMaxMemory == 0;
        // The server label and listener are added only with auto memory and known location
        // options; otherwise the field is always editable.
        if (autoMemory && locationOptions != null) {

            serverMemoryLabel = addLabel("   On Geneious Server, " + getProgramName() + " will use " + SERVER_MEMORY_PERCENT + "% of system memory");
            serverMemoryLabel.setAdvanced(true);
            
            OperationLocationOptions.LocationChangedListener listener = new OperationLocationOptions.LocationChangedListener() {
                @Override
                public void locationChanged(GeneiousService newLocation) {
                    // On a server the typed value is ignored by buildCommandLine, so the field is
                    // disabled and the explanatory label is shown instead.
                    memoryOption.setEnabled(!isServerLocation());
                    serverMemoryLabel.setVisible(isServerLocation());
                }
            };
            locationOptions.addLocationChangedListener(listener);
            // Calls the listener once by hand so the field and label match the location selected
            // at construction time, not just later changes.
            listener.locationChanged(locationOptions.getSelectedLocation());
            
        }
        // A blank label is used when none is given, so the row still fills the remaining width.
        Option placeholderLabel = addLabel(label != null ? label : " ");
        placeholderLabel.setFillHorizontalSpace(true);
        placeholderLabel.setAdvanced(true);
        
        endAlignHorizontally();
    }
    
    /**
     * Throws if no memory option was added, because memoryOption is then null.
     */
    public int getMemoryToAllocate() {
        return memoryOption.getValue();
    }

    /**
     * Builds the command as the Java executable, -ea, an -Xmx limit in MB, a classpath entry and
     * the main class, then any custom arguments. The result is a new mutable list, so subclasses
     * and callers can append further arguments.
     */
    protected List<String> buildCommandLine(String mainClass) throws DocumentOperationException {
        List<String> result = new ArrayList<>();
        result.add(SystemUtilities.getJavaExecutable());
        result.add("-ea");
        try {
            int memoryToAllocate;
            // Without a memory option the default from system memory is used; with one, the typed
            // value is used except on a server with auto memory.
            if (memoryOption != null) {
                if (Geneious.isServer() && autoMemory) { //On the server, use the detected system memory
                    memoryToAllocate = getDefaultMemory();
                } else {
                    memoryToAllocate = memoryOption.getValue(); //Otherwise trust the user entered value
                }                
            }
            else {
                memoryToAllocate = getDefaultMemory();
            }
            result.add("-Xmx" + memoryToAllocate + "m");
        } catch (Utils.CantGetSystemMemoryException e) {
            // A failure to read system memory ends the operation here rather than starting the
            // tool with no memory limit.
            throw new DocumentOperationException("Can't determine available memory: " + e.getMessage());
        }
        result.add("-cp");
        String jarPath = getBBMapDirectory() + "/bbmap/" + BBMAP_JAR_NAME;
        String currentPath = getBBMapDirectory() + "/bbmap/current";
        // Prefers bbmap.jar; the "current" path is used only when it exists and the jar does not.
        if(new File(currentPath).exists() && !new File(jarPath).exists()) {
            jarPath = currentPath;
        }
        // The path is built with forward slashes and converted to the platform separator only at
        // the end.
        jarPath = jarPath.replace("/", File.separator);
        result.add(jarPath);
        result.add(mainClass);

        // customOptions is set by the superclass when custom options were added; without it no
        // extra user arguments are appended.
        if (customOptions != null) {
            List<String> cmdLine = getCustomArguments();
            result.addAll(cmdLine);
        }
        return result;
    }

    public static final String BBMAP_JAR_NAME = "bbmap.jar";

    /**
     * On a 32-bit VM the limit is taken from this JVM's own -Xmx argument. Otherwise the
     * percentage depends on total memory: below 1100 MB it is 50, below 2100 MB it is 75, else 85.
     * Example: 16384 MB gives 85 * 16384 / 100 = 13926, which is over 6000 and so rounds to 14000;
     * 1024 MB gives 512; 2048 MB gives 1536.
     */
    public static int getDefaultMemory() throws Utils.CantGetSystemMemoryException {
        if (!SystemUtilities.is64BitVM()) {
            return getMemoryFromJvmArgs();
        }
        long memMb = Utils.getTotalSystemMemory() / 1024 / 1024;
        int percentMemory = SERVER_MEMORY_PERCENT;
        if (memMb < 1100) {
            percentMemory = 50;
        } else if (memMb < 2100) {
            percentMemory = 75;
        }
        long maxMem = percentMemory * memMb / 100;
        if (maxMem > 6000) {
            // If more than 6GB, round to the nearest 1000
            maxMem = 1000 * (int)Math.round(maxMem / 1000.0);
        }
        return (int)maxMem;
    }

    /**
     * Reads the first -Xmx argument, ignoring case, and converts it to MB using factors of 1000:
     * "-Xmx2g" gives 2000, "-Xmx512m" gives 512, "-Xmx700000k" gives 700, and a bare number is
     * returned as written. Returns 700 when no -Xmx argument is present.
     */
    public static int getMemoryFromJvmArgs() {
        List<String> args = ManagementFactory.getRuntimeMXBean().getInputArguments();
        for(String arg : args) {
            if(arg.toLowerCase().startsWith("-xmx")) {
                String value = arg.toLowerCase().substring(4);
                int index = value.indexOf('m');
                // The unit must come after at least one digit; an index of 0 would leave no number
                // to parse, so the next unit is tried.
                if(index > 0) {
                    return Integer.parseInt(value.substring(0, index));
                }
                index = value.indexOf('g');
                if(index > 0) {
                    return Integer.parseInt(value.substring(0, index)) * 1000;
                }
                index = value.indexOf('k');
                if(index > 0) {
                    return Integer.parseInt(value.substring(0, index)) / 1000;
                }
                return Integer.parseInt(value);
            }
        }
        return 700;
    }

    /**
     * Produces a preformatted HTML block holding the command line followed by the tool's standard
     * error and then its standard output.
     */
    public String formatOutputHtml(List<String> commandLine, ExecutionForOperation.OutputListenerThatNotifiesProgressListener outputLogger) {
        String output = "<pre>";
        output += "<b>" + getProgramName() + " Command Line:</b><br>" + u.a(commandLine);
        output += "<br><br><b>" + getProgramName() + " Output:</b><br>";
        output += outputLogger.getStandardError() + "<br>" + outputLogger.getStandardOut();
        output += "</pre>";

        return output;
    }

    public void setMemoryToAllocate(int memoryToAllocate) {
        memoryOption.setValue(memoryToAllocate);
    }

    /**
     * Names of the BBTools launcher scripts the plugin knows about.
     */
    public static final Set<String> BBTOOLS_SCRIPTS = Sets.newHashSet("dedupe.sh", "bbduk.sh", "bbmap.sh", "bbmerge.sh", "bbnorm.sh", "sendsketch.sh", "tadpole.sh");

    /**
     * The folder name comes from the runner, so the bundled tool directory changes with it; the
     * jar, resources, docs and scripts are all found below this folder.
     */
    public static File getBBMapDirectory() {
        return FileUtilities.getResourceForClass(AbstractBBOptions.class, "BBMap_" + BBToolsRunner.getBbmapFolderName());
    }

    public static File getResourcesDirectory() {
        return new File(getBBMapDirectory(), "bbmap/resources");
    }

    /**
     * Takes the text after the first `echo "` in the script and cuts it at the next double quote.
     * The docs path marker is swapped for the local docs folder before that cut, because the
     * marker itself holds two quotes that would otherwise end the help early. Angle brackets are
     * escaped because the text is shown as HTML.
     */
    public static String loadHelpText(String scriptName) {
        File script = new File(getBBMapDirectory(), "bbmap/" + scriptName);
        try {
            String scriptContents = FileUtilities.getTextFromFile(script);
            String marker = "echo \"";
            String p = "$DIR\"\"docs/";// The path in the help to the folder with htm files
            String end = "\"";
            int commandStart = scriptContents.indexOf(marker);
            if (commandStart < 0) {
                throw new IOException("Can't find position of echo line in " + scriptName);
            }
            String help = scriptContents.substring(commandStart + marker.length());
            int helpHrefPosition = help.indexOf(p);
            if (helpHrefPosition >= 0) {
                String docsPath = getBBMapDirectory() + "/bbmap/docs/";
                help = help.substring(0, helpHrefPosition) + docsPath.replace("/", File.separator)
                        + help.substring(helpHrefPosition + p.length());
            }
            int commandEnd = help.indexOf(end);
            // A quote at position 0 or no closing quote leaves the help text uncut.
            if (commandEnd > 0) {
                help = help.substring(0, commandEnd);
            }
            help = help.trim();
            help = help.replace("\r", "");

            //escaping other input that goes directly into help html
            help = help.replace("<", "&lt;").replace(">", "&gt;");
            return help;
        } catch (IOException e) {
            // Depending on F.k(), a read failure either becomes a readable message in the help or
            // is rethrown unchecked.
            if (F.k()) {
                return "Failed to load help for " + scriptName + ": " + e.getMessage();
            }
            throw new RuntimeException(e);
        }
    }
}
