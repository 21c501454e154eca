/*
 * Adapts one BLAST database to the platform's sequence search service and hands all real work
 * (searching, browsing, option building, summary matching) to the AbstractBlastService it holds. A
 * static list of named presets maps friendly names such as Megablast onto a BlastProgram plus
 * option overrides. parseProgram resolves any program name through those presets first, so every
 * public entry point accepts either a preset name or a plain program name.
 * getSequenceSearchPrograms builds the labels users pick from, and getSequenceSearchOptions builds
 * the matching Options with preset values applied. sequenceSearch then reads those options, builds
 * BlastSearchOptions, wraps the callback, and runs the search, hiding errors once the callback is
 * cancelled.
 */
package com.nordedex.plugins.ncbi.blast;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.privateApi.plugin.BlastDatabase;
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
import com.nordedex.geneious.publicapi.implementations.sequence.CombinedAlignmentAndAminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.CombinedAlignmentAndNucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceSelectionWithDocuments;
import com.nordedex.plugins.ncbi.blast.server.ServerSearchImplementation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jebl.evolution.sequences.SequenceType;

/**
 * Wraps a single {@link BlastDatabase}
 */
public class BlastSequenceSearchService extends SequenceSearchDatabaseService {

    /**
     * The database's niceName, description and isProtein/isNucleotide flags drive naming and
     * browsing, and the object itself is passed on to every search.
     */
    protected BlastDatabase database;
    /**
     * getSequenceSearchPrograms walks this list in order, so its order decides the order of
     * program labels within each group.
     */
    protected List<BlastProgram> programs;
    protected AbstractBlastService searchImpl;
    public static final String DISCONTIGUOUS_MEGABLAST_NAME = "Discontiguous Megablast";

    /**
     * Codes of extended options that getSequenceSearchOptions puts in the basic group; every other
     * option goes to the advanced group.
     */
    private static List<String> SEARCH_OPTION_CODES;
    /**
     * Order matters: parseProgram and findPresetByAlgorithm return the first match, and
     * addProgramEntries lists presets in this order.
     */
    private static final List<ProgramPreset> PRESETS;

    static {
        List<ProgramPreset> presets = new ArrayList<ProgramPreset>(3);
        Map<String, String> megablastOptions = new HashMap<String, String>();
        // findPresetByAlgorithm compares an option value with this exact string, so editing the
        // text changes which preset it finds.
        megablastOptions.put("ALGORITHM", "<html>High similarity (<b>Megablast</b>, <i>very fast, only finds similar sequences</i>)</html>");
        megablastOptions.put("MASK_LOOKUP_TABLE", "true");
        megablastOptions.put("HUMAN_REPEATS", "false");
        megablastOptions.put("GAPCOSTS", "linear");
        presets.add(new ProgramPreset("Megablast", BlastProgram.BLASTN, "fast, high similarity matches", megablastOptions));
        Map<String, String> blastnOptions = new HashMap<String, String>();
        blastnOptions.put("HUMAN_REPEATS", "false");
        blastnOptions.put("MASK_LOOKUP_TABLE", "true");
        // If BLASTN's programName equals "blastn", addProgramEntries treats this preset as the
        // regular entry and adds no separate plain-program label.
        presets.add(new ProgramPreset("blastn", BlastProgram.BLASTN, "similar matches", blastnOptions));
        // The empty description gives a label like "blastp -  (AA query, AA database)", with two
        // spaces after the dash.
        presets.add(new ProgramPreset("blastp", BlastProgram.BLASTP, "", Collections.singletonMap("LOW_COMPLEXITY", "false")));
        Map<String, String> discontiguousMegablastOptions = new HashMap<String, String>();
        discontiguousMegablastOptions.put("ALGORITHM", "<html>Some dissimilarity (<b>Discontiguous Megablast</b>, <i>very sensitive, intended for cross-species comparison</i>)</html>");
        discontiguousMegablastOptions.put("LOW_COMPLEXITY", "true");
        discontiguousMegablastOptions.put("HUMAN_REPEATS", "false");
        discontiguousMegablastOptions.put("MASK_LOOKUP_TABLE", "true");
        discontiguousMegablastOptions.put("EXPECT", "10");
        // The trailing names become getAlgorithms() and are passed to getExtendedSearchOptions
        // when this preset is chosen.
        presets.add(new ProgramPreset(DISCONTIGUOUS_MEGABLAST_NAME, BlastProgram.BLASTN, "slower, more dissimilar matches", discontiguousMegablastOptions, "TEMPLATE_LENGTH", "TEMPLATE_TYPE"));

        PRESETS = Collections.unmodifiableList(presets);

        // Arrays.asList gives a fixed-size list, which is fine because it is only read with
        // contains.
        SEARCH_OPTION_CODES = Arrays.asList("maxHits", "ALGORITHM", "getHitAnnos");
    }


