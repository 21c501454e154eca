/*
 * Supplies the HTML help text for a two-condition differential expression analysis, along with a
 * one-line description. Each text is built and returned by its own package-private static method.
 * The class holds no state beyond one constant field, so the methods can be called in any order
 * and as often as needed. Three methods return bare HTML fragments. Only the results text is
 * wrapped in its own html and /html tags, so it can stand as a complete HTML document on its own.
 */
package com.nordedex.plugins.expressionAnalysis;

import com.nordedex.geneious.publicapi.utilities.StringUtilities;

/**
 * Holds only static members and is never instantiated within this file. Its members have package
 * access, so only classes in the same package can read the help text or the description.
 */
public class DifferentialExpressionHelp {
    /**
     * One-sentence plain-text summary of the analysis, with no markup, unlike the HTML returned by
     * the methods below. Being static final and initialised with a literal, it is a compile-time
     * constant that same-package code can read directly.
     */
    static final String description = "Find differentially expressed genes between two conditions with a single replicate each.";

    /**
     * Returns the help text for the choice of counted values and the normalization method. It
     * describes four normalization options, each introduced with bold text after a double line
     * break.
     */
    static String getNormalizationHelp() {
        // The text is made only of string literals joined with +, so it is a constant expression:
        // every call returns the same interned String with no concatenation at run time. It uses
        // h2 headings, the same level as the Results heading in getResultsHelp, rather than the h3
        // used by the fit-type text.
        return "<h2>Values to Compare</h2>" +
                "Either read counts, fragment counts, or transcript counts from each annotation can be compared. Since a single transcript can produce multiple reads and fragments, " +
                "the number of reads and fragments produced aren't independent events so the confidence values produced by comparing these are unlikely to be accurate. For this " +
                "reason we recommend comparing samples using transcript counts." +
                "<h2>Normalization</h2>" +
                "Since different samples produce different quantities of transcripts, in order to compare values between samples the counts need to be normalized using one of the " +
                "following methods." +
                "<br/><br/><b>Total Count</b>: The counts in each gene are scaled according to the total number of transcripts mapped to all genes. For example, if one sample has " +
                "twice as many transcripts mapped as the other sample, then the counts for each gene need to be halved to make them comparable with the other sample." +
                "<br/><br/><b>Median Expression</b>: The expression level of all expressed genes from the sample are calculated and the median values of these from each sample are " +
                "used to normalize." +
                "<br/><br/><b>Total Count Excluding Upper Quartile</b>: The expression level of all expressed genes from the sample are calculated and the total number of reads, " +
                "fragments, or transcripts from the lowest 75% of those are totaled. Values are normalized between samples based on this total." +
                "<br/><br/><b>Median of Gene Expression Ratios</b>: For each gene the ratio of the expression level between samples is calculated. Then the median ratio across all " +
                "expressed genes is used as the normalization scale. This normalization method is the same as that implemented by " +
                "<a href=\"http://genomebiology.biomedcentral.com/articles/10.1186/gb-2010-11-10-r106\">DESeq</a>." +
                "<br/><br/>These normalization methods (and more) are described and compared by <a href=\"http://bib.oxfordjournals.org/content/early/2012/09/15/bib.bbs046.long\">Dillies <i>et al</i> " +
                "(2012)</a>, who recommend using 'Median of Gene Expression Ratios' rather than the other three normalization methods implemented here. One reason for this is that " +
                "a few highly expressed genes can greatly affect the total number of transcripts produced, so this can distort the fraction of the total reads that contribute to " +
                "genes with lower expression. The choice of normalization method determines the 'Differential Expression Ratio' for each gene.";
    }

