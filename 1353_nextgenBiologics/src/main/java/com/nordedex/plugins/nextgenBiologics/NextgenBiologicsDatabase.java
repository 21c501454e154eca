/*
 * Builds, caches and serves reference databases that antibody sequences are annotated against.
 * CacheKey takes a snapshot of the annotator options and database document URNs, and getDatabase
 * either returns a cached instance or builds a new one. For gene databases the constructor
 * resolves each database sequence to a chain, then in buildMotifs feeds its annotations into
 * per-chain framework-region MotifAnnotators and region BLASTs and runs them. Template databases
 * skip this and load whole sequences into one template BLAST. The static cache holds soft
 * references in access order and is trimmed according to the JVM's maximum heap.
 */
package com.nordedex.plugins.nextgenBiologics;

import com.nordedex.blast.CountingSet;
import com.nordedex.geneious.privateApi.biologics.BiologicsTableConstants;
import com.nordedex.geneious.publicapi.GeneiousSoftReference;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.UrnWithRevisionNumber;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.plugins.nextgenBiologics.Motifs.MotifAnnotator;
import com.nordedex.utilities.BooleanHolder;
import com.nordedex.utilities.CodonTranslator;

import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import jebl.evolution.sequences.GeneticCode;
import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * Contains a database of sequences.
 */
public class NextgenBiologicsDatabase {

    /**
     * How database sequences are used. getDatabaseType takes this from a stored field, or from the
     * options when that field is absent.
     */
    public enum DatabaseType {
        Gene, Template
    }

    /**
     * Counts protein and nucleotide sequences across all documents. It returns true for an
     * all-protein set and throws if both alphabets are present. An empty list has zero protein
     * sequences, so the result is false.
     */
    public static boolean hasProteinSequences(List<AnnotatedPluginDocument> docs) throws DocumentOperationException {
        boolean protein = SequenceUtilities.getNumberOfSequences(docs, SequenceDocument.Alphabet.PROTEIN) > 0;
        boolean nucleotide = SequenceUtilities.getNumberOfSequences(docs, SequenceDocument.Alphabet.NUCLEOTIDE) > 0;
        if (protein && nucleotide) {
            throw new DocumentOperationException("Databases containing a mixture of nucleotide and protein sequences are not supported");
        }
        return protein;
    }


    /**
     * A value stored on the list document wins. Any non-null value other than Boolean.TRUE, such
     * as the string "true", gives false. Without a stored value, the answer is worked out from the
     * option's database documents, not from db.
     */
    public static boolean isProteinDatabase(DefaultSequenceListDocument db, NextgenBiologicsAnnotatorOptions options) throws DocumentOperationException {
        Object isProteinDatabase = db.getFieldValue("biologics_isProteinDatabase");
        if (isProteinDatabase != null) {
            return Boolean.TRUE.equals(isProteinDatabase);
        }
        return hasProteinSequences(options.getDatabaseDocuments());
    }

    /**
     * A stored string must match a constant name exactly, "Gene" or "Template", or Enum.valueOf
     * throws IllegalArgumentException. A non-string or missing value falls back to the options.
     */
    public static DatabaseType getDatabaseType(DefaultSequenceListDocument db, NextgenBiologicsAnnotatorOptions options) throws DocumentOperationException {
        Object databaseType = db.getFieldValue("biologics_databaseType");
        if (databaseType instanceof String) {
            return DatabaseType.valueOf((String) databaseType);
        }
        return options.getDatabaseType();
    }

    /**
     * Identifies one built database, so equal option snapshots over the same document revisions
     * share a single cached NextgenBiologicsDatabase. The documents list itself is kept only for
     * building and toString. Equality uses the URN list instead.
     */
    public static class CacheKey {
        private final boolean useVDefinitions, useJDefinitions;
        private final int minIdentity;
        private final double evalueThreshold;
        private final boolean useCDefinitions;
        private final boolean useDDefinitions;
        private final boolean useGeneRegion;
        private final int vStart, jStart, dStart, cStart, vEnd, jEnd, dEnd, cEnd, maxHits;
        private final boolean includeCRegion;
        private final boolean annotateMotifs;
        public final GeneticCode geneticCode;
        private final List<UrnWithRevisionNumber> documentUrns;
        public final boolean isProteinQuery;
        public final boolean proteinData;
        private boolean includeTemplates;
        public final boolean isTemplateDatabase;
        private List<AnnotatedPluginDocument> documents;

        /**
         * Copies every setting that affects the built database when the key is created, so later
         * option edits do not change an existing key. It throws as hasProteinSequences does if the
         * documents mix nucleotide and protein sequences.
         */
        public CacheKey(NextgenBiologicsAnnotatorOptions options, boolean isProteinQuery) throws DocumentOperationException {
            documents = options.getDatabaseDocuments();
            this.proteinData = hasProteinSequences(documents);
            documentUrns = new ArrayList<>();
            for (AnnotatedPluginDocument d : documents) {
                // Each URN carries the internal revision number, so editing a database document
                // yields a different key and a rebuild.
                documentUrns.add(d.getUrnWithInternalPluginDocumentRevisionNumber());
            }
            useVDefinitions = options.isUseVDefinitions();
            useJDefinitions = options.isUseJDefinitions();
            minIdentity = options.getMinIdentity();
            evalueThreshold = options.getEvalueThreshold();
            useCDefinitions = options.isUseCDefinitions();
            useDDefinitions = options.isUseDDefinitions();
            useGeneRegion = options.isUseGeneRegion();
            vStart = options.getVStart();
            jStart = options.getJStart();
            dStart = options.getDStart();
            cStart = options.getCStart();
            vEnd = options.getVEnd();
            jEnd = options.getJEnd();
            dEnd = options.getDEnd();
            cEnd = options.getCEnd();

            annotateMotifs = options.isAnnotateMotifs();
            includeCRegion = options.isIncludeCRegion();
            geneticCode = options.getGeneticCode();
            this.maxHits = options.getMaxHits();
            this.isProteinQuery = isProteinQuery;
            this.includeTemplates = options.isIncludeTemplates();
            this.isTemplateDatabase = options.isTemplateDatabase();
        }

        /**
         * The cache lookup and the store each take the class lock, but the lock is not held while
         * the database is built. A cache miss builds the full database, including all BLAST runs,
         * before storing it.
         */
        public NextgenBiologicsDatabase getDatabase(ProgressListener progressListener) throws DocumentOperationException {
            NextgenBiologicsDatabase database = getCachedDatabase(this);
            if (database != null) {
                return database;
            }
            database = new NextgenBiologicsDatabase(this, progressListener);
            cacheDatabase(this, database);
            return database;
        }