    /**
     * Creates a new sequence search service
     *
     * @param database The database that this will search
     * @param supportedPrograms the programs supported for this service
     * @param searchImpl the search implementation
     */
    public BlastSequenceSearchService(BlastDatabase database, List<BlastProgram> supportedPrograms, AbstractBlastService searchImpl) {
        this.database = database;
        this.programs = supportedPrograms;
        this.searchImpl = searchImpl;
    }

    /**
     * No query fields are offered; this service is used only through browsing and sequence
     * searches.
     */
    public QueryField[] getSearchFields() {
        return new QueryField[0];
    }

    public void retrieve(Query query, RetrieveCallback callback, URN[] resultsAlreadyRetrieved) throws DatabaseServiceException {
        // A browse lists the database contents. A database flagged as both protein and nucleotide
        // gets two retrieveSequence calls, amino acid first.
        if(query.isBrowse()) {
            if(database.isProtein) searchImpl.retrieveSequence(database.databaseName, callback, SequenceType.AMINO_ACID);
            if(database.isNucleotide) searchImpl.retrieveSequence(database.databaseName, callback, SequenceType.NUCLEOTIDE);
            return;
        }
        // Any query that is not a browse fails here, before the callback is touched.
        throw new IllegalStateException("This service does not support direct retrieval; use sequenceSearch");
    }

    public void retrieve(URN[] urns, RetrieveCallback callback) throws DatabaseServiceException {
    }

