/*
 * Exposes one BLAST database as a sequence-search service. Callers pick a program or preset name,
 * and getSequenceSearchOptions builds the option panel for that name. sequenceSearch then resolves
 * the same name to a BlastProgram, reads the chosen options and passes the queries and parameters
 * to the BlastSearchEngine, whose hits reach the caller through a HitCollector wrapping the
 * callback. The preset list built in the constructor is the shared state that findProgram,
 * getSequenceSearchOptions and getSequenceSearchPrograms all consult. Each Options object handed
 * out is also kept weakly so the type-of-search listener can later enable or disable its
 * hit-annotation controls.
 */
package com.nordedex.plugins.ncbi.blast;

import com.nordedex.geneious.common.DocumentLoadMessages;
import com.nordedex.geneious.common.operations.OperationAvailability;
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
import com.nordedex.geneious.publicapi.utilities.WeakReferenceList;
import com.nordedex.plugins.ncbi.blast.localblast.LocalBlastOptions;
import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jebl.evolution.sequences.SequenceType;

@SuppressWarnings("deprecation")
public class BlastSequenceSearchService extends com.nordedex.geneious.publicapi.databaseservice.SequenceSearchDatabaseService {
    protected BlastDatabase database;
    protected List<BlastProgram> programs;
    protected BlastSearchEngine searchEngine;

    /**
     * Names are matched case-insensitively against this list. findProgram stops at the first
     * match, while getSequenceSearchOptions keeps the last, so names should stay distinct ignoring
     * case. List order also sets the order of entries in the program combobox.
     */
    private List<SearchPreset> presets = new ArrayList<SearchPreset>();

    /**
     * Options created by getSequenceSearchOptions(), kept weakly so they can be updated when the type of search changes.
     */
    private WeakReferenceList<Options> activeOptions = new WeakReferenceList<Options>();

    public BlastSequenceSearchService(BlastDatabase database, List<BlastProgram> programs, BlastSearchEngine searchEngine) {
        this.database = database;
        this.programs = programs;
        this.searchEngine = searchEngine;

        //presets are pre-defined option templates, that will always force particular combinations of
        //options while leaving others open to customization.
        //this first one is a "faster search", defaulting to megablast.

        Map<String, String> megablastArgs = new HashMap<String, String>();
        // This text is applied verbatim through setValueFromString in getSequenceSearchOptions, so
        // it has to match the ALGORITHM option's value text exactly.
        megablastArgs.put("ALGORITHM", "<html>High similarity (<b>Megablast</b>, <i>very fast, only finds similar sequences</i>)</html>");
        megablastArgs.put("LOW_COMPLEXITY", "false");
        megablastArgs.put("MASK_LOOKUP_TABLE", "true");
        megablastArgs.put("HUMAN_REPEATS", "false");
        megablastArgs.put("GAPCOSTS", "linear");

        // The preset name "Megablast" resolves to BLASTN in findProgram, so the search itself runs
        // as blastn with the forced options above.
        presets.add(new SearchPreset("Megablast", BlastProgram.BLASTN,
                "fast, high similarity matches", megablastArgs));

        //plain blastn, only masking the lookup table

        presets.add(new SearchPreset("blastn",BlastProgram.BLASTN,
                "similar matches", Collections.singletonMap("MASK_LOOKUP_TABLE", "true")));

        //blastp with low complexity filtering turned off

        presets.add(new SearchPreset("blastp", BlastProgram.BLASTP,
                "", Collections.singletonMap("LOW_COMPLEXITY", "false")));

        //and finally the discontiguous megablast option, which also offers the template options.

        Map<String, String> discoMegaBlast = new HashMap<String, String>();
        discoMegaBlast.put("ALGORITHM", "<html>Some dissimilarity (<b>Discontiguous Megablast</b>, <i>very sensitive, intended for cross-species comparison</i>)</html>");
        discoMegaBlast.put("MASK_LOOKUP_TABLE", "true");

        // The trailing codes name options that are appended to the advanced section only when this
        // preset is selected.
        presets.add(new SearchPreset("Discontiguous Megablast", BlastProgram.BLASTN,
                "slower, more dissimilar matches", discoMegaBlast, "TEMPLATE_LENGTH", "TEMPLATE_TYPE"));
    }

    @Override
    public QueryField[] getSearchFields() {
        // No query fields are offered; searches arrive through sequenceSearch with a sequence
        // selection instead.
        return new QueryField[0];
    }

