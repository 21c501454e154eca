/*
 * Parses the gzipped Pfam-B file with the same loop shape as the Pfam-A parser, but each entry
 * carries only ID, AC and AU headers, then database references, then SQ. The map therefore only
 * ever holds those three keys, and the BM list and the reference list passed to matches and to the
 * document stay empty. Matching entries become PfamBDomainDocuments; entries that do not match
 * have their alignment skipped.
 */
package com.nordedex.plugins.pfam.localpfam;

import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.plugins.pfam.document.PfamAlignmentSequenceDocument;
import com.nordedex.plugins.pfam.document.PfamBAlignmentSequenceDocument;
import com.nordedex.plugins.pfam.document.PfamBDomainDocument;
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
 * Always reads "Pfam-B.gz" from the Pfam directory.
 */
public class PfamBFile extends PfamDomainFile {
    public PfamBFile() {
        super("Pfam-B.gz");
    }

    @Override
    public void retrieve(Query query, RetrieveCallback callback, com.nordedex.geneious.publicapi.documents.URN[] alreadyDownloaded, ProgressListener progressListener) throws IOException {
        List<URN> downloaded = Arrays.asList(alreadyDownloaded);
        AtomicReference<Long> startTime = new AtomicReference<Long>();
        InputStream is = openProgressStream(progressListener, callback, startTime);
        BufferedReader reader = new BufferedReader(new InputStreamReader(new GZIPInputStream(is)));
        if(!reader.ready())
            throw new IOException("Nothing in file");
        startTime.set(System.currentTimeMillis());
        while (reader.ready() && !progressListener.isCanceled()) {
            Map<String, String> keyValuePairs = new HashMap<String, String>();
            ArrayList<String> hmmBuildCommandLines = new ArrayList<String>();
            // Nothing is added to this list, so matches and PfamBDomainDocument always receive an
            // empty reference list.
            ArrayList<Reference> dbRefs = new ArrayList<Reference>();
            String line = reader.readLine();
            assert line.equals("# STOCKHOLM 1.0");
            Entry entry = readEntry(reader);
            assert entry.key.equals(PfamFields.identification.getCode());
            keyValuePairs.put(entry.key, entry.value);

            entry = readEntry(reader);
            assert entry.key.equals(PfamFields.accession.getCode());
            keyValuePairs.put(entry.key, entry.value);

            entry = readEntry(reader);
            assert entry.key.equals(PfamFields.author.getCode());
            keyValuePairs.put(entry.key, entry.value);

            // There is no literature reference block here: the entry after AU goes straight to the
            // database reference reader, which hands back the SQ entry through the Mutable.
            entry = readEntry(reader);
            Mutable<Entry> entryMutable = new Mutable<Entry>(entry);
            Map<String, String> databaseReferences = readDatabaseReferences(reader, entryMutable, query);
            entry = entryMutable.get();

            // Unlike Pfam-A there is no CC loop, so the entry left by readDatabaseReferences must
            // already be SQ.
            assert entry.key.equals(PfamFields.sequence.getCode());
            int size = Integer.parseInt(entry.value);
            String modelName = keyValuePairs.get(PfamFields.accession.getCode())+": "+keyValuePairs.get(PfamFields.identification.getCode());
            if(!matches(query, keyValuePairs, hmmBuildCommandLines, dbRefs, databaseReferences, null)) {
                skipAlignment(reader);
                continue;
            }
            List<AlignmentSequence> alignment = readAlignment(reader, size, modelName);

            String accession = keyValuePairs.get(PfamFields.accession.getCode());
            String identification = keyValuePairs.get(PfamFields.identification.getCode());
            // The map holds only ID, AC and AU, so definition and comments are always null here
            // and the domain is built without them.
            String definition = keyValuePairs.get(PfamFields.definition.getCode());
            String author = keyValuePairs.get(PfamFields.author.getCode());
            String comments = keyValuePairs.get(PfamFields.comment.getCode());
            if(comments != null) {
                StringBuilder sb = new StringBuilder();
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
            PluginDocument d = new PfamBDomainDocument(domain, alignment, dbRefs);
            // Entries already downloaded are skipped silently; any callback action other than
            // CONTINUE ends the loop.
            if(!downloaded.contains(d.getURN())) {
                if(RetrieveCallback.Action.CONTINUE != callback.add(d, null)) {
                    break;
                }
            }
        }
        reader.close();
    }

    /**
     * Makes Pfam-B alignment rows into Pfam-B sequence documents, where the Pfam-A files create
     * Pfam-A ones.
     */
    @Override
    public PfamAlignmentSequenceDocument createAlignmentSequenceDocument(String modelName, String trimmedLine, String cigarString, int start, int end) {
        return new PfamBAlignmentSequenceDocument(modelName, trimmedLine, cigarString, start, end);
    }
}
