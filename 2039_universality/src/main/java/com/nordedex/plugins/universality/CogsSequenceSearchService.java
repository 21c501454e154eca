/*
 * Runs a sequence search that BLASTs a query against a local COGs protein database and maps each
 * hit to its COG record and functional group. It then returns the hit sequences, each with a note,
 * followed by a summary document. sequenceSearch drives three stages through one composite
 * callback: blastAgainstCogs ranks hits and names them, findCogsForSequences scans the whog file
 * for the records holding those names, and the sequences are read from the local FASTA file
 * myva.aa or fetched from the NCBI protein service with a local fallback. DisplayData arrays are
 * paired by index with the hit-name arrays and each stage fills them in place, so every helper
 * expects the two to line up. Cancellation is checked between stages, and several helpers return
 * null when canceled.
 */
package com.nordedex.plugins.universality;

import com.nordedex.geneious.common.documents.DefaultFolderViewDocument;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.BasicSearchQuery;
import com.nordedex.geneious.publicapi.databaseservice.CompositeRetrieveCallback;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.QueryField;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.DocumentNoteField;
import com.nordedex.geneious.publicapi.documents.DocumentNoteType;
import com.nordedex.geneious.publicapi.documents.DocumentNoteUtilities;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultAminoAcidSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.utilities.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.jdom.Element;

/**
 * Only sequence search reaches the data: the search field list is empty and retrieve always
 * throws.
 */
class CogsSequenceSearchService extends DatabaseService {
    public QueryField[] getSearchFields() {
        return new QueryField[0];
    }

    public void retrieve(Query query, RetrieveCallback callback, URN[] urnsToNotRetrieve) throws DatabaseServiceException {
        throw new UnsupportedOperationException("Retrieve not supported, use seqeunceSearch instead");
    }

    public String getUniqueID() {
        return "TheOnlyCOGsDatabase";
    }

    public String getName() {
        return "COGs";
    }

    public String getDescription() {
        return CogsDatabase.getDescription();
    }

    public String getHelp() {
        return null;
    }

    public Icons getIcons() {
        return null;
    }

    /**
     * Offers one program, keyed and labelled by the same string, for nucleotide and protein
     * queries; any other query type gets an empty map and so no program.
     */
    public Map<String, String> getSequenceSearchPrograms(SequenceSearchQueryType queryType) {
        Map<String, String> programs = new HashMap<String, String>();
        if(queryType == SequenceSearchQueryType.NUCLEOTIDE || queryType == SequenceSearchQueryType.PROTEIN) {
            programs.put("COGs BLAST", "COGs BLAST");
        }
        return programs;
    }

    /**
     * Options can only be built once CogsDatabase reports ready; sequenceSearch later reads the
     * hits, retrieve and SeqSource values from the options it is given.
     */
    public Options getSequenceSearchOptions(String program) {
        if(!CogsDatabase.isDatabaseReady()) throw new IllegalStateException("It is illegal to call getSequenceSearchOptions unless Custom Blast is set up");
        return new CogsOptions();
    }

