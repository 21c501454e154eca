/*
 * Runs a BLAST search of a query sequence against a local COGs database and returns the matching
 * sequences plus a summary document. The query is BLASTed against the local "myva" database
 * through the local BLAST service, and the best hits by e-value are then located in the "whog"
 * file to find each hit's COG and group. Sequences are then fetched from NCBI or from the local
 * "myva.aa" file, either for the hits alone or for every member of each hit's COG. A DisplayData
 * array, indexed in step with the hit names, carries each hit's name, Genbank name, e-value, COG
 * name, size and category through every stage and ends up in document notes and a
 * CogsInfoDocument. Progress is split over three subtasks, and each stage checks for cancellation
 * before the next one starts.
 */
package com.nordedex.plugins.universality;

import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.plugins.DocumentRetrievalCanceledException;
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
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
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

import jebl.util.ProgressListener;

import org.jdom.Element;

/**
 * Database service whose only entry point is sequenceSearch; it has no text search and no URN
 * retrieval.
 */
class CogsSequenceSearchService extends DatabaseService {

    /**
     * Returning an empty array means the service offers no fields for a text query.
     */
    public QueryField[] getSearchFields() {
        return new QueryField[0];  //Not required.
    }

    /**
     * Always throws, so callers must go through sequenceSearch.
     */
    public void retrieve(Query query, RetrieveCallback callback, URN[] urns) throws DatabaseServiceException {
        throw new UnsupportedOperationException("Retrieve not supported, use seqeunceSearch instead");
    }

    public String getUniqueID() {
        return "TheOnlyCOGsDatabase";
    }

    public String getName() {
        return "COGs";
    }

    public String getDescription() {
        return CogsSettings.getDescription();
    }

    public String getHelp() {
        return null;
    }

    public Icons getIcons() {
        return null;
    }

    /**
     * Offers the single program "COGs BLAST" for nucleotide and protein queries; for any other
     * query type the map is empty and the service offers nothing.
     */
    public Map<String, String> getSequenceSearchPrograms(DatabaseService.SequenceSearchQueryType type) {
        HashMap<String, String> searchPrograms = new HashMap<String, String>();
        if (type == SequenceSearchQueryType.NUCLEOTIDE || type == SequenceSearchQueryType.PROTEIN) {
            searchPrograms.put("COGs BLAST", "COGs BLAST");
        }
        return searchPrograms;
    }

    /**
     * Options are only available once custom BLAST is configured; otherwise this throws
     * IllegalStateException.
     */
    public Options getSequenceSearchOptions(String searchProgram) {
        if (!CogsSettings.isCustomBlastSetUp()) {
            throw new IllegalStateException("It is illegal to call getSequenceSearchOptions unless Custom Blast is set up");
        }
        return new CogsOptions();
    }

