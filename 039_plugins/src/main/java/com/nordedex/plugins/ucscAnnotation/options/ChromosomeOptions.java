/*
 * Combo option listing the chromosomes of the genome currently chosen in a GenomeOptions, with
 * values fetched through the DownloadComboOptions download flow. A warning label compares the
 * selected chromosome's length with the length of the first sequence in the settings and is
 * refreshed whenever the selection changes.
 */
package com.nordedex.plugins.ucscAnnotation.options;

import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.ProgressInputStream;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.ucscAnnotation.AnnotationSettings;
import com.nordedex.plugins.ucscAnnotation.genome.GenomeOptions;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import jebl.util.ProgressListener;

import org.virion.jam.util.SimpleListener;

class ChromosomeOptions extends DownloadComboOptions {
    /**
     * Read at every download, so the fetched list belongs to whichever genome is selected at that
     * moment.
     */
    private GenomeOptions genomeOptions;
    private final WrongLengthLabelPanel lengthLabel;

    public ChromosomeOptions(GenomeOptions genomeOptions, AnnotationSettings annotationSettings) {
        super("chromosome", "Chromosome:");
        this.genomeOptions = genomeOptions;
        lengthLabel = new SingleChromosomeWrongLengthLabelPanel(annotationSettings);
        addCustomComponent(lengthLabel);

        // Listens to this option's own value. It is also fired once right away, because registered
        // listeners are only notified after the first load, so the label would otherwise stay out
        // of date for the initial None value.
        SimpleListener genomeChangeListener = new SimpleListener() {
            @Override
            public void objectChanged() {
                lengthLabel.showLabel(getValue());
            }
        };
        addListener(genomeChangeListener);
        genomeChangeListener.objectChanged();
    }

    @Override
    protected List<Chromosome> fetchValues(ProgressListener progress) throws DownloadException {
        try {
            return genomeOptions.getValue().getChromosomes(progress);
        } catch (IOException e) {
            e.printStackTrace();
            // An interrupted download gives an empty list, which makes downloadValues throw its No
            // Chromosomes exception; any other IOException becomes a DownloadException with a
            // connection hint.
            if(!(e instanceof ProgressInputStream.ProgressInterruptedIOException)) {
                throw new DownloadException("Could not download chromosome information.  Please check your internet connection.", e);
            } else {
                return Collections.emptyList();
            }
        }
    }

    /**
     * Reached from the superclass constructor through getDefaultOption before this class's fields
     * are set, so it must not use them.
     */
    protected Chromosome createNoneChromosome() {
        return new Chromosome("None", "None");
    }

    protected Chromosome createLoadingChromosome() {
        return new Chromosome("None", "Loading...");
    }

    @Override
    protected Options.OptionValue getLoadingOption() {
        return this.createLoadingChromosome();
    }

    @Override
    protected Options.OptionValue getDefaultOption() {
        return this.createNoneChromosome();
    }

    private static class SingleChromosomeWrongLengthLabelPanel extends WrongLengthLabelPanel<Chromosome> {
        private final int length;
        
        SingleChromosomeWrongLengthLabelPanel(AnnotationSettings annotationSettings) {
            super(annotationSettings);
            // Requires at least one sequence name, because next() on an empty collection throws
            // NoSuchElementException; the first name's length is the one every chromosome is
            // compared against.
            String sequenceName = annotationSettings.getSequenceNames().iterator().next();
             length = annotationSettings.getSequenceLength(sequenceName);
        }

        @Override
        protected boolean lengthIsOk(Chromosome value) {
            int documentLength = value.getLength();
            // A chromosome length of -1 counts as unknown and never triggers the warning. For
            // example, a 5,000 bp chromosome against a 4,990 bp sequence shows the message, but an
            // exact match does not.
            return (documentLength == -1) ? true : documentLength == length;
        }

        @Override
        protected String getWrongLengthMessage(AnnotationSettings annotationSettings, Chromosome sequenceDocument) {
            return "Chromosome "+sequenceDocument.getName()+" was expected to have "+ StringUtilities.commaFormat(sequenceDocument.getLength())+
                    " bp but sequence has "+StringUtilities.commaFormat(length)+
                    " bp.  The annotations are unlikely to match the sequence.";
        }
    }
}
