/*
 * Presents one BLAST program over a list of databases as a searchable database service. Help text,
 * id prefix, parameters, running searches, pairing summaries and fetching full documents are all
 * handled by a BlastFileManager. A text search reads the query sequence and options from the Query
 * and resolves the chosen database by name. It then builds search parameters, wraps the sequence
 * in a new query document, and hands everything to the manager with the caller's callback. The
 * search form has only a database combobox, plus the manager's extra options in advanced mode.
 */
package com.nordedex.plugins.ncbi.blast;

import com.nordedex.plugins.ncbi.blast.BlastDatabase;
import com.nordedex.geneious.publicapi.databaseservice.ComboboxSearchOption;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.ExtendedSearchOption;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.QueryField;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultAminoAcidSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceListener;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.plugin.SequenceSelectionWithDocuments;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import jebl.evolution.sequences.SequenceType;

public class BlastService extends DatabaseService {
    /**
     * initialize reports each non-null entry as a child service; a null list means none are
     * reported.
     */
    private ArrayList<DatabaseService> services = null;

    protected BlastProgram program;
    protected List<BlastDatabase> databases;
    /**
     * Key of the database combobox; getQueryDatabase reads the selected display name back through
     * it.
     */
    public static final String BLAST_DATABASE_OPTION = "blastDatabase";
    BlastFileManager implementation;

    @Override
    public String getHelp() {
        return implementation.helpText(program, databases);
    }

    @Override
    public String getUniqueID() {
        // The manager's prefix plus the program name, so the same program under different managers
        // gets different ids.
        return implementation.idPrefix() + program.programName;
    }

    public BlastService(BlastProgram program, List<BlastDatabase> databases, BlastFileManager implementation) {
        this.program = program;
        this.databases = databases;
        this.implementation = implementation;
    }


    @Override
    public void initialize(GeneiousServiceListener listener) {
        if(services != null) {
            for (DatabaseService service : services) {
                if(service != null) listener.childServiceAdded(service);
            }
        }
    }

    @Override
    public String getName() {
        return program.programName;
    }

    @Override
    public String getDescription() {
        return program.getNiceName();
    }

    @Override
    public Icons getIcons() {
        return IconUtilities.getIcons("database16_" + BlastProgram.sequenceTypeToString(program.databaseSequenceType)
                + ".png");
    }

    @Override
    public QueryField[] getSearchFields() {
        // No free-text fields; the query sequence is taken from the search text by
        // BlastQueryUtilities.
        return new QueryField[0];
    }

    @Override
    public ExtendedSearchOption[] getExtendedSearchOptions(boolean isAdvanced) {
        List<String> names = new ArrayList<String>();
        for (BlastDatabase db : databases) {
            names.add(db.niceName);
        }
        List<ExtendedSearchOption> options = new ArrayList<ExtendedSearchOption>();

        String[] stringArray = names.toArray(new String[names.size()]);
        // With no databases, the form gets no options at all, not even the advanced ones.
        if (stringArray.length == 0)
            return options.toArray(new ExtendedSearchOption[options.size()]);
        // The first database is preselected, and the label is shown only in the advanced form.
        options.add(
                new ComboboxSearchOption(BLAST_DATABASE_OPTION, stringArray, stringArray[0],
                        (isAdvanced ? "Database:" : null))
        );
        if (isAdvanced)
            options.addAll(implementation.paramsFactory().extendedOptions(program));
        return options.toArray(new ExtendedSearchOption[options.size()]);
    }

    @Override
    public int locateSummaryDocument(
            AnnotatedPluginDocument actualDocument,
            AnnotatedPluginDocument[] summaryDocuments
    ) {
        return implementation.locateSummary(actualDocument, summaryDocuments);
    }

    private BlastDatabase findDatabase(String findDbStr) {
        Optional<BlastDatabase> db = Optional.empty();

        // "nr" is first matched against the internal databaseName, so it resolves even when that
        // database's display name differs. Any other string, or "nr" with no such database, falls
        // back to matching display names, and the first match wins.
        if (findDbStr.equals("nr")) {
            db = databases.stream().filter(d -> (d.databaseName.equals("nr"))).findFirst();
        }
        if (db.isPresent()) {
            return db.get();
        }

        for (BlastDatabase database : databases) {
            if (findDbStr.equals(database.niceName)) {
                return database;
            }
        }
        // Null means no database has that name; getQueryDatabase turns this into an error.
        return null;
    }

    @Override
    public void retrieve(Query search, RetrieveCallback archive, URN[] metaNotToRetrieve) throws DatabaseServiceException {
        String queryString = BlastQueryUtilities.getSearchText2(search);
        BlastDatabase db = getQueryDatabase(search);

        int maxHits = BlastQueryUtilities.getMaxHitsFromQuery(search);
        int extendedTo = BlastQueryUtilities.getExtendRange(search);
        Object getHitAnnos = search.getExtendedOptionValue("getHitAnnos");
        // A missing option means no hit annotations; otherwise the value is read as a Boolean.
        boolean doHitAnnotations = getHitAnnos == null ? false : (Boolean) getHitAnnos;

        BlastSearchParams ps = implementation.paramsFactory().createParams(search, program, db, extendedTo);
        try {
            // The manager gets a selection holding exactly one newly built query document, and
            // archive receives the results.
            implementation.runSearch(
                    new SequenceSelectionWithDocuments(
                            Collections.singletonList((createQueryDocument(queryString, program.querySequenceType)))),
                    ps,
                    db,
                    program,
                    archive,
                    maxHits,
                    doHitAnnotations,
                    false, false);
        } catch (DocumentOperationException e) {
            // Keeps the original exception as the cause and reuses its message.
            throw new DatabaseServiceException(e, e.getMessage(), false);
        }
    }

    private BlastDatabase getQueryDatabase(Query search) throws DatabaseServiceException {
        String dbNiceName = (String) search.getExtendedOptionValue(BLAST_DATABASE_OPTION);
        // Without a database value the search cannot start, so it fails before any sequence is
        // checked.
        if (dbNiceName == null) {
            throw new DatabaseServiceException("Invalid BLAST query. Error GEN-14214 (No database specified).", false);
        }
        BlastDatabase db = findDatabase(dbNiceName);
        if (db == null) {
            throw new DatabaseServiceException("The Database \"" + dbNiceName + "\" cannot be found.", false);
        }
        return db;
    }

    private AnnotatedPluginDocument createQueryDocument(String sequence, SequenceType type) throws DatabaseServiceException {
        // Residues are checked against the program's query type before any search parameters are
        // used, so a bad sequence fails with the offending residues in the message.
        String invalid = SequenceUtilities.containsInvalidResidues(sequence, type, false, false);
        if (invalid != null) {
            throw new DatabaseServiceException("Invalid sequence " + invalid, false);
        }
        DefaultSequenceDocument doc;
        // Any type other than nucleotide produces an amino-acid query document.
        if (type == SequenceType.NUCLEOTIDE) {
            doc = new DefaultNucleotideSequence("Query", "A query sequence entered manually", sequence, new Date());
        } else {
            doc = new DefaultAminoAcidSequence("Query", "A query sequence entered manually", sequence, new Date());
        }
        return DocumentUtilities.createAnnotatedPluginDocument(doc);
    }

    @Override
    public final void retrieve(AnnotatedPluginDocument[] summaries, RetrieveCallback callback, URN[] metaNotToRetrieve) throws DatabaseServiceException {
        implementation.retrieveSummaries(program, summaries, this, callback, metaNotToRetrieve);
    }

    @Override
    public boolean isProOnly() {
        return implementation.isProOnly();
    }
}