    /**
     * Runs the whole pipeline: BLAST hits, COG lookup, sequence retrieval and the summary
     * document. Results are handed to the callback as they are made. If custom BLAST is not set up
     * it returns without adding anything and without an error.
     */
    public void sequenceSearch(AnnotatedPluginDocument document, String searchProgram, Options o, RetrieveCallback callback) throws DatabaseServiceException {
        if (!CogsSettings.isCustomBlastSetUp()) {
            return;
        }

        // The weights give half of the progress bar to the BLAST search and a quarter each to the
        // COG file scan and to sequence retrieval; each beginSubTask call moves on to the next
        // share.
        CompositeRetrieveCallback myCallback = new CompositeRetrieveCallback(callback, new double[]{0.5, 0.25, 0.25});
        myCallback.setPropertyFields(Collections.emptyList(), null);
        myCallback.beginSubTask();
        myCallback.setProgress(0.0);

        // The FASTA file is checked before BLAST runs, so a missing database fails at once instead
        // of after a long search.
        File cogsAaFile = new File(CogsSettings.getDatabaseDirectory() + File.separator + "myva.aa");
        if (!cogsAaFile.exists()) {
            throw new DatabaseServiceException("<html>Can't find COGs database file!</html>", false);
        }
        //get the hits from BLASTing the COGs database

        DisplayData data[] = new DisplayData[((Integer)o.getValue("hits")).intValue()];
        // Every slot is filled up front because findHitsInCogs and readCogFile write into data[i]
        // directly and expect a non-null entry for each index below the hit count.
        for (int i = 0; i < data.length; i++) {
            data[i] = new DisplayData();
        }

        String names[];
        final SequenceDocument document1 = (SequenceDocument) document.getDocumentOrNull();

        try {
            // Returns the hit names sorted by ascending e-value and stores name and e-value in the
            // matching data slots; the no-hits case arrives as DocumentOperationException and is
            // rethrown as a database error.
            names = findHitsInCogs(document1, ((Integer) o.getValue("hits")), data, myCallback);
        } catch (DocumentOperationException e1) {
            throw new DatabaseServiceException("<html>Error blasting COGs: " + e1.getMessage(), false);
        }

        // A cancelled BLAST ends the search with no results; the same check follows each later
        // stage.
        if(myCallback.isCanceled()) {
            return;
        }

        myCallback.beginSubTask();

        // Trims data to the number of hits actually found so that data and names keep the same
        // length. For example, with "hits" set to 10 and only 4 hits, data keeps its first 4
        // entries, which are the same objects that were already filled.
        if (data.length > names.length) {
            DisplayData temp[] = data;
            data = new DisplayData[names.length];
            System.arraycopy(temp, 0, data, 0, names.length);
        }

        Cog cogs[];

        try {
            // Scans the whog file and returns one Cog per hit name, null where a name is in no
            // COG, while writing COG name, category and size into data.
            cogs = readCogFile(names, myCallback, data);
        } catch (IOException e1) {
            throw new DatabaseServiceException(e1.getMessage(), false);
        }
        if(myCallback.isCanceled()) {
            return;
        }
        myCallback.beginSubTask();

        // "single" returns only the hit sequences themselves; "all" returns every sequence in each
        // hit's COG.
        if (o.getValueAsString("retrieve").equals("single")) {

            SequenceDocument docs[];
            try {
                // In the NCBI branch, sequences are downloaded by Genbank accession, and any that
                // could not be downloaded are read from the local file.
                if (o.getValueAsString("SeqSource").equals("NCBI")) {//otherwise get from local cogs
                    docs = retrieveNcbiSequences(names, myCallback, data);
                    // A null result means the NCBI service was missing or the user cancelled, and
                    // the search ends without adding documents.
                    if(docs == null || myCallback.isCanceled()) {
                        return;
                    }
                    // Names whose download left a null slot are gathered in hit order to be read
                    // locally.
                    ArrayList<String> fromLocal = new ArrayList<String>();
                    for (int i = 0; i < docs.length; i++) {
                        if (docs[i] == null) {
                            fromLocal.add(names[i]);
                        }
                    }
                    if (fromLocal.size() > 0) {
                        BufferedReader objIn = new BufferedReader(new FileReader(cogsAaFile));
                        // The local reader returns matches in the order they occur in the file,
                        // one entry per name found.
                        SequenceDocument docs2[] = readSequencesFromFile(fromLocal.toArray(new String[0]), objIn, myCallback);
                         if(myCallback.isCanceled()) {
                                return;
                            }
                        // k walks the local results while the null slots are filled from left to
                        // right, so the k-th local sequence goes into the k-th empty slot.
                        int k = 0;
                        for (int i = 0; i < docs.length; i++) {
                            if (docs[i] == null) {
                                docs[i] = docs2[k];
                                k++;
                            }
                        }
                        // The user is told which sequences came from the local database instead of
                        // NCBI.
                        showNcbiFallbackMessage(fromLocal);
                    }
                } else {
                    // In the local-only branch, sequences come straight from myva.aa. The Genbank
                    // names are then loaded separately, because this branch does not call
                    // retrieveNcbiSequences, which would load them.
                    BufferedReader objIn = new BufferedReader(new FileReader(cogsAaFile));
                    docs = readSequencesFromFile(names, objIn, myCallback);
                    if(myCallback.isCanceled()) {
                        return;
                    }
                    try {
                        // A missing Genbank mapping file is ignored so that the sequences are
                        // still returned, with their Genbank names left unset.
                        loadGenbankNames(names, myCallback, data);
                    } catch (IOException e) {
                    }
                }
            } catch (IOException e1) {
                throw new DatabaseServiceException(e1.getMessage(), false);
            }

            // Each sequence becomes a document carrying a COGs note built from the data entry at
            // the same index.
            for (int i = 0; i < docs.length; i++) {
                AnnotatedPluginDocument apd = DocumentUtilities.createAnnotatedPluginDocument(docs[i]);
                AnnotatedPluginDocument.DocumentNotes notes = apd.getDocumentNotes(true);
                notes.setNote(createHitNote(data[i]));
                notes.saveNotes();
                myCallback.add(apd, Collections.<String,Object>emptyMap());
            }

        } else if (o.getValueAsString("retrieve").equals("all")) {

            // Each row starts with one copy of the hit's data; retrieveAllSequencesForCogs
            // replaces each row with one entry per COG member, seeded from this copy.
            DisplayData data2[][] = new DisplayData[data.length][1];
            for (int i = 0; i < data2.length; i++) {
                for (int j = 0; j < data2[i].length; j++) {
                    data2[i][j] = new DisplayData(data[i]);
                }
            }
            ArrayList<String> fromLocal = new ArrayList<String>();
            // Passing false for sameGroup asks for every sequence in each COG rather than only
            // those in the hit's group; fromLocal comes back holding any names read locally after
            // NCBI failed.
            SequenceDocument docs[][] = retrieveAllSequencesForCogs(names, false, cogsAaFile, fromLocal, o.getValueAsString("SeqSource").equals("NCBI"), data2, myCallback);
            // Null means cancellation, a category that matched no group, or a missing NCBI
            // service; in each case nothing more is added.
            if (docs == null) {
                return;
            }
            if (myCallback.isCanceled()) {
                return;
            }
            // Rows for hits without a COG stay null, and entries stay null for sequences found in
            // neither source; both are skipped.
            for (int i = 0; i < docs.length; i++) {
                if (docs[i] != null) {
                    for (int j = 0; j < docs[i].length; j++) {
                        if (docs[i][j] != null) {
                            AnnotatedPluginDocument apd = DocumentUtilities.createAnnotatedPluginDocument(docs[i][j]);
                            AnnotatedPluginDocument.DocumentNotes notes = apd.getDocumentNotes(true);
                            notes.setNote(createHitNote(data2[i][j]));
                            notes.saveNotes();
                            myCallback.add(apd, Collections.<String,Object>emptyMap());
                        }
                    }
                }
            }
            if (fromLocal.size() > 0) {
                showNcbiFallbackMessage(fromLocal);
            }
        }

        // A final pass fills Genbank names into the summary data; a missing mapping file is
        // ignored here as well.
        try {
            loadGenbankNames(names, callback, data);
        } catch (IOException e) {
        }
        // The summary document is built from the hit data, their COGs and their names, and is
        // added after all the sequence documents.
        PluginDocument doc = new CogsInfoDocument("COGs Results", Arrays.asList(data), Arrays.asList(cogs), Arrays.asList(names));
        myCallback.add(doc, Collections.<String,Object>emptyMap());

    }