    public String getName() {
        return database.niceName;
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

    public void sequenceSearch(SequenceSearchInput input) throws DatabaseServiceException {
        if(searchImpl.isProOnly()) {
            // pro-only services must pass this check before searching
            try {
                com.nordedex.geneious.common.operations.b.b();
            } catch (DocumentOperationException e) {
                // The access failure is rewrapped so callers only see DatabaseServiceException,
                // and no query is read or searched.
                throw new DatabaseServiceException(e, e.getMessage(), false);
            }
        }

        SequenceSelectionWithDocuments sequences = input.getQueries();
        List<AnnotatedPluginDocument> queryDocuments = sequences.getSequences();
        RetrieveCallback callback = input.getCallback();
        String programName = input.getProgram();

        // Query documents are checked against the program's query sequence type before any options
        // are built, so a wrong sequence type fails early.
        BlastProgram program = parseProgram(programName);
        searchImpl.checkQueries(queryDocuments, program.querySequenceType, callback);

        Options options = input.getOptions();
        // The extend range doubles as the dilution constant passed to the search implementation.
        int dilutionConstant = input.getExtendRange();
        int maxHits = input.getMaxHits();

        // For example, an extend range of 50 with full download off still gives true, because the
        // extended hit region has to be fetched.
        boolean getHitAnnos = (input.isDownloadFullSequences() || input.getExtendRange() > 0);

        // The last argument tells the options factory whether the implementation is the
        // server-based one.
        BlastSearchOptions blastOptions = searchImpl.getOptionsFactory().createSearchOptions(options, program, database, maxHits, searchImpl instanceof ServerSearchImplementation);

        boolean getSequences = input.isAnnotateSummaries();
        Options.Option getHitAnnosOption = options.getOption("getHitAnnos");
        // The hidden getHitAnnos option, when true, forces sequences to be fetched even when
        // summaries are not annotated.
        if(getHitAnnosOption != null && (Boolean)getHitAnnosOption.getValue()) {
            getSequences = true;
        }

        // The wrapper gets this service as a back reference only when hit annotations are wanted
        // and results are neither binned nor query-centric. For example, full download on with
        // both of those off passes this; binning on passes null.
        RetrieveCallback callbackToPassToAlgorithm = new BlastHitRetrieveCallback(callback, queryDocuments, getHitAnnos && !input.isBinIntoHitsAndNoHits() && !input.isReturnQueryCentricDocumentOnly() ? this : null, input.isBinIntoHitsAndNoHits());

        try {
            searchImpl.search(sequences, blastOptions, database, program, callbackToPassToAlgorithm, dilutionConstant, getSequences, input.isBinIntoHitsAndNoHits(), input.isReturnQueryCentricDocumentOnly());
        } catch (RuntimeDatabaseServiceException e) {
            if (!callbackToPassToAlgorithm.isCanceled()) {
                throw e.getDatabaseServiceException();
            }
        } catch (DatabaseServiceException e) {
            if (!callbackToPassToAlgorithm.isCanceled()) {
                throw e;
            }
        }
    }

    /**
     * Single-document entry point: hit limit and binning come from the options through
     * DatabaseValidator, and query-centric output is always turned off.
     */
    public final void sequenceSearch(AnnotatedPluginDocument doc, String program, Options options, RetrieveCallback callback) throws DatabaseServiceException {
        int maxHits = DatabaseValidator.getMaxHits(options);
        boolean binIntoHitsAndNoHits = DatabaseValidator.isBinIntoHitsAndNoHits(options);
        try {
            SequenceSelectionWithDocuments sequences = new SequenceSelectionWithDocuments(Collections.singletonList(doc));
            SequenceSearchInput sequenceSearchInput = new SequenceSearchInput(sequences, program, options, callback);
            sequenceSearchInput.setMaxHits(maxHits);
            sequenceSearchInput.setBinIntoHitsAndNoHits(binIntoHitsAndNoHits);
            sequenceSearchInput.setReturnQueryCentricDocumentOnly(false);
            sequenceSearch(sequenceSearchInput);
        } catch (DocumentOperationException e) {
            // A DocumentOperationException can only come from building the selection or input
            // here, and it is rewrapped with the same message.
            throw new DatabaseServiceException(e, e.getMessage(), false);
        } catch (DatabaseServiceException e) {
            if (!callback.isCanceled()) {
                throw e;
            }
        }
    }

    /**
     * Same as the single-document form, but all documents go into one selection, so they are
     * searched in a single call.
     */
    public final void batchSequenceSearch(List<AnnotatedPluginDocument> documents, String program, Options options, RetrieveCallback callback) throws DatabaseServiceException {
        int maxHits = DatabaseValidator.getMaxHits(options);
        boolean binIntoHitsAndNoHits = DatabaseValidator.isBinIntoHitsAndNoHits(options);
        try {
            SequenceSelectionWithDocuments sequences = new SequenceSelectionWithDocuments(documents);
            SequenceSearchInput sequenceSearchInput = new SequenceSearchInput(sequences, program, options, callback);
            sequenceSearchInput.setMaxHits(maxHits);
            sequenceSearchInput.setBinIntoHitsAndNoHits(binIntoHitsAndNoHits);
            sequenceSearchInput.setReturnQueryCentricDocumentOnly(false);
            sequenceSearch(sequenceSearchInput);
        } catch (DocumentOperationException e) {
            throw new DatabaseServiceException(e, e.getMessage(), false);
        } catch (DatabaseServiceException e) {
            if (!callback.isCanceled()) {
                throw e;
            }
        }
    }

    public Options getSequenceSearchOptions(String programName) {
        BlastProgram program = parseProgram(programName);
        ProgramPreset programPreset = null;
        // There is no break, so the last preset whose name matches case-insensitively wins. The
        // preset names differ, so at most one can match.
        for(ProgramPreset preset : PRESETS) {
            if(programName.equalsIgnoreCase(preset.name)) {
                programPreset = preset;
            }
        }

        // Without a preset, no extra algorithm-specific options are requested from the factory.
        String[] algorithms = new String[0];
        if(programPreset != null) {
            algorithms = programPreset.getAlgorithms();
        }
        List<ExtendedSearchOption> extendedSearchOptions = searchImpl.getOptionsFactory().getExtendedSearchOptions(program, algorithms);
        //split into two sets - those in the basic options and the others
        List<ExtendedSearchOption> basicOptions = new ArrayList<ExtendedSearchOption>();
        List<ExtendedSearchOption> advancedOptions = new ArrayList<ExtendedSearchOption>(extendedSearchOptions);
        // The loop reads the original list while removing from the copy, so nothing is modified
        // during iteration.
        for(ExtendedSearchOption searchOption : extendedSearchOptions) {
            if(SEARCH_OPTION_CODES.contains(searchOption.getCode())) {
                basicOptions.add(searchOption);
                advancedOptions.remove(searchOption);
            }

        }

        Options ret = DatabaseSearchOptionsFactory.forExtendedSearchOptions(this.getClass(),
                programName, basicOptions, advancedOptions, 1, 2);

        // getHitAnnos stays in the options because sequenceSearch reads it, but users never see
        // it.
        Options.Option getHitAnnos = ret.getOption("getHitAnnos");
        if(getHitAnnos != null) {
            getHitAnnos.setVisible(false);
        }
        
        // For blastp this default is set again by the preset loop below, which runs later.
        if(programName.equalsIgnoreCase(BlastProgram.BLASTP.programName)) {
            Options.Option lowComplexity = ret.getOption("LOW_COMPLEXITY");
            if(lowComplexity != null) {
                lowComplexity.setDefaultValue(false);
            }
        }
        // tblastx is limited to word sizes 2 and 3, defaulting to 3. This assumes the factory
        // built WORD_SIZE as a combo box.
        if(programName.equalsIgnoreCase(BlastProgram.TBLASTX.programName)) {
            Options.Option wordSizeOption = ret.getOption("WORD_SIZE");
            if(wordSizeOption != null) {
                Options.OptionValue value3 = new Options.OptionValue("3", "3");
                ((Options.ComboBoxOption)wordSizeOption).setPossibleValues(Arrays.asList(
                        new Options.OptionValue("2", "2"), value3));
                wordSizeOption.setDefaultValue(value3);
            }
        }
        ret.setHorizontallyCompactAdvanced(true);

        // For BLASTN the preset chooses the algorithm, so the option is hidden and restoring
        // defaults leaves it as set. This relies on the factory supplying ALGORITHM for BLASTN.
        if(program == BlastProgram.BLASTN) {
            Options.Option algorithm = ret.getOption("ALGORITHM");
            algorithm.setHidden();
            algorithm.setRestoreDefaultApplies(false);
        }

        // Preset values are applied last and also become the defaults, so restoring defaults keeps
        // them. For example, Megablast sets GAPCOSTS to "linear".
        if(programPreset != null) {
            for(Map.Entry<String, String> entry : programPreset.getOptions().entrySet()) {
                Options.Option option = ret.getOption(entry.getKey());
                if(option != null) {
                    option.setValueFromString(entry.getValue());
                    option.setDefaultValue(option.getValue());
                }
            }
        }

        // Hidden because the hit limit is read through DatabaseValidator.getMaxHits rather than
        // from this form.
        ret.getOption("maxHits").setVisible(false);
        return ret;
    }

    /**
     * Summary requests use the program's summary sequence type, and others use its database type.
     * Any number of matching documents is accepted.
     */
    public DocumentSelectionSignature[] getDocumentTypesForSequenceSearch(SequenceSearchQueryType searchQueryType, String programName, Options searchOptions, boolean summary) {
        BlastProgram program = parseProgram(programName);

        SequenceType sequenceType = summary ? program.summarySequenceType : program.databaseSequenceType;
        Class documentClass;

        if(sequenceType == SequenceType.AMINO_ACID) {
            documentClass = summary ? AminoAcidBlastSummaryDocument.class : CombinedAlignmentAndAminoAcidSequenceDocument.class;
        } else if(sequenceType == SequenceType.NUCLEOTIDE) {
            documentClass = summary ? NucleotideBlastSummaryDocument.class : CombinedAlignmentAndNucleotideSequenceDocument.class;
        } else {
            // Only amino acid and nucleotide are handled; any other type stops the request.
            throw new IllegalStateException("Unexpected sequence type in database");
        }

        return new DocumentSelectionSignature[] {new DocumentSelectionSignature(documentClass, 0, Integer.MAX_VALUE)};
    }

    /**
     * Runs one search per program group. HashMap iteration gives no fixed order between groups.
     */
    public void retrieve(AnnotatedPluginDocument[] documents, RetrieveCallback callback, URN[] urnsToExclude) throws DatabaseServiceException {
        HashMap<BlastProgram, List<AnnotatedPluginDocument>> groupedDocuments = groupByProgram(documents);
        for(Map.Entry<BlastProgram, List<AnnotatedPluginDocument>> entry : groupedDocuments.entrySet()) {
            List<AnnotatedPluginDocument> subList = entry.getValue();
            AnnotatedPluginDocument[] array = subList.toArray(new AnnotatedPluginDocument[subList.size()]);
            searchImpl.runSearch(entry.getKey(), array, this, callback, urnsToExclude);
        }
    }

    public int locateSummaryDocument(AnnotatedPluginDocument doc, AnnotatedPluginDocument[] potentialDocuments) {
        return searchImpl.compareDocuments(doc, potentialDocuments);
    }

    /**
     * Groups the given documents by the BlastProgram used
     *
     * @param searchResultDocuments a set of documents of type BlastDocument
     * @return a map of BlastProgram to a list of documents that were generated from that BlastProgram
     */
    public static HashMap<BlastProgram, List<AnnotatedPluginDocument>> groupByProgram(AnnotatedPluginDocument[] searchResultDocuments) throws DatabaseServiceException {
        // Documents keep their input order within each group. A document that cannot be loaded
        // throws DatabaseServiceException, and one with no program throws IllegalStateException.
        HashMap<BlastProgram, List<AnnotatedPluginDocument>> ret = new HashMap<BlastProgram, List<AnnotatedPluginDocument>>();

        for(AnnotatedPluginDocument adoc : searchResultDocuments) {
            PluginDocument doc = adoc.getDocumentOrNull();
            if(doc == null) {
                throw new DatabaseServiceException("Could not load " + adoc.getName() + ".  " + ErrorUtilities.f, false);
            }
            BlastProgram programBlastList = BlastHitUtils.asBlastHitDocument(doc).getProgram();
            if(programBlastList == null) {
                throw new IllegalStateException("Invalid summary for this service");
            }
            List<AnnotatedPluginDocument> list = ret.get(programBlastList);
            if(list == null) {
                list = new ArrayList<AnnotatedPluginDocument>();
                ret.put(programBlastList, list);
            }
            list.add(adoc);
        }

        return ret;
    }

    /**
     * Programs whose query and database types match are listed first, then cross-type ones. The
     * LinkedHashMaps keep that order in the result.
     */
    public Map<String, String> getSequenceSearchPrograms(SequenceSearchQueryType forQueryType) {
        Map<String, String> ret = new LinkedHashMap<String, String>();
        Map<String, String> similarProgramEntries = new LinkedHashMap<String, String>();
        Map<String, String> dissimilarProgramEntries = new LinkedHashMap<String, String>();
        for(BlastProgram program : programs) {
            // toQueryType returns null for other sequence types, so those programs are skipped for
            // any non-null query type.
            if(toQueryType(program.querySequenceType) != forQueryType) {
                continue; //continue if program is of Nuc/Prot the wrong type
            }
            if(program.querySequenceType == program.databaseSequenceType) {
                addProgramEntries(similarProgramEntries, program);
            } else {
                addProgramEntries(dissimilarProgramEntries, program);
            }
        }
        ret.putAll(similarProgramEntries);
        ret.putAll(dissimilarProgramEntries);

        return ret;
    }

    /**
     * The map parameter receives either group, not just the similar one.
     */
    private void addProgramEntries(Map<String, String> similarProgramEntries, BlastProgram program) {
        boolean regularIncluded = false;
        List<ProgramPreset> presets = new ArrayList<ProgramPreset>();
        for(ProgramPreset programPreset : PRESETS) {
            if(program == programPreset.program) {
                // Marks that a preset already carries the program's own name, so no duplicate
                // plain entry is added below.
                if(program.programName.equals(programPreset.name)) {
                    regularIncluded = true;
                }
                presets.add(programPreset);
            }
        }
        String querySummary = describeProgram(program);
        for(ProgramPreset preset : presets) {
            // For example, Megablast gives "Megablast - fast, high similarity matches (DNA query,
            // DNA database)" with the tail greyed and smaller.
            similarProgramEntries.put(preset.name, "<html>" + preset.name + "<span style=\"color:gray; font-size:80%\"> - " + preset.description + " " + querySummary + "</span></html>");
        }
        if(!regularIncluded) {
            // Added only when no preset shares the program's name, as an undescribed entry keyed
            // by that name.
            similarProgramEntries.put(program.programName, "<html>" + program.programName + "<span style=\"color:gray; font-size:80%\"> " + querySummary + "</span></html>");
        }
    }

    private String describeProgram(BlastProgram program) {
        String queryType;
        String databaseType;
        if(program.querySequenceType == SequenceType.NUCLEOTIDE) {
            queryType = "DNA query";
        } else {
            queryType = "AA query";
        }
        if(program.databaseSequenceType == SequenceType.NUCLEOTIDE) {
            databaseType = "DNA database";
        } else {
            databaseType = "AA database";
        }
        return "(" + queryType + ", " + databaseType + ")";
    }

    private SequenceSearchQueryType toQueryType(SequenceType sequenceType) {
        if(sequenceType == SequenceType.AMINO_ACID) {
            return SequenceSearchQueryType.PROTEIN;
        } else if(sequenceType == SequenceType.NUCLEOTIDE) {
            return SequenceSearchQueryType.NUCLEOTIDE;
        } else {
            return null;
        }
    }

    public boolean showInServiceTree() {
        return false;
    }

    public BlastDatabase getDatabase() {
        return database;
    }

    /**
     * Preset names match case-insensitively first, so "megablast" gives BLASTN. Any other name is
     * upper-cased for Enum.valueOf, which throws IllegalArgumentException if no constant matches.
     */
    public static BlastProgram parseProgram(String programName) {
        for(ProgramPreset preset : PRESETS) {
            if(programName.equalsIgnoreCase(preset.name)) {
                return preset.program;
            }
        }
        return BlastProgram.valueOf(programName.toUpperCase()); //todo: handle more gracefully?
    }

    /**
     * Only presets that define ALGORITHM can match, and the match is exact and case-sensitive. A
     * null algorithm returns null.
     */
    public static ProgramPreset findPresetByAlgorithm(String algorithm) {
        for(ProgramPreset preset : PRESETS) {
            Map<String, String> options = preset.getOptions();
            if(algorithm != null && algorithm.equals(options.get("ALGORITHM"))) {
              return preset;
            }
        }
        return null;
    }


    public static class ProgramPreset {
        String name;
        BlastProgram program;
        String description;
        Map<String, String> options;
        String[] algorithms;

        /**
         * The constructor is private, so the static block creates every preset. If no algorithm
         * names are given, the array is empty, not null.
         */
        private ProgramPreset(String name, BlastProgram program, String description, Map<String, String> options, String...algorithms) {
            this.name = name;
            this.program = program;
            this.description = description;
            this.algorithms = algorithms;
            this.options = options;
        }

        public String[] getAlgorithms() {
            return algorithms;
        }

        public Map<String, String> getOptions() {
            return options;
        }
    }
    
    
    public String getUniqueID() {
        // The ID depends on both the implementation and the database, so one database reached
        // through two implementations gets two IDs.
        return DatabaseValidator.getUniqueID(searchImpl, database);
    }

    public boolean isProOnly() {
        return searchImpl.isProOnly();
    }
    
    @Override
    public boolean canReturnOnlyQueryCentricAlignments() {
        return searchImpl.canReturnOnlyQueryCentricAlignments();
    }

    @Override
    public boolean isAnnotatingHitsSlowerThanNotAnnotating() {
        return searchImpl.isAnnotatingHitsSlowerThanNotAnnotating();
    }

    @Override
    public boolean canFilterBasedOnHavingAtLeastOneHit() {
        return searchImpl.canFilterBasedOnHavingAtLeastOneHit();
    }

    @Override
    public SequenceSearchDatabaseService.TypeOfSearchChangedListener getTypeOfSearchChangedListener() {
        // The returned listener ignores changes to the search type.
        return new SequenceSearchDatabaseService.TypeOfSearchChangedListener() {
            public void resultTypeChanged(Options.OptionValue searchTypeOptionValue, Options owningOptions) {

            }
        };
    }
}
