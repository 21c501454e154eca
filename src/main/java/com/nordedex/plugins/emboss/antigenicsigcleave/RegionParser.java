package com.nordedex.plugins.emboss.antigenicsigcleave;

import com.nordedex.geneious.privateApi.emboss.EmbossApplicationRunner;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the regions of an EMBOSS report in motif format (as antigenic and sigcleave write it), e.g.
 * <pre>
 * (1) Score 12.729 length 13 at residues 57->69
 *  Sequence: ALLLCCLSPPLTA
 *  mature_peptide: AQEVKLLCSSLPPAMKLLVALLLAGCSA
 * </pre>
 * Lines of a region that start with one of the search terms are kept with the region.
 */
class RegionParser extends EmbossApplicationRunner.OutputListener {
    private static final Pattern REGION = Pattern.compile("^\\(\\d+\\) Score (\\S+) length \\d+ at residues (\\d+)->(\\d+)");

    /**
     * One region of the report.
     */
    static class Region {
        final SequenceAnnotationInterval interval;
        final double score;
        private final List<String> lines = new ArrayList<String>();

        Region(SequenceAnnotationInterval interval, double score) {
            this.interval = interval;
            this.score = score;
        }

        /**
         * @return the text after the prefix on the region's line starting with it, or null if there is none
         */
        String findMatureProtein(String prefix) {
            for (String line : lines) {
                if (line.startsWith(prefix)) {
                    return line.substring(prefix.length()).trim();
                }
            }
            return null;
        }
    }

    private final List<String> searchTerms;
    private final List<Region> regions = new ArrayList<Region>();
    private final StringBuilder error = new StringBuilder();

    /**
     * @param searchTerms starts of the lines to keep with each region
     */
    RegionParser(List<String> searchTerms) {
        this.searchTerms = searchTerms;
    }

    @Override
    public void stdoutWritten(String line) {
        Matcher matcher = REGION.matcher(line);
        if (matcher.find()) {
            SequenceAnnotationInterval interval = new SequenceAnnotationInterval(Integer.parseInt(matcher.group(2)), Integer.parseInt(matcher.group(3)));
            regions.add(new Region(interval, Double.parseDouble(matcher.group(1))));
            return;
        }
        if (regions.isEmpty()) {
            return;
        }
        String trimmed = line.trim();
        for (String term : searchTerms) {
            if (trimmed.startsWith(term)) {
                regions.get(regions.size() - 1).lines.add(trimmed);
            }
        }
    }

    @Override
    public void a(String line) {
        if (error.length() > 0) {
            error.append('\n');
        }
        error.append(line);
    }

    /**
     * @return the regions of the report, in the order written
     */
    List<Region> getRegions() {
        return regions;
    }

    /**
     * @return the warnings and errors the program wrote, one a line; empty if none
     */
    String getError() {
        return error.toString();
    }
}
