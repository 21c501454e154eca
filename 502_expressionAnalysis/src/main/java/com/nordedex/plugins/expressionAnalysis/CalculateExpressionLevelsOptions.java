/*
 * Builds the options panel for expression calculation, with a summary label, a combo box for how
 * ambiguously mapped reads are counted (default weighted), a combo box for the annotation type
 * (default CDS) and an optional warning label. The generator reads these through
 * getMultipleMappingStrategy and getAnnotationType, which turn the chosen OptionValue into an enum
 * constant or a type name. multipleMappingQualifier turns a strategy into a labelled qualifier.
 * getOptionsHelp supplies the HTML help text.
 */
package com.nordedex.plugins.expressionAnalysis;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.util.Arrays;

public class CalculateExpressionLevelsOptions extends Options {

    /**
     * getMultipleMappingStrategy compares the selected value to these three instances with equals,
     * so they are the only strategies it accepts.
     */
    private static final OptionValue weightedOption = new OptionValue("weighted", "Count as partial matches", "weight each read by the number of annotations it maps to (recommended)");
    private static final OptionValue excludeOption = new OptionValue("doNotCount", "Exclude from calculations");
    private static final OptionValue countFullOption = new OptionValue("countFull", "Count as multiple full matches");

    /**
     * Serves both as the combo box label (with a colon added) and as the qualifier name in
     * multipleMappingQualifier.
     */
    public static final String ambiguousReadsLabel = "Ambiguously Mapped Reads";
    public static final String optionsSummary = "Calculates RPKM, FPKM and TPM for each annotation on the reference sequence.";
    /**
     * Holds HTML line breaks. The tooltip wraps it in html tags and the help text flattens the
     * breaks, so "if a" + "<br>read" reads as "if a read".
     */
    public static final String multipleMappingDescription = "For reads that map to multiple locations, or reads that map to a location that intersect multiple annotations, these may either be<br>" +
            "counted as partial matches, excluded from the calculations, or counted as full matches to each location they map to. For example if a" +
            "<br>read maps to two locations, then it will be counted as if 0.5 reads mapped to each of the two locations.";
    /**
     * Final and set in the constructor; the getter and setter both read and write the strategy
     * through it.
     */
    private final ComboBoxOption<OptionValue> multipleMappingStrategyOption;
    private static final OptionValue cdsOption = new OptionValue("CDS", "CDS");
    private static final OptionValue geneOption = new OptionValue("gene", "Gene");
    private static final OptionValue mrnaOption = new OptionValue("mRNA", "mRNA");
    private static final OptionValue orfOption = new OptionValue("ORF", "ORF");
    private static final OptionValue mirnaOption = new OptionValue("miRNA", "miRNA");
    private static final OptionValue ncrnaOption = new OptionValue("ncRNA", "ncRNA");
    /**
     * Public, unlike the other type values. Its name "RNA" is what getAnnotationType returns when
     * it is chosen.
     */
    public static final OptionValue rnaOption = new OptionValue("RNA", "RNA", "Any annotation type that ends with RNA");
    private final ComboBoxOption<OptionValue> annotationTypeOption;

    /**
     * Creates options for the {@link com.nordedex.plugins.expressionAnalysis.CalculateExpressionLevelsAnnotationGenerator}
     *
     * @param showWarningToSelectAllContigs if true, additional text will be added warning the user that correct
     *                                      results can only be obtained if all related contigs are run on at once.
     */
    public CalculateExpressionLevelsOptions(boolean showWarningToSelectAllContigs) {
        // The summary label and the strategy combo each sit in their own horizontal-alignment
        // block, and both span the panel.
        beginAlignHorizontally(null, false);
        addLabel("<html><center><font color=gray>" + optionsSummary + "</font></center></html>").setSpanningComponent(true);
        endAlignHorizontally();
        beginAlignHorizontally(null, false);
        // The list order sets the combo order; weightedOption is the default.
        multipleMappingStrategyOption = addComboBoxOption("multipleMappingStrategy", ambiguousReadsLabel + ":", Arrays.asList(weightedOption, excludeOption, countFullOption), weightedOption);
        multipleMappingStrategyOption.setSpanningComponent(true);
        multipleMappingStrategyOption.setDescription("<html>" + multipleMappingDescription + "</html>");
        endAlignHorizontally();

        // CDS is the default. ORF comes last in the combo even though it is declared before the
        // RNA types.
        annotationTypeOption = addComboBoxOption("annotationType", "Annotation Type:", Arrays.asList(cdsOption, geneOption, mrnaOption, mirnaOption, ncrnaOption, rnaOption, orfOption), cdsOption);
        annotationTypeOption.setDescription("<html>Calculates expression levels for reads that map to annotations of this type.<br>" +
                "If you want to run this on an annotation type not listed here, you can rename your annotations to one of these types<br>" +
                "by selecting 'Edit all " + "this type annotations' from the drop down menu for that annotation type in the Sequence Viewer.</html>");

        // The generator passes true only for a single-document selection and for the general
        // options.
        if (showWarningToSelectAllContigs) {
            beginAlignHorizontally(null, false);
            addLabel("<html><center><b>Warning:</b> If these reads were mapped to multiple reference sequences,<br>" +
                    "for correct results you must select and run this on all contigs at once.</center></html>").setSpanningComponent(true);
            endAlignHorizontally();
        }
    }

