/*
 * Answers queries against the compressed SwissPfam file, whose records are a header line followed
 * by domain lines up to a blank line or end of file. A PfamSequenceQuery scans for the requested
 * sequences and pairs each with its domains, fetching missing sequences from the UniProt service.
 * A DomainArchitectureQuery expands clan accessions, collects every record whose domain order
 * fits, then fetches the matches from UniProt in OR batches. Any other query reads the file to its
 * end.
 */
package com.nordedex.plugins.pfam.localpfam;

import com.nordedex.geneious.privateApi.DocumentRetrievalCanceledException;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.Condition;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.plugins.pfam.PfamDomainEntry;
import com.nordedex.plugins.pfam.document.PfamClanDocument;
import com.nordedex.plugins.pfam.document.PfamSequenceDocument;
import com.nordedex.plugins.pfam.pfamservices.swisspfam.DomainArchitectureQuery;
import com.nordedex.plugins.pfam.pfamservices.swisspfam.PfamSequenceQuery;
import com.nordedex.plugins.pfam.utilities.DocumentCollector;
import com.nordedex.plugins.pfam.utilities.OperationQuery;
import com.nordedex.plugins.pfam.utilities.SearchOperation;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.GZIPInputStream;

import jebl.util.ProgressListener;

class SwissPfamService extends DatabaseServiceBase {
    /**
     * Number of UniProt accession queries OR-ed into one request by retrieveDocuments and
     * retrieveBatch.
     */
    private static final int BATCH_SIZE = 100;    
    SwissPfamService() {
        super("SwissPfam", "swisspfam.gz", false);
    }

    @Override
    public void retrieve(Query query, RetrieveCallback callback, URN[] urnsToUpdate) throws IOException, DatabaseServiceException {
        // Dispatches on query type; any query other than these two SwissPfam types falls through
        // to a full scan.
        if(query instanceof PfamSequenceQuery) {
            retrieveBySequence((PfamSequenceQuery)query, callback, urnsToUpdate);
        }
        else if(query instanceof DomainArchitectureQuery) {
            retrieveByDomainArchitecture((DomainArchitectureQuery)query, callback, urnsToUpdate);
        }
        else {
            retrieveAll(callback);
        }
    }

    private void retrieveAll(RetrieveCallback callback) throws IOException, DatabaseServiceException {
        AtomicReference<Long> bytesReadRef = new AtomicReference<Long>();
        BufferedReader in = new BufferedReader(new InputStreamReader(new GZIPInputStream(openStream(callback, bytesReadRef))));
        try {
            bytesReadRef.set(System.currentTimeMillis());

            // The first line is a title line and is discarded; a file without even that line is
            // rejected.
            if (in.readLine() == null) {  //empty
                throw new IOException("Nothing in file");
            }

            while(true) {
                if(readEntry(in) == null) return;

                //check after we actually read a full record so that we don't leave the file in the middle of a block.  Not the most efficient...
                if(callback.isCanceled()) {
                    throw new IOException("Interrupted");
                }
            }
        }
        finally {
            in.close();
        }
    }