    @Override
    public void retrieve(final Query query, RetrieveCallback callback, URN[] urns) throws DatabaseServiceException {
        throw new IllegalStateException("This service does not support direct retrieval; use sequenceSearch");
    }

    public String getName() {
        return database.niceName;
    }

    /**
     * This is used both for the tree tooltip, and when filling out the database search type dialog
     */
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
     * Checks operation availability first and turns a refusal into a DatabaseServiceException. It
     * then has the engine prepare the query sequences for the program's query type before the
     * search runs.
     */
    public void sequenceSearch(SequenceSearchInput searchInput) throws DatabaseServiceException {

        try {
            OperationAvailability.checkAvailable();
        } catch (DocumentOperationException e) {
            throw new DatabaseServiceException(e, e.getMessage(), false);
        }
        SequenceSelectionWithDocuments querySelection = searchInput.getQueries();
        List<SequenceDocument> sequenceDocuments = querySelection.getSequences();

        RetrieveCallback callback = searchInput.getCallback();
        // A preset name resolves to its underlying program here, so for example "Discontiguous
        // Megablast" runs as BLASTN.
        BlastProgram program = findProgram(searchInput.getProgram());
        searchEngine.prepareQueries(sequenceDocuments, program.querySequenceType, callback);

        Options optionsToSend = searchInput.getOptions();
        int maxHits = searchInput.getMaxHits();
        int threads = BlastOptionReader.getThreads(optionsToSend);
        // Converts the UI Options into the command-line parameter multimap that the engine's
        // provider builds for this program.
        Multimap<String, String> optionsToBlast = searchEngine.getOptionsProvider().getParameters(optionsToSend, program);
        Options.Option getHitAnnosOpt = optionsToSend.getOption("getHitAnnos");
        // An absent getHitAnnos option counts as false; when it is present, its value must be a
        // Boolean for the cast to succeed.
        boolean getHitAnnos = getHitAnnosOpt == null ? false : (Boolean) getHitAnnosOpt.getValue();

        // The collector receives the hits on behalf of the caller's callback and is given the
        // query list alongside it.
        HitCollector collector = new HitCollector(callback, sequenceDocuments);
        searchEngine.runSearch(querySelection, optionsToBlast, database, program, collector, maxHits, threads, getHitAnnos, searchInput.isBinIntoHitsAndNoHits(), searchInput.isReturnQueryCentricDocumentOnly());
    }

    /**
     * Single-document entry point. It reads max hits and the hits/no-hits binning flag from the
     * options and always asks for full, not query-centric-only, results.
     * DocumentOperationException from building the input is rethrown as DatabaseServiceException.
     */
    public final void sequenceSearch(AnnotatedPluginDocument doc, String programName, Options options, RetrieveCallback callback) throws DatabaseServiceException {
        int maxHits = BlastOptionReader.getMaxHits(options);
        boolean binIntoSearchHits = BlastOptionReader.isBinIntoHitsAndNoHits(options);
        try {
            SequenceSearchInput input = new SequenceSearchInput(new SequenceSelectionWithDocuments(Collections.singletonList(doc)), programName, options, callback);
            input.setMaxHits(maxHits);
            input.setBinIntoHitsAndNoHits(binIntoSearchHits);
            input.setReturnQueryCentricDocumentOnly(false);
            sequenceSearch(input);
        } catch (DocumentOperationException e) {
            throw new DatabaseServiceException(e, e.getMessage(), false);
        }
    }

    /**
     * Performs a sequence search for a batch of query documents.
     *
     * @param queries     the query documents
     * @param programName the blast program to use
     * @param options     the options to send
     * @param callback    a callback for returning results
     * @throws DatabaseServiceException
     */
    public final void batchSequenceSearch(List<AnnotatedPluginDocument> queries, String programName, Options options, RetrieveCallback callback) throws DatabaseServiceException {
        // Same flow as the single-document overload, but the whole query list goes into one
        // selection, so one sequenceSearch call covers every query.
        int maxHits = BlastOptionReader.getMaxHits(options);
        boolean binIntoSearchHits = BlastOptionReader.isBinIntoHitsAndNoHits(options);
        try {
            SequenceSearchInput input = new SequenceSearchInput(new SequenceSelectionWithDocuments(queries), programName, options, callback);
            input.setMaxHits(maxHits);
            input.setBinIntoHitsAndNoHits(binIntoSearchHits);
            input.setReturnQueryCentricDocumentOnly(false);
            sequenceSearch(input);
        } catch (DocumentOperationException e) {
            throw new DatabaseServiceException(e, e.getMessage(), false);
        }
    }