    /**
     * Shows one dialog that lists, as HTML bullet items, every name that fell back to the local
     * database.
     */
    private void showNcbiFallbackMessage(ArrayList<String> fromLocal) {
        StringBuilder message = new StringBuilder("<html>The following sequences could not be downloaded from NCBI.  They " +
                "have been retrieved from the local COGs database instead:<ul>");
        for(String name : fromLocal) {
            message.append("<li>").append(name).append("</li>");
        }

        message.append("</ul></html>");
        Dialogs.showMessageDialog(message.toString(), "Sequences could not be Downloaded");
    }

    /**
     * Defines the "COGSNote" type with six fields and registers it only when no type with that
     * code exists yet, so repeated calls reuse the registered type. It then copies the six
     * DisplayData values into a new note.
     */
    private static DocumentNote createHitNote(DisplayData data) {
        DocumentNoteType type = DocumentNoteUtilities.createNewNoteType("COGs Note", "COGSNote", "Hit information from the COGS Database", Arrays.asList(new DocumentNoteField[]{
            DocumentNoteField.createTextNoteField("Sequence Name", "The COGs Name of the original sequence", "SequenceName", Collections.EMPTY_LIST, false),
            DocumentNoteField.createTextNoteField("Genbank Sequence Name", "The Genbank Name of the original sequence", "GenbankName", Collections.EMPTY_LIST, false),
            DocumentNoteField.createDecimalNoteField("Hit e-Value", "The e-Value of the BLAST Hit on the Sequence", "SequenceHit", Collections.EMPTY_LIST, false),
            DocumentNoteField.createTextNoteField("COG Name", "The name of the COG containing this sequence", "CogName", Collections.EMPTY_LIST, false),
            DocumentNoteField.createIntegerNoteField("Group Size", "The number of sequences conatined in the COG Group", "GroupSize", Collections.EMPTY_LIST, false),
            DocumentNoteField.createTextNoteField("Group Category", "The category of the COG Group", "GroupCategory", Collections.EMPTY_LIST, false)
        }), true);
        if(DocumentNoteUtilities.getNoteType("COGSNote") == null){
            DocumentNoteUtilities.setNoteType(type);
        }
        DocumentNote note = type.createDocumentNote();
        note.setFieldValue("SequenceName", data.getSequenceName());
        note.setFieldValue("GenbankName", data.getGenbankName());
        note.setFieldValue("SequenceHit", data.getEvalue());
        note.setFieldValue("CogName", data.getCOGName());
        note.setFieldValue("GroupSize", data.getCOGSize());
        note.setFieldValue("GroupCategory", data.getCOGCategory());
        return note;
    }

