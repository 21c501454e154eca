/*
 * Builds a primer3 input string from a Primer3Settings object, runs the primer3 executable bundled
 * for the current platform, and parses what it prints into an ImmutableOutput. The main run method
 * locates the executable with findExecutable and writes the thermodynamic parameter folder and
 * explain flag first. It then lets applyTargetRegion rewrite and validate the settings in place,
 * serializes them with Primer3Executor.appendTags, and parses the executor's output. Primer3
 * errors go to handleError, which either rethrows them to the caller, when an error matcher
 * accepts the message, or passes them to Primer3ModuleErrorHandler. Because applyTargetRegion
 * calls setValue on the settings passed in, the caller's settings object is changed by a run.
 */
package com.nordedex.plugins.primerDesign.primer3io;

import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.plugins.primerDesign.OligoType;
import com.nordedex.plugins.primerDesign.PrimerDesignPlugin;
import com.nordedex.plugins.primerDesign.PrimerDesignUtils;
import com.nordedex.utilities.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import jebl.util.Cancelable;

/**
 * Static class to run the bundled primer3 executable with the given settings and parse its output.
 */
public class Primer3Runner {

    /**
     * Passes a null matcher, so handleError never takes its rethrow branch, which needs a non-null
     * matcher; the checked Primer3ErrorException is converted to IllegalStateException only to
     * satisfy the compiler.
     */
    public static ImmutableOutput run(Primer3Settings settings, Cancelable cancelable) throws DocumentOperationException {
        try {
            return run(settings, null, cancelable);
        }
        catch (Primer3ErrorException e) {
            //should never get here
            throw new IllegalStateException("the run method should never throw a Primer3ErrorException " +
                    "when passed a null error matcher");
        }
    }

    /**
     * Runs the executable using the given settings
     *
     *
     * @param ps the settings to use
     * @param errorMatcher a {@link Primer3ErrorMatcher} that defines which errors will cause a Primer3ErrorException
     * @param cancelable To check if the user has cancelled.
     * @return the Output created by the executable.
     */
    public static ImmutableOutput run(Primer3Settings ps, Primer3ErrorMatcher errorMatcher, Cancelable cancelable) throws DocumentOperationException, Primer3ErrorException {

        // Input lines are built as TAG=value, each ending in a newline; the settings' own tags are
        // appended to this buffer later by appendTags.
        StringBuilder input = new StringBuilder();

        File executablePath = findExecutable();
        Primer3Executor executor = new Primer3Executor(executablePath);

        // The primer3_config folder is looked up in the same directory as the executable returned
        // by findExecutable.
        File config = executablePath.getParentFile();

        File primer3ConfigFolder = new File(config, "primer3_config");

        try {
            File configFolder = primer3ConfigFolder;
            // getCanonicalPath resolves the folder to an absolute form and can throw IOException,
            // which is wrapped as DocumentOperationException below.
            String configFolderString = configFolder.getCanonicalPath();
            input.append(Primer3Tags.THERMODYNAMIC_PARAMETERS_PATH).append("=").append(configFolderString).append(File.separator).append("\n");
        } catch(IOException ex) {
            throw new DocumentOperationException(ex);
        }

        // Turning the explain flag on makes primer3 emit its explain lines, which
        // PrimerCombinationRunner.checkExplanation later parses for an " ok N" count.
        input.append(Primer3Tags.EXPLAIN_FLAG).append("=").append(Primer3Tags.EXPLAIN_FLAG.formatValue(true)).append("\n");

        // Must run before appendTags, because it replaces PRODUCT_SIZE_RANGE and TEMPLATE in the
        // settings that appendTags then serializes, and it may throw before primer3 is started.
        applyTargetRegion(ps);

        String inputString = Primer3Executor.appendTags(ps, input);

        // The cancelable is handed to the executor, so a cancelled run ends inside this call
        // rather than here.
        String outputString = executor.executeWithInput(inputString, cancelable);
        try {
            ImmutableOutput output = ImmutableOutput.parse(outputString);
            try {
                // When getNumberReturned fails, the input and output, with tag lines stripped, go
                // to reportError, and the parsed output is still returned to the caller.
                output.getNumberReturned(); // throws if the NUM_RETURNED tags don't match the output
            }
            catch (NullPointerException e) {
                Primer3ModuleErrorHandler.reportError(
                        "INPUT=" + Primer3ModuleErrorHandler.removeTagLines(inputString) +
                                "\nOUTPUT=" + Primer3ModuleErrorHandler.removeTagLines(outputString),
                        "Mismatched NUM_RETURNED tags resulting in null pointer.",
                        null, e);
            }
            return output;
        }
        catch(Primer3ErrorException primer3Exception) {
            // Either rethrows the Primer3ErrorException for a matcher hit or reports it; if it
            // returns normally, control falls through to the final throw.
            handleError(errorMatcher, primer3Exception, inputString);
        }
        catch (ImmutableOutput.EmptyOutputLineException e) {
            // An empty line in primer3's output is reported together with both input and output,
            // with tag lines removed, for diagnosis.
            String message = "INPUT=" + Primer3ModuleErrorHandler.removeTagLines(inputString) + "\nOUTPUT(with unexpected blank line)=" + Primer3ModuleErrorHandler.removeTagLines(outputString);
            Primer3ModuleErrorHandler.report(message, "Blank Line of Output from Primer3");
        }
        // Reached only when one of the reporting calls above returns without throwing.
        throw new IllegalStateException("Should never get to here. A DOE.Canceled should always have been thrown, or the method returned.");
    }


