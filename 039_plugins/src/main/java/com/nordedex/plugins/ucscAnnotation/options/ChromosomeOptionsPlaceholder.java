/*
 * Validates, instead of offering a choice, that every sequence name matches a chromosome of the
 * selected genome, ignoring case. downloadValues fetches the genome's chromosome list, compares
 * the names and either throws a DownloadException describing the mismatch or enables the option.
 * isValueSelected reports that enabled state, while getValue always yields null. A separate label
 * is re-evaluated whenever the genome changes and warns when a sequence's length differs from the
 * chromosome of the same name.
 */
package com.nordedex.plugins.ucscAnnotation.options;

import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.ProgressInputStream;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.ucscAnnotation.AnnotationSettings;
import com.nordedex.plugins.ucscAnnotation.genome.Genome;
import com.nordedex.plugins.ucscAnnotation.genome.GenomeOptions;
import com.google.common.base.Function;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jebl.util.ProgressListener;

import org.virion.jam.util.SimpleListener;

/**
 * Checks that the names of the sequences match the chromosomes of the selected genome.
 */
public class ChromosomeOptionsPlaceholder extends DownloadOptionsWithGettableValue {
    private final GenomeOptions genomeOptions;
    /**
     * The sequence names from the settings, copied into a set so duplicates collapse; each of
     * these must match some chromosome.
     */
    private final Set<String> chromosomeNames;
    private final WrongLengthLabelPanel lengthLabel;
    /**
     * Holds only the most recently added listener, which onDownloadFinished calls.
     */
    private SimpleListener changeListener;

    public ChromosomeOptionsPlaceholder(final GenomeOptions genomeOptions, final AnnotationSettings chromosomeToSequenceLength) throws DocumentOperationException {
        super("chromosome");

        this.genomeOptions = genomeOptions;
        chromosomeNames = new HashSet<String>(chromosomeToSequenceLength.getSequenceNames());

        // The label checks all chromosomes at once, so its value type is Void and the argument it
        // receives from getChromosome is null.
        lengthLabel = new WrongLengthLabelPanel<Void>(chromosomeToSequenceLength) {
            @Override
            protected boolean lengthIsOk(Void value) {
                Genome genome = genomeOptions.getValue();
                try {
                    // A genome without a source cannot be checked, so it counts as matching.
                    if(genome.hasNoSource()) {
                        return true;
                    }
                    List<Chromosome> chromosomes = genome.getChromosomes(ProgressListener.EMPTY);
                    for(Chromosome chromosome : chromosomes) {
                        // Looks up the sequence with exactly the chromosome's name; a chromosome
                        // with no such sequence is skipped rather than treated as a mismatch.
                        Integer length = chromosomeToSequenceLength.getSequenceLength(chromosome.getName());
                        if(length != null && length != chromosome.getLength() ) {
                            return false;
                        }
                    }
                    return true;
                } catch (IOException e) {
                    //We could not find the chromosome lengths
                    return true;
                }
            }

            @Override
            protected String getWrongLengthMessage(AnnotationSettings annotationSettings, Void value) {
                return "Lengths of chromosomes in document do not match lengths of chromosomes in genome." +
                        " The annotations are unlikely to match the sequences.";
            }
        };
        setEnabled(false); // we start disabled until chromosomes are validated against genomeOptions
        // Puts the label and the progress indicator on one row.
        beginAlignHorizontally("", false);
        addCustomComponent(lengthLabel);
        addCustomOption(getProgressOption());
        endAlignHorizontally();

        SimpleListener genomeChangeListener = new SimpleListener() {
            @Override
            public void objectChanged() {
                lengthLabel.showLabel(getChromosome());
            }
        };
        // Registered on the genome option rather than on this one, so the label is re-evaluated
        // when the genome changes; the immediate call sets its initial state.
        genomeOptions.addListener(genomeChangeListener);
        genomeChangeListener.objectChanged();
    }

    /**
     * Always null, because this option never holds a chosen chromosome; getValue returns this
     * value.
     */
    public Chromosome getChromosome() {
        return null;
    }


    @Override
    public void addListener(SimpleListener changeListener) {
        this.changeListener = changeListener;
    }

    /**
     * Returns the entries of names that have no case-insensitive match in possibleNames, in the
     * iteration order of names. possibleNamesLower is a lazy view, so each contains call
     * lower-cases every possible name again.
     */
    private static List<String> findMissingNames(Collection<String> names, List<String> possibleNames) {
        List<String> possibleNamesLower = toLowerCaseAll(possibleNames);
        List<String> missing = new ArrayList<String>();
        for(String name : names) {
            if(!possibleNamesLower.contains(name.toLowerCase())) {
                missing.add(name);
            }
        }
        return missing;
    }

    private static List<String> toLowerCaseAll(List<String> names) {
        return Lists.transform(names, new Function<String, String>(){
            public String lowerCase(String name) {
                return name.toLowerCase();
            }
            @Override
            public String apply(String from) {
                return lowerCase(from);
            }
        });
    }

