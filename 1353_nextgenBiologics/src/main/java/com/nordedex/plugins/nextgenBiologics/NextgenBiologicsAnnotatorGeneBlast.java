/*
 * Builds a set of database gene sequences for one antibody region (V, D, J or C, or a template or
 * linker) and finds the records that best match a query sequence using BLAST.
 * processGeneAnnotation and addTemplateSequence extract, trim and optionally translate each
 * database entry, then hand it to recordSequence. recordSequence keeps the lists sequences,
 * annotations, differentChain and the per-scheme entries of annotationsByScheme aligned, one slot
 * per distinct sequence. runBlast must run after all entries are added and before findAnnotations,
 * because the search uses the blast field it creates. findAnnotations narrows the query to a
 * window, compares the hits against each other, may rerun once on a trimmed window, and returns a
 * gene annotation that carries alignment and source qualifiers.
 */
package com.nordedex.plugins.nextgenBiologics;

import com.nordedex.blast.GeneiousBlast;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.SequenceGapInformation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.utilities.n;
import com.google.common.base.Splitter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import jebl.evolution.align.scores.Blosum62;
import jebl.evolution.align.scores.NucleotideScores;
import jebl.evolution.align.scores.Scores;
import jebl.evolution.sequences.GeneticCode;
import jebl.util.ProgressListener;

/**
 * Finds the database genes that best match one antibody region of a query sequence, using BLAST.
 */
public class NextgenBiologicsAnnotatorGeneBlast {
    /**
     * One annotation per distinct recorded sequence, in the same order as sequences. The a field
     * of a hit is used as the index into this list, into differentChain and into each list of
     * annotationsByScheme.
     */
    private List<SequenceAnnotation> annotations = new ArrayList<>();
    /**
     * For every numbering scheme type, holds one list per recorded sequence, in the same order as
     * sequences. Each list holds that sequence's numbering annotations sorted by position and may
     * be empty, so the indices stay aligned.
     */
    private Map<String, List<List<SequenceAnnotation>>> annotationsByScheme = new HashMap<>();
    /**
     * Distinct sequence strings in the order they were first recorded; runBlast passes them in
     * this order, which ties hit indices back to annotations.
     */
    private List<String> sequences = new ArrayList<>();
    /**
     * Per-index flag, set when the record came from a chain other than this finder's; only J
     * records can carry it.
     */
    private List<Boolean> differentChain = new ArrayList<>();
    private GeneiousBlast blast;
    /**
     * Accumulated across findAnnotations calls and cleared only by logAndResetTimings when logging
     * is on.
     */
    private AtomicLong totalTimeMs = new AtomicLong();
    private AtomicLong blastTimeMs = new AtomicLong();
    private String region;
    /**
     * Taken from the database options; when true, nucleotide database entries are translated
     * before they are recorded.
     */
    private boolean translateDatabase;
    /**
     * True when either the database options or the caller mark the data as protein; it selects the
     * scoring matrix, the word length and several ×3 length conversions.
     */
    private final boolean proteinQuery;
    private GeneticCode geneticCode;
    /**
     * In protein mode the nucleotide word size is divided by three with a floor of 2: 11 gives 3,
     * and 4 gives 2.
     */
    private int wordLength;
    private int maxDiagonal;
    private BiologicsChain chain;
    /**
     * Region names of numbering annotations that bound the search window. If one is set but no
     * such annotation is present, findAnnotationsInRange returns no hits.
     */
    private final String leftRegion;
    private final String rightRegion;
    /**
     * When above zero, this raises the gap-open cost and is added to the trim lengths in
     * buildBlastOptions.
     */
    private final int allowIndels;
    private boolean truncateV;
    private boolean logTiming;
    /**
     * Keyed by the exact recorded sequence string, so identical sequences from several genes
     * collapse into one record whose names are merged.
     */
    private Map<String, String> geneNameBySequence = new HashMap<>();
    private Map<String, Integer> sequenceIndexMap = new HashMap<>();
    /**
     * Every sequence text recorded for a gene name, duplicates included, searched in insertion
     * order by findSequenceContaining.
     */
    private Map<String, List<String>> sequencesByName = new HashMap<>();
    private Scores scores;
    private boolean isTemplate;
    private boolean isLinker;
    /**
     * Names whose " [name]" suffix stripDatabaseSuffix removes from the final gene qualifier.
     */
    private final Set<String> databases;
    public static final String GENE_SEPARATOR = ";";

    /**
     * Copies the options into fields and builds the scoring matrix once. The region name decides
     * the D-region penalties and the template and linker flags that later steps branch on.
     */
    public NextgenBiologicsAnnotatorGeneBlast(String regionName, NextgenBiologicsDatabase.CacheKey databaseOptions, int wordSize, int maxMismatchesPercent, BiologicsChain chain, String leftRegionRequired, String rightRegionRequired, int allowLargeGaps, boolean truncateMismatchesOutsideCDR3, Set<String> databaseNames, boolean databaseIsProtein) {
        this.region = regionName;
        this.translateDatabase = databaseOptions.isProtein;
        this.proteinQuery = databaseOptions.isProtein || databaseIsProtein;
        this.geneticCode = databaseOptions.geneticCode;
        this.wordLength = proteinQuery ? Math.max(2, wordSize / 3) : wordSize;
        this.maxDiagonal = maxMismatchesPercent;
        this.chain = chain;
        this.leftRegion = leftRegionRequired;
        this.rightRegion = rightRegionRequired;
        this.allowIndels = allowLargeGaps;
        this.truncateV = truncateMismatchesOutsideCDR3;
        this.databases = databaseNames;
        // Timing is measured only when search logging is enabled, which avoids the clock calls
        // otherwise.
        logTiming = MotifSelector.isSearchLoggingEnabled();

        // Used as the fixed score for unknown residues in both the nucleotide and the protein
        // matrices.
        float xWeight = 0.1f;
        if(!proteinQuery) {
            int match = 5;
            // Matches score 5. Mismatches score -8 for D regions and -4 otherwise, so short D
            // segments need closer identity.
            int mismatch = isDRegion() ? -8 : -4;
            scores = new NucleotideScores("", match, mismatch, mismatch, xWeight, false);
        }
        else {
            scores = new Blosum62();
            // Rescales Blosum62 in place. Off-diagonal scores drop by 1 (2 for D), are capped at
            // -1 and are multiplied by 4; diagonal scores are multiplied by 2.5. For example, a
            // pair scoring 1 becomes 0, is capped to -1 and ends at -4, and a pair scoring -3 ends
            // at -16. Every mismatch therefore scores -4 or less, which residuesMatch relies on.
            for(int i=0; i<scores.score.length; i++) {
                for (int j = 0; j < scores.score[i].length; j++) {
                    float score = scores.score[i][j];
                    if(i != j) {
                        // Penalise mismatches more heavily than plain Blosum62 does
                        score -= isDRegion() ? 2 : 1;
                        if(score > -1) {
                            score = -1;
                        }
                        score *= 4;
                    }
                    else {
                        score *= 5/2.0f;
                    }
                    if(i == 88 || j == 88 || i == 63 || j == 63) {
                        // Fixed score for 'X' and '?'
                        score = xWeight;
                    }
                    scores.score[i][j] = score;
                }
            }
        }

        // The region name is compared exactly; any other spelling leaves both flags false, and
        // findAnnotationsInRange then throws for names it does not recognise.
        if(regionName.equals("Template Region")) {
            isTemplate = true;
        }
        if(regionName.equals("scFv Linker") || regionName.equals("Multi-Chain Linker")) {
            isLinker = true;
        }
    }


    public boolean isLightChain() {
        return chain.isLight();
    }

    public BiologicsChain getChain() {
        return chain;
    }


    /**
     * Prints the chain, region and both totals, then zeroes them. When logging is off nothing is
     * printed or reset.
     */
    public void logAndResetTimings() {
        if(logTiming) {
            Logs.info(                    chain.toString() +region + ": Total:" + StringUtilities.commaFormat(totalTimeMs.get()) + " ms. Blast: " + StringUtilities.commaFormat(blastTimeMs.get()) + " ms");
            blastTimeMs.set(0);
            totalTimeMs.set(0);
        }
    }

    private boolean shouldSkip(String name) {
        return false;
    }



    /**
     * Clips each interval of the annotation to 1..length. Intervals for which truncate returns
     * null are dropped, so the result can be empty, which callers treat as "nothing to record".
     */
    private static List<SequenceAnnotationInterval> truncateIntervals(SequenceAnnotation annotation, int length) {
        List<SequenceAnnotationInterval> intervals = new ArrayList<SequenceAnnotationInterval>();
        for(SequenceAnnotationInterval interval : annotation.getIntervals()) {
            interval = interval.truncate(1, length);
            if(interval == null) {
                continue;
            }
            intervals.add(interval);
        }
        return intervals;
    }

