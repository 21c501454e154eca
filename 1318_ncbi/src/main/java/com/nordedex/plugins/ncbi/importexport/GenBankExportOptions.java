/*
 * Builds the options panel shown before a GenBank export, holding only the questions that the
 * chosen documents raise. forDocuments runs the checks (annotation strictness and truncated
 * translations, long or spaced sequence names, full contig downloads, notes to export, modified
 * entries) and returns null when none of them apply. Otherwise it passes the results to the
 * private constructor. The constructor adds each control only when its check applies and leaves
 * the field null otherwise, so each getter and setter of a conditional control copes with its
 * absence and falls back to a fixed answer. Two hidden options are always created and are read
 * without a null check.
 */
package com.nordedex.plugins.ncbi.importexport;

import com.nordedex.geneious.common.links.HelpLinks;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.RuntimeDocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.plugins.ncbi.documents.GenBankContigFullSequence;
import com.nordedex.plugins.ncbi.documents.GenBankSequenceDocument;
import com.nordedex.utilities.AnnotationConverter;

import java.awt.Font;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;

import javax.swing.JLabel;

import jebl.util.ProgressListener;

public class GenBankExportOptions extends Options {
    /**
     * Present only when the annotations are not already strict; isStrictFormat reads the chosen
     * value by its name.
     */
    private final RadioOption<OptionValue> strictFormatOption;
    private static final OptionValue[] strictFormatValues = new OptionValue[] {
            new OptionValue("strict", "Convert annotations to strict GenBank format"),
            new OptionValue("lax", "Export annotations as they are")
    };

    private final RadioOption<OptionValue> contigOrSequenceOption;
    private static final OptionValue[] contigOrSequenceValues = new OptionValue[] {
            new OptionValue("contig", "Export with Contig field"),
            new OptionValue("sequence", "Export with sequence field")
    };

    private final BooleanOption longNameOption;
    private final BooleanOption replaceSpacesOption;

    private final BooleanOption exportMetadataOption;
    private final GenBankMetadataOptions metadataOptions;

    private final BooleanOption omitAccessionOption;
    private final BooleanOption includeFeaturesOption;
    private final BooleanOption fixTruncatedOption;

    /**
     * Passes values that make every conditional control appear: non-strict annotations, long and
     * spaced names, one contig, a modified entry, truncated translations, and metadata options
     * built over every registered note type.
     */
    public static GenBankExportOptions createDefault() {
        return new GenBankExportOptions(1, false, true, true, 1, true, new GenBankMetadataOptions(), true);
    }

    /**
     * @param documents Documents to check before exporting in GenBank format
     * @return The ExportOptions to use if there is anything the user needs to decide on (annotations not in strict GenBank format,
     * problematic names, contigs, meta-data or truncated translations).  Null otherwise.
     */
    public static GenBankExportOptions forDocuments(AnnotatedPluginDocument[] documents){

        // Handed to the strictness check and read afterwards; nothing else in this method writes
        // it.
        AtomicBoolean hasTruncatedTranslation = new AtomicBoolean(false);

        boolean annotationsInStrictGenbankFormat;
        try {
            annotationsInStrictGenbankFormat = AnnotationConverter.areAnnotationsStrict(documents, hasTruncatedTranslation);
        }catch (IllegalArgumentException e){
            // If the check rejects the documents with IllegalArgumentException, no options panel
            // is offered, the same result as when nothing needs deciding.
            return null;
        }

        AtomicBoolean hasNameLongerThan16Chars = new AtomicBoolean(false);
        AtomicBoolean nameContainsSpace = new AtomicBoolean(false);

        // compareAndSet(false, x) only ever moves a flag from false to true, so once any name
        // trips a flag it stays set. The lambda returns true once both flags are set, which ends
        // the scan early because nothing more can change. Example: the names "abc" and "a very
        // long name here" set both flags on the second sequence and stop the scan.
        anySequenceMatches(documents, sequenceDocument -> {
            String name = sequenceDocument.getName();
            hasNameLongerThan16Chars.compareAndSet(false, name.length() > 16);
            nameContainsSpace.compareAndSet(false, name.contains(" "));
            return hasNameLongerThan16Chars.get() && nameContainsSpace.get();
        });

        int numContigs = countFullContigDocuments(documents);

        GenBankMetadataOptions metadataOptions = new GenBankMetadataOptions(documents);
        // Any single finding is enough to build the panel; with none of them the method falls
        // through to return null.
        if (!annotationsInStrictGenbankFormat || hasNameLongerThan16Chars.get() || nameContainsSpace.get() || numContigs > 0 || metadataOptions.hasNotes()  || hasTruncatedTranslation.get()) {
            boolean someAreModifiedContigs = false;
            for (AnnotatedPluginDocument document : documents) {
                // A document that cannot be loaded throws here rather than being skipped; the null
                // check covers a null result.
                PluginDocument doc = document.getDocumentOrThrow(RuntimeDocumentOperationException.class);
                if (doc != null) {
                    // A missing field value counts as unmodified, and the first document flagged
                    // true is enough, so the loop stops there.
                    Boolean modified = (Boolean) doc.getFieldValue(GenBankSequenceDocument.MODIFIED_FIELD.getCode());
                    if (modified != null && modified) {
                        someAreModifiedContigs = true;
                        break;
                    }
                }
            }
            return new GenBankExportOptions(documents.length, annotationsInStrictGenbankFormat, hasNameLongerThan16Chars.get(), nameContainsSpace.get(), numContigs, someAreModifiedContigs, metadataOptions, hasTruncatedTranslation.get());
        }
        return null;
    }

