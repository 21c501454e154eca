/*
 * Holds the shared options for running a BBTools Java program and builds the start of its command
 * line. The constructor rejects inputs without nucleotide sequences. Subclasses add a memory
 * option and then build a command that starts from getJavaCommand. The memory option and the
 * execution location are linked state: when memory is automatic and a location exists, a listener
 * disables the memory field and shows a server label whenever a server is selected. Static helpers
 * find the bundled BBMap directory, derive a default heap size from system or VM memory, and pull
 * usage text out of a script file for help display.
 */
package com.nordedex.plugins.bbtools;

import com.nordedex.geneious.common.GeneiousGlobals;
import com.nordedex.geneious.privateApi.ExecutionForOperation;
import com.nordedex.geneious.privateApi.plugin.GeneiousServerService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationInput;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.OperationLocationOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.options.CommandLinePluginOptions;
import com.nordedex.utilities.CommandLineFormatter;
import com.nordedex.utilities.Utils;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;

/**
 * Extend from this class for BBTools programs.
 * Provides additional functionality for locations, memory options, etc.
 */
public abstract class AbstractBBOptions extends CommandLinePluginOptions {
    /**
     * May be null when the options were built without input; isRunningOnServer then reports false
     * and no location listener is installed.
     */
    private final OperationLocationOptions location;
    /**
     * True only when addMemoryOption was given 0 as its default; on a server process
     * getJavaCommand then ignores the entered value and computes memory itself.
     */
    private boolean memoryIsAutomatic = false;
    private Option<String, ? extends JComponent> serverMemoryLabel;
    /**
     * Null until addMemoryOption runs; getMemoryToAllocate and setMemoryToAllocate dereference it,
     * so they need that call first, while getJavaCommand checks for null.
     */
    private IntegerOption memoryOption;
    private static final int SERVER_MEMORY_PERCENT = 85;

    public AbstractBBOptions(String executableName, DocumentOperationInput input) throws DocumentOperationException {
        // A null input gives no location and an empty document array, so the nucleotide check
        // below has nothing to reject.
        this(executableName, input != null ? input.getLocationOptions() : null,
                input != null ? input.getInputDocumentsArray() : new AnnotatedPluginDocument[0]);
    }

    public AbstractBBOptions(String executableName, OperationLocationOptions locationOptions, AnnotatedPluginDocument... inputs) throws DocumentOperationException {
        super(executableName);
        this.location = locationOptions;
        // Each input must report at least one nucleotide sequence; a missing count is treated like
        // zero, so for example a protein-only document throws an exception that names the
        // executable.
        if(requiresNucleotideSequences()) {
            for(AnnotatedPluginDocument doc : inputs) {
                Integer nucleotideSequenceCount = (Integer)doc.getFieldValue(DocumentField.NUCLEOTIDE_SEQUENCE_COUNT);
                if(nucleotideSequenceCount == null || nucleotideSequenceCount < 1) {
                    throw new DocumentOperationException(executableName + " only works on nucleotide sequences.");
                }
            }
        }
    }

    /**
     * Subclasses override this to return false when their tool accepts inputs without nucleotide
     * sequences.
     */
    protected boolean requiresNucleotideSequences() {
        return true;
    }

    /**
     * BBMerge appends its own arguments to the returned list, so the list must be modifiable.
     */
    public abstract List<String> createCommand(File tempDir) throws DocumentOperationException;

    protected boolean isRunningOnServer() {
        // True only when a location exists and its selected service is a GeneiousServerService.
        return location != null && location.getSelectedLocation() instanceof GeneiousServerService;
    }

    protected void addCreditLabel(String title, String htmlFragmentForDocumentationLink) {
        addLabel("<html><center><i><center><a href=\"" + htmlFragmentForDocumentationLink + "\">" + bbtool + "</a> "+title+" by Jordan Vale&nbsp;</html>", true, true);
    }

    protected void addMemoryOption(int defaultMemoryToAllocate) {
        addMemoryOption(defaultMemoryToAllocate, null);
    }

