package com.nordedex.plugins.ucscAnnotation.genome;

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

import unnamed.StringOrdering;

/**
 * Represents a means to read chromosome information.
 */
abstract class ChromosomeReader {
    /**
     * Read the chromosome information
     *
     * @param progressListener listener for progress updates
     * @param chromosomeName   the name of the chromosome
     * @return the chromosome info
     * @throws IOException if reading fails
     */
    abstract List<Chromosome> readChromosomes(ProgressListener progressListener, String chromosomeName) throws IOException;

    /**
     * Open a stream to read the data
     * @param progressListener the progress during stream opening
     * @return a stream to read chromosome data
     * @throws IOException if an exception occurs opening the stream
     */
    abstract InputStream openStream(ProgressListener progressListener) throws IOException;

    /**
     * Parse the chromosome information
     *
     * @param inputStream a stream to read the data
     * @return a list of {@link Chromosome}s found in the stream
     * @throws IOException if an error occurs reading the stream
     */
    protected static List<Chromosome> parseChromosomes(InputStream inputStream) throws IOException {
        // The LinkedHashMap merges lines that share a first column into one Chromosome. The order
        // is later replaced by sorting.
        Map<String, Chromosome> chromosomeMap = new LinkedHashMap<String, Chromosome>();

        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        String line;

        while ((line = reader.readLine()) != null) {
            String[] split = line.split("\t");
            // Blank lines, and lines whose first field is whitespace only, are skipped.
            if (split.length == 0 || split[0].trim().length() == 0) {
                continue;
            }
            final Chromosome chromosome;
            if (chromosomeMap.get(split[0]) != null) {
                chromosome = chromosomeMap.get(split[0]);
            } else {
                chromosome = new Chromosome(split[0], split[0]);
                chromosomeMap.put(split[0], chromosome);
            }
            // Every field of every line for a name is passed on, including the name itself.
            chromosome.addFields(split);

        }
        List<Chromosome> list = new ArrayList<Chromosome>(chromosomeMap.values());
        // Sorted by StringOrdering on the name rather than by order in the file.
        Collections.sort(list, new Comparator<Chromosome>() {
            public int compare(Chromosome o1, Chromosome o2) {
                return StringOrdering.compare(o1.getName(), o2.getName());
            }
        });
        return list;
    }

}
