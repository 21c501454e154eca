/*
 * Builds the GenBank export options panel, adding only the controls the selected documents need.
 * fromDocuments checks the documents for non-strict or truncated annotations, long or spaced
 * sequence names, full contig downloads, metadata and modified entries. It returns null when none
 * of these apply; otherwise the private constructor adds the matching radio, checkbox and label
 * options. Controls that were not added stay null, and each getter then falls back to a fixed
 * value. Two hidden options, omit accession and include features, are always added and are
 * excluded from restored preferences.
 */
package com.nordedex.plugins.ncbi.importexport;

import com.nordedex.geneious.common.help.HelpLinks;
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

/**
 * Options for exporting documents in GenBank format.
 */
public class GenBankExportOptions extends Options {
    /**
     * Present only when the annotations are not strict. Its two values choose strict conversion or
     * export as-is.
     */
    private final RadioOption<OptionValue> strictFormatOption;
    private static final OptionValue[] annotationOptionValues = {
            new OptionValue("strict", "Convert annotations to strict GenBank format"),
            new OptionValue("lax", "Export annotations as they are"),
    };

    /**
     * Present only when at least one document is a full contig download. It chooses the Contig
     * field or the sequence field.
     */
    private final RadioOption<OptionValue> contigFormatOption;

    private static final OptionValue[] contigOptionValues = {
            new OptionValue("contig", "Export with Contig field"),
            new OptionValue("sequence", "Export with sequence field")
    };

    /**
     * Present only when a name longer than 16 characters was found.
     */
    private final BooleanOption longNameOption;

    /**
     * Present only when a name containing a space was found.
     */
    private final BooleanOption replaceSpacesOption;

    /**
     * Present only when the metadata options report metadata. It toggles the child
     * metadataOptions.
     */
    private final BooleanOption exportMetadataOption;

    private final GenBankMetadataOptions metaDataOptions;

    /**
     * Passes flags that make the constructor add the strict-format radio, the
     * truncated-translation checkbox, both name checkboxes, the contig choice and the modification
     * warning. Whether the metadata checkbox is added depends on what an empty
     * GenBankMetadataOptions reports.
     */
    public static GenBankExportOptions createDefault() {
        return new GenBankExportOptions(1, false, true, true, 1, true, new GenBankMetadataOptions(), true);
    }

    /**
     * Returns null both when the annotation check throws IllegalArgumentException and when the
     * documents need no choices, so callers must handle a null result.
     */
    public static GenBankExportOptions fromDocuments(AnnotatedPluginDocument[] documents) {
        AtomicBoolean hasTruncatedAnnotation = new AtomicBoolean(false);
        boolean annotationFormatStrict;
        try {
            annotationFormatStrict = AnnotationConverter.areAnnotationsStrict(documents, hasTruncatedAnnotation);
        } catch (IllegalArgumentException e) {
            // no options when the annotations cannot be checked
            return null;
        }

        // look for names that are too long or contain spaces; stops once both have been found
        AtomicBoolean foundLongName = new AtomicBoolean(false);
        AtomicBoolean foundSpaceName = new AtomicBoolean(false);
        checkSequences(documents, seq -> {
            String name = seq.getName();
            // compareAndSet(false, x) can only turn a flag from false to true, so a name once
            // found stays recorded. For example, names 'a b' then 'averyverylongname17' set both
            // flags, and the lambda then returns true to stop the scan.
            foundLongName.compareAndSet(false, name.length() > 16);
            foundSpaceName.compareAndSet(false, name.contains(" "));
            return foundLongName.get() && foundSpaceName.get();
        });

        int numContigDocuments = countFullContigDocuments(documents);

        GenBankMetadataOptions metaDataOptions = new GenBankMetadataOptions(documents);

        // The result is null only when all six conditions hold: strict annotations, no long names,
        // no spaced names, no contig downloads, no metadata and no truncated CDS annotations.
        if(annotationFormatStrict && !foundLongName.get() && !foundSpaceName.get() && numContigDocuments == 0 && !metaDataOptions.hasMetadata() && !hasTruncatedAnnotation.get()) {
            return null;
        } else {
            // Only one modified document is needed to show the warning, so the loop breaks at the
            // first MODIFIED value of true. A null field value counts as unmodified.
            boolean includeModificationWillBeLostInfo = false;
            for (AnnotatedPluginDocument doc : documents) {
                PluginDocument pluginDoc = doc.getDocumentOrThrow(RuntimeDocumentOperationException.class);
                if (pluginDoc != null) {
                    Boolean modified = (Boolean) pluginDoc.getFieldValue(GenBankSequenceDocument.MODIFIED_FIELD.getCode());
                    if (modified != null && modified) {
                        includeModificationWillBeLostInfo = true;
                        break;
                    }
                }
            }
            // at least one optional component to show
            return new GenBankExportOptions(documents.length, annotationFormatStrict, foundLongName.get(), foundSpaceName.get(), numContigDocuments, includeModificationWillBeLostInfo, metaDataOptions, hasTruncatedAnnotation.get());
        }
    }