    /**
     * Returns the help text explaining the three fit types a user can pick for the dispersion
     * model, with the parametric one described as the default.
     */
    static String getFitTypeHelp() {
        // Each fit type gets an h3 heading and a bulleted list. The formulas sit in pre elements
        // so they keep monospaced layout inside the HTML. Like the normalization text, this is one
        // constant literal expression.
        return "The Fit Type defines the model that will be used by DESeq2 to explain the observed dispersion of read counts:" +
                "<br/>" +
                "<h3>Parametric</h3>" +
                "<ul>" +
                "   <li>The default model</li>" +
                "   <li>Fits a dispersion-mean relation using the equation <pre>dispersion = asymptotic dispersion + extra Poisson / mean</pre></li>" +
                "   <li>Use when decreasing gene-wise dispersion estimates over the mean are observed</ul>" +
                "<h3>Local</h3>" +
                "<ul>" +
                "   <li>The locfit package is used to fit a local regression of <pre>log(dispersions) / log(base mean)</pre>The points are weighted using the normalized mean count.</li>" +
                "   <li>Use when the parametric method fails, such as when there is an insufficient number of data points</ul>" +
                "<h3>Mean</h3>" +
                "<ul>" +
                "   <li>This model uses the mean of a gene-wise dispersion estimates</li>" +
                "   <li>Use when there is no apparent dispersion estimates over the mean</li>" +
                "</ul>";
    }

    /**
     * Returns the help text on assigning samples to conditions A and B, either by hand or from a
     * track property that has exactly two values.
     */
    static String getConditionsHelp() {
        return "Samples can either be assigned to conditions manually, by selecting either A or B in the <i>Assign Conditions</i> table for each " +
                "expression track (sample), or Geneious can automatically assign samples to conditions using a field on the expression tracks." +
                "<br/><br/>You can select any properties on <i>Expression Level</i> tracks that have exactly two values for Geneious to use for " +
                "automatically assigning conditions. To do this, you first need to set up a Meta-data property for Geneious to use." +
                "<br/><br/><h3>Setting up Meta-data properties</h3>" +
                "You can either add a Meta-data field to the sample reads before assembly or to the sample contigs prior to running " +
                "<b>Calculate Expression Levels</b> (Geneious will then propagate the information to create a property on the <i>Expression Level</i> " +
                "track), or add a property directly to the <i>Expression Level</i>  tracks." +
                "<br/><br/>To add a Meta-data field to your samples, go to the <b>Info</b> tab and <i>Create</i> a new Meta-data type in " +
                "<b>Edit Meta-Data Types</b>, then add a field of this type with <b>Add Meta-Data</b>. For example, you could add a Meta-data" +
                " field of type \u2019Cancer\u2019 with values \u2019Yes\u2019 and \u2019No\u2019. Meta-data fields must have exactly two values to" +
                " be used for automatically assigning conditions." +
                "<br/><br/>To add a property directly to the expression level tracks, click on the arrow to the left of the track name, choose" +
                " <b>Edit Fields</b> and then <b>Add</b> a new property.";
    }

