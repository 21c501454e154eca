/*
 * Reads the gzipped swisspfam file line by line and turns matching protein entries into
 * PfamSequenceDocument results passed to a RetrieveCallback. retrieve picks a path by query type:
 * a sequence query selects entries by name or versionless UniProt accession, a domain-architecture
 * query selects entries whose ordered domain list fits per-position sets of Pfam accessions, and
 * any other query walks the whole file. Each entry is a header line followed by one line per
 * domain family, ending at a blank line or end of file; readEntry and the inline loop in
 * retrieveSequences parse it the same way. Sequence text, name, description and annotations come
 * from the query's own documents or from the EMBL_UniProt database service. All three paths skip
 * the file's first line, and a result whose URN is in alreadyRetrieved is not passed to the
 * callback.
 */
package com.nordedex.plugins.pfam.localpfam;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DocumentRetrieverException;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.Condition;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.plugins.pfam.PfamDomainEntry;
import com.nordedex.plugins.pfam.document.PfamClanDocument;
import com.nordedex.plugins.pfam.document.PfamSequenceDocument;
import com.nordedex.plugins.pfam.pfamservices.swisspfam.DomainArchitectureQuery;
import com.nordedex.plugins.pfam.pfamservices.swisspfam.PfamSequenceQuery;
import com.nordedex.plugins.pfam.utilities.OperationQuery;
import com.nordedex.plugins.pfam.utilities.PfamRetrieval;
import com.nordedex.plugins.pfam.utilities.StoringCallback;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.GZIPInputStream;

import jebl.util.ProgressListener;

public class SwisspfamFile extends PfamFile {
    public SwisspfamFile() {
        super("swisspfam.gz");
    }

    @Override
    public void retrieve(Query query, RetrieveCallback callback, URN[] alreadyRetrieved,
                         ProgressListener progressListener) throws IOException, DocumentRetrieverException {


        if(query instanceof PfamSequenceQuery) {
            retrieveSequences((PfamSequenceQuery)query, callback, alreadyRetrieved, progressListener);
        } else if (query instanceof DomainArchitectureQuery) {
            retrieveArchitectures((DomainArchitectureQuery)query, callback, alreadyRetrieved, progressListener);
        } else {
            retrieveAll(callback, progressListener);
        }
    }

    /**
     * Walks entries until the reader reports no more buffered input or readEntry returns null for
     * a whitespace-only header. Cancellation closes the reader and throws
     * IOException("Interrupted").
     */
    private void retrieveAll(RetrieveCallback callback, ProgressListener progressListener) throws IOException, DocumentRetrieverException {

        AtomicReference<Long> startedStreaming = new AtomicReference<Long>();
        InputStream in = openProgressStream(progressListener, callback, startedStreaming);
        BufferedReader r = new BufferedReader(new InputStreamReader(new GZIPInputStream(in)));

        // ready() being false right after opening means no decompressed data is available, and the
        // method fails instead of returning nothing.
        if(!r.ready()) {
            throw new IOException("Nothing in file");
        }

        // The start time is stored only after that check, into the reference already handed to
        // openProgressStream.
        startedStreaming.set(System.currentTimeMillis());

        //header
        r.readLine();

        while(r.ready()) {
            SwisspfamEntry entry = readEntry(r);
            if(entry == null) {
                return;
            } else if(progressListener.isCanceled()) {
                r.close();
                throw new IOException("Interrupted");
            }
        }

        r.close();
    }

