/*
 * Base for the places a genome's chromosome data can come from: subclasses open the streams, and
 * parseChromosomes turns tab-separated cytoband lines into Chromosome objects. Rows are grouped by
 * their first field, each row is added to its chromosome through addCytoBand, and the chromosomes
 * are returned sorted by name.
 */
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

import com.text.compare.StringComparator;

abstract class ChromosomeSource {

    /**
     * Used only to name the genome in parse error messages.
     */
    private String sourceName;

    public ChromosomeSource(String genomeName) {
        this.sourceName = genomeName;
    }

    abstract List<Chromosome> loadChromosomes(ProgressListener progressListener, String fileName) throws IOException;

    abstract InputStream openPropertyStream(ProgressListener progressListener) throws IOException;

    protected List<Chromosome> parseChromosomes(InputStream inputStream) throws IOException {
        // Maps each first field to one Chromosome, so rows of the same chromosome collect on a
        // single object.
        Map<String, Chromosome> chromosomeMap = new LinkedHashMap<String, Chromosome>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        String line = reader.readLine();
        while (line != null) {
            String[] fields = line.split("\t");
            // Blank lines and lines whose first field is empty or whitespace are skipped.
            if(fields.length != 0 && fields[0].trim().length() != 0) {
                Chromosome chromosome;
                if (chromosomeMap.get(fields[0]) != null) {
                    chromosome = chromosomeMap.get(fields[0]);
                } else {
                    chromosome = new Chromosome(fields[0], fields[0]);
                    chromosomeMap.put(fields[0], chromosome);
                }
                // At least three fields are required; "chr1\t0" fails here. The chromosome is
                // already in the map, but the exception stops the whole parse, so no partial list
                // is returned.
                if(fields.length < 3) {
                    throw new IOException("Could not add cytoBand \"" + line + "\" _ to chromosome " + chromosome.getName() + " in " + sourceName);
                }
                chromosome.addCytoBand(fields);
            }
            line = reader.readLine();
        }
        List<Chromosome> chromosomeList = new ArrayList<Chromosome>(chromosomeMap.values());
        // Final order comes from StringComparator on chromosome names, not from the order the rows
        // appeared in.
        Collections.sort(chromosomeList, new Comparator<Chromosome>() {
            public int compare(Chromosome chromosome1, Chromosome chromosome2) {
                return StringComparator.compareStrings(chromosome1.getName(), chromosome2.getName());
            }
        });
        return chromosomeList;
    }

}
