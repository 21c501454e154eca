/*
 * Base for the places a genome's data can come from. Subclasses open the properties stream and
 * load chromosomes from a named cytoband file, and both can reuse parseCytobands to turn
 * tab-separated cytoband lines into Chromosome objects sorted by name. sourceName labels test
 * logging and error messages.
 */
package com.nordedex.plugins.ucscAnnotation.genome;

import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.plugins.ucscAnnotation.options.Chromosome;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jebl.util.ProgressListener;

import unnamed.TextComparison;

abstract class GenomeSource {
    String sourceName;
    public GenomeSource(String sourceName) {
        this.sourceName = sourceName;
    }

    /**
     * Called by Genome only after the properties stream has named a non-null cytoband file.
     */
    abstract List<Chromosome> loadChromosomes(ProgressListener progressListener, String cytobandFile) throws IOException;
    /**
     * The returned stream is read fully by the GenomeProperties constructor.
     */
    abstract InputStream openStream(ProgressListener progressListener) throws IOException;

    protected List<Chromosome> parseCytobands(InputStream inputStream) throws IOException {
        // Groups lines by their first column, so all bands of one chromosome end up in a single
        // Chromosome.
        Map<String, Chromosome> chromosomeMap = new LinkedHashMap<String, Chromosome>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

        String line;
        while ((line = reader.readLine()) != null) {
            String[] columns = line.split("\t");
            // Blank lines and lines with an empty first column are skipped.
            if (columns.length == 0 || columns[0].trim().length() == 0) {
                continue;
            }

            Chromosome chromosome;
            if (chromosomeMap.get(columns[0]) != null) {
                chromosome = chromosomeMap.get(columns[0]);
            } else {
                chromosome = new Chromosome(columns[0], columns[0]);
                chromosomeMap.put(columns[0], chromosome);
            }
            // A line with fewer than three columns aborts the whole parse. Any chromosomes
            // collected so far are discarded with it.
            if (columns.length < 3) {
                throw new IOException("Could not add cytoBand \"" + line + "\" _ to chromosome " + chromosome.getName() + " in " + sourceName);
            } else {
                chromosome.addCytoband(columns);
            }
        }

        // The map keeps the order in which names were first seen, but the sort below replaces that
        // order with a name order.
        List<Chromosome> chromosomes = new ArrayList<Chromosome>(chromosomeMap.values());

        Collections.sort(chromosomes, new Comparator<Chromosome>() {
            public int compare(Chromosome c1, Chromosome c2) {
                return TextComparison.compare(c1.getName(), c2.getName());
            }
        });
        if(TestGeneious.isRunningTest()) {
            GeneralUtilities.println("list size=" + chromosomes.size() + ": " + chromosomes);
        }
        return chromosomes;
    }
}