    @Override
    protected void downloadValues(ProgressListener progress) throws DownloadException {
        // Runs on the UI thread and waits, so the option reads as not validated while the fetch
        // runs.
        ThreadUtilities.invokeNowOrWait(new Runnable() {
            @Override
            public void run() {
                setEnabled(false); // disable chromosome selection until chromosomes are validated
            }
        });
        // A lazy, lower-cased view of the genome's chromosome names; this local shadows the field,
        // which still holds the sequence names.
        List<String> chromosomeNames = Lists.transform(fetchChromosomes(progress), new Function<Chromosome, String>() {
            public String getLowerCaseName(Chromosome chromosome) {
                return chromosome.getName().toLowerCase();
            }
            @Override
            public String apply(Chromosome from) {
                return getLowerCaseName(from);
            }
        });

        if(progress.isCanceled()) {
            return; // before throwing any exceptions see if the user cancelled the request for chromosomes
        }
        // Checked after cancellation, so a canceled fetch that returned an empty list ends without
        // reporting missing chromosomes.
        if(chromosomeNames.isEmpty()) {
            throw new DownloadException("No Chromosomes", "Broad does not list any chromosomes for this genome.");
        }

        // Sequence names that match no chromosome. missingChromosomes goes the other way and lists
        // the genome chromosomes, in lower case, that no sequence matched.
        List<String> missingNames = findMissingNames(this.chromosomeNames, chromosomeNames);
        if (!missingNames.isEmpty()){
            String missingChromosomes = formatMissingNames(chromosomeNames, this.chromosomeNames);
            String message;
            // Example: sequences chr1, chrX and foo against chromosomes chr1, chr2 and chrX give
            // missingNames [foo] and missingChromosomes chr2, which selects the single-sequence
            // message naming foo and listing chr2. An empty missingChromosomes means every
            // chromosome had a sequence; all sequences missing, or more missing than there are
            // chromosomes, selects the short message.
            if("".equals(missingChromosomes)) {
                message = "Names in sequence list must match names of chromosomes." +
                        " Some sequences in list ("+formatNameList(missingNames)+") had no matching chromosome";
            } else if(missingNames.size() == this.chromosomeNames.size() || missingNames.size() > chromosomeNames.size()) {
                //none of the sequences matched a chromosome
                message = "Names in sequence list must match names of chromosomes ("+missingChromosomes +")";
            } else if(missingNames.size() == 1) {
                message = "Sequence " + missingNames.iterator().next() + " did not match the name"+
                        " of any chromosome. Missing chromosomes: "+missingChromosomes;
            } else if(missingNames.size() <= chromosomeNames.size()) {
                message = "Sequences "+StringUtilities.humanJoin(missingNames)+" did not match the name"+
                        " of any chromosome. Missing chromosomes: "+missingChromosomes;
            } else {
                message = "Sequence list must contain only sequences matching chromosome names ("+missingChromosomes+")";
            }
            // Throwing here skips the enabling step below, so the option stays disabled and
            // isValueSelected stays false.
            throwNameMismatch(message);
        }

        // Reached only when every sequence name matched; this is the only place where validation
        // enables the option.
        ThreadUtilities.invokeNowOrWait(new Runnable() {
            @Override
            public void run() {
                setEnabled(true); // Finished with validation.  Enable
            }
        });
    }

    @Override
    public void onDownloadFinished() {
        // Calls the stored listener after the superclass has finished, so a listener must have
        // been set through addListener first.
        super.onDownloadFinished();
        changeListener.objectChanged();
    }

    private static String formatMissingNames(List<String> managerNames, Set<String> actualNames) {
        List<String> missingFromManager = findMissingNames(managerNames, new ArrayList<String>(actualNames));
        return formatNameList(missingFromManager);
    }

    /**
     * Caps the text at ten names, so a list of twelve gives the first ten joined by commas
     * followed by " ...".
     */
    private static String formatNameList(List<String> nameList) {
        if(nameList.size() <= 10) {
            return StringUtilities.join(", ", nameList);
        } else {
            return StringUtilities.join(", ", nameList.subList(0, 10)) + " ...";
        }
    }

    /**
     * Always throws; the message is combined with a renaming tip using HTML line breaks and bold.
     */
    private static void throwNameMismatch(String message) throws DownloadException {
        throw new DownloadException("Names do not match",

                message + "<br><br><b>Tip:</b> Try using \"Batch Rename\" in the Edit menu to rename all your sequences at once."
        );

    }

    /**
     * Indicates whether the chromosomes have been validated yet.
     * @return true iff the options are enabled
     */
    @Override
    public boolean isValueSelected() {
        return isEnabled();
    }

    /**
     * The same fetch as ChromosomeOptions.fetchValues, but without printing the stack trace: an
     * interrupted download gives an empty list, and any other IOException becomes a
     * DownloadException.
     */
    private List<Chromosome> fetchChromosomes(ProgressListener progress) throws DownloadException {
        try {
            return genomeOptions.getValue().getChromosomes(progress);
        } catch (IOException e) {
            if(!(e instanceof ProgressInputStream.ProgressInterruptedIOException)) {
                throw new DownloadException("Could not download chromosome information.  Please check your internet connection.", e);
            } else {
                return Collections.emptyList();
            }
        }

    }

    @Override
    public Options.OptionValue getValue() {
        return getChromosome();
    }

}