        /**
         * geneticCode is compared by reference. The other fields are compared by value, and
         * documentUrns compares in order, so the same documents in a different order give unequal
         * keys.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            CacheKey cacheKey = (CacheKey) o;
            return useVDefinitions == cacheKey.useVDefinitions && useJDefinitions == cacheKey.useJDefinitions
                    && isProteinQuery == cacheKey.isProteinQuery && proteinData == cacheKey.proteinData
                    && includeTemplates == cacheKey.includeTemplates && geneticCode == cacheKey.geneticCode
                    && minIdentity == cacheKey.minIdentity && Double.compare(cacheKey.evalueThreshold, evalueThreshold) == 0
                    && useCDefinitions == cacheKey.useCDefinitions && useDDefinitions == cacheKey.useDDefinitions
                    && useGeneRegion == cacheKey.useGeneRegion && vStart == cacheKey.vStart && jStart == cacheKey.jStart
                    && dStart == cacheKey.dStart && this.cStart == cacheKey.cStart && vEnd == cacheKey.vEnd
                    && jEnd == cacheKey.jEnd && dEnd == cacheKey.dEnd && cEnd == cacheKey.cEnd
                    && includeCRegion == cacheKey.includeCRegion && annotateMotifs == cacheKey.annotateMotifs
                    && maxHits == cacheKey.maxHits && isTemplateDatabase == cacheKey.isTemplateDatabase
                    && Objects.equals(documentUrns, cacheKey.documentUrns);
        }

        /**
         * geneticCode is left out of the hash. This stays consistent with equals, because equal
         * keys still hash alike.
         */
        @Override
        public int hashCode() {
            return Objects.hash(useVDefinitions, useJDefinitions, isProteinQuery, proteinData, includeTemplates, minIdentity, evalueThreshold,
                    useCDefinitions, useDDefinitions, useGeneRegion, vStart, jStart, dStart, cStart, vEnd, jEnd, dEnd, cEnd,
                    includeCRegion, documentUrns, maxHits, annotateMotifs, isTemplateDatabase);
        }

        /**
         * Used only in log messages, for example "Heavy.fasta+Light.fasta isProteinQuery=false".
         */
        @Override
        public String toString() {
            return documents.stream().map(d -> d.getName()).collect(Collectors.joining("+")) + " isProteinQuery=" + isProteinQuery;
        }
    }

    /**
     * Insertion order doubles as recency order, because getCachedDatabase re-inserts an entry on
     * every hit. The head is therefore the least recently used entry and is evicted first. All
     * access goes through the two synchronized methods below.
     */
    private static Map<CacheKey, SoftReference<NextgenBiologicsDatabase>> databaseCache = new LinkedHashMap<>();

    /**
     * Returns null both when the key was never cached and when the garbage collector has cleared
     * the soft reference. A cleared entry is logged but stays in the map until the next
     * cacheDatabase purge.
     */
    private static synchronized NextgenBiologicsDatabase getCachedDatabase(CacheKey cacheKey) {
        SoftReference<NextgenBiologicsDatabase> databaseSoftReference = databaseCache.get(cacheKey);
        if (databaseSoftReference == null) {
            return null;
        }
        NextgenBiologicsDatabase database = databaseSoftReference.get();
        if (database != null) {
            // Move it to the end.
            databaseCache.remove(cacheKey);
            databaseCache.put(cacheKey, databaseSoftReference);
        } else {
            Logs.info("Database cache expired: " + cacheKey);
        }
        return database;
    }

    /**
     * Stores the new database as a soft reference, so it can be reclaimed under memory pressure.
     * It then drops entries already cleared and finally evicts from the head until the size limit
     * holds.
     */
    private static synchronized void cacheDatabase(CacheKey cacheKey, NextgenBiologicsDatabase database) {
        Logs.info("Cache database: " + cacheKey);
        databaseCache.put(cacheKey, new GeneiousSoftReference<>(database));

        List<CacheKey> toRemove = new ArrayList<>();
        for (Map.Entry<CacheKey, SoftReference<NextgenBiologicsDatabase>> entry : databaseCache.entrySet()) {
            if (entry.getValue().get() == null) {
                toRemove.add(entry.getKey());
            }
        }
        for (CacheKey key : toRemove) {
            databaseCache.remove(key);
        }

        // Allows about one entry per gigabyte of maximum heap minus one, clamped to 1..20. For
        // example, an 8,000,000,000-byte heap gives 8 - 1 = 7 entries, a 1.5 GB heap gives 1 - 1 =
        // 0 and is raised to 1, and a 32 GB heap gives 31, which is capped at 20.
        long maxCacheSize = Math.min(20, Math.max(1, Runtime.getRuntime().maxMemory() / 1000000000 - 1));
        while (databaseCache.size() > maxCacheSize) {
            // The first key in iteration order is the least recently used one. Evicting it can
            // remove the entry that was just added only when the limit is reached with nothing
            // older left.
            CacheKey first = databaseCache.keySet().iterator().next();
            Logs.info("Uncache database " + first + " maxCacheSize=" + maxCacheSize);
            databaseCache.remove(first);
        }
        Logs.fine("Cache Set:" + cacheKey);
    }

    /**
     * Holds the four framework annotators per chain. In gene databases, a chain's list is emptied
     * in buildMotifs when no database sequence resolved to that chain.
     */
    private Map<BiologicsChain, List<MotifAnnotator>> motifs = new LinkedHashMap<>();
    /**
     * chainBlasts holds the per-chain region searches, or the single template search for a
     * template database. vjBlasts holds chain-independent V and J searches and stays null for
     * template databases.
     */
    private List<NextgenBiologicsAnnotatorGeneBlast> chainBlasts, vjBlasts;
    /**
     * Chains that kept a non-empty motif list after building. getChains exposes this list
     * directly.
     */
    private List<BiologicsChain> presentChains = new ArrayList<>();
    /**
     * One ImgtNumbering per chain that had database sequences. It is filled lazily in buildMotifs.
     */
    private Map<BiologicsChain, ImgtNumbering> chainResults = new HashMap<>();


