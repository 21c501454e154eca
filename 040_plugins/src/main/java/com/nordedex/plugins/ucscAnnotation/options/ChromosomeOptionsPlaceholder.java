/*
 * Checks that the document's sequence names match chromosome names of the genome chosen in a
 * GenomeOptions, without offering any chromosome choice. download fetches the genome's chromosomes
 * and compares names case-insensitively in both directions. It then either enables the option or
 * throws a DownloadException whose message lists the unmatched names. A separate length panel,
 * refreshed on every genome change, warns when a chromosome and the document sequence of the same
 * name differ in length. isCustomValue reports the enabled state.
 */
package com.nordedex.plugins.ucscAnnotation.options;

import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.ProgressInputStream;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.ucscAnnotation.AnnotationConfig;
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

public class ChromosomeOptionsPlaceholder extends DownloadOptionsWithGettableValue {
    private final GenomeOptions genomeOptions;
    /**
     * Copied into a set, so duplicate sequence names count once in the matching below.
     */
    private final Set<String> chromosomeNames;
    private final WrongLengthLabelPanel lengthPanel;
    private SimpleListener changeListener;

    public ChromosomeOptionsPlaceholder(GenomeOptions genomeOptions, AnnotationConfig annotationConfig) throws DocumentOperationException {
        super("chromosome");
        this.genomeOptions = genomeOptions;

        this.chromosomeNames = new HashSet<String>(annotationConfig.getSequenceNames());
        lengthPanel = new WrongLengthLabelPanel<Void>(annotationConfig) {
            @Override
            protected boolean lengthIsOk(Void aVoid) {
                // The Void argument carries nothing; the check reads the current genome each time
                // the label is refreshed.
                Genome genome = genomeOptions.getValue();
                try {
                    if(genome.isNone()) {
                        return true;
                    }
                    // Uses an empty progress listener because this runs while the label is
                    // refreshed, outside any download.
                    for (Chromosome chromosome : genome.getChromosomes(ProgressListener.EMPTY)) {
                        Integer sequenceLength = annotationConfig.getSequenceLength(chromosome.getName());
                        // Integer against int unboxes, so the comparison is numeric; when
                        // getSequenceLength gives null for a chromosome name, that chromosome is
                        // skipped.
                        if(sequenceLength != null && sequenceLength != chromosome.getLength()) {
                            return false;
                        }
                    }
                    return true;
                } catch (IOException e) {
                    // If the chromosome data can't be read, no warning is shown.
                    return true;
                }

            }

            @Override
            protected String getWrongLengthMessage(AnnotationConfig annotationConfig, Void aVoid) {
                return "Lengths of chromosomes in document do not match lengths of chromosomes in genome. The annotations are unlikely to match the sequences.";
            }
        };
        // Stays disabled until a download finds every document name among the chromosomes.
        setEnabled(false);
        beginAlignHorizontally("", false);
        addCustomComponent(lengthPanel);
        addCustomOption(getProgressOption());
        endAlignHorizontally();

        SimpleListener chromosomeListener = new SimpleListener() {
            public void objectChanged() {
                lengthPanel.showLabel(getSelectedChromosome());
            }
        };

        // Registered on the genome option rather than on this one, so choosing a new genome
        // refreshes the length label at once.
        genomeOptions.addListener(chromosomeListener);
        chromosomeListener.objectChanged();
    }

    public Chromosome getSelectedChromosome() {
        return null;
    }

    @Override
    public void addListener(SimpleListener simpleListener) {
        // Keeps only the latest listener; an earlier one is replaced, not added to.
        this.changeListener = simpleListener;
    }

    /**
     * Returns the entries of namesToFind that have no case-insensitive match in namesToSearch,
     * keeping their original case; e.g. finding [Chr1, foo] in [chr1, chr2] gives [foo].
     */
    private static List<String> missingNames(Collection<String> namesToFind, List<String> namesToSearch) {
        // Lists.transform gives a lazy view, so every contains call below lower-cases the searched
        // names again.
        namesToSearch = lowerCaseAll(namesToSearch);
        List<String> unmatchedNames = new ArrayList<String>();
        for (String nameToFind : namesToFind) {
            if(!namesToSearch.contains(nameToFind.toLowerCase())) {
                unmatchedNames.add(nameToFind);
            }
        }
        return unmatchedNames;
    }

    private static List<String> lowerCaseAll(List<String> strings) {
        return Lists.transform(strings, new Function<String, String>() {
            public String apply(String s) {
                return s.toLowerCase();
            }
        });
    }

