package com.nordedex.plugins.codonOptimization;

import com.nordedex.geneious.common.restrictionAnalysis.EnzymePattern;
import com.nordedex.geneious.common.restrictionAnalysis.EnzymeRegistry;
import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSet;
import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSetDocument;
import com.nordedex.geneious.common.restrictionAnalysis.RestrictionEnzyme;
import com.nordedex.geneious.privateApi.plugin.CloningMenu;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.SequenceTrack;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.cloning.EnzymeSetDocumentOption;
import com.nordedex.plugins.cloning.EnzymeSetDocumentOptionValue;
import com.nordedex.plugins.cloning.GeneticCodeResolver;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jebl.evolution.sequences.AminoAcidState;
import jebl.evolution.sequences.CodonState;
import jebl.evolution.sequences.Codons;
import jebl.evolution.sequences.GeneticCode;
import jebl.util.ProgressListener;

/**
 * Replaces codons within a sequence with the equivalent most frequently occurring (in the
 * associated codon usage table) of the possible synonymous codons.
 */
public class CodonOptimizationSequenceAnnotationGenerator extends SequenceAnnotationGenerator {
    private static final String relativeAdaptivenessQualifier = "Relative Adaptiveness";
    private static final String originalQualifier = "Original";

    public CodonOptimizationSequenceAnnotationGenerator() {}

    public GeneiousActionOptions getActionOptions() {
        return GeneiousActionOptions.createSubmenuActionOptions(CloningMenu.cloningActionOptions,
                new GeneiousActionOptions("Optimize Codons...", "Replaces codons in sequences with equivalent optimized codons")
                .setInPopupMenu(true, 0.84).setProOnly(true));
    }

    public String getHelp() {
        return "Tools for codon optimization of sequences.";
    }

    public Options getOptions(final AnnotatedPluginDocument[] documents, SelectionRange selectionRange) throws DocumentOperationException {
        return new CodonOptimizationOptions(documents);
    }

    public Options getGeneralOptions() throws DocumentOperationException {
        return new CodonOptimizationOptions();
    }