    /**
     * Scans records one at a time and compares each header with the query's keys, reading domains
     * only for records that match. Records that do not match are skipped line by line up to the
     * next blank line.
     */
    private void retrieveBySequence(PfamSequenceQuery query, RetrieveCallback callback, URN[] urnsToUpdate) throws IOException, DatabaseServiceException {
        List<URN> updateUrnList = Arrays.asList(urnsToUpdate);

        AtomicReference<Long> bytesReadRef = new AtomicReference<Long>();
        BufferedReader in = new BufferedReader(new InputStreamReader(new GZIPInputStream(openStream(callback, bytesReadRef))));
        try {
            bytesReadRef.set(System.currentTimeMillis());

            if (in.readLine() == null) {  //empty
                throw new IOException("Nothing in file");
            }

            Map<String, AminoAcidSequenceDocument> accessionMap = query.getSequences();
            int found = 0;
            Set<String> notRetrieved = new HashSet<String>();

            while(true) {
                if(callback.isCanceled()) {
                    throw new DocumentRetrievalCanceledException();
                }
                if(callback.isCanceled()) {
                    break;
                }
                String line = in.readLine();
                if(line == null) {
                    break;
                }
                String[] parts = line.split("\\s+");
                if(parts.length == 0) {
                    break;
                }
                // The third header token is the sequence accession, possibly carrying a version
                // suffix that stripVersion removes before comparison.
                String accession = parts[2];
                String strippedAccession = stripVersion(accession);
                boolean accessionFound;
                // For NAME queries the first header token is compared after dropping its first
                // character; otherwise the version-free accession is used.
                if(query.getField() == PfamSequenceQuery.Field.NAME) {
                    accessionFound = query.getSequences().keySet().contains(parts[0].substring(1));
                }
                else {
                    accessionFound = query.getSequences().keySet().contains(strippedAccession);
                }

                if(!accessionFound) {
                    // Consumes the rest of this record up to its blank separator line or end of
                    // file, so the next iteration starts on a header.
                    do {
                        line = in.readLine();
                        if (line == null) {
                            break;
                        }
                    } while(!line.equals(""));
                    continue;
                }

                List<PfamDomainEntry> domains = readDomains(in);

                AminoAcidSequenceDocument sequence = accessionMap.get(strippedAccession);

                if(sequence == null) {
                    //retrieve from UniProt
                    DatabaseService uniprotService = (DatabaseService)PluginUtilities.getGeneiousService("UniProt");
                    DocumentCollector collector = new DocumentCollector(callback);
                    DocumentField field = DocumentField.createStringField("AccessionNumber", "Accession number", "acc");
                    // Asks UniProt for documents whose accession number begins with the
                    // version-free accession; only the first returned document is used.
                    uniprotService.retrieve(new OperationQuery(new Object[]{strippedAccession}, field, Condition.BEGINS_WITH), collector, urnsToUpdate);
                    List<AnnotatedPluginDocument> docs = collector.getDocuments();
                    if(docs.isEmpty()) {
                        notRetrieved.add(strippedAccession);
                    }
                    else {
                        sequence = (AminoAcidSequenceDocument)docs.get(0).getDocumentOrThrow(DatabaseServiceException.class);
                    }
                }

                if(sequence != null) {
                    // The full versioned accession from the file is kept on the document, while
                    // the sequence, name, description and annotations come from the query or
                    // UniProt document.
                    PfamSequenceDocument doc = new PfamSequenceDocument(sequence.getSequenceString(), accession, sequence.getName(), sequence.getDescription(), getAnnotations(sequence), domains);
                    if (!updateUrnList.contains(doc.getURN())) {
                        if (callback.add(doc, Collections.<String, Object>emptyMap())) {
                            break;
                        }
                    }
                }

                // found counts every matched record, including ones UniProt could not supply, so
                // the loop stops once as many records have matched as there are query sequences
                // instead of reading to end of file.
                found++;
                if(found == query.getSequences().size()) {
                    break;
                }
            }
            if(!notRetrieved.isEmpty()) {
                // With one failure the message names the accession; with more it gives the count,
                // for example "Could not retrieve 3 accessions".
                String notRetrievedMessage = notRetrieved.size() > 1 ? notRetrieved.size() + " accessions" : notRetrieved.iterator().next();
                Dialogs.showMessageDialog("Could not retrieve " + notRetrievedMessage + " (not found in UniProt)", "Could Not Retrieve All Accessions");
            }
        }
        finally {
            in.close();
        }
    }