    /**
     * Runs the whole pipeline for one query. It returns with no results when the database is not
     * ready or the search is canceled between stages. Errors from BLAST, the whog file or sequence
     * reading become DatabaseServiceException. With retrieve set to single it returns one sequence
     * per hit, with all it returns every member of each hit's COG, and any other value adds only
     * the summary document.
     */
    public void sequenceSearch(final AnnotatedPluginDocument query, String program, Options options, final RetrieveCallback realCallback) throws DatabaseServiceException {
        if (!CogsDatabase.isDatabaseReady()) return;
        // Progress is weighted 20% BLAST, 20% COG lookup and 60% sequence retrieval; the three
        // beginSubTask calls below must stay in this order to match the weights.
        final CompositeRetrieveCallback c = new CompositeRetrieveCallback(realCallback, new double[]{0.2, 0.2, 0.6});
        c.setFolderViewDocument(DocumentUtilities.createAnnotatedPluginDocument(new DefaultFolderViewDocument(Collections.<AnnotatedPluginDocument>emptyList(), null)));
        c.beginSubTask();
        c.setProgress(0);
        // Local FASTA source of COG protein sequences, also used when NCBI does not supply a
        // sequence.
        final File source = new File(CogsDatabase.getDataDirectory() + File.separator + "myva.aa");
        if (!FileUtilities.exists(source)) {
            throw new DatabaseServiceException("<html>Can't find COGs database file!</html>", false);
        }
        // One DisplayData per requested hit, and the option value is cast to Integer. Every slot
        // is created up front because blastAgainstCogs writes into data[i] without creating it.
        DisplayData[] data = new DisplayData[(Integer) options.getValue("hits")];
        for (int i = 0; i < data.length; i++){
            data[i]=new DisplayData();
        }
        String[] hitNames;
        try {
            hitNames = blastAgainstCogs((SequenceDocument)query.getDocumentOrNull(), ((Integer) options.getValue("hits")), data, c);
        } catch (DocumentOperationException e) {
            // A BLAST failure after the user canceled ends the search quietly instead of raising
            // an error.
            if (realCallback.isCanceled()) {
                return;
            }
            throw new DatabaseServiceException("<html>Error blasting COGs: " + e.getMessage(), false);
        }
        if (c.isCanceled()) {
            return;
        }
        c.beginSubTask();
        // BLAST can return fewer hits than requested, so data is trimmed to stay index-aligned
        // with hitNames; e.g. 5 requested and 3 hits keeps data[0..2].
        if (data.length > hitNames.length) {
            DisplayData[] oldData = data;
            data = new DisplayData[hitNames.length];
            System.arraycopy(oldData, 0, data, 0, hitNames.length);
        }
        // groups[i] is the COG record containing hitNames[i], or null when no record lists that
        // name.
        Cog[] groups = null;
        try {
            groups = findCogsForSequences(hitNames, c,data);
        } catch (IOException e) {
            throw new DatabaseServiceException(e.getMessage(), false);
        }
        if (c.isCanceled()) {
            return;
        }
        c.beginSubTask();

        // The string is compared exactly, so single and all are the only values that retrieve
        // sequences.
        if (options.getValueAsString("retrieve").equals("single")) {
            SequenceDocument[] docs;
            try {
                if (!options.getValueAsString("SeqSource").equals("NCBI")) {
                    // Local path: reads the matching records from myva.aa, then fills GenBank
                    // accessions into data for the notes. A missing or unparsable accession file
                    // is ignored here.
                    docs = readSequences(hitNames, new BufferedReader(new FileReader(source)), c);
                    if (c.isCanceled()) {
                        return;
                    }
                    try {
                        loadGenbankAccessions(hitNames, c, data);
                    } catch (IOException e) {
                        //do nothing.
                    }
                } else {
                    // The NCBI path splits this stage into two subtasks: downloading by accession,
                    // then reading from the local file any sequences NCBI did not return.
                    CompositeRetrieveCallback cc = new CompositeRetrieveCallback(c, 2);
                    cc.beginSubTask();
                    docs = fetchNcbiSequences(hitNames,cc,data);
                    if (cc.isCanceled()) {
                        return;
                    }
                    // docs has one slot per hit name, and a null slot means nothing was downloaded
                    // for it (no accession or a failed retrieval); e.g. if only hit 1 failed,
                    // missed is [hitNames[1]].
                    ArrayList<String> missed = new ArrayList<String>();
                    for (int i = 0; i < docs.length; i++) {
                        if (docs[i] == null) {
                            missed.add(hitNames[i]);
                        }
                    }
                    cc.beginSubTask();
                    if (missed.size() > 0) {
                        BufferedReader reader = new BufferedReader(new FileReader(source));
                        SequenceDocument[] missedDocs = readSequences(missed.toArray(new String[0]), reader, cc);
                        if (cc.isCanceled()) {
                            return;
                        }
                        // Null slots are filled from missedDocs in order, walking docs in the same
                        // order missed was built.
                        int curMissed = 0;
                        for (int i = 0; i < docs.length; i++) {
                            if (docs[i] == null) {
                                docs[i] = missedDocs[curMissed];
                                curMissed++;
                            }
                        }
                        // Tells the user which names came from the local file instead of NCBI.
                        showUndownloadedSequencesDialog(missed);
                    }
                }
            } catch (IOException e) {
                throw new DatabaseServiceException(e.getMessage(), false);
            }
            // Each sequence becomes a document carrying a hit note built from the DisplayData at
            // the same index, so docs and data must stay aligned.
            for (int i = 0; i < docs.length; i++) {
                AnnotatedPluginDocument document = DocumentUtilities.createAnnotatedPluginDocument(docs[i]);
                AnnotatedPluginDocument.DocumentNotes notes = document.getDocumentNotes(true);
                notes.setNote(createHitNote(data[i]));
                notes.saveNotes();
                c.add(document, Collections.<String, Object>emptyMap());
            }
        } else if (options.getValueAsString("retrieve").equals("all")) {
            // Starts with one entry per hit. retrieveAllMatchingSequences replaces each row with
            // one entry per COG member, and because the outer array is shared, the loop below sees
            // the widened rows.
            final DisplayData[][] matchingSequenceNames = new DisplayData[data.length][1];
            for(int i = 0; i< matchingSequenceNames.length; i++) {
                for(int j =0;j< matchingSequenceNames[i].length;j++){
                    matchingSequenceNames[i][j]=new DisplayData(data[i]);
                }

            }
            final ArrayList<String> missing = new ArrayList<String>();
            // singleGroup is false here, so every member of each COG is loaded, not only those in
            // the hit's group. missing collects the names read locally after NCBI did not supply
            // them.
            SequenceDocument[][] docs = retrieveAllMatchingSequences(hitNames, false, source, missing, options.getValueAsString("SeqSource").equals("NCBI"), matchingSequenceNames, c);
            // A null result means a cancel, an unmapped category (after a dialog) or an
            // unavailable NCBI service stopped the load.
            if (docs == null || c.isCanceled()) {
                return;
            }
            for (int i = 0; i < docs.length; i++) {
                // Rows and members with no loaded sequence are null and are skipped.
                if (docs[i] == null) {
                    continue;
                }
                for (int j = 0; j < docs[i].length; j++) {
                    if (docs[i][j] == null) {
                        continue;
                    }
                    AnnotatedPluginDocument document = DocumentUtilities.createAnnotatedPluginDocument(docs[i][j]);
                    AnnotatedPluginDocument.DocumentNotes notes = document.getDocumentNotes(true);
                    notes.setNote(createHitNote(matchingSequenceNames[i][j]));
                    notes.saveNotes();
                    c.add(document, Collections.<String, Object>emptyMap());
                }
            }
            if (missing.size() > 0) {
                showUndownloadedSequencesDialog(missing);
            }
        }
        // Fills GenBank accessions for the summary on every branch, including those that never
        // loaded them; a failure here leaves the accessions unset.
        try {
            loadGenbankAccessions(hitNames, realCallback, data);
        } catch (IOException e) {
            //do nothing.
        }
        // The summary document is added last and pairs data, groups and hitNames by index.
        c.add(new CogsInfoDocument("COGs Results", Arrays.asList(data), Arrays.asList(groups),Arrays.asList(hitNames)), Collections.<String, Object>emptyMap());
    }