    /**
     * Adds a gene annotation from a database.  This method validates that the annotation's type and region
     * are valid for this find, and creates the necessary internal structures to add the target to the database
     * to perform the blast.
     * @param useCDR whether V regions should be restricted to start from the document's FR1 annotation
     */
    public void processGeneAnnotation(String targetName, String originalName, SequenceAnnotation annotation, boolean useCDR, BiologicsChain chain, SequenceDocument targetDoc) throws DocumentOperationException {
        // Gene records must be of type "gene" with a matching region, or of the segment type
        // derived from the region name. The intervals are optionally cut to start at FR1 for V
        // regions and must all share one direction, and the extracted text is then trimmed,
        // flanked or translated per region before recordSequence stores it. Any failed check
        // returns without recording anything.
        boolean translated = targetDoc instanceof AminoAcidSequenceDocument;

        // A record counts as a different chain only when this finder has a chain and the record's
        // chain differs; a null finder chain accepts every chain.
        boolean differentChain = getChain() != null && getChain() != chain;
        if(differentChain && !isJRegion()) {
            // Only J sequences from a different chain are included
            return;
        }

        if(isTemplate) {
            // Templates are not taken from gene annotations
            return;
        }



        // A "gene" annotation is accepted if its Region qualifier or its name equals the region,
        // or its name equals the region lowercased with "region" replaced by "gene" ("V-REGION"
        // gives "v-gene", compared ignoring case). It is also accepted if the fourth character of
        // GeneRegion matches the region's first letter, as in "IGHV..." against "V-REGION".
        if(annotation.getType().equalsIgnoreCase("gene")) {
            String region = annotation.getQualifierValue("GeneRegion");

            boolean geneRegionGood = this.region.equals(annotation.getQualifierValue("Region")) || annotation.getName().equals(this.region) || annotation.getName().equalsIgnoreCase(this.region.toLowerCase().replace("region", "gene"));
            geneRegionGood = geneRegionGood || (region.length() >= 4 && Character.toLowerCase(region.charAt(3)) == Character.toLowerCase(this.region.charAt(0)));
            if(!geneRegionGood) {
                return;
            }
        }
        else if(!annotation.getType().equalsIgnoreCase(region.toLowerCase().replace("-region", "_segment"))) {
            return;
        }

        // Copied into a new list because the loop below replaces entries in place.
        List<SequenceAnnotationInterval> intervals = new ArrayList<SequenceAnnotationInterval>(truncateIntervals(annotation, targetName.length()));
        if(intervals.isEmpty()) {
            return;
        }

        SequenceAnnotation fr1 = null;
        if(useCDR) {
            fr1 = AnnotationLookup.findAnnotationByName(targetDoc.getSequenceAnnotations(), "FR1");
        }


        if(shouldSkip(originalName)) {
            return;
        }

        SequenceAnnotationInterval.Direction direction = intervals.get(0).getDirection();
        boolean truncated5p = false;
        boolean truncated3p = false;
        for(int i=0; i<intervals.size(); i++) {
            SequenceAnnotationInterval interval = intervals.get(i);
            // Only applies when FR1 is one untruncated interval. Forward pieces are cut to start
            // at FR1's first base, reverse pieces to end at FR1's last base. A piece lying wholly
            // outside gives null, and the whole record is then dropped.
            if(isVRegion() && fr1 != null && fr1.getNumberOfIntervals() == 1 && !fr1.getInterval().isTruncatedAtStartIndex()) {
                // Only process regions from FR1 onward
                if(interval.getDirection().isDirectedRight()) {
                    interval = interval.truncate(fr1.getInterval().getMinimumIndex(), targetName.length());
                }
                else {
                    interval = interval.truncate(1, fr1.getInterval().getMaximumIndex());
                }
            }

            if(interval == null) {
                return;
            }
            if(!interval.getDirection().equals(direction)) {
                // Confirm all the pieces line up ok in the same direction
                return;
            }
            // The 5' flag comes only from the first piece and the 3' flag only from the last,
            // since inner cut points are joined in the extracted sequence.
            if(i==0 && interval.isTruncatedAtStartIndex()) {
                truncated5p = true;
            }
            if(i == intervals.size() - 1 && interval.isTruncatedAtFinishIndex()) {
                truncated3p = true;
            }
            intervals.set(i, interval);
        }


        // With the throwing action findGeneName never returns null, so this check only guards that
        // contract.
        String geneName  = findGeneName(annotation, NoGeneNameAction.ThrowDocumentOperationException);
        if(geneName == null) {
            throw new IllegalStateException();
        }

        SequenceDocument originalTarget = targetDoc;
        targetDoc = SequenceExtractionUtilities.extract(targetDoc, new SequenceExtractionUtilities.ExtractionOptions(intervals));
        assert targetDoc != null;
        // From here on targetName holds the uppercased extracted sequence text, not a name.
        targetName = targetDoc.getSequenceString().toUpperCase();

        // Stored before the frame, stop-codon and flanking changes below, so
        // findSequenceContaining searches the plain extracted sequence.
        sequencesByName.computeIfAbsent(geneName, k -> new ArrayList<>()).add(targetName);
        // The length is compared with the codon_start offset so that the length after the offset
        // is a multiple of three. For example, offset 0 and length 302 gives trim 2, leaving 300
        // bases; offset 1 and length 301 already fits. Pseudo records and translated documents are
        // left unchanged.
        if (!translated && isCRegion() && !NextgenBiologicsDatabase.isPseudo(annotation) && targetName.length() % 3 != getCodonStartOffset(annotation)) {
            // Prevent translation frame issues
            int trim = (targetName.length() - getCodonStartOffset(annotation)) % 3;
            if(trim < targetName.length()) {
                targetName = targetName.substring(0, targetName.length() - trim);
                assert targetName.length() % 3 == getCodonStartOffset(annotation);
            }
            String warning = "Database constant region " + annotation.getName() + " does not end with a complete codon. Antibody annotator requires functional database constant regions to end in frame. Reducing length by " + trim;
            if(!TestGeneious.isRunningTest()) {
                Logs.info(warning);
            }
        }

        if(isDRegion() && !translated) {
            // Flank D regions with their reverse complement so both strands are searched
            String rc = SequenceUtilities.reverseComplement(targetName).toString();
            // For example, "ACG" becomes "CGTACGCGT", a record three times as long, which is why
            // addSourceQualifiers later multiplies D coverage by 3.
            targetName = rc + targetName + rc;
        }

        if(isCRegion()) {
            targetName = trimStopCodon(targetName, annotation, translated);
        }

        // Translation happens only for nucleotide entries when the database is to be protein. D
        // records are stored in all three frames, C records use their codon_start, and the others
        // use the frame worked out from the FR/CDR annotations.
        if(translateDatabase && !translated) {
            if(isDRegion()) {
                for(int i=0; i<3; i++) {
                    // A frame of 1 or 2 drops leading bases, so the record is marked 5'-truncated.
                    String toTranslate = targetName.substring(i);
                    String translated2 = translate(toTranslate);
                    recordSequence(
                            translated2,
                            annotation,
                            geneName,
                            originalName,
                            truncated5p || i > 0,
                            truncated3p || translated2.length() % 3 != 0,
                            chain,
                            differentChain,
                            translateDocument(targetDoc, i)
                    );
                }
            }
            else if(isCRegion()) {
                int frameOffset = getCodonStartOffset(annotation);
                String translated2 = translate(targetName.substring(frameOffset));
                recordSequence(
                        translated2,
                        annotation,
                        geneName,
                        originalName,
                        truncated5p,
                        truncated3p,
                        chain,
                        differentChain,
                        translateDocument(targetDoc, frameOffset));
            }
            else {
                // The frame is read from the FR/CDR annotations of the document before extraction;
                // -1 means it could not be determined, and the record is skipped.
                int frameOffset = getFrameOffset(annotation, originalTarget);
                if(frameOffset < 0) {
                    return;
                }
                String untranslated = targetName.substring(frameOffset);
                if(frameOffset > 0) {
                    truncated5p = true;
                }
                if(untranslated.length() % 3 != 0) {
                    truncated3p = true;
                }
                String translated2 = translate(untranslated);
                recordSequence(translated2, annotation, geneName, originalName, truncated5p, truncated3p, chain, differentChain, translateDocument(targetDoc, frameOffset));
            }
        }
        else {
            // Without translation the extracted (and possibly trimmed or flanked) nucleotide text
            // is stored directly.
            recordSequence(targetName, annotation, geneName, originalName, truncated5p, truncated3p, chain, differentChain, targetDoc);
        }
    }

    /**
     * For protein text a trailing '*' is removed. For nucleotides the text is translated from the
     * codon_start offset, and if that ends in a stop, the last three bases are cut; this assumes
     * the text already ends in frame, as the C-region trim above ensures for non-pseudo records.
     */
    private String trimStopCodon(String targetName, SequenceAnnotation annotation, boolean translate) {
        if(translate) {
            if(targetName.endsWith("*")) {
                return targetName.substring(0, targetName.length() - 1);
            }
        }
        else {
            if(translate(targetName.substring(getCodonStartOffset(annotation))).endsWith("*")) {
                return targetName.substring(0, targetName.length() - 3);
            }
        }
        return targetName;
    }

    /**
     * Only allowed on template or linker finders, and records from another chain are ignored. With
     * fullName the gene name becomes "name [originalName]". Nucleotide documents are translated
     * from the frame of their first CDS when the database is protein. A placeholder annotation
     * spanning the document carries the name and Database Name into recordSequence.
     */
    public void addTemplateSequence(String targetName, BiologicsChain chain, SequenceDocument document, String originalName, boolean fullName) throws DocumentOperationException {
        if(!isTemplate && !isLinker) {
            throw new IllegalStateException();
        }
        if(getChain() != null && getChain() != chain) {
            return;
        }
        String geneName = document.getName();
        if(fullName) {
            geneName = appendGeneSuffix(geneName, originalName);
        }
        boolean translated = document instanceof AminoAcidSequenceDocument;
        if(translateDatabase && !translated) {
            int frame = getCodonOffset(document);
            document = translateDocument(document, frame);
            targetName = translate(targetName.substring(frame));
        }

        sequencesByName.computeIfAbsent(geneName, k -> new ArrayList<>()).add(targetName);

        SequenceAnnotation qualifier;
        if(isLinker) {
            qualifier = new SequenceAnnotation(geneName, region);
            qualifier.setQualifier("Database Name", originalName);
        }
        else {
            qualifier = new SequenceAnnotation(geneName, "Template Region");
            qualifier.setQualifier("Database Name", originalName);
            qualifier.setQualifier("Region", "Template Region");
        }
        qualifier.addInterval(new SequenceAnnotationInterval(1, document.getSequenceLength()));
        recordSequence(targetName, qualifier, geneName, geneName, false, false, chain, false, document);
    }

    /**
     * Uses only the first CDS. The frame is the offset inside the CDS plus its 0-based start,
     * modulo 3: a CDS starting at 5 with offset 1 gives (1 + 4) % 3 = 2. With no CDS, or an
     * undeterminable offset, the frame is 0.
     */
    private int getCodonOffset(SequenceDocument document) {
        List<SequenceAnnotation> cds = SequenceUtilities.getAnnotationsOfType(document, "CDS", false);
        int frame = 0;
        if(!cds.isEmpty()) {
            int offset = getFrameOffset(cds.get(0), document);
            if(offset >= 0) {
                frame = (offset + cds.get(0).getInterval().getMinimumIndex() - 1) % 3;
            }
            else {
                frame = 0;
            }
        }
        return frame;
    }

    /**
     * Extracts the whole document translated from the given frame, so that numbering annotations
     * follow the protein coordinates.
     */
    private SequenceDocument translateDocument(SequenceDocument targetDoc, int frameOffset) {
        return SequenceExtractionUtilities.extract(targetDoc, new SequenceExtractionUtilities.ExtractionOptions(1, targetDoc.getSequenceLength()).setTranslation(geneticCode, frameOffset, false, false));
    }

    /**
     * The codon frame offset based on the annotation's codon_start qualifier
     *
     * @param annotation An annotation from a V, D, J or C database, possibly with a "codon_start" qualifier
     * @return The frame offset to use when translating. It will be one less than codon_start.
     *         If codon_start is missing, 0 is returned
     */
    public static int getCodonStartOffset(SequenceAnnotation annotation) {
        // Any codon_start of zero or less counts as missing.
        int codonStart = annotation.getCodonStart();
        if(codonStart > 0) {
            return codonStart - 1;
        }
        return 0;
    }

    /**
     * Uses the finder's genetic code; the result is compared with "*" in trimStopCodon to detect a
     * stop.
     */
    private String translate(String untranslated) {
        return SequenceUtilities.asTranslation(untranslated, geneticCode, false).toString();
    }

    /**
     * Each distinct sequence text is stored once. A repeat merges its chain and gene name into the
     * existing record and must agree on the different-chain flag, otherwise a
     * DocumentOperationException is thrown. A new sequence gets the next index in all parallel
     * lists, an annotation built for linker, template or gene records, and one
     * numbering-annotation list per scheme.
     */
    private void recordSequence(String sourceSequence, SequenceAnnotation originalAnnotation, String geneName, String originalName, boolean truncated5p, boolean truncated3p, BiologicsChain chain, boolean differentChain, SequenceDocument sourceDocument) throws DocumentOperationException {
        String existingName = this.geneNameBySequence.get(sourceSequence);
        if(existingName != null) {
            int index = sequenceIndexMap.get(sourceSequence);
            SequenceAnnotation existingAnnotation = this.annotations.get(index);
            if(chain != null && !isLinkerRegion()) {
                addChain(existingAnnotation, chain);
            }
            if(!existingName.equals(geneName)) {
                appendDatabaseSuffix(existingAnnotation, geneName);
                // After a merge the lookup name becomes the incoming annotation's name, so a later
                // repeat compares against that instead of the first gene name.
                geneNameBySequence.put(sourceSequence, originalAnnotation.getName());
                Logs.infoButNotToStandardOut("Sequence occurs in database twice with different gene names '" + existingName + "' and '" + geneName + "' :" + sourceSequence);
            }
            if(this.differentChain.get(index) != differentChain) {
                throw new DocumentOperationException("Sequence occurs in database twice but as different chains '" + existingName + "' and '" + geneName + "' :" + sourceSequence);
            }
            return;
        }
        geneNameBySequence.put(sourceSequence, geneName);
        // The index is taken before the add, so it equals the sequence's position in sequences and
        // later in annotations.
        sequenceIndexMap.put(sourceSequence, sequences.size());
        sequences.add(sourceSequence);
        this.differentChain.add(differentChain);
        // The record interval always spans the whole stored text, 1..length, forward, with the
        // truncation flags worked out by the caller.
        SequenceAnnotationInterval interval = new SequenceAnnotationInterval(1, sourceSequence.length(), SequenceAnnotationInterval.Direction.leftToRight, truncated5p, truncated3p);
        SequenceAnnotation annotation;
        if(isLinker) {
            annotation = new SequenceAnnotation(originalAnnotation.getName(), region, interval);
        }
        else {
            if(isTemplate) {
                String originalDatabaseName = originalAnnotation.getQualifierValue("Database Name");
                annotation = new SequenceAnnotation(originalAnnotation.getName(), "Template Region", interval);
                if(!originalDatabaseName.isEmpty()) {
                    annotation.setQualifier("Database Name", originalDatabaseName);
                }
                annotation.setQualifier("Region", "Template Region");
                if(!proteinQuery) {
                    annotation.setQualifier("codon_start", (getCodonOffset(sourceDocument) + 1) + "");
                }
            }
            else {
                // Gene records drop their intervals and old gene qualifiers, take type "gene" with
                // this Region and gene name, and lose internal qualifiers. A sourceRegionType
                // starting "CH1+" is reduced to "CH1", and the name becomes the normalized gene
                // list.
                annotation = originalAnnotation.copyWithoutIntervals();
                annotation.addInterval(interval);
                annotation.setType("gene");
                annotation.setQualifier("Region", region);
                annotation.removeQualifier("gene");
                annotation.removeQualifier("Gene");
                annotation.setQualifier("gene", geneName);
                cleanQualifiers(annotation);
                String sourceType = annotation.getQualifierValue("sourceRegionType");
                if(sourceType.startsWith("CH1+")) {
                    annotation.setQualifier("sourceRegionType", "CH1");
                }
                annotation.setName(normalizeGeneNameList(geneName));
                String translation = annotation.getQualifierValue("translation");
                // The database translation is moved to Source-Translation, leaving the translation
                // qualifier empty.
                if(translation.length() > 0) {
                    // Keep the database translation under a different qualifier
                    annotation.setQualifier("translation", "");
                    annotation.setQualifier("Source-Translation", translation);
                }
            }
        }
        // Only set when empty. cleanQualifiers has already renamed any earlier Source-Sequence to
        // Original-Source-Sequence.
        if(annotation.getQualifierValue("Source-Sequence").isEmpty()) {
            annotation.setQualifier("Source-Sequence", originalName);
        }
        if(chain != null && !isLinker) {
            annotation.setQualifier("Chain", chain.toString());
        }
        annotations.add(annotation);

        Map<String, List<SequenceAnnotation>> numberingAnnotations = new HashMap<>();
        SequenceAnnotationInterval documentInterval = new SequenceAnnotationInterval(1, sourceDocument.getSequenceLength());
        for(SequenceAnnotation numAnnotation : sourceDocument.getSequenceAnnotations()) {
            // Only single-interval numbering annotations lying inside the document are kept, each
            // copied without chain qualifiers.
            if(numAnnotation.getNumberOfIntervals() == 1 && documentInterval.contains(numAnnotation.getInterval()) && isNumberingAnnotation(numAnnotation)) {
                numAnnotation = new SequenceAnnotation(numAnnotation);
                removeChainQualifiers(numAnnotation);
                if(proteinQuery && !translateDatabase) {
                    // Convert an amino acid position into the matching codon
                    int i2 = (numAnnotation.getInterval().getMinimumIndex() - 1) * 3 + 1;
                    numAnnotation.setIntervals(List.of(new SequenceAnnotationInterval(i2, i2 + 2, SequenceAnnotationInterval.Direction.none)));
                }
                numberingAnnotations.computeIfAbsent(numAnnotation.getType(), k -> new ArrayList<>()).add(numAnnotation);
            }
        }
        // Every scheme receives an entry for this index, even an empty one, so
        // annotationsByScheme.get(type).get(index) stays valid for every record.
        for(String type : AnnotationStyle.NUMBERING_SCHEMES) {
            List<SequenceAnnotation> list = numberingAnnotations.get(type);
            if(list == null) {
                list = Collections.emptyList();
            }
            list.sort(AnnotationFactory.positionOrder);
            this.annotationsByScheme.computeIfAbsent(type, key -> new ArrayList<>()).add(list);
        }
    }