    /**
     * Stops once the count of matched entries reaches the number of query keys, so a full pass
     * over the file happens only when some key is absent from it.
     */
    private void retrieveSequences(PfamSequenceQuery query, RetrieveCallback callback, URN[] alreadyRetrieved, ProgressListener progressListener) throws IOException, DocumentRetrieverException {
        // A list view of the array lets contains test each new URN; alreadyRetrieved must not be
        // null.
        List alreadyRetrievedList = Arrays.asList(alreadyRetrieved);
        AtomicReference<Long> startedStreaming = new AtomicReference<Long>();
        InputStream in = openProgressStream(progressListener, callback, startedStreaming);
        BufferedReader r = new BufferedReader(new InputStreamReader(new GZIPInputStream(in)));
        if(!r.ready()) {
            throw new IOException("Nothing in file");
        }
        startedStreaming.set(System.currentTimeMillis());

        //header
        r.readLine();

        Map<String, AminoAcidSequenceDocument> uniProtQueries = query.getValues();

        int count = 0;
        outer:
        while(r.ready()) {
            // Cancellation ends the loop quietly and the reader is still closed below, unlike
            // retrieveAll, which throws.
            if(progressListener.isCanceled()) {
                break;
            }
            List<PfamDomainEntry> domains = new ArrayList<PfamDomainEntry>();
            String line = r.readLine();
            String[] split = line.split("\\s+");
            // A whitespace-only line splits to an empty array and ends the scan.
            if(split.length == 0) {
                break;
            }
            // The third token is taken as the UniProt accession, possibly with a version suffix.
            String uniprotaccStr = split[2];
            boolean skip;
            // With the NAME field the first token minus its first character is looked up;
            // otherwise the accession without its version, so "ABC123.2" is looked up as "ABC123".
            if(query.getField() == PfamSequenceQuery.Field.NAME) {
                skip = !query.getValues().keySet().contains(split[0].substring(1));
            } else {
                skip = !query.getValues().keySet().contains(stripVersion(uniprotaccStr));
            }
            if(skip) {
                // Skipping consumes lines up to and including the blank separator or end of file,
                // so the next pass starts on the following entry's header.
                while((line=r.readLine()) != null && !line.equals("")) {
                    ;
                }
                continue;
            }
            // Parsing starts on the line after the header; the do-while needs at least one domain
            // line per entry.
            split = r.readLine().split("\\s+");

            do {
                String species = split[0];
                int i = 2;
                // Tokens from index 2 on are scanned for the first one starting with "P", taken as
                // the Pfam accession; i ends up just past it.
                while(!(split[i]).startsWith("P")) {
                    i++;
                }
                String pfamAccession = split[i++];
                // The count of trailing span tokens comes from where the accession sat: with it at
                // index 5, i becomes 6, so 2 spans are read, and for a 9-token line they are
                // tokens 7 and 8.
                int tokensLeftInDomainAccessionSpans = i - 4;
                int spanIndex = split.length - tokensLeftInDomainAccessionSpans;
                for(int j=spanIndex; j<split.length; j++) {
                    String span = split[j];
                    int dashIndex = span.indexOf("-");
                    // Each span is "start-end" split at its first dash, so "10-50" gives 10 and
                    // 50; a span with no dash makes substring throw.
                    int rangeStart = Integer.valueOf(span.substring(0, dashIndex));
                    int rangeEnd = Integer.valueOf(span.substring(dashIndex+1));
                    domains.add(new PfamDomainEntry(rangeStart, rangeEnd, pfamAccession, species));
                }

                line = r.readLine();
                if(line == null) {
                    split = new String[0];
                } else {
                    split = line.split("\\s+");
                }
            } while(split.length > 0 && !(split.length == 1 && split[0].length() == 0));

            // The query's own document is preferred; without one, the first document from a
            // BEGINS_WITH accession search on EMBL_UniProt supplies the sequence data.
            AminoAcidSequenceDocument doc = uniProtQueries.get(stripVersion(uniprotaccStr));
            if(doc == null) {
                DatabaseService uniProt = (DatabaseService)PluginUtilities.getGeneiousService("EMBL_UniProt");
                StoringCallback storingCallback = new StoringCallback();
                Query uniProtQuery = new OperationQuery(new Object[]{stripVersion(uniprotaccStr)}, DocumentField.createStringField("AccessionNumber", "Accession number", "acc"), Condition.BEGINS_WITH);
                uniProt.retrieve(uniProtQuery, storingCallback, alreadyRetrieved);
                doc = (AminoAcidSequenceDocument)((AnnotatedPluginDocument)storingCallback.getDocuments().get(0)).getDocument();
            }
            PfamSequenceDocument pfamDoc = new PfamSequenceDocument(doc.getSequenceString(), uniprotaccStr, doc.getName(), doc.getDescription(), doc.getSequenceAnnotations(), domains);
            // Documents the caller already holds are not re-added but still count toward the
            // stopping total below.
            if(!alreadyRetrievedList.contains(pfamDoc.getURN())) {
                // Any callback answer other than CONTINUE stops the scan.
                if(RetrieveCallback.Action.CONTINUE != callback.add(pfamDoc, null)) {
                    break;
                }
            }
            count++;
            if(count == query.getValues().size()) {
                break outer;
            }
        }

        r.close();
    }