    /**
     * Counts documents whose plugin document is both a GenBankSequenceDocument and a
     * GenBankContigFullSequence. A null plugin document fails both instanceof tests and is not
     * counted.
     */
    private static int countFullContigDocuments(AnnotatedPluginDocument[] documents) {
        int count = 0;
        for(AnnotatedPluginDocument doc : documents) {
            PluginDocument pluginDoc = doc.getDocumentOrNull();
            if(pluginDoc instanceof GenBankSequenceDocument && pluginDoc instanceof GenBankContigFullSequence) {
                count++;
            }
        }
        return count;
    }

    /**
     * Hidden, excluded from restored preferences and false by default, so it keeps its default
     * unless set in code.
     */
    private final BooleanOption omitAccessionOption;

    /**
     * Hidden, excluded from restored preferences and true by default.
     */
    private final BooleanOption includeFeaturesOption;

    /**
     * Present only when truncated CDS annotations were found. It is ticked by default.
     */
    private final BooleanOption fixTruncatedOption;

    /**
     * Adds components in a fixed display order. First come the annotation heading and strict
     * radio, then the truncated-translation checkbox and the locus-name section. Next come the
     * contig choice, the metadata checkbox with its child options and the two hidden options. Last
     * come the modification warning and the help link. Blank labels act as spacers, added only
     * when a section above them was shown.
     */
    private GenBankExportOptions(int numSequences, boolean annotationFormatStrict, boolean foundLongName, boolean foundSpaceName, final int fullContigs, boolean includeModificationWillBeLostInfo, GenBankMetadataOptions metaDataOptions, boolean hasTruncatedAnnotation) {
        super(GenBankExportOptions.class);
        final String LONG_NAME_LABEL = "Allow names longer than 16 characters";
        final String LONG_NAME_TOOLTIP = "<html>Genbank format specifies a maximum LOCUS name length of 16 characters.<br>Ignoring this restriction by selecting this checkbox may result in files failing to import, or importing incorrectly,<br>in some programs, due to shifting of other values in the same line (e.g. sequence length, molecule type, ...).</html>";

        final String SPACE_NAME_LABEL = "Replace spaces in names with underscores";
        final  String SPACE_NAME_TOOLTIP = "<html>Genbank format and some parsers assume the LOCUS name to be a contiguous identifier, uninterrupted by spaces.<br>Spaces in the name may result in files failing to import, or importing incorrectly,<br>in some programs, if those programs use a token-based approach of parsing the file.</html>";

        // needsAnnoOverride records that an annotation or name control was shown, and
        // needsContigOverride that a contig or metadata section was. Both decide where spacer
        // labels go, and needsAnnoOverride also decides whether the help link is added.
        boolean needsAnnoOverride = !annotationFormatStrict || foundLongName || foundSpaceName;
        final boolean needsContigOverride = fullContigs > 0 || metaDataOptions.hasMetadata();

        LabelOption annoTitleLabel = addLabel("<html><b>Annotation Types & Qualifiers</b></html>");
        // The heading is shown for either the strict radio or the truncated-translation checkbox,
        // so it tests both flags.
        annoTitleLabel.setVisible(!annotationFormatStrict || hasTruncatedAnnotation);
        if(annotationFormatStrict) {
            strictFormatOption = null;
        } else {
            // The default is the as-is value, index 1, so annotations are exported unchanged
            // unless the user picks conversion.
            strictFormatOption = addRadioOption("strict", "", annotationOptionValues, annotationOptionValues[1], Alignment.VERTICAL_ALIGN);
        }

        if (hasTruncatedAnnotation) {
            fixTruncatedOption = addBooleanOption("fixTruncated", "<html>Generate new <i>translation</i> qualifiers for truncated CDS annotations</html>", true);
            fixTruncatedOption.setHelp("<html><b>Exports the automatic translation of truncated CDS annotations instead of the annotatated translation.</b><br/><br/>" +
                    "Many CDS annotations have <i>translation</i> properties which were imported from the original GenBank sequences. " +
                    "These properties normally reflect full-length CDS regions and may not be accurate if you have modified your sequence (e.g. by extracting a region).<br/><br/>" +
                    "Check this option to export the automatically generated translation of truncated CDS annotations with <i>translation</i> properties, or uncheck it to export the original annotated translation. " +
                    "If the genetic code is specified on the annotation or sequence document, CDS anotations will be translated using this value, or using the Standard genetic code if no value is specified.</html>");
        } else {
            fixTruncatedOption = null;
        }

        if(foundLongName || foundSpaceName) {
            addLabel("<html><b>Sequence Names (Locus)</b></html>");
        }

        if (foundLongName) {
            longNameOption = addBooleanOption("longName", LONG_NAME_LABEL, true);
            longNameOption.setDescription(LONG_NAME_TOOLTIP);
        }
        else {
            longNameOption = null;
        }
        if (foundSpaceName) {
            replaceSpacesOption = addBooleanOption("replaceSpaces", SPACE_NAME_LABEL, true);
            replaceSpacesOption.setDescription(SPACE_NAME_TOOLTIP);
        } else {
            replaceSpacesOption = null;
        }

        if(needsAnnoOverride) {
            addLabel(" ");
        }

        // choose between contig and sequence
        if (fullContigs > 0) {
            // The wording depends on the counts. One document gives the singular text, 3 contigs
            // out of 3 documents give 'These documents', and 1 out of 3 gives 'One or more'.
            String label = numSequences == 1 ? "This document is a full download of an NCBI contig document" :
                    fullContigs == numSequences ? "These documents are full downloads of NCBI contig documents" :
                            "One or more of these documents are full downloads of NCBI contig documents";
            addLabel(label + ":");
            // Defaults to the Contig field, index 0.
            contigFormatOption = addRadioOption("contig", "", contigOptionValues, contigOptionValues[0], Alignment.VERTICAL_ALIGN);
        } else {
            contigFormatOption = null;
        }

        this.metaDataOptions = metaDataOptions;
        if(metaDataOptions.hasMetadata()) {
            if(fullContigs > 0) {
                // spacing
                addLabel(" ");
            }

            // meta data
            exportMetadataOption = addBooleanOption("exportMetadata", "Include Meta-Data in Comments section of GenBank file", true);
            addChildOptions("metaDataChildOptions", "", "", metaDataOptions);

            // The child options start visible only if the checkbox is ticked. The listener keeps
            // them in step and also hides them whenever the checkbox itself is hidden.
            metaDataOptions.setVisible(exportMetadataOption.getValue());
            exportMetadataOption.addChangeListener(() -> {
                metaDataOptions.setVisible(exportMetadataOption.isVisible() && exportMetadataOption.getValue());
            });

        } else {
            exportMetadataOption = null;
        }

        // Hidden options that are not restored from preferences keep their constructor default of
        // false here and true below unless set through the setters' callers.
        omitAccessionOption = addBooleanOption("omitAbsentAccession", "Omit ACCESSION field if absent", false);
        omitAccessionOption.setRestorePreferenceApplies(false);
        omitAccessionOption.setVisible(false);

        includeFeaturesOption = addBooleanOption("includeFeaturesAndSequence", "Include features and sequence", true);
        includeFeaturesOption.setRestorePreferenceApplies(false);
        includeFeaturesOption.setVisible(false);

        // help
        if(includeModificationWillBeLostInfo || needsAnnoOverride) {


            // The info and help text use the default Swing label font family two points smaller,
            // for example 11pt for a 13pt font, through an inline CSS head.
            Font f = new JLabel().getFont();
            int newSize = f.getSize() - 2;
            String htmlHead = "<head><style type=\"text/css\">body{font-family: "+f.getFamily()+"; font-size: "+newSize+"pt; }</style></head>";

            if(includeModificationWillBeLostInfo) {
                if(needsContigOverride) {
                    addLabel(" ");
                }

                // Plural wording is used when more than one document is exported.
                boolean plural = numSequences > 1;

                addLabelWithIcon("<html>" + htmlHead + "<body>The exported file" + (plural ? "s" : "") + " will not indicate "+
                        (plural ? "if these GenBank entries have" : "that this GenBank entry has")+
                        " been modified.<br>As such, " + (plural ? "they have" : "it has") +
                        " the potential to be mistaken for the original" + (plural ? "s" : "") + ".</body></html>",
                        IconUtilities.getIcons("info16.png"));
            }
            if(needsAnnoOverride) {
                // spacing
                if(includeModificationWillBeLostInfo || needsContigOverride) {
                    addLabel(" ");
                }
                String helpUrl = HelpLinks.getInstance().getUrl("STRICT_GENBANK_FORMAT");
                // The help link is added only when a non-empty help URL exists for strict GenBank
                // format.
                if(helpUrl != null && !helpUrl.isEmpty()) {
                    addLabel("<html><body><center><span style=\"font-size:" + newSize + "pt;\">What is <a href=" + '"' + helpUrl + "\">strict GenBank format</a>?</span><center></body></html>", true, true);
                }
            }
        }

    }