    /**
     * Lists the names NCBI could not supply; the dialog is suppressed under tests so no modal
     * window blocks them.
     */
    private void showUndownloadedSequencesDialog(ArrayList<String> missing) {
        if(TestGeneious.isRunningTest()) return;
        StringBuilder message = new StringBuilder("<html>The following sequences could not be downloaded from NCBI.  They have been retrieved from the local COGs database instead:<ul>");
        for (String b : missing) {
            message.append("<li>"+b+"</li>");
        }
        message.append("</ul></html>");
        Dialogs.showMessageDialog(message.toString(), "Sequences could not be Downloaded");
    }

    /**
     * Builds a note from one hit's DisplayData. The note type is looked up by its code and
     * registered only when absent, so later calls reuse it. The field codes set below must match
     * the codes declared here.
     */
    private static DocumentNote createHitNote(DisplayData j){
        DocumentNoteType note = DocumentNoteUtilities.getNoteType("COGSNote");
        if (note == null) {
            note = DocumentNoteUtilities.createNewNoteType("COGs Note", "COGSNote", "Hit information from the COGS Database",
                    Arrays.asList(DocumentNoteField.createTextNoteField("Sequence Name", "The COGs Name of the original sequence", "SequenceName", Collections.EMPTY_LIST, false),
                    DocumentNoteField.createTextNoteField("Genbank Sequence Name", "The Genbank Name of the original sequence", "GenbankName", Collections.EMPTY_LIST, false),
                    DocumentNoteField.createDecimalNoteField("Hit e-Value", "The e-Value of the BLAST Hit on the Sequence", "SequenceHit", Collections.EMPTY_LIST, false),
                    DocumentNoteField.createTextNoteField("COG Name", "The name of the COG containing this sequence", "CogName", Collections.EMPTY_LIST, false),
                    DocumentNoteField.createIntegerNoteField("Group Size", "The number of sequences conatined in the COG Group", "GroupSize", Collections.EMPTY_LIST, false),
                    DocumentNoteField.createTextNoteField("Group Category", "The category of the COG Group", "GroupCategory", Collections.EMPTY_LIST, false)), true);
            DocumentNoteUtilities.setNoteType(note);
        }
        DocumentNote newNote = note.createDocumentNote();
        newNote.setFieldValue("SequenceName", j.getSequenceName());
        newNote.setFieldValue("GenbankName",j.getGenbankAccession());
        newNote.setFieldValue("SequenceHit",j.getEValue());
        newNote.setFieldValue("CogName",j.getCogName());
        newNote.setFieldValue("GroupSize",j.getCogSize());
        newNote.setFieldValue("GroupCategory",j.getCogCategory());
        return newNote;
    }
    /**
     * Runs the local BLAST service against the myva database and returns up to limit hit
     * descriptions, writing each name and e-value into data[i]. data must already hold at least
     * min(limit, hits) created entries. Throws DocumentOperationException when BLAST reports no
     * hits.
     */
    private static String[] blastAgainstCogs(SequenceDocument query, int limit, final DisplayData[] data, ProgressListener dialog) throws DatabaseServiceException, DocumentOperationException {
        dialog.setMessage("Finding your sequence in COGs");
        // Chooses blastx for nucleotide queries and blastp for protein queries by appending x or p
        // to the service id.
        DatabaseService blast = (DatabaseService) PluginUtilities.getGeneiousService("localblast_blast" + (query instanceof NucleotideSequenceDocument ? "x" : "p"));
        HashMap<String, String> options = new HashMap<String, String>();
        options.put("blastDatabase", "myva");
        BasicSearchQuery searchQuery = Query.Factory.createExtendedQuery(query.getSequenceString(), options);
        final ArrayList<PluginDocument> hitDocuments = new ArrayList<PluginDocument>();
        final ArrayList<Double> evalues = new ArrayList<Double>();
        // The callback collects hit documents and e-values from both add variants. The annotated
        // variant skips hits with no evalue property or no loaded document.
        blast.retrieve(searchQuery, new RetrieveCallback(dialog) {

            @Override
            protected boolean _isCanceled() {
                return dialog.isCanceled();
            }

            @Override
            protected void _add(PluginDocument document, Map<String, Object> searchResultProperties) {
                hitDocuments.add(document);
                if (searchResultProperties == null)
                    Logs.fine("searchResultProperties is null!");
                else {
                    Logs.fine(searchResultProperties.get("evalue").toString());
                    evalues.add(Double.parseDouble(searchResultProperties.get("evalue").toString()));
                }
            }

            @Override
            protected void _add(AnnotatedPluginDocument document, Map<String, Object> searchResultProperties) {
                Object evalue = searchResultProperties.get("evalue");
                if (evalue != null) {
                    PluginDocument doc = document.getDocumentOrNull();
                    if (doc != null) {
                        hitDocuments.add(doc);
                        Logs.fine(evalue.toString());
                        evalues.add(Double.parseDouble(searchResultProperties.get("evalue").toString()));
                    }
                }
            }

        }, new URN[0]);
        if (hitDocuments.size() == 0) throw new DocumentOperationException("BLASTing the COGs database produced no significant hits.");
        Double[] eValues = evalues.toArray(new Double[0]);

        // Insertion sort of eValues into ascending order, shifting eValuesLocation entries along
        // with the values they move past; e.g. [0.5, 0.01, 0.2] becomes [0.01, 0.2, 0.5].
        int[] eValuesLocation = new int[eValues.length];
        for (int i = 0; i < eValuesLocation.length; i++) eValuesLocation[i] = i;
        for (int i = 1; i < eValues.length; i++) {
            int curSpot = i;
            double val = eValues[curSpot];
            while (curSpot > 0 && eValues[curSpot - 1] > val) {
                eValues[curSpot] = eValues[curSpot - 1];
                eValuesLocation[curSpot] = eValuesLocation[curSpot - 1];
                curSpot--;
            }
            eValues[curSpot] = val;
        }



        // Keeps at most limit hits; e.g. limit 10 with 4 hits gives 4 names.
        String[] hitNames = new String[Math.min(limit,eValues.length)];
        for (int i = 0; i < hitNames.length; i++) {
            hitNames[i] = hitDocuments.get(eValuesLocation[i]).getDescription();
            data[i].setSequenceName(hitDocuments.get(eValuesLocation[i]).getDescription());
            data[i].setEValue(eValues[i]);
        }
        return hitNames;
    }