    enum MultipleMappingStrategy {
        Weighted, Exclude, CountFull
    }

    /**
     * Any selected value other than the three known instances throws IllegalStateException.
     */
    public MultipleMappingStrategy getMultipleMappingStrategy() {
        OptionValue optionValue = multipleMappingStrategyOption.getValue();
        if(optionValue.equals(weightedOption)) {
            return MultipleMappingStrategy.Weighted;
        }
        if(optionValue.equals(excludeOption)) {
            return MultipleMappingStrategy.Exclude;
        }
        if(optionValue.equals(countFullOption)) {
            return MultipleMappingStrategy.CountFull;
        }
        throw new IllegalStateException();
    }

    public void setMultipleMappingStrategy(MultipleMappingStrategy strategy) {
        OptionValue newValue = strategy == MultipleMappingStrategy.Weighted ? weightedOption : strategy == MultipleMappingStrategy.CountFull ? countFullOption : strategy == MultipleMappingStrategy.Exclude ? excludeOption : null;
        multipleMappingStrategyOption.setValue(newValue);
    }

    /**
     * Exclude gives the qualifier "Ambiguously Mapped Reads" with the value "Exclude from
     * calculations". Any strategy other than Weighted or Exclude, null included, gets the
     * count-full label.
     */
    public static SequenceAnnotationQualifier multipleMappingQualifier(MultipleMappingStrategy strategy) {
        return new SequenceAnnotationQualifier(ambiguousReadsLabel, strategy == MultipleMappingStrategy.Weighted ? weightedOption.getLabel() : strategy == MultipleMappingStrategy.Exclude ? excludeOption.getLabel() : countFullOption.getLabel());
    }

    /**
     * Returns HTML help covering sample grouping, how reads are counted, the RPKM, FPKM and TPM
     * formulas, and how to view and export the values. It reuses actionName and
     * expressionTrackName, so renaming them changes the text.
     */
    @Override
    public String getOptionsHelp() {
        // The RPKM formula given here works out, for 500 reads on a 2000-long annotation with
        // 10,000,000 mapped reads, to 500 × 10^9 / (2000 × 10^7) = 25.
        return "Calculates RPKM, FPKM and TPM for each annotation on the reference sequence.<br>" +
                "<br>" +
                "If you have multiple reference sequences for each sample (e.g. reads mapped to multiple chromosomes), " +
                "all contigs from a single sample should be selected and run in a single step. Geneious will automatically " +
                "group contigs by the <i>Sample</i> field (which is added automatically during mapping based on the name " +
                "of the document being mapped), so multiple samples can be selected simultaneously for a single run of " +
                "<i>" + CalculateExpressionLevelsAnnotationGenerator.actionName + "</i>.<br>" +
                "<br>" +
                "To calculate differential expression between samples you need to run " +
                "<i>" + CalculateExpressionLevelsAnnotationGenerator.actionName + "</i> for each sample separately and " +
                "then compare the results using <i>Compare Expression Levels</i>." +
                "<h4>Counting</h4>" +
                "The three metrics are calculated by normalizing the count of reads that map to each annotation. If a read " +
                "at least partially intersects at least one interval from an annotation, then it will be treated as though " +
                "that read mapped to that annotation.<br>" +
                "<br>" +
                multipleMappingDescription.replace("<br>", " ") + "<br>" +
                "<br>" +
                "When calculating statistics, reads that don't map or map outside of an annotation are ignored." +
                "<h4>RPKM</h4>" +
                "Reads per kilobase per million normalizes the raw count by transcript length and sequencing depth.<br>" +
                "<br>" +
                "RPKM = (CDS read count * 10^9) / (CDS length * total mapped read count)" +
                "<h4>FPKM</h4>" +
                "Same as RPKM except if the data is paired then only one of the mates is counted, ie. fragments are counted rather than reads." +
                "<h4>TPM</h4>" +
                "Transcripts per million (as proposed by Wagner et al 2012) is a modification of RPKM designed to be consistent " +
                "across samples. It is normalized by total transcript count instead of read count in addition to average read length.<br>" +
                "<br>" +
                "TPM = (CDS read count * mean read length * 10^6) / (CDS length * total transcript count)" +
                "<h4>Results</h4>" +
                "By default, annotations are colored based on the " + "TPM" + " property, " +
                "ranging from blue for 0, through to white for the mean " + "TPM" + ", up to red for " +
                "the highest " + "TPM" + " for any gene in the sample. In the results view, by clicking on " +
                "the little down arrow to the left of the track's name, you can choose to color by a different property.<br>" +
                "<br>" +
                "The values for RPKM, FPKM and TPM, as well as the raw read counts, are entered as properties on the annotation and can be " +
                "displayed by mousing over an annotation. To export these values as a table, switch to the Annotations tab above " +
                "the sequence viewer then click the 'Track' button and choose the '" + CalculateExpressionLevelsAnnotationGenerator.expressionTrackName + "' track to display. " +
                "Then click the Columns button and add the columns for FKPM, RPKM, TPM and/or the raw counts. Once you have the " +
                "columns you need, you can export the table in .csv format by clicking 'Export table'.";
    }

    /**
     * Returns the selected OptionValue's name, such as "CDS" or "mRNA"; createCalculator rejects
     * an empty name.
     */
    public String getAnnotationType() {
        return annotationTypeOption.getValue().getName();
    }
}