    /**
     * Passes on every entry whose domain list matches the query accessions, either exactly or as a
     * contiguous run; there is no early stop, so it reads to the end of the file unless cancelled
     * or refused by the callback.
     */
    private void retrieveArchitectures(DomainArchitectureQuery query, RetrieveCallback callback, URN[] alreadyRetrieved, ProgressListener progressListener) throws IOException, DocumentRetrieverException {
        //have to expand out clans before we do anything else


        List alreadyRetrievedList = Arrays.asList(alreadyRetrieved);



        // One set per query position: a clan accession (prefix "CL") becomes the versionless
        // accessions of its member domains, read through a PfamRetrieval over Pfam-C.gz, so any
        // member matches that position; other accessions become a one-element set.
        List<Set<String>> accessionSets = new ArrayList<Set<String>>();
        for(String accession : (List<String>)query.getAccessions()) {
            Set<String> set = new HashSet<String>();
            if(accession.startsWith("CL")) {
                PfamRetrieval pfamRetrieval = new PfamRetrieval(new Object[] { accession }, PfamFields.accession, Condition.BEGINS_WITH, "Pfam-C.gz", ProgressListener.EMPTY);
                // The first reference is taken as the clan; if the clan is not found the list is
                // empty and get(0) throws.
                AnnotatedPluginDocument clanAnnotated = (AnnotatedPluginDocument)pfamRetrieval.getReferences().get(0);
                PfamClanDocument clanDoc = (PfamClanDocument)clanAnnotated.getDocument();
                List<String> domains = clanDoc.getDomains();
                for(String domain : domains) {
                    set.add(stripVersion(domain));
                }
            } else {
                set.add(stripVersion(accession));
            }
            
            accessionSets.add(set);
        }



        AtomicReference<Long> startedStreaming = new AtomicReference<Long>();
        InputStream in = openProgressStream(progressListener, callback, startedStreaming);

        BufferedReader r = new BufferedReader(new InputStreamReader(new GZIPInputStream(in)));
        if(!r.ready()) {
            throw new IOException("Nothing in file");
        }
        startedStreaming.set(System.currentTimeMillis());
        
        //header
        r.readLine();

        while(r.ready()) {
            // Cancellation closes the reader and returns without error.
            if(progressListener.isCanceled()) {
                r.close();
                return;
            }
            
            SwisspfamEntry entry = readEntry(r);
            if(entry == null) {
                return;
            } else if(!matchesArchitecture(entry, accessionSets, query.isExact())) {
                continue;
            }

            // Each matching entry triggers its own UniProt search, whose first document supplies
            // sequence, name, description and annotations.
            DatabaseService uniprot = (DatabaseService)PluginUtilities.getGeneiousService("EMBL_UniProt");
            StoringCallback uniprotCallback = new StoringCallback();
            Query uniProtQuery = new OperationQuery(new Object[]{stripVersion(entry.accession)}, DocumentField.createStringField("AccessionNumber", "Accession number", "acc"), Condition.BEGINS_WITH);
            uniprot.retrieve(uniProtQuery, uniprotCallback, alreadyRetrieved);
            AminoAcidSequenceDocument uniProtDocument = (AminoAcidSequenceDocument)(((AnnotatedPluginDocument)uniprotCallback.getDocuments().get(0)).getDocument());
            // The result keeps the versioned accession from the file, while the UniProt lookup
            // used the versionless one.
            PfamSequenceDocument pfamDoc = new PfamSequenceDocument(uniProtDocument.getSequenceString(), entry.accession, uniProtDocument.getName(), uniProtDocument.getDescription(), uniProtDocument.getSequenceAnnotations(), entry.domains);
            if(!alreadyRetrievedList.contains(pfamDoc.getURN())) {
                if(RetrieveCallback.Action.CONTINUE != callback.add(pfamDoc, null)) {
                    r.close();
                    return;
                }
            }
        }

        r.close();
    }

