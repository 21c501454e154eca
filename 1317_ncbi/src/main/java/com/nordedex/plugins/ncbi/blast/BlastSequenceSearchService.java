/*
 * Exposes one BLAST database as a sequence search service and hands the real work to a pluggable
 * SearchBackend. The constructor registers named variants (Megablast, blastn, blastp,
 * Discontiguous Megablast), each tied to a BlastProgram with its own option defaults. Program
 * names from the user are resolved through those variants, then through the BlastProgram enum. A
 * search builds parameters through the backend's options provider and wraps the caller's callback
 * in a SequenceRetrievingCallback before calling the backend. Retrieval of full hits groups
 * summary documents by program and calls the backend once per program, passing this service back
 * in so it can fetch sequences.
 */
package com.nordedex.plugins.ncbi.blast;

import com.nordedex.geneious.common.GeneralMessages;
import com.nordedex.geneious.common.operations.ProFeatureCheck;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseSearchOptionsFactory;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.ExtendedSearchOption;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.QueryField;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.databaseservice.SequenceSearchDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.CombinedAlignmentAndAminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.CombinedAlignmentAndNucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceSelectionWithDocuments;
import com.nordedex.plugins.ncbi.blast.server.NcbiSearchBackend;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jebl.evolution.sequences.SequenceType;

public class BlastSequenceSearchService extends SequenceSearchDatabaseService {
    protected BlastDatabase database;
    protected List<BlastProgram> programs;
    protected SearchBackend searchBackend;

    public BlastSequenceSearchService(BlastDatabase database, List<BlastProgram> programs, SearchBackend searchBackend) {
        this.database = database;
        this.programs = programs;
        this.searchBackend = searchBackend;

        // Each value here is later applied with setValueFromString in getSequenceSearchOptions, so
        // it must be a string that the matching option accepts; keys with no such option are
        // skipped there.
        Map<String, String> defaultOptions = new HashMap<String, String>();

        defaultOptions.put("ALGORITHM", "<html>High similarity (" +
                                        "<b>Megablast</b>, " +
                                        "<i>very fast, only finds similar sequences</i>)</html>");

        defaultOptions.put("LOW_COMPLEXITY", "false");

        defaultOptions.put("MASK_LOOKUP_TABLE", "true");

        defaultOptions.put("HUMAN_REPEATS", "false");

        defaultOptions.put("GAPCOSTS", "linear");

        // Variant names are matched case-insensitively in programForName and
        // getSequenceSearchOptions, so "megablast" resolves to BLASTN with these defaults.
        programVariants.add(new BlastVariant("Megablast", BlastProgram.BLASTN, "fast, high similarity matches", defaultOptions));
        // If a variant's name equals its program's programName, addProgramLabels lists the variant
        // instead of adding a separate generic label for that program.
        programVariants.add(new BlastVariant("blastn", BlastProgram.BLASTN, "similar matches", Collections.singletonMap("MASK_LOOKUP_TABLE", "true")));
        programVariants.add(new BlastVariant("blastp", BlastProgram.BLASTP, "", Collections.singletonMap("LOW_COMPLEXITY", "false")));

        Map<String, String> discoMegaBlastDefaults = new HashMap<String, String>();
        discoMegaBlastDefaults.put("ALGORITHM", "<html>Some dissimilarity (" +
                                                "<b>Discontiguous Megablast</b>, " +
                                                "<i>very sensitive, intended for cross-species comparison</i>)</html>");

        discoMegaBlastDefaults.put("MASK_LOOKUP_TABLE", "true");


        // The trailing codes are extra advanced options that getSequenceSearchOptions fetches
        // through getExtraOptions, only for this variant.
        programVariants.add(new BlastVariant("Discontiguous Megablast", BlastProgram.BLASTN, "slower, more dissimilar matches", discoMegaBlastDefaults,
                "TEMPLATE_LENGTH", "TEMPLATE_TYPE"));

    }

    /**
     * An empty array means the service offers no text query fields; it is reached only through
     * sequence search.
     */
    public QueryField[] getSearchFields() {
        return new QueryField[0];
    }