    /**
     * Loads every sequence in each hit's COG. Step 1 (10% of progress) finds the COG records. Step
     * 2 maps each hit's category key to a group and widens data[i] to one DisplayData per member,
     * with accessions filled in. Step 3 reads the sequences locally or from NCBI. missed must
     * start empty and receives the names NCBI did not supply. Returns null on cancel, an unmapped
     * category or a missing NCBI service.
     */
    private static SequenceDocument[][] retrieveAllMatchingSequences(String[] hits, boolean singleGroup, final File source, ArrayList<String> missed, boolean ncbi, final DisplayData[][] data, ProgressListener c) throws DatabaseServiceException {
        assert missed.size() == 0;
        BufferedReader r = null;
        try {
            CompositeProgressListener toplevel = new CompositeProgressListener(c, new double[]{0.1, 0.9});
            // groupsToLoad is aligned with hits; a null entry means no COG record lists that hit,
            // and its rows stay null.
            Cog[] groupsToLoad = assignCogsToData(hits, toplevel, data);
            if (groupsToLoad == null) {
                return null;
            }
            toplevel.beginNextSubtask();
            CompositeProgressListener allHitsNameDone = new CompositeProgressListener(toplevel, groupsToLoad.length);
            if (allHitsNameDone.isCanceled()) {
                return null;
            }
            //Step 2: Get names of all hits
            String[][] allHits = new String[groupsToLoad.length][];
            for (int i = 0; i < groupsToLoad.length; i++) {
                allHitsNameDone.beginSubtask();
                Cog collection = groupsToLoad[i];
                if (collection == null) {
                    continue;
                }
                // The hit's category key is mapped to the index of the GROUP_MEMBERS row that
                // lists it; if several rows list it, the last one wins.
                String category = collection.findKeyOf(hits[i]);
                int groupNum = -1;
                for(int j =0;j< UniversalityPlugin.GROUP_MEMBERS.length && !allHitsNameDone.isCanceled();j++){
                    for (String member : UniversalityPlugin.GROUP_MEMBERS[j]) {
                        if (member.equals(category)) {
                            groupNum = j;
                            collection.setGroup(j);
                        }
                    }
                }
                if(allHitsNameDone.isCanceled()){
                    return null;
                }
                // An unmapped category stops the whole load after telling the user, rather than
                // skipping just that hit.
                if (groupNum == -1) {
                    Dialogs.showMessageDialog("ERROR: cannot find \"" + category + "\" in any group. (heading is " + hits[i] + ")", "Cannot Find Category");
                    return null;
                }
                if (singleGroup) {
                    allHits[i] = collection.getGroupHits(groupNum);
                } else {
                    allHits[i] = collection.getAllHits();
                }
                // The single seeded entry holds the hit's BLAST data. Each member gets a
                // DisplayData built from it, then its own name, category and size.
                DisplayData oldData = data[i][0];
                data[i] = new DisplayData[allHits[i].length];
                for (int j = 0; j < data[i].length; j++) {
                    data[i][j] = new DisplayData(oldData);
                    data[i][j].setCogSize(collection.countGroupHits(groupNum));
                    data[i][j].setCogName(collection.getHeader());
                    int temp = collection.findGroup(allHits[i][j]);
                    if (temp >= 0) {
                        data[i][j].setCogCategory(UniversalityPlugin.GROUP_NAMES[temp]);
                    }else{
                        // A member outside every group gets the literal text null as its category.
                        data[i][j].setCogCategory("null");
                    }
                    data[i][j].setCogSize(collection.countGroupHits(temp));
                    data[i][j].setSequenceName(allHits[i][j]);
                }
                // Accessions are filled per row without progress reporting, and an IOException
                // here aborts the load.
                loadGenbankAccessions(allHits[i], ProgressListener.EMPTY, data[i]);
            }
            //Step 3: Load all related sequences
            SequenceDocument[][] docs;
            // The local path scans myva.aa once to serve every row.
            if (!ncbi) {
                r = new BufferedReader(new FileReader(source));
                docs = readSequencesPerCog(allHits, r, allHitsNameDone);
                r.close();
            }else {
                // One NCBI fetch pass per COG row. A null row result means the service was missing
                // or the fetch was canceled, and it ends the load.
                docs = new SequenceDocument[groupsToLoad.length][];
                CompositeProgressListener first = new CompositeProgressListener(allHitsNameDone, groupsToLoad.length);
                for (int i = 0; i < groupsToLoad.length; i++) {
                    first.beginSubtask("COG " + (i + 1) + " of " + groupsToLoad.length);
                    if (allHits[i] != null) {
                        docs[i] = fetchNcbiSequences(allHits[i], first,data[i]);
                        if (docs[i] == null) return null;
                    }
                }
                // Collects, row by row, the members that have no downloaded sequence so they can
                // be read locally.
                for (int i = 0; i < groupsToLoad.length; i++) {
                    if (allHits[i] == null) continue;
                    for (int j = 0; j < allHits[i].length; j++) {
                        if (docs[i][j] == null) {
                            missed.add(allHits[i][j]);
                        }
                    }
                }
                if(allHitsNameDone.isCanceled()){
                    return null;
                }
                if (missed.size() > 0) {
                    BufferedReader reader = new BufferedReader(new FileReader(source));
                    SequenceDocument[] missedDocs = readSequences(missed.toArray(new String[0]), reader, allHitsNameDone);
                    if (allHitsNameDone.isCanceled()) {
                        return null;
                    }
                    // Refills the null slots in the same row and column order that was used to
                    // build missed.
                    int curMissed = 0;
                    for (int i = 0; i < groupsToLoad.length; i++) {
                        if (docs[i] == null) continue;
                        if (allHits[i] == null) continue;
                        for (int j = 0; j < allHits[i].length; j++) {
                            if (docs[i][j] == null) {
                                docs[i][j] = missedDocs[curMissed];
                                curMissed++;
                            }
                        }
                    }
                }
            }

            return docs;
        } catch (IOException e) {
            throw new DatabaseServiceException(e.getMessage(), false);
        } finally {
            GeneralUtilities.attemptClose(r);
        }
    }

