/*
 * Represents one selectable genome whose properties file is read from its source and then used to
 * load the chromosome list from the cytoband file it names. getChromosomes first warns when
 * setListedFile recorded an unexpected data file name. It then splits progress between reading the
 * properties and loading chromosomes. The parsed properties are kept in the instance after the
 * first successful read, so later calls reuse them without reopening the source stream.
 */
package com.nordedex.plugins.ucscAnnotation.genome;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.plugins.ucscAnnotation.options.Chromosome;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

public class Genome extends Options.OptionValue {
    private final GenomeSource source;
    /**
     * Set only when the genome list names a data file other than name plus the genome suffix; a
     * non-null value makes getChromosomes show a warning first.
     */
    private String listedFile = null;
    private GenomeProperties properties = null;

    public Genome(String name, String label, GenomeSource source) {
        super(name, label);
        this.source = source;
    }

    /**
     * Builds a value without a source, as used for the placeholder options; hasNoSource reports
     * these, and getChromosomes and getProperties must not be called on them because both
     * dereference source.
     */
    public Genome(String name, String label) {
        super(name, label);
        this.source = null;
    }

    public boolean hasNoSource() {
        return source == null;
    }

    public List<Chromosome> getChromosomes(ProgressListener progressListener) throws IOException {
        if(listedFile != null) {
            Dialogs.showMessageDialog(
                    "<html>" +
                    "<b>Data may be incorrect for this genome</b><br><br>" +
                    "Broad has listed the data file for this genome as " + listedFile + " which appears incorrect " +
                    "(expecting " + getName() + GenomeOptions.GENOME_SUFFIX + "). " +
                    "Geneious will download " + listedFile + ".",
                    "Unexpected Filename", null, Dialogs.DialogIcon.WARNING);
        }
        // Weights 0.9 and 0.1: the first subtask covers reading the properties, the second covers
        // loading the chromosomes.
        CompositeProgressListener propertiesListener = new CompositeProgressListener(progressListener, new double[]{0.9, 0.1});

        propertiesListener.beginSubtask();
        if (TestGeneious.isRunningTest()) {
            GeneralUtilities.println("before get properties for " + source.sourceName);
        }

        String cytobandFile = getProperties(propertiesListener).getCytobandFile();

        propertiesListener.beginSubtask();
        if(TestGeneious.isRunningTest()) {
            GeneralUtilities.println("cytobandFile=" + cytobandFile + " when cancelled=" + progressListener.isCanceled() + " for " + source.sourceName);
        }

        // When the properties name no cytoband file, an empty list is returned and the source is
        // not asked to load anything.
        return cytobandFile == null ? Collections.<Chromosome>emptyList() : source.loadChromosomes(propertiesListener, cytobandFile);
    }

    public GenomeProperties getProperties(ProgressListener progressListener) throws IOException {
        // The stream is opened only while no properties are cached; if parsing throws, properties
        // stays null and the next call tries again.
        if (properties == null) {
            if (TestGeneious.isRunningTest()) {
                GeneralUtilities.println("get properties for " + source.sourceName);
            }
            InputStream inputStream = source.openStream(progressListener);
            properties = new GenomeProperties(progressListener, inputStream);
        }
        return properties;
    }

    public void setListedFile(String fileName) {
        listedFile = fileName;
    }
}
