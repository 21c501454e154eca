/*
 * Represents a BLAST batch that keeps one job per query sequence and relies on job k belonging to
 * sequence k of the selection. Jobs are built one per selected sequence, restored from a
 * jobDetails XML element, or loaded by create from numbered preference child nodes. The overridden
 * hooks use a position to take a one-sequence sub-selection and skip zero-length queries when
 * listing jobs. They also collect failures by message into one report that names the affected
 * sequences. Serialization writes the jobs in list order, so restored positions still line up with
 * the selection.
 */
package com.nordedex.plugins.ncbi.blast.ncbiblast.oneatatimebatch;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.XMLSerializer;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.SequenceSelectionWithDocuments;
import com.nordedex.plugins.ncbi.blast.BlastDatabase;
import com.nordedex.plugins.ncbi.blast.BlastProgram;
import com.nordedex.plugins.ncbi.blast.n;
import com.nordedex.plugins.ncbi.blast.ncbiblast.NcbiBlastBatch;
import com.nordedex.plugins.ncbi.blast.ncbiblast.d;
import com.nordedex.plugins.ncbi.blast.ncbiblast.i;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

public class OneAtATimeNcbiBlastBatch extends NcbiBlastBatch {

    /**
     * The list is kept in the same order as the selection's sequences, and an index into one is
     * used as an index into the other.
     */
    private final List<i> jobs;

    public OneAtATimeNcbiBlastBatch(SequenceSelectionWithDocuments selection,
                                    Map<String, String> additionalProperties, BlastDatabase db, BlastProgram prog,
                                    int wordSize, int maxHits, boolean lowComplex, boolean isGapped,
                                    boolean isMasking) throws DatabaseServiceException, DocumentOperationException {
        super(selection, db, prog, wordSize, maxHits, lowComplex, null, isGapped, isMasking);
        jobs = new ArrayList<i>();
        for(SequenceDocument s : selection.getSequences()) {
            // Each job gets a single-element list, so a selection of three sequences produces
            // three jobs in selection order.
            jobs.add(new i(n.a(Collections.singletonList(s)), additionalProperties, db.c, prog.programName, wordSize));
        }
    }

    private OneAtATimeNcbiBlastBatch(SequenceSelectionWithDocuments selection, BlastDatabase db, BlastProgram prog,
                                     int wordSize, int maxHits, boolean lowComplex, List<i> jobs,
                                     String describeWithRating, boolean gapped, boolean isMasking) throws DatabaseServiceException, DocumentOperationException {
        super(selection, db, prog, wordSize, maxHits, lowComplex, describeWithRating, gapped, isMasking);
        this.jobs = jobs;
    }

    public OneAtATimeNcbiBlastBatch(Element elem) throws XMLSerializationException {
        super(elem);
        Element jobDetails = elem.getChild(JOB_DETAILS_ELEMENT_NAME);
        jobs = new ArrayList<i>();
        // JDOM returns the job children in document order, which matches the order toXML wrote
        // them.
        for(Element e : (List<Element>)jobDetails.getChildren(JOB_ELEMENT_NAME)) {
            jobs.add((i) XMLSerializer.classFromXML(e));
        }
    }

    public static NcbiBlastBatch create(String describeWithRating, BlastProgram program, BlastDatabase database,
                                        int wordSize, int maxHits, boolean lowComplex, boolean gapped,
                                        boolean masking, Preferences preferences)
            throws BackingStoreException, JDOMException, IOException, XMLSerializationException,
            DatabaseServiceException, DocumentOperationException {
        // A stored serialized selection takes precedence. In that case the documents that loadJobs
        // finds go into a list that is then dropped.
        String selStr = preferences.get("querySequenceSelectionWithDocuments", null);
        if(selStr != null) {
            Element selElem = new SAXBuilder().build(new StringReader(selStr)).getRootElement();
            SequenceSelectionWithDocuments selection = (SequenceSelectionWithDocuments) XMLSerializer.classFromXML(selElem, SequenceSelectionWithDocuments.class);
            List<i> jobs = loadJobs(new ArrayList<AnnotatedPluginDocument>(), preferences);
            return new OneAtATimeNcbiBlastBatch(selection, database, program, wordSize, maxHits, lowComplex, jobs,
                                                describeWithRating, gapped, masking);
        }
        else {
            // Without a stored selection, the selection is built from the documents found in the
            // job nodes, in node order.
            List<AnnotatedPluginDocument> seqs = new ArrayList<AnnotatedPluginDocument>();
            List<i> jobs = loadJobs(seqs, preferences);
            return new OneAtATimeNcbiBlastBatch(new SequenceSelectionWithDocuments(seqs), database, program, wordSize, maxHits, lowComplex, jobs,
                                                describeWithRating, gapped, masking);
        }
    }