    /**
     * Drops both the visible and the hidden chain qualifiers, so numbering annotations stored per
     * record carry no chain; styleHitAnnotations applies the finder's chain later.
     */
    private static void removeChainQualifiers(SequenceAnnotation numAnnotation) {
        List<SequenceAnnotationQualifier> newQualifiers = new ArrayList<>();
        for(SequenceAnnotationQualifier q : numAnnotation.getQualifiers()) {
            if(!q.getName().equals("Chain") && !q.getName().equals(".hidden_biologicsChain")) {
                newQualifiers.add(q);
            }
        }
        numAnnotation.setQualifiers(newQualifiers);
    }

    /**
     * Drops hidden qualifiers, the trim and truncation qualifiers this class adds to hits, and any
     * Original-* qualifier. It then renames Source-* to Original-*, so the Source-* values added
     * later by addSourceQualifiers and recordSequence do not collide with database values.
     */
    private static void cleanQualifiers(SequenceAnnotation annotation) {
        List<SequenceAnnotationQualifier> qualifiers = new ArrayList<>();
        for(SequenceAnnotationQualifier q : annotation.getQualifiers()) {
            if (!q.getName().startsWith(".hidden_") && !q.getName().equals("leadingTrim") && !q.getName().equals("trailingTrim") && !q.getName().equals("leadingTruncation") && !q.getName().startsWith("Original-")) {
                if (q.getName().startsWith("Source-")) {
                    q = new SequenceAnnotationQualifier("Original-" + q.getName(), q.getValue());
                }
                qualifiers.add(q);
            }
        }
        annotation.setQualifiers(qualifiers);
    }


    /**
     * Despite its parameter name, the first argument is the enclosing annotation interval. A piece
     * whose length is a multiple of 3 is fine. Otherwise it is acceptable only if it is truncated
     * at an edge that coincides with the enclosing edge; an untruncated 10-base piece counts as
     * broken.
     */
    private static boolean isFrameBroken(SequenceAnnotationInterval fr1Interval, SequenceAnnotationInterval interval) {
        if(interval.getLength() % 3 == 0) {
            return false;
        }
        if(interval.isTruncatedAtMinimumIndex() && interval.getMinimumIndex() == fr1Interval.getMinimumIndex()) {
            return false;
        }
        if(interval.isTruncatedAtMaximumIndex() && interval.getMaximumIndex() == fr1Interval.getMaximumIndex()) {
            return false;
        }
        return true;
    }

    /**
     * Gets the frame offset of the given {@link SequenceAnnotation} within the document, or -1 if it can't be determined
     */
    private int getFrameOffset(SequenceAnnotation annotation, SequenceDocument document) {
        // Every single-interval FR or CDR annotation is checked in document order. One lying
        // inside with a broken frame gives -1. An untruncated start gives (frStart - annStart) % 3
        // and an untruncated end gives (frEnd + 1 - annStart) % 3, each overwriting earlier
        // values, so the last qualifying edge wins. With the annotation at 1 and FR1 at 4..78,
        // both edges give 0.
        List<SequenceAnnotationInterval> intervals = truncateIntervals(annotation, document.getSequenceLength());
        if(intervals.size() != 1 || intervals.get(0).getDirection().isDirectedLeft()) {
            // Reverse direction and multiple intervals are not supported
            return -1;
        }
        SequenceAnnotationInterval annotationInterval = intervals.get(0);
        List<SequenceAnnotation> cdrFrames = getFrameAnnotations(document);
        int offset = -1;
        for(SequenceAnnotation fr : cdrFrames) {
            SequenceAnnotationInterval frInterval = fr.getInterval();
            // Treating it as truncated keeps its end from counting as a frame edge or making the
            // frame look broken.
            if("CDR3".equals(fr.getName()) && frInterval.getMaximumIndex() == document.getSequenceLength() && !frInterval.isTruncatedAtMaximumIndex()) {
                // Treat a CDR3 that ends at the end of the document as truncated there
                frInterval = new SequenceAnnotationInterval(frInterval.getMinimumIndex(), frInterval.getMaximumIndex(), frInterval.getDirection(), frInterval.isTruncatedAtMinimumIndex(), true);
            }
            if(annotationInterval.contains(frInterval) && isFrameBroken(annotationInterval, frInterval)) {
                return -1;
            }
            if(annotationInterval.contains(frInterval.getMinimumIndex()) && !frInterval.isTruncatedAtMinimumIndex()) {
                offset = (frInterval.getMinimumIndex() - annotationInterval.getMinimumIndex()) % 3;
            }
            if(annotationInterval.contains(frInterval.getMaximumIndex()) && !frInterval.isTruncatedAtMaximumIndex()) {
                offset = (frInterval.getMaximumIndex() + 1 - annotationInterval.getMinimumIndex()) % 3;
            }
        }

        return offset;
    }

    private static List<SequenceAnnotation> getFrameAnnotations(SequenceDocument document) {
        // Multi-interval FR/CDR annotations are ignored, because their frame edges are ambiguous.
        return document.getSequenceAnnotations().stream().filter(a -> a.getNumberOfIntervals() == 1 && (a.getType().equals("FR") || a.getType().equals("CDR"))).collect(Collectors.toList());
    }


    public static boolean isNumberingAnnotation(SequenceAnnotation annotation) {
        // Requires both a known scheme type and a single interval.
        return AnnotationStyle.NUMBERING_SCHEMES.contains(annotation.getType()) && annotation.getNumberOfIntervals() == 1;
    }

    /**
     * Splits the Chain qualifier on ';'. Each part must be an enum constant name, since valueOf
     * throws IllegalArgumentException otherwise.
     */
    public static List<BiologicsChain> getChains(SequenceAnnotation annotation) {
        String chainString = annotation.getQualifierValue("Chain");
        return SEMICOLON_SPLITTER.splitToList(chainString).stream().map(BiologicsChain::valueOf).collect(Collectors.toList());
    }

    /**
     * Adds the chain to the record's set without duplicates and writes it back sorted by enum
     * declaration order, so the text does not depend on the order records arrived in.
     */
    private void addChain(SequenceAnnotation existingAnnotation, BiologicsChain chain) {
        Set<BiologicsChain> chains = new LinkedHashSet<>(getChains(existingAnnotation));
        chains.add(chain);
        List<BiologicsChain> sorted = new ArrayList<>(chains);
        sorted.sort(Comparator.comparingInt(Enum::ordinal));
        existingAnnotation.setQualifier("Chain", StringUtilities.join(GENE_SEPARATOR, sorted.stream().map(BiologicsChain::toString).collect(Collectors.toList())));
    }


    public static final Splitter SEMICOLON_SPLITTER = Splitter.on(GENE_SEPARATOR);
    private static final String OPEN_BRACKET = " [";
    private static final String CLOSE_BRACKET = "]";
    public static final String DATABASE_NAME = "Database Name";


    /**
     * The name is merged with normalization (allele asterisks stripped) except for linker and
     * template records. IMGT_gene and gene are merged unnormalized, and only if they already have
     * a value.
     */
    private void appendDatabaseSuffix(SequenceAnnotation existingAnnotation, String geneName) {
        boolean simplify = !isLinkerRegion() && !existingAnnotation.getType().equals("Template Region");
        existingAnnotation.setName(mergeGeneNames(existingAnnotation.getName(), geneName, simplify));
        if(existingAnnotation.getQualifierValue("IMGT_gene").length() > 0) {
            existingAnnotation.setQualifier("IMGT_gene", mergeGeneNames(existingAnnotation.getQualifierValue("IMGT_gene"), geneName, false));
        }
        if(existingAnnotation.getQualifierValue("gene").length() > 0) {
            existingAnnotation.setQualifier("gene", mergeGeneNames(existingAnnotation.getQualifierValue("gene"), geneName, false));
        }
    }

    /**
     * Combines two ';' lists without duplicates and sorts them alphabetically: "B;A" plus "A;C"
     * gives "A;B;C". With simplify only the incoming names are normalized, not the existing ones.
     */
    private static String mergeGeneNames(String geneNameList, String newName, boolean simplify) {
        Set<String> geneNames = new LinkedHashSet<>(SEMICOLON_SPLITTER.splitToList(geneNameList));
        for(String name : SEMICOLON_SPLITTER.splitToList(newName)) {
            if(simplify) {
                name = normalizeGeneNameList(name);
            }
            geneNames.add(name);
        }
        List<String> concat = new ArrayList<>(geneNames);
        Collections.sort(concat);
        newName = StringUtilities.join(GENE_SEPARATOR, concat);
        return newName;
    }

    /**
     * The program is chosen by protein versus nucleotide and built with the word length. Every
     * recorded sequence is passed in list order, so hit indices match the parallel lists, and then
     * a is called with the progress listener. Sequences recorded afterwards are not included.
     */
    public void runBlast(ProgressListener progress) throws DocumentOperationException {
        com.nordedex.blast.E program = proteinQuery ? com.nordedex.blast.E.b(wordLength) : com.nordedex.blast.E.a(wordLength);
        blast = new GeneiousBlast(program, scores, sequences.size());
        for(String s : sequences) {
            blast.b(s);
        }
        blast.a(progress);
    }

    public boolean isTemplateRegion() {
        return isTemplate;
    }

    public boolean isLinkerRegion() {
        return isLinker;
    }

    /**
     * Region names are compared exactly and case-sensitively.
     */
    public boolean isVRegion() {
        return region.equals("V-REGION");
    }
    public boolean isDRegion() {
        return region.equals("D-REGION");
    }
    public boolean isCRegion() {
        return region.equals("C-REGION");
    }
    public boolean isJRegion() {
        return region.equals("J-REGION");
    }

    /**
     * Finds the best matching genes of this region for the given query sequence.
     */
    public List<SequenceAnnotation> findAnnotations(AnnotatorSettings settings, String fullQuerySequence, List<SequenceAnnotation> numberingAnnotations, AnnotationLayout layout, SequenceAnnotationInterval sequenceSearchInterval, SequenceAnnotationInterval primaryRestrictionInterval, AnnotationStyle annotationStyle, n options) throws DocumentOperationException {
        // Paired data needs a protein finder, checked up front. The total time, including any
        // trimmed rerun, is added only when logging is on.
        if(settings.hasPairs && !proteinQuery) {
            throw new IllegalStateException("Database should be automatically translated to protein for protein query sequences");
        }

        List<SequenceAnnotation> result;
        long t1 = logTiming ? SystemUtilities.milliTime() : 0;
        result = findAnnotationsInRange(fullQuerySequence, numberingAnnotations, layout, sequenceSearchInterval, null, primaryRestrictionInterval, annotationStyle, settings, options);

        if(logTiming) {
            long t2 = SystemUtilities.milliTime() - t1;
            totalTimeMs.addAndGet(t2);
        }
        return result;
    }