    /**
     * The starting value is the computed default heap, or 700 MB if system memory can't be read; a
     * positive default below that replaces it. Example: computed 6000 and default 2000 gives 2000,
     * while default 8000 or 0 keeps 6000.
     */
    protected void addMemoryOption(int defaultMemoryToAllocate, String unlimitedMemoryComment) {
        int maximumAllowedMemory = 700;
        try {
            maximumAllowedMemory = getDefaultMemoryToUse();
        } catch (Utils.CantGetSystemMemoryException e) {
            e.printStackTrace();
        }
        if(defaultMemoryToAllocate > 0 && defaultMemoryToAllocate < maximumAllowedMemory) {
            maximumAllowedMemory = defaultMemoryToAllocate;
        }

        beginAlignHorizontally(null, false);
        memoryOption = addIntegerOption("memoryToAllocate", "Maximum memory to use:", maximumAllowedMemory, 100, 9999999);
        memoryOption.setUnits("MB");
        memoryOption.setSpanningComponent(true);
        memoryOption.setPreferredWidth(100);
        memoryOption.setIncrement(100);
        memoryOption.setAdvanced(true);
        memoryOption.setDescription("Specify the maximum amount of memory that "+bbtool+" will use. This should ideally be no more than " + SERVER_MEMORY_PERCENT + "% of system memory");
        // A default of 0 means automatic memory, which is what lets a server pick its own amount.
        memoryIsAutomatic = defaultMemoryToAllocate == 0;
        if(memoryIsAutomatic && location != null) {
            serverMemoryLabel = addLabel("   On Geneious Server, " + bbtool + " will use "+SERVER_MEMORY_PERCENT+"% of system memory");
            serverMemoryLabel.setAdvanced(true);
            OperationLocationOptions.LocationChangedListener listener = new OperationLocationOptions.LocationChangedListener() {
                @Override
                public void locationChanged(GeneiousService newLocation) {
                    memoryOption.setEnabled(!isRunningOnServer());
                    serverMemoryLabel.setVisible(isRunningOnServer());
                }
            };
            location.addLocationChangedListener(listener);
            // Calling the listener once now sets the field and label for the location already
            // selected, not just for later changes.
            listener.locationChanged(location.getSelectedLocation());
        }
        // The spacer fills the rest of the row so the memory field stays left-aligned; it shows
        // the optional comment when one is given.
        Option<String, ? extends JComponent> spacer = addLabel(unlimitedMemoryComment != null ? unlimitedMemoryComment : " ");
        spacer.setFillHorizontalSpace(true);
        spacer.setAdvanced(true);
        endAlignHorizontally();
    }

    /**
     * Requires addMemoryOption to have been called, since memoryOption is null otherwise.
     */
    public int getMemoryToAllocate() {
        return memoryOption.getValue();
    }

    /**
     * Builds "java -ea -Xmx<n>m -cp <BBMap classpath> <class>" followed by any extra arguments,
     * and subclasses append tool arguments after it. The heap comes from the computed default when
     * there is no memory option or when this process is a server with automatic memory, and from
     * the entered value otherwise.
     */
    protected List<String> getJavaCommand(String clazz) throws DocumentOperationException {
        List<String> command = new ArrayList<String>();
        command.add(SystemUtilities.getJavaExecutable());
        command.add("-ea");
        try {
            int megabytesToUse;
            if(memoryOption == null) {
                megabytesToUse = getDefaultMemoryToUse();
            }
            else if(Geneious.isServer() && memoryIsAutomatic) {
                megabytesToUse = getDefaultMemoryToUse();
            }
            else {
                megabytesToUse = memoryOption.getValue();
            }
            command.add("-Xmx" + megabytesToUse + "m");
        } catch (Utils.CantGetSystemMemoryException e) {
            // A failure to read system memory becomes an operation error, because no -Xmx value
            // can be chosen.
            throw new DocumentOperationException("Can't determine available memory: " + e.getMessage());
        }
        command.add("-cp");
        // The classpath is bbmap/current under the BBMap directory, with forward slashes turned
        // into the platform separator.
        command.add((getBBMapDirectory() + "/bbmap/current").replace("/", File.separator));
        command.add(clazz);
        if(extraArguments != null) {
            command.addAll(parseExtraArguments());
        }
        return command;
    }

    /**
     * How much memory we can use by default. This method will throw a
     * {@link com.nordedex.utilities.Utils.CantGetSystemMemoryException}
     * when the system memory cannot be determined for any reason
     * @return Max megabytes to use for java (-Xmx)
     * @throws com.nordedex.utilities.Utils.CantGetSystemMemoryException
     */
    public static int getDefaultMemoryToUse() throws Utils.CantGetSystemMemoryException {
        // On a 32-bit VM the current VM's own -Xmx is reused instead of a share of system memory.
        if(!SystemUtilities.is64BitVM()) {
            return getCurrentVmMaxMemory();
        }
        long systemMemory = Utils.getTotalSystemMemory()/1024/1024; //get the memory of the system
        int percentToUse = SERVER_MEMORY_PERCENT;
        // Tiers: under 1100 MB uses 50%, under 2100 MB uses 75%, and anything larger uses 85%.
        // Example: 1024 MB gives 512 and 2048 MB gives 1536.
        if(systemMemory < 1100) {
            percentToUse = 50;  //if we have less than a gig we should not use so much
        }
        else if(systemMemory < 2100) {
            percentToUse = 75;
        }
        long memoryToUse = systemMemory*percentToUse/100;
        // Example: 16384 MB * 85 / 100 = 13926, which is over 6000 and rounds to 14000.
        if(memoryToUse > 6000) {
            //round to the nearest 1000 if greater than 6 GB
            memoryToUse = 1000*(int) Math.round(memoryToUse/1000.0);
        }
        return (int)memoryToUse;
    }