    private static List<i> loadJobs(List<AnnotatedPluginDocument> sequences,
                                                       Preferences preferences) throws BackingStoreException {
        List<i> jobs = new ArrayList<i>();

        // Child nodes are read by the names "0" up to the count minus one, so a count of 3 reads
        // nodes "0", "1" and "2".
        int numChildren = preferences.childrenNames().length;
        for (int i = 0; i < numChildren; i++) {
            Preferences prefsForJob = preferences.node("" + i);
            AnnotatedPluginDocument doc = a(prefsForJob);
            // Only non-null documents are added to the caller's list.
            if (doc != null) sequences.add(doc);
            i loadedJob = a_5(prefsForJob);
            if(loadedJob == null) {
                // One job that cannot be loaded abandons the whole load and yields null instead of
                // a partial list, and create then passes that null on as the jobs.
                return null;
            }
            jobs.add(loadedJob);
        }
        return jobs;
    }

    private String describeJob(int jobNumber) throws DatabaseServiceException {
        // An index outside the jobs list throws.
        return jobs.get(jobNumber).a(a_6);
    }

    List<i> getJobs() {
        // This is a read-only view: callers cannot change it, but later changes to jobs show
        // through it.
        return Collections.unmodifiableList(jobs);
    }

    protected void a(RetrieveCallback rcb, d utils, int pos) throws DatabaseServiceException {
        // Narrows the selection to the single sequence at pos, which matches the job at the same
        // index.
        utils.a(rcb, a_8().subSelection(new int[]{ pos }));
    }

    protected void b(RetrieveCallback rcb, d utils, int pos) throws DatabaseServiceException, DocumentOperationException {
        // The query sequence's own name becomes the title, so each result is named after its query
        // alone.
        utils.a(rcb, a_8().subSelection(new int[]{pos}), describeJob(pos),
                ((SequenceDocument) a_8().getSequences().get(pos)).getName());
    }

    protected List<i> b_() throws DocumentOperationException {
        List<i> toReturn = new ArrayList<i>();

        for(int i = 0; i< jobs.size(); i++) {
            i job = jobs.get(i);
            SequenceSelectionWithDocuments selection = a_8();
            // With an empty selection no job can be matched to a sequence, so resuming is refused
            // and job.b() is included in the message.
            if (selection.getSequences().size() == 0) {
                throw new DocumentOperationException("Ncbi Blast job was in a corrupted state and cannot be resumed.\n\n" +
                        "Job URL was: " + job.b());
            }
            SequenceDocument querySequence = (SequenceDocument) selection.getSequences().get(i);
            // Zero-length queries are handed a message through job.a and left out. For example,
            // lengths 120, 0 and 45 return the jobs for positions 0 and 2.
            if (querySequence.getSequenceLength() == 0) {
                job.a("The query was of zero length which Ncbi BLAST cannot accept");
            }
            else {
                toReturn.add(job);
            }
        }
        return toReturn;
    }

    protected String a() {
        // Returns null when no job has a non-null d(). Otherwise it builds one block per message,
        // each listing the affected sequence names and ending with a blank line.
        if(groupFailuresByMessage().size() > 0) {
            String message = "The following sequences failed because: \n";
            for (Map.Entry<String, Set<i>> stringSetEntry : groupFailuresByMessage().entrySet()) {
                message += stringSetEntry.getKey() + "\n";
                for (i job : stringSetEntry.getValue()) {
                     // The job's index in the jobs list gives the index of its sequence in the
                     // selection.
                     message += ((SequenceDocument) a_8().getSequences().get(getJobs().indexOf(job))).getName() + "\n";
                }
                message += "\n";
            }
            return message;
        }
        return null;
    }

    private Map<String, Set<i>> groupFailuresByMessage() {
        // TreeMap keeps the messages in natural string order whatever the job order, while jobs
        // under one message come out in HashSet order.
        TreeMap<String, Set<i>> groups = new TreeMap<String, Set<i>>();

        for(i job : jobs) {
            String message = job.d();
            // Jobs whose d() is null are left out of every group.
            if(message != null) {
                Set<i> group = groups.get(message);
                if(group == null) {
                    group = new HashSet<i>();
                    groups.put(message, group);
                }
                group.add(job);
            }
        }
        return groups;

    }

    public static final String JOB_DETAILS_ELEMENT_NAME = "jobDetails";
    private static final String JOB_ELEMENT_NAME = "job";

    public Element toXML() {
        Element elem = super.toXML();
        Element jobDetailsElem;
        // All jobs go inside one jobDetails wrapper in list order, which the Element constructor
        // depends on.
        elem.addContent(jobDetailsElem = new Element(JOB_DETAILS_ELEMENT_NAME));
        for(i job : jobs) {
            jobDetailsElem.addContent(XMLSerializer.classToXML(JOB_ELEMENT_NAME, job));
        }
        return elem;
    }

    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        OneAtATimeNcbiBlastBatch that = (OneAtATimeNcbiBlastBatch) o;

        // Lists compare element by element in order, and a null list equals only another null
        // list.
        if (jobs != null ? !jobs.equals(that.jobs) : that.jobs != null) return false;

        return true;
    }

    public int hashCode() {
        int result = super.hashCode();
        // Combines the superclass hash with the jobs list hash using the usual multiply-by-31
        // step, consistent with equals.
        result = 31 * result + (jobs != null ? jobs.hashCode() : 0);
        return result;
    }
}
