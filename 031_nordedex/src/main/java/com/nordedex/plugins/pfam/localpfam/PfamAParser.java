/*
 * Reads one Pfam-A entry from a Stockholm 1.0 stream and turns it into a seed or full domain
 * document. parseDocument reads header records in a fixed order, keeping single-valued tags in a
 * map and repeating tags in lists. It then hands a one-record look-ahead to the inherited
 * reference readers through a shared holder. The query is checked against the header before the
 * alignment is read, so entries it rejects never have their sequences built. Concrete subclasses
 * supply the seed flag and file name.
 */
package com.nordedex.plugins.pfam.localpfam;

import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.plugins.pfam.PfamDomain;
import com.nordedex.plugins.pfam.document.PfamAFullDomainDocument;
import com.nordedex.plugins.pfam.document.PfamASeedDomainDocument;
import com.nordedex.plugins.pfam.document.PfamAlignmentSequenceDocument;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Opens a Pfam-A file in Stockholm 1.0 format
 */
abstract class PfamAParser extends SeedAlignmentRetriever {
    /**
     * The flag only shapes the source label, for example true gives "Pfam-A (seed)"; the document
     * type is chosen later from the file name.
     */
    PfamAParser(boolean isSeedAlignment, String filename) {
        super("Pfam-A (" + (isSeedAlignment ? "seed" : "full") + ")", filename);
    }

    @Override
    protected PluginDocument parseDocument(BufferedReader reader, Query query) throws IOException {
        // Keyed by record tag code, so each tag keeps one value and a later put for the same tag
        // replaces the earlier one.
        Map<String, String> data = new HashMap<String, String>();

        String line = reader.readLine();
        // The header and every tag check below are Java asserts, so they only run when assertions
        // are enabled; otherwise the record is stored whatever its tag.
        assert line.equals("# STOCKHOLM 1.0");
        Line record = readRecord(reader);
        assert record.tag.equals(PfamFields.id.getCode());
        data.put(record.tag, record.value);

        record = readRecord(reader);
        assert record.tag.equals(PfamFields.accession.getCode());
        data.put(record.tag, record.value);

        record = readRecord(reader);
        assert record.tag.equals(PfamFields.definition.getCode());
        data.put(record.tag, record.value);

        // The previous-identifier record is optional: when present it is stored and the next
        // record is read, so the author check always sees the record after it.
        record = readRecord(reader);
        if(record.tag.equals(PfamFields.previousIdentifier.getCode())) {
            data.put(record.tag, record.value);
            record = readRecord(reader);
        }
        assert record.tag.equals(PfamFields.author.getCode());
        data.put(record.tag, record.value);

        record = readRecord(reader);
        assert record.tag.equals(PfamFields.seedSource.getCode());
        data.put(record.tag, record.value);

        record = readRecord(reader);
        assert record.tag.equals(PfamFields.gatheringThreshold.getCode());
        data.put(record.tag, record.value);

        record = readRecord(reader);
        assert record.tag.equals(PfamFields.trustedCutoff.getCode());
        data.put(record.tag, record.value);

        record = readRecord(reader);
        assert record.tag.equals(PfamFields.noiseCutoff.getCode());
        data.put(record.tag, record.value);

        record = readRecord(reader);
        assert record.tag.equals(PfamFields.type.getCode());
        data.put(record.tag, record.value);

        // Build-command lines may repeat, so they go into a list rather than the single-valued
        // map; the loop exits holding the first non-build record.
        List<String> buildCommands = new ArrayList<String>();
        record = readRecord(reader);
        while(record.tag.equals(PfamFields.hmmBuildCommands.getCode())) {
            buildCommands.add(record.value);
            record = readRecord(reader);
        }

        assert record.tag.equals(PfamFields.alignmentMethod.getCode());
        data.put(record.tag, record.value);

        record = readRecord(reader);
        // Each nested accession must be directly followed by its location record; with several
        // pairs, only the last pair survives in the map.
        while(record.tag.equals(PfamFields.nestedPfamAccession.getCode())) {
            data.put(record.tag, record.value);
            Line location = readRecord(reader);
            assert location.tag.equals(PfamFields.nestedLocation.getCode());
            data.put(location.tag, location.value);
            record = readRecord(reader);
        }

        // The current look-ahead record is shared through this holder, so each helper can start
        // from it and leave behind the first record it did not consume; references must be read
        // before database references for that chain to line up.
        AtomicReference<Line> holderRef = new AtomicReference<Line>(record);
        List<String> references = readReferences(reader, holderRef, query);
        Map<String, String[]> databaseReferences = readDatabaseReferences(reader, holderRef, query);

        record = holderRef.get();
        StringBuilder comment = new StringBuilder();
        // Consecutive comment lines are joined with single spaces, for example "Binds" and "DNA"
        // become "Binds DNA".
        while(record.tag.equals(PfamFields.comment.getCode())) {
            if(comment.length() > 0) {
                comment.append(" ");
            }
            comment.append(record.value);
            record = readRecord(reader);
        }
        // Stored only when at least one comment line was read, so the annotation below stays null
        // for entries without comments.
        if(comment.length() != 0) {
            data.put(PfamFields.comment.getCode(), comment.toString());
        }

        assert record.tag.equals(PfamFields.sequenceCount.getCode());
        // Integer.parseInt throws NumberFormatException if the count is not a plain integer; the
        // count tells readAlignment how many rows to read.
        int numSequences = Integer.parseInt(record.value);

        // For example accession "PF1" and id "abc" give the name "PF1: abc", which is passed to
        // every alignment row.
        String name = data.get(PfamFields.accession.getCode()) + ": " + data.get(PfamFields.id.getCode());
        // The match uses only header data, so a rejected entry has its remaining lines consumed by
        // skipToEnd and yields null instead of a document.
        if(!matches(query, data, buildCommands, references, databaseReferences, null)) {
            skipToEnd(reader);
            return null;
        }

        List<PfamAlignmentSequenceDocument> sequences = readAlignment(reader, numSequences, name);

        String accession = data.get(PfamFields.accession.getCode());
        String id = data.get(PfamFields.id.getCode());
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
        // For example a file named "Pfam-A.seed.gz" yields a seed document, while any other name
        // yields a full one.
        if(filename.endsWith(".seed.gz")) {
            return new PfamASeedDomainDocument(domain, sequences, references);
        }
        else {
            return new PfamAFullDomainDocument(domain, sequences, references);
        }
    }
}
