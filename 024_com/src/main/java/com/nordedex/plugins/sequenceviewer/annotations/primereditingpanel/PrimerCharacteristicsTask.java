/*
 * Runs a hidden characteristics annotation generator over a synthetic nucleotide document built
 * from a binding site and an optional target, then turns the generated annotations into qualifier
 * results. With a target, the document is the binding, then a poly-A run of overhangLength, then
 * the target, and nested selection ranges point the generator at the two parts. The first
 * generated annotation belongs to the binding site and the second to the target.
 * setProgressListener must be called before calculate, which reads the listener without a null
 * check. Results or an error message are kept in fields, and equality compares every input, with
 * the Tm options compared by their XML.
 */
package com.nordedex.plugins.sequenceviewer.annotations.primereditingpanel;

import com.nordedex.geneious.privateApi.NullIgnoringList;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.plugins.primerDesign.TmOptions;
import com.nordedex.plugins.sequenceviewer.annotations.TrackedAnnotation;
import com.nordedex.utilities.PrimerQualifiers;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jebl.util.ProgressListener;

import org.jdom.Element;

/**
 * Calculates primer characteristics for a binding site and an optional target.
 */
public class PrimerCharacteristicsTask extends CharacteristicsTask {

    private final boolean primer;
    private final BindingSite binding;
    private final BindingSite target;
    /**
     * Number of A bases placed between the binding and the target; it has no effect when there is
     * no target.
     */
    private final int overhangLength;
    private final TmOptions tmOptions;
    private ProgressListener progressListener;
    private QualifierResult bindingResult;
    private QualifierResult targetResult;
    private String errorMessage;

    PrimerCharacteristicsTask(boolean primer, BindingSite binding, BindingSite target, int overhangLength, TmOptions tmOptions) {
        this.primer = primer;
        this.binding = binding;
        this.target = target;
        this.overhangLength = overhangLength;
        this.tmOptions = tmOptions;
    }

    @Override
    void setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    /**
     * Returns null when there is no target; callers use it only when a target exists.
     */
    private CharSequence createOverhang() {
        return target == null ? null : CharSequenceUtilities.repeatedCharSequence("A", overhangLength);
    }

    private NucleotideSequenceDocument createBindingDocument() {
        // With a target, the document is the binding sequence followed by a poly-A overhang and the target sequence
        return new DefaultNucleotideSequence("binding", binding.getSequence() + (target == null ? "" : "" + createOverhang() + target.getSequence()));
    }

    /**
     * For example, with binding length 20, overhang 5 and target length 20, the binding range is
     * built as (0, 0, 0, 19) and holds a target range of (0, 0, 25, 44).
     */
    private SequenceAnnotationGenerator.SelectionRange getBindingRange() {
        return createRange(0, 0, binding.getLength(), getTargetRange());
    }

    private SequenceAnnotationGenerator.SelectionRange getTargetRange() {
        // The target starts after the binding and the overhang.
        return target == null ? null : createRange(0, binding.getLength() + createOverhang().length(), target.getLength(), null);
    }

    /**
     * The end passed on is inclusive: start plus length minus one.
     */
    private static SequenceAnnotationGenerator.SelectionRange createRange(int bindingMin, int targetMin, int length, SequenceAnnotationGenerator.SelectionRange targetRange) {
        return new SequenceAnnotationGenerator.SelectionRange(bindingMin, bindingMin, targetMin, targetMin + length - 1, targetRange);
    }

    private AnnotatedPluginDocument[] createDocuments() {
        return new AnnotatedPluginDocument[] {DocumentUtilities.createAnnotatedPluginDocument(createBindingDocument())};
    }

    /**
     * The mismatch count and pattern are added only when there is at least one mismatch.
     */
    private List<SequenceAnnotationQualifier> getSummaryQualifiers() {
        List<SequenceAnnotationQualifier> qualifiers = new ArrayList<SequenceAnnotationQualifier>();

        int mismatchCount = binding.getMismatchCount();
        if(mismatchCount > 0) {
            qualifiers.add(new SequenceAnnotationQualifier(PrimerQualifiers.MISMATCHES, "" + mismatchCount));
            qualifiers.add(new SequenceAnnotationQualifier(PrimerQualifiers.MISMATCH_PATTERN, binding.getMismatchPattern()));
        }
        return qualifiers;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PrimerCharacteristicsTask that = (PrimerCharacteristicsTask) o;

        if (overhangLength != that.overhangLength) return false;
        if (target != null ? !target.equals(that.target) : that.target != null) return false;
        if (!binding.equals(that.binding)) return false;
        if (primer != that.primer) return false;
        // Tm options are compared through their XML values, and hashCode uses the same form, so
        // the two stay consistent.
        if (!optionsToXml(tmOptions).equals(optionsToXml(that.tmOptions))) return false;

        return true;
    }