    private GeneiousBlast.b buildBlastOptions(AnnotatorSettings settings) {
        // The options depend only on the region, protein mode and allowIndels, and are rebuilt on
        // each call. Of the settings, only useTrimming and hasPairs are read here.
        GeneiousBlast.b options = new GeneiousBlast.b();

        // Allowing indels raises the gap open from 10 to 75 and lowers the extension from 6 to 1.
        // Protein mode triples the extension, so 1 becomes 3 and 6 becomes 18.
        int gapOpenCost = allowIndels > 0 ? 75 : 10;
        int gapExtendCost = allowIndels > 0 ? 1 : 6;
        if(proteinQuery) {
            gapExtendCost *= 3;
        }
        if(isVRegion() || isTemplateRegion() || isLinkerRegion()) {
            options.i(true);
            options.e(gapOpenCost);
            options.c(true);
            options.i(13);
            options.j(gapExtendCost);
        }
        if(isJRegion()) {
            options.i(true);
            options.e(gapOpenCost);
            options.i(11);
            options.j(gapExtendCost);
        }
        if(isCRegion()) {
            options.a(true, false);
            options.e(gapOpenCost);
            options.i(11);
            options.j(gapExtendCost);
        }
        if(isVRegion() || isJRegion() || isCRegion() || isTemplateRegion() || isLinkerRegion()) {
            // Passes 2 in protein mode and 6 for nucleotides, keeping the same value in codon
            // terms.
            int merge = proteinQuery ? 2 : 6;
            options.d(merge);
        }

        options.a(scores);

        if(isDRegion()) {
            options.f(0);
        }
        else {
            // In protein mode nucleotide lengths are divided by 3: f gets 1 instead of 3, and for
            // V with allowIndels 3 g gets 27 / 3 = 9. D regions get f(0) and no g call.
            int m = proteinQuery ? 3 : 1;
            options.f(3/m);
            if((isVRegion() || isCRegion() || isTemplateRegion())) {
                options.g((24 + allowIndels) / m);
            }
            else {
                int trim = 6 + allowIndels;
                options.g(trim / m);
            }
        }
        options.h(maxDiagonal);
        if(!settings.useTrimming || settings.hasPairs) {
            options.a(true);
        }

        // The value passed to b is 0 for D, 0.4 for J and 0.25 otherwise.
        options.b(isDRegion() ? 0.0 : isJRegion() ? 0.4 : 0.25);

        return options;
    }