    /**
     * Reads one record's domain lines until a blank line or end of file, and expects at least one
     * line after the header. Each line has a first token, the domain count, and ends with that
     * many start-end ranges. For example, "Dom 2 PF00010.5 10-50 60-90" yields two entries for
     * PF00010.5, spanning 10-50 and 60-90, with "Dom" passed as the sequence accession.
     */
    private List<PfamDomainEntry> readDomains(BufferedReader in) throws IOException {
        List<PfamDomainEntry> entries = new ArrayList<PfamDomainEntry>();

        String[] parts = in.readLine().split("\\s+");

        do {

            int accessionField;
            int numberOfDomains;
            String sequenceAccession;
            // When the first token is itself a domain accession, it also serves as the sequence
            // accession given to each entry.
            if(isDomainHeader(parts[0])) {
                accessionField = 0;
                sequenceAccession = parts[accessionField];
            }
            else {
                sequenceAccession = parts[0];
                accessionField = 2;
                // Scans from the third token for the first token that looks like a domain
                // accession, since the second token is always read as the count.
                while(!isDomainHeader(parts[accessionField])) {
                    accessionField++;
                }
            }
            numberOfDomains = Integer.parseInt(parts[1]);

            String domainAccession = parts[accessionField];
            // The ranges are the last numberOfDomains tokens, each split at its first dash, so
            // "10-50" gives 10 and 50.
            for (int i = parts.length - numberOfDomains; i < parts.length; i++) {
                String range = parts[i];
                int dashPos = range.indexOf("-");
                int startIndex = Integer.valueOf(range.substring(0, dashPos));
                int endIndex = Integer.valueOf(range.substring(dashPos + 1));
                entries.add(new PfamDomainEntry(startIndex, endIndex, domainAccession, sequenceAccession));
            }

            String line = in.readLine();
            // End of file becomes an empty array so the loop condition stops; a blank line splits
            // to a single empty token and stops it too.
            parts = line == null ? new String[0] : line.split("\\s+");

        }
        while(parts.length > 0 && !(parts.length == 1 && parts[0].length() == 0));

        return entries;
    }

    private boolean isDomainHeader(String accession) {
        // A token counts as a domain accession if it starts with "Pfam-B_", or starts with "P" and
        // contains a dot; && binds tighter than ||.
        return accession.startsWith("Pfam-B_") || accession.startsWith("P") && accession.contains(".");
    }

    private List<SequenceAnnotation> getAnnotations(AminoAcidSequenceDocument uniprotDoc) {
        List<SequenceAnnotation> annotationList = new ArrayList<SequenceAnnotation>();
        Iterator<? extends SequenceAnnotation> iterator = SequenceUtilities.getSequenceAndTrackAnnotations(uniprotDoc).iterator();
        while(iterator.hasNext()) {
            annotationList.add(iterator.next());
        }
        return annotationList;
    }

    /**
     * Each query accession becomes one position in the target architecture, holding a set of
     * acceptable version-free domain accessions. A clan accession (starting "CL") is replaced by
     * the domain accessions of the first clan document found in "Pfam-C.gz". Each record is then
     * tested with matchesQuery, and all matches are fetched from UniProt once the file is
     * exhausted.
     */
    private void retrieveByDomainArchitecture(DomainArchitectureQuery query, RetrieveCallback callback, URN[] urnsToUpdate) throws IOException, DatabaseServiceException {
        callback.setStatus("Getting domains from query", -1, true, -1, 0, -1);
        List<Set<String>> targetDomainAccessions = new ArrayList<Set<String>>();
        for (String accession : query.getAccessions()) {
            Set<String> domainAccessions = new HashSet<String>();
            if(accession.startsWith("CL")) {
                SearchOperation search = new SearchOperation(new Object[]{accession}, PfamFields.accessionNumber,
                        Condition.BEGINS_WITH, "Pfam-C.gz", ProgressListener.EMPTY);
                for (String domainAccession : ((PfamClanDocument) ((AnnotatedPluginDocument) search.getResults().get(0)).getDocumentOrThrow(DatabaseServiceException.class)).getDomainAccessions()) {
                    domainAccessions.add(stripVersion(domainAccession));
                }
            }
            else {
                domainAccessions.add(stripVersion(accession));
            }
            targetDomainAccessions.add(domainAccessions);
        }

        callback.setStatus("Getting domains from query", -1, true, -1, 0, -1);

        // This is the share of the progress bar given to scanning the file: 0.1 per target
        // position below five positions, otherwise 0.5. Three positions give 0.3, which leaves 0.7
        // for the UniProt retrieval.
        double searchProgressFraction = 0.5;
        if(targetDomainAccessions.size() < 5) {
            searchProgressFraction = 0.1 * targetDomainAccessions.size();
        }

        AtomicReference<Long> bytesReadRef = new AtomicReference<Long>();
        InputStream inputStream = openStream(callback, bytesReadRef, searchProgressFraction);
        BufferedReader in = new BufferedReader(new InputStreamReader(new GZIPInputStream(inputStream)));

        String titleLine = in.readLine();

        if(titleLine == null) {
            throw new IOException("Nothing in file");
        }

        List<SwissPfamEntry> matches = new ArrayList<SwissPfamEntry>();
        try {
            while(true) {
                if(callback.isCanceled()) {
                    throw new DocumentRetrievalCanceledException();
                }
                SwissPfamEntry entry = readEntry(in);
                if(entry == null) {
                    // Matches are only fetched after the whole file has been read, so cancelling
                    // during the scan returns no documents.
                    retrieveDocuments(callback, matches, urnsToUpdate, searchProgressFraction);
                    return;
                }

                if(matchesQuery(entry, targetDomainAccessions, query.isExactMatch())) {
                    matches.add(entry);
                }
            }
        }
        finally {
            in.close();
        }
    }