    private static Element optionsToXml(TmOptions options) {
        return options.valuesToXML("values");
    }

    @Override
    public int hashCode() {
        // Maps primer to 0 or 1 to seed the hash.
        int result = primer ? 0 : 1;
        result = 31 * result + binding.hashCode();
        result = 31 * result + (target != null ? target.hashCode() : 0);
        result = 31 * result + overhangLength;
        result = 31 * result + optionsToXml(tmOptions).hashCode();
        return result;
    }

    public static SequenceAnnotationGenerator getCharacteristicsGenerator() {
        return PluginUtilities.getSequenceAnnotationGenerator("com.nordedex.plugins.primerDesign.CharacteristicsAnnotationGenerator-hidden");
    }

    /**
     * Fixed order in which extracted qualifiers are listed; extractQualifiers drops qualifiers
     * with any other name.
     */
    public static final List<String> qualifierNames = Arrays.asList(
            PrimerQualifiers.FIRST_CHARACTERISTIC,
            PrimerQualifiers.SECOND_CHARACTERISTIC,
            PrimerQualifiers.THIRD_CHARACTERISTIC,
            PrimerQualifiers.FOURTH_CHARACTERISTIC,
            PrimerQualifiers.FIFTH_CHARACTERISTIC,
            PrimerQualifiers.LENGTH,
            PrimerQualifiers.SEVENTH_CHARACTERISTIC
    );

    /**
     * Throws Canceled when the listener is canceled before or after the work. Otherwise it sets
     * either the result fields or errorMessage and returns normally in both cases.
     */
    @Override
    public void calculate() throws DocumentOperationException.Canceled {
        if(progressListener.isCanceled()) {
            throw new DocumentOperationException.Canceled();
        }
        try {
            // A range made only of gaps leaves an empty binding sequence. This is reported as an
            // error without running the generator, and both results stay null.
            if(binding.getLength() == 0) {
                errorMessage = "Can't calculate primer characteristics because the range selected is entirely gaps";
                return;
            }
            SequenceAnnotationGenerator.SelectionRange range = getBindingRange();
            AnnotatedPluginDocument[] documents = createDocuments();
            SequenceAnnotationGenerator characteristicsGenerator = getCharacteristicsGenerator();
            // The generator supplies options for this document and range; the Tm settings and the
            // primer/probe switch are then applied to them.
            Options options = characteristicsGenerator.getOptions(documents, range);
            applyTmOptions(options, tmOptions);
            options.setValue("primerElseProbeOption", !primer);
            List<SequenceAnnotationGenerator.AnnotationGeneratorResult> result = characteristicsGenerator.generate(documents, range, progressListener, options);
            // One input document gives one result, whose annotations come one per sequence: index
            // 0 is the binding and index 1 the target.
            assert result.size() == 1; // We submitted one document
            List<SequenceAnnotation> results = result.get(0).getAnnotationsToAdd();
            assert results.size() == (target == null ? 1 : 2); // There should be 1 result for each sequence

            // Binding result
            SequenceAnnotation bindingResult = results.get(0);
            // Each result is sized from its own site, so the binding and target lengths each
            // include their own tail.
            this.bindingResult = new QualifierResult(adjustLengthQualifiers(toQualifiers(bindingResult)), binding);

            if(target != null) {  // Target result
                SequenceAnnotation targetResult = results.get(1);
                this.targetResult = new QualifierResult(adjustLengthQualifiers(toQualifiers(targetResult)), target);
            }
        }
        catch (DocumentOperationException e) {
            // A generator failure becomes an HTML error message instead of propagating as an
            // exception.
            errorMessage = "Primer3 could not calculate characteristics.<br><br>Reason: " + insertLineBreaks(e.getMessage());
        }
        // Checks cancellation again, so a cancel during generation is still reported as Canceled.
        if(progressListener.isCanceled()) {
            throw new DocumentOperationException.Canceled();
        }
    }

