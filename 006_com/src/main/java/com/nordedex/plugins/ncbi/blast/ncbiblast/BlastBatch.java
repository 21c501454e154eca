/*
 * Keeps a group of NCBI BLAST requests, one per query sequence document, and persists it in the
 * Java Preferences store so it can be rebuilt later. The first constructor turns each document's
 * sequence text into a BlastRequest and takes a new name from a counter kept per server. save
 * writes the settings plus one numbered child node per request under that name, load reads them
 * back, and delete drops the node. Documents and requests are parallel lists matched by index, and
 * that index is also the child node name that save and load share.
 */
package com.nordedex.plugins.ncbi.blast.ncbiblast;

import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.MalformedURNException;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.plugins.ncbi.blast.BlastDatabase;
import com.nordedex.plugins.ncbi.blast.BlastProgram;
import com.nordedex.plugins.ncbi.blast.BlastUtilities;
import com.nordedex.saxbuilder.FastSaxBuilder;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;

/**
 * Manages a batch of blast jobs running on NCBI
 */
class BlastBatch {
    /**
     * Base node for all batches; rootPreferences nests a further node per server URL beneath it,
     * so batches and counters for different servers are kept apart.
     */
    private static Preferences prefsNode = Preferences.userNodeForPackage(BlastBatch.class);

    /**
     * Query documents, index-aligned with requests: the i-th request was built from the i-th
     * document, and saveRequests relies on this pairing.
     */
    List<AnnotatedPluginDocument> documents;
    BlastDatabase database;
    BlastProgram program;
    int maxHits;
    int extendRange;
    boolean getHits;
    List<BlastRequest> requests;
    String batchName;


    /**
     * Creates a new set of blast requests, one per query document, with which to start the NCBI BLAST process
     */
    BlastBatch(List<AnnotatedPluginDocument> documents, Map<String, String> params, BlastDatabase database,
               BlastProgram program, int maxHits, int extendRange, boolean getHits) throws DatabaseServiceException {


        this.documents = documents;
        this.database = database;
        this.program = program;
        this.maxHits = maxHits;
        this.extendRange = extendRange;
        this.getHits = getHits;

        requests = new ArrayList<BlastRequest>();
        // A single document that does not load as a sequence aborts the whole batch with an
        // exception, so a constructed batch always has exactly one request per document.
        for (AnnotatedPluginDocument annotatedPluginDocument : documents) {
            PluginDocument pdoc = annotatedPluginDocument.getDocumentOrNull();
            if (!(pdoc instanceof SequenceDocument)) {
                throw new DatabaseServiceException("Unable to start BLAST search because " + Program.name() + " could not load " + annotatedPluginDocument.getName(), false);
            }
            String sequenceText = BlastUtilities.getSequenceText(pdoc);
            BlastRequest blastRequest = new BlastRequest(sequenceText, params, database.databaseName, program.programName, maxHits);
            requests.add(blastRequest);
        }
        // The name is drawn only after every request is built, so a failed construction does not
        // use up a counter value.
        batchName = nextBatchName();
    }

    /**
     * Used by load to rebuild a batch from stored requests rather than building them from sequence
     * text.
     */
    private BlastBatch(List<AnnotatedPluginDocument> documents, BlastDatabase database, BlastProgram program, int maxHits, int extendRange, boolean getHits, List<BlastRequest> requests, String batchName) {
        this.documents = documents;
        this.database = database;
        this.program = program;
        this.maxHits = maxHits;
        this.extendRange = extendRange;
        this.requests = requests;
        this.batchName = batchName;
        this.getHits = getHits;
    }

    /**
     * @return The  system wide next sequential batch name
     */
    private static synchronized String nextBatchName() {
        // Synchronized so two threads cannot read the same count and hand out the same name; with
        // no stored count the first name is Batch1, then Batch2 and so on.
        Preferences myPreferences = rootPreferences();
        int nextNo = myPreferences.getInt("count", 0);
        nextNo++;
        myPreferences.putInt("count", nextNo);
        return "Batch" + nextNo;
    }

    private static Preferences rootPreferences() {
        // Slashes are path separators in preference node names, so the URL is flattened into a
        // single node name; for example a/b/c becomes a_b_c.
        return prefsNode.node(NcbiBlastServices.getServerUrl().replace("/", "_"));
    }

    /**
     * @param batchName The name of a batch
     * @return The preferences used to store the information about the batch
     */
    static Preferences batchPreferences(String batchName) {
        return rootPreferences().node(batchName);
    }
    