    @Override
     public boolean showDialogIfNoResultsFound() {
         return false;
     }

    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[]{DocumentSelectionSignature.forNucleotideSequences(1, Integer.MAX_VALUE, false)};
    }

    /**
     * An acceptable original codon is kept. Otherwise the codon with the highest log adaptiveness
     * in the table's genetic code is returned. The translation uses the supplied genetic code, but
     * the synonyms come from the table's code.
     */
    CodonState findBestCodon(String codon, GeneticCode geneticCode, CodonUsageTable codonUsageTable, double logAdaptivenessThreshold) throws DocumentOperationException {
        GeneticCode cutGeneticCode = codonUsageTable.getGeneticCode();
        CodonState original = parseCodon(geneticCode, codon);
        AminoAcidState cds = geneticCode.getTranslation(original);
        Set<CodonState> codonStates = cutGeneticCode.getCodonsForAminoAcid(cds);
        if(codonStates.isEmpty()) {
            throw new DocumentOperationException("Codon Usage Table has no entries for amino acid '" + cds.getThreeLetterName() + "'");
        }
        // The original is kept only if the table's code has it as a synonym and its adaptiveness
        // meets the threshold. Ties at the threshold keep the original.
        if(codonStates.contains(original) && codonUsageTable.getLogAdaptiveness(original) >= logAdaptivenessThreshold) {
            return original;
        }
        CodonState best = null;
        for (CodonState codonState : codonStates) {
            // A strict greater-than means that, among equally scored codons, the one iterated
            // first is chosen.
            if(best == null || codonUsageTable.getLogAdaptiveness(codonState) > codonUsageTable.getLogAdaptiveness(best)) {
                best = codonState;
            }
        }
        return best;
    }

    @Override
    public List<AnnotationGeneratorResult> generate(
            final AnnotatedPluginDocument[] annotatedDocuments, SelectionRange selectionRange, ProgressListener progressListener, Options options) throws DocumentOperationException {

        CodonOptimizationOptions codonOptimizationOptions = (CodonOptimizationOptions)options;

        GeneticCode geneticCode = codonOptimizationOptions.getGeneticCode();
        GeneticCode selectedColumnGeneticCode = codonOptimizationOptions.getSelectedColumnGeneticCode();
        CodonUsageTable codonUsageTable;
        try {
            codonUsageTable = new CodonUsageTable(codonOptimizationOptions.getCodonUsageTableFile(), selectedColumnGeneticCode);
        } catch (IOException e) {
            throw new DocumentOperationException("Error reading CUT file '" + codonOptimizationOptions.getCodonUsageTableFile() + "', " + e.getMessage(), e);
        }

        final boolean createNew = codonOptimizationOptions.isCreateNewSequence();
        String newSequenceName = codonOptimizationOptions.getNewSequenceName();

        // Work out logAdaptivenessThreshold
        double adaptivenessThreshold = codonOptimizationOptions.getAdaptivenessThreshold();
        // The threshold is compared in log space. For example, an adaptiveness of 0.5 gives about
        // -0.693, and a threshold of 0 gives negative infinity, so every codon that is present in
        // the table is kept.
        double logAdaptivenessThreshold = Math.log(adaptivenessThreshold);

        EnzymeSet enzymeSet = codonOptimizationOptions.getEnzymeSet();

        boolean isRunningFromScript = PluginUtilities.isRunningFromScript();

        if(createNew) {
            List<NucleotideSequenceDocument> sequenceDocuments = new ArrayList<NucleotideSequenceDocument>();
            // Under scripting, each input document produces its own result, so the results list
            // exists only in that mode.
            List<AnnotationGeneratorResult> results = isRunningFromScript ? new ArrayList<AnnotationGeneratorResult>(annotatedDocuments.length) : null;
            for (AnnotatedPluginDocument document : annotatedDocuments) {
                GeneticCode usedCodonTable = resolveGeneticCode(geneticCode, document);
                for (SequenceDocument sequence : SequenceUtilities.getSequences(new AnnotatedPluginDocument[]{document}, SequenceDocument.Alphabet.NUCLEOTIDE, ProgressListener.EMPTY)) {
                    try{
                        sequenceDocuments.add(optimizeDocument((NucleotideSequenceDocument)sequence, usedCodonTable, codonUsageTable, logAdaptivenessThreshold, enzymeSet));
                    } catch (DocumentOperationException e) {
                        reportSequenceError(document, sequence, e);
                    }
                }
                if(isRunningFromScript) {
                    // The name placeholder is filled in per document. The collected sequences are
                    // cleared afterwards so they do not leak into the next document's result.
                    results.addAll(createResultDocument(sequenceDocuments.size() == 1 && DocumentType.isNucleotideSequence(document), selectedColumnGeneticCode, newSequenceName.replace("{INPUT_DOCUMENT_NAME}", document.getName()), sequenceDocuments));
                    sequenceDocuments.clear();
                }
            }
            if(isRunningFromScript) {
                return results;
            }
            // When not scripting, all sequences go into one result. It is a single sequence only
            // when exactly one sequence came from a first input that is itself a nucleotide
            // sequence.
            return createResultDocument(sequenceDocuments.size() == 1 && DocumentType.isNucleotideSequence(annotatedDocuments[0]), selectedColumnGeneticCode, newSequenceName, sequenceDocuments);
        }else {
            List<AnnotationGeneratorResult> results = new ArrayList<AnnotationGeneratorResult>();
            for (AnnotatedPluginDocument document : annotatedDocuments) {
                GeneticCode documentGeneticCode = resolveGeneticCode(geneticCode, document);
                for (SequenceDocument sequenceDocument : SequenceUtilities.getSequences(new AnnotatedPluginDocument[]{document}, SequenceDocument.Alphabet.NUCLEOTIDE, ProgressListener.EMPTY)) {
                    try {
                        NucleotideSequenceDocument nsd = (NucleotideSequenceDocument)sequenceDocument;
                        AnnotationGeneratorResult result = optimizeSequence(nsd, documentGeneticCode, codonUsageTable, logAdaptivenessThreshold, enzymeSet, null);
                        results.add(result);
                    } catch (DocumentOperationException e) {
                        reportSequenceError(document, sequenceDocument, e);
                    }
                }
            }
            return results;
        }
    }

    private AnnotationGeneratorResultsOnSingleSequence createResultDocument(boolean outputIsSequence, GeneticCode selectedColumnGeneticCode, String newSequenceName, List<NucleotideSequenceDocument> sequenceDocuments) {
        AnnotatedPluginDocument resultDocument;
        if(outputIsSequence) {
            DefaultSequenceDocument resultSequence = (DefaultSequenceDocument)SequenceUtilities.createSequenceCopyEditable(sequenceDocuments.get(0));
            resultSequence.setName(newSequenceName);
            resultDocument = DocumentUtilities.createAnnotatedPluginDocument(resultSequence);
            resultDocument.setFieldValue(DocumentField.GENETIC_CODE_FIELD, selectedColumnGeneticCode.getDescription());
        } else {
            DefaultSequenceListDocument result = DefaultSequenceListDocument.forNucleotideSequences(sequenceDocuments);
            result.setName(newSequenceName);
            resultDocument = DocumentUtilities.createAnnotatedPluginDocument(result);
        }
        AnnotationGeneratorResult res = new AnnotationGeneratorResult();
        res.addGeneratedDocument(resultDocument);
        // The count passed here is the number of sequences in the output, not the number of
        // annotations.
        return new AnnotationGeneratorResultsOnSingleSequence(sequenceDocuments.size(), 0, res);
    }

    private void reportSequenceError(AnnotatedPluginDocument document, SequenceDocument sequenceDocument, DocumentOperationException e) throws DocumentOperationException {
        String error;
        if (DocumentType.isSequenceList(document)) {
            error = "In " + document.getName() + " / " + sequenceDocument.getName();
        } else {
            error = "In " + sequenceDocument.getName();
        }
        error += ": " + e.getMessage();
        // This always throws. The first failing sequence aborts the whole run, with its document
        // and sequence names prefixed to the message.
        throw new DocumentOperationException(error);
    }

    private GeneticCode resolveGeneticCode(final GeneticCode selectedColumnGeneticCode, AnnotatedPluginDocument document) throws DocumentOperationException {
        GeneticCode geneticCode = selectedColumnGeneticCode;
        // The name "bySequence" means the genetic code is taken from each document instead of the
        // option.
        if (geneticCode.getName().equals("bySequence")) {
            geneticCode = GeneticCodeResolver.getGeneticCode(document);
        }
        return geneticCode;
    }

    /**
     * optimizes the specified document having a single sequence
     * @param doc single-sequence document to optimize
     * @param codonTable genetic code to use to seek optimized codons for current
     * @param cut    codon usage table for CUT file being used
     * @param threshold relative adaptiveness logarithm threshold
     * @param enzymes enzymes whose restriction sites should be avoided
     * @return a copy of the document with the optimized sequence, its restriction site annotations and
     * additional annotation tracks marking codon changes, if any have been made.
     * @throws DocumentOperationException if there are no codon entries for an amino acid in the CUT file;
     * if the sequence contains ambiguities or gaps
     * @see CodonOptimizationOptions#getGeneticCode()
     */
    NucleotideSequenceDocument optimizeDocument(NucleotideSequenceDocument doc, GeneticCode codonTable, CodonUsageTable cut, double threshold, EnzymeSet enzymes) throws DocumentOperationException {
        // The builder is filled by optimizeSequence before buildOptimizedDocument reads it,
        // because the arguments are evaluated first.
        StringBuilder builder = new StringBuilder();
        return buildOptimizedDocument(doc, 
                builder, null, 
                
                optimizeSequence(doc, codonTable, cut, threshold, enzymes, builder).getSequenceTracksToAdd(), 
                cut.getGeneticCode());
    }

    /**
     *
     * @param nucleotideSequenceDocument  document to be optimized
     * @param geneticCode  genetic code to reverse transcribe from into codons to be optimized
     * @param codonUsageTable codon usage table file
     * @param logAdaptivenessThreshold    threshold below which codons will be optimized
     * @param enzymeSet set of restriction enzymes whose sites should not be created by optimization
     * @param builder  a pre-allocated StringBuilder that receives the optimized sequence, or null if one needs to be
     *                 allocated separately
     * @return the annotations marking the optimized codons
     * @throws DocumentOperationException illegal ambiguity symbol detected in sequence; sequence has reverse transcribed amino acid with
     * no codon entry in the codon usage table file
    */
    @SuppressWarnings({"ConstantConditions"})
    AnnotationGeneratorResult optimizeSequence(NucleotideSequenceDocument nucleotideSequenceDocument, GeneticCode geneticCode, CodonUsageTable codonUsageTable, double logAdaptivenessThreshold, EnzymeSet enzymeSet, StringBuilder builder) throws DocumentOperationException {
        String sequence = nucleotideSequenceDocument.getSequenceString();
        int length = sequence.length();
        // Trailing bases that do not form a full codon are dropped here. buildOptimizedDocument
        // appends them back unchanged.
        if(length%3 != 0) {
            int newlen = length - length%3;
            sequence = sequence.substring(0, newlen);
            length = newlen;
        }
        if(length == 0) {
            return new AnnotationGeneratorResult();
        }
        
        if(builder == null) {
            builder = new StringBuilder();
        }else {
            // A builder passed in by the caller is reused and emptied. After this call it holds
            // the optimized sequence, which optimizeDocument relies on.
            builder.delete(0, builder.length());
        }
        builder.append(optimizeCodonSequence(geneticCode, codonUsageTable, logAdaptivenessThreshold, sequence));

        if(enzymeSet != null) {
            avoidRestrictionSites(builder, enzymeSet, codonUsageTable, sequence);
        }

        return createCodonAnnotations(sequence, builder, codonUsageTable, logAdaptivenessThreshold);
    }

    /**
     * Builds a sequence document
     * @param sourceMaterial the sequence document to be operated upon
     * @param newSequence    the replacement sequence string
     * @param name           the name of the product (if null, the source name is kept)
     * @param annotations    annotation tracks to be added to the product; restriction site annotations
     *                       present in the optimized sequence will be added automatically
     * @param code           the genetic code
     * @return a NucleotideSequenceDocument for product
     * @throws DocumentOperationException if the restriction site annotations can't be generated
     */
    NucleotideSequenceDocument buildOptimizedDocument(NucleotideSequenceDocument sourceMaterial, StringBuilder newSequence, String name, List<SequenceTrack> annotations, GeneticCode code) throws DocumentOperationException {
        DefaultSequenceDocument codonSequence = SequenceUtilities.createSequenceCopyEditable(sourceMaterial);

        // The untouched tail, when the sequence length is not a multiple of 3, is restored from
        // the source sequence.
        if(newSequence.length() < sourceMaterial.getSequenceLength()) {
            newSequence.append(sourceMaterial.getSequenceString().substring(newSequence.length()));
        }
        List<SequenceAnnotation> restrictionSiteAnnotations = getRestrictionSiteAnnotations(codonSequence, newSequence);
        codonSequence.setSequenceAndAnnotations(newSequence.toString(), restrictionSiteAnnotations);

        if(annotations != null && annotations.size() > 0) {
            SequenceTrack.Manager trackManager = codonSequence.getTrackManager(false);
            for (SequenceTrack annotation : annotations) {
                // Track names are made unique so that the added tracks do not collide with
                // existing tracks on the copy.
                annotation.setName(trackManager.getUniqueTrackName(annotation.getName()));
                trackManager.addTrack(annotation);
            }
        }

        if(name != null) {
            codonSequence.setName(name);
        }
        codonSequence.setFieldValue(DocumentField.GENETIC_CODE_FIELD, code.getDescription());
        return (NucleotideSequenceDocument)codonSequence;
    }

    /**
     * Restriction sites are re-annotated on the new sequence using the same enzymes that annotated
     * the source. Existing annotations are kept, but old "restriction site" annotations are
     * replaced.
     */
    private List<SequenceAnnotation> getRestrictionSiteAnnotations(DefaultSequenceDocument codonSequence, StringBuilder newSequence) throws DocumentOperationException {
        List<SequenceAnnotation> anns = new ArrayList<SequenceAnnotation>(codonSequence.getSequenceAnnotations());
        EnzymeSet enzymeSet = buildEnzymeSet(anns);
        final EnzymeSetDocument enzymeSetDocument = new EnzymeSetDocument(enzymeSet);
        AnnotatedPluginDocument enzymeSetDocument1 = DocumentUtilities.createAnnotatedPluginDocument(enzymeSetDocument);
        AnnotatedPluginDocument sequenceDocument = DocumentUtilities.createAnnotatedPluginDocument(new DefaultNucleotideSequence("toGenerateOn", newSequence.toString()));
        //noinspection unchecked
        SequenceAnnotationGenerator cdsFinder = PluginUtilities.getSequenceAnnotationGenerator("com.nordedex.plugins.restrictionAnalysis.RestrictionSiteAnnotationGenerator");
        Options options = cdsFinder.getOptions(null, sequenceDocument);
        final EnzymeSetDocumentOption enzymeSets = (EnzymeSetDocumentOption)options.getOption("enzymeSetDocument");
        final List<Options.OptionValue> possibleValues = enzymeSets.getPossibleOptionValues();
        final EnzymeSetDocumentOptionValue enzymeSetDocOption = EnzymeSetDocumentOptionValue.forEnzymeSetDocument(enzymeSetDocument1, enzymeSetDocument);
        possibleValues.add(enzymeSetDocOption);
        List<SequenceAnnotation> result = new ArrayList<SequenceAnnotation>(anns);
        result.removeAll(SequenceUtilities.getAnnotationsOfType(anns, "restriction site"));
        try {
            // The option values are changed on the event thread. If that call is interrupted or
            // fails, the old site annotations are dropped and no new ones are added.
            ThreadUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    enzymeSets.setPossibleValues(possibleValues);
                    enzymeSets.setValue(enzymeSetDocOption);
                }
            });
        } catch (InterruptedException e) {
            return result;
        } catch (InvocationTargetException e) {
            return result;
        }
        final List<AnnotationGeneratorResult> results = cdsFinder.generate(new AnnotatedPluginDocument[]{sequenceDocument}, null, ProgressListener.EMPTY, options);
        result.addAll(results.get(0).getAnnotationsToAdd());
        return result;
    }

    private EnzymeSet buildEnzymeSet(List<SequenceAnnotation> annotations) throws DocumentOperationException {
        EnzymeSet result = new EnzymeSet("enzymeSet");
        List<SequenceAnnotation> sites = SequenceUtilities.getAnnotationsOfType(annotations, "restriction site");
        for (SequenceAnnotation site : sites) {
            String recognitionPattern = site.getQualifierValue("Recognition pattern");
            // A site with no recognition pattern qualifier is matched by name against a registry
            // enzyme list. Its name may list several enzymes separated by ", ".
            if(recognitionPattern.length() == 0) {
                Set<String> nameSet = new HashSet<String>(Arrays.asList(site.getName().split(", ")));
                List<RestrictionEnzyme> knownEnzymes = new LinkedList<RestrictionEnzyme>((Collection<RestrictionEnzyme>) EnzymeRegistry.getEnzymeLists().get(1));
                for (RestrictionEnzyme knownEnzyme : knownEnzymes) {
                    if(nameSet.contains(knownEnzyme.getName())) {
                        result.add(knownEnzyme);
                    }
                }
            }else {
                RestrictionEnzyme enzyme = RestrictionEnzyme.fromRecognitionPattern(site.getName(), recognitionPattern);
                result.add(enzyme);
            }
        }
        return result;
    }

    /**
     * Builds an {@link com.nordedex.plugins.codonOptimization.CodonOptimizationSequenceAnnotationGenerator.AnnotationGeneratorResult}
     * containing the tracks for marking codon changes
     * @param currentSequence the original sequence string
     * @param codonSequence the possibly optimized sequence string
     * @param cut the codon usage table file being used
     * @param threshold the codon adaptiveness threshold used to discriminate optimized from non-optimized
     * codons
     * @return an annotation generator result with a track of the changed codons, if any.
     */
    @SuppressWarnings({ "ConstantConditions" })
    AnnotationGeneratorResult createCodonAnnotations(String currentSequence, StringBuilder codonSequence, CodonUsageTable cut, double threshold) {
        int currentLength = currentSequence.length();
        AnnotationGeneratorResult result = new AnnotationGeneratorResult();
        List<SequenceAnnotation> mutatedCodonAnnotations = new ArrayList<SequenceAnnotation>();
        // The loop walks codon by codon, comparing case-insensitively so that a case-preserved
        // identical codon is not reported as a change. Annotation intervals are 1-based and
        // inclusive, so bases 0 to 2 become 1 to 3.
        for (int marker = 0; marker < currentLength; marker += 3) {
            String oldCodon = currentSequence.substring(marker, marker+3).toUpperCase();
            String newCodon = codonSequence.subSequence(marker, marker + 3).toString().toUpperCase();
            assert newCodon.length() == 3;
            if(!(oldCodon.equalsIgnoreCase(newCodon))) {
                SequenceAnnotation annotation = new SequenceAnnotation(newCodon, "Optimized Codon");
                annotation.addInterval(new SequenceAnnotationInterval(marker+1, marker + 3, SequenceAnnotationInterval.Direction.leftToRight));
                annotation.addQualifier(relativeAdaptivenessQualifier, formatAdaptiveness(cut.getLogAdaptiveness(Codons.getState(newCodon))));
                annotation.addQualifier(originalQualifier, oldCodon);
                mutatedCodonAnnotations.add(annotation);
            }
        }
        if(!mutatedCodonAnnotations.isEmpty()) {
            SequenceTrack out = new SequenceTrack("Optimized Codons");
            out.addQualifier(new SequenceAnnotationQualifier("Threshold", formatAdaptiveness(threshold)));
            out.addQualifier(new SequenceAnnotationQualifier("CUT", cut.getName()));
            out.addQualifier(new SequenceAnnotationQualifier("Genetic Code", cut.getGeneticCode().getDescription()));

            
            out.setAnnotationColoringQualifier(relativeAdaptivenessQualifier);
            out.setAnnotations(mutatedCodonAnnotations);

            result.addSequenceTrackToAdd(out);

        }

        return result;
    }

    /**
     * formats an adaptiveness multiplier by conversion from a logarithm
     * as round at the 5th decimal place.
     * @param threshold the logAdaptiveness threshold
     * @return a String representing the value using at most 5 decimal places.
     * This method is used for displaying values to the user.
     */
    private String formatAdaptiveness(double threshold) {
        // This converts log adaptiveness back to a ratio rounded to 5 decimals. For example,
        // -0.693147 gives 0.5.
        return Double.toString(((double)Math.round(Math.exp(threshold) * 100000))/(double)100000);
    }

    /**
     * Optimizes a sequence by substituting optimized codons for the possibly non-optimized codons
     * of the input sequence.
     *
     * @param geneticCode the genetic code to reverse transcribe from into codons
     * @param codonUsageTable codon usage table
     * @param logAdaptivenessThreshold codons with adaptiveness values whose logarithm is less than this value will be
     *                                 replaced if possible
     * @param sequence      the sequence to optimize the codons of.
     * @return the optimized codon string
     * @throws DocumentOperationException object has no entry for an amino acid in the sequence;
     *                                    illegal ambiguity code for sequence nucleotides
     */
    StringBuilder optimizeCodonSequence(GeneticCode geneticCode, CodonUsageTable codonUsageTable, double logAdaptivenessThreshold, CharSequence sequence) throws DocumentOperationException {
        int sz = sequence.length();
        StringBuilder codons = new StringBuilder(sz);
        for (int i=0; i < sz; i+=3) {
            CharSequence s = sequence.subSequence(i, i+3);
            String codon = s.toString();
            CodonState st = findBestCodon(codon, geneticCode, codonUsageTable, logAdaptivenessThreshold);
            String topCodon = st.getCode();
            assert topCodon.length() == 3;
            // try to preserve case
            if(codon.equalsIgnoreCase(topCodon)) {
                codons.append(codon);
            }else {
                codons.append(topCodon);
            }
        }
        // When the input looks like RNA, the output is converted to RNA so that the alphabet
        // matches the input.
        if(SequenceUtilities.isPredominantlyRna(sequence, 10000)) {
            codons = new StringBuilder((CharSequence)SequenceUtilities.asRna(codons));
        }
        return codons;
    }

    /**
     * replaces restriction site codons in the specified codon sequence
     * @param codonSequence  the current sequence builder that will be replaced
     * @param enzymeSet the set of enzymes we need to avoid
     * @param cut    the codon usage table
     * @param unchangedSequence a copy of the input sequence
     * @throws DocumentOperationException for invalid nucleotide ambiguities, no codon entry in the
     * codon usage table for a particular amino acid, failure to optimize a sequence to remove a restriction
     * site (including at an internal codon) without changing the protein sequence
     */
    void avoidRestrictionSites(StringBuilder codonSequence, final EnzymeSet enzymeSet, CodonUsageTable cut, final String unchangedSequence) throws DocumentOperationException {
        String originalSequence = codonSequence.toString();
        int originalMaxLen = unchangedSequence.length();
        int maxPatternLen = 0;
        // minPatternLen starts above any acceptable length, so it keeps that value only when no
        // enzyme pattern fits within the sequence. The early return checks for this case.
        int minPatternLen = originalMaxLen + 1;
        StringBuilder extendedPattern = new StringBuilder();
        for (EnzymePattern pattern1 : (Set<EnzymePattern>) (Set) enzymeSet.getPatterns()) {
            String regex = pattern1.getRegex();
            int alen = pattern1.getLength();
            // Patterns longer than the whole sequence can never match, so they are left out of the
            // combined regex and the length bounds.
            if(alen <= originalMaxLen) {
                if(extendedPattern.length() > 0) {
                    extendedPattern.append("|");
                }
                extendedPattern.append(regex);
                
                if(alen > maxPatternLen) {
                    maxPatternLen = alen;
                }
                if(alen < minPatternLen) {
                    minPatternLen = alen;
                }
            }
        }
        if(minPatternLen > originalMaxLen) {
            // no site that we are interested in could be optimized.
            return;
        }
        java.util.regex.Pattern pattern = Pattern.compile(extendedPattern.toString(), Pattern.CASE_INSENSITIVE);
        int siteSearchOffset = 0;
        // The matcher scans a snapshot of the sequence taken before any replacements. Later
        // matches are therefore found in the pre-replacement text, while the replacements
        // themselves are tested against the live builder.
        Matcher codonMatcher = pattern.matcher(codonSequence.toString());
        Matcher enzymePatternMatcher = pattern.matcher("");
        while (codonMatcher.find()) {
            if(codonMatcher.start() < siteSearchOffset) {
                continue;
            }
            // The window reaches back maxPatternLen bases before the match, but never into the
            // region already rewritten for an earlier match.
            int beginSearchFrom = Math.max(siteSearchOffset, codonMatcher.start() - maxPatternLen);
            siteSearchOffset = codonMatcher.end();
            
            // align the replaced region to a codon boundary
            int start = beginSearchFrom - beginSearchFrom % 3;
            // The re-scan starts up to maxPatternLen-1 bases before the replaced region, so it can
            // catch a site that straddles its left edge. The value is clamped at 0.
            int beginMatchAt = start + 1 - maxPatternLen;
            if(beginMatchAt < 0) {
                beginMatchAt = 0;
            }

            int end = codonMatcher.start() + maxPatternLen;
            // This rounds the end up so that the fragment ends on a codon boundary (end is a
            // multiple of 3). For example, end 20 gives 2 + (20 - 19 % 3) = 21. The result is then
            // capped at the sequence length.
            end = 2 + (end - (end-1)%3);
            if(end > originalMaxLen) {
                end = originalMaxLen;
            }
            // The re-scan extends maxPatternLen-1 bases past the fragment so that sites straddling
            // its right edge are tested. It is capped at the sequence length.
            int finishMatchAt = end - 1 + maxPatternLen;
            if(finishMatchAt > originalMaxLen) {
                finishMatchAt = originalMaxLen;
            }

            // The fragment comes from the optimized text before the replacement, so every
            // candidate is a synonymous recoding of that text and the protein is unchanged.
            String originalFragment = originalSequence.substring(start, end);

            Set<CodonCandidate> candidates = getCodonCandidates(cut, originalFragment);
            List<CodonCandidate> sorted = new ArrayList<CodonCandidate>(candidates);
            Collections.sort(sorted);

            boolean replaced=false;
            for (CodonCandidate candidate : sorted) {
                // Each candidate overwrites the same span, and the replacement has equal length,
                // so offsets elsewhere in the builder stay valid. If no candidate passes, the last
                // one tried remains in the builder before the exception is thrown.
                codonSequence.replace(start, end, candidate.codon);
                String test = codonSequence.substring(beginMatchAt, finishMatchAt);
                enzymePatternMatcher.reset(test);
                // A match that starts at or after the fragment end is accepted here. It lies in
                // sequence not yet rewritten and will be handled when the outer loop reaches it.
                if(!enzymePatternMatcher.find() || enzymePatternMatcher.start() >= end-beginMatchAt) {
                    replaced = true;
                    break;
                }
            }
            if(!replaced) {
                throw new DocumentOperationException(
                        "<html><b>No optimization could be found that avoids all of the specified restriction sites.</b>"+
                        "<p>The automated process could not optimize <b>" + unchangedSequence.substring(start, end).toUpperCase() + "</b> at base " + (start+1) + "."
                                + "<br>You can try to use fewer or different enzymes in the restriction set, or may be able to find a partial optimization by hand "
                                + "that avoids the matching sequence and allows the automatic optimization to complete.");
            }
        }
    }

    private static class CodonCandidate implements Comparable {
        String codon;
        double score;

        CodonCandidate(String codon, double adaptiveness) {
            this.codon = codon;
            this.score = adaptiveness;
        }

        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            CodonCandidate candidate = (CodonCandidate) o;

            return codon.equals(candidate.codon);
        }

        public int hashCode() {
            return codon.hashCode();
        }

        public String toString() {
            return codon + "(" + score + ")";
        }

        /**
         * Candidates are ordered by descending score, and ties are broken by descending codon
         * string. Equal codon strings compare as 0, which matches equals and hashCode, so a sorted
         * list never keeps two entries for the same codon.
         */
        public int compareTo(Object o) {
            if(this == o) {
                return 0;
            }
            final CodonCandidate other = (CodonCandidate) o;
            int codc = other.codon.compareTo(codon);
            if(codc == 0) {
                return 0;
            }
            int sc = Double.compare(other.score, score);
            return sc != 0 ? sc : codc;
            // if codons are the same then we return same (0), but otherwise make compare using score or codon if scores are the same.
        }
    }

    private double codonWeight(CodonState originalCodon, CodonState codonState, CodonUsageTable codonUsageTable) {
        // The original codon gets a fixed weight of 0.00001, which is higher than any log
        // adaptiveness at or below 0 (for example, ln(0.9) is about -0.105). This makes the
        // original codon the first choice in each position when candidates are sorted by
        // descending score.
        double weight = codonState.getIndex() == originalCodon.getIndex() ? 0.00001 : codonUsageTable.getLogAdaptiveness(codonState); // bias towards the original codon we are trying to replace
        return weight;
    }

    /**
     * This recursively builds every synonymous codon string for the fragment, one codon position
     * at a time. The score of a string is the sum of its per-codon weights. The number of
     * candidates is the product of the synonym counts per position, so six codons with four
     * synonyms each give 4^6 = 4096 strings. For that reason, running out of memory is reported as
     * a DocumentOperationException.
     */
    private Set<CodonCandidate> getCodonCandidates(CodonUsageTable codonUsageTable, String fragment) throws DocumentOperationException {
        assert fragment.length()%3 == 0;
        GeneticCode code = codonUsageTable.getGeneticCode();
        // Only the first codon of this fragment is fixed at this level. The rest are produced by
        // the recursive call on fragment.substring(3).
        CodonState originalCodon = parseCodon(code, fragment.substring(0, 3));

        AminoAcidState aminoAcid = code.getTranslation(originalCodon);
        Set<CodonState> codonStates = code.getCodonsForAminoAcid(aminoAcid);
        if(codonStates.isEmpty()) {
            throw new DocumentOperationException("Codon Usage Table has no entries for amino acid '" + aminoAcid.getThreeLetterName() + "'");
        }
        Set<CodonCandidate> result = new HashSet<CodonCandidate>();
        if(fragment.length() <= 3) {
            for (CodonState c1 : codonStates) {
                double weight = codonWeight(originalCodon, c1, codonUsageTable);
                result.add(new CodonCandidate(c1.getCode(), weight));
            }
            return result;
        }
        Set<CodonCandidate> followingCandidates = getCodonCandidates(codonUsageTable, fragment.substring(3));
        for (CodonState c1 : codonStates) {
            for (CodonCandidate c2 : followingCandidates) {
                try {
                    result.add(new CodonCandidate(c1.getCode() + c2.codon, codonWeight(originalCodon, c1, codonUsageTable) + c2.score));
                } catch (OutOfMemoryError e) {
                    throw new DocumentOperationException(e.getMessage(), e);
                }
            }
        }
        return result;
    }

    private CodonState parseCodon(GeneticCode code, String codon) throws DocumentOperationException {
        CodonState st = Codons.getState(codon);
        // A null state or an ambiguous state (gaps or ambiguity codes) has no single translation,
        // so it is rejected.
        if(st == null || st.isAmbiguous()) {
            throw new DocumentOperationException("Invalid nucleotide codon triplet '" + codon.toUpperCase() + "'. Ambiguities and gaps are not supported.");
        }
        return st;
    }
}