    /**
     * Becomes true in buildMotifs once any database annotation passes isNumberingAnnotation.
     * isImgtStyle depends on it.
     */
    private boolean hasOrfs = false;
    private final boolean nonGeneDatabase;
    public final boolean proteinDatabase;
    private final boolean geneFlag;
    /**
     * Distinct database names in document order. A LinkedHashSet collapses duplicates, so two
     * documents both named "Human" count as one name.
     */
    private final Set<String> names = new LinkedHashSet<>();

    /**
     * The order matters. names must be filled before any blast or chain sequence is created,
     * because those read hasMultipleNames and getDatabaseName. Chain sequences are collected
     * before geneFlag is read, because collecting them is what sets the tracker.
     */
    public NextgenBiologicsDatabase(CacheKey key, ProgressListener progressListener) throws DocumentOperationException {
        // Heavy and Light always get motif annotators. The T-cell receptor chains are added only
        // when useTcrChains allows them.
        List<BiologicsChain> allChains = new ArrayList<>(Arrays.asList(BiologicsChain.Heavy, BiologicsChain.Light));
        if (useTcrChains()) {
            allChains.addAll(Arrays.asList(BiologicsChain.Alpha, BiologicsChain.Beta, BiologicsChain.Gamma, BiologicsChain.Delta));
        }
        CodonTranslator geneCodon = CodonTranslator.forGeneticCode(key.geneticCode);
        // Splits progress with weights 1 and 9 between collecting chain sequences and the rest of
        // the build.
        CompositeProgressListener progressLogic = new CompositeProgressListener(progressListener, 1, 9);
        BooleanHolder geneFlagTracker = new BooleanHolder(false);
        for (AnnotatedPluginDocument document : key.documents) {
            names.add(getDatabaseName(document));
        }

        // Template databases are never split into chains, so they pass an empty list and the
        // tracker stays false.
        List<ChainSequence> chainSequenceDocs = key.isTemplateDatabase ? Collections.emptyList()
                : collectChainSequences(key.documents, progressLogic, geneFlagTracker);
        progressLogic.beginNextSubtask();

        // Set if any T-cell receptor gene annotations were found in the database.
        this.geneFlag = geneFlagTracker.get();
        this.nonGeneDatabase = hasNonGeneDatabase(key.documents);
        this.proteinDatabase = key.proteinData;
        if (key.isTemplateDatabase) {
            this.chainBlasts = createGeneBlasts(key, key.documents, progressLogic);
        } else {
            //we want to include both heavy and light chains even if only one of them is in the database
            for (BiologicsChain chain : allChains) {
                // key.useJDefinitions is passed as createMotifs' useFrames argument, and the
                // geneFlag just computed becomes each annotator's useGeneFlag.
                this.motifs.put(chain, createMotifs(geneCodon, key.useVDefinitions, chain, key.useJDefinitions, geneFlag));
            }
            this.chainBlasts = createChainBlasts(key);
            this.vjBlasts = createVjBlasts(key);
            // The chain-tied BLASTs and the chain-free V/J BLASTs are fed the same annotations and
            // run together in buildMotifs.
            List<NextgenBiologicsAnnotatorGeneBlast> blasts = Stream.concat(chainBlasts.stream(), vjBlasts.stream()).collect(Collectors.toList());
            try {
                // evalueThreshold is passed as buildMotifs' scaleFactor, and useCDefinitions and
                // useDDefinitions as its excludePseudo and excludeOrf flags.
                buildMotifs(motifs, blasts, progressLogic, chainSequenceDocs, key.minIdentity, key.evalueThreshold,
                        key.useCDefinitions, key.useDDefinitions, key.useGeneRegion);
            } catch (IOException e) {
                throw new DocumentOperationException(e);
            }
            // motifs is a LinkedHashMap filled in allChains order, so presentChains keeps that
            // order too, for example Heavy before Light.
            for (Map.Entry<BiologicsChain, List<MotifAnnotator>> entry : motifs.entrySet()) {
                if (!entry.getValue().isEmpty()) {
                    presentChains.add(entry.getKey());
                }
            }
        }
    }

    /**
     * Prefers the explicit database-name field and falls back to the document name. The cast
     * assumes the field holds a String.
     */
    private String getDatabaseName(AnnotatedPluginDocument document) {
        String databaseName = (String) document.getFieldValue(BiologicsTableConstants.DATABASE_NAME_FIELD);
        if (databaseName != null) {
            return databaseName;
        } else {
            return document.getName();
        }
    }

    /**
     * Builds a single chain-free "Template Region" BLAST holding every sequence of the database
     * alphabet from every document, then runs it. An empty document list gives an empty result and
     * no BLAST at all.
     */
    private List<NextgenBiologicsAnnotatorGeneBlast> createGeneBlasts(CacheKey key, List<AnnotatedPluginDocument> documents, ProgressListener progressListener) throws DocumentOperationException {
        List<NextgenBiologicsAnnotatorGeneBlast> blasts = new ArrayList<>();
        if (!key.documents.isEmpty()) {
            NextgenBiologicsAnnotatorGeneBlast geneBlast = new NextgenBiologicsAnnotatorGeneBlast("Template Region",
                    key, key.vStart, key.vEnd, null, null, null, key.maxHits, false, names, key.proteinData);
            SequenceDocument.Alphabet alphabet = key.proteinData ? SequenceDocument.Alphabet.PROTEIN : SequenceDocument.Alphabet.NUCLEOTIDE;
            CompositeProgressListener subProgress = new CompositeProgressListener(progressListener, 2);
            subProgress.beginSubtask();
            // Two subtasks per document, one to load its sequences and one to add them. Three
            // documents therefore give six subtasks inside the first half of subProgress.
            CompositeProgressListener fileLogic = new CompositeProgressListener(subProgress, documents.size() * 2);
            for (AnnotatedPluginDocument doc : documents) {
                String databaseName = getDatabaseName(doc);
                fileLogic.beginSubtask();
                List<SequenceDocument> seqDocs = SequenceUtilities.getSequences(List.of(doc), alphabet, fileLogic);
                fileLogic.beginSubtask();
                for (int i = 0; i < seqDocs.size(); i++) {
                    fileLogic.setProgressOrThrow(i, seqDocs.size());
                    SequenceDocument seq = seqDocs.get(i);
                    // Each sequence is added whole, tagged with its document's database name.
                    // Chain is null because template databases are not split by chain.
                    geneBlast.addTemplateSequence(seq.getSequenceString(), null, seq, databaseName, hasMultipleNames());
                }
            }

            subProgress.beginSubtask();
            geneBlast.runBlast(subProgress);
            blasts.add(geneBlast);
        }
        return blasts;
    }

