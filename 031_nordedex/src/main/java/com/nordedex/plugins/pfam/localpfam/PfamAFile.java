/*
 * Parses a gzipped Stockholm-format Pfam-A file one entry at a time, turning each matching entry
 * into a seed or full domain document for the callback. Header tags are read through readEntry in
 * a fixed order, with optional and repeated tags handled in place. References and database
 * references are read by inherited helpers, which share the current entry through a Mutable.
 * Entries rejected by matches have their alignment skipped. The loop runs while the reader reports
 * ready and the listener is not cancelled, and it stops early when the callback returns anything
 * other than CONTINUE.
 */
package com.nordedex.plugins.pfam.localpfam;

import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.plugins.pfam.document.PfamAFullDomainDocument;
import com.nordedex.plugins.pfam.document.PfamASeedDomainDocument;
import com.nordedex.plugins.pfam.document.PfamDomainDocument;
import com.nordedex.utilities.Mutable;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.GZIPInputStream;

import jebl.util.ProgressListener;

/**
 * Abstract because subclasses must supply createAlignmentSequenceDocument; PfamFiles registers two
 * anonymous subclasses, and fileName alone decides between seed and full documents.
 */
public abstract class PfamAFile extends PfamDomainFile {
    public PfamAFile(String fileName) {
        super(fileName);
    }