    /**
     * Reads the myva=gb file, where each line is a name and an accession separated by one space.
     * It returns an array aligned with hits holding each name's accession, or null where none was
     * found. Every equal hit name gets the accession and data[i] is updated too, so data must be
     * at least as long as hits. Throws for a missing file or a line without exactly two fields,
     * and returns null if canceled.
     */
    public static String[] loadGenbankAccessions(String[] hits, ProgressListener c, DisplayData[] data) throws IOException {
        Logs.fine("names.length: " + hits.length);
        Logs.fine("data.length: " + data.length);
        String[] results = new String[hits.length];
        File source = new File(CogsDatabase.getDataDirectory() + File.separator + "myva=gb");
        if (!FileUtilities.exists(source)) {
            throw new FileNotFoundException("Cannot find the Genbank Accession file (myva=gb)");
        }
        BufferedReader r = null;
        try {
            String line;
            r = new BufferedReader(new FileReader(source));
            // Each file line is compared with every hit, so the cost is the number of lines times
            // the number of hits.
            while ((line = r.readLine()) != null && !c.isCanceled()) {
                String[] split = line.split(" ");
                if (split.length != 2) {
                    throw new IOException("File " + source.getName() + " contains line \"" + line + "\", which can't be parsed properly.");
                }
                String name = split[0];
                String accession = split[1];
                for(int i = 0; i< hits.length; i++) {
                    if(hits[i].equals(name)) {
                        results[i] = accession;
                        data[i].setGenbankAccession(accession);
                    }
                }
                if(c.isCanceled()){
                    return null;
                }
            }
        } finally {
            GeneralUtilities.attemptClose(r);
        }
        return results;
    }