    /**
     * Returns the result from the first chain BLAST whose chain and region name both match, or
     * null when none does. vjBlasts are never searched here.
     */
    public String annotateSequence(String seq, BiologicsChain chain, String regionType, String queryName) {
        for (NextgenBiologicsAnnotatorGeneBlast blast : chainBlasts) {
            if (blast.getChain() == chain && blast.getRegion().equals(regionType)) {
                return blast.findSequenceContaining(seq, queryName);
            }
        }
        return null;
    }

    public List<BiologicsChain> getChains() {
        return presentChains;
    }

    /**
     * Returns true if any documents in the database have the {@link BiologicsTableConstants#NON_GENE_DATABASE_FIELD} set to true.
     * Throws a DocumentOperationException if some documents have it set to true but others have it not set.
     */
    public static boolean hasNonGeneDatabase(List<AnnotatedPluginDocument> docs) throws DocumentOperationException {
        // Stays null until the first document is seen, so an empty list returns false.
        Boolean hasNonGeneDatabase = null;
        for (AnnotatedPluginDocument doc : docs) {
            Object value = doc.getFieldValue(BiologicsTableConstants.NON_GENE_DATABASE_FIELD.getCode());
            // Any value whose text is non-empty and not "false" counts as set. For example "true"
            // or "yes" count as non-gene, while null, "" or "false" do not.
            boolean isNonGeneDatabase = value != null && !value.toString().isEmpty() && !value.toString().equals("false");
            // Each document is compared with the one before it. ["true", null] throws on the
            // second document, while [null, "false"] returns false.
            if (hasNonGeneDatabase != null && hasNonGeneDatabase != isNonGeneDatabase) {
                throw new DocumentOperationException("Can't have a mixture of non-gene and gene databases");
            }
            hasNonGeneDatabase = isNonGeneDatabase;
        }
        return hasNonGeneDatabase != null && hasNonGeneDatabase;
    }

    /**
     * For each of Heavy and Light, adds an optional template search, then V and J searches. A D
     * search is added when the chain has a D segment, and it receives the V and J region names. A
     * C search is added when C regions are included. Only the template and V searches use
     * key.maxHits. The others pass 0.
     */
    private List<NextgenBiologicsAnnotatorGeneBlast> createChainBlasts(CacheKey key) throws DocumentOperationException {

        List<NextgenBiologicsAnnotatorGeneBlast> blasts = new ArrayList<>();
        List<BiologicsChain> chainsToBlast = Arrays.asList(BiologicsChain.Heavy, BiologicsChain.Light);
        for (BiologicsChain chain : chainsToBlast) {

            // A template search per chain is added when the database is flagged non-gene or
            // templates are requested. getBlastsForOptions decides later whether it is used.
            if (nonGeneDatabase || key.includeTemplates) {
                blasts.add(new NextgenBiologicsAnnotatorGeneBlast("Template Region", key, key.vStart, key.vEnd, chain, null, null, key.maxHits, false, names, key.proteinData));
            }
            blasts.add(new NextgenBiologicsAnnotatorGeneBlast("V-REGION", key, key.vStart, key.vEnd, chain, null, null, key.maxHits, key.annotateMotifs, names, key.proteinData));
            blasts.add(new NextgenBiologicsAnnotatorGeneBlast("J-REGION", key, key.jStart, key.jEnd, chain, null, null, 0, key.annotateMotifs, names, key.proteinData));
            if (chain.hasDSegment()) {
                blasts.add(new NextgenBiologicsAnnotatorGeneBlast("D-REGION", key, key.dStart, key.dEnd, chain, "V-REGION", "J-REGION", 0, key.annotateMotifs, names, key.proteinData));
            }
            if (key.includeCRegion) {
                blasts.add(new NextgenBiologicsAnnotatorGeneBlast("C-REGION", key, key.cStart, key.cEnd, chain, null, null, 0, key.annotateMotifs, names, key.proteinData));
            }
        }
        return blasts;
    }

    public List<NextgenBiologicsAnnotatorGeneBlast> getVjBlasts() {
        return vjBlasts;
    }

    /**
     * These chain argument null, so they match gene annotations regardless of which chain a
     * sequence resolved to.
     */
    private List<NextgenBiologicsAnnotatorGeneBlast> createVjBlasts(CacheKey key) {
        //V and J blasts that are not tied to a chain
        List<NextgenBiologicsAnnotatorGeneBlast> blasts = new ArrayList<>();
            blasts.add(new NextgenBiologicsAnnotatorGeneBlast("V-REGION", key, key.vStart, key.vEnd, null, null, null, key.maxHits, key.annotateMotifs, names, key.proteinData));
            blasts.add(new NextgenBiologicsAnnotatorGeneBlast("J-REGION", key, key.jStart, key.jEnd, null, null, null, 0, key.annotateMotifs, names, key.proteinData));
        return blasts;
    }

    public Map<BiologicsChain, List<MotifAnnotator>> getMotifs() {
        return motifs;
    }

    /**
     * Returns a fresh list each call. It is empty when gene annotation is off.
     */
    public List<NextgenBiologicsAnnotatorGeneBlast> getBlastsForOptions(NextgenBiologicsAnnotatorOptions options) {
        if (!options.isAnnotateGenes()) {
            return Collections.emptyList();
        }
        List<NextgenBiologicsAnnotatorGeneBlast> blasts = new ArrayList<>();
        // Template mode is on when the database is flagged non-gene or the options ask for
        // templates or a template database.
        boolean isTemplateDatabase = nonGeneDatabase || options.isIncludeTemplates() || options.isTemplateDatabase();
        for (NextgenBiologicsAnnotatorGeneBlast blast : this.chainBlasts) {
            // Template-region searches are used only in template mode. In template mode,
            // gene-region searches are kept only if gene regions are requested, except C-region
            // searches, which are always kept.
            if (blast.isTemplateRegion()) {
                if (isTemplateDatabase) {
                    blasts.add(blast);
                }
            } else if (!isTemplateDatabase || options.isIncludeGeneRegions() || blast.isCRegion()) {
                blasts.add(blast);
            }
        }
        return blasts;
    }

