/*
 * Offers a drop-down of the chromosomes in the currently selected genome, loaded through the
 * download machinery of DownloadComboOptions. A warning panel beside it compares the chosen
 * chromosome's expected length with the length of the document's first chromosome. The selection
 * listener refreshes that warning on every change. While the list loads, a "Loading..."
 * placeholder entry stands in for it.
 */
package com.nordedex.plugins.ucscAnnotation.options;

import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.ucscAnnotation.ChromosomeLengths;
import com.nordedex.plugins.ucscAnnotation.genome.Genome;
import com.nordedex.plugins.ucscAnnotation.genome.GenomeOptions;

import java.io.IOException;
import java.util.List;

import jebl.util.ProgressListener;

import org.virion.jam.util.SimpleListener;

/** Chooses a chromosome. */
class ChromosomeOptions extends DownloadComboOptions {

    private GenomeOptions genomeOptions;
    private final WrongLengthLabelPanel lengthLabelPanel;

    public ChromosomeOptions(GenomeOptions genomeOptions, final ChromosomeLengths chromosomeLengths) {
        super("chromosome", "Chromosome:");
        this.genomeOptions = genomeOptions;

        // The panel measures against a single length, taken from the first name in
        // chromosomeLengths.
        lengthLabelPanel = new SingleChromosomeWrongLengthLabelPanel(chromosomeLengths);
        addCustomComponent(lengthLabelPanel);

        // The listener is called once at once, so the label matches the initial value before the
        // user changes anything.
        SimpleListener listener = new SimpleListener() {
            public void objectChanged() {
                lengthLabelPanel.showLabel(getValue());
            }
        };
        setSelectionListener(listener);
        listener.objectChanged();
    }


    @Override
    protected List<Chromosome> loadChromosomes(ProgressListener cancelable) throws DownloadException {
        try {
            // Runs on the download thread. getChromosomes may go to the network, so its
            // IOException becomes a DownloadException, which the progress option reports.
            return ((Genome) genomeOptions.getValue()).getChromosomes(cancelable);
        }
        catch (IOException e) {
            throw new DownloadException("Could not download chromosome information.  Please check your internet connection.", e);
        }
    }

    @Override
    protected Chromosome noChromosomeValue() {
        // The same "None" name with a different label is used for the placeholder entry.
        return new Chromosome("None", "None");
    }

    protected Chromosome loadingChromosomeValue() {
        return new Chromosome("None", "Loading...");
    }

    @Override
    protected Options.OptionValue placeholderValue() {
        // While chromosomes load, the combo shows this "Loading..." entry instead of a real
        // chromosome.
        return loadingChromosomeValue();
    }

    private static class SingleChromosomeWrongLengthLabelPanel extends WrongLengthLabelPanel<Chromosome> {
        private final int length;

        SingleChromosomeWrongLengthLabelPanel(ChromosomeLengths allChromosomes) {
            super(allChromosomes);
            // Takes the length of whichever name the iterator returns first. If chromosomeLengths
            // has no names, next() throws NoSuchElementException.
            length = allChromosomes.lengthOf((String) allChromosomes.getChromosomeNames().iterator().next());
        }


        @Override
        protected boolean lengthIsOk(Chromosome selectedChromosome) {
            final int chromosomeLength = selectedChromosome.getLength();
            // A length of -1 means the length is unknown and is always accepted. For example,
            // 1,000 against a sequence of 1,000 passes, and 999 fails.
            return chromosomeLength == -1 || chromosomeLength == length;
        }

        @Override
        protected String getWrongLengthMessage(ChromosomeLengths allChromosomes, Chromosome selectedChromosome) {
            return "Chromosome " + selectedChromosome.getName() +
                    " was expected to have " + StringUtilities.commaFormat(selectedChromosome.getLength()) + " bp but " +
                    "sequence has " + StringUtilities.commaFormat(length) + " bp.  " +
                    "The annotations are unlikely to match the sequence.";
        }

    }

}