    private List<SequenceAnnotation> findAnnotationsInRange(String fullQuerySequence, List<SequenceAnnotation> internalNumberingAnnotations, AnnotationLayout layout, SequenceAnnotationInterval queryInterval, Interval hitsInInterval, SequenceAnnotationInterval jStart, AnnotationStyle annotationStyle, AnnotatorSettings settings, n options) throws DocumentOperationException {
        // Uppercased so it compares with the uppercased database text; the unrestricted copy is
        // kept for the trimmed rerun.
        fullQuerySequence = fullQuerySequence.toUpperCase();
        SequenceAnnotationInterval cdr3 = layout != null ? layout.getCdr3() : null;
        SequenceAnnotationInterval fr1 = layout != null ? layout.getFr1() : null;
        String unrestrictedQuerySequence = fullQuerySequence;

        SequenceAnnotation queryLeftEdge = null;
        SequenceAnnotation queryRightEdge = null;
        SequenceAnnotation jAnnotation = null;
        // When several numbering annotations share a region name, the last one in the list wins.
        for(SequenceAnnotation a : internalNumberingAnnotations) {
            if(leftRegion != null && a.getQualifierValue("Region").equals(leftRegion)) {
                queryLeftEdge = a;
            }
            if(rightRegion != null && a.getQualifierValue("Region").equals(rightRegion)) {
                queryRightEdge = a;
            }
            if(a.getQualifierValue("Region").equals("J-REGION")) {
                jAnnotation = a;
            }
        }
        if(leftRegion != null && queryLeftEdge == null) {
            return Collections.emptyList();
        }
        if(rightRegion != null && queryRightEdge == null) {
            return Collections.emptyList();
        }

        GeneiousBlast.b blastOptions = buildBlastOptions(settings);

        int queryStart = 0;
        int queryEnd = fullQuerySequence.length();
        if(cdr3 != null && cdr3.getDirection().isDirectedLeft()) {
            throw new IllegalStateException();
        }
        // The left edge's 1-based end minus 1 is its last base as a 0-based index, and
        // trailingTrim (written by the V finder) moves the start further left: end 120 with
        // trailingTrim 4 gives queryStart 115, floored at 0.
        if(queryLeftEdge != null) {
            int resultTrim = 0;
            String trailingTrim = queryLeftEdge.getQualifierValue("trailingTrim");
            if(trailingTrim.length() > 0) {
                resultTrim = Integer.parseInt(trailingTrim);
            }
            queryStart = Math.max(0, queryLeftEdge.getInterval().getMaximumIndex() - 1 - resultTrim);
        }
        // The right edge's 1-based start minus 1 is used as an exclusive end and extended by its
        // leadingTrim: start 200 with leadingTrim 3 gives queryEnd 202, capped at the sequence
        // length.
        if(queryRightEdge != null) {
            String leadingTrim = queryRightEdge.getQualifierValue("leadingTrim");
            int resultTrim = 0;
            if(leadingTrim.length() > 0) {
                resultTrim = Integer.parseInt(leadingTrim);
            }
            queryEnd = Math.min(fullQuerySequence.length(), queryRightEdge.getInterval().getMinimumIndex() - 1 + resultTrim);
        }
        // V and J overwrite the edge-based limits from CDR3: V ends at the CDR3's 1-based end
        // (inclusive), and J starts at its 1-based start used as a 0-based index. D is intersected
        // with the CDR3. C starts after the latest of the CDR3, FR4 and J ends. Template and
        // linker keep the edge limits, and any other region throws.
        if(isVRegion()) {
            queryEnd = cdr3.getMaximumIndex();
        }
        else if(isJRegion()) {
            queryStart = cdr3.getMinimumIndex();
        }
        else if(isDRegion()) {
            queryStart = Math.max(queryStart, cdr3.getMinimumIndex());
            queryEnd = Math.min(queryEnd, cdr3.getMaximumIndex());
        }
        else if(isCRegion()) {
            queryStart = Math.max(queryStart, cdr3.getMaximumIndex());
            if(layout.getFr4() != null) {
                queryStart = Math.max(queryStart, layout.getFr4().getMaximumIndex());
            }
            if(jAnnotation != null) {
                queryStart = Math.max(queryStart, jAnnotation.getInterval().getMaximumIndex() - 1);
            }
        }
        else if(!isTemplateRegion() && !isLinkerRegion()){
            throw new IllegalStateException();
        }

        // An interval starting before the CDR3 pushes the window start past it; otherwise it pulls
        // the window end before it.
        if(queryInterval != null) {
            if(queryInterval.getMinimumIndex() < cdr3.getMinimumIndex()) {
                queryStart = Math.max(queryStart, queryInterval.getMaximumIndex());
            }
            else {
                queryEnd = Math.min(queryEnd, queryInterval.getMinimumIndex() - 1);
            }
        }
        // Set only on the trimmed rerun; the window is intersected with [min, maxExclusive).
        if(hitsInInterval != null) {
            queryStart = Math.max(queryStart, hitsInInterval.getMin());
            queryEnd = Math.min(queryEnd, hitsInInterval.getMaxExclusive());
        }
        if(jStart != null) {
            if(isJRegion()) {
                queryStart = Math.max(queryStart, jStart.getMaximumIndex());
            }
            else {
                queryEnd = Math.min(queryEnd, jStart.getMinimumIndex() - 1);
            }
        }
        // A window shorter than one word cannot produce a hit, so the search is skipped.
        if(queryEnd < queryStart + wordLength) {
            return Collections.emptyList();
        }

        if(queryStart < 0 || queryEnd < 0 || queryStart > fullQuerySequence.length() || queryEnd > fullQuerySequence.length()) {
            throw new IllegalStateException();
        }

        // Shifts the layout intervals into window coordinates, where window position 0 is
        // queryStart.
        SequenceAnnotationInterval fr1Offset = fr1 != null ? fr1.offsetBy(-queryStart) : null;
        SequenceAnnotationInterval cdr3Offset = cdr3 != null ? cdr3.offsetBy(-queryStart) : null;
        String fullMiddleOfSequence = fullQuerySequence.substring(queryStart, queryEnd);

        List<GeneiousBlast.c> blastHits;

        long t3 = logTiming ? SystemUtilities.milliTime() : 0;
        // True when the query is protein but the database kept nucleotides; that case uses the
        // search call that takes the genetic code, and builds subject text per hit.
        boolean sequencesAreTranslated = !translateDatabase && proteinQuery;
        com.nordedex.utilities.ah legend = com.nordedex.utilities.ah.a(settings.geneticCode);
        if(!sequencesAreTranslated) {
            blastHits = blast.b(fullMiddleOfSequence, blastOptions);
        }
        else {
            blastHits = blast.a(fullMiddleOfSequence, blastOptions, settings.geneticCode, ProgressListener.EMPTY);
        }

        if(isLinkerRegion()) {
            blastHits = filterByScore(blastHits, settings);
        }

        if(logTiming) {
            long time = SystemUtilities.milliTime() - t3;
            blastTimeMs.addAndGet(time);
        }


        if(blastHits.isEmpty()) {
            return Collections.emptyList();
        }

        // When blastOptions.a() is false, the first hit's j flag picks one strand. Only hits with
        // j set are kept, with the flag cleared, and the window is reverse complemented; otherwise
        // hits with j set are dropped.
        if(!blastOptions.a()) {
            if(blastHits.get(0).j) {
                blastHits = takeReverseStrandHits(blastHits);
                fullMiddleOfSequence = SequenceUtilities.reverseComplement(fullMiddleOfSequence).toString();
                options.a(true);
            }
            else {
                blastHits = dropReverseStrandHits(blastHits);
            }
        }


        List<AlignmentCandidate> resultsTmp = new ArrayList<AlignmentCandidate>();


        for(GeneiousBlast.c blastHit : blastHits) {
            boolean chainsDontMatch = differentChain.get(blastHit.a);
            // Hits on a J record from another chain are skipped once blastHit.f exceeds the CDR3
            // length by more than 50.
            if(chainsDontMatch && isJRegion() && blastHit.f > cdr3Offset.getLength() + 50) {
                continue;
            }
            if(isCRegion()) {
                // A C hit is rejected when its h value is within threshold2 but g or f exceeds
                // threshold1. With a translated database the thresholds are 5 and 8, otherwise 15
                // and 24.
                int threshold1 = translateDatabase ? 5 : 15;
                boolean goodness1 = blastHit.g <= threshold1 && blastHit.f <= threshold1;
                int threshold2 = translateDatabase ? 8 : 6*4;
                boolean goodness2 = blastHit.h <= threshold2;
                if(goodness2 && !goodness1) {
                    continue;
                }
            }
            CharSequence subjectSequence = null;
            if(sequencesAreTranslated) {
                subjectSequence = buildHitSequence(fullMiddleOfSequence, legend, blastHit);
            }
            resultsTmp.add(new AlignmentCandidate(blastHit, blast, fullMiddleOfSequence, subjectSequence, chainsDontMatch));
        }

        if(resultsTmp.isEmpty()) {
            return Collections.emptyList();
        }

        // results stays index-aligned with resultsTmp, so entry j in one matches entry j in the
        // other. Each copy gets fresh alignment caches, and D and translated-subject hits skip the
        // extra a call on the hit.
        List<AlignmentCandidate> results = new ArrayList<>();
        for(AlignmentCandidate m : resultsTmp) {
            m = new AlignmentCandidate(m);

            if(!isDRegion() && !sequencesAreTranslated) {
                m.hit.a(blastOptions, scores, blast.c(m.hit.a), blast.a(fullMiddleOfSequence), false);
            }
            results.add(m);
        }

        // The first hit is the starting candidate, and its trims are computed before any
        // comparison.
        AlignmentCandidate primary = resultsTmp.get(0);
        AlignmentCandidate alignment = results.get(0);

        int start = queryStart;
        SequenceAnnotation hitAnnotation = buildHitAnnotation(start, primary.hit);
        List<AlignmentCandidate> topHits = new ArrayList<AlignmentCandidate>();
        topHits.add(primary);

        int leadingTrim = computeOffsetWithInterval(fullMiddleOfSequence, cdr3Offset, fr1Offset, primary, alignment);
        int trailingTrim = computeMinOffset(fullMiddleOfSequence, cdr3Offset, primary, alignment);

        if(resultsTmp.size() > 1) {
            // Only the first hit per record index is compared; later hits on the same record are
            // skipped.
            boolean[] usedSequences = new boolean[blast.f()];
            usedSequences[primary.hit.a] = true;
            for(int j = 1; j< resultsTmp.size(); j++) {
                AlignmentCandidate potentialBestHit = resultsTmp.get(j);
                if(usedSequences[potentialBestHit.hit.a]) {
                    continue;
                }
                usedSequences[potentialBestHit.hit.a] = true;
                AlignmentCandidate potentialBestHitTranslated = results.get(j);

                // Figure out which subtype is a better hit
                boolean better;
                boolean equal = false;

                if(isDRegion()) {
                    // For D regions prefer the hit with more query sequence on both sides
                    better = false;
                    // D hits that differ in c, f or f() are ranked by getClippedLength; identical
                    // values count as a tie.
                    if(potentialBestHit.hit.c != primary.hit.c || potentialBestHit.hit.f != primary.hit.f || potentialBestHit.hit.f() != primary.hit.f()) {
                        better = potentialBestHit.getClippedLength() > primary.getClippedLength();
                    }
                    else {
                        equal = true;
                    }
                }
                else {
                    // Compare the two hits over a shared range, merging their subject sequences where possible
                    AlignmentCandidate potentialBestHitMerge = mergeHits(potentialBestHit, primary);
                    AlignmentCandidate primaryMerge = mergeHits(primary, potentialBestHit);
                    AlignmentCandidate potentialBestHitTranslatedMerge = mergeHits(potentialBestHitTranslated, alignment);
                    AlignmentCandidate primaryTranslatedMerge = mergeHits(alignment, potentialBestHitTranslated);
                    int frameShift0 = computeOffsetWithInterval(fullMiddleOfSequence, cdr3Offset, fr1Offset, potentialBestHitMerge, potentialBestHitTranslatedMerge);
                    int frameShift1 = computeOffsetWithInterval(fullMiddleOfSequence, cdr3Offset, fr1Offset, primaryMerge, primaryTranslatedMerge);
                    int trim0 = computeMinOffset(fullMiddleOfSequence, cdr3Offset, primary, potentialBestHitTranslatedMerge);
                    int trim1 = computeMinOffset(fullMiddleOfSequence, cdr3Offset, potentialBestHit, primaryTranslatedMerge);
                    int minStart = maxOfThree(primaryMerge.hit.f, potentialBestHitMerge.hit.f, Math.min(potentialBestHitMerge.hit.f + frameShift0, primaryMerge.hit.f + frameShift1));
                    int maxEnd = minOfThree(primaryMerge.hit.f + primaryMerge.hit.f(), potentialBestHitMerge.hit.f + potentialBestHitMerge.hit.f(), Math.max(primaryMerge.hit.f + primaryMerge.hit.f() - trim1, potentialBestHitMerge.hit.f + potentialBestHitMerge.hit.f() - trim0));

                    // The midpoint of the shared window minus one, used as the limit in converge:
                    // minStart 10 and maxEnd 50 give 29.
                    int minStartEstimate = (minStart + maxEnd) / 2 - 1;
                    minStart = converge(minStart, potentialBestHitMerge, primaryMerge, minStartEstimate);

                    // A V hit gets a reduced-weight ramp over its last 2 positions, and a J hit
                    // over its first 2 (see scoreAlignment).
                    int nonTrimmedRegion = isVRegion() ? 2 : 0;
                    int nonTrimmedRegion2 = isJRegion() ? 2 : 0;

                    double p0 = Math.max(scoreAlignment(potentialBestHitMerge, minStart, maxEnd, true, nonTrimmedRegion2, nonTrimmedRegion, true, translateDatabase),
                            scoreAlignment(potentialBestHitTranslatedMerge, minStart, maxEnd, true, nonTrimmedRegion2, nonTrimmedRegion, true, translateDatabase));

                    double p1 = Math.max(scoreAlignment(primaryMerge, minStart, maxEnd, true, nonTrimmedRegion2, nonTrimmedRegion, true, translateDatabase),
                            scoreAlignment(primaryTranslatedMerge, minStart, maxEnd, true, nonTrimmedRegion2, nonTrimmedRegion, true, translateDatabase));

                    better = p1 > p0;
                    equal = p0 == p1;
                }

                // The winner replaces the annotation, the tie list and both trims.
                if(better) {
                    primary = potentialBestHit;
                    alignment = potentialBestHitTranslated;
                    hitAnnotation = buildHitAnnotation(start, primary.hit);
                    topHits.clear();
                    topHits.add(primary);
                    leadingTrim = computeOffsetWithInterval(fullMiddleOfSequence, cdr3Offset, fr1Offset, primary, alignment);
                    trailingTrim = computeMinOffset(fullMiddleOfSequence, cdr3Offset, primary, alignment);
                }
                else if(equal){
                    // On a tie the gene names are merged, the interval becomes the union of both
                    // spans, and each trim is the smaller of the two measured from the union edge.
                    // Intervals 10..50 with leading trim 3 and 8..50 with trim 1 give min 8 and
                    // leadingTrim min(2 + 3, 0 + 1) = 1.
                    topHits.add(potentialBestHit);
                    SequenceAnnotation hitAnnotation2 = buildHitAnnotation(start, potentialBestHit.hit);
                    String geneName = !isLinkerRegion() && !hitAnnotation.getType().equalsIgnoreCase("Template Region") ? hitAnnotation2.getQualifierValue("gene") : hitAnnotation2.getName();
                    appendDatabaseSuffix(hitAnnotation, geneName);
                    SequenceAnnotationInterval i1 = hitAnnotation.getInterval();
                    SequenceAnnotationInterval i2 = hitAnnotation2.getInterval();
                    int min = Math.min(i1.getMinimumIndex(), i2.getMinimumIndex());
                    int max = Math.max(i1.getMaximumIndex(), i2.getMaximumIndex());
                    hitAnnotation.setIntervals(Collections.singletonList(new SequenceAnnotationInterval(min, max, i1.getDirection(), i1.isTruncatedAtMinimumIndex() || i2.isTruncatedAtMinimumIndex(), i1.isTruncatedAtMaximumIndex() || i2.isTruncatedAtMaximumIndex())));
                    int leadingTrim2 = computeOffsetWithInterval(fullMiddleOfSequence, cdr3Offset, fr1Offset, potentialBestHit, potentialBestHitTranslated);
                    leadingTrim = Math.min(i1.getMinimumIndex() - min + leadingTrim, i2.getMinimumIndex() - min + leadingTrim2);
                    int trailingTrim2 = computeMinOffset(fullMiddleOfSequence, cdr3Offset, potentialBestHit, potentialBestHitTranslated);
                    trailingTrim = Math.min(max - i1.getMaximumIndex() + trailingTrim, max - i2.getMaximumIndex() + trailingTrim2);
                }
            }
        }


        List<SequenceAnnotation> styleResults = Collections.emptyList();
        // Numbering annotations are projected only when trimming is off and the region is not a
        // linker; pickBestHit prefers a hit inside the layout range.
        if(!settings.useTrimming && !isLinkerRegion()) {
            AlignmentCandidate bestHit = pickBestHit(layout, start, topHits);
            if(bestHit == null) {
                bestHit = pickBestHit(layout, start, resultsTmp);
            }
            styleResults = styleHitAnnotations(start, bestHit.hit, annotationStyle, cdr3, blast.f(bestHit.hit.a), fullMiddleOfSequence, chain, sequencesAreTranslated, legend);
        }

        // These are the trim qualifiers that later finders read through leftRegion/rightRegion
        // when placing their windows.
        if(isJRegion() || isCRegion()) {
            hitAnnotation.addQualifier("leadingTrim", leadingTrim + "");
        }
        if(isVRegion()) {
            hitAnnotation.addQualifier("trailingTrim", trailingTrim + "");
        }

        // A nucleotide D record is stored as reverse complement, sequence, reverse complement, so
        // its text is three times the gene length; the multiplier 3 scales coverage back.
        addSourceQualifiers(primary, hitAnnotation, !proteinQuery && isDRegion() ? 3 : 1, translateDatabase);

        // Each top hit's aligned text is padded with dashes from the smallest start, so all line
        // up: starts 5 and 8 give the second hit 3 dashes.
        int startPos = topHits.get(0).hit.f;
        for(AlignmentCandidate m : topHits) {
            startPos = Math.min(startPos, m.hit.f);
        }

        // Trimming is worked out only on the first pass (no hitsInInterval), so the rerun cannot
        // recurse again.
        boolean calcTrimming = hitsInInterval == null && (isVRegion() || isJRegion() || isTemplateRegion()) && !settings.useTrimming;
        int end = fullMiddleOfSequence.length();
        int start2 = 0;
        for(AlignmentCandidate m : topHits) {
            String gap = CharSequenceUtilities.repeatedCharSequence("-", m.hit.f - startPos).toString();
            List<CharSequence> alignedSequences;
            if(sequencesAreTranslated) {
                alignedSequences = m.hit.a(false, fullMiddleOfSequence, m.blast.f(m.hit.a), true, true, legend);
            }
            else {
                alignedSequences = m.hit.a(false, fullMiddleOfSequence, m.getSubjectSequence(), true, true);
            }
            SequenceAnnotation a = annotations.get(m.hit.a);
            String geneName = isTemplate ? a.getName() :  a.getQualifierValue("gene");
            if(calcTrimming) {
                // The variable end keeps the smallest trimmed start and start2 the largest trimmed
                // end of all top hits, bounding the rerun window.
                Interval interval = computeTrimmedInterval(alignedSequences.get(0), alignedSequences.get(1), m.hit, translateDatabase);
                end = Math.min(end, interval.getMin());
                start2 = Math.max(start2, interval.getMaxExclusive());
            }

            // Each top hit stores two aligned texts under hidden names built per gene: get(1)
            // under the name with false, get(0) under the name with true.
            hitAnnotation.addQualifier(HiddenQualifiers.buildHiddenQualifierName(translateDatabase, geneName, false), gap + alignedSequences.get(1).toString());
            hitAnnotation.addQualifier(HiddenQualifiers.buildHiddenQualifierName(translateDatabase, geneName, true), gap + alignedSequences.get(0).toString());
            // Each database translation qualifier is kept only if all top hits' records share its
            // value.
            removeDifferingQualifier(hitAnnotation, a, "Database CH1 Translation");
            removeDifferingQualifier(hitAnnotation, a, "Database Full Translation");
            removeDifferingQualifier(hitAnnotation, a, "Database Full Translation Source");
        }

        if(calcTrimming) {
            // Unless truncateV is set, V keeps its left side and extends the window to at least
            // the CDR3 start, J keeps its right side and stops at the CDR3 end, and templates are
            // bounded by untruncated FR1 and FR4.
            if(!truncateV) {
                if(isVRegion()) {
                    end = 0;
                    int min = cdr3.getMinimumIndex()-1;
                    if(start + start2 < min) {
                        start2 = min - start;
                    }
                }
                if(isJRegion()) {
                    start2 = fullMiddleOfSequence.length();
                    int max = cdr3.getMaximumIndex();
                    if(start + end > max) {
                        end = max - start;
                    }
                }
                if(isTemplateRegion()) {
                    if(layout.getFr1() != null && !layout.getFr1().isTruncatedAtMinimumIndex()) {
                        int max = layout.getFr1().getMinimumIndex() - 1;
                        if(end > max) {
                            end = max;
                        }
                    }
                    if(layout.getFr4() != null && !layout.getFr4().isTruncatedAtMaximumIndex()) {
                        int min = layout.getFr4().getMaximumIndex()-1;
                        min++;
                        if(start2 < min) {
                            start2 = min;
                        }
                    }
                }
            }
            // The rerun happens only when the window actually shrinks. It passes no style, so it
            // returns at most the hit annotation, and more than one result is treated as an error.
            if(end > 0 || start2 < fullMiddleOfSequence.length()) {
                List<SequenceAnnotation> trimmed = findAnnotationsInRange(unrestrictedQuerySequence, internalNumberingAnnotations, layout, queryInterval, new Interval(start + end, start + start2), jStart, null, settings, options);
                if(!trimmed.isEmpty()) {
                    if(trimmed.size() != 1) {
                        throw new IllegalStateException();
                    }
                    hitAnnotation = trimmed.get(0);
                }
            }
        }

        List<SequenceAnnotation> result = new ArrayList<SequenceAnnotation>();
        // The database suffixes are stripped from the gene qualifier only after all merging is
        // done.
        normalizeGeneNames(hitAnnotation);
        result.add(hitAnnotation);
        if(annotationStyle != null) {
            result.addAll(styleResults);
        }
        return result;
    }

