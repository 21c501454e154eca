/*
 * Checks, instead of letting the user choose, that each sequence name in the document matches a
 * chromosome of the selected genome, ignoring case. The options enable themselves only after that
 * check passes. download runs on the DownloadOptions worker thread: it disables the options on the
 * event thread, fetches the genome's chromosomes, and either throws a DownloadException with a
 * message built from the unmatched and missing names or re-enables the options. isSelectionValid
 * follows the enabled state. A warning panel separately compares lengths for chromosomes that are
 * present in both the document and the genome. getValue and getSelectedChromosome return null.
 */
package com.nordedex.plugins.ucscAnnotation.options;

import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.ucscAnnotation.ChromosomeLengths;
import com.nordedex.plugins.ucscAnnotation.genome.Genome;
import com.nordedex.plugins.ucscAnnotation.genome.GenomeOptions;
import com.google.common.base.Function;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.SwingUtilities;

import jebl.util.ProgressListener;

import org.virion.jam.util.SimpleListener;

/**
 * Checks that the names and lengths of the sequences match the chromosomes of the selected genome.
 */
public class ChromosomeOptionsPlaceholder extends DownloadOptionsWithGettableValue {

    private final GenomeOptions genomeOptions;
    /**
     * Sequence names from the document, copied into a set. Their case is kept as in the document.
     */
    private final Set<String> chromosomeNames;
    private final WrongLengthLabelPanel lengthLabelPanel;
    /**
     * Set by setSelectionListener and called in download's finally block, so it must be set before
     * any download runs.
     */
    private SimpleListener selectionListener;

    public ChromosomeOptionsPlaceholder(GenomeOptions genomeOptions, final ChromosomeLengths chromosomeLengths) throws DocumentOperationException {
        super("chromosome");
        this.genomeOptions = genomeOptions;

        this.chromosomeNames = new HashSet<String>(chromosomeLengths.getChromosomeNames());
        // Ignores its Void argument and checks the genome directly. Only chromosomes that also
        // have a length in the document are compared, so extra genome chromosomes never cause a
        // warning. An IOException counts as OK, so the warning is shown only when a real mismatch
        // is found.
        lengthLabelPanel = new WrongLengthLabelPanel<Void>(chromosomeLengths) {
            @Override
            protected boolean lengthIsOk(Void value) {
                final Genome genome = (Genome) genomeOptions.getValue();
                try {
                    if (genome.isNone()) return true;

                    for (Chromosome chromosome : genome.getChromosomes(ProgressListener.EMPTY)) {
                        Integer length = chromosomeLengths.lengthOf(chromosome.getName());
                        // length is unboxed for the comparison. For example, document chr1 = 5000
                        // against genome chr1 = 5000 passes, and 5001 fails.
                        if (length != null && length != chromosome.getLength()) return false;
                    }
                } catch (IOException e) {
                    return true;
                }
                return true;
            }

            @Override
            protected String getWrongLengthMessage(ChromosomeLengths lengths, Void value) {
                return "Lengths of chromosomes in document do not match lengths of chromosomes in genome. " +
                        "The annotations are unlikely to match the sequences.";
            }
        };

        // Stays disabled, and so invalid, until a download confirms the names.
        setEnabled(false);

        // Places the warning label and the progress indicator on a single row.
        beginAlignHorizontally("", false);
        addCustomComponent(lengthLabelPanel);
        addCustomOption(getProgressOption());
        endAlignHorizontally();

        SimpleListener listener = new SimpleListener() {
            public void objectChanged() {
                lengthLabelPanel.showLabel(getSelectedChromosome());
            }
        };

        // Registered on the genome options, so choosing another genome re-evaluates the length
        // warning.
        genomeOptions.setSelectionListener(listener);
        listener.objectChanged();
    }

    /**
     * Always null. It feeds the label panel and getValue.
     */
    public Chromosome getSelectedChromosome() {
        return null;
    }