    public void retrieve(Query query, RetrieveCallback callback, URN[] expectedURNs) throws DatabaseServiceException {
        throw new IllegalStateException("This service does not support direct retrieval; use sequenceSearch");
    }

    public String getName() {
        return database.name;
    }

    public String getDescription() {
        return database.description;
    }

    public String getHelp() {
        return null;
    }

    public Icons getIcons() {
        return null;
    }

    /**
     * Checks the Pro requirement before anything else, so an unlicensed call fails before queries
     * are validated or the backend is contacted.
     */
    @Override
    public void sequenceSearch(SequenceSearchInput sequenceSearchInput) throws DatabaseServiceException {
        if(searchBackend.isProOnly()) {
            try {
                ProFeatureCheck.checkProAvailable();
            } catch (DocumentOperationException e) {
                throw new DatabaseServiceException(e, e.getMessage(), false);
            }
        }

        SequenceSelectionWithDocuments searchSequences = sequenceSearchInput.getQueries();
        List<SequenceDocument> query = searchSequences.getSequences();
        RetrieveCallback callback = sequenceSearchInput.getCallback();
        // Variant names map to their underlying program here; a name that is neither a variant nor
        // a BlastProgram constant makes valueOf throw IllegalArgumentException.
        BlastProgram programToUse = programForName(sequenceSearchInput.getProgram());
        searchBackend.validateQueries(query, programToUse.querySequenceType, callback);

        Options options = sequenceSearchInput.getOptions();
        // The extend range is passed to the backend as the number of extra bases to fetch around
        // each hit.
        int bufferSize = sequenceSearchInput.getExtendRange();

        int maxHits = sequenceSearchInput.getMaxHits();

        // Full hit sequences must be fetched either when asked for or when the hit has to be
        // widened; for example extendRange 50 forces fetching even if isDownloadFullSequences is
        // false.
        boolean fetchIndividualSequences = sequenceSearchInput.isDownloadFullSequences() || sequenceSearchInput.getExtendRange() > 0;

        // The last argument tells the options provider whether the backend is the NCBI one.
        BlastSearchParameters searchParameters = searchBackend.getSearchOptionsProvider().createSearchParameters(options, programToUse, database, maxHits, this.searchBackend instanceof NcbiSearchBackend);

        boolean areSummariesAlwaysAnnotated = sequenceSearchInput.isAnnotateSummaries();
        // A checked getHitAnnos option forces annotated summaries even when the input did not ask
        // for them; the value is cast straight to Boolean.
        Options.Option fillHitAxnos = options.getOption("getHitAnnos");
        if(fillHitAxnos != null && ((Boolean)fillHitAxnos.getValue())) {
            areSummariesAlwaysAnnotated = true;
        }

        // Passing this service as the retrieval service makes each hit go through retrieve(...)
        // for its full sequence; binning into hits and no-hits or query-centric output suppress
        // that, and null makes the callback add summaries directly.
        RetrieveCallback sequenceTransformingCallback = new SequenceRetrievingCallback(callback, query,
                (!fetchIndividualSequences || sequenceSearchInput.isBinIntoHitsAndNoHits() || sequenceSearchInput.isReturnQueryCentricDocumentOnly()) ? null : this);
        try {
            // The backend reports retrieval failures raised inside the callback as
            // RuntimeDatabaseServiceException, which carries the checked exception out of
            // RetrieveCallback methods.
            searchBackend.search(searchSequences, searchParameters, database, programToUse, sequenceTransformingCallback, bufferSize, areSummariesAlwaysAnnotated, sequenceSearchInput.isBinIntoHitsAndNoHits(), sequenceSearchInput.isReturnQueryCentricDocumentOnly());
        }
        catch(RuntimeDatabaseServiceException e) {
            // Once the user has canceled, any failure is treated as a side effect of cancelling
            // and the search returns normally.
            if (sequenceTransformingCallback.isCanceled()) return;
            throw e.getDatabaseServiceException();
        }
        catch (DatabaseServiceException e) {
            if (sequenceTransformingCallback.isCanceled()) return;
            throw e;
        }
    }

