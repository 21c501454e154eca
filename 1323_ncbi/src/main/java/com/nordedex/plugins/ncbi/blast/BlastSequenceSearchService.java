/*
 * Exposes one BLAST database as a sequence search service and hands the actual searching and
 * fetching to a BlastSearchEngine. The constructor registers named variants that map a user-facing
 * name such as "Megablast" to a BlastProgram plus preset option values, and findProgram resolves
 * names through these variants before falling back on the enum. Both convenience overloads funnel
 * into sequenceSearch(SequenceSearchInput), which builds search parameters, wraps the callback and
 * calls the engine. The same variant list drives the program list and the options page, and
 * retrieve of summary documents groups them by program before asking the engine for full hits.
 */
package com.nordedex.plugins.ncbi.blast;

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
import com.nordedex.plugins.ncbi.blast.server.RemoteBlastServer;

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
    protected BlastSearchEngine searchEngine;

    /**
     * List order sets the order in which variants of one program are listed by addProgramEntries,
     * e.g. for BLASTN: Megablast, blastn, then Discontiguous Megablast.
     */
    private List<BlastVariant> variants = new ArrayList<BlastVariant>();

    public BlastSequenceSearchService(BlastDatabase database, List<BlastProgram> programs, BlastSearchEngine searchEngine) {
        this.database = database;
        this.programs = programs;
        this.searchEngine = searchEngine;
        // Preset keys are option codes and values are applied later with setValueFromString, so
        // every value is given in string form, including booleans.
        Map<String, String> megablastOptions = new HashMap<String, String>();
        megablastOptions.put("ALGORITHM", "<html>High similarity (<b>Megablast</b>, <i>very fast, only finds similar sequences</i>)</html>");
        megablastOptions.put("LOW_COMPLEXITY", "false");
        megablastOptions.put("MASK_LOOKUP_TABLE", "true");
        megablastOptions.put("HUMAN_REPEATS", "false");
        megablastOptions.put("GAPCOSTS", "linear");
        variants.add(new BlastVariant("Megablast", BlastProgram.BLASTN, "fast, high similarity matches", megablastOptions));
        variants.add(new BlastVariant("blastn", BlastProgram.BLASTN, "similar matches", Collections.singletonMap("MASK_LOOKUP_TABLE", "true")));
        variants.add(new BlastVariant("blastp", BlastProgram.BLASTP, "", Collections.singletonMap("LOW_COMPLEXITY", "false")));
        Map<String, String> discontiguousOptions = new HashMap<String, String>();
        discontiguousOptions.put("ALGORITHM", "<html>Some dissimilarity (<b>Discontiguous Megablast</b>, <i>very sensitive, intended for cross-species comparison</i>)</html>");
        discontiguousOptions.put("MASK_LOOKUP_TABLE", "true");
        // Only this variant names extra options; getSequenceSearchOptions appends TEMPLATE_LENGTH
        // and TEMPLATE_TYPE to the advanced section when it is chosen.
        variants.add(new BlastVariant("Discontiguous Megablast", BlastProgram.BLASTN, "slower, more dissimilar matches", discontiguousOptions, "TEMPLATE_LENGTH", "TEMPLATE_TYPE"));
    }

    public QueryField[] getSearchFields() {
        // No query fields, so this service can only be driven through sequenceSearch and summary
        // retrieval.
        return new QueryField[0];
    }

    public void retrieve(Query query, RetrieveCallback callback, URN[] urnToFetch) throws DatabaseServiceException {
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

    public void sequenceSearch(SequenceSearchInput input) throws DatabaseServiceException {
        // For a pro-only engine a check runs before any work, and its DocumentOperationException
        // is rethrown as a non-retryable DatabaseServiceException.
        if(searchEngine.isProOnly()) {
            try {
                com.nordedex.geneious.common.operations.a.a();
            } catch (DocumentOperationException e) {
                throw new DatabaseServiceException(e, e.getMessage(), false);
            }
        }

        SequenceSelectionWithDocuments selectedDocuments = input.getQueries();
        List queryDocuments = selectedDocuments.getSequences();
        RetrieveCallback callback = input.getCallback();
        // Accepts variant names as well as program names, e.g. "Megablast" resolves to BLASTN.
        BlastProgram searchType = findProgram(input.getProgram());
        // Queries are checked against the program's query sequence type before any parameters are
        // built.
        searchEngine.checkQueries(queryDocuments, searchType.querySequenceType, callback);
        Options options = input.getOptions();
        int extendRange = input.getExtendRange();
        int maxHits = input.getMaxHits();
        // A positive extend range forces full-sequence mode even if the input did not request it;
        // this flag only decides which service the callback below receives.
        final boolean downloadFullSequences = input.isDownloadFullSequences() || input.getExtendRange() > 0;
        // The final argument tells the factory whether the engine is a RemoteBlastServer.
        final BlastSearchParams searchParams = searchEngine.getOptionFactory().createSearchParams(options, searchType, database, maxHits, searchEngine instanceof RemoteBlastServer);
        boolean annotateHits = input.isAnnotateSummaries();
        Options.Option getHitAnnos = options.getOption("getHitAnnos");
        // The hidden getHitAnnos option can only switch annotation on, never off; its value is
        // unboxed, so it must hold a Boolean.
        if(getHitAnnos != null && (Boolean)getHitAnnos.getValue()) {
            annotateHits = true;
        }
        // The wrapping callback gets this service only for full-sequence searches that are neither
        // binned nor query-centric; e.g. full sequences with binning on gives null.
        final RetrieveCallback wrappingCallback = new BlastRetrieveCallback(callback, queryDocuments,
                downloadFullSequences && !input.isBinIntoHitsAndNoHits() && !input.isReturnQueryCentricDocumentOnly() ? this : null,
                input.isBinIntoHitsAndNoHits()
        );
        try {
            searchEngine.search(selectedDocuments, searchParams, database, searchType, wrappingCallback, extendRange,
                    annotateHits, input.isBinIntoHitsAndNoHits(), input.isReturnQueryCentricDocumentOnly());
        }
        catch (RuntimeDatabaseServiceException e) {
            if(!wrappingCallback.isCanceled()) {
                throw e.getDatabaseServiceException();
            }
        }
        catch (DatabaseServiceException e) {
            if(!wrappingCallback.isCanceled()) {
                throw e;
            }
        }
    }

    /**
     * Reads max hits and binning from the options, wraps the single document in a one-element
     * selection, turns query-centric output off and delegates; failures after cancellation are
     * swallowed.
     */
    public final void sequenceSearch(AnnotatedPluginDocument query, String searchType, Options options, final RetrieveCallback callback) throws DatabaseServiceException {

        int maxHits = BlastOptionReader.getMaxHits(options);
        boolean binIntoHitsAndNoHits = BlastOptionReader.isBinIntoHitsAndNoHits(options);

        try {
            SequenceSearchInput searchInput = new SequenceSearchInput(new SequenceSelectionWithDocuments(Collections.singletonList(query)), searchType, options, callback);
            searchInput.setMaxHits(maxHits);
            searchInput.setBinIntoHitsAndNoHits(binIntoHitsAndNoHits);
            searchInput.setReturnQueryCentricDocumentOnly(false);
            sequenceSearch(searchInput);
        } catch (DocumentOperationException e) {
            throw new DatabaseServiceException(e, e.getMessage(), false);
        } catch(DatabaseServiceException e) {
            if(!callback.isCanceled()) {
                throw e;
            }
        }
    }

    /**
     * Same as the single-query overload but passes the whole list as one selection, so all queries
     * run in one engine search.
     */
    public final void batchSequenceSearch(List<AnnotatedPluginDocument> queries, String searchType, Options options, final RetrieveCallback callback) throws DatabaseServiceException {
        int maxHits = BlastOptionReader.getMaxHits(options);
        boolean binIntoHitsAndNoHits = BlastOptionReader.isBinIntoHitsAndNoHits(options);

        try {
            SequenceSearchInput searchInput = new SequenceSearchInput(new SequenceSelectionWithDocuments(queries), searchType, options, callback);
            searchInput.setMaxHits(maxHits);
            searchInput.setBinIntoHitsAndNoHits(binIntoHitsAndNoHits);
            searchInput.setReturnQueryCentricDocumentOnly(false);
            sequenceSearch(searchInput);
        } catch (DocumentOperationException e) {
            throw new DatabaseServiceException(e, e.getMessage(), false);
        } catch(DatabaseServiceException e) {
            if(!callback.isCanceled()) {
                throw e;
            }
        }
    }

    private static List<SequenceDocument> filterNonEmpty(List<SequenceDocument> input) throws DatabaseServiceException {
        List<SequenceDocument> result = new ArrayList<SequenceDocument>();

        for(SequenceDocument i : input) {
            if(i.getSequenceLength() != 0)
                result.add(i);
        }
        return result;
    }

    /**
     * Options whose codes are listed here go to the top section of the options page; every other
     * factory option goes to the advanced section.
     */
    private static List<String> searchOptionCodes = Arrays.asList("maxHits", "ALGORITHM", "getHitAnnos");

    public Options getSequenceSearchOptions(String searchType) {
        BlastProgram program = findProgram(searchType);
        BlastVariant variant = null;
        // Case-insensitive match on variant name; plain program names such as "tblastn" leave
        // variant null, so no presets or extra options apply.
        for(BlastVariant v : variants) {
            if(searchType.equalsIgnoreCase(v.name)) {
                variant = v;
            }
        }
        List<ExtendedSearchOption> pageOneOptions = searchEngine.getOptionFactory().getSearchOptions(program);
        List<ExtendedSearchOption> topSectionOptions = new ArrayList<ExtendedSearchOption>();
        // Starts as a copy of all options, then each top-section option is removed from it, so
        // each option lands in exactly one section.
        List<ExtendedSearchOption> advancedOptions = new ArrayList<ExtendedSearchOption>(pageOneOptions);
        for(ExtendedSearchOption pageOneOption : pageOneOptions) {
            if(searchOptionCodes.contains(pageOneOption.getCode())) {
                advancedOptions.remove(pageOneOption);
                topSectionOptions.add(pageOneOption);
            }
        }
        if(variant != null) {
            advancedOptions.addAll(searchEngine.getOptionFactory().getExtraOptions(variant.extraOptionNames));
        }

        Options options = DatabaseSearchOptionsFactory.forExtendedSearchOptions(getClass(), searchType, topSectionOptions, advancedOptions, 1, 2);

        Options.Option blastHits = options.getOption("getHitAnnos");
        if(blastHits != null) {
            blastHits.setVisible(false);
        }
        // Exact, case-sensitive comparison with the program names, unlike findProgram; for these
        // two programs low-complexity filtering defaults to off.
        if(searchType.equals(BlastProgram.BLASTP.programName) || searchType.equals(BlastProgram.TBLASTN.programName)) {
            Options.Option lowComplexity = options.getOption("LOW_COMPLEXITY");
            if(lowComplexity != null) {
                lowComplexity.setDefaultValue(false);
            }
        }
        options.setHorizontallyCompactAdvanced(true);

        // Covers every BLASTN-based name (blastn, Megablast, Discontiguous Megablast); the
        // algorithm choice is then set only by the variant preset, and the factory must supply
        // ALGORITHM or this throws.
        if(program == BlastProgram.BLASTN) {
            Options.Option algorithm = options.getOption("ALGORITHM");
            algorithm.setHidden();
            algorithm.setRestoreDefaultApplies(false);
        }

        // Presets are applied last so they override factory values and the defaults changed above;
        // preset keys with no matching option are skipped.
        if(variant != null) {
            for(Map.Entry<String, String> o : variant.options.entrySet()) {
                Options.Option option = options.getOption(o.getKey());
                if(option != null) {
                    option.setValueFromString(o.getValue());
                    //because when restoring defaults set the default to be this as opposed to what was the default by the "API"
                    option.setDefaultValue(option.getValue());
                }
            }
        }

        // Hidden because max hits comes from elsewhere; this assumes the factory always supplies a
        // maxHits option.
        options.getOption("maxHits").setVisible(false);

        return options;
    }

    public DocumentSelectionSignature[] getDocumentTypesForSequenceSearch(SequenceSearchQueryType type, String search, Options options, boolean getFullSequence) {
        BlastProgram program = findProgram(search);
        // With getFullSequence the summary sequence type picks a summary document class; otherwise
        // the database sequence type picks a combined alignment class.
        SequenceType querySequenceType = getFullSequence ? program.summarySequenceType : program.databaseSequenceType;
        Class documentClass;
        if (querySequenceType == SequenceType.AMINO_ACID) {
            documentClass = getFullSequence ? AminoAcidBlastSummaryDocument.class : CombinedAlignmentAndAminoAcidSequenceDocument.class;
        } else if (querySequenceType == SequenceType.NUCLEOTIDE) {
            documentClass = getFullSequence ? NucleotideBlastSummaryDocument.class : CombinedAlignmentAndNucleotideSequenceDocument.class;
        } else {
            throw new IllegalStateException("Unexpected sequence type in database");
        }

        // One signature allowing any number of documents of the chosen class, from zero up.
        return new DocumentSelectionSignature[]{new DocumentSelectionSignature(
                documentClass, 0, Integer.MAX_VALUE
        )};
    }

    public void retrieve(AnnotatedPluginDocument[] documents, RetrieveCallback callback, URN[] urnToFetch) throws DatabaseServiceException {
        // Grouping first means an unloadable or program-less summary fails the whole call before
        // any engine retrieval starts.
        HashMap<BlastProgram, List<AnnotatedPluginDocument>> sequencesByProgram = groupByProgram(documents);
        // One engine call per program; HashMap iteration leaves the order across programs
        // unspecified.
        for(Map.Entry<BlastProgram, List<AnnotatedPluginDocument>> entry : sequencesByProgram.entrySet()) {
            List<AnnotatedPluginDocument> documentSet = entry.getValue();
            AnnotatedPluginDocument[] documentArray = documentSet.toArray(new AnnotatedPluginDocument[documentSet.size()]);
            searchEngine.retrieve(entry.getKey(), documentArray, this, callback, urnToFetch);
        }
    }

    @Override
    public int locateSummaryDocument(AnnotatedPluginDocument queryDoc,
                                     AnnotatedPluginDocument[] summaryDocs) {
        return searchEngine.locateSummaryDocument(queryDoc, summaryDocs);
    }

    /**
     * Groups summaries by the program recorded in each, keeping input order within each group; an
     * unloadable document throws DatabaseServiceException and a summary with no program throws
     * IllegalStateException.
     */
    public static HashMap<BlastProgram, List<AnnotatedPluginDocument>> groupByProgram(AnnotatedPluginDocument[] documents) throws DatabaseServiceException {
        HashMap<BlastProgram, List<AnnotatedPluginDocument>> sequencesByProgram = new HashMap<BlastProgram, List<AnnotatedPluginDocument>>();
        for(AnnotatedPluginDocument summaryDocument : documents) {
            PluginDocument pluginDocument = summaryDocument.getDocumentOrNull();
            if(pluginDocument == null)
                throw new DatabaseServiceException("Could not load "+summaryDocument.getName()+".  "+ com.nordedex.geneious.common.r.a, false);
            BlastProgram program = BlastSummaryReader.forDocument(pluginDocument).getProgram();
            if(program == null)
                throw new IllegalStateException("Invalid summary for this service");
            List<AnnotatedPluginDocument> sequences = sequencesByProgram.get(program);
            if(sequences == null) {
                sequences = new ArrayList<AnnotatedPluginDocument>();
                sequencesByProgram.put(program, sequences);
            }
            sequences.add(summaryDocument);
        }
        return sequencesByProgram;
    }

    public Map<String, String> getSequenceSearchPrograms(SequenceSearchQueryType type) {
        Map<String, String> programs = new LinkedHashMap<String, String>();
        LinkedHashMap<String, String> matchingPrograms = new LinkedHashMap<String, String>();
        LinkedHashMap<String, String> progs = new LinkedHashMap<String, String>();
        // Programs whose query type matches go first when they search a database of the same
        // sequence type, then those that search the other type, e.g. a nucleotide-database program
        // with a nucleotide query before a protein-database one.
        for(BlastProgram rawProgram : this.programs) {
            SequenceSearchQueryType queryType = toSearchQueryType(rawProgram.querySequenceType);
            if(queryType == type) {
                if(rawProgram.querySequenceType == rawProgram.databaseSequenceType) {
                    addProgramEntries(matchingPrograms, rawProgram);
                }
                else {
                    addProgramEntries(progs, rawProgram);
                }
            }
        }
        // LinkedHashMap keeps that grouping order; keys are names accepted by findProgram and
        // values are HTML labels.
        programs.putAll(matchingPrograms);
        programs.putAll(progs);
        return programs;
    }

    /**
     * Adds one entry per variant of the program, plus the bare program name unless a variant
     * already carries exactly that name; e.g. if BLASTN's program name equals "blastn", no
     * separate bare entry is added.
     */
    private void addProgramEntries(Map<String, String> programs, BlastProgram program) {
        boolean baseVariantExists = false;
        List<BlastVariant> foundVariants = new ArrayList<BlastVariant>();
        for(BlastVariant variant : variants) {
            if(program == variant.program) {
                if(program.programName.equals(variant.name)) {
                    baseVariantExists = true;
                }
                foundVariants.add(variant);
            }
        }
        String description = describeProgram(program);

        for(BlastVariant variant : foundVariants) {
            // With a nucleotide query and database, Megablast's label reads "Megablast - fast,
            // high similarity matches (DNA query, DNA database)" in small gray text.
            programs.put(variant.name, "<html>" + variant.name + "<font color=\"gray\" size=\"2\"> - " + variant.description + " " + description + "</font></html>");
        }
        if(!baseVariantExists) {
            programs.put(program.programName, "<html>" + program.programName + "<font color=\"gray\" size=\"2\"> " + description + "</font></html>");
        }
    }

    private String describeProgram(BlastProgram program) {
        // Any type other than NUCLEOTIDE is labelled as amino acid.
        String query = program.querySequenceType == SequenceType.NUCLEOTIDE ? "DNA query" : "AA query";
        String database = program.databaseSequenceType == SequenceType.NUCLEOTIDE ? "DNA database" : "AA database";
        return "(" + query + ", " + database + ")";
    }

    /**
     * Converts a sequence type to the appropriate sequence search query type.
     *
     * @param type
     *            The sequence type.
     * @return The corresponding sequence search query type.
     */
    private DatabaseService.SequenceSearchQueryType toSearchQueryType(SequenceType type) {
        if (type == SequenceType.AMINO_ACID) {
            return DatabaseService.SequenceSearchQueryType.PROTEIN;
        } else if (type == SequenceType.NUCLEOTIDE) {
            return DatabaseService.SequenceSearchQueryType.NUCLEOTIDE;
        } else {
            // Other sequence types give null, so such programs never match any requested query
            // type in getSequenceSearchPrograms.
            return null;
        }
    }

    @Override
    public boolean showInServiceTree() {
        // Not shown in the service tree, so it is reached only through sequence search.
        return false;
    }

    public BlastDatabase getDatabase() {
        return database;
    }

    /**
     * A named preset of one BlastProgram: options maps option codes to string values, and
     * extraOptionNames adds options to the advanced section.
     */
    private class BlastVariant {
        String name;
        BlastProgram program;
        String description;
        Map<String, String> options;
        String[] extraOptionNames;

        private BlastVariant(String name, BlastProgram program, String description, Map<String, String> options, String... extraOptionNames) {
            this.name = name;
            this.program = program;
            this.description = description;
            this.extraOptionNames = extraOptionNames;
            this.options = options;
        }
    }

    /**
     * Tries variant names case-insensitively first, then the upper-cased name as an enum constant,
     * e.g. "tblastn" gives TBLASTN; an unknown name makes valueOf throw IllegalArgumentException.
     */
    private BlastProgram findProgram(String program) {
        for(BlastVariant variant : variants) {
            if(program.equalsIgnoreCase(variant.name)) {
                return variant.program;
            }
        }
        return BlastProgram.valueOf(program.toUpperCase());
    }

    public String getUniqueID() {
        // The ID depends on both the database and the engine, so one database served by two
        // engines gets two IDs.
        return database.getUniqueID(searchEngine);
    }

    public boolean isProOnly() {
        return searchEngine.isProOnly();
    }

    public boolean canReturnOnlyQueryCentricAlignments() {
        return searchEngine.canReturnOnlyQueryCentricAlignments();
    }

    public boolean isAnnotatingHitsSlowerThanNotAnnotating() {
        return searchEngine.isAnnotatingHitsSlowerThanNotAnnotating();
    }

    public boolean canFilterBasedOnHavingAtLeastOneHit() {
        return searchEngine.canFilterBasedOnHavingAtLeastOneHit();
    }

    @Override
    public TypeOfSearchChangedListener getTypeOfSearchChangedListener() {
        // No-op listener
        return new TypeOfSearchChangedListener() {
            public void resultTypeChanged(Options.OptionValue newValue, Options searchOptions) {
            }
        };
    }

}