    private static int countFullContigDocuments(AnnotatedPluginDocument[] documents) {
        int numContigs = 0;
        for (AnnotatedPluginDocument document : documents) {
            // An unloaded document gives null, which fails both instanceof tests and is not
            // counted.
            PluginDocument doc = document.getDocumentOrNull();
            if(doc instanceof GenBankSequenceDocument){
                if(doc instanceof GenBankContigFullSequence){
                    numContigs++;
                }
            }
        }
        return numContigs;
    }

    /**
     * Each conditional control is created only when its flag asks for it, and the fields of absent
     * controls are set to null. Blank labels act as spacers between groups, depending on which
     * groups are shown.
     */
    private GenBankExportOptions(int numDocuments, boolean annotationsInStrictGenbankFormat, boolean hasNameLongerThan16Chars, boolean nameContainsSpace, final int numContigs, boolean hasModifiedContigs, GenBankMetadataOptions metaDataOptions, boolean hasTruncatedTranslatableAnnos) {
        super(GenBankExportOptions.class);
        final String longNameQuestion = "Allow names longer than 16 characters";
        final String longNameHelp = "<html>Genbank format specifies a maximum LOCUS name length of 16 characters.<br>" +
                "Ignoring this restriction by selecting this checkbox may result in files failing to import, or importing incorrectly,<br>" +
                "in some programs, due to shifting of other values in the same line (e.g. sequence length, molecule type, ...).</html>";

        final String spaceInNameQuestion = "Replace spaces in names with underscores";
        final String spaceInNameHelp = "<html>Genbank format and some parsers assume the LOCUS name to be a contiguous identifier, uninterrupted by spaces.<br>" +
                "Spaces in the name may result in files failing to import, or importing incorrectly,<br>" +
                "in some programs, if those programs use a token-based approach of parsing the file.</html>";

        // Set when the annotation-format or name questions are shown; it controls the spacer
        // before the contig question and whether the strict-format help link appears.
        final boolean showSpacerLabelBeforeContigQuestion = (!annotationsInStrictGenbankFormat || hasNameLongerThan16Chars || nameContainsSpace);
        // Set when a contig question or a metadata section is shown; it decides whether a spacer
        // goes before the modified-entry notice and the help link.
        final boolean showSpacerLabelBeforeMetadataQuestion = numContigs > 0 || metaDataOptions.hasNotes();

        // The heading is always added but is visible only when one of the two controls below it,
        // the strict-format radio or the truncated-translation checkbox, will exist.
        addLabel("<html><b>Annotation Types & Qualifiers</b></html>").setVisible(!annotationsInStrictGenbankFormat || hasTruncatedTranslatableAnnos);
        if (annotationsInStrictGenbankFormat) {
            strictFormatOption = null;
        } else {
            // Defaults to the second value, which exports annotations as they are.
            strictFormatOption = addRadioOption("strict", "", strictFormatValues, strictFormatValues[1], Alignment.VERTICAL_ALIGN);
        }

        if(hasTruncatedTranslatableAnnos) {
            // Checked by default, so truncated CDS translations are regenerated unless the user
            // opts out.
            fixTruncatedOption = addBooleanOption("fixTruncated", "<html>Generate new <i>translation</i> qualifiers for truncated CDS annotations</html>", true);
            fixTruncatedOption.setHelp("<html><b>Exports the automatic translation of truncated CDS annotations instead of the annotatated translation.</b><br/><br/>Many CDS annotations have <i>translation</i> properties which were imported from the original GenBank sequences. These properties normally reflect full-length CDS regions and may not be accurate if you have modified your sequence (e.g. by extracting a region).<br/><br/>Check this option to export the automatically generated translation of truncated CDS annotations with <i>translation</i> properties, or uncheck it to export the original annotated translation. If the genetic code is specified on the annotation or sequence document, CDS anotations will be translated using this value, or using the Standard genetic code if no value is specified.</html>");
        } else {
            fixTruncatedOption = null;
        }

        if (hasNameLongerThan16Chars || nameContainsSpace) {
            addLabel("<html><b>Sequence Names (Locus)</b></html>");
        }
        if(hasNameLongerThan16Chars){
            // Defaults to allowing names longer than 16 characters.
            longNameOption = addBooleanOption("longName", longNameQuestion, true);
            longNameOption.setDescription(longNameHelp);
        }
        else{
            longNameOption = null;
        }
        if(nameContainsSpace){
            replaceSpacesOption = addBooleanOption("replaceSpaces", spaceInNameQuestion, true);
            replaceSpacesOption.setDescription(spaceInNameHelp);
        }
        else{
            replaceSpacesOption = null;
        }

        if(showSpacerLabelBeforeContigQuestion) {
            addLabel(" ");
        }
        // Wording example: 1 document gives the singular sentence; 3 documents that are all
        // contigs give "These documents..."; 3 documents with 1 contig give "One or more...". The
        // radio defaults to exporting with the Contig field.
        if (numContigs > 0) {
            String questionText;
            if(numDocuments == 1){
                questionText = "This document is a full download of an NCBI contig document";
            }else if(numContigs == numDocuments){
                questionText = "These documents are full downloads of NCBI contig documents";
            }else{
                questionText = "One or more of these documents are full downloads of NCBI contig documents";
            }
            addLabel(questionText + ":");
            contigOrSequenceOption = addRadioOption("contig", "", contigOrSequenceValues, contigOrSequenceValues[0], Alignment.VERTICAL_ALIGN);
        }
        else{
            contigOrSequenceOption = null;
        }

        this.metadataOptions = metaDataOptions;
        // The metadata section appears only when the documents carry at least one note.
        if(metaDataOptions.hasNotes()) {
            if(numContigs > 0) {
                addLabel(" ");
            }
            exportMetadataOption = addBooleanOption("exportMetadata", "Include Meta-Data in Comments section of GenBank file", true);
            addChildOptions("metaDataChildOptions", "", "", metaDataOptions);
            // The child panel's initial visibility follows the checkbox. The listener keeps it in
            // step afterwards and also hides the panel while the checkbox itself is hidden.
            metaDataOptions.setVisible(exportMetadataOption.getValue());
            exportMetadataOption.addChangeListener(() -> metaDataOptions.setVisible(exportMetadataOption.isVisible() && exportMetadataOption.getValue()));
        }else{
            exportMetadataOption = null;
        }

        // These options are always hidden
        omitAccessionOption = addBooleanOption("omitAbsentAccession", "Omit ACCESSION field if absent", false);
        // Hidden and excluded from restoring preferences; isOmitAccession reads it directly
        // because this field is never null.
        omitAccessionOption.setRestorePreferenceApplies(false);
        omitAccessionOption.setVisible(false);

        // Treated the same way as the accession option, but defaults to true.
        includeFeaturesOption = addBooleanOption("includeFeaturesAndSequence", "Include features and sequence", true);
        includeFeaturesOption.setRestorePreferenceApplies(false);
        includeFeaturesOption.setVisible(false);

        // The styled notice and the help link share one font setup, so it is built only when at
        // least one of them may appear.
        if (hasModifiedContigs || showSpacerLabelBeforeContigQuestion) {
            // JLabel() simply a convenient way of getting a standard font to use guaranteed
            // to be used on this platform
            Font baseFont = new JLabel().getFont();
            // Two points below the platform label font; for example, a 13 pt label font gives 11
            // pt text.
            int fontSize = baseFont.getSize() - 2;
            String style = "<head><style type=\"text/css\">body{font-family: "
                    + baseFont.getFamily() + "; color:#000000; font-size: " + fontSize + "pt; }</style></head>";
            if (hasModifiedContigs) {
                if(showSpacerLabelBeforeMetadataQuestion) {
                    addLabel(" ");
                }
                // With more than one document the notice uses plural wording, e.g. "The exported
                // files will not indicate if these GenBank entries have been modified." The
                // wording is chosen by the count of all documents, not by how many are modified.
                boolean isPlural = numDocuments > 1;
                addLabelWithIcon("<html>" + style + "<body>The exported file" + (isPlural ? "s" : "") + " will not indicate "
                        + (isPlural ? "if these GenBank entries have" : "that this GenBank entry has")
                        + " been modified.<br>As such, " +
                        (isPlural ? "they have" : "it has") + " the potential to be mistaken for the original"
                        + (isPlural ? "s" : "")
                        + ".</body></html>", IconUtilities.getIcons("info16.png"));
            }
            if (showSpacerLabelBeforeContigQuestion) {
                // Adds a spacer only when the modified-entry notice or the contig or metadata
                // controls come before the link.
                if(hasModifiedContigs || showSpacerLabelBeforeMetadataQuestion) {
                    addLabel(" ");
                }
                String strictFormatURL = HelpLinks.getInstance().getUrl("STRICT_GENBANK_FORMAT");
                // The link appears only when the help-link lookup gives a non-empty URL.
                if(strictFormatURL != null && !strictFormatURL.isEmpty()) {
                    addLabel("<html><body><center><span style=\"font-size:" + fontSize + "pt;\">What is <a href=\"" + strictFormatURL + "\">strict GenBank format</a>?</span><center></body></html>", true, true);
                }
            }
        }
    }

