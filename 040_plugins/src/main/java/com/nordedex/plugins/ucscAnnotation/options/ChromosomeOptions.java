/*
 * Offers the chromosomes of the genome chosen in a GenomeOptions as a combo box filled by a
 * download. It also shows a warning label when the chosen chromosome's known length differs from
 * the length of the document's first sequence. The base class runs fetchValues on a download
 * thread and fills the combo box. Each later selection change reaches the length panel through the
 * listener registered in the constructor.
 */
package com.nordedex.plugins.ucscAnnotation.options;

import com.nordedex.geneious.publicapi.utilities.ProgressInputStream;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.ucscAnnotation.AnnotationConfig;
import com.nordedex.plugins.ucscAnnotation.genome.Genome;
import com.nordedex.plugins.ucscAnnotation.genome.GenomeOptions;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import jebl.util.ProgressListener;

import org.virion.jam.util.SimpleListener;

class ChromosomeOptions extends DownloadComboOptions {

    /**
     * Read on every download, so the chromosome list follows whatever genome is selected at that
     * moment.
     */
    private GenomeOptions genomeOptions;
    private final WrongLengthLabelPanel lengthPanel;

    public ChromosomeOptions(GenomeOptions genomeOptions, final AnnotationConfig annotationConfig) {
        super("chromosome", "Chromosome:");
        this.genomeOptions = genomeOptions;

        lengthPanel = new SingleChromosomeWrongLengthLabelPanel(annotationConfig);
        addCustomComponent(lengthPanel);

        SimpleListener chromosomeListener = new SimpleListener() {
            public void objectChanged() {
                lengthPanel.showLabel(getValue());
            }
        };

        addListener(chromosomeListener);
        // Run once by hand so the label matches the initial None value before any selection change
        // happens.
        chromosomeListener.objectChanged();
    }

    @Override
    protected List<Chromosome> fetchValues(ProgressListener listener) throws DownloadException {
        try {
            Genome genome = genomeOptions.getValue();
            return genome.getChromosomes(listener);
        } catch (IOException e) {
            // An interrupted progress stream means the download was cancelled, so it is not
            // treated as an error.
            if(e instanceof ProgressInputStream.ProgressInterruptedIOException) {
                return Collections.emptyList();
            }
            throw new DownloadException("Could not download chromosome information.  Please check your internet connection.", e);
        }
    }

    protected Chromosome createNoneChromosome() {
        return new Chromosome("None", "None");
    }

    /**
     * Shares the name None with createNoneChromosome, so isNone is true for both; only the shown
     * label differs.
     */
    protected Chromosome createLoadingChromosome(){
        return new Chromosome("None", "Loading...");
    }

    @Override
    protected OptionValue loadingValue() {
        return createLoadingChromosome();
    }

    @Override
    protected OptionValue noneValue() {
        return createNoneChromosome();
    }

    private static class SingleChromosomeWrongLengthLabelPanel extends WrongLengthLabelPanel<Chromosome> {

        /**
         * Length of the first name returned by getSequenceNames; the check compares against that
         * one sequence only.
         */
        private final int length;

        SingleChromosomeWrongLengthLabelPanel(AnnotationConfig annotationConfig) {
            super(annotationConfig);
            String sequenceName = annotationConfig.getSequenceNames().iterator().next();
            length = annotationConfig.getSequenceLength(sequenceName);
        }

        @Override
        protected boolean lengthIsOk(Chromosome chromosome) {
            int chromosomeLength = chromosome.getLength();
            // -1 is the Chromosome default before any region is added, meaning unknown, so it
            // never triggers the warning; e.g. a 1,000 bp chromosome against a 1,000 bp sequence
            // is ok, while 1,200 against 1,000 shows the message.
            return chromosomeLength == -1 || chromosomeLength == length;
        }

        @Override
        protected String getWrongLengthMessage( AnnotationConfig annotationConfig, Chromosome chromosome) {
            int chromosomeLength = chromosome.getLength();
            return "Chromosome " + chromosome.getName() + " was expected to have "+ StringUtilities.commaFormat(chromosomeLength) +" bp but"+
                                  " sequence has " + StringUtilities.commaFormat(length) +" bp.  The annotations are unlikely to match the sequence.";

        }
    }
}