    /**
     * Creates four annotators, one for each of FR1 to FR4. Each carries the CDR on either side:
     * none and CDR1 for FR1, CDR1 and CDR2 for FR2, CDR2 and CDR3 for FR3, and CDR3 and none for
     * FR4. The numeric arguments are passed through as they stand.
     */
    private List<MotifAnnotator> createMotifs(CodonTranslator codon, boolean useVDefinitions, BiologicsChain chain, boolean useFrames, boolean useGeneFlag) {
        List<MotifAnnotator> motifAnnotators = new ArrayList<>();
        motifAnnotators.add(new MotifAnnotator(1, useGeneFlag, codon, 5, 0, 0, 10, 5, 5, "FR", "FR1", false, true, null, null, "CDR", "CDR1", useVDefinitions, chain, useFrames));
        motifAnnotators.add(new MotifAnnotator(2, useGeneFlag, codon, 12, 6, 6, 10, 5, 5, "FR", "FR2", false, true, "CDR", "CDR1", "CDR", "CDR2", useVDefinitions, chain, useFrames));
        motifAnnotators.add(new MotifAnnotator(3, useGeneFlag, codon, 11, 3, 3, 6, 0, 0, "FR", "FR3", false, true, "CDR", "CDR2", "CDR", "CDR3", useVDefinitions, chain, useFrames));
        motifAnnotators.add(new MotifAnnotator(4, useGeneFlag, codon, 5, 0, 0, 5, 0, 0, "FR", "FR4", false, true, "CDR", "CDR3", null, null, useVDefinitions, chain, useFrames));
        return motifAnnotators;
    }

    /**
     * Pairs one database sequence, or one heavy or light half of a split sequence, with its
     * resolved chain and the name of the database it came from. buildMotifs uses that name for
     * tagging.
     */
    private static class ChainSequence {
        SequenceDocument sequence;
        BiologicsChain chain;
        private final String databaseName;

        public ChainSequence(SequenceDocument sequence, BiologicsChain chain, String databaseName) {
            this.sequence = sequence;
            this.chain = chain;
            this.databaseName = databaseName;
        }
    }

    public ImgtNumbering getChainResult(BiologicsChain chain) {
        return chainResults.get(chain);
    }

    /**
     * Null when no database sequence resolved to the chain, because chainResults has no entry
     * then.
     */
    public CountingSet<String> getHits(BiologicsChain chain) {
        ImgtNumbering chainResult = getChainResult(chain);
        return chainResult != null ? chainResult.getHits() : null;
    }

    /**
     * True only with at least two distinct database names. The blast and tagging calls use it to
     * decide whether annotations are labelled with their database.
     */
    public boolean hasMultipleNames() {
        return names.size() > 1;
    }


    /**
     * Loads each document's nucleotide sequences and then its protein sequences. Bad documents are
     * skipped. A sequence carrying both heavy and light markers is split into two, and every
     * resulting sequence is given exactly one chain. foundGeneAnnotations is set whenever T-cell
     * receptor gene names are seen while chains are resolved.
     */
    private List<ChainSequence> collectChainSequences(List<AnnotatedPluginDocument> documents, ProgressListener progressListener, BooleanHolder foundGeneAnnotations) throws DocumentOperationException {
        List<ChainSequence> chainSequenceDocs = new ArrayList<>();
        CompositeProgressListener progressLogic = new CompositeProgressListener(progressListener, documents.size());
        for (AnnotatedPluginDocument annotatedPluginDocument : documents) {
            progressLogic.beginSubtask();
            // Per-document progress weights are 1 for nucleotide loading, 1 for protein loading
            // and 18 for the per-sequence loop.
            CompositeProgressListener progressLogic2 = new CompositeProgressListener(progressLogic, 1, 1, 18);
            List<SequenceDocument> databaseSequences = new ArrayList<>();


            databaseSequences.addAll(SequenceUtilities.getSequences(Collections.singletonList(annotatedPluginDocument), SequenceDocument.Alphabet.NUCLEOTIDE, progressLogic2));
            progressLogic2.beginNextSubtask();
            databaseSequences.addAll(SequenceUtilities.getSequences(Collections.singletonList(annotatedPluginDocument), SequenceDocument.Alphabet.PROTEIN, progressLogic2));
            progressLogic2.beginNextSubtask();

            for (int index = 0; index < databaseSequences.size(); index++) {
                progressLogic2.setProgressOrThrow(index, databaseSequences.size());
                SequenceDocument originalDoc = databaseSequences.get(index);

                if (AntibodyAnnotations.isBadDocument(originalDoc)) {
                    continue;
                }
                List<SequenceDocument> subSequences = Collections.singletonList(originalDoc);
                if (isHeavyAndLight(originalDoc)) {
                    // With isLight set to true, findRegionAnnotation returns the v-j-region
                    // (light) annotation, so vdjAnnotation holds the light region and vjAnnotation
                    // the heavy one. The extracts below are named to match: the first is called "
                    // Light" and the second " Heavy".
                    SequenceAnnotation vdjAnnotation = findRegionAnnotation(originalDoc, true);
                    SequenceAnnotation vjAnnotation = findRegionAnnotation(originalDoc, false);

                    // Splitting needs each region annotation to have exactly one interval. Any
                    // other shape throws instead of guessing the boundaries.
                    if (vdjAnnotation != null && vjAnnotation != null && vjAnnotation.getNumberOfIntervals() == 1 && vdjAnnotation.getNumberOfIntervals() == 1) {
                        SequenceAnnotationInterval vdjInterval = vdjAnnotation.getInterval();
                        SequenceAnnotationInterval vjInterval = vjAnnotation.getInterval();

                        SequenceAnnotationInterval vdjIntervalExpanded = new SequenceAnnotationInterval(vdjInterval.getMinimumIndex() - 1, vdjInterval.getMaximumIndex() + 1, vdjInterval.getDirection());
                        SequenceAnnotationInterval vjIntervalExpanded = new SequenceAnnotationInterval(vjInterval.getMinimumIndex() - 1, vjInterval.getMaximumIndex() + 1, vjInterval.getDirection());

                        // Each region is widened by one residue at each end only if the widened
                        // regions still do not touch, and the result is then clipped to 1..length.
                        // For example, 10..100 and 200..300 become 9..101 and 199..301. By
                        // contrast, 10..100 and 101..200 widen to overlapping 9..101 and 100..201,
                        // so both keep their original bounds.
                        if (!vjIntervalExpanded.intersectsWith(vdjIntervalExpanded)) {
                            vdjInterval = vdjIntervalExpanded.truncate(1, originalDoc.getSequenceLength());
                            vjInterval = vjIntervalExpanded.truncate(1, originalDoc.getSequenceLength());
                        }

                        SequenceDocument lightChain = SequenceExtractionUtilities.extract(originalDoc, new SequenceExtractionUtilities.ExtractionOptions(vdjInterval).setOverrideName(originalDoc.getName() + " Light"));
                        SequenceDocument heavyChain = SequenceExtractionUtilities.extract(originalDoc, new SequenceExtractionUtilities.ExtractionOptions(vjInterval).setOverrideName(originalDoc.getName() + " Heavy"));
                        subSequences = Arrays.asList(lightChain, heavyChain);
                    } else {
                        throw new DocumentOperationException("<html>Database sequence " + originalDoc.getName() + " appears to be both heavy and light chain but needs both a VDJ-REGION and VJ-REGION annotation to define the exact regions<br><br>" + chainHelpText + "</html>");
                    }
                }
                for (SequenceDocument subSequence : subSequences) {

                    //the document name may identify the chain of all the sequences in it
                    BiologicsChain defaultChain = null;
                    // There is no break, so if the document name contains several chain labels
                    // such as "Heavy-Chain", the last one in singleChains order wins. It is used
                    // only when the sequence's own annotations name no chain.
                    for (BiologicsChain testForChain : BiologicsChain.singleChains()) {
                        if (annotatedPluginDocument.getName().contains(testForChain.getNiceName() + chainSuffix)) {
                            defaultChain = testForChain;
                        }
                    }
                    BiologicsChain chain = resolveChain(subSequence, defaultChain, foundGeneAnnotations);
                    chainSequenceDocs.add(new ChainSequence(subSequence, chain, getDatabaseName(annotatedPluginDocument)));
                }
            }
        }

        return chainSequenceDocs;
    }