    /**
     * Chooses blastx for nucleotide queries and blastp for anything else by adding "x" or "p" to
     * the service ID, and runs the query sequence against the "myva" database. Up to maxNum hit
     * names are returned, ordered by ascending e-value.
     */
    private static String[] findHitsInCogs(final SequenceDocument runningDoc, final int maxNum, final DisplayData data[], final ProgressListener progressListener) throws DatabaseServiceException, DocumentOperationException {
        progressListener.setMessage("Finding your sequence in COGs");
        DatabaseService objService = (DatabaseService) PluginUtilities.getGeneiousService("localblast_blast" + ((runningDoc instanceof NucleotideSequenceDocument) ? "x" : "p"));
        HashMap<String, Object> values = new HashMap<String, Object>();
        values.put("blastDatabase", "myva");
        BasicSearchQuery query = Query.Factory.createExtendedQuery(runningDoc.getSequenceString(), values);

        final ArrayList<PluginDocument> docs = new ArrayList<PluginDocument>();
        final ArrayList<Double> eVals = new ArrayList<Double>();
        // The callback stores each returned document together with its e-value from the search
        // properties, in arrival order.
        RetrieveCallback loadCallback = new RetrieveCallback(progressListener) {

            protected boolean _isCanceled() {
                return progressListener.isCanceled();
            }

            // When the properties map is null, the document is kept but no e-value is stored for
            // it.
            protected void _add(PluginDocument document, Map<String, Object> searchResultProperties) {
                docs.add(document);
                if (searchResultProperties == null) {
                    Logs.fine("searchResultProperties is null!");
                } else {
                    Logs.fine(searchResultProperties.get("evalue").toString());
                    eVals.add(Double.parseDouble(searchResultProperties.get("evalue").toString()));
                }
            }

            // Annotated documents are kept only when they carry an "evalue" property and their
            // document loads, so each one adds to both lists together.
            protected void _add(AnnotatedPluginDocument document, Map<String, Object> searchResultProperties) {
                Object o = searchResultProperties.get("evalue");
                if (o != null) {
                    PluginDocument doc = document.getDocumentOrNull();
                    if (doc != null) {
                        docs.add(doc);
                        Logs.fine(o.toString());
                        eVals.add(Double.parseDouble(searchResultProperties.get("evalue").toString()));
                    }
                }
            }
        };
        objService.retrieve(query, loadCallback, new URN[0]);
        // Having no hits at all is reported as an error rather than as an empty result.
        if (docs.size() == 0) {
            throw new DocumentOperationException("BLASTing the COGs database produced no significant hits.");
        }
        //insertion sort the hits by e-value
        Double sortedEvalues[] = eVals.toArray(new Double[]{});
        // index starts as 0..n-1 and is shifted together with the e-values during the sort.
        int index[] = new int[sortedEvalues.length];
        for (int i = 0; i < index.length; i++) {
            index[i] = i;
        }
        // Insertion sort, ascending: each value moves left past larger ones. For example, [1e-5,
        // 1e-20, 1e-10] becomes [1e-20, 1e-10, 1e-5]. The strict comparison leaves equal e-values
        // in their arrival order.
        for (int i = 1; i < sortedEvalues.length; i++) {
            int k = i;
            double v = sortedEvalues[i];
            while (k > 0 && sortedEvalues[k - 1] > v) {
                sortedEvalues[k] = sortedEvalues[k - 1];
                index[k] = index[k - 1];
                k--;
            }
            sortedEvalues[k] = v;
        }

        // Keeps at most maxNum names; for example, maxNum 10 with 4 hits gives 4 names.
        String sequenceNames[] = new String[Math.min(maxNum, sortedEvalues.length)];
        for (int i = 0; i < sequenceNames.length; i++) {
            // The hit document's description serves as the sequence name; later stages match it
            // against names in the whog, myva=gb and myva.aa files.
            sequenceNames[i] = docs.get(index[i]).getDescription();
            data[i].setSequenceName(docs.get(index[i]).getDescription());
            data[i].setEvalue(sortedEvalues[i]);
        }

        return sequenceNames;
    }