    /**
     * Downloads one protein per hit from the NCBI protein service by its GenBank accession. A name
     * with no accession, or whose download failed and was not retried, leaves a null slot that
     * callers fill from the local file. Returns null when canceled before starting or when the
     * service is unavailable.
     */
    public static SequenceDocument[] fetchNcbiSequences(String[] names, final ProgressListener c, DisplayData[] data) throws IOException {
        String[] genbank = loadGenbankAccessions(names, ProgressListener.EMPTY,data);
        if(c.isCanceled()) return null;
        c.setMessage("Loading NCBI Sequence Names from COGs.");
        CompositeProgressListener ps = new CompositeProgressListener(c, genbank.length);
        DatabaseService ncbi = (DatabaseService) PluginUtilities.getGeneiousService("NCBI_protein_gpc");
        if (ncbi == null) {
            Dialogs.showMessageDialog("Cannot find the NCBI GenBank Service!", "Cannot Find GenBank");
            return null;
        }
        final SequenceDocument[] docs = new SequenceDocument[names.length];
        // redo marks a retry of the same index, so its progress subtask is not begun a second
        // time.
        boolean redo = false;
        for (int i = 0; i < genbank.length && !ps.isCanceled(); i++) {
            if (!redo) {
                ps.beginSubtask();
            }
            String gb = genbank[i];
            final int curRec = i;
            if (gb != null) {
                // The query's search text is the accession, and toXML and fromXML round-trip it
                // under a query child element.
                BasicSearchQuery sq = new BasicSearchQuery() {
                    String searchText = gb;
                    public String getSearchText() {
                        return searchText;
                    }
                    public Object getExtendedOptionValue(String optionCode) {return null;}
                    public boolean isBrowse() {
                        return false;
                    }
                    public Element toXML() {
                        Element root = new Element("Search");
                        Utils.a(root, "query", gb);
                        return root;
                    }
                    public void fromXML(Element queryElement) throws XMLSerializationException {
                        searchText = queryElement.getChildText("query");
                    }
                };
                RetrieveCallback rc = new RetrieveCallback() {
                    // done becomes true after the first sequence arrives, and _isCanceled then
                    // reports cancel so the retrieval stops after one result.
                    private AtomicBoolean done = new AtomicBoolean(false);

                    protected boolean _isCanceled() {
                        return done.get() || ps.isCanceled();
                    }

                    protected void _add(PluginDocument document, Map<String, Object> searchResultProperties) {
                        // Each callback writes only its own curRec slot of docs.
                        docs[curRec] = (SequenceDocument) document;
                        done.set(true);
                    }

                    protected void _add(AnnotatedPluginDocument document, Map<String, Object> searchResultProperties) {
                        PluginDocument doc = document.getDocumentOrNull();
                        if (doc != null) {
                            docs[curRec] = (SequenceDocument) doc;
                            done.set(true);
                        }
                    }

                    protected void _setStatus(String message, long totalNumberOfDocuments, boolean totalNumberOfDocumentsEstimated, long predictedTimeToRetrieve, long numberOfBytesDownloaded, long totalNumberOfBytesToDownload) {
                        String text = "Downloading NCBI sequence " + (curRec + 1) + " of " + genbank.length + " (" + numberOfBytesDownloaded + " bytes downloaded)";
                        ps.setMessage(text);
                    }

                    protected void _setProgress(double fractionComplete) {
                        ps.setProgress(fractionComplete);
                    }

                    protected void _setMessage(String message) {
                    }
                };
                try {
                    ncbi.retrieve(sq, rc, new URN[0]);
                    redo = false;

                } catch (DatabaseServiceException e) {
                    // A failure not caused by cancel asks whether to retry, and under tests the
                    // retry is taken without asking. Decrementing i with redo set makes the loop
                    // repeat this accession on its next pass.
                    if (!rc.isCanceled()) {
                        String message = "<html>Error fetching " + gb + " from Genbank: " + e.getMessage() + ".<br>Retry?</html>";
                        if (TestGeneious.isRunningTest() || Dialogs.showYesNoDialog(message, "Error fetching " + gb + " from Genbank", GuiUtilities.getMainFrame(), Dialogs.DialogIcon.WARNING)) {
                            i--;
                            redo = true;
                        }
                    }
                }
            }

        }
        return docs;
    }