    /**
     * Returns a new list holding only the sequences of non-zero length, in input order. The input
     * list is left unchanged, and empty input gives an empty list.
     */
    private static List<SequenceDocument> filterEmptySequences(List<SequenceDocument> sequenceDocuments) throws DatabaseServiceException {
        List<SequenceDocument> newDocs = new ArrayList<SequenceDocument>();
        for (SequenceDocument sequenceDocument : sequenceDocuments) {
            if (sequenceDocument.getSequenceLength() != 0) {
                newDocs.add(sequenceDocument);
            }
        }
        return newDocs;
    }

    /**
     * Accepts a selection of one or more SequenceDocuments, with no upper bound.
     */
    private static final DocumentSelectionSignature[] documentSignatures = new DocumentSelectionSignature[]{
            new DocumentSelectionSignature(SequenceDocument.class, 1, Integer.MAX_VALUE)
    };

    /**
     * Checks that documents passed are sequences. The only time non-sequence documents are allowed is if we are
     * doing vector trimming for the local blast search.
     *
     * @param selection the selection to check
     * @throws IllegalArgumentException if this is not a valid selection
     */
    private static void validateDocumentTypes(List<AnnotatedPluginDocument> selection, Options options) {
        // A selection that fails the signature is tolerated only when OTHER_ADVANCED holds the
        // vector-trim value; any other value throws.
        if (!DocumentSelectionSignature.matches(documentSignatures, selection)) {

            //workaround for vector trimming.
            if (!LocalBlastOptions.vectorTrimValue.equals(options.getValue("OTHER_ADVANCED"))) {
                throw new IllegalArgumentException("Only vector trimming can pass non-sequence-documents to local blast. " +
                        "KEY_OTHER_ADVANCED was " + options.getValue("OTHER_ADVANCED"));
            }
        }
    }

    /**
     * Options with these codes stay in the main panel; every other option from the provider goes
     * into the advanced section.
     */
    private static List<String> visibleOptionCodes = Arrays.asList(
            "maxHits",
            "ALGORITHM",
            "getHitAnnos"
    );

    /**
     * Builds the panel for a program or preset name. Provider options are split into visible and
     * advanced sets, and preset extras are added. Program-specific defaults are adjusted next,
     * then the preset's forced values are applied and made the defaults. The result is registered
     * in activeOptions before it is returned.
     */
    public Options getSequenceSearchOptions(String programString) {
        BlastProgram program = findProgram(programString);
        SearchPreset matched = null;

        // There is no break, so if several presets matched case-insensitively the last one would
        // win.
        for (SearchPreset preset : presets) {
            if (programString.equalsIgnoreCase(preset.name)) {
                matched = preset;
            }
        }

        List<ExtendedSearchOption> standardOptions = searchEngine.getOptionsProvider().getExtendedSearchOptions(program);
        List<ExtendedSearchOption> keepVisibleOptions = new ArrayList<ExtendedSearchOption>();

        // The advanced list starts as a copy and loses each visible option. For example, provider
        // options [maxHits, ALGORITHM, another code] give visible [maxHits, ALGORITHM] and
        // advanced [the other code].
        List<ExtendedSearchOption> advancedOptions = new ArrayList<ExtendedSearchOption>(standardOptions);
        for (ExtendedSearchOption option : standardOptions) {
            if (visibleOptionCodes.contains(option.getCode())) {
                advancedOptions.remove(option);
                keepVisibleOptions.add(option);
            }
        }

        if (matched != null) {
            //add the extra options that belong to the matched preset
            advancedOptions.addAll(searchEngine.getOptionsProvider().getExtendedSearchOptionsByCode(matched.extraOptionCodes));
        }

        Options toReturn = DatabaseSearchOptionsFactory.forExtendedSearchOptions(getClass(), programString, keepVisibleOptions, advancedOptions, 1, 2);

        // The comparison is exact and case-sensitive against the program names, unlike the
        // case-insensitive preset lookup above.
        if (programString.equals(BlastProgram.BLASTP.programName) || programString.equals(BlastProgram.TBLASTN.programName)) {
            Options.Option low_complexity_option = toReturn.getOption("LOW_COMPLEXITY");
            if (low_complexity_option != null) {
                low_complexity_option.setDefaultValue(false);
            }
        }

        Options.Option get_proteins = toReturn.getOption("getHitAnnos");
        if (get_proteins != null) {
            // The annotation option is marked pro-only and reads false whenever it is disabled.
            get_proteins.setProOnly(true);
            get_proteins.setDisabledValue(false);
        }
        toReturn.setHorizontallyCompactAdvanced(true);

        if (program == BlastProgram.BLASTN) {
            //for blastn the algorithm is chosen by the preset, so it is hidden
            Options.Option algorithmChooser = toReturn.getOption("ALGORITHM");
            // This assumes the provider always supplies an ALGORITHM option for BLASTN. The hidden
            // option also keeps its value when defaults are restored, so restoring defaults cannot
            // undo the preset's algorithm.
            algorithmChooser.setHidden();
            algorithmChooser.setRestoreDefaultApplies(false);
        }

        // Preset values are applied last, so they override any default set above, including
        // LOW_COMPLEXITY. Codes the panel does not contain are skipped without error.
        if (matched != null) {
            for(Map.Entry<String, String> event : matched.optionValues.entrySet()) {
                Options.Option change = toReturn.getOption(event.getKey());
                if(change != null) {
                    change.setValueFromString(event.getValue());
                    //make the preset value the default so restoring defaults keeps it
                    change.setDefaultValue(change.getValue());
                }
            }

        }

        //max hits is hidden
        toReturn.getOption("maxHits").setVisible(false);

        // Registered weakly so the listener from getTypeOfSearchChangedListener can reach panels
        // that are still alive without keeping discarded ones in memory.
        activeOptions.add(toReturn);
        return toReturn;
    }