    private void removeDifferingQualifier(SequenceAnnotation a, SequenceAnnotation b, String qualifierName) {
        // A qualifier missing on both annotations reads as equal and is kept.
        if(!a.getQualifierValue(qualifierName).equals(b.getQualifierValue(qualifierName))) {
            a.removeQualifier(qualifierName);
        }
    }

    /**
     * Keeps only hits whose hit.g() equals the record length from d (tripled for protein without
     * pairs), and among those only the ones whose c equals the highest c. Ties are all kept, and a
     * hit.g() above the length throws.
     */
    private List<GeneiousBlast.c> filterByScore(List<GeneiousBlast.c> blastHits, AnnotatorSettings settings) {
        if(blastHits.isEmpty()) {
            return blastHits;
        }
        double maxScore = 0;
        List<GeneiousBlast.c> filtered = new ArrayList<>();
        for(GeneiousBlast.c hit : blastHits) {
            int length = blast.d(hit.a);
            if(proteinQuery && !settings.hasPairs) {
                length *= 3;
            }
            int mismatchCount = length - hit.g();
            if(mismatchCount < 0) {
                throw new IllegalStateException();
            }
            if(mismatchCount > 0) {
                continue;
            }
            filtered.add(hit);
            if(hit.c >= maxScore) {
                maxScore = hit.c;
            }
        }

        double finalMaxScore = maxScore;
        return filtered.stream().filter(p -> p.c >= finalMaxScore).collect(Collectors.toList());
    }

    /**
     * Strips the first matching " [database]" suffix from each ';'-separated gene: "A*01 [DB1];B
     * [DB2]" becomes "A*01;B" when both names are in databases.
     */
    private void normalizeGeneNames(SequenceAnnotation finalAnnotation) {
        String gene = finalAnnotation.getQualifierValue("gene");
        if(gene.isEmpty()) {
            return;
        }
        gene = StringUtilities.join(GENE_SEPARATOR, SEMICOLON_SPLITTER.splitToList(gene).stream().map(this::stripDatabaseSuffix).collect(Collectors.toList()));
        finalAnnotation.setQualifier("gene", gene);
    }

    private String stripDatabaseSuffix(String geneName) {
        // Databases are checked in set iteration order, and the name is cut at the first bracket
        // found.
        for(String database : databases) {
            int i = geneName.indexOf(bracketName(database));
            if(i >= 0) {
                return geneName.substring(0, i);
            }
        }
        return geneName;
    }

    /**
     * Clears j on the kept hits, so later checks that reject j-flagged hits
     * (computeTrimmedInterval, buildHitInterval) accept them after the window is reverse
     * complemented.
     */
    private List<GeneiousBlast.c> takeReverseStrandHits(List<GeneiousBlast.c> blastHits) {
        List<GeneiousBlast.c> filtered = new ArrayList<>();
        for(GeneiousBlast.c hit : blastHits) {
            if(!hit.j) {
                continue;
            }
            hit.j = false;
            filtered.add(hit);
        }
        return filtered;
    }

    private List<GeneiousBlast.c> dropReverseStrandHits(List<GeneiousBlast.c> blastHits) {
        return blastHits.stream().filter(p -> !p.j).collect(Collectors.toList());
    }

    /**
     * Builds the subject sequence of the given hit as aligned to the query, with the unaligned ends of the subject
     * added in lower case.
     *
     * @param querySequence The query sequence that was searched
     * @param legend        A legend to be used for looking up ambiguous codes
     * @param hit           The blast hit from the query sequence against the gene database.
     * @return the subject sequence built for the hit
     */
    @Nonnull
    private CharSequence buildHitSequence(String querySequence, com.nordedex.utilities.ah legend, GeneiousBlast.c hit) {
        // The leading hit.g positions become whole codons plus leftover 'N's: hit.g 7 gives two
        // codons from the first subject residues, passed through legend.a and lowercased, then one
        // 'N'. The aligned part follows with gaps removed, then a lowercased tail built from the
        // last subject residues.
        String subject = blast.f(hit.a);
        CharSequence alignedBases = hit.a(querySequence, subject, false, false, true, true, legend);
        StringBuilder sb = new StringBuilder();
        int gap = hit.g;
        if(gap > 0) {
            int remainder = gap % 3;
            int codons = gap / 3;
            for(int i=0; i<codons; i++) {
                sb.append(legend.a(subject.charAt(i)).toLowerCase());
            }
            sb.append("N".repeat(remainder));
        }
        String alignedStart = alignedBases.toString().replace("-", "");

        sb.append(alignedStart);

        int gap2 = subject.length()*3-alignedStart.length()-gap;
        if(gap2 > 0) {
            int codons = gap2 / 3;
            int remainder = codons % 3;
            sb.append("N".repeat(remainder));
            for(int i=0; i<codons; i++) {
                sb.append(legend.a(subject.charAt(subject.length() - codons + i)).toLowerCase());
            }
        }

        return sb.toString();
    }

    /**
     * The range comes from the layout shifted into window coordinates. The scan stops once the
     * current best lies inside that range, or at a hit whose c is under 90% of the best (100
     * against 89 stops). Otherwise a hit replaces the best when it has a larger f() and encloses
     * the best's range.
     */
    private AlignmentCandidate pickBestHit(AnnotationLayout layout, int offset, List<AlignmentCandidate> resultsTmp) {
        AlignmentCandidate bestHitTmp = resultsTmp.get(0);
        int start = layout.getStartIndex() - offset;
        int end = layout.getEndIndex() - offset;
        for(AlignmentCandidate hit : resultsTmp) {
            if(bestHitTmp.getStart() >= start && bestHitTmp.getEnd() <= end) {
                // The current best hit already lies within the layout's range
                break;
            }
            if(hit.hit.c < bestHitTmp.hit.c*0.9) {
                // Stop at hits scoring well below the current best
                break;
            }
            if(hit.hit.f() > bestHitTmp.hit.f() && hit.getStart() <= bestHitTmp.getStart() && hit.getEnd() >= bestHitTmp.getEnd()) {
                bestHitTmp = hit;
            }
        }
        return bestHitTmp;
    }

    /**
     * Tries to splice the larger candidate's subject into the smaller one's. On success it returns
     * a copy of smaller with the spliced subject; if no splice fits, larger is returned unchanged.
     */
    private static AlignmentCandidate mergeHits(AlignmentCandidate smaller, AlignmentCandidate larger) {
        String merge = mergeSequences(smaller.getSubjectSequence().toString(), larger.getSubjectSequence().toString());
        if(merge == null) {
            return larger;
        }
        AlignmentCandidate newHit = new AlignmentCandidate(smaller);
        newHit.subject = merge;
        return newHit;
    }

    /**
     * Scans offsets left to right and splices shorter over the first position where it fits:
     * "AAAAXC" with "AXC" fits at 3 and gives "AAAAXC". It returns null if longer is not strictly
     * longer, or if no offset fits.
     */
    private static String mergeSequences(String longer, String shorter) {
        if(longer.length() <= shorter.length()) {
            return null;
        }
        for(int i=0; i<=longer.length()-shorter.length(); i++) {
            if(matchesWithMismatches(longer, i, shorter, 0, shorter.length())) {
                return longer.substring(0, i) + shorter + longer.substring(i + shorter.length());
            }
        }
        return null;
    }

    /**
     * Mismatches are allowed only when at least 10 positions apart: mismatches at 2 and 11 fail,
     * while 2 and 12 pass.
     */
    private static boolean matchesWithMismatches(String s1, int offset1, String s2, int offset2, int length) {
        int lastMismatchPos = -1;
        for(int i=0; i<length; i++) {
            if(s1.charAt(offset1++) != s2.charAt(offset2++)) {
                if(lastMismatchPos >= 0 && i - lastMismatchPos < 10) {
                    return false;
                }
                lastMismatchPos = i;
            }
        }
        return true;
    }

    /**
     * Trims poorly matching columns from both ends and returns a half-open interval in window
     * coordinates from hit.f plus the start trim to hit.f plus f() minus the end trim. It throws
     * when the trims cover the whole hit.
     */
    private Interval computeTrimmedInterval(CharSequence query, CharSequence subject, GeneiousBlast.c hit, boolean proteins) {
        assert query.length() == subject.length();

        if(hit.j) {
            throw new IllegalStateException("Forward strand only option was set");
        }

        int trim5 = countTrimmedLength(query, subject, 0, 1, proteins);
        int trim3 = countTrimmedLength(query, subject, query.length() - 1, -1, proteins);
        int hitLength = hit.f();
        if(trim5 + trim3 >= hitLength) {
            throw new IllegalStateException();
        }
        return new Interval(hit.f + trim5, hit.f + hitLength - trim3);
    }

    /**
     * Scans from start in direction delta with shrinking windows, counting every failing column
     * that is not a gap in the query. Nucleotides start at window 10, which needs 6 identities,
     * then need (length+1)/2, for example 5 for 9. Proteins use window 4 needing 2, then 1. A pass
     * moves start there with a smaller window, and a pass at window 1 returns the count.
     */
    private int countTrimmedLength(CharSequence query, CharSequence subject, int start, int delta, boolean proteins) {
        int maxLength = proteins ? 4 : 10;
        int trimmed = 0;
        for(int length = maxLength; length >= 1; length--) {
            int requiredIdentities = length == maxLength ? 6 : (length + 1) / 2;
            requiredIdentities = proteins ? (length == 4 ? 2 : 1) : requiredIdentities;
            for(int i = start; i >= 0 && i < query.length(); i += delta) {
                if(countMatches(query, subject, i, delta, length, proteins) < requiredIdentities) {
                    if(query.charAt(i) != '-') {
                        trimmed++;
                    }
                }
                else {
                    if(length == 1) {
                        return trimmed;
                    }
                    start = i;
                    break;
                }
            }
        }
        throw new IllegalStateException();
    }

    /**
     * Here end is a window length: it counts up to end columns from start in direction delta,
     * stopping at either end of the query.
     */
    private int countMatches(CharSequence query, CharSequence subject, int start, int delta, int end, boolean proteins) {
        int matches = 0;
        for(int i = start; i >= 0 && i > start-end && i < query.length() && i < start + end; i += delta) {
            if(residuesMatch(query.charAt(i), subject.charAt(i), proteins)) {
                matches++;
            }
        }
        return matches;
    }

    private boolean residuesMatch(char left, char right, boolean proteins) {
        if(proteins) {
            // Protein pairs match when the rescaled score is positive. That holds for identical
            // residues and for the fixed unknown-residue score, while every other pair is at most
            // -4.
            return scores.getScore(left, right) > 0;
        }
        return left == right;
    }


    public String findSequenceContaining(String geneName, String subbsequence) {
        // Returns the first text recorded for the gene, in insertion order, that contains the
        // subsequence, or null if none does.
        List<String> sequences = sequencesByName.get(geneName);
        for(String sequence : sequences) {
            if(sequence.contains(subbsequence)) {
                return sequence;
            }
        }
        return null;
    }

    /**
     * Holds the {@link GeneiousBlast.c} along with an untrimmed query sequence and a subject sequence and makes them available for analysis
     * in clipped or unclipped form.
     */
    static class AlignmentCandidate {
        /**
         * Hit, search object and window text are required and checked for null. The subject
         * defaults to the uppercased record text from blast.f, and the four alignment views are
         * built lazily and cached.
         */
        GeneiousBlast.c hit;
        private GeneiousBlast blast;
        private CharSequence query;
        private CharSequence subject;
        private SequenceCharSequence trimmedQueryAlignment1;
        private SequenceCharSequence trimmedSubjectAlignment1;
        private SequenceCharSequence queryAlignment0;
        private SequenceCharSequence subjectAlignment0;
        private final boolean differentChain;

        public AlignmentCandidate(GeneiousBlast.c hit, GeneiousBlast blast, CharSequence query, CharSequence optionalSubjectTranslation, boolean differentChain) {
            this.hit = hit;
            this.blast = blast;
            this.differentChain = differentChain;
            this.query = query;
            subject = optionalSubjectTranslation;

            if(blast == null) {
                throw new NullPointerException();
            }
            if(query == null) {
                throw new NullPointerException();
            }
            if(hit == null) {
                throw new NullPointerException();
            }
        }

