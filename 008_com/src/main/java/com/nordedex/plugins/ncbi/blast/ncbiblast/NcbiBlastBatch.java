package com.nordedex.plugins.ncbi.blast.ncbiblast;

import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.MalformedURNException;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.utilities.xml.FastSaxBuilder;
import com.nordedex.plugins.ncbi.blast.BlastDatabase;
import com.nordedex.plugins.ncbi.blast.BlastProgram;
import com.nordedex.plugins.ncbi.blast.BlastUtilities;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.jdom.Element;
import org.jdom.output.XMLOutputter;

class NcbiBlastBatch {

    private static Preferences prefs = Preferences.userNodeForPackage(NcbiBlastBatch.class);

    List<AnnotatedPluginDocument> querySequences;
    BlastDatabase database;
    BlastProgram program;
    int maxHits;
    int extendRange;
    boolean getHitAnnos;
    List<NcbiBlastJob> jobs;
    String uniqueId;
    
    private static final String ID_START = "Batch";  //prefix of the unique id of each batch of jobs submitted at the same time
    private static final String COUNT_KEY = "count";  //the number of job batches.  contained in server node on preferences
    private static final String PROGRAM_KEY = "program";  //the program string value of this batch is contained under this key
    private static final String DATABASE_KEY = "database";  //the database string value of this batch is contained under this key as xml
    private static final String MAX_HITS = "maxHits";
    private static final String EXTEND_RANGE = "extendRange";
    private static final String GET_HIT_ANNOS = "getHits";
    private static final String JOB_DETAILS_KEY = "jobDetails"; //the children of this node are the jobs for this batch
    private static final String QUERY_KEY = "queryUrn";  //the preferenced node for each job uses this key to store the query sequences urn
    private static final String URL_KEY = "url";  //contains the url where the query was submitted
    private static final String RID_KEY = "rid";  //contains the search rid (if available)
    private static final String RTOE_KEY = "rtoe";  //contains the rtoe from submitting the query  (if available)
    private static final String TIME_KEY = "timeSubmitted"; //contains the time when this job was submitted
    private static final String SKIP_REQUEST_KEY = "skippedResultRequest";
    private static final String COMPLETED_KEY = "completed";

    NcbiBlastBatch(List<AnnotatedPluginDocument> querySequences, Map<String, String> options, BlastDatabase database, BlastProgram program, int maxHits, int extendRange, boolean getHitAnnos) throws DatabaseServiceException {
        this.querySequences = querySequences;
        this.database = database;
        this.program = program;
        this.maxHits = maxHits;
        this.extendRange = extendRange;
        this.getHitAnnos = getHitAnnos;
        jobs = new ArrayList<NcbiBlastJob>();
        // The batch fails as a whole if any document cannot be loaded as a sequence, so no
        // partially built batch is registered.
        for(AnnotatedPluginDocument annotatedDoc : querySequences) {
            PluginDocument doc = annotatedDoc.getDocumentOrNull();

            if(DocumentType.isSequence(doc)) {
                NcbiBlastJob job = new NcbiBlastJob(BlastUtilities.getSearchText(doc), options, database.databaseName, program.programName, maxHits);
                jobs.add(job);
            } else {
                throw new DatabaseServiceException("Unable to start BLAST search because " + Program.name() + " could not load " + annotatedDoc.getName(), false);
            }
        }
        // The id is taken only after all jobs are built, so a failed construction does not consume
        // a count.
        this.uniqueId = getUniqueId(); //get a unique id for this batch that we can use to identify it on the preferences later
    }

    private NcbiBlastBatch(List<AnnotatedPluginDocument> querySequences, BlastDatabase database, BlastProgram program, int maxHits, int extendRange, boolean getHitAnnos, List<NcbiBlastJob> jobs, String id) {
        this.querySequences = querySequences;
        this.database = database;
        this.program = program;
        this.maxHits = maxHits;
        this.extendRange = extendRange;
        this.jobs = jobs;
        this.uniqueId = id;
        this.getHitAnnos = getHitAnnos;
    }

    /**
     * Synchronized so two batches created together cannot read the same count and get the same id.
     * The counter lives under the server node, so each BLAST URL has its own sequence, e.g. the
     * third batch gets "Batch3".
     */
    private static synchronized String getUniqueId() {
        Preferences serverNode = getServerNode();
        int count = serverNode.getInt(COUNT_KEY, 0);
        count++;
        serverNode.putInt(COUNT_KEY, count);
        return ID_START + count;
    }

    private static Preferences getServerNode() {
        // Slashes are replaced because "/" separates path components in preferences node names; a
        // URL would otherwise become nested nodes.
        return prefs.node(NcbiBlastServices.getBlastUrl().replace("/", "_"));
    }

    static Preferences getBatchNode(String uniqueId) {
        return getServerNode().node(uniqueId);
    }