    //fromLocal collects the names of sequences that had to be read from the local database
    private static SequenceDocument[][] retrieveAllSequencesForCogs(final String names[], boolean sameGroup, File cogsAaFile, ArrayList<String> fromLocal, final boolean fromNcbi, DisplayData data[][], final ProgressListener progressListener) throws DatabaseServiceException {
        // Callers must pass an empty list, because the indexes of the sequences read locally are
        // matched against this list from its start.
        assert (fromLocal.size() == 0);
        try {
            BufferedReader objIn;
            Cog[] cogs;
            objIn = new BufferedReader(new FileReader(cogsAaFile));
            String cogNameOut[][];
            //find the COG of each hit and set its name
            cogs = findCogs(names, progressListener, data);
            // Null from findCogs signals cancellation and is passed on as null.
            if(progressListener.isCanceled()){
                return null;
            }
            //collect the sequence names of each COG, either all of them or only those in the hit's group
            cogNameOut = new String[cogs.length][];
            // For each hit that has a COG, its category is mapped to a group index, the member
            // names to fetch are collected, and the data row is expanded to one entry per member.
            for (int i = 0; i < cogs.length; i++) {
                Cog cog1 = cogs[i];
                if (cog1 != null) {

                    // The category lookup is by the hit's own name within its COG.
                    String category = cog1.getCategory(names[i]);
                    //change group
                    int index = -1;
                    // Every group is scanned and the last group listing the category wins; the
                    // scan stops early on cancellation.
                    for (int j = 0; j < UniversalityPlugin.GROUP_MEMBERS.length && !progressListener.isCanceled(); j++) {
                        for (String string : UniversalityPlugin.GROUP_MEMBERS[j]) {
                            if (string.equals(category)) {
                                index = j;
                                cog1.setGroup(j);
                            }
                        }
                    }
                    if(progressListener.isCanceled()){
                        return null;
                    }
                    // A category that belongs to no group aborts the whole retrieval after an
                    // error dialog.
                    if (index == -1) {//can't find this category in ANY group
                        Dialogs.showMessageDialog("ERROR: cannot find \"" + category + "\" in any group. (heading is " + names[i] + ")", "Cannot Find Category");
                        return null;
                    }
                    // sameGroup limits the members to those in the hit's group; otherwise every
                    // sequence in the COG is taken.
                    if (sameGroup) {
                        cogNameOut[i] = cog1.getAllSequencesInGroup(index);
                    } else {
                        cogNameOut[i] = cog1.getAllSequences();
                    }
                    // The single seed entry supplied by the caller is copied into each member's
                    // entry so that hit-level values such as the e-value are kept.
                    DisplayData oldValues = data[i][0];
                    data[i] = new DisplayData[cogNameOut[i].length];

                    for (int j = 0; j < data[i].length; j++) {
                        data[i][j] = new DisplayData(oldValues);

                        // The size is first set from the hit's group, then replaced below by the
                        // count for the member's own group.
                        data[i][j].setCOGSize(cog1.getNumberOfSequencesInGroup(index));
                        data[i][j].setCOGName(cog1.getHeader());
                        // A member whose group lookup gives a negative value gets the literal
                        // category text "null".
                        int group = cog1.getGroup(cogNameOut[i][j]);
                        if (group >= 0) {
                            data[i][j].setCOGCategory(UniversalityPlugin.GROUP_NAMES[group]);
                        } else {
                            data[i][j].setCOGCategory("null");
                        }
                        data[i][j].setCOGSize(cog1.getNumberOfSequencesInGroup(group));
                        data[i][j].setSequenceName(cogNameOut[i][j]);
                    }
                    //get the genbank names from here
                    loadGenbankNames(cogNameOut[i], ProgressListener.EMPTY, data[i]);
                }
            }

            SequenceDocument temp2[][];

            // When downloading from NCBI, each COG row is fetched by accession, and null slots are
            // then gathered for a local read.
            if (fromNcbi) {
                SequenceDocument doubleArray[][] = new SequenceDocument[cogs.length][];
                for (int i = 0; i < cogs.length; i++) {
                    if (cogNameOut[i] != null) {
                         // A null row means cancellation or a missing NCBI service, and the whole
                         // retrieval returns null.
                         doubleArray[i] = retrieveNcbiSequences(cogNameOut[i], progressListener, data[i]);
                         if(doubleArray[i] == null){
                             return null;
                         }
                    }
                }
                //now collect all of the sequences that weren't found and read them from the local database
                for (int i = 0; i < cogs.length; i++) {
                    // Missing members are collected row by row, and left to right within a row,
                    // and this order is relied on when the local results are placed.
                    if (cogNameOut[i] != null) {
                        for (int j = 0; j < cogNameOut[i].length; j++) {
                            if (doubleArray[i][j] == null) {
                                fromLocal.add(cogNameOut[i][j]);
                            }
                        }
                    }
                }

                if(progressListener.isCanceled()){
                    return null;
                }

                // Names missing from NCBI are read from the local FASTA file in one pass.
                if (fromLocal.size() > 0) {
                    BufferedReader objIn2 = new BufferedReader(new FileReader(cogsAaFile));
                    SequenceDocument localSequences[] = readSequencesFromFile(fromLocal.toArray(new String[0]), objIn2, progressListener);
                    if(progressListener.isCanceled()){
                        return null;
                    }
                    // k walks the local results in the same row-major order used when the missing
                    // names were collected, filling each null slot in turn.
                    int k = 0;
                    for (int i = 0; i < cogs.length; i++) {

                        if (doubleArray[i] != null) {
                            if (cogNameOut[i] != null) {
                                for (int j = 0; j < cogNameOut[i].length; j++) {
                                    if (doubleArray[i][j] == null) {
                                        doubleArray[i][j] = localSequences[k];
                                        k++;
                                    }
                                }
                            }
                        }
                    }
                }
                temp2 = doubleArray;
            } else {
                // In the local-only branch, all rows are read in one pass through the FASTA file.
                objIn = new BufferedReader(new FileReader(cogsAaFile));
                temp2 = readSequencesForGroups(cogNameOut, objIn, progressListener);
            }
            objIn.close();
            return temp2;
        } catch (IOException e) {
            throw new DatabaseServiceException(e.getMessage(), false);
        }

    }