    /**
     * Reads the first -Xmx argument of the running VM, ignoring case. An "m" suffix is returned as
     * is, "g" is multiplied by 1000 and "k" is divided by 1000 with integer division; a value with
     * none of these letters is parsed as given. Example: "-Xmx2G" gives 2000. Without an -Xmx
     * argument the result is 700.
     */
    public static int getCurrentVmMaxMemory() {
        List<String> vmOptions = ManagementFactory.getRuntimeMXBean().getInputArguments();
        for(String option : vmOptions) {
            if(option.toLowerCase().startsWith("-xmx")) {
                option = option.toLowerCase().substring(4);
                int pos = option.indexOf('m');
                if(pos > 0) {
                    return Integer.parseInt(option.substring(0, pos));
                }
                pos = option.indexOf('g');
                if(pos > 0) {
                    return Integer.parseInt(option.substring(0, pos)) * 1000;
                }
                pos = option.indexOf('k');
                if(pos > 0) {
                    return Integer.parseInt(option.substring(0, pos)) / 1000;
                }
                return Integer.parseInt(option);
            }
        }
        return 700;
    }

    public static File getBBMapDirectory() {
        // The directory name includes the version reported by BBToolsUtilities, so it changes
        // whenever that version changes.
        return FileUtilities.getResourceForClass(AbstractBBOptions.class, "BBMap_" + BBToolsUtilities.getVersion());
    }

    public static File getResourcesDirectory() {
        return new File(getBBMapDirectory(), "bbmap/resources");
    }

    /**
     * Standard error is placed before standard output, both inside a pre block after the formatted
     * command.
     */
    public String getCommandLineAndOutputHtml(List<String> command, ExecutionForOperation.OutputListenerThatNotifiesProgressListener logger) {
        String error = logger.getStandardError();
        String out = logger.getStandardOut();
        return "<pre><b>"+ bbtool +" Command Line:</b><br>" + CommandLineFormatter.format(command) + "<br><br><b>"+ bbtool +" Output:</b><br>" + error + "<br>" + out + "</pre>";
    }

    /**
     * Sets the maximum amount of memory to use.
     *
     * @param newMaxMemoryToUse The new value of memory to use
     */
    public void setMemoryToAllocate(int newMaxMemoryToUse) {
        // Like getMemoryToAllocate, this needs addMemoryOption to have run first.
        memoryOption.setValue(newMaxMemoryToUse);
    }

    /**
     * Keeps the text after the first echo-quote in the script, replaces the relative docs
     * reference with this install's docs path, cuts the text at the next quote, then trims it,
     * removes carriage returns and escapes angle brackets for HTML. An IOException returns an
     * error message in error-tolerant mode and is rethrown as a RuntimeException otherwise.
     */
    public static String getHelpText(String docFileName) {
        File usageFile = new File(getBBMapDirectory(), "bbmap/" + docFileName);
        try {
            String text = FileUtilities.getTextFromFile(usageFile);
            String toSearch = "echo \"";
            String inclusivePattern = "$DIR\"\"docs/";
            String targetFilePattern = "\"";
            String oldPath = getBBMapDirectory() + "/bbmap/docs/";
            int pos = text.indexOf(toSearch);
            if(pos < 0) {
                // A script without an echo line is reported through the same IOException handling
                // as a missing file.
                throw new IOException("Can't find position of echo line in " + docFileName);
            }
            text = text.substring(pos+toSearch.length());
            pos = text.indexOf(inclusivePattern);
            // The docs reference contains quotes itself, so it is replaced before searching for
            // the closing quote; otherwise the cut would stop inside the reference.
            if(pos >= 0) {
                text = text.substring(0, pos) + oldPath.replace("/", File.separator) + text.substring(pos+inclusivePattern.length());
            }
            pos = text.indexOf(targetFilePattern); //search based on the quote now to not include it
            // A quote at position 0 is ignored so the text isn't cut to nothing.
            if(pos > 0) {
                text = text.substring(0, pos);
            }
            return text.trim().replace("\r", "").replace("<", "&lt;").replace(">", "&gt;");
        } catch (IOException e) {
            if(GeneiousGlobals.isErrorTolerant()) {
                return "Failed to load help for " + docFileName + ": " + e.getMessage();
            }
            throw new RuntimeException(e);
        }
    }
}