    /**
     * Runs in three steps on the settings: raise each product size minimum, check that the first
     * target leaves room at each end, then mask non-DNA bases in the template. For example, with a
     * range of [15, 100), MAX_SIZE 27 and probe picking on with INTERNAL_MAX_SIZE 30, the range
     * becomes [30, 100). The range step runs only when the sequence length is known (not -1) and
     * PRODUCT_SIZE_RANGE is set. In that case MAX_SIZE, or INTERNAL_MAX_SIZE with probe picking,
     * must be present, since checkLengths rejects both being null.
     */
    private static void applyTargetRegion(Primer3Settings ps) throws DocumentOperationException {
        // each product size minimum is raised to at least the maximum primer and probe sizes
        List includedRegionList = ps.getValue(Primer3Tags.PRODUCT_SIZE_RANGE);
        int sequenceLength = sequenceLength(ps);
        if(sequenceLength != -1 && includedRegionList != null) {
            List targetsList = new ArrayList();
            Integer maxSize = ps.getValue(Primer3Tags.MAX_SIZE);
            // The probe size limit only counts when PICK_INTERNAL_OLIGO is explicitly true;
            // otherwise it stays null and is ignored by both the check and the max below.
            Integer maxProbeSize = Boolean.TRUE.equals(ps.getValue(Primer3Tags.PICK_INTERNAL_OLIGO)) ? ps.getValue(Primer3Tags.INTERNAL_MAX_SIZE) : null;
            for(Object m : includedRegionList) {
                Interval range = (Interval)m;
                // Each range is validated against the original minimum before the minimum is
                // raised, so an error message reports the user's value.
                checkLengths(range.getMin(), maxSize, maxProbeSize, sequenceLength);
                int start = range.getMin();
                if(maxSize != null) {
                    start = Math.max(start, maxSize);
                }
                if(maxProbeSize != null) {
                    start = Math.max(start, maxProbeSize);
                }
                targetsList.add(new Interval(start, range.getMaxExclusive()));
            }
            ps.setValue(Primer3Tags.PRODUCT_SIZE_RANGE, targetsList);
        }


        // One message is shared by the left-end and right-end target checks below.
        final String invalidTargetMessage = "<html><b>Target region is too close to end of sequence.</b><br><br>" +
                "Not enough base pairs between the end of the sequence/included region and the start of the target region. " +
                "Adjust the target or included regions to leave more space.</html>";
        // Only the first TARGET interval is checked; if its start, as converted by
        // TagType.toInterval, is 1 or less, a left primer cannot be placed before it.
        if((ps.getValue(Primer3Tags.PICK_LEFT_PRIMER) != null) && (ps.getValue(Primer3Tags.PICK_LEFT_PRIMER)) && ps.getValue(Primer3Tags2.TARGET) != null) {
            int left = TagType.toInterval(ps.getValue(Primer3Tags2.TARGET).get(0), OligoType.Forward).getFrom();
            if(left <= 1) {
                throw new DocumentOperationException(invalidTargetMessage);
            }
        }

        // For a right primer, the first target's exclusive end must not pass the template length
        // minus 2. For example, with a 100-base template, an end of 99 exceeds 98 and throws.
        if (ps.getValue(Primer3Tags.PICK_RIGHT_PRIMER)!=null && ps.getValue(Primer3Tags.PICK_RIGHT_PRIMER) && ps.getValue(Primer3Tags2.TARGET)!=null && TagType.toInterval(ps.getValue(Primer3Tags2.TARGET).get(0), OligoType.Forward).getToExclusive()>((String)ps.getValue(Primer3Tags2.TEMPLATE)).length()-2) {
            throw new DocumentOperationException(invalidTargetMessage);
        }

        // Masking runs after the target checks and only replaces the template string; its length
        // is what the right-end check above measured.
        if (ps.getValue(Primer3Tags2.TEMPLATE) !=null) {
            ps.setValue(Primer3Tags2.TEMPLATE, PrimerDesignUtils.maskNonDnaBases((String)ps.getValue(Primer3Tags2.TEMPLATE)));
        }
    }