    /**
     * Takes one pass over the database sequences, feeding every annotation to the chain's motif
     * annotators and to the non-template BLASTs. Each whole sequence also goes to the template
     * BLASTs. Chains that received no sequences are dropped, and then every motif annotator is
     * built and every BLAST is run. It throws if no sequence was found for any chain with
     * annotators, and it checks for cancellation before each build or run.
     */
    private void buildMotifs(Map<BiologicsChain, List<MotifAnnotator>> motifs,
                             List<NextgenBiologicsAnnotatorGeneBlast> blasts,
                             ProgressListener progressListener1, List<ChainSequence> chainSequenceDocs, int minIdentity, double scaleFactor,
                             boolean excludePseudo, boolean excludeOrf, boolean useGeneRegion) throws DocumentOperationException, IOException {
        long t = Logs.start();
        CompositeProgressListener buildAllMotifs = new CompositeProgressListener(progressListener1, 1, 9);
        CountingSet<BiologicsChain> chainHits = new CountingSet<>();
        CompositeProgressListener subListener1 = new CompositeProgressListener(buildAllMotifs, 1, 9);
        for (int i1 = 0; i1 < chainSequenceDocs.size(); i1++) {
            ChainSequence chainSequenceDoc = chainSequenceDocs.get(i1);


            subListener1.setProgressOrThrow(i1, chainSequenceDocs.size());

            SequenceDocument seq = chainSequenceDoc.sequence;
            BiologicsChain chain = chainSequenceDoc.chain;
            // Upper-cased and, for nucleotides, with U turned into T, so that annotation
            // coordinates are read against one form of the sequence. Amino-acid sequences keep
            // reverse as null.
            String sequence = seq.getSequenceString().toUpperCase();
            String reverse = null;
            final boolean aminoAcid = seq instanceof AminoAcidSequenceDocument;
            if (!aminoAcid) {
                // Treat RNA as DNA
                sequence = sequence.replace('U', 'T');

                reverse = SequenceUtilities.reverseComplement(sequence).toString();
            }
            chainHits.add(chain);

            // Weight for this sequence taken from its V annotations. See getScaleFactor.
            double adjustedScaleFactor = getScaleFactor(seq, scaleFactor);

            List<MotifAnnotator> motifAnnotators = motifs.get(chain);
            // Null when the chain has no annotator list, for example a chain outside allChains.
            // Such sequences are then counted in chainHits but are otherwise ignored.
            if (motifAnnotators != null) {
                ImgtNumbering chainResult = chainResults.computeIfAbsent(chain, chain1 -> new ImgtNumbering());
                boolean hasOrf = false;
                for (SequenceAnnotation annotation : seq.getSequenceAnnotations()) {
                    annotation = NextgenBiologicsAnnotatorGeneBlast.tagWithDatabase(annotation, chainSequenceDoc.databaseName, hasMultipleNames());
                    String style = annotation.getQualifierValue("Style");
                    // An empty Style passes, so unstyled annotations are accepted and only an
                    // explicit non-IMGT style is rejected.
                    if (style.length() > 0 && !style.equals("IMGT")) {
                        throw new DocumentOperationException("Database must be IMGT style annotations, but it is " + style);
                    }
                    for (MotifAnnotator motifAnnotator : motifAnnotators) {
                        motifAnnotator.addAnnotation(annotation, sequence, reverse, adjustedScaleFactor, aminoAcid);
                    }
                    // Pseudo and ORF annotations still reach the motif annotators and mark the
                    // sequence in chainResult, even when they are then kept out of the gene BLASTs
                    // below.
                    if (isPseudo(annotation) || isOrf(annotation)) {
                        hasOrf = true;
                    }
                    // && binds tighter than ||, so the check reads as (pseudo and excludePseudo)
                    // or (ORF and excludeOrf).
                    if (isPseudo(annotation) && excludePseudo || isOrf(annotation) && excludeOrf) {
                        continue;
                    }
                    for (NextgenBiologicsAnnotatorGeneBlast blast : blasts) {
                        if (!blast.isTemplateRegion()) {
                            blast.processGeneAnnotation(sequence, seq.getName(), annotation, useGeneRegion, chain, seq);
                        }
                    }
                    if (NextgenBiologicsAnnotatorGeneBlast.isNumberingAnnotation(annotation)) {
                        hasOrfs = true;
                    }
                }
                // Template BLASTs receive the whole sequence once, after all of its annotations
                // have been processed.
                for (NextgenBiologicsAnnotatorGeneBlast blast : blasts) {
                    if (blast.isTemplateRegion()) {
                        blast.addTemplateSequence(sequence, chain, seq, chainSequenceDoc.databaseName, hasMultipleNames());
                    }
                }
                chainResult.addSequence(seq, hasOrf);
            }

        }
        int chainHitsCount = 0;
        int motifCount = 0;
        for (Map.Entry<BiologicsChain, List<MotifAnnotator>> entry : motifs.entrySet()) {
            int hitCount = chainHits.getCount(entry.getKey());
            chainHitsCount += hitCount;
            // A chain with annotators but no database sequences has its list cleared, so it is not
            // built and is left out of presentChains. The motifCount total therefore covers only
            // the chains that remain.
            if (hitCount == 0) {
                entry.getValue().clear();
            }
            motifCount += entry.getValue().size();
        }
        // Counts only chains that have annotator lists, so sequences resolved to other chains do
        // not prevent this error.
        if (chainHitsCount == 0) {
            throw new DocumentOperationException("Did not find any database sequences");
        }

        buildAllMotifs.beginNextSubtask();
        // One progress subtask for each remaining motif annotator and one for each BLAST.
        CompositeProgressListener buildAllMotifs2 = new CompositeProgressListener(buildAllMotifs, motifCount + blasts.size());

        for (List<MotifAnnotator> motifAnnotators : motifs.values()) {
            for (MotifAnnotator motifAnnotator : motifAnnotators) {
                buildAllMotifs2.beginSubtask();
                if (buildAllMotifs2.isCanceled()) {
                    throw new DocumentOperationException.Canceled();
                }

                motifAnnotator.buildMotifs(minIdentity, buildAllMotifs2);
            }
        }
        for (NextgenBiologicsAnnotatorGeneBlast blast : blasts) {
            buildAllMotifs2.beginSubtask();
            if (buildAllMotifs2.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }
            blast.runBlast(buildAllMotifs2);
        }

        Logs.duration(t, 0, "Build motifs");
    }