    @Override
    protected void download(ProgressListener listener) throws DownloadException {
        try {
            // Disabled on the UI thread before the fetch, so the option doesn't look valid while
            // the chromosome list is being replaced.
            ThreadUtilities.invokeNowOrWait(new Runnable() {
                public void run() {
                    setEnabled(false);
                }
            });

            List<Chromosome> chromosomes = fetchChromosomes(listener);
            // These lower-case genome names are the searched list; the document names are what
            // missingNames looks for, so the result is document sequences without a chromosome.
            List<String> chromosomeNames = Lists.transform(chromosomes, new Function<Chromosome, String>() {
                public String apply(Chromosome chromosome) {
                    return chromosome.getName().toLowerCase();
                }
            });
            // On cancel this returns while still disabled; the finally block still notifies the
            // listener.
            if(listener.isCanceled()) {
                return;
            }

            List<String> missingNames = missingNames(this.chromosomeNames, chromosomeNames);
            if (!missingNames.isEmpty()) {
                String message;
                // The reverse check: genome chromosomes that have no document sequence. E.g.
                // document names {chr1, chr2, foo} against genome [chr1, chr2, chr3] give missing
                // [foo] and missing chromosomes chr3, which leads to the single-name message
                // below.
                String missingChromosomeNames = joinMissing(chromosomeNames, this.chromosomeNames);
                // Empty when every chromosome has a matching sequence, so only the extra document
                // names are reported.
                if("".equals(missingChromosomeNames)) {
                    message = "Names in sequence list must match names of chromosomes. Some sequences in list (" + joinPreview(missingNames) + NON_MATCHING_MESSAGE_SUFFIX;
                }
                else if(missingNames.size()==this.chromosomeNames.size() || missingNames.size() > chromosomeNames.size()) {
                    // Chosen when no document name matched, or when more names failed than the
                    // genome has chromosomes; it lists the chromosomes rather than the sequences.
                    message = "Names in sequence list must match names of chromosomes ("+missingChromosomeNames+")";
                }
                else if(missingNames.size() == 1) {
                    message = "Sequence " + missingNames.iterator().next() + " did not match the name of any chromosome. Missing chromosomes: " +missingChromosomeNames;
                }
                else if(missingNames.size() <= chromosomeNames.size()) {
                    message = "Sequences " + StringUtilities.humanJoin(missingNames) +" did not match the name of any chromosome. Missing chromosomes: " + missingChromosomeNames;
                }
                else {
                    message = "Sequence list must contain only sequences matching chromosome names ("+missingChromosomeNames+")";
                }
                // Throws, so the enable step below is reached only when every document name
                // matched.
                throwMismatch(message);
            }
            ThreadUtilities.invokeNowOrWait(new Runnable() {
                public void run() {
                    setEnabled(true);
                }
            });

        }
        finally {
            // Runs on success, cancel and failure alike, so the listener sees the final enabled
            // state on every exit path.
            changeListener.objectChanged();
        }
    }

    private static String joinMissing(List<String> chromosomeNames, Set<String> namesToFind) {
        return joinPreview(missingNames(chromosomeNames, new ArrayList<String>(namesToFind)));
    }

    private static String joinPreview(List<String> missingNames) {
        // Caps the preview at ten names; e.g. twelve names show the first ten followed by " ...".
        final int maxMissingNames = 10;
        if(missingNames.size()<=maxMissingNames) {
            return StringUtilities.join(", ", missingNames);
        }
        return StringUtilities.join(", ", missingNames.subList(0,maxMissingNames))+" ...";
    }

    private static void throwMismatch(String message) throws DownloadException {
        // The title is fixed, and the message gets the renaming tip appended after HTML line
        // breaks.
        throw new DownloadException("Names do not match", message + MORE_INFO);
    }

    private final static String NON_MATCHING_MESSAGE_SUFFIX = ") had no matching chromosome";
    private static final String MORE_INFO = "<br><br><b>Tip:</b> Try using \"Batch Rename\" in the Edit menu to rename all your sequences at once.";

    @Override
    public boolean isCustomValue() {
        // True only while the option is enabled, which this class does only after every name
        // matched.
        return isEnabled();
    }


    private List<Chromosome> fetchChromosomes(ProgressListener listener) throws DownloadException {
        try {
            Genome genome = genomeOptions.getValue();
            return genome.getChromosomes(listener);
        } catch (IOException e) {
            // A cancelled download gives an empty list; any other IOException becomes a
            // DownloadException carrying it as the cause.
            if(e instanceof ProgressInputStream.ProgressInterruptedIOException) {
                return Collections.emptyList();
            }
            throw new DownloadException("Could not download chromosome information.  Please check your internet connection.", e);
        }
    }

    /**
     * Returns the same value as getSelectedChromosome.
     */
    @Override
    public Options.OptionValue getValue() {
        return getSelectedChromosome();
    }
}
