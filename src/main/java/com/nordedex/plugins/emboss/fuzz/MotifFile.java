/*
 * Holds motif patterns keyed by name and writes them as a pattern file for the fuzz program. Each
 * map entry becomes a ">" header line with the name and an optional mismatch tag, followed by a
 * line with the regex. Spaces in names are written as "&nbsp;", and getMotif turns them back into
 * spaces, so a name read back from annotation text finds its map key again.
 */
package com.nordedex.plugins.emboss.fuzz;

import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class MotifFile {
    static final String nbspEntity = "&nbsp;";
    /**
     * The map is kept by reference, so later changes to it show up in pattern files created
     * afterwards.
     */
    Map<String, MotifPattern> patterns;

    MotifFile(Map<String, MotifPattern> patterns) {
        this.patterns = patterns;
    }

    File createPatternFile() throws DocumentOperationException {
        // Each call writes a new temp file.
        File patternFile = FuzzUtilities.createTempFile("fuzzin", ".pat");
        writePatterns(patternFile, patterns);
        return patternFile;
    }

    static void writePatterns(File file, Map<String, MotifPattern> patterns) throws DocumentOperationException {
        FileWriter writer = null;
        try {
            writer = new FileWriter(file);
            for(final Map.Entry<String, MotifPattern> entry : patterns.entrySet()) {
                writeEntry(writer, entry);
            }
        } catch (IOException e) {
            throw new DocumentOperationException(e.getMessage(), e);
        } finally {
            FuzzUtilities.closeQuietly(writer);
        }
    }

    private static void writeEntry(Writer writer, Map.Entry<String, MotifPattern> entry) throws IOException {
        String name = entry.getKey();
        MotifPattern pattern = entry.getValue();
        // For example, the name "my motif" is written as ">my&nbsp;motif".
        writer.write(">" + name.replace(" ", nbspEntity));
        // A mismatch count of zero or below writes no tag, which means only exact matches.
        if(pattern.mismatches > 0) {
            writer.write(" <mismatch=" + pattern.mismatches + ">");
        }
        writer.write(lineSeparator + pattern.regex + lineSeparator);
    }

    private static String lineSeparator = System.getProperty("line.separator");

    public List<MotifPattern> getMotifs() {
        // Returns a new list, so callers cannot change the map through it. The order follows the
        // map's iteration order.
        return new ArrayList<MotifPattern>(patterns.values());
    }

    public MotifPattern getMotif(String annotationText) {
        // Returns null when no pattern has that name. For example, "my&nbsp;motif" looks up "my
        // motif".
        return patterns.get(annotationText.replace(nbspEntity, " "));
    }
}