    /**
     * The first V-segment annotation carrying a pseudo qualifier returns the threshold unchanged,
     * and one carrying an orf qualifier halves it. The qualifier's value is not checked, and a
     * sequence with neither gets exactly 1. For example, with a threshold of 0.001, an ORF V gene
     * gets 0.0005 and an ordinary gene gets 1.
     */
    private static double getScaleFactor(SequenceDocument seq, double scaleFactor) {
        for (SequenceAnnotation annotation : seq.getSequenceAnnotations()) {
            for (SequenceAnnotationQualifier qualifier : annotation.getQualifiers()) {
                if (qualifier.getName().equals("pseudo") && (isVSegment(annotation.getName()) || isVSegment(annotation.getType()))) {
                    return scaleFactor;
                }
                if (qualifier.getName().equals("orf") && (isVSegment(annotation.getName()) || isVSegment(annotation.getType()))) {
                    return scaleFactor / 2;
                }
            }
        }
        return 1;
    }

    /**
     * Any qualifier named pseudo makes this true unless its value is exactly "false", so an empty
     * value also counts as pseudo. isOrf below applies the same rule to qualifiers named orf.
     */
    static boolean isPseudo(SequenceAnnotation annotation) {
        boolean isPseudo = false;
        for (SequenceAnnotationQualifier qualifier : annotation.getQualifiers()) {
            if (qualifier.getName().equals("pseudo") && !qualifier.getValue().equals("false")) {
                isPseudo = true;
                break;
            }
        }
        return isPseudo;
    }

    static boolean isOrf(SequenceAnnotation annotation) {
        boolean isOrf = false;
        for (SequenceAnnotationQualifier qualifier : annotation.getQualifiers()) {
            if (qualifier.getName().equals("orf") && !qualifier.getValue().equals("false")) {
                isOrf = true;
                break;
            }
        }
        return isOrf;
    }


    /**
     * Passes no flag holder, so this probe never sets the T-cell receptor gene flag.
     */
    private boolean isHeavyAndLight(SequenceDocument sequenceDoc) throws DocumentOperationException {
        return hasChainAnnotation(sequenceDoc, BiologicsChain.Heavy, null) && hasChainAnnotation(sequenceDoc, BiologicsChain.Light, null);
    }

    public boolean hasGeneFlag() {
        return geneFlag;
    }

    /**
     * Matches on the lower-cased annotation name containing either spelling, and returns the first
     * match in annotation order. Because "v-d-j-region" does not contain "v-j-region", the two
     * searches do not confuse heavy and light.
     */
    private static SequenceAnnotation findRegionAnnotation(SequenceDocument seq, boolean isLight) {
        for (SequenceAnnotation annotation : seq.getSequenceAnnotations()) {
            String name = annotation.getName().toLowerCase();
            if (!isLight && (name.contains(vdjRegionName) || name.contains("VDJ-REGION".toLowerCase()))) {
                return annotation;
            }
            if (isLight && (name.contains(vjRegionName) || name.contains("VJ-REGION".toLowerCase()))) {
                return annotation;
            }
        }
        return null;
    }

    /**
     * Every single chain is tested, and two matches throw rather than picking one. With no match,
     * the chain taken from the document name is used. Otherwise it throws, and the error includes
     * chainHelpText.
     */
    static BiologicsChain resolveChain(SequenceDocument seq, BiologicsChain defaultChain, BooleanHolder foundGeneAnnotations) throws DocumentOperationException {

        BiologicsChain chain = null;
        for (BiologicsChain testForChain : BiologicsChain.singleChains()) {
            if (hasChainAnnotation(seq, testForChain, foundGeneAnnotations)) {
                if (chain != null) {
                    throw new DocumentOperationException("<html>The database you chose to use has not been correctly annotated." +
                            " Database sequence " + seq.getName() + " appears to be both " + chain + " and " + testForChain +
                            " chain<br><br>" + chainHelpText + "</html>");
                }
                chain = testForChain;
            }
        }
        if (chain != null) {
            return chain;
        }
        if (defaultChain != null) {
            return defaultChain;
        } else {
            throw new DocumentOperationException("<html>The database you chose to use has not been correctly annotated." +
                    " Database sequence " + seq.getName() + " can't be identified as light or heavy chain.<br><br>" + chainHelpText + "</html>");
        }
    }

    private static boolean useTcrChains() {
        return false;
    }