    /**
     * Maps COGs names to Genbank accessions using the myva=gb file. Each line holds the COGs name
     * and the accession separated by a space. Every line is compared with every requested name, so
     * duplicate names all receive the accession. Names not in the file stay null in the output and
     * keep their existing Genbank name in data. Returns null on cancellation, and throws
     * FileNotFoundException when the file is absent.
     */
    public static String[] loadGenbankNames(String sequenceNames[], ProgressListener progressListener, DisplayData data[]) throws IOException {
        Logs.fine("names.length: " + sequenceNames.length);
        Logs.fine("data.length: " + data.length);
        String output[] = new String[sequenceNames.length];
        File inFile = new File(CogsSettings.getDatabaseDirectory() + File.separator + "myva=gb");
        if (!inFile.exists()) {
            throw new FileNotFoundException("Cannot find the Genbank Accession file (myva=gb)");
        }
        BufferedReader objIn = new BufferedReader(new FileReader(inFile));
        String genbank, cogs, line;
        while ((line = objIn.readLine()) != null && !progressListener.isCanceled()) {
            // The first field is the COGs name and the second is the Genbank accession.
            String[] fields = line.split(" ");
            cogs = fields[0];
            genbank = fields[1];
            for (int i = 0; i < sequenceNames.length; i++) {
                if (sequenceNames[i].equals(cogs)) {
                    output[i] = genbank;
                    data[i].setGenbankName(genbank);
                }
            }
            if(progressListener.isCanceled()) {
                return null;
            }
        }
        objIn.close();
        return output;
    }

    /**
     * Downloads one protein per name from the NCBI protein service, using the accession found by
     * loadGenbankNames. The result array matches names by index and holds null where there was no
     * accession or no download. Returns null on cancellation or when the service cannot be found.
     */
    public static SequenceDocument[] retrieveNcbiSequences(final String[] names, final ProgressListener progressListener, final DisplayData[] data) throws IOException {

        final String genbankNames[] = loadGenbankNames(names, progressListener, data);
        if(progressListener.isCanceled()){
            return null;
        }
        progressListener.setMessage("Loading NCBI Sequence Names from COGs.");
        DatabaseService objService = (DatabaseService) PluginUtilities.getGeneiousService("NCBI_protein_gpc");
        // Without the NCBI service, a dialog is shown and null is returned, which callers treat as
        // ending their retrieval.
        if (objService == null) {
            Dialogs.showMessageDialog("Cannot find the NCBI GenBank Service!", "Cannot Find GenBank");
            return null;
        }
        final SequenceDocument out[] = new SequenceDocument[names.length];
        int i = 0;
        // A while loop is used instead of a for loop so that a retry can step the index back and
        // fetch the same accession again.
        while (i < genbankNames.length && !progressListener.isCanceled()) {
            final String name = genbankNames[i];
            final int index = i;
            // A name with no accession leaves its slot null, and callers fill that slot from the
            // local file.
            if (name != null) {
                // A minimal query whose search text is the accession; the XML form stores that
                // text in a "query" element, and fromXML restores it.
                BasicSearchQuery query = new BasicSearchQuery() {

                    String searchText = name;

                    public String getSearchText() {
                        return searchText;
                    }

                    public Object getExtendedOptionValue(String id) {
                        return null;
                    }

                    public boolean isBrowse() {
                        return false;
                    }

                    public Element toXML() {
                        Element q1 = new Element("Search");
                        Utils.addTextElement(q1, "query", name);
                        return q1;
                    }

                    public void fromXML(Element element) throws XMLSerializationException {
                        searchText = element.getChildText("query");
                    }
                };
                // Each accession gets its own callback bound to its output index.
                RetrieveCallback loadCallback = new RetrieveCallback() {

                    // Once the first document arrives, finished makes the callback report itself
                    // cancelled, so the service can stop after a single result.
                    private AtomicBoolean finished = new AtomicBoolean(false);

                    protected boolean _isCanceled() {
                        return finished.get() || progressListener.isCanceled();
                    }

                    protected void _add(PluginDocument document, Map<String, Object> searchResultProperties) {
                        out[index] = (SequenceDocument) document;
                        finished.set(true);
                    }

                    protected void _add(AnnotatedPluginDocument document, Map<String, Object> searchResultProperties) {
                        PluginDocument doc = document.getDocumentOrNull();
                        if (doc != null) {
                            out[index] = (SequenceDocument) doc;
                            finished.set(true);
                        }
                    }

                    // The status message names the accession and the number of bytes received so
                    // far.
                    protected void _setStatus(String status, long startTime, boolean connected, long errors, long bytesSent, long bytesReceived) {
                        String progress = "Downloading accession " + name + " from NCBI (" + bytesReceived + " bytes downloaded)";
                        progressListener.setMessage(progress);
                    }

                    @Override
                    protected void _setProgress(double fractionComplete) {
                        progressListener.setProgress(fractionComplete);
                    }

                    protected void _setMessage(String message) {
                        progressListener.setMessage(message);
                    }
                };
                try {
                    objService.retrieve(query, loadCallback, new URN[0]);
                } catch (DatabaseServiceException e) {
                    // Cancellation exceptions are skipped silently. For other errors the user is
                    // asked whether to retry: "yes" decrements i so that the i++ below repeats the
                    // same accession, and "no" leaves the slot null.
                    if (!(e instanceof DocumentRetrievalCanceledException)) {
                        if (Dialogs.showYesNoDialog("<html>Error fetching " + name + " from Genbank: " + e.getMessage() + ".<br>Retry?</html>", "Error fetching " + name + " from Genbank", GuiUtilities.getMainFrame(), Dialogs.DialogIcon.WARNING)) {
                            i--;
                        }
                    }
                }
            }
            // Progress is set before the increment; for example, the third of 8 accessions (i = 2)
            // reports 0.25.
            progressListener.setProgress(i / (double) genbankNames.length);
            i++;
        }
        return out;
    }