    /**
     * Wraps one query document as a single-sequence search with query-centric output turned off;
     * max hits and binning are read from the options rather than from a SequenceSearchInput.
     */
    public final void sequenceSearch(final AnnotatedPluginDocument query, String program, final Options options, RetrieveCallback callback) throws DatabaseServiceException {
        int maxHits = SequenceFastaFormatter.getMaxHits(options);
        boolean binIntoHitsAndNoHits = SequenceFastaFormatter.isBinIntoHitsAndNoHits(options);
        try {
            SequenceSelectionWithDocuments sequences = new SequenceSelectionWithDocuments(Collections.singletonList(query));
            SequenceSearchInput input = new SequenceSearchInput(sequences, program, options, callback);
            input.setMaxHits(maxHits);
            input.setBinIntoHitsAndNoHits(binIntoHitsAndNoHits);
            input.setReturnQueryCentricDocumentOnly(false);
            sequenceSearch(input);
        } catch (DocumentOperationException e) {
            throw new DatabaseServiceException(e, e.getMessage(), false);
        } catch(DatabaseServiceException e) {
            if(!callback.isCanceled()) {
                throw e;
            }
        }
    }

    /**
     * The batch form of the single-document search: all queries go to the backend in one
     * SequenceSearchInput, with the same conversion and cancellation rules.
     */
    public final void batchSequenceSearch(final List<AnnotatedPluginDocument> queries,
                                          final String program, final Options options, RetrieveCallback callback)
            throws DatabaseServiceException
    {
            int maxHits = SequenceFastaFormatter.getMaxHits(options);
            boolean binIntoHitsAndNoHits = SequenceFastaFormatter.isBinIntoHitsAndNoHits(options);
            try {
                SequenceSelectionWithDocuments sequences = new SequenceSelectionWithDocuments(queries);
                SequenceSearchInput input = new SequenceSearchInput(sequences, program, options, callback);
                input.setMaxHits(maxHits);
                input.setBinIntoHitsAndNoHits(binIntoHitsAndNoHits);
                input.setReturnQueryCentricDocumentOnly(false);
                sequenceSearch(input);
            } catch (DocumentOperationException e) {
                throw new DatabaseServiceException(e, e.getMessage(), false);
            } catch(DatabaseServiceException e) {
                if(!callback.isCanceled()) {
                    throw e;
                }
            }
    }

    /**
     * Keeps only queries whose sequence length is not zero, preserving their order; an empty input
     * gives an empty list.
     */
    private static List<SequenceDocument> filterEmptySequences(List<SequenceDocument> fastaQueries) throws DatabaseServiceException {
        List<SequenceDocument> toReturn = new ArrayList<SequenceDocument>();
        for (SequenceDocument fastaQuery : fastaQueries) {
            if (fastaQuery.getSequenceLength() != 0) {
                toReturn.add(fastaQuery);
            }
        }

        return toReturn;
    }



    /**
     * Options with these codes go on the primary panel; every other option from the provider is
     * advanced.
     */
    private static List<String> retainedOptionCodes = Arrays.asList("maxHits", "ALGORITHM", "getHitAnnos");