    /**
     * An explicit region-name annotation decides the chain at once. Otherwise a V, D, J or C
     * segment, or a gene annotation with a GeneRegion qualifier, is classified by the prefix of
     * its gene name: IGH means Heavy and IGL or IGK means Light. Annotations with no gene name are
     * skipped. The first annotation that matches returns true.
     */
    private static boolean hasChainAnnotation(SequenceDocument seq, BiologicsChain chain, BooleanHolder foundGeneAnnotations) throws DocumentOperationException {
        for (SequenceAnnotation annotation : seq.getSequenceAnnotations()) {
            String name = annotation.getName().toLowerCase();
            String type = annotation.getType().toLowerCase();
            if (chain == BiologicsChain.Heavy && (name.contains(vdjRegionName) || name.contains("VDJ-REGION".toLowerCase()))) {
                return true;
            }
            if (chain == BiologicsChain.Light && (name.contains(vjRegionName) || name.contains("VJ-REGION".toLowerCase()))) {
                return true;
            }
            boolean isV = isVSegment(name) || isVSegment(type);
            boolean isD = isDSegment(name) || isDSegment(type);
            boolean isJ = isJSegment(name) || isJSegment(type);
            boolean isC = isCSegment(name) || isCSegment(type);

            // The GeneRegion qualifier is preferred when non-empty. Otherwise the gene name comes
            // from the annotation itself, and null means the annotation cannot classify the chain.
            String geneName = annotation.getQualifierValue("GeneRegion");

            if (isV || isD || isJ || isC || (type.equalsIgnoreCase("gene") && !geneName.isEmpty())) {
                if (geneName.isEmpty()) {
                    geneName = NextgenBiologicsAnnotatorGeneBlast.getGeneName(annotation, NextgenBiologicsAnnotatorGeneBlast.NoGeneNameAction.ReturnNull);
                }
                if (geneName == null) {
                    continue;
                }
                boolean isAlpha = geneName.toUpperCase().startsWith("TRA");
                boolean isBeta = geneName.toUpperCase().startsWith("TRB");
                boolean isGamma = geneName.toUpperCase().startsWith("TRG");
                boolean isDelta = geneName.toUpperCase().startsWith("TRD");
                boolean isHeavy = geneName.toUpperCase().startsWith("IGH");
                boolean isLambda = geneName.toUpperCase().startsWith("IGL");
                boolean isKappa = geneName.toUpperCase().startsWith("IGK");
                // Set as soon as a TRA, TRB, TRG or TRD name is seen, even when this annotation
                // does not match the requested chain. Annotations after an early return are not
                // examined.
                if (foundGeneAnnotations != null && (isAlpha || isBeta || isGamma || isDelta)) {
                    foundGeneAnnotations.set(true);
                }

                if (chain == BiologicsChain.Heavy && isHeavy) {
                    return true;
                } else if (chain == BiologicsChain.Light && isLambda) {
                    return true;
                } else if (chain == BiologicsChain.Light && isKappa) {
                    return true;
                }

                if(useTcrChains()) {
                    if (chain == BiologicsChain.Beta && isBeta) {
                        return true;
                    } else if (chain == BiologicsChain.Delta && isDelta) {
                        return true;
                    } else if (chain == BiologicsChain.Alpha && isAlpha) {
                        return true;
                    } else if (chain == BiologicsChain.Gamma && isGamma) {
                        return true;
                    }
                } else {

                    // While T-cell receptor chains are off, TRB and TRD genes count as Heavy and
                    // TRA and TRG genes count as Light. This lets receptor databases reuse the two
                    // antibody chains.
                    if (chain == BiologicsChain.Heavy && isBeta) {
                        return true;
                    } if (chain == BiologicsChain.Heavy && isDelta) {
                        return true;
                    } if (chain == BiologicsChain.Light && isAlpha) {
                        return true;
                    }
                    if (chain == BiologicsChain.Light && isGamma) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Matches are case-insensitive and exact, covering a REGION label and both the _segment and
     * _gene spellings. The C, V and J checks below follow the same pattern.
     */
    private static boolean isDSegment(String name) {
        return name.equalsIgnoreCase("D-REGION") || name.equalsIgnoreCase("d_segment") || name.equalsIgnoreCase("d_gene");
    }

    private static boolean isCSegment(String name) {
        return name.equalsIgnoreCase("C-REGION") || name.equalsIgnoreCase("c_segment") || name.equalsIgnoreCase("c_gene");
    }

    private static boolean isVSegment(String name) {
        return name.equalsIgnoreCase("V-REGION") || name.equalsIgnoreCase("v_segment") || name.equalsIgnoreCase("v_gene");
    }

    private static boolean isJSegment(String name) {
        return name.equalsIgnoreCase("J-REGION") || name.equalsIgnoreCase("j_segment") || name.equalsIgnoreCase("j_gene");
    }

    /**
     * Appended to a chain's display name to form the labels that collectChainSequences looks for
     * in document names.
     */
    private static final String chainSuffix = "-Chain";

    private static final String heavyChainLabel = BiologicsChain.Heavy.getNiceName() + chainSuffix;
    private static final String lightChainLabel = BiologicsChain.Light.getNiceName() + chainSuffix;
    private static final String vdjRegionName = "v-d-j-region";
    private static final String vjRegionName = "v-j-region";
    private static final String supportUrl = "https://support.example/hc/en-us/articles/360003041672-Can-I-use-custom-reference-sequences-";
    /**
     * HTML text added to each chain-identification error. It lists the three accepted ways to mark
     * a chain: region-name annotations, gene-name prefixes, or a chain label in the database name.
     */
    static final String chainHelpText = "Each database sequence must be identifiable as either a heavy or light chain sequence." +
            "<br><br>Each sequence may contain an annotation named v-d-j-region or VDJ-REGION (for heavy chain) or v-j-region or VJ-REGION (for light chain). This annotation is only used to identify which chain the sequence is from." +
            "<br><br>Or each sequence may contain an annotation named D-REGION (for heavy chain) or a V-REGION or J-REGION or C-REGION annotation with a gene name property starting with IGH (for heavy chain) or IGL or IGK (for light chain)." +
            "<br><br>If no annotation is present, then the database name must contain " + heavyChainLabel + " or " + lightChainLabel + " to identify the chain of all sequences in that database." +
            "<br><br>Note that multiple databases may be simultaneously used, each of which may be from a different chain. For more information see <a href=\"" + supportUrl + "\">Custom Reference Sequences</a> or please contact us if you require help with formatting your database.";

    /**
     * True only when IMGT or database-derived styling is asked for and at least one database
     * annotation passed isNumberingAnnotation during the build. A template database never sets
     * hasOrfs, so it always gets false.
     */
    public boolean isImgtStyle(AnnotationStyle style) {
        return (style == AnnotationStyle.IMGT || style == AnnotationStyle.FromDatabase) && hasOrfs;
    }
}