    /**
     * Returns false when the radio was not added, which happens when the annotations were already
     * strict.
     */
    public boolean isStrictFormat() {
        return strictFormatOption != null && strictFormatOption.getValue().getName().equals("strict");
    }

    /**
     * Does nothing when the radio is absent, so isStrictFormat then stays false.
     */
    public void setStrictFormat(boolean strict) {
        if(strictFormatOption != null) {
            strictFormatOption.setValue(annotationOptionValues[strict ? 0 : 1]);
        }
    }

    public boolean isFixTruncated() {
        return fixTruncatedOption != null && fixTruncatedOption.getValue();
    }

    /**
     * Runs check over the documents' sequences one alphabet at a time and returns at the first
     * alphabet where some sequence makes check return true. A DocumentOperationException while
     * gathering sequences is rethrown unchecked as IllegalStateException.
     */
    private static void checkSequences(AnnotatedPluginDocument[] docs, Function<SequenceDocument, Boolean> check) {
        for(SequenceDocument.Alphabet alphabet : SequenceDocument.Alphabet.values()) {
            try {
                List<? extends SequenceDocument> sequences;
                sequences = SequenceUtilities.getSequences(docs, alphabet, ProgressListener.EMPTY);
                if(anySequenceMatches(sequences, check)) {
                    return;
                }
            } catch (DocumentOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static boolean anySequenceMatches(List<? extends SequenceDocument> sequences, Function<SequenceDocument, Boolean> check) {
        for(SequenceDocument sd : sequences) {
            if(check.apply(sd)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns false when no long names were found, because the checkbox then does not exist.
     */
    public boolean isLongName() {
        return longNameOption != null && longNameOption.getValue();
    }

    public void setLongName(boolean longName) {
        if(longNameOption != null) {
            longNameOption.setValue(longName);
        }
    }

    /**
     * Unlike the other getters, this returns true when the checkbox is absent, which is the case
     * when no name contains a space.
     */
    public boolean isReplaceSpaces() {
        return replaceSpacesOption == null || replaceSpacesOption.getValue();
    }

    public void setReplaceSpaces(boolean replaceSpaces) {
        if(replaceSpacesOption != null) {
            replaceSpacesOption.setValue(replaceSpaces);
        }
    }

    /**
     * Returns false when no full contig downloads were found, since the radio then does not exist.
     */
    public boolean isContig() {
        return contigFormatOption != null && contigFormatOption.getValue().getName().equals("contig");
    }

    public void setContig(boolean contig) {
        if(contigFormatOption != null) {
            contigFormatOption.setValue(contigOptionValues[contig ? 0 : 1]);
        }
    }

    /**
     * Returns null, not an empty list, when the metadata checkbox is absent or unticked; otherwise
     * returns the notes selected in the child options.
     */
    public List<DocumentNote> getMetaDataNotes() {
        if(exportMetadataOption != null && exportMetadataOption.getValue()) {
            return metaDataOptions.getSelectedNotes();
        }
        return null;
    }

    /**
     * These two options are always created, so no null check is needed.
     */
    public boolean isOmitAccession() {
        return omitAccessionOption.getValue();
    }

    public boolean isIncludeFeatures() {
        return includeFeaturesOption.getValue();
    }
}