    /**
     * Saves the batch to the preferences store
     *
     * @return true if successful, else false.
     */
    boolean save() {

        Preferences myPreferences = batchPreferences(batchName);
        myPreferences.put("program", program.name());
        // The database is kept as its XML text and rebuilt in load by parsing it into a
        // BlastDatabase.
        myPreferences.put("database", new XMLOutputter().outputString(database.toXML()));
        myPreferences.putInt("maxHits", maxHits);
        myPreferences.putInt("extendRange", extendRange);
        myPreferences.putBoolean("getHits", getHits);
        saveRequests(myPreferences.node("jobDetails"));
        try {
            // flush pushes the writes to the backing store; a store failure is printed and
            // reported as false rather than thrown.
            myPreferences.flush();
            return true;
        } catch (BackingStoreException e) {
            e.printStackTrace();
            return false;
        }
    }

    /*
     * Saves the details of each request and its query document under the given node
     * @param childNode
     */
    private void saveRequests(Preferences childNode) {
        assert (requests.size() == documents.size());
        for (int i = 0; i < requests.size(); i++) {
            // Children are named 0, 1, 2 and so on, which is the naming load relies on when it
            // counts children and reads them back by index.
            Preferences child = childNode.node("" + i);
            child.put("queryUrn", documents.get(i).getURN().toString());
            BlastRequest blastRequest = requests.get(i);
            child.put("url", blastRequest.getUrl());
            // The rid is written only when present; load reads a missing one as null.
            if (blastRequest.getRid() != null) {
                child.put("rid", blastRequest.getRid());
            }
            child.putInt("rtoe", blastRequest.getRtoeSeconds());
            child.putLong("timeSubmitted", blastRequest.getLastRequestTime());
            // isCustomServer is stored under the key skippedResultRequest, and load passes it back
            // as the last BlastRequest constructor argument.
            child.putBoolean("skippedResultRequest", blastRequest.isCustomServer());
            child.putBoolean("completed", blastRequest.isDownloaded());
        }
    }

    /**
     * Deletes the batch from the preferences store
     */
    void delete() {
        Preferences myPreferences = batchPreferences(batchName);
        try {
            myPreferences.removeNode();
            myPreferences.flush();
        } catch (BackingStoreException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reconstructs a batch with the specified name from the preferences store
     *
     * @param batchName is the name of the required batch
     * @return the reconstructed batch, or null if it could not be reconstructed
     */
    static BlastBatch load(String batchName) {
        Preferences myPreferences = batchPreferences(batchName);
        Preferences childNode = myPreferences.node("jobDetails");
        try {

            BlastProgram program = null;
            String programName = myPreferences.get("program", "");
            if (programName != null) {
                program = BlastProgram.valueOf(programName);
            }
            

            BlastDatabase database = null;
            String databaseStr = myPreferences.get("database", null);
            if (databaseStr != null) {
                Document document = new FastSaxBuilder().build(new StringReader(databaseStr));
                Element databaseRoot = document.getRootElement();
                if (databaseRoot != null) {
                    database = new BlastDatabase(databaseRoot);
                }
            }

            // Out-of-range defaults mark missing values: -1 for maxHits and -2 for extendRange,
            // both rejected by the check after the loop.
            int maxHits = myPreferences.getInt("maxHits", -1);
            int extendRange = myPreferences.getInt("extendRange", -2);
            boolean getHits = myPreferences.getBoolean("getHits", false);

            List<BlastRequest> requests = new ArrayList<BlastRequest>();
            List<AnnotatedPluginDocument> documents = new ArrayList<AnnotatedPluginDocument>();

            int nChildren = childNode.childrenNames().length;
            // node creates a child that does not exist, so a gap in the numbered children yields
            // an empty node with no url, and the load ends with null.
            for (int i = 0; i < nChildren; i++) {
                Preferences child = childNode.node("" + i);
                String urnString = child.get("queryUrn", null);
                AnnotatedPluginDocument document;
                try {
                    // A malformed stored URN abandons the whole load and returns null, rather than
                    // skipping that entry.
                    document = DocumentUtilities.getDocumentByURN(new URN(urnString));
                } catch (MalformedURNException e) {
                    e.printStackTrace();
                    return null;
                }
                if (document != null) {
                    documents.add(document);
                }

                String url = child.get("url", null);
                if (url != null) {
                    BlastRequest request = new BlastRequest(child.get("rid", null), url,
                            child.getInt("rtoe", 0), child.getLong("timeSubmitted", -1),
                            child.getBoolean("completed", false), child.getBoolean("skippedResultRequest", false));
                    requests.add(request);
                }
            }
            // Any lost piece makes the batch unusable: for example, with three stored children
            // where one query document can no longer be found, documents holds 2 entries, not 3,
            // and null is returned.
            if ((documents.size() != nChildren) || (requests.size() != nChildren) || (program == null) || (database == null) || (maxHits == -1) || (extendRange == -2)) {
                return null;
            }

            return new BlastBatch(documents, database, program, maxHits, extendRange, getHits, requests, batchName);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