    /**
     * Cuts at the first dot, so "PF00069.25" becomes "PF00069"; a string without a dot is returned
     * unchanged, and null is not accepted.
     */
    private String stripVersion(String s) {
        int versionIndex = s.indexOf(".");
        if(versionIndex != -1) {
            s = s.substring(0, versionIndex);
        }
        return s;
    }

    /**
     * Compares the entry's sorted domain list with the per-position accession sets, stripping each
     * domain's version first to match how the sets were built.
     */
    private boolean matchesArchitecture(SwisspfamEntry entry, List accessionSets, boolean exactMatch) {

        if(exactMatch) {
            List<PfamDomainEntry> domains = entry.domains;

            // Exact mode needs equal lengths and a match at every index.
            if(domains.size() != accessionSets.size()) {
                return false;
            }

            for(int i=0; i<domains.size(); i++) {
                Set<String> accessionSet = (Set<String>)accessionSets.get(i);
                String queryDomainAccession = stripVersion(domains.get(i).getPfamAccession());
                if(!accessionSet.contains(queryDomainAccession)) {
                    return false;
                }
            }

            return true;
        }

        List<PfamDomainEntry> domains = entry.domains;

        // Subsequence mode slides a window of accessionSets.size() domains over the list: for
        // domains A,B,C and sets {B},{C}, start 0 fails and start 1 matches. More sets than
        // domains means the loop never runs and the result is false; an empty set list matches at
        // start 0.
        outerLoop:
        for(int startIndex=0; startIndex<=domains.size()-accessionSets.size(); startIndex++) {
            int innerIndex=0;
            while(innerIndex < accessionSets.size()) {
                Set<String> accessionSet = (Set<String>)accessionSets.get(innerIndex);
                String currentDomainAccession = stripVersion(domains.get(startIndex+innerIndex).getPfamAccession());
                
                if(!accessionSet.contains(currentDomainAccession)) {
                    // A miss abandons this start position and tries the next one.
                    continue outerLoop;
                }
                innerIndex++;
            }
            
            return true;
        }

        return false;
    }

    /**
     * Parses one entry from its header line and leaves the reader just past the closing blank
     * line; returns null when the header is whitespace-only.
     */
    private SwisspfamEntry readEntry(BufferedReader r) throws IOException {
        List<PfamDomainEntry> domains = new ArrayList<PfamDomainEntry>();
        String line = r.readLine();
        String[] split = line.split("\\s+");
        if(split.length == 0) {
            return null;
        }
        String uniprotaccStr = split[2];
        split = r.readLine().split("\\s+");

        do {
            String species = split[0];
            int i = 2;
            while(!(split[i]).startsWith("P")) {
                i++;
            }
            String pfamAccession = split[i++];
            int tokensLeftInDomainAccessionSpans = i - 4;
            int spanIndex = split.length - tokensLeftInDomainAccessionSpans;
            for(int j=spanIndex; j<split.length; j++) {
                String span = split[j];
                int dashIndex = span.indexOf("-");
                int rangeStart = Integer.valueOf(span.substring(0, dashIndex));
                int rangeEnd = Integer.valueOf(span.substring(dashIndex+1));
                domains.add(new PfamDomainEntry(rangeStart, rangeEnd, pfamAccession, species));
            }

            line = r.readLine();
            if(line == null) {
                split = new String[0];
            } else {
                split = line.split("\\s+");
            }
        } while(split.length > 0 && !(split.length == 1 && split[0].length() == 0));

        return new SwisspfamEntry(uniprotaccStr, domains);
    }

    /**
     * Holds an entry's accession and domain list; the constructor sorts the given list in place
     * into PfamDomainEntry's natural order, which matchesArchitecture compares by position.
     */
    private static class SwisspfamEntry {
        public final String accession;
        public final List domains;

        public SwisspfamEntry(String accession, List domains) {
            this.accession = accession;
            this.domains = domains;
            Collections.sort(domains);
        }
    }
}