    /**
     * Copies the Tm settings into the generator's salt-concentration child options through an XML
     * round trip.
     */
    static void applyTmOptions(Options options, TmOptions tmOptions) {
        ((Options)options.getChildOptions().get("saltConcentrationOptions")).valuesFromXML(optionsToXml(tmOptions));
    }

    /**
     * Rewrites only the length qualifier by adding both sites' tail lengths; for example, 20 with
     * tails of 4 and 0 becomes 24. Other qualifiers pass through unchanged.
     */
    private List<SequenceAnnotationQualifier> adjustLengthQualifiers(List<SequenceAnnotationQualifier> qualifiers) {
        List<SequenceAnnotationQualifier> qualsList = new ArrayList<SequenceAnnotationQualifier>();
        for(SequenceAnnotationQualifier qual : qualifiers) {
            if(PrimerQualifiers.LENGTH.equals(qual.getName())) {
                int length = Integer.parseInt(qual.getValue());
                length += binding.getTailLength() + target.getTailLength();
                qual = new SequenceAnnotationQualifier(PrimerQualifiers.LENGTH, "" + length);
            }
            qualsList.add(qual);
        }
        return qualsList;
    }

    /**
     * Lists the generated qualifiers in fixed order, then any mismatch summary, then the 'created
     * by' marker that getUserQualifiers later removes.
     */
    private List<SequenceAnnotationQualifier> toQualifiers(SequenceAnnotation result) {
        List<SequenceAnnotationQualifier> resultQualifiers = extractQualifiers(result, false);
        resultQualifiers.addAll(getSummaryQualifiers());
        resultQualifiers.add(new SequenceAnnotationQualifier("created by", "primer3"));
        return resultQualifiers;
    }

    /**
     * Reads the existing qualifiers from an annotation, including its stored mismatch data.
     */
    public static List<SequenceAnnotationQualifier> getQualifiers(TrackedAnnotation oldValue) {
        return extractQualifiers(oldValue.getAnnotation(), true);
    }

    /**
     * Indexes the qualifiers by name, so with duplicate names the last one wins, then lists them
     * in qualifierNames order.
     */
    private static List<SequenceAnnotationQualifier> extractQualifiers(SequenceAnnotation result, boolean includeWellMismatches) {
        Map<String, SequenceAnnotationQualifier> qualifierMap = new HashMap<String, SequenceAnnotationQualifier>();
        for(SequenceAnnotationQualifier qual : result.getQualifiers()) {
            qualifierMap.put(qual.getName(), qual);
        }
        List<SequenceAnnotationQualifier> resultQualifiers = new NullIgnoringList<SequenceAnnotationQualifier>();
        for(String qualName : qualifierNames) {
            resultQualifiers.add(qualifierMap.get(qualName));
        }
        if(includeWellMismatches) {
            // A stored mismatch count of 0 is left out, while the pattern is added without any
            // check on its value.
            SequenceAnnotationQualifier mismatches = qualifierMap.get(PrimerQualifiers.MISMATCHES);
            if(mismatches != null && !"0".equals(mismatches.getValue())) {
                resultQualifiers.add(mismatches);
            }
            resultQualifiers.add(qualifierMap.get(PrimerQualifiers.MISMATCH_PATTERN));
        }
        return resultQualifiers;
    }

    /**
     * Each key is a phrase after which its value is inserted; ImmutableMap keeps the entries in
     * this order.
     */
    private static final Map<String, String> ERROR_REPLACEMENTS = ImmutableMap.of(
            "Could not analyze the given primer.", "<br><br>",
            "Support button", "<br>"
    );

    /**
     * Changes only the first occurrence of each phrase; for example, 'Could not analyze the given
     * primer. Too short' becomes 'Could not analyze the given primer.<br><br> Too short'.
     */
    private String insertLineBreaks(String message) {
        for(Map.Entry<String, String> pair : ERROR_REPLACEMENTS.entrySet()) {
            int i = message.indexOf(pair.getKey());
            if(i != -1) {
                i += pair.getKey().length();
                message = message.substring(0, i) + pair.getValue() + message.substring(i);
            }
        }
        return message;
    }

    @Override
    String getErrorMessage() {
        return errorMessage;
    }

    @Override
    QualifierResult getBindingResult() {
        return bindingResult;
    }

    @Override
    QualifierResult getTargetResult() {
        return targetResult;
    }

    /**
     * Same length rule as QualifierResult: the binding length plus its tail.
     */
    @Override
    int getLength() {
        return binding.getLength() + binding.getTailLength();
    }
}