    /**
     * Returns the full results help as a complete html document. Unlike the other three methods,
     * it embeds values computed at run time, so a new String is built on each call.
     */
    static String getResultsHelp() {
        // Property names such as Differential Expression Log2 Ratio are spliced in as separate
        // literals, so each name appears the same way wherever it is used in this text.
        // StringUtilities.commaFormat(1000000L) is called twice, once for the ratio cap and once
        // for the log2 ratio cap. This makes the whole expression non-constant. The bare double
        // 5.0 is turned into text by standard Java string conversion, which gives "5.0", so the
        // ratio colouring limit reads "+/- 5.0". The confidence limit, by contrast, is written
        // directly as the literal "+/-8.0". The ratio rule the text describes works like this: a
        // normalized ratio of 0.25 is below one, so it is shown as -1/0.25 = -4, while a ratio of
        // 4 stays 4.
        return "<html>Use <i>Calculate Expression Levels</i> to find differentially expressed genes between two conditions. The Geneious method allows " +
                "comparison of two single-sample conditions, while the DESeq method allows comparison of two multi-sample conditions." +
                "<br/><br/>More details about the Geneious analysis method and options, along with details of the p-value calculation, are available in the " +
                "Comparing Expression Levels section of the <a href=\"http://assets.docs.example/manual/10.1/index.html\">Geneious Manual</a>. " +
                "For more information about the DESeq2 method refer to <a href=\"http://genomebiology.biomedcentral.com/articles/10.1186/s13059-014-0550-8\">Love <i>et al</i> (2014)</a>." +
                "<br/><br/>If your data is mapped to multiple reference sequences, <i>Calculate Expression Levels</i> should be run on all reference " +
                "sequences at once. When using one of the \u2018Total Counts\u2019, \u2018Total Counts Excluding Upper Quartile\u2019, or " +
                "\u2018Median Expression\u2019 Geneious normalization methods, you may optionally run the operation on one reference sequence at a time." +
                "<br/>" +
                "<h3>Prerequisites</h3>" +
                "To compare expression levels, you must first map your sample data sets to reference sequence(s), " +
                "then run <i>Calculate Expression Levels</i> on the contigs from each data set. This will save an Expression Level track for each contig " +
                "on the reference sequence(s), which can be selected for comparison." +
                "<br/><br/>"
                + "  <h2>Results</h2>"
                + "Results are displayed as a <i>Diff Expression</i> annotation track on the reference sequence, colored by the property <i>Differential Expression Confidence</i>. "
                + " To change the annotation coloring, click the arrow to the left of the track name and choose <b>Color by / Heatmap</b>. "
                + " For example, you may prefer to color by <i>" + "Differential Expression Log2 Ratio" + "</i> once you have filtered at an appropriate confidence level (e.g using an " +
                "\"abs>6\" filter)." +
                "<br/><br/>The results may be exported as a table in *.csv format from the <b>Annotations</b> tab above the sequence viewer. Click the " +
                "<b>Track</b> button and choose the <i>Expression</i> track to display. Then click the <b>Columns</b> button and add the results " +
                "columns you wish to display. Use the <b>Export table</b> button to export the displayed values." +
                "<br/><br/>For both the DESeq2 and Geneious methods, each <i>Expression Difference</i> annotation produced will have the following properties:" +
                "<br/><br/><b>" + "Differential Expression p-value" + "</b>: A p-value indicating the confidence that this gene is differentially expressed." +
                "<br/><br/><b>" + "Differential Expression Absolute Confidence" + "</b>: The negative base 10 log of the p-value. This field is useful for filtering on. For example" +
                " in the 'Filter' box on the results, you could type 'absolute confidence>6' (without quotes) to only show genes that we are fairly confident have " +
                "differential expression. Since filtering works on partial property names, in most cases just a shorter filter like \"abs>6\" is sufficient unless " +
                "your genes have existing numeric properties containing the text \"abs\"." +
                "<br/><br/><b>" + "Differential Expression Confidence" + "</b>: The negative base 10 log of the p-value, but adjusted to be negative for genes that are under expressed" +
                " in sample 2 compared to sample 1, or positive for over expressed genes. The results are colored based on this property, from blue for under " +
                "expressed genes, through to white for genes that are not differentially expressed, through to red for genes that are over expressed. Confidence " +
                "coloring reaches maximum intensity at " + "+/-8.0" + "." +
                "<br/><br/><b>" + "Differential Expression Ratio" + "</b>: (Geneious method only) The ratio of the normalized values between the two samples, but ratios less than " +
                "one are replaced with -1/value. This results in a value greater than 1 for over expressed genes and less than -1 for under expressed genes. " +
                "When one sample has no or very low expression, the ratio is capped at +/- " + StringUtilities.commaFormat(1000000L) + ". Ratio coloring reaches maximum intensity at " +
                "+/- " + 5.0 + "." +
                "<br/><br/><b>" + "Differential Expression Log2 Ratio" + "</b>: The base 2 logarithm of the ratio of the normalized values between the two samples. When one " +
                "sample has no or very low expression, the log2 ratio is capped at +/- " + StringUtilities.commaFormat(1000000L) + "." +
                "<br/><br/>Although results are colored by '" + "Differential Expression Confidence" + "' by default, you may prefer to switch to '" +
                "Differential Expression Log2 Ratio" + "' coloring once you have filtered at an appropriate confidence level (e.g using an " +
                "\"abs>6\" filter). To do this click the arrow to the left of the track name and choose 'Color by / Heatmap...'</html>";
    }

}