    /**
     * Builds the options panel for a program or variant name: it splits the provider's options
     * into primary and advanced, adds variant extras, then adjusts visibility and defaults.
     */
    public Options getSequenceSearchOptions(String program) {
        BlastProgram blastProgram = programForName(program);

        BlastVariant variant = null;
        // The loop does not stop at the first match, so if two variants shared a name ignoring
        // case, the last one would be used.
        for (BlastVariant blastVariant : programVariants) {
            if(program.equalsIgnoreCase(blastVariant.name)) {
                variant = blastVariant;
            }
        }


        List<ExtendedSearchOption> searchOptions = searchBackend.getSearchOptionsProvider().getSearchOptions(blastProgram);

        List<ExtendedSearchOption> primaryOptions = new ArrayList<ExtendedSearchOption>();
        // Starts as a full copy so that retained options can be moved out of it one at a time.
        List<ExtendedSearchOption> advancedOptions = new ArrayList<ExtendedSearchOption>(searchOptions);

        for (ExtendedSearchOption option : searchOptions) {
            if(retainedOptionCodes.contains(option.getCode())) {
                advancedOptions.remove(option);
                primaryOptions.add(option);
            }
        }

        if(variant != null) {
            advancedOptions.addAll(searchBackend.getSearchOptionsProvider().getExtraOptions(variant.extraOptionCodes));
        }

        Options toReturn = DatabaseSearchOptionsFactory.forExtendedSearchOptions(this.getClass(), program, primaryOptions, advancedOptions, 1, 2);

        Options.Option getHitAnnos = toReturn.getOption("getHitAnnos");
        if(getHitAnnos != null) {
            getHitAnnos.setVisible(false);
        }

        // Protein queries start with low-complexity filtering off, where the provider offers that
        // option.
        if(program.equals(BlastProgram.BLASTP.programName) || program.equals(BlastProgram.TBLASTN.programName)) { //blastp or tblastn
            Options.Option lowComplexity = toReturn.getOption("LOW_COMPLEXITY");
            if(lowComplexity != null) {
                lowComplexity.setDefaultValue(false);
            }
        }

        toReturn.setHorizontallyCompactAdvanced(true);

        // For every BLASTN-based variant the algorithm is fixed by the variant's defaults below,
        // so it is hidden and restore-defaults is told not to reset it; getOption is expected to
        // return an ALGORITHM option here.
        if(blastProgram == BlastProgram.BLASTN) {
            Options.Option algorithm = toReturn.getOption("ALGORITHM");
            algorithm.setHidden();
            algorithm.setRestoreDefaultApplies(false);
        }

        if(variant != null) {
            for (Map.Entry<String, String> entry : variant.defaultOptions.entrySet()) {
                Options.Option optionToOverride = toReturn.getOption(entry.getKey());
                if(optionToOverride != null) {
                    // Setting the value and then copying it into the default makes
                    // restore-defaults return to the variant's value, not the provider's; for
                    // example Megablast keeps LOW_COMPLEXITY false after a reset.
                    optionToOverride.setValueFromString(entry.getValue());
                    optionToOverride.setDefaultValue(optionToOverride.getValue());
                }
            }
        }

        // Hide the max hits option
        toReturn.getOption("maxHits").setVisible(false);


        return toReturn;
    }

    /**
     * With getSequenceDocuments true, the summary type decides between amino-acid and nucleotide
     * summary documents; otherwise the database type decides between combined
     * alignment-and-sequence classes. Any other type throws. The signature accepts any count from
     * zero up.
     */
    public DocumentSelectionSignature[] getDocumentTypesForSequenceSearch(SequenceSearchQueryType queryType, String blastProgramName, Options options, boolean getSequenceDocuments) {
        BlastProgram blastProgram = programForName(blastProgramName);

        SequenceType seqType = getSequenceDocuments ? blastProgram.summarySequenceType : blastProgram.databaseSequenceType;
        Class<? extends PluginDocument> sequenceDocumentClass;

        if(seqType == SequenceType.AMINO_ACID) {
            sequenceDocumentClass = getSequenceDocuments ? AminoAcidBlastSummaryDocument.class : CombinedAlignmentAndAminoAcidSequenceDocument.class;
        }
        else if(seqType == SequenceType.NUCLEOTIDE) {
            sequenceDocumentClass = getSequenceDocuments ? NucleotideBlastSummaryDocument.class : CombinedAlignmentAndNucleotideSequenceDocument.class;
        }
        else {
            throw new IllegalStateException("Unexpected sequence type in database");
        }

        DocumentSelectionSignature signature = new DocumentSelectionSignature(sequenceDocumentClass, 0, Integer.MAX_VALUE);
        return new DocumentSelectionSignature[] {signature};
    }

