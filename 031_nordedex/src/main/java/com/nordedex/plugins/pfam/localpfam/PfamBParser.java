/*
 * Reads one Pfam-B entry from a Stockholm 1.0 stream and returns it as a Pfam-B domain document.
 * Its header holds only identifier, accession and author before the database references. It
 * follows the same path as the Pfam-A reader: header, then query match, then alignment. It passes
 * empty build-command and literature-reference lists to the match and overrides row creation so
 * alignment rows become Pfam-B sequence documents.
 */
package com.nordedex.plugins.pfam.localpfam;

import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.plugins.pfam.PfamDomain;
import com.nordedex.plugins.pfam.document.PfamAlignmentSequenceDocument;
import com.nordedex.plugins.pfam.document.PfamBAlignmentSequenceDocument;
import com.nordedex.plugins.pfam.document.PfamBDomainDocument;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Opens a Pfam-B file in Stockholm 1.0 format
 */
class PfamBParser extends SeedAlignmentRetriever {
    PfamBParser() {
        super("Pfam B", "Pfam-B.gz");
    }

    @Override
    protected PluginDocument parseDocument(BufferedReader reader, Query query) throws IOException {
        Map<String, String> data = new HashMap<String, String>();
        // Left empty because Pfam-B headers have no build-command lines, but matches still needs
        // the list.
        List<String> buildCommands = new ArrayList<String>();

        String line = reader.readLine();
        // As in the Pfam-A reader, these tag checks are asserts and only run when assertions are
        // enabled.
        assert line.equals("# STOCKHOLM 1.0");
        Line record = readRecord(reader);
        assert record.tag.equals(PfamFields.id.getCode());
        data.put(record.tag, record.value);

        record = readRecord(reader);
        assert record.tag.equals(PfamFields.accession.getCode());
        data.put(record.tag, record.value);

        record = readRecord(reader);
        assert record.tag.equals(PfamFields.author.getCode());
        data.put(record.tag, record.value);

        // Seeds the shared look-ahead with the record after the author line;
        // readDatabaseReferences leaves the first record it did not consume in the holder.
        AtomicReference<Line> holderRef = new AtomicReference<Line>(readRecord(reader));
        // Pfam-B files go straight from the author line to the database references
        Map<String, String[]> databaseReferences = readDatabaseReferences(reader, holderRef, query);

        record = holderRef.get();
        assert record.tag.equals(PfamFields.sequenceCount.getCode());
        // Integer.parseInt throws NumberFormatException for a non-integer count; the count tells
        // readAlignment how many rows to read.
        int numSequences = Integer.parseInt(record.value);

        String name = data.get(PfamFields.accession.getCode()) + ": " + data.get(PfamFields.id.getCode());
        // Pfam-B entries carry no literature references, so an empty list is used both for
        // matching and for the document.
        List<String> references = new ArrayList<String>();
        // Checked before reading the alignment so rejected entries are skipped via skipToEnd and
        // produce null.
        if(!matches(query, data, buildCommands, references, databaseReferences, null)) {
            skipToEnd(reader);
            return null;
        }

        List<PfamAlignmentSequenceDocument> sequences = readAlignment(reader, numSequences, name);

        String accession = data.get(PfamFields.accession.getCode());
        String id = data.get(PfamFields.id.getCode());
        // The map only ever holds identifier, accession and author here, so description and
        // annotation come back null.
        String description = data.get(PfamFields.definition.getCode());
        String authorsName = data.get(PfamFields.author.getCode());
        String annotation = data.get(PfamFields.comment.getCode());
        if(annotation != null) {
            StringBuilder commentBuilder = new StringBuilder();
            String[] words = annotation.split("\\s+");
            for (String word : words) {
                if(commentBuilder.length() != 0) {
                    commentBuilder.append(word.endsWith(".") ? "  " : " ");
                }
                commentBuilder.append(word);
            }
            annotation = commentBuilder.toString();
        }
        PfamDomain domain = new PfamDomain(accession, id, authorsName, description, annotation);
        return new PfamBDomainDocument(domain, sequences, references);
    }

    /**
     * Builds each alignment row as a PfamBAlignmentSequenceDocument, passing all five arguments
     * through unchanged.
     */
    @Override
    protected PfamAlignmentSequenceDocument createDocument(String name, String sequence, String alignment, int lowerBound, int upperBound) {
        return new PfamBAlignmentSequenceDocument(name, sequence, alignment, lowerBound, upperBound);
    }
}