    @Override
    public void retrieve(Query query, RetrieveCallback callback, com.nordedex.geneious.publicapi.documents.URN[] alreadyDownloaded, ProgressListener progressListener) throws IOException {
        // Wrapped as a list so each new document's URN can be checked with contains.
        List<com.nordedex.geneious.publicapi.documents.URN> urns = Arrays.asList(alreadyDownloaded);
        // Stays null while the stream is opened, so openProgressStream reports progress but no
        // time estimate until parsing begins.
        AtomicReference<Long> startTime = new AtomicReference<Long>();
        InputStream is = openProgressStream(progressListener, callback, startTime);
        BufferedReader reader = new BufferedReader(new InputStreamReader(new GZIPInputStream(is)));
        // An empty stream is treated as an error, so canRetrieve reports such a file as unusable.
        if(!reader.ready())
            throw new IOException("Nothing in file");
        startTime.set(System.currentTimeMillis());
        while (reader.ready() && !progressListener.isCanceled()) {
            Map<String, String> keyValuePairs = new HashMap<String, String>();
            List<String> hmmBuildCommandLines = new ArrayList<String>();
            String line = reader.readLine();
            // These asserts only run with assertions enabled; without them a tag out of the
            // expected order is stored under its own key and parsing carries on.
            assert line.equals("# STOCKHOLM 1.0");
            Entry entry = readEntry(reader);
            assert entry.key.equals(PfamFields.identification.getCode());
            keyValuePairs.put(entry.key, entry.value);

            entry = readEntry(reader);
            assert entry.key.equals(PfamFields.accession.getCode());
            keyValuePairs.put(entry.key, entry.value);

            entry = readEntry(reader);
            assert entry.key.equals(PfamFields.definition.getCode());
            keyValuePairs.put(entry.key, entry.value);


            // PI is optional: when it is absent, the entry just read is kept and checked as AU
            // below, so no line is lost.
            entry = readEntry(reader);
            if(entry.key.equals(PfamFields.previousIdentifier.getCode())) {
                keyValuePairs.put(entry.key, entry.value);
                entry = readEntry(reader);
            }

            assert entry.key.equals(PfamFields.author.getCode());
            keyValuePairs.put(entry.key, entry.value);

            entry = readEntry(reader);
            assert entry.key.equals(PfamFields.seedSource.getCode());
            keyValuePairs.put(entry.key, entry.value);

            entry = readEntry(reader);
            assert entry.key.equals(PfamFields.gatheringThreshold.getCode());
            keyValuePairs.put(entry.key, entry.value);

            entry = readEntry(reader);
            assert entry.key.equals(PfamFields.trustedCutoff.getCode());
            keyValuePairs.put(entry.key, entry.value);

            entry = readEntry(reader);
            assert entry.key.equals(PfamFields.noiseCutoff.getCode());
            keyValuePairs.put(entry.key, entry.value);


            entry = readEntry(reader);
            assert entry.key.equals(PfamFields.type.getCode());
            keyValuePairs.put(entry.key, entry.value);

            // BM may repeat, so its values go into a list instead of the map, where later lines
            // would overwrite earlier ones.
            entry = readEntry(reader);
            while(entry.key.equals(PfamFields.hmmBuildCommandLines.getCode())) {
                hmmBuildCommandLines.add(entry.value);
                entry = readEntry(reader);
            }

            assert entry.key.equals(PfamFields.alignmentMethod.getCode());
            keyValuePairs.put(entry.key, entry.value);

            entry = readEntry(reader);
            // NE is followed by its NL. Because put overwrites, the map keeps only the last nested
            // pair when there are several.
            while(entry.key.equals(PfamFields.nestedPfamAccession.getCode())) {
                keyValuePairs.put(entry.key, entry.value);

                entry = readEntry(reader);
                assert entry.key.equals(PfamFields.nestedLocation.getCode());
                keyValuePairs.put(entry.key, entry.value);
                entry = readEntry(reader);
            }

            // The helpers consume lines and leave the first entry they did not use in the Mutable,
            // which the CC loop below continues from.
            Mutable<Entry> entryMutable = new Mutable<Entry>(entry);
            List<Reference> references = readReferences(reader, entryMutable, query);
            Map<String, String> databaseReferences = readDatabaseReferences(reader, entryMutable, query);
            entry = entryMutable.get();

            StringBuilder comment = new StringBuilder();
            // Multi-line CC text is joined with single spaces into one map value.
            while(entry.key.equals(PfamFields.comment.getCode())) {
                if(comment.length() > 0) {
                    comment.append(" ");
                }
                comment.append(entry.value);
                entry = readEntry(reader);
            }

            if(comment.length() != 0) {
                keyValuePairs.put(PfamFields.comment.getCode(), comment.toString());
            }

            assert entry.key.equals(PfamFields.sequence.getCode());
            // The SQ value is the sequence count that readAlignment uses; a non-numeric value
            // throws NumberFormatException.
            int size = Integer.parseInt(entry.value);
            String modelName = keyValuePairs.get(PfamFields.accession.getCode())+": "+keyValuePairs.get(PfamFields.identification.getCode());
            // Filtering happens before the alignment is read, so entries that do not match only
            // cost a skip over their rows.
            if(!matches(query, keyValuePairs, hmmBuildCommandLines, references, databaseReferences, null)) {
                skipAlignment(reader);
                continue;
            }

            List<AlignmentSequence> alignment = readAlignment(reader, size, modelName);

            String accession = keyValuePairs.get(PfamFields.accession.getCode());
            String identification = keyValuePairs.get(PfamFields.identification.getCode());
            String definition = keyValuePairs.get(PfamFields.definition.getCode());
            String author = keyValuePairs.get(PfamFields.author.getCode());
            String comments = keyValuePairs.get(PfamFields.comment.getCode());
            if(comments != null) {
                StringBuilder sb = new StringBuilder();
                // Splitting on whitespace collapses runs of spaces. Before a word ending in "."
                // two spaces are added, so "Binds ATP. Found" becomes "Binds  ATP. Found".
                for(String s : comments.split("\\s+")) {
                    //Work out the correct number of spaces to have after the period (two after periods, one for spaces in the middle of lines)
                    if(sb.length() != 0) {
                        sb.append(s.endsWith(".") ? "  " : " ");
                    }
                    sb.append(s);
                }
                comments = sb.toString();
            }
            com.nordedex.plugins.pfam.PfamDomain domain = new com.nordedex.plugins.pfam.PfamDomain(accession,
                    identification, author, definition, comments);
            PfamDomainDocument document;
            // Seed documents come only from names ending ".seed.gz"; every other name, such as
            // "Pfam-A.full.gz", gives a full document.
            if(fileName.endsWith(".seed.gz")) {
                document = new PfamASeedDomainDocument(domain, alignment, references);
            }
            else {
                document = new PfamAFullDomainDocument(domain, alignment, references);
            }

            // Documents the caller already has are not added again, but parsing continues past
            // them.
            if(!urns.contains(document.getURN())) {
                if(RetrieveCallback.Action.CONTINUE != callback.add(document, null)) {
                    break;
                }
            }
        }
        reader.close();
    }

}