    /**
     * Builds one UniProt begins-with query per match on its version-free accession, in match
     * order, and hands them to retrieveBatch in slices of BATCH_SIZE. Each slice's starting
     * progress lies between searchProgressFraction and 1 in proportion to its offset. With a
     * fraction of 0.5 and 250 queries, the slice at offset 100 starts at 0.5 + 0.5 × 100/250 =
     * 0.7.
     */
    private void retrieveDocuments(RetrieveCallback callback, List<SwissPfamEntry> matches, URN[] urnsToUpdate, double searchProgressFraction) throws DatabaseServiceException {
        List<URN> updateUrnList = Arrays.asList(urnsToUpdate);
        DatabaseService uniprotService = (DatabaseService)PluginUtilities.getGeneiousService("UniProt");
        DocumentField field = DocumentField.createStringField("AccessionNumber", "Accession number", "acc");

        Query[] querys = new Query[matches.size()];

        for (int i = 0; i < matches.size(); i++) {
            SwissPfamEntry match = matches.get(i);
            querys[i] = new OperationQuery(new Object[]{stripVersion(match.accession)}, field, Condition.BEGINS_WITH);
        }

        for (int i = 0; i < querys.length; i+=BATCH_SIZE) {
            double progressFrom = searchProgressFraction + (1-searchProgressFraction) * (i / (double)(querys.length));
            retrieveBatch(callback, matches, urnsToUpdate, progressFrom, updateUrnList, uniprotService, querys, i);
        }
    }

    private void retrieveBatch(RetrieveCallback callback, List<SwissPfamEntry> matches, URN[] urnsToUpdate, double progressFrom, List<URN> updateUrnList, DatabaseService uniprotService, Query[] query, int from) throws DatabaseServiceException {
        // to is the slice length, not an end index: with 250 queries and from 200 it is min(100,
        // 50) = 50, and the status reads "Retrieving documents 201 to 250".
        int to = Math.min(BATCH_SIZE, query.length - from);
        callback.setStatus("Retrieving documents " + (from + 1) + " to " + (from + to) , -1, true, -1, 0, -1);



        Query[] queries = new Query[to];
        System.arraycopy(query, from, queries, 0, queries.length);
        Query uniprotQuery = Query.Factory.createOrQuery(queries, Collections.emptyMap());
        DocumentCollector collector = new DocumentCollector(callback);
        uniprotService.retrieve(uniprotQuery, collector, urnsToUpdate);
        List<AnnotatedPluginDocument> docs = collector.getDocuments();
        for (int i = 0; i < docs.size(); i++) {
            AnnotatedPluginDocument doc = docs.get(i);
            AminoAcidSequenceDocument uniprotDoc = (AminoAcidSequenceDocument)doc.getDocumentOrThrow(DatabaseServiceException.class);
            // Each result is paired with its SwissPfam record by accession, not by its position in
            // the batch.
            SwissPfamEntry matchingEntry = findMatchingEntry(uniprotDoc, matches);
            PfamSequenceDocument pfamDoc = new PfamSequenceDocument(uniprotDoc.getSequenceString(), matchingEntry.accession,
                    uniprotDoc.getName(), uniprotDoc.getDescription(), getAnnotations(uniprotDoc), matchingEntry.domains);
            // Progress rises from progressFrom toward 1 as i grows against the total number of
            // matches, not the batch size.
            callback.setProgress(progressFrom + (1-progressFrom) * (i / (double)(matches.size())));
            if (!updateUrnList.contains(pfamDoc.getURN())) {
                if(callback.add(pfamDoc, Collections.<String, Object>emptyMap())) {
                    return;
                }
            }
        }
    }