        /**
         * Shares the hit and subject but not the cached alignments, so a copy given a new subject
         * in mergeHits builds fresh alignments.
         */
        public AlignmentCandidate(AlignmentCandidate bestHit) {
            this(bestHit.hit, bestHit.blast, bestHit.query, bestHit.subject, bestHit.differentChain);
        }

        private CharSequence getSubjectSequence() {
            if(subject == null) {
                subject = blast.f(hit.a).toUpperCase();
            }
            return subject;
        }

        /**
         * The clipped and unclipped views are cached separately and differ only in the last flag
         * passed to hit.a.
         */
        public SequenceCharSequence getQueryAlignment(boolean clipped) {
            if(clipped) {
                if(trimmedQueryAlignment1 == null) {
                    trimmedQueryAlignment1 = hit.a(query, getSubjectSequence(), true, true, true, true);
                }
                return trimmedQueryAlignment1;
            }
            if(queryAlignment0 == null) {
                queryAlignment0 = hit.a(query, getSubjectSequence(), true, true, true, false);
            }
            return queryAlignment0;
        }

        public SequenceCharSequence getSubjectAlignment(boolean clipped) {
            if(clipped) {
                if(trimmedSubjectAlignment1 == null) {
                    trimmedSubjectAlignment1 = hit.a(query, getSubjectSequence(), false, true, true, true);
                }
                return trimmedSubjectAlignment1;
            }
            if(subjectAlignment0 == null) {
                subjectAlignment0 = hit.a(query, getSubjectSequence(), false, true, true, false);
            }
            return subjectAlignment0;
        }

        private int getClippedLength() {
            // The smaller of hit.f and the query length left after hit.f plus hit.f(): f 4, f() 10
            // and a query of 20 give min(4, 6) = 4.
            return Math.min(hit.f, query.length() - (hit.f + hit.f()));
        }

        public int getStart() {
            return hit.f;
        }

        public int getEnd() {
            return hit.f+hit.f();
        }
    }

    /**
     * Identity is scored over the hit's own span without ramps, tie-breaking or the chain penalty.
     * Coverage is 100 × g() / subject length × multiplier, and matches is identity × coverage /
     * 100: 90% identity and 80% coverage give 72%.
     */
    static void addSourceQualifiers(NextgenBiologicsAnnotatorGeneBlast.AlignmentCandidate hit, SequenceAnnotation annotation, double dRegionLengthMultiplier, boolean proteinTranslation) {
        annotation.addQualifier("Source-Mismatches", hit.hit.c() + "");
        double identity = scoreAlignment(hit, hit.hit.f, hit.hit.f + hit.hit.f(), false, 0, 0, false, proteinTranslation);
        double coverage = 100.0 * hit.hit.g() / hit.getSubjectSequence().length() * dRegionLengthMultiplier;
        double match = (identity * coverage / 100.0);
        annotation.addQualifier("Source-Identity", NumberFormatting.formatPercent(identity, 2));
        annotation.addQualifier("Source-Coverage", NumberFormatting.formatPercent(coverage, 2));
        annotation.addQualifier("Source-Matches", NumberFormatting.formatPercent(match, 2));
        if(hit.differentChain) {
            annotation.addQualifier("DifferentChain", "true");
        }
    }

    /**
     * Right trims only apply to V, where computeFrameShift is nonzero. The smaller trim of the two
     * candidates is used.
     */
    private int computeMinOffset(String aa, SequenceAnnotationInterval cdr3, AlignmentCandidate m, AlignmentCandidate panMerge) {
        int frame = computeFrameShift(m.hit, cdr3);
        int q1 = computeRightTrim(m, frame);
        int q2 = computeRightTrim(panMerge, frame);
        return Math.min(q1, q2);
    }

    /**
     * Left trims use the shift from computeLeadingShift, and the smaller trim of the two
     * candidates is used.
     */
    private int computeOffsetWithInterval(String aa, SequenceAnnotationInterval cdr3, SequenceAnnotationInterval fr1, AlignmentCandidate m, AlignmentCandidate panMerge) {
        int leadingShift = computeLeadingShift(m.hit, fr1, cdr3);
        int q1 = computeLeftTrim(m, leadingShift);
        int q2 = computeLeftTrim(panMerge, leadingShift);
        return Math.min(q1, q2);
    }

    /**
     * Copies the record annotation with a hit interval. When hit.g is positive it adds
     * leadingTruncation and, for non-C regions, moves codon_start back into frame: codon_start 1
     * with hit.g 4 gives ((0 + 2) % 3) + 1 = 3, and hit.g 3 keeps 1.
     */
    private SequenceAnnotation buildHitAnnotation(int offset, GeneiousBlast.c hit) {
        SequenceAnnotation originalAnnotation = this.annotations.get(hit.a);
        SequenceAnnotation encompasing = originalAnnotation.copyWithoutIntervals();
        encompasing.addInterval(buildHitInterval(hit, offset, originalAnnotation.getInterval()));
        if(hit.g > 0) {
            encompasing.addQualifier("leadingTruncation", hit.g + "");
            if(!isCRegion()) {
                int codonStart = encompasing.getCodonStart();
                if(codonStart >= 1) {
                    encompasing.setQualifier("codon_start", (((codonStart - 1 + (3 - hit.g % 3)) % 3) + 1) + "");
                }
            }
        }
        return encompasing;
    }

    /**
     * Takes the record's numbering annotations for the style; FromDatabase uses the first
     * non-empty scheme in enum order. It maps them through the alignment gaps into window
     * positions, shifts them by offset, and drops those inside a CDR3 unless the CDR3 lies between
     * bases. Translated databases keep one-residue marks, and nucleotides keep three-base codons,
     * cutting four-base marks to their first three. At the call site subjectS holds the window
     * text.
     */
    private List<SequenceAnnotation> styleHitAnnotations(int offset, GeneiousBlast.c hit, AnnotationStyle annotationStyle, SequenceAnnotationInterval cdr3, CharSequence queryS, CharSequence subjectS, BiologicsChain chain, boolean sequencesAreTranslated, com.nordedex.utilities.ah legend) {
        if(annotationStyle == null) {
            return Collections.emptyList();
        }
        String type = annotationStyle.getAnnotationType();

        List<SequenceAnnotation> oldAnnotations = annotationsByScheme.get(type).get(hit.a);
        if(annotationStyle == AnnotationStyle.FromDatabase) {
            for(AnnotationStyle style : AnnotationStyle.values()) {
                oldAnnotations = annotationsByScheme.get(style.getAnnotationType()).get(hit.a);
                if(!oldAnnotations.isEmpty()) {
                    break;
                }
            }
        }

        if(oldAnnotations.isEmpty()) {
            return Collections.emptyList();
        }

        List<CharSequence> matches;
        if(sequencesAreTranslated) {
            matches = hit.a(false, subjectS, queryS, false, false, legend);
        }
        else {
            matches = hit.a(false, subjectS, queryS, false, false);
        }
        SequenceGapInformation source = new SequenceGapInformation(matches.get(0));
        oldAnnotations = source.adjustAnnotationsForGapRemoval(new SequenceGapInformation(matches.get(1)).adjustAnnotationsForGapInsertion(oldAnnotations));
        List<SequenceAnnotation> translated = new ArrayList<SequenceAnnotation>();
        for(SequenceAnnotation annotation : oldAnnotations) {
            if(translateDatabase) {
                if(annotation.getInterval().getLength() == 1) {
                    SequenceAnnotation offsetAnnotation = new SequenceAnnotation(annotation, offset);
                    if(!(offsetAnnotation.getInterval().intersectsWith(cdr3) && !cdr3.isBetweenBases())) {
                        translated.add(offsetAnnotation);
                    }
                }
            }
            else {
                if(annotation.getInterval().getLength() == 4) {
                    annotation = new SequenceAnnotation(annotation);
                    annotation.setIntervals(Collections.singletonList(new SequenceAnnotationInterval(annotation.getInterval().getMinimumIndex(), annotation.getInterval().getMinimumIndex() + 2, SequenceAnnotationInterval.Direction.none)));
                }
                if(annotation.getInterval().getLength() == 3) {
                    SequenceAnnotation offsetAnnotation = new SequenceAnnotation(annotation, offset);
                    if(offsetAnnotation.getInterval().intersectsWith(cdr3) && !cdr3.isBetweenBases()) {
                        continue;
                    }
                    translated.add(offsetAnnotation);
                }
            }
        }
        List<SequenceAnnotation> styleResults = filterOverlapping(translated, offset + 1, subjectS.length() + offset);
        for(SequenceAnnotation annotation : styleResults) {
            AnnotationFactory.applyChain(annotation, chain);
        }
        return styleResults;
    }

    /**
     * Keeps annotations that overlap the inclusive range start..end.
     */
    private List<SequenceAnnotation> filterOverlapping(List<SequenceAnnotation> translated, int start, int end) {
        List<SequenceAnnotation> filtered = new ArrayList<>();
        for(SequenceAnnotation a : translated) {
            if(a.getInterval().getMaximumIndex() < start || a.getInterval().getMinimumIndex() > end) {
                continue;
            }
            filtered.add(a);
        }
        return filtered;
    }

    private static int minOfThree(int a, int b, int c) {
        return Math.min(a, Math.min(b, c));
    }

    private static int maxOfThree(int a, int b, int c) {
        return Math.max(a, Math.max(b, c));
    }

    private int computeLeftTrim(AlignmentCandidate primary1, int shift) {
        return computeTrim(primary1, shift, false);
    }

    private int computeRightTrim(AlignmentCandidate primary2, int frame) {
        return computeTrim(primary2, frame, true);
    }

    /**
     * Walks the clipped alignment from the chosen end until frame query bases are consumed or the
     * score reaches 35. Each match adds 5 and each mismatch subtracts 8, and whenever the score
     * drops to 0 or below it resets and lastBest takes the current count. Match then mismatch
     * gives 5, then -3, so lastBest is 2. A frame of 0 returns 0.
     */
    private int computeTrim(NextgenBiologicsAnnotatorGeneBlast.AlignmentCandidate primary2, int frame, boolean fromRightInsteadOfLeft) {
        SequenceCharSequence alignment2 = primary2.getQueryAlignment(true);
        SequenceCharSequence alignment1 = primary2.getSubjectAlignment(true);

        int trimmed = 0;
        int numBases = frame;
        int offset = fromRightInsteadOfLeft ? alignment2.length()-1 : 0;
        int score = 0;
        int lastBest = 0;
        while(numBases != 0 && offset < alignment2.length() && offset < alignment1.length() && offset >= 0 && score < 35) {
            char baseQ = alignment2.charAt(offset);
            char baseS = alignment1.charAt(offset);

            if(fromRightInsteadOfLeft) {
                offset--;
            }
            else {
                offset++;
            }

            if(baseQ != '-') {
                trimmed++;
                numBases--;
            }

            if (charsMatchNormalized(baseQ, baseS, proteinQuery)) {
                score += 5;
            }
            else {
                score -= 8;

                if(score <= 0) {
                    score = 0;
                    lastBest = trimmed;
                }
            }
        }

        return lastBest;
    }


    /**
     * Alternates computeAlignedLength over both candidates until neither changes the value, giving
     * a start both alignments agree on.
     */
    private int converge(int minStart, AlignmentCandidate first, AlignmentCandidate second, int limit) {
        while(true) {
            int minStart2 = computeAlignedLength(computeAlignedLength(minStart, first, limit), second, limit);
            if(minStart2 == minStart) {
                return minStart2;
            }
            minStart = minStart2;
        }
    }


    /**
     * Counts query bases through the unclipped alignment until targetLength is reached, then keeps
     * going across columns where the subject has a gap while position is below startCol1. With
     * target 10 and two subject-gap columns next, the result is 12, or 11 with a limit of 11.
     */
    private int computeAlignedLength(int targetLength, AlignmentCandidate primary, int startCol1) {
        SequenceCharSequence alignment2 = primary.getQueryAlignment(false);
        SequenceCharSequence alignment1 = primary.getSubjectAlignment(false);
        int position = 0;
        for(int i=0; i<alignment2.length(); i++) {
            char baseQ = alignment2.charAt(i);
            char baseS = alignment1.charAt(i);
            if(position >= targetLength) {
                if(baseS != '-' || position >= startCol1) {
                    break;
                }
            }
            if(baseQ != '-') {
                position++;
            }
        }
        return position;
    }