    @Override
    public void setSelectionListener(SimpleListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    /** returns items from <code>collection</code> that are not in <code>list</code> (disregarding case). */
    private static List<String> excludeLowerCase(Collection<String> collection, List<String> list) {
        List<String> lowerCaseList = toLowerCaseList(list);
        List<String> resultList = new ArrayList<String>();
        for (String item : collection) {
            if (!lowerCaseList.contains(item.toLowerCase())) {
                resultList.add(item);
            }
        }
        return resultList;
    }

    private static List<String> toLowerCaseList(List<String> names) {
        // Lists.transform gives a lazy view, so each contains call lowercases the names again
        // instead of using a stored copy.
        return Lists.transform(names, new Function<String, String>() {
            public String apply(String input) {
                return input.toLowerCase();
            }
        });
    }

    @Override
    protected void download(final ProgressListener cancelable) throws DownloadException, InterruptedException, InvocationTargetException {
        try {
            // invokeAndWait blocks this worker thread until the event thread has disabled the
            // options, so they cannot be seen as valid during the check.
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    setEnabled(false);
                }
            });
            List<Chromosome> chromosomes = loadChromosomes(cancelable);
            // Lazy lowercased view of the genome's chromosome names. It is used both to match
            // document names and, reversed, to list missing chromosomes.
            List<String> chromosomeNames = Lists.transform(chromosomes, new Function<Chromosome, String>() {
                public String apply(Chromosome input) {
                    return input.getName().toLowerCase();
                }
            });

            // Document sequence names with no chromosome of the same name.
            List<String> notInChromosomes = excludeLowerCase(this.chromosomeNames, chromosomeNames);
            if (!notInChromosomes.isEmpty()) {
                // Genome chromosomes, in lower case, with no document sequence of that name.
                String description = describeMissing(chromosomeNames, this.chromosomeNames);
                String errorMessage;
                // An empty description means every genome chromosome has a sequence, so the only
                // problem is extra sequences.
                if ("".equals(description)) {
                    errorMessage = "Names in sequence list must match names of chromosomes. " +
                            "Some sequences in list (" + joinNames(notInChromosomes) + ") had no matching chromosome";
                } else if (notInChromosomes.size() != this.chromosomeNames.size() && notInChromosomes.size() <= chromosomeNames.size()) {
                    if (notInChromosomes.size() == 1) {
                        errorMessage = "Sequence " + notInChromosomes.iterator().next() + " did not match the name of any chromosome. " +
                                "Missing chromosomes: " + description;
                    } else if (notInChromosomes.size() <= chromosomeNames.size()) {
                        errorMessage = "Sequences " + StringUtilities.humanJoin(notInChromosomes) +
                                " did not match the name of any chromosome. Missing chromosomes: " + description;
                    } else {
                        errorMessage = "Sequence list must contain only sequences matching chromosome names (" + description + ")";
                    }
                } else {
                    // Reached when no document name matches, or when unmatched names outnumber
                    // chromosomes.
                    errorMessage = "Names in sequence list must match names of chromosomes (" + description + ")";
                }
                // Throws, so the re-enable below is skipped and the options stay invalid.
                // runDownload shows the message.
                throwNameMismatch(errorMessage);
            }
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    setEnabled(true);
                }
            });
        } finally {
            // Runs on success and on failure, so listeners re-read the enabled state after every
            // check.
            selectionListener.objectChanged();
        }
    }

    private static String describeMissing(List<String> foundNamesList, Set<String> expectedNamesUnmodifiableSet) {
        return joinNames(excludeLowerCase(foundNamesList, new ArrayList<String>(expectedNamesUnmodifiableSet)));
    }

    private static String joinNames(List<String> missingChromosomes) {
        // Limits the list to 10 names. For example, 12 names give the first 10 followed by " ...".
        if(missingChromosomes.size() <= 10) {
            return StringUtilities.join(", ", missingChromosomes);
        }
        return StringUtilities.join(", ", missingChromosomes.subList(0, 10)) + " ...";
    }

    private static void throwNameMismatch(String message) throws DownloadException {
        // The message is HTML and ends with a renaming tip. It appears under the title "Names do
        // not match".
        throw new DownloadException("Names do not match", message + "<br><br>" +
                "<b>Tip:</b> Try using \"Batch Rename\" in the Edit menu to rename all your " +
                "sequences at once.");
    }


    @Override
    public boolean isSelectionValid() {
        // True only after the last download found every document name among the chromosomes.
        return isEnabled();
    }

    private List<Chromosome> loadChromosomes(ProgressListener cancelable) throws DownloadException {
        try {
            // Called on the worker thread. A network failure becomes a DownloadException with a
            // connection hint.
            return ((Genome) genomeOptions.getValue()).getChromosomes(cancelable);
        }
        catch (IOException e) {
            throw new DownloadException("Could not download chromosome information.  Please check your internet connection.", e);
        }
    }

    @Override
    public Options.OptionValue getValue() {
        return getSelectedChromosome();
    }


}