    /**
     * Fetches full hits for summary documents, one backend call per program, passing this service
     * so the backend can call back into it.
     */
    @Override
    public void retrieve(AnnotatedPluginDocument[] annotatedDocuments, RetrieveCallback callback, URN[] expectedURNs) throws DatabaseServiceException {
        HashMap<BlastProgram, List<AnnotatedPluginDocument>> byProgram = groupDocumentsByProgram(annotatedDocuments);
        for(Map.Entry<BlastProgram, List<AnnotatedPluginDocument>> entry : byProgram.entrySet()) {
            List<AnnotatedPluginDocument> value = entry.getValue();
            searchBackend.retrieve(entry.getKey(), value.toArray(new AnnotatedPluginDocument[value.size()]), this, callback, expectedURNs);
        }
    }

    @Override
    public int locateSummaryDocument(AnnotatedPluginDocument alignedDocument, AnnotatedPluginDocument[] allSummaryDocuments) {
        return searchBackend.locateSummaryDocument(alignedDocument, allSummaryDocuments);
    }

    /**
     * Fails the whole batch if any document cannot be loaded or is not a hit from a known program.
     * The HashMap means programs come out in no fixed order; within a program, documents keep
     * their input order.
     */
    public static HashMap<BlastProgram, List<AnnotatedPluginDocument>> groupDocumentsByProgram(AnnotatedPluginDocument[] annotatedDocuments)
            throws DatabaseServiceException
    {
        HashMap<BlastProgram, List<AnnotatedPluginDocument>> byProgram = new HashMap<BlastProgram, List<AnnotatedPluginDocument>>();
        for (AnnotatedPluginDocument annotatedDocument : annotatedDocuments) {
            PluginDocument document = annotatedDocument.getDocumentOrNull();
            if(document == null) throw new DatabaseServiceException("Could not load " + annotatedDocument.getName() + ".  " + GeneralMessages.LOAD_FAILURE_HINT, false);

            BlastProgram program = BlastSummaries.toHitDocument(document).getProgram();
            if (program == null) throw new IllegalStateException("Invalid summary for this service");

            List<AnnotatedPluginDocument> docsInProgram = byProgram.get(program);
            if(docsInProgram == null) {
                docsInProgram = new ArrayList<AnnotatedPluginDocument>();
                byProgram.put(program, docsInProgram);
            }
            docsInProgram.add(annotatedDocument);
        }
        return byProgram;
    }

    /**
     * Lists the programs whose query type matches, with labels for display; keys are the names
     * programForName later resolves.
     */
    public Map<String, String> getSequenceSearchPrograms(DatabaseService.SequenceSearchQueryType queryType) {
        LinkedHashMap<String,String> toReturn = new LinkedHashMap<String, String>();

        LinkedHashMap<String, String> esotericPrograms = new LinkedHashMap<String, String>();
        LinkedHashMap<String, String> transmorgifiers = new LinkedHashMap<String, String>();

        for (BlastProgram blastProgram : programs) {
            if(toQueryType(blastProgram.querySequenceType) == queryType) {
                // Programs whose query and database types match are listed before programs that
                // translate between them; the LinkedHashMaps keep each group's insertion order.
                if(blastProgram.querySequenceType == blastProgram.databaseSequenceType) {
                    addProgramLabels(esotericPrograms, blastProgram);
                }
                else {
                    addProgramLabels(transmorgifiers, blastProgram);
                }

            }
        }
        toReturn.putAll(esotericPrograms);
        toReturn.putAll(transmorgifiers);
        return toReturn;
    }

    /**
     * Collects every variant registered for this program and adds one labelled entry per variant,
     * appending the program's query and database types to the description. For BLASTN, for
     * example, Megablast, blastn and Discontiguous Megablast each get an entry. A program with no
     * variants still gets one generic entry under its programName.
     */
    private void addProgramLabels(Map<String,String> programs, BlastProgram program) {
        boolean addProgramName = false;
        List<BlastVariant> variants = new ArrayList<BlastVariant>();
        for (BlastVariant programVariant : programVariants) {
            if (program == programVariant.program) {
                if(program.programName.equals(programVariant.name)) {   // A variant named like the program replaces the generic program label.
                    addProgramName = true;
                }

                variants.add(programVariant);
            }
        }

        String sequenceTypes = describeSequenceTypes(program);

        for (BlastVariant variant : variants) {
            programs.put(variant.name, "<html>" + variant.name + "<font color=\"gray\" size=\"2\"> - " + variant.description + " " + sequenceTypes + "</font></html>");
        }

        if(!addProgramName) {
            programs.put(program.programName, "<html>" + program.programName + "<font color=\"gray\" size=\"2\"> " + sequenceTypes + "</font></html>");
        }
    }