    /**
     * Scans a FASTA file in which a header line starts with ">" and the sequence lines that follow
     * are joined together. A record is complete when the next header appears; it is then compared
     * with every name in every row, and a matching slot receives an amino-acid sequence built from
     * it. Rows whose names are null stay null, and each other row is sized to its names. Returns
     * null on cancellation.
     */
    public static SequenceDocument[][] readSequencesForGroups(String names[][], BufferedReader objIn, ProgressListener progressListener) throws IOException {
        progressListener.setMessage("Loading Sequences from COGs Database.");
        // The first line is taken as the first header, so the loop only has to detect the headers
        // that follow it.
        String cogName = objIn.readLine().replaceFirst(">", "");
        int count2 = 1;
        String line, seq = "";
        SequenceDocument out[][] = new SequenceDocument[names.length][];
        while ((line = objIn.readLine()) != null && !progressListener.isCanceled()) {
            // Progress is the number of headers read so far divided by a fixed constant.
            progressListener.setProgress(count2 / 192987.0);
            if (line.startsWith(">")) {
                count2++;
                String oldCogName = cogName;
                cogName = line.replaceFirst(">", "");
                for (int j = 0; j < names.length; j++) {
                    if (names[j] != null) {
                        if (out[j] == null) {
                            // Rows are created lazily when the first record is completed.
                            out[j] = new SequenceDocument[names[j].length];
                        }
                        for (int k = 0; k < names[j].length; k++) {
                            if (names[j][k].equals(oldCogName)) {
                                // The sequence takes the COGs name, a fixed description, the
                                // joined residues and the current date.
                                out[j][k] = (new DefaultAminoAcidSequence(oldCogName, "A COGs Sequence.", seq, new Date()));
                            }
                        }
                    } else {
                        out[j] = null;
                    }
                }
                // The residue buffer is cleared so the next record starts empty.
                seq = "";
            } else {
                seq += line;
            }
        }
        if(progressListener.isCanceled()){
            return null;
        }
        return out;
    }

    /**
     * Same scan as readSequencesForGroups, but against a flat list of names. The result is in file
     * order, not in the order of names, and has one entry per matching name, so names that are not
     * found shorten the result. Returns null on cancellation.
     */
    public static SequenceDocument[] readSequencesFromFile(String[] names, BufferedReader objIn, ProgressListener progressListener) throws IOException {
        progressListener.setMessage("Loading Sequences from COGs Database.");
        ArrayList<SequenceDocument> out = new ArrayList<SequenceDocument>();
        String cogName = objIn.readLine().replaceFirst(">", "");
        int count2 = 1;
        String line, seq = "";
        while ((line = objIn.readLine()) != null && !progressListener.isCanceled()) {
            progressListener.setProgress(count2 / 192987.0);
            if (line.startsWith(">")) {
                count2++;
                String oldCogName = cogName;
                cogName = line.replaceFirst(">", "");
                for (String s : names) {
                    if (s.equals(oldCogName)) {
                        // A name listed twice produces two sequences from the same record.
                        out.add(new DefaultAminoAcidSequence(oldCogName, "A COGs Sequence.", seq, new Date()));
                    }
                }
                seq = "";
            } else {
                seq += line;
            }
        }
        if(progressListener.isCanceled()){
            return null;
        }
        return out.toArray(new SequenceDocument[0]);
    }

    /**
     * Runs readCogFile with fresh per-hit data, then copies each hit's COG name into every entry
     * of the matching row of data, creating entries where a row holds nulls. The rows of data are
     * indexed like names. Returns null on cancellation.
     */
    private static Cog[] findCogs(String[] names, ProgressListener progressListener, DisplayData[][] data) throws IOException {
        DisplayData[] data2 = new DisplayData[data.length];
        for(int i = 0; i < data2.length; i++){
            data2[i] = new DisplayData();
        }
        Cog[] cogs2 = readCogFile(names, progressListener, data2);
        if(progressListener.isCanceled()){
            return null;
        }
        for (int i = 0; i < data.length; i++) {
            for (int j = 0; j < data[i].length; j++) {
                if (data[i][j] == null) {
                    data[i][j] = new DisplayData();
                }
                data[i][j].setCOGName(data2[i].getCOGName());
            }
        }
        return cogs2;

    }