    /**
     * Picks the result document class from the program's sequence types. When disabled is true it
     * uses the summary type and a summary document class; otherwise it uses the database type and
     * a combined alignment class. For example, an amino-acid database with disabled false gives
     * CombinedAlignmentAndAminoAcidSequenceDocument. Any type other than amino acid or nucleotide
     * throws.
     */
    public DocumentSelectionSignature[] getDocumentTypesForSequenceSearch(SequenceSearchQueryType type, String programName, Options options, boolean disabled) {
        BlastProgram program = findProgram(programName);

        /*
        We return different document classes for result sets depending on the sequence type, because we need to know
        whether to generate a consensus sequence from the alignment.
         */

        SequenceType typeToCheck;
        if(disabled) {
            typeToCheck = program.summarySequenceType;
        } else {
            typeToCheck = program.databaseSequenceType;
        }

        Class<? extends PluginDocument> documentClass;
        if(typeToCheck == SequenceType.AMINO_ACID) {
            documentClass = disabled ? AminoAcidBlastSummaryDocument.class : CombinedAlignmentAndAminoAcidSequenceDocument.class;
        } else if(typeToCheck == SequenceType.NUCLEOTIDE) {
            documentClass = disabled ? NucleotideBlastSummaryDocument.class : CombinedAlignmentAndNucleotideSequenceDocument.class;
        } else {
            throw new IllegalStateException("Unexpected sequence type in database");
        }

        return new DocumentSelectionSignature[] { new DocumentSelectionSignature(
                documentClass, 0, Integer.MAX_VALUE)
        };
    }

    /**
     * Fetches full blast results for the given summary documents.
     *
     * @param selection    the summary documents to retrieve from
     * @param callback     the callback to pass results to
     * @param fieldsToFill hints for fields to fill in on the hits
     * @throws com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException if there is an error
     */
    @Override
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public void retrieve(AnnotatedPluginDocument[] selection, RetrieveCallback callback, URN[] fieldsToFill) throws DatabaseServiceException {
        // Each program needs its own engine call, so the summaries are grouped by program first.
        // Groups are visited in HashMap order, which is unspecified.
        Map<BlastProgram, List<AnnotatedPluginDocument>> docsByProgram = groupByProgram(selection);
        for (Map.Entry<BlastProgram, List<AnnotatedPluginDocument>> entry : docsByProgram.entrySet()) {
            List<AnnotatedPluginDocument> docs = entry.getValue();
            searchEngine.retrieveDocuments(entry.getKey(), docs.toArray(new AnnotatedPluginDocument[docs.size()]), this, callback, fieldsToFill);
        }
    }