    boolean saveStateToPreferences() {
        Preferences batchNode = getBatchNode(uniqueId);
        //save preferences for the state of this search to the batch node.

        batchNode.put(PROGRAM_KEY, program.name());
        batchNode.put(DATABASE_KEY, new XMLOutputter().outputString(database.toXML()));
        batchNode.putInt(MAX_HITS, maxHits);
        batchNode.putInt(EXTEND_RANGE, extendRange);
        batchNode.putBoolean(GET_HIT_ANNOS, getHitAnnos);
        Preferences jobsNode = batchNode.node(JOB_DETAILS_KEY);
        saveJobsToPreferenceNode(jobsNode);
        try {
            //commit the current state of the preferences so it can be retrieved later.
            batchNode.flush(); 
        } catch (BackingStoreException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * @param jobsNode the preferences node that is used to contain job details
     */
    private void saveJobsToPreferenceNode(Preferences jobsNode) {
        // Jobs and query sequences are paired by index, so both lists must stay in the same order
        // and length.
        assert jobs.size() == querySequences.size();
        //now, add preferences for each of the jobs for this search.  Save these to a sub node of the batch node - one child node for each job
        for(int i = 0; i < jobs.size(); i++) {
            Preferences jobNode = jobsNode.node(i + "");
            jobNode.put(QUERY_KEY, querySequences.get(i).getURN().toString());
            NcbiBlastJob job = jobs.get(i);
            jobNode.put(URL_KEY, job.getUrl());
            // Put rejects null values, so the rid is written only when one exists; reading it back
            // defaults to null.
            if(job.getRid() != null) jobNode.put(RID_KEY, job.getRid());
            jobNode.putInt(RTOE_KEY, job.getRtoe());
            jobNode.putLong(TIME_KEY, job.getTimeSubmitted());
            jobNode.putBoolean(SKIP_REQUEST_KEY, job.skippedResutlRequest());
            jobNode.putBoolean(COMPLETED_KEY, job.isCompleted());
        }
    }

    void clearJobFromPrefernces() {
        //clear this batch from the preferences so we don't keep getting results from it.
        Preferences batchPrefs = getBatchNode(uniqueId);
        try {
            // removeNode also deletes the job detail children. flush is then called on the removed
            // node.
            batchPrefs.removeNode();
            batchPrefs.flush();
        } catch (BackingStoreException e) {
            e.printStackTrace();
        }
    }

    static NcbiBlastBatch forIdentifier(String id) {
        Preferences batchNode = getBatchNode(id);
        Preferences jobsNode = batchNode.node(JOB_DETAILS_KEY);
        try {
            String programString = batchNode.get(PROGRAM_KEY, "");
            // An empty program means the batch node was never saved or was removed, so there is
            // nothing to restore.
            if(programString.length() == 0) return null;
            BlastProgram program = BlastProgram.valueOf(programString);

            BlastDatabase database = null;
            String databaseXml = batchNode.get(DATABASE_KEY, null);
            if(databaseXml != null) {
                Element xmlElement = new FastSaxBuilder().build(new StringReader(databaseXml)).getRootElement();
                if(xmlElement != null) database = new BlastDatabase(xmlElement);
            }

            int maxHits = batchNode.getInt(MAX_HITS, -1);
            int extendRange = batchNode.getInt(EXTEND_RANGE, -2);
            boolean getHitAnnos = batchNode.getBoolean(GET_HIT_ANNOS, false);

            List<NcbiBlastJob> jobs = new ArrayList<NcbiBlastJob>();
            List<AnnotatedPluginDocument> querySequences = new ArrayList<AnnotatedPluginDocument>();
            // Job nodes are named "0".."n-1" by saveJobsToPreferenceNode, so the child count
            // doubles as the upper index. A gap in the numbering would read an empty node and fail
            // the size check below.
            int numJobs = jobsNode.childrenNames().length;
            for(int i = 0; i < numJobs; i++) {
                // node() creates the child if absent, so an unexpected name does not throw here;
                // the missing url or query is caught by the counts instead.
                Preferences jobNode = jobsNode.node(i + "");
                String queryString = jobNode.get(QUERY_KEY, null);
                AnnotatedPluginDocument annotatedDocument;
                try {
                    // A null query string (key never written) reaches the URN constructor here;
                    // any resulting exception other than MalformedURNException falls to the outer
                    // catch and also yields null.
                    annotatedDocument = DocumentUtilities.getDocumentByURN(new URN(queryString));
                } catch(MalformedURNException e) {
                    e.printStackTrace();
                    return null;
                }
                if(annotatedDocument != null) {
                    querySequences.add(annotatedDocument);
                }
                String url = jobNode.get(URL_KEY, null);
                if(url != null) {
                    NcbiBlastJob job = new NcbiBlastJob(jobNode.get(RID_KEY, null), url, jobNode.getInt(RTOE_KEY, 0), jobNode.getLong(TIME_KEY, -1), jobNode.getBoolean(COMPLETED_KEY, false), jobNode.getBoolean(SKIP_REQUEST_KEY, false));
                    jobs.add(job);
                }
            }
            // Any job whose query document no longer resolves or whose url was never saved makes a
            // count differ from numJobs, so the whole batch is dropped rather than resumed
            // partially. The -1 and -2 sentinels mark settings missing from the node.
            if(querySequences.size() != numJobs || jobs.size() != numJobs || program == null || database == null || maxHits == -1 || extendRange == -2) {
                return null;
            }
            return new NcbiBlastBatch(querySequences, database, program, maxHits, extendRange, getHitAnnos, jobs, id);
        } catch(Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