    /**
     * Parses the FASTA stream once and, at each header, checks every name in every row.
     * results[i][j] holds the record for searchNames[i][j], or null if it was not found, and null
     * rows stay null. Returns null if canceled. The first line must be a header.
     */
    public static SequenceDocument[][] readSequencesPerCog(String[][] searchNames, BufferedReader br, ProgressListener c) throws IOException {
        c.setMessage("Loading Sequences from COGs Database.");
        // last holds the header whose sequence lines are being collected; its record is stored
        // only when the next header begins.
        String last = br.readLine().replaceFirst(">", "");
        String cur = "";
        String line;
        int count = 1;
        SequenceDocument[][] results = new SequenceDocument[searchNames.length][];
        while ((line = br.readLine()) != null && !c.isCanceled()) {
            c.setProgress(count / 192987.0);
            if (line.startsWith(">")) {
                count++;
                String lastToAdd = last;
                last = line.replaceFirst(">", "");

                for (int i = 0; i < searchNames.length; i++) {
                    if (searchNames[i] != null) {
                        if (results[i] == null) {
                            results[i] = new SequenceDocument[searchNames[i].length];
                        }
                        for (int j = 0; j < searchNames[i].length; j++) {
                            if (searchNames[i][j].equals(lastToAdd)) {
                                results[i][j] = new DefaultAminoAcidSequence(lastToAdd, "A COGs Sequence.", cur, new Date());
                            }
                        }
                    } else {
                        results[i] = null;
                    }
                }
                cur = "";
            } else {
                // Sequence lines are joined without separators into one residue string.
                cur += line;
            }
        }
        if (c.isCanceled()) return null;
        return results;
    }

    /**
     * Same FASTA scan as readSequencesPerCog, but returns a flat array of every record whose name
     * appears in searchNames, in file order rather than name order.
     */
    public static SequenceDocument[] readSequences(String[] searchNames, BufferedReader br, ProgressListener c) throws IOException {
        c.setMessage("Loading Sequences from COGs Database.");
        ArrayList<SequenceDocument> docs = new ArrayList<SequenceDocument>();
        String last = br.readLine().replaceFirst(">", "");
        String cur = "";
        String line;
        int count = 1;
        while ((line = br.readLine()) != null && !c.isCanceled()) {
            // Progress is clamped to 1.0.
            c.setProgress(Math.min((double) count / 192987.0, 1.0));
            if (line.startsWith(">")) {
                count++;
                String lastToAdd = last;
                last = line.replaceFirst(">", "");
                // A name listed twice in searchNames adds the record twice.
                for (String name : searchNames) {
                    if (name.equals(lastToAdd)) {
                        docs.add(new DefaultAminoAcidSequence(lastToAdd, "A COGs Sequence.", cur, new Date()));
                    }
                }
                cur = "";
            } else {
                cur += line;
            }
        }
        if (c.isCanceled()) return null;
        return docs.toArray(new SequenceDocument[0]);
    }