    @Override
    public int locateSummaryDocument(AnnotatedPluginDocument toRetrieve, AnnotatedPluginDocument[] searchResults) {
        return searchEngine.findSummaryIndex(toRetrieve, searchResults);
    }

    /**
     * Loads each document and reads the program recorded on it. A document that cannot be loaded
     * throws DatabaseServiceException, and one with no recorded program throws
     * IllegalStateException. Within each group the input order is kept, and an empty array gives
     * an empty map.
     */
    public static HashMap<BlastProgram, List<AnnotatedPluginDocument>> groupByProgram(AnnotatedPluginDocument[] docs) throws DatabaseServiceException {
        HashMap<BlastProgram, List<AnnotatedPluginDocument>> docsByProgram = new HashMap<BlastProgram, List<AnnotatedPluginDocument>>();
        for (AnnotatedPluginDocument doc : docs) {
            PluginDocument unboxed = doc.getDocumentOrNull();
            if(unboxed == null) throw new DatabaseServiceException("Could not load " + doc.getName() + ".  " + DocumentLoadMessages.LOAD_FAILURE_HINT, false);
            BlastProgram program = BlastAnnotationCopier.forDocument(unboxed).getProgram();

            if(program == null) {
                throw new IllegalStateException("Invalid summary for this service");
            }
            List<AnnotatedPluginDocument> docsForProgram = docsByProgram.get(program);
            if(docsForProgram == null) {
                docsForProgram = new ArrayList<AnnotatedPluginDocument>();
                docsByProgram.put(program, docsForProgram);
            }
            docsForProgram.add(doc);
        }
        return docsByProgram;
    }

    /**
     * Lists only programs whose query type matches queryType. Programs whose query and database
     * types are equal go into the first map, and cross-type programs go into the second. Because
     * both maps are insertion-ordered, same-type entries always come before cross-type ones.
     */
    public Map<String, String> getSequenceSearchPrograms(SequenceSearchQueryType queryType) {
        Map<String, String> resultsMap = new LinkedHashMap<String, String>();

        Map<String, String> nucleotideDbPrograms = new LinkedHashMap<String, String>();
        Map<String, String> proteinDbPrograms = new LinkedHashMap<String, String>();

        for (BlastProgram program : programs) {
            SequenceType inputType = program.querySequenceType;
            // queryTypeFor returns null for any type other than amino acid or nucleotide, so such
            // a program is listed only when queryType itself is null.
            if (queryTypeFor(inputType) == queryType) {

                if (program.querySequenceType == program.databaseSequenceType) {
                    addProgramEntries(nucleotideDbPrograms, program);
                } else {
                    addProgramEntries(proteinDbPrograms, program);
                }
            }
        }
        //programs whose query and database types match come first
        resultsMap.putAll(nucleotideDbPrograms);
        resultsMap.putAll(proteinDbPrograms);
        return resultsMap;
    }

    /**
     * Adds one combobox entry per preset that uses this program, keyed by the preset name. A plain
     * entry keyed by the program name is added only when no preset shares that exact,
     * case-sensitive name. For example, if BLASTN's programName is "blastn", the "blastn" preset
     * replaces the plain entry.
     */
    private void addProgramEntries(Map<String, String> resultsMap, BlastProgram program) {

        boolean foundCoreProgram = false;
        // This local list shadows the programs field and holds only the presets that match.
        List<SearchPreset> programs = new ArrayList<SearchPreset>();

        for (SearchPreset preset : presets) {
            if (program == preset.program) {
                //a preset may carry the same name as the program itself, e.g. "blastn"
                if (program.programName.equals(preset.name)) {
                    foundCoreProgram = true;
                }
                programs.add(preset);
            }
        }

        String nucDb = describeSequenceTypes(program);

        //html allows two sections of different colours in the combobox entries.
        for (SearchPreset preset : programs) {
            // The label has the name in default colour and a small grey tail of description plus
            // types. Because the blastp preset's description is empty, its tail reads " -  "
            // followed by the type text.
            resultsMap.put(preset.name,
                    "<html>" + preset.name + "<font color=\"gray\" size=\"2\"> - " + preset.description + " " + nucDb + "</font></html>");
        }

        //hide the core program if it would just duplicate an existing name
        if (!foundCoreProgram) {
            resultsMap.put(program.programName, "<html>" + program.programName + "<font color=\"gray\" size=\"2\"> " + nucDb + "</font></html>");
        }
    }

