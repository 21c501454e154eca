/*
 * Prepares reference and read files for an external mapper. exportGff drives the host's GFF
 * exporter with fixed option values, and writeSequencesFasta writes sequence documents as FASTA
 * records to a new temporary file. sanitizeName and sanitizeGffIds keep sequence ids to a limited
 * character set: names are sanitized first, and a GFF written afterwards is rewritten so its ids
 * match them. The exporter is held in one static field shared by all callers.
 */
package com.nordedex.plugins.gff;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jebl.util.ProgressListener;
import jebl.util.SafePrintWriter;

public class GffFileUtilities {
    /**
     * Looked up once when the class loads; if the result is null then, exportGff retries the
     * lookup on each call until it succeeds.
     */
    private static DocumentFileExporter gffExporter = PluginUtilities.getDocumentFileExporter("gff");

    public static void exportGff(File outFile, AnnotatedPluginDocument[] docs, ProgressListener progressListener) throws IOException, DocumentOperationException {
        if(gffExporter == null) {
            gffExporter = PluginUtilities.getDocumentFileExporter("gff");
        }
        if(gffExporter == null) {
            throw new DocumentOperationException("<html>The 'GFF import/export' plugin seems to be disabled. " +
                    "Please enable it in <i>'Preferences' -> 'Plugins and Features' -> 'Customize Feature Set'</i></html>");
        }
        // The options come from the exporter for these same documents, so the two values below are
        // set on a fresh object each call and are found by their keys.
        Options options = gffExporter.getOptions(docs);
        if (options == null) throw new DocumentOperationException("The GFF exporter is not available (it gives no export options)");
        options.setStringValue("sequenceExport", "inFastaFile");
        options.setStringValue("strictness", "lax");
        gffExporter.export(outFile, docs, progressListener, options);
    }

    public static File writeSequencesFasta(File directory, List<AnnotatedPluginDocument> unmappedPluginDocuments) throws IOException, DocumentOperationException {
        // The file gets a unique name inside directory, so repeated calls do not overwrite earlier
        // files; deleting it is left to the caller.
        File sequencesFastaFile = Files.createTempFile(directory.toPath(), "sequences", ".fasta").toFile();
        try (SafePrintWriter writer = new SafePrintWriter(new FileWriter(sequencesFastaFile))) {
            for (AnnotatedPluginDocument annotatedPluginDocument : unmappedPluginDocuments) {
                final PluginDocument pluginDocument = annotatedPluginDocument.getDocument();

                // A list document is expanded into one record per nucleotide sequence, and a
                // single sequence document gives one record. Documents of any other type are
                // skipped.
                if (pluginDocument instanceof SequenceListDocument) {
                    final List<NucleotideSequenceDocument> nucleotideSequences = ((SequenceListDocument) pluginDocument).getNucleotideSequences();
                    nucleotideSequences.parallelStream().forEach(d -> writeFastaRecord(writer, d));
                } else if (pluginDocument instanceof SequenceDocument) {
                    writeFastaRecord(writer, (SequenceDocument) pluginDocument);
                }
            }
            writer.flush();
        }
        return sequencesFastaFile;
    }

    /**
     * Replaces any character that is not in the following list with `_`
     * 0-9A-Za-z!#$%&*+./:;=?@^_|~-
     */
    public static String sanitizeName(String name) {
        // Each disallowed character becomes one underscore, so the length is kept: "chr 1(a)"
        // becomes "chr_1_a_". Names that differ only in replaced characters, such as "a b" and
        // "a(b", both become "a_b".
        String invalidCharactersRegex = "[^0-9A-Za-z!#$%&*+./:;=?@^_|~-]";
        return name.replaceAll(invalidCharactersRegex, "_");
    }

    /**
     * Rewrites gff ids in :
     * - ##sequence-region
     * - <id>     <property>
     *
     * @param gffFile             the generated gff
     * @param sanitizedToOriginal mapping from sanitized ids to original ids
     */
    public static void sanitizeGffIds(File gffFile, Map<String, String> sanitizedToOriginal) throws IOException {
        // Build reverse map: original → sanitized
        Map<String, String> originalToSanitized = new HashMap<>();
        // Reversing the map lets each id read from the file be looked up directly; if two
        // sanitized names share one original, the entry visited last wins.
        sanitizedToOriginal.forEach((sanitized, original) -> originalToSanitized.put(original, sanitized));
        // The rewrite goes to a separate temporary file, so the GFF is not read and written at
        // once, and only a complete rewrite replaces it.
        File file = FileUtilities.createTempFile("gff-sanitized", ".gff", false);
        try {
            try (BufferedReader reader = new BufferedReader(new FileReader(gffFile));
                 SafePrintWriter writer = new SafePrintWriter(new FileWriter(file))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // Only the text between the first and second tab is swapped. With "chr 1"
                    // mapped to "chr_1", the fields ##sequence-region, chr 1, 1, 500 come out as
                    // ##sequence-region, chr_1, 1, 500. A header with fewer than two tabs, for
                    // instance one separated by spaces, is copied unchanged.
                    if (line.startsWith("##sequence-region")) {
                        int firstTabIdx = line.indexOf('\t');
                        int secondTabIdx = firstTabIdx >= 0 ? line.indexOf('\t', firstTabIdx + 1) : -1;
                        if (firstTabIdx < 0 || secondTabIdx < 0) {
                            writer.println(line);
                        } else {
                            String originalId = line.substring(firstTabIdx + 1, secondTabIdx);
                            // Sanitize the region ID
                            String id = originalToSanitized.getOrDefault(originalId, originalId);
                            String rewritten = line.substring(0, firstTabIdx + 1) + id + line.substring(secondTabIdx);
                            writer.println(rewritten);
                        }
                    } else if (line.startsWith("#") || line.isBlank()) {
                        writer.println(line);
                    } else {
                        // A feature line's id is its first column. Ids missing from the map, and
                        // lines without any tab, are written unchanged.
                        int idx = line.indexOf('\t');
                        if (idx >= 0) {
                            String originalId = line.substring(0, idx);
                            // Sanitize the first column
                            String id = originalToSanitized.getOrDefault(originalId, originalId);
                            writer.println(id + line.substring(idx));
                        } else {
                            writer.println(line);
                        }
                    }
                }
            }
            // The original is replaced only after both streams are closed, so a failed read or
            // write leaves the input GFF as it was.
            Files.move(file.toPath(), gffFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            // On an IO failure the partial temporary file is removed and the same exception is
            // rethrown.
            file.delete();
            throw e;
        }
    }

    /**
     * Called from a lambda in writeSequencesFasta, where a checked exception cannot be thrown, so
     * an IOException is rewrapped as unchecked.
     */
    private static void writeFastaRecord(SafePrintWriter writer, SequenceDocument doc) {
        try {
            final String description = doc.getDescription();
            // The description is appended after a space only when it is non-blank. Name "r1" with
            // description "lane 2" gives ">r1 lane 2"; with an empty description it gives just
            // ">r1".
            String id = ">" + doc.getName() + (description == null || description.trim().isEmpty() ? "" : " " + description);
            // The header and the whole sequence go out in one println, so each sequence occupies a
            // single unwrapped line.
            writer.println(id + System.lineSeparator() + doc.getSequenceString());
        } catch (IOException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }
}