    /**
     * Parses the whog file. Lines starting with "[" begin a new COG. Other lines of at least 8
     * characters either begin a species, when column 2 is not a space, or continue its list of
     * sequence names from column 8. When a species is finished, its names are added to the current
     * Cog and compared with the hit names, and each matching hit records that Cog, its group index
     * and its category.
     */
    private static Cog[] readCogFile(String names[], ProgressListener progressListener, DisplayData[] data) throws IOException {
        File inFile = new File(CogsSettings.getDatabaseDirectory() + File.separator + "whog");
        if (!inFile.exists()) {
            throw new FileNotFoundException("Could not find the COGs database file (" + inFile.getCanonicalPath() + ")");
        }
        BufferedReader objIn = new BufferedReader(new FileReader(inFile));
        // The first line is taken as the header of the first COG.
        String headerLine = objIn.readLine(), line;
        String heading = "";
        progressListener.setMessage("Finding the COG that contains your sequence");
        String accessionNumbers = "";
        Cog currentCog = new Cog(headerLine);
        // count counts COG headers and drives the progress value.
        int count = 1;
        Cog[] cogs = new Cog[names.length];
        int[] group = new int[names.length];
        int counter = 0;
        while ((line = objIn.readLine()) != null) {
            // Progress is the number of COG headers seen divided by a fixed constant.
            progressListener.setProgress(count / 96464.0);
            if (line.startsWith("[")) {
                // counter stays at zero here, so this early return is taken only when names is
                // empty, ending the scan at the first COG header.
                if (counter >= cogs.length) {
                    return cogs;
                }
                currentCog = new Cog(line);
                count++;
            } else {
                // Lines shorter than 8 characters carry no names and are skipped.
                if (line.length() < 8) {
                    continue;
                }
                // A new species line first completes the previous species, if any, before starting
                // its own list.
                if (line.charAt(2) != ' ') {//a new species line; otherwise the line continues the accession numbers
                    if (!heading.equals("")) {
                        // The names gathered for the previous species are split on single spaces
                        // and stored under its three-letter heading.
                        currentCog.addSpecies(heading, accessionNumbers.split(" "));
                        for (String s : currentCog.get(heading)) {
                            for (int i = 0; i < names.length; i++) {
                                if (s.equals(names[i])) {
                                    //find category here
                                    String category = currentCog.getCategory(names[i]);
                                    //find group here
                                    for (int j = 0; j < UniversalityPlugin.GROUP_MEMBERS.length && !progressListener.isCanceled(); j++) {
                                        for (String string : UniversalityPlugin.GROUP_MEMBERS[j]) {
                                            if (string.equals(category)) {
                                                group[i] = j;
                                                Logs.fine("group for " + i + " is: " + UniversalityPlugin.GROUP_NAMES[j] + ", category is " + category);
                                                data[i].setCOGCategory(UniversalityPlugin.GROUP_NAMES[j]);
                                            }
                                        }
                                    }
                                    // A name found in several COGs ends up with the last one read.
                                    cogs[i] = currentCog;
                                }
                            }
                        }
                    }
                    // Columns 2 to 4 hold the species code. For example, "  Abc:  n1 n2" gives
                    // heading "Abc" and names "n1 n2".
                    heading = line.substring(2, 5);
                    accessionNumbers = "";
                }
                // The names from column 8 are appended with a single space between them; a
                // continuation line such as eight spaces followed by "n3" turns "n1 n2" into "n1
                // n2 n3".
                accessionNumbers += (accessionNumbers.equals("") ? "" : " ") + line.substring(8, line.length());
            }
            // Cancellation is checked after every line and returns null.
            if(progressListener.isCanceled()){
                return null;
            }
        }

        // Only hits that were found get a COG name; the others keep whatever their data entry
        // already held.
        for(int i = 0; i < data.length; i++){
            if(cogs[i] != null) {
                data[i].setCOGName(cogs[i].getHeader());
            }
        }

        // group[i] stays 0 for names that were never matched, so the log line shows the first
        // group name for them.
        for(int i = 0; i < cogs.length; i++){
            Logs.fine("group for " + i + " is: " + UniversalityPlugin.GROUP_NAMES[group[i]]);
            if(cogs[i] != null){
                // A new Cog is built from the matched one for each hit before its group is set,
                // since several hits can point to the same parsed Cog. The category and group size
                // are then written from that group.
                cogs[i] = new Cog(cogs[i]);
                cogs[i].setGroup(group[i]);
                data[i].setCOGCategory(UniversalityPlugin.GROUP_NAMES[group[i]]);
                data[i].setCOGSize(cogs[i].getNumberOfSequencesInGroup(group[i]));
            }
        }
        return cogs;
    }
}