    /**
     * False when no radio was created, which happens only when the annotations are already strict.
     */
    public boolean isStrictFormat(){
        return strictFormatOption != null && strictFormatOption.getValue().getName().equals("strict");
    }

    public void setStrictFormat(boolean strict){
        // Does nothing when the control was not created; the other setters behave the same way.
        if (strictFormatOption != null) strictFormatOption.setValue(strict ? strictFormatValues[0] : strictFormatValues[1]);
    }

    public boolean isFixTruncated() {
        return fixTruncatedOption != null && fixTruncatedOption.getValue();
    }

    /**
     * Scans the sequences one alphabet at a time and stops at the first alphabet whose list
     * contains a match. The function's return value only controls when to stop, so results must be
     * gathered through side effects, such as the flags in forDocuments. A
     * DocumentOperationException from fetching sequences is rethrown unchecked.
     */
    private static void anySequenceMatches(AnnotatedPluginDocument[] annotatedDocuments, final Function<SequenceDocument, Boolean> function){
        for (SequenceDocument.Alphabet a : SequenceDocument.Alphabet.values()) {
            try {
                List<? extends SequenceDocument> sequences = SequenceUtilities.getSequences(annotatedDocuments, a, ProgressListener.EMPTY);
                if (anyMatch(sequences, function)) {
                    return;
                }
            }
            catch (DocumentOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Stops at the first true result; an empty list gives false.
     */
    private static boolean anyMatch(List<? extends SequenceDocument> sequenceList, final Function<SequenceDocument, Boolean> function) {
        for (SequenceDocument sequence : sequenceList) {
            if(function.apply(sequence)){
                return true;
            }
        }
        return false;
    }

    public boolean isLongName() {
        return longNameOption != null && longNameOption.getValue();
    }

    public void setLongName(boolean shouldSetLongName) {
        if (longNameOption != null) longNameOption.setValue(shouldSetLongName);
    }

    /**
     * Unlike the other getters, this answers true when the control is absent, which happens when
     * no name contains a space.
     */
    public boolean isReplaceSpaces() {
        return replaceSpacesOption == null || replaceSpacesOption.getValue();
    }

    public void setReplaceSpaces(boolean shouldSetReplaceSpaces) {
        if (replaceSpacesOption != null) replaceSpacesOption.setValue(shouldSetReplaceSpaces);
    }

    /**
     * False when there were no full contig downloads; otherwise it follows the radio, which
     * defaults to contig.
     */
    public boolean isContigExport() {
        return contigOrSequenceOption != null && contigOrSequenceOption.getValue().getName().equals("contig");
    }

    public void setContigExport(boolean isContigExport){
        if (contigOrSequenceOption != null) contigOrSequenceOption.setValue(contigOrSequenceValues[isContigExport ? 0 : 1]);
    }

    /**
     * Returns null when there were no notes or the user unchecked the metadata option. Otherwise
     * getSelectedNotes returns the selection and also saves it to user preferences.
     */
    public List<DocumentNote> getMetadataNotes() {
        if(exportMetadataOption != null && exportMetadataOption.getValue()) {
            return metadataOptions.getSelectedNotes();
        }
        return null;
    }

    /**
     * Unlike the conditional controls, these hidden options always exist, so no null check is
     * needed.
     */
    public boolean isOmitAccession(){
        return omitAccessionOption.getValue();
    }

    public boolean isIncludeFeatures(){
        return includeFeaturesOption.getValue();
    }
}