    /**
     * Strips the version from the returned document's accession field and looks it up among the
     * matched records' stripped accessions; a result that matches none raises
     * IllegalArgumentException.
     */
    private static SwissPfamEntry findMatchingEntry(AminoAcidSequenceDocument uniprotDoc, List<SwissPfamEntry> matches) {
        String accession = stripVersion((String)uniprotDoc.getFieldValue(DocumentField.ACCESSION_FIELD.getCode()));
        for (SwissPfamEntry match : matches) {
            if (accession.equals(stripVersion(match.accession))) {
                return match;
            }
        }
        throw new IllegalArgumentException("Query returned document " + accession + " but this did not match any of the sequences we were searching for");
    }

    /**
     * Cuts at the first dot, so "Q00001.3" becomes "Q00001"; text without a dot is returned
     * unchanged.
     */
    private static String stripVersion(String accession) {
        int pos = accession.indexOf(".");
        if(pos != -1) {
            return accession.substring(0, pos);
        }
        return accession;
    }

    /**
     * Exact mode requires as many domains as target positions, with domain i lying in set i.
     * Otherwise the targets must match a contiguous run of the sorted domains: domains A, B, C
     * against targets {B}, {C} fail at offset 0 and succeed at offset 1. More targets than domains
     * leave the offset loop empty and return false, while an empty target list matches at offset
     * 0.
     */
    private boolean matchesQuery(SwissPfamEntry entry, List<Set<String>> targetDomains, boolean exactMath) {
        if(exactMath) {
            List<PfamDomainEntry> entryDomains = entry.domains;
            if(entryDomains.size() != targetDomains.size()) {
                return false;
            }
            for (int i = 0, entryDomainsSize = entryDomains.size(); i < entryDomainsSize; i++) {
                PfamDomainEntry domain = entryDomains.get(i);
                String domainId = stripVersion(domain.getAccession());
                if (!targetDomains.get(i).contains(domainId)) {
                    return false;
                }
            }
            return true;
        }
        else {
            List<PfamDomainEntry> entryDomains = entry.domains;
            for(int index = 0; index <= entryDomains.size() - targetDomains.size(); index++) {
                int matched = 0;
                while(matched < targetDomains.size() && targetDomains.get(matched).contains(stripVersion(entryDomains.get(matched + index).getAccession()))) {
                    matched++;
                }
                if(matched == targetDomains.size()) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Reads one record's header and its domain lines, returning null only at end of file; the
     * third header token is kept as the accession.
     */
    private SwissPfamEntry readEntry(BufferedReader in) throws IOException {
        String header = in.readLine();
        if(header == null) {
            return null;
        }
        String[] parts = header.split("\\s+");

        if(parts.length == 0) {
            throw new IOException("Empty header");
        }
        String accession = parts[2];
        List<PfamDomainEntry> domains = readDomains(in);
        return new SwissPfamEntry(accession, domains);
    }

    private static class SwissPfamEntry {
        final String accession;
        final List<PfamDomainEntry> domains;

        /**
         * Sorts the domain list in place by PfamDomainEntry's natural ordering, which the
         * positional checks in matchesQuery rely on.
         */
        SwissPfamEntry(String accession, List<PfamDomainEntry> domains) {
            this.accession = accession;
            this.domains = domains;
            Collections.sort(domains);
        }
    }
}