    /**
     * Runs findCogsForSequences on scratch DisplayData, then copies each hit's COG name into every
     * entry of its row, creating any missing entries. data must have at least as many rows as
     * hits.
     */
    private static Cog[] assignCogsToData(String[] hits, ProgressListener c, DisplayData[][] data) throws IOException {
        DisplayData[] oldData = new DisplayData[data.length];
        for(int i = 0; i< oldData.length; i++){
            oldData[i]=new DisplayData();
        }
        Cog[] groupsToLoad = findCogsForSequences(hits, c, oldData);

        if(c.isCanceled()){
            return null;
        }
        for(int i =0;i<data.length;i++){
            for(int j =0;j< data[i].length;j++){
                if(data[i][j]==null){
                    data[i][j]=new DisplayData();
                }
                data[i][j].setCogName(oldData[i].getCogName());
            }
        }
        return groupsToLoad;
    }


    /**
     * Finds the COGs that matches the given hit names
     */
    private static Cog[] findCogsForSequences(String[] hits, ProgressListener c, DisplayData[] data) throws IOException {
        // Reads the whog file. A line starting with [ opens a COG record. A line whose third
        // character is not a space starts a category key taken from characters 2 to 4, counted
        // from zero. Text from column 8 on lists member names and may continue on the following
        // lines.
        File source = new File(CogsDatabase.getDataDirectory() + File.separator + "whog");
        if (!FileUtilities.exists(source)) {
            throw new FileNotFoundException("Could not find the COGs database file (" + source.getCanonicalPath() + ")");
        }
        String curCog = "";
        String allLines = "";
        c.setMessage("Finding the COG that contains your sequence");
        BufferedReader br = null;
        String line;
        int lineNumber = 1;
        Cog rec;
        // results[i] and groups[i] are aligned with hits; groups stays 0 for a hit that is never
        // matched.
        Cog[] results = new Cog[hits.length];
        int[] groups = new int[hits.length];
        int curHit = 0;
        try {
            br = new BufferedReader(new FileReader(source));
            rec = new Cog(br.readLine());
            while ((line = br.readLine()) != null) {
                c.setProgress(Math.min((double) lineNumber / 96464.0, 1.0));
                if (line.startsWith("[")) {
                    // curHit stays 0, so this early return happens only when hits is empty.
                    if (curHit >= results.length) {
                        return results;
                    }
                    rec = new Cog(line);
                    lineNumber++;
                    if (c.isCanceled()) {
                        return null;
                    }
                    continue;
                }
                // Lines shorter than 8 characters carry no names and are skipped, which also keeps
                // charAt(2) and substring(8) in range.
                if (line.length() < 8) {
                    continue;
                }
                if (line.charAt(2) != ' ') {
                    // When a new key starts, the names gathered for the previous key are stored in
                    // rec and each is checked against every hit. A match records rec and, through
                    // GROUP_MEMBERS, the index and name of the group that lists the hit's key.
                    if (!curCog.equals("")) {
                        rec.addHits(curCog, allLines.split(" "));
                        for (String hit : rec.getHits(curCog)) {
                            for (int i = 0; i < hits.length; i++) {
                                if (hit.equals(hits[i])) {
                                    String group = rec.findKeyOf(hits[i]);
                                    for (int j = 0; j < UniversalityPlugin.GROUP_MEMBERS.length && !c.isCanceled(); j++) {
                                        for (String member : UniversalityPlugin.GROUP_MEMBERS[j]) {
                                            if (member.equals(group)) {
                                                groups[i] = j;
                                                Logs.fine("group for " + i + " is: " + UniversalityPlugin.GROUP_NAMES[j] + ", category is "+group);
                                                data[i].setCogCategory(UniversalityPlugin.GROUP_NAMES[j]);
                                            }
                                        }
                                    }
                                    results[i] = rec;
                                }
                            }
                        }
                    }
                    curCog = line.substring(2, 5);
                    allLines = "";
                }
                // Names from column 8 on are appended with one separating space, so a key spread
                // over several lines becomes a single list.
                allLines += (allLines.equals("") ? "" : " ") + line.substring(8, line.length());
                if (c.isCanceled()) {
                    return null;
                }
            }
        } finally {
            GeneralUtilities.attemptClose(br);
        }
        // COG headers are copied into data only after the scan, and only for hits that found a
        // record.
        for(int i =0;i< data.length;i++){
            if(results[i]!=null) {
                data[i].setCogName(results[i].getHeader());
            }
        }
        for (int i = 0; i < results.length; i++) {
            Logs.fine("group for "+i+" is: "+UniversalityPlugin.GROUP_NAMES[groups[i]]);
            if (results[i] != null) {
                // Each found record is rebuilt with new Cog and given the hit's group index before
                // the group size is read from it.
                results[i] = new Cog(results[i]);
                results[i].setGroup(groups[i]);
                data[i].setCogCategory(UniversalityPlugin.GROUP_NAMES[groups[i]]);
                data[i].setCogSize(results[i].countGroupHits(groups[i]));
            }
        }
        return results;
    }
}