    /**
     * Any type other than NUCLEOTIDE is described as AA, so BLASTP gives "(AA query, AA
     * database)".
     */
    private String describeSequenceTypes(BlastProgram blastProgram) {
        String querySequenceType = blastProgram.querySequenceType == SequenceType.NUCLEOTIDE ? "DNA query" : "AA query";
        String databaseSequenceType = blastProgram.databaseSequenceType == SequenceType.NUCLEOTIDE ? "DNA database" : "AA database";
        return "(" + querySequenceType + ", " + databaseSequenceType + ")";
    }

    /**
     * Types other than amino acid and nucleotide give null, which never equals a real query type,
     * so such programs are left out of getSequenceSearchPrograms.
     */
    private SequenceSearchQueryType toQueryType(SequenceType sequenceType) {
        if (sequenceType == SequenceType.AMINO_ACID) {
            return SequenceSearchQueryType.PROTEIN;
        }
        else if (sequenceType == SequenceType.NUCLEOTIDE) {
            return SequenceSearchQueryType.NUCLEOTIDE;
        }
        return null;
    }

    public boolean showInServiceTree() {
        return false;
    }

    /**
     * A named preset of a BlastProgram: its label text, option value overrides and extra advanced
     * option codes.
     */
    private class BlastVariant {
        String name;
        BlastProgram program;
        String description;
        Map<String, String> defaultOptions;     // Optional, use to override default values of options
        /**
         * Codes of options requested from the provider's getExtraOptions; empty unless passed to
         * the constructor.
         */
        String[] extraOptionCodes;

        private BlastVariant(String name, BlastProgram program, String description, Map<String, String> defaultOptions, String... extraOptionCodes) {
            this.name = name;
            this.program = program;
            this.description = description;
            this.extraOptionCodes = extraOptionCodes;
            this.defaultOptions = defaultOptions;
        }
    }

    public BlastDatabase getDatabase() {
        return database;
    }

    /**
     * Variant names win over enum names, so "Discontiguous Megablast" gives BLASTN; otherwise the
     * name is upper-cased and looked up in BlastProgram, for example "blastx" becomes
     * valueOf("BLASTX").
     */
    private BlastProgram programForName(String program) {
        for (BlastVariant variant : programVariants) {
            if(program.equalsIgnoreCase(variant.name)) {
                return variant.program;
            }
        }
        return BlastProgram.valueOf(program.toUpperCase());
    }

    @Override
    public String getUniqueID() {
        // The ID combines the database and the backend, so one database served by two backends
        // gives two distinct services.
        return database.getUniqueId(searchBackend);
    }

    @Override
    public boolean isProOnly() {
        return searchBackend.isProOnly();
    }

    @Override
    public boolean canReturnOnlyQueryCentricAlignments() {
        return searchBackend.canReturnOnlyQueryCentricAlignments();
    }

    @Override
    public boolean isAnnotatingHitsSlowerThanNotAnnotating() {
        return searchBackend.isAnnotatingHitsSlowerThanNotAnnotating();
    }

    @Override
    public boolean canFilterBasedOnHavingAtLeastOneHit() {
        return searchBackend.canFilterBasedOnHavingAtLeastOneHit();
    }

    @Override
    public TypeOfSearchChangedListener getTypeOfSearchChangedListener()
    {
        return new TypeOfSearchChangedListener()
        {
            @Override
            public void resultTypeChanged(Options.OptionValue typeOfValueSelected, Options options)
            {
                // this is a no-op
            }
        };
    }

    /**
     * Although declared last, this initializer runs before the constructor body, so the list
     * exists when the constructor adds variants.
     */
    private List<BlastVariant> programVariants = new ArrayList<BlastVariant>();
}