    /**
     * Throws when the sequence is shorter than the product size minimum, the maximum primer size
     * or the maximum probe size. The product size case takes precedence in the message. For
     * example, length 20 with min 50 and maxSize 27 mentions only the minimum of 50, while length
     * 20 with min 10 and maxSize 27 names only the primer size, through humanJoin.
     */
    private static void checkLengths(int min, @Nullable Integer maxSize, @Nullable Integer maxProbeSize, int sequenceLength) throws DocumentOperationException {
        if(maxSize == null && maxProbeSize == null) {
            throw new IllegalArgumentException("Didn't expect both max oligo size and max probe size to be null");
        }
        boolean sequenceShorterThanMin = sequenceLength < min;
        boolean sequenceShorterThanMaxPrimerSize = maxSize != null && sequenceLength < maxSize;
        boolean sequenceShorterThanMaxProbeSize = maxProbeSize != null && sequenceLength < maxProbeSize;

        if (!sequenceShorterThanMin && !sequenceShorterThanMaxPrimerSize && !sequenceShorterThanMaxProbeSize) {
            return;
        }

        List<String> problems = new ArrayList<String>();
        if (sequenceShorterThanMaxPrimerSize) {
            problems.add("the maximum primer size (" + maxSize + ")");
        }
        if (sequenceShorterThanMaxProbeSize) {
            problems.add("the maximum probe size (" + maxProbeSize + ")");
        }

        throw new DocumentOperationException("The length of the sequence being sent to primer3 is too short (" +
                sequenceLength + ") - it needs to be at least as long as " +
                (sequenceShorterThanMin ? "the specified product size minimum (" + min +
                ")" : StringUtilities.humanJoin(problems)) + ".");
    }

    /**
     * Prefers the length of INCLUDED_REGION over the whole template; -1 means neither is set and
     * tells applyTargetRegion to skip the product size adjustment.
     */
    private static int sequenceLength(Primer3Settings ps) {
        List includedRegion = ps.getValue(Primer3Tags2.INCLUDED_REGION);
        if(includedRegion == null) {
            String template = ps.getValue(Primer3Tags2.TEMPLATE);
            if(template == null) {
                return -1;
            }
            return template.length();
        }
        return TagType.toInterval(includedRegion, OligoType.Forward).getLength();
    }

    /**
     * A matcher hit rethrows the original exception so the caller can handle that error itself;
     * any other message is passed to report along with the input, with its tag lines removed.
     */
    private static void handleError(Primer3ErrorMatcher errorMatcher, Primer3ErrorException primer3Exception, String inputString) throws Primer3ErrorException, DocumentOperationException.Canceled {
        if(errorMatcher != null) {
            if(errorMatcher.matches(primer3Exception.getMessage())) {
                throw primer3Exception;
            }
        }

        final String messageFromPrimer3 = primer3Exception.getMessage();
        Primer3ModuleErrorHandler.report("Error Message: " + messageFromPrimer3 + "\n" +
                Primer3ModuleErrorHandler.removeTagLines(inputString), messageFromPrimer3);
    }



    /**
     * Finds the primer3 executable bundled with the plugin for the current platform.
     *
     * @return the primer3 executable
     * @throws DocumentOperationException if there is no executable for this platform or it can't be found
     */
    static File findExecutable() throws DocumentOperationException {

        // The platform picks the executable's filename suffix; Linux additionally picks a 64-bit
        // or 32-bit build from SystemUtilities.is64BitOS, and any other platform is rejected.
        Utils.Platform os = Utils.getPlatform();
        String suffix;
        switch(os) {
            case Windows:
                suffix = "_core.exe";
                break;
            case MacOS:
                suffix = "_core_mac";
                break;
            case Linux:
                if(SystemUtilities.is64BitOS()) {
                    suffix = "_core_linux64";
                } else {
                    suffix = "_core_linux";
                }
                break;
            default:
                throw new DocumentOperationException("Primer3 executable is not available for this operating system");
        }

        try {
            // The executable is resolved as a resource relative to PrimerDesignPlugin, and
            // getResourceForClass signals a missing file with IllegalStateException, which is
            // converted to DocumentOperationException.
            return FileUtilities.getResourceForClass(PrimerDesignPlugin.class, "primer3_2_3_7/primer3" + suffix);
        } catch(IllegalStateException e) {
            throw new DocumentOperationException("Unable to find Primer3 executable");
        }
    }
}