    /**
     * Positions count query bases, and only columns with position in [start, end) count. The
     * denominator counts every such column, including gaps in the query. A match within
     * enforcedRegion1 of start or enforcedRegion2 of end counts 0.75 plus a ramp: with region 2,
     * offsets 0 and 1 give 0.75 and 0.875. A region of 0 never takes that branch, so there is no
     * division by zero. Gap columns are subtracted when tie-breaking, and different-chain hits
     * have their shortfall doubled (90 becomes 80).
     */
    private static double scoreAlignment(NextgenBiologicsAnnotatorGeneBlast.AlignmentCandidate hit, int start, int end, boolean massOutencodedDifferencesToBreakTies, int enforcedRegion1, int enforcedRegion2, boolean compensateForChainDifferences, boolean proteinTranslation) {
        SequenceCharSequence alignment2 = hit.getQueryAlignment(false);
        SequenceCharSequence alignment1 = hit.getSubjectAlignment(false);
        int position = 0;
        double matches = 0;
        int encodedDifferences = 0;
        int totalLength = 0;
        int length1 = 0;
        for(int i=0; i<alignment2.length(); i++) {
            char baseQ = alignment2.charAt(i);
            char baseS = alignment1.charAt(i);
            if(position >= start && position < end) {
                if(baseQ != '-') {
                    totalLength++;
                }
                else {
                    length1++;
                }
                if(charsMatchNormalized(baseQ, baseS, proteinTranslation)) {
                    int offsetFromStart = position - start;
                    int offsetFromEnd = end - position - 1;
                    if(offsetFromStart < enforcedRegion1) {
                        matches += 0.75 + ((double)offsetFromStart / enforcedRegion1) / 4.0;
                    }
                    else if(offsetFromEnd < enforcedRegion2) {
                        matches += 0.75 + ((double)offsetFromEnd / enforcedRegion2) / 4.0;
                    }
                    else {
                        matches++;
                    }
                }
                else if(baseQ == '-' || baseS == '-') {
                    encodedDifferences++;
                }
            }
            if(baseQ != '-') {
                position++;
            }
        }
        if(totalLength == 0) {
            return 0;
        }
        if(massOutencodedDifferencesToBreakTies) {
            matches -= encodedDifferences;
            if(matches < 0) {
                matches = 0;
            }
        }

        double identity = 100*matches/(totalLength+length1);
        if(compensateForChainDifferences && hit.differentChain) {
            identity = 100 - (100 - identity) * 2;// Double the shortfall from 100% for a different chain
        }
        return identity;
    }

    /**
     * Only U is mapped to T for nucleotides; case is kept, so 'a' does not match 'A'.
     */
    private static boolean charsMatchNormalized(char a, char b, boolean proteinTranslation) {
        return normalizeBase(a, proteinTranslation) == normalizeBase(b, proteinTranslation);
    }

    private static char normalizeBase(char b, boolean proteinTranslation) {
        if(!proteinTranslation && b == 'u') {
            b = 't';
        }
        if(!proteinTranslation && b == 'U') {
            b = 'T';
        }
        return b;
    }

    /**
     * Creates a {@link SequenceAnnotationInterval} for the hit (strand and start index)
     */
    private SequenceAnnotationInterval buildHitInterval(GeneiousBlast.c hit, int offset, SequenceAnnotationInterval originalInterval) {
        // The record length from d is tripled for a protein query against nucleotide records. The
        // interval is 1-based and runs from hit.f + offset + 1 over f() positions: hit.f 4, offset
        // 100 and f() 30 give 105..134. It is 5'-truncated when hit.g > 0 and 3'-truncated when
        // hit.e() stops before the record's last position, or when the record itself was truncated
        // there.
        int hitLength = blast.d(hit.a);
        if(proteinQuery && !translateDatabase) {
            hitLength *= 3;
        }
        boolean truncated5 = hit.g > 0 || originalInterval.isTruncatedAtStartIndex();
        boolean truncated3 = hit.e() < hitLength - 1 || originalInterval.isTruncatedAtFinishIndex();
        int myStart = hit.f + offset;
        int length = hit.f();
        if(hit.j) {
            throw new IllegalStateException();
        }
        else {
            return new SequenceAnnotationInterval(myStart + 1, myStart + length, SequenceAnnotationInterval.Direction.leftToRight, truncated5, truncated3);
        }
    }

    /**
     * For J, the shift is the CDR3 length minus hit.f minus 1. For V or template with an
     * untruncated FR1, it is FR1's 0-based start minus hit.f: FR1 at 10 and hit.f 5 give 4. Both
     * are floored at 0.
     */
    private int computeLeadingShift(GeneiousBlast.c hit, SequenceAnnotationInterval fr1, SequenceAnnotationInterval cdr3) {
        int jOffset = 0;
        if(isJRegion()) {
            jOffset = Math.max(0, cdr3.getLength() - hit.f - 1);
        }
        if((isVRegion() || isTemplateRegion()) && fr1 != null && !fr1.isTruncatedAtMinimumIndex()) {
            jOffset = Math.max(0, fr1.getMinimumIndex() - 1 - hit.f);
        }
        return jOffset;
    }

    /**
     * Only V hits get a value: how far the hit end passes the CDR3's 0-based start. CDR3 at 300
     * with hit.f 10 and f() 295 gives 305 - 299 = 6.
     */
    private int computeFrameShift(GeneiousBlast.c hit, SequenceAnnotationInterval cdr3) {
        if(isVRegion()) {
            return Math.max(0, hit.f + hit.f() - (cdr3.getMinimumIndex()-1));
        }
        return 0;
    }

    public String getRegion() {
        return region;
    }

    /**
     * Resolves the name with findGeneName, then strips allele asterisks and sorts; ReturnNull lets
     * a missing name pass through as null.
     */
    public static String getGeneName(SequenceAnnotation annotation, NoGeneNameAction action) throws DocumentOperationException {
        return normalizeGeneNameList(findGeneName(annotation, action));
    }

    /**
     * Splits on ';', strips each allele suffix, removes duplicates and sorts: "B*02;A*01;B*01"
     * becomes "A;B". Null returns null.
     */
    public static String normalizeGeneNameList(String oldGeneName) {
        if(oldGeneName == null) {
            return null;
        }
        Set<String> individualNames = SEMICOLON_SPLITTER.splitToList(oldGeneName).stream().map(NextgenBiologicsAnnotatorGeneBlast::stripAsterisk).collect(Collectors.toSet());
        List<String> s2 = new ArrayList<>(individualNames);
        Collections.sort(s2);
        oldGeneName = StringUtilities.join(GENE_SEPARATOR, s2);
        return oldGeneName;
    }

    private static String appendGeneSuffix(String geneName, String alleleName) {
        // Produces "name [allele]", the suffix form stripped later by stripDatabaseSuffix and kept
        // by stripAsterisk.
        return geneName + bracketName(alleleName);
    }

    private static String bracketName(String alleleName) {
        return OPEN_BRACKET + alleleName + CLOSE_BRACKET;
    }

    private static final List<String> GENE_TYPES = List.of("gene", "v_segment", "d_segment", "j_segment", "c_segment");

    private static boolean isGeneAnnotation(SequenceAnnotation other) {
        // Type comparison ignores case, so "V_Segment" counts as a gene annotation.
        for(String type : GENE_TYPES) {
            if(type.equalsIgnoreCase(other.getType())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Appends the database name to the gene annotation provided.  This method will have no effect if the annotation
     * is not of type gene or one of v_segment, d_segment, j_segment or c_segment.
     *
     * @param annotation The annotation to tag
     * @param database The name of the database containing this sequence
     * @param tagNames Whether to also append the database name to the annotation name and its gene qualifiers
     * @return The annotation tagged with its database name.
     */
    public static SequenceAnnotation tagWithDatabase(SequenceAnnotation annotation, String database, boolean tagNames) {
        // The " [database]" suffix is added to the name and to every qualifier named "gene" in any
        // case; Database Name is set even when tagNames is false.
        if(isGeneAnnotation(annotation)) {
            annotation = new SequenceAnnotation(annotation);
            if(tagNames) {
                annotation.setName(appendGeneSuffix(annotation.getName(), database));
                List<SequenceAnnotationQualifier> qualifiers = new ArrayList<>();
                for(SequenceAnnotationQualifier q : annotation.getQualifiers()) {
                    if(q.getName().equalsIgnoreCase("gene")) {
                        q = new SequenceAnnotationQualifier(q.getName(), appendGeneSuffix(q.getValue(), database));
                    }
                    qualifiers.add(q);
                }
                annotation.setQualifiers(qualifiers);
            }
            annotation.setQualifier(DATABASE_NAME, database);
        }
        return annotation;
    }

    private static String uppercaseBaseName(String string) {
        // Uppercases only the part before " [", so a database suffix keeps its case: "ighv1 [Db]"
        // becomes "IGHV1 [Db]".
        int i = string.indexOf(OPEN_BRACKET);
        if(i >= 0) {
            string = string.substring(0, i).toUpperCase() + string.substring(i);
        }
        else {
            string = string.toUpperCase();
        }
        return string;
    }

    private static String stripAsterisk(String string) {
        // Removes everything from the first '*' up to a following " [" suffix: "IGHV1-2*02 [db]"
        // becomes "IGHV1-2 [db]". A '*' at position 0 is left as is.
        if(string != null) {
            String original = string;
            int i = string.indexOf("*");
            if(i > 0) {
                int j = string.indexOf(OPEN_BRACKET, i);
                string = string.substring(0, i);
                if(j > 0) {
                    string += original.substring(j);
                }
            }
        }
        return string;
    }

    enum NoGeneNameAction {
        ReturnNull, ThrowDocumentOperationException
    }

    public static String findGeneName(SequenceAnnotation annotation, NoGeneNameAction action) throws DocumentOperationException {
        // Candidates are qualifiers whose name contains "gene" (case-sensitive, so "IMGT_gene"
        // counts and "Gene" does not), and a single candidate is returned uppercased. Otherwise a
        // single IMGT_gene is returned unchanged, the "gene" qualifier is returned uppercased, and
        // only then are the candidates filtered by region prefix. If exactly one survives it is
        // returned; every other case throws.
        String geneName;
        List<String> candidates = new ArrayList<>();
        for(SequenceAnnotationQualifier q : annotation.getQualifiers()) {
            if(q.getName().contains("gene")) {
                candidates.add(q.getValue());
            }
        }
        if(candidates.isEmpty()) {
            if(action == NoGeneNameAction.ReturnNull) {
                return null;
            }
            throw new DocumentOperationException("Gene annotation has no gene name. The annotation should have a qualifier that contains 'gene' in its name:" + annotation);
        }
        if(candidates.size() == 1) {
            return uppercaseBaseName(candidates.get(0));
        }


        List<String> imgtCandidates = new ArrayList<>();
        for(SequenceAnnotationQualifier q : annotation.getQualifiers()) {
            if(q.getName().equals("IMGT_gene")) {
                imgtCandidates.add(q.getValue());
            }
        }
        if(imgtCandidates.size() == 1) {
            candidates = imgtCandidates;
            return candidates.get(0);
        }
        if(!imgtCandidates.isEmpty()) {
            candidates = imgtCandidates;
        }

        geneName = annotation.getQualifierValue("gene");
        if(geneName.length() > 0) {
            return uppercaseBaseName(geneName);
        }

        List<String> prefix = new ArrayList<>();
        // Without a known region the prefix list stays empty and every candidate passes the
        // filter.
        if(annotation.getName().equals("J-REGION") || annotation.getQualifierValue("Region").equalsIgnoreCase("J-REGION")) {
            prefix.add("IGHJ");
        }
        else if(annotation.getName().equals("V-REGION") || annotation.getQualifierValue("Region").equalsIgnoreCase("V-REGION")) {
            prefix.add("IGHV");
        }
        else if(annotation.getName().equals("D-REGION") || annotation.getQualifierValue("Region").equalsIgnoreCase("D-REGION")) {
            prefix.add("IGHD");
        }
        else if(annotation.getName().equals("C-REGION") || annotation.getQualifierValue("Region").equalsIgnoreCase("C-REGION")) {
            prefix.add("IGHC");
            prefix.add("IGHA");
            prefix.add("IGKC");
            prefix.add("IGHM");
        }


        List<String> similarToQuery = candidates.stream().filter(p -> {
            if(prefix.isEmpty()) {
                return true;
            }
            for(String possible : prefix) {
                if(p.startsWith(possible)) {
                    return true;
                }
            }
            return false;
        }).collect(Collectors.toList());

        if(similarToQuery.size() == 1) {
            return uppercaseBaseName(similarToQuery.get(0));
        }
        throw new DocumentOperationException("Annotation has multiple gene names. Which is correct? Annotation:" + annotation);
    }

    /**
     * Logs and clears the accumulated timings, and does so only when search logging is enabled.
     */
    public void finish() {
        logAndResetTimings();
    }
}