    private String describeSequenceTypes(BlastProgram program) {
        // Any type that is not nucleotide is labelled as amino acid.
        String queryType = program.querySequenceType == SequenceType.NUCLEOTIDE ? "DNA query" : "AA query";
        String dbType = program.databaseSequenceType == SequenceType.NUCLEOTIDE ? "DNA database" : "AA database";
        return "(" + queryType + ", " + dbType + ")";
    }

    private SequenceSearchQueryType queryTypeFor(SequenceType inputType) {
        if (inputType == SequenceType.AMINO_ACID) {
            return SequenceSearchQueryType.PROTEIN;
        } else if (inputType == SequenceType.NUCLEOTIDE) {
            return SequenceSearchQueryType.NUCLEOTIDE;
        }
        return null;
    }

    @Override
    public boolean showInServiceTree() {
        return false;
    }

    public BlastDatabase getDatabase() {
        return database;
    }

    /**
     * Preset names are tried first, case-insensitively. Otherwise the upper-cased name is passed
     * to BlastProgram.valueOf, so "megablast" gives BLASTN via its preset, while a plain program
     * name must match a constant once upper-cased.
     */
    private BlastProgram findProgram(String programString) {
        for (SearchPreset presetProgram : presets) {
            if (programString.equalsIgnoreCase(presetProgram.name)) {
                return presetProgram.program;
            }
        }
        return BlastProgram.valueOf(programString.toUpperCase());
    }


    /**
     * Holds a display name and the program it runs, plus a description for the combobox. It also
     * holds the option values to force, keyed by option code as strings, and any extra option
     * codes, which form an empty array when none are given.
     */
    private class SearchPreset {
        String name;
        BlastProgram program;
        String description;

        Map<String, String> optionValues;
        String[] extraOptionCodes;

        private SearchPreset(String name, BlastProgram program, String description, Map<String, String> optionValues, String... extraOptionCodes) {
            this.name = name;
            this.program = program;
            this.description = description;
            this.extraOptionCodes = extraOptionCodes;
            this.optionValues = optionValues;

        }
    }

    @Override
    public String getUniqueID() {
        // Derived from both the database and the search engine rather than from the database
        // alone.
        return database.uniqueId(searchEngine);
    }

    @Override
    public boolean isProOnly() {
        return searchEngine.isProOnly();
    }

    @Override
    public boolean canReturnOnlyQueryCentricAlignments() {
        return searchEngine.supportsQueryCentricOnly();
    }

    @Override
    public boolean canFilterBasedOnHavingAtLeastOneHit() {
        return searchEngine.canFilterHits();
    }

    @Override
    public void resumeSearch(String presetString, RetrieveCallback callback) throws DatabaseServiceException {
        searchEngine.resume(presetString, callback);
    }

    /**
     * This method is called when one of the sequence search dialog options changes.
     */
    @Override
    public TypeOfSearchChangedListener getTypeOfSearchChangedListener() {
        // Runs whenever the result type changes and updates every panel still referenced from
        // activeOptions, skipping collected entries. Choosing the bin-into-hits-and-no-hits result
        // disables the hit-annotation and extend-range options, and a disabled option reads as
        // false. Both options are cast to BooleanOption.
        return new TypeOfSearchChangedListener() {
            @Override
            public void resultTypeChanged(Options.OptionValue newValue) {
                for (Options options : activeOptions) {
                    if (options != null) {
                        Options.BooleanOption getHitAnnos = (Options.BooleanOption) options.getOption("getHitAnnos");
                        if (getHitAnnos != null) {
                            getHitAnnos.setDisabledValue(false);
                            getHitAnnos.setEnabled(!BIN_INTO_HITS_AND_NO_HITS_SEARCH.equals(newValue));
                        }
                        Options.BooleanOption useExtendRange = (Options.BooleanOption) options.getOption("useExtendRange");
                        if (useExtendRange != null) {
                            useExtendRange.setDisabledValue(false);
                            useExtendRange.setEnabled(!BIN_INTO_HITS_AND_NO_HITS_SEARCH.equals(newValue));
                        }

                    }
                }
            }
        };
    }
}
