/*
 * Represents a BLAST batch that holds a single job for the whole query selection rather than one
 * job per sequence. The job comes from one of three sources: it is built from the selection's
 * sequences and settings, read back from the "job" child of a saved XML element, or rebuilt from
 * stored preferences through create. The overridden hooks all work on that one job and the full
 * selection: they report its failure, build the retrieval title, and return it as a one-element
 * list.
 */
package com.nordedex.plugins.ncbi.blast.ncbiblast.allatoncebatch;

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

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.prefs.Preferences;

import org.jdom.Element;

public class AllAtOnceNcbiBlastBatch extends NcbiBlastBatch {

    private final i job;
    public static final String JOB_ELEMENT_NAME = "job";

    public AllAtOnceNcbiBlastBatch(SequenceSelectionWithDocuments selection,
                                   Map<String, String> additionalProperties, BlastDatabase db, BlastProgram prog,
                                   int wordSize, int maxHits, boolean lowComplex, boolean isGapped,
                                   boolean isMasking) throws DatabaseServiceException {
        super(selection, db, prog, wordSize,  maxHits, lowComplex, null, isGapped, isMasking);
        // The job receives the converted sequence list, the database's c value, the program name
        // and the word size; maxHits and the masking and gapping flags go only to the superclass.
        job = new i(n.a(selection.getSequences()), additionalProperties, db.c, prog.programName, wordSize);

    }

    public AllAtOnceNcbiBlastBatch(Element elem) throws XMLSerializationException {
        super(elem);
        // Reads back the child that toXML appends, so both must keep using JOB_ELEMENT_NAME;
        // super(elem) has already restored the base state from the same element.
        job = (i) XMLSerializer.classFromXML(elem.getChild(JOB_ELEMENT_NAME));
    }

    public static NcbiBlastBatch create(String describeWithRating, BlastProgram program, BlastDatabase database,
                                        int wordSize, int maxHits, boolean lowComplex, boolean gapped,
                                        boolean masking, List<AnnotatedPluginDocument> sequences,
                                        SequenceSelectionWithDocuments selection, Preferences preferences) {
        // The private constructor takes describeWithRating after lowComplex and the preferences
        // last, so the arguments are reordered here.
        return new AllAtOnceNcbiBlastBatch(selection, database, program, wordSize, maxHits, lowComplex, describeWithRating, gapped,
                masking, preferences);
    }

    private AllAtOnceNcbiBlastBatch(SequenceSelectionWithDocuments selection, BlastDatabase db, BlastProgram prog,
                                    int wordSize, int maxHits, boolean lowComplex, String describeWithRating,
                                    boolean isGapped, boolean isMasking, Preferences options) {
        super(selection, db, prog, wordSize, maxHits, lowComplex, describeWithRating, isGapped, isMasking);
        // Here the job is rebuilt from the stored preferences by a_5 rather than built from the
        // selection.
        job = a_5(options);
    }

    protected void a(RetrieveCallback rcb, d utils, int pos) throws DatabaseServiceException {
        // Ignores pos and passes the whole selection, because there is only one job.
        utils.a(rcb, a_8());
    }

    public i getJob() {
        return job;
    }

    public Element toXML() {
        Element elem = super.toXML();
        // The job is written after the superclass content, under the element name the Element
        // constructor looks for.
        elem.addContent(XMLSerializer.classToXML(JOB_ELEMENT_NAME, job));
        return elem;
    }

    protected String a() {
        // Null means there is no failure to report; otherwise the text from job.d() is prefixed
        // with a fixed reason line.
        if(job.b_4()) {
            String message = "Blast failed. Reason: " + job.d();
            return message;
        }
        return null;
    }

    protected void b(RetrieveCallback rcb, d utils, int position) throws DatabaseServiceException, DocumentOperationException {
        SequenceSelectionWithDocuments selection = a_8();
        List seq = selection.getSequences();
        int selectSize = seq.size();

        // With one sequence the title uses that sequence's name, and position must then be 0 or
        // get throws. With more sequences it uses the count, so three sequences give "Blast of 3
        // sequences".
        String title = "Blast of " + (selectSize == 1 ? ((SequenceDocument)seq.get(position)).getName() : "" + selectSize + " sequences");
        utils.a(rcb, selection, job.a(a_6), title);
    }

    protected List<i> b_() {
        // This is an immutable one-element list, so callers cannot add to it or remove from it.
        return Collections.singletonList(job);
    }

}
