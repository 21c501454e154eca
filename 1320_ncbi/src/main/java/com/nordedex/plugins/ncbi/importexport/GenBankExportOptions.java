/*
 * Builds the GenBank export settings panel from the documents being exported, adding only the
 * choices those documents need, and then answers the exporter's questions through getters that
 * return fixed answers when a choice was never added. fromDocuments checks the documents for
 * non-strict annotations, truncated translatable CDS annotations, sequence names over 16
 * characters or containing spaces, full contig downloads, meta-data and a modified flag. It
 * returns null when none of these calls for a choice. The private constructor turns those findings
 * into options, labels and info messages. Each optional field stays null when its option is not
 * added, which is why the getters for those fields check for null first.
 */
package com.nordedex.plugins.ncbi.importexport;

import com.nordedex.geneious.common.properties.GeneiousPropertyReader;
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
 * Options for GenBank export. Only the options that apply to the selected documents are added.
 */
public class GenBankExportOptions extends Options {
    /**
     * Added only when the annotations are not already strict, and defaults to "lax", so
     * annotations are exported as they are unless the user picks conversion.
     */
    private final RadioOption<OptionValue> annotationFormatOption;
    /**
     * Index 0 is "strict" and index 1 is "lax"; setStrict and the constructor's default choose by
     * these positions, while isStrict compares against the name "strict".
     */
    private static final OptionValue[] STRICT_FORMAT_VALUES = new OptionValue[]{
            new OptionValue("strict", "Convert annotations to strict GenBank format"),
            new OptionValue("lax", "Export annotations as they are")
    };
    /**
     * Present only when at least one document is a full contig download; otherwise null, and
     * isContig then reports false.
     */
    private final RadioOption<OptionValue> contigOrSequenceOption;
    /**
     * Index 0 ("contig") is the default choice, and setContig maps true to index 0 and false to
     * index 1.
     */
    private static final OptionValue[] CONTIG_VALUES = {
            new OptionValue("contig", "Export with Contig field"),
            new OptionValue("sequence", "Export with sequence field")
    };

    /**
     * These option fields are null when the documents gave no reason to add them, except
     * omitAccessionOption and includeFeaturesOption, which the constructor always creates.
     */
    private final BooleanOption longNameOption;
    private final BooleanOption replaceSpacesOption;
    private final BooleanOption exportMetadataOption;
    /**
     * Held even when no meta-data exists; getMetadataNotes reads it only when exportMetadataOption
     * was added and is checked.
     */
    private final GenBankMetadataOptions metaDataOptions;
    private final BooleanOption omitAccessionOption;
    private final BooleanOption includeFeaturesOption;
    private final BooleanOption fixTruncatedOption;

    /**
     * Passes a finding that adds a choice for every condition (non-strict annotations, long and
     * spaced names, one contig, a modified entry, truncated translations) for a single document,
     * so those options and both messages are built without any documents. The meta-data choice
     * depends on what an empty GenBankMetadataOptions reports.
     */
    public static GenBankExportOptions createDefault() {
        return new GenBankExportOptions(
                1, false, true, true, 1, true, new GenBankMetadataOptions(), true
        );
    }

    /**
     * Returns null when there is nothing to ask, or when the strictness check throws
     * IllegalArgumentException. A DocumentOperationException while gathering sequences escapes as
     * IllegalStateException from applyToSequences.
     */
    public static GenBankExportOptions fromDocuments(AnnotatedPluginDocument[] annotatedPluginDocuments) {
        // Passed to the strictness check, which may set it; its final value decides whether the
        // fix-truncated option and its heading appear.
        AtomicBoolean hasTruncatedTranslatable = new AtomicBoolean(false);
        boolean strict;
        try {
            strict = AnnotationConverter.areAnnotationsStrict(annotatedPluginDocuments, hasTruncatedTranslatable);
        } catch (IllegalArgumentException e) {
            return null;
        }

        AtomicBoolean hasLongName = new AtomicBoolean(false);
        AtomicBoolean hasSpaceInName = new AtomicBoolean(false);
        applyToSequences(annotatedPluginDocuments, sd -> {
            String name = sd.getName();
            // compareAndSet(false, x) only changes a flag that is still false, so once one name
            // sets it true, a later name cannot clear it. A 17-character name sets hasLongName; a
            // 16-character name does not.
            hasLongName.compareAndSet(false, name.length() > 16);
            hasSpaceInName.compareAndSet(false, name.contains(" "));
            // Returning true once both flags are set ends the scan early, since no later sequence
            // can change either answer.
            return hasLongName.get() && hasSpaceInName.get();
        });

        int contigCount = countFullContigDocuments(annotatedPluginDocuments);
        GenBankMetadataOptions metaDataOptions = new GenBankMetadataOptions(annotatedPluginDocuments);
        // Every reason to show options is absent here, so null tells the caller that no dialog is
        // needed.
        if(strict && !hasLongName.get() && !hasSpaceInName.get() && contigCount == 0 && !metaDataOptions.hasMetadata() && !hasTruncatedTranslatable.get()) {
            return null;
        }

        // Set by the first document whose IS_MODIFIED field is Boolean.TRUE; a missing field
        // counts as unmodified.
        boolean showModificationWillBeLostInfo = false;
        for(AnnotatedPluginDocument pluginDocument : annotatedPluginDocuments) {
            PluginDocument document = pluginDocument.getDocumentOrThrow(RuntimeDocumentOperationException.class);
            // A null document is skipped rather than ending the scan.
            if(document == null) {
                continue;
            }
            Boolean isModified = (Boolean)document.getFieldValue(GenBankSequenceDocument.IS_MODIFIED_FIELD.getCode());
            if(isModified != null && isModified) {
                showModificationWillBeLostInfo = true;
                break;
            }
        }

        return new GenBankExportOptions(
                annotatedPluginDocuments.length, strict, hasLongName.get(), hasSpaceInName.get(), contigCount, showModificationWillBeLostInfo, metaDataOptions, hasTruncatedTranslatable.get()
        );
    }

    /**
     * The order of the add calls fixes the on-screen order: annotation section, name section,
     * spacer, contig choice, meta-data choice, hidden options, then info messages. documentCount
     * and contigCount only shape wording and the contig choice, while the booleans decide which
     * options exist.
     */
    private GenBankExportOptions(int documentCount, boolean isStrictExport, boolean hasLongName, boolean hasSpaceInName, int contigCount, boolean showModifiedInfo, GenBankMetadataOptions metaDataOptions, boolean hasTruncatedTranslatable) {
        super(GenBankExportOptions.class);
        String allowLongNamesLabel = "Allow names longer than 16 characters";
        String allowLongNamesHelp = "<html>Genbank format specifies a maximum LOCUS name length of 16 characters.<br>Ignoring this restriction by selecting this checkbox may result in files failing to import, or importing incorrectly,<br>in some programs, due to shifting of other values in the same line (e.g. sequence length, molecule type, ...).</html>";
        String replaceSpacesLabel = "Replace spaces in names with underscores";
        String replaceSpacesHelp = "<html>Genbank format and some parsers assume the LOCUS name to be a contiguous identifier, uninterrupted by spaces.<br>Spaces in the name may result in files failing to import, or importing incorrectly,<br>in some programs, if those programs use a token-based approach of parsing the file.</html>";
        // The strict-format link is shown unless the annotations are already strict and no name
        // needs changing. For example, strict annotations with one spaced name still show it.
        boolean showStrictExportMessage = !(isStrictExport && !hasLongName && !hasSpaceInName);
        // Decides whether a blank spacer separates the modified-entry message from the contig or
        // meta-data section above it.
        boolean showOtherInfo = contigCount > 0 || metaDataOptions.hasMetadata();

        // The heading also covers the fix-truncated checkbox, so it stays visible for strict
        // annotations when truncated translations exist.
        addLabel("<html><b>Annotation Types & Qualifiers</b></html>").setVisible(!isStrictExport || hasTruncatedTranslatable);

        if(isStrictExport) {
            // Null makes isStrict report false and setStrict do nothing.
            annotationFormatOption = null;
        } else {
            annotationFormatOption = addRadioOption("strict", "", STRICT_FORMAT_VALUES, STRICT_FORMAT_VALUES[1], Alignment.VERTICAL_ALIGN);
        }
        if(hasTruncatedTranslatable) {
            // Checked by default, so regenerated translations are exported unless the user
            // unchecks it.
            fixTruncatedOption = addBooleanOption("fixTruncated", "<html>Generate new <i>translation</i> qualifiers for truncated CDS annotations</html>", true);
            fixTruncatedOption.setHelp("<html><b>Exports the automatic translation of truncated CDS annotations instead of the annotatated translation.</b><br/><br/>Many CDS annotations have <i>translation</i> properties which were imported from the original GenBank sequences. " +
                    "These properties normally reflect full-length CDS regions and may not be accurate if you have modified your sequence (e.g. by extracting a region).<br/><br/>Check this option to export the automatically generated translation of truncated CDS annotations " +
                    "with <i>translation</i> properties, or uncheck it to export the original annotated translation. If the genetic code is specified on the annotation or sequence document, CDS anotations will be translated using this value, " +
                    "or using the Standard genetic code if no value is specified.</html>");
        } else {
            fixTruncatedOption = null;
        }

        // One heading is shared by the long-name and space options, shown when either is added.
        if(hasLongName || hasSpaceInName) {
            addLabel("<html><b>Sequence Names (Locus)</b></html>");
        }
        if(hasLongName) {
            // Checked by default, so long names are kept whole unless the user unchecks it.
            longNameOption = addBooleanOption("longName", allowLongNamesLabel, true);
            longNameOption.setDescription(allowLongNamesHelp);
        } else {
            longNameOption = null;
        }
        if(hasSpaceInName) {
            // Checked by default, so spaces are replaced unless the user unchecks it.
            replaceSpacesOption = addBooleanOption("replaceSpaces", replaceSpacesLabel, true);
            replaceSpacesOption.setDescription(replaceSpacesHelp);
        } else {
            replaceSpacesOption = null;
        }

        // The blank label leaves room for the strict-format link added at the end of the
        // constructor.
        if(showStrictExportMessage) {
            //make extra room for message
            addLabel(" ");
        }

        if(contigCount > 0) {
            String info;
            // The wording is chosen by counts. One document gives the singular sentence. With 3
            // documents, contigCount 3 gives "These documents…" and contigCount 1 gives "One or
            // more…".
            if (documentCount == 1) {
                info = "This document is a full download of an NCBI contig document";
            } else if (contigCount == documentCount) {
                info = "These documents are full downloads of NCBI contig documents";
            } else {
                info = "One or more of these documents are full downloads of NCBI contig documents";
            }
            addLabel(info + ":");
            contigOrSequenceOption = addRadioOption("contig", "", CONTIG_VALUES, CONTIG_VALUES[0], Alignment.VERTICAL_ALIGN);
        } else {
            contigOrSequenceOption = null;
        }

        // Stored even without meta-data, so getMetadataNotes can guard on exportMetadataOption
        // alone.
        this.metaDataOptions = metaDataOptions;
        if(metaDataOptions.hasMetadata()) {
            if(contigCount > 0) {
                //make extra room for message
                addLabel(" ");
            }
            exportMetadataOption = addBooleanOption("exportMetadata", "Include Meta-Data in Comments section of GenBank file", true);
            addChildOptions(
                    "metaDataChildOptions", "", "", metaDataOptions
            );
            // The child options start visible only if the checkbox is checked; the listener then
            // keeps them hidden whenever the checkbox is hidden or unchecked.
            metaDataOptions.setVisible(exportMetadataOption.getValue());
            exportMetadataOption.addChangeListener(() -> metaDataOptions.setVisible(exportMetadataOption.isVisible() && exportMetadataOption.getValue()));
        } else {
            exportMetadataOption = null;
        }
        // Always created but hidden and excluded from preference restoring, so a saved preference
        // never overrides its default of false. isOmitAccession relies on it never being null.
        omitAccessionOption = addBooleanOption("omitAbsentAccession", "Omit ACCESSION field if absent", false);
        omitAccessionOption.setRestorePreferenceApplies(false);
        omitAccessionOption.setVisible(false);

        // Likewise always created, hidden and not restored, so it keeps its default of true unless
        // set directly; isIncludeFeatures relies on it being non-null.
        includeFeaturesOption = addBooleanOption("includeFeaturesAndSequence", "Include features and sequence", true);
        includeFeaturesOption.setRestorePreferenceApplies(false);
        includeFeaturesOption.setVisible(false);

        if (showModifiedInfo || showStrictExportMessage) {
            Font baseFont = new JLabel().getFont();
            // Messages use a font two points smaller than the default label font; a 12 pt default
            // gives 10 pt.
            int labelFontSize = baseFont.getSize() - 2;
            // The style sheet is put into each HTML message so it matches the label font family at
            // the reduced size.
            String styleSheet = "<head><style type=\"text/css\">body{font-family: " + baseFont.getFamily() + "; font-size: " + labelFontSize + "pt; }</style></head>";
            if (showModifiedInfo) {
                if (showOtherInfo) {
                    addLabel(" ");
                }
                // Plural wording is chosen by the total document count, not by how many documents
                // were modified.
                boolean plural = documentCount > 1;
                addLabelWithIcon(("<html>" + styleSheet + "<body>The exported file" + (plural ? "s" : "") + " will not indicate " + (plural ? "if these GenBank entries have" : "that this GenBank entry has") + " been modified.<br>" +
                        "As such, " + (plural ? "they have" : "it has") + " the potential to be mistaken for the original" + (plural ? "s" : "") + ".</body></html>"), IconUtilities.getIcons("info16.png"));

            }
            if (showStrictExportMessage) {
                if (showModifiedInfo || showOtherInfo) {
                    addLabel(" ");
                }

                // The link is added only when the STRICT_GENBANK_FORMAT property is present and
                // non-empty; otherwise the spacer above remains but no link appears.
                String learnMoreURL = GeneiousPropertyReader.getInstance().getProperty("STRICT_GENBANK_FORMAT");
                if (learnMoreURL != null && !learnMoreURL.isEmpty()) {
                    addLabel("<html><body><center><span style=\"font-size:" + labelFontSize + "pt;\">What is <a href=\"" + learnMoreURL + "\">strict GenBank format</a>?" + "</span><center></body></html>", true, true);
                }
            }
        }
    }

    /**
     * Counts documents that load as GenBankContigFullSequence. A document that fails to load gives
     * null, fails the instanceof test and is not counted.
     */
    private static int countFullContigDocuments(AnnotatedPluginDocument[] annotatedPluginDocuments) {
        int count = 0;
        for(AnnotatedPluginDocument apd : annotatedPluginDocuments) {
            PluginDocument doc = apd.getDocumentOrNull();
            if(!(doc instanceof GenBankSequenceDocument)) {
                continue;
            }
            GenBankSequenceDocument gbsd = (GenBankSequenceDocument) doc;
            if(gbsd instanceof GenBankContigFullSequence) {
                ++count;
            }
        }
        return count;
    }

    /**
     * Returns false both when "lax" is chosen and when the radio was never added, which happens
     * when fromDocuments found the annotations already strict.
     */
    public boolean isStrict() {
        return annotationFormatOption != null && annotationFormatOption.getValue().getName().equals("strict");
    }
    public void setStrict(boolean isStrict) {
        if(annotationFormatOption != null) {
            annotationFormatOption.setValue(STRICT_FORMAT_VALUES[isStrict ? 0 : 1]);
        }
    }

    /**
     * False when no truncated translatable annotation was found, because the option is then
     * absent.
     */
    public boolean isFixTruncated() {
        return fixTruncatedOption != null && fixTruncatedOption.getValue();
    }

    /**
     * Executes the provided function on all the sequence documents represented by the provided annotated plugin documents.
     * The sequences of each alphabet are processed in turn.
     * If the provided function returns true, the function will not be applied to any other sequences.
     * @param annotatedPluginDocuments The documents to check.
     * @param function The function to execute.
     */
    private static void applyToSequences(AnnotatedPluginDocument[] annotatedPluginDocuments, Function<SequenceDocument, Boolean> function) {
        for(SequenceDocument.Alphabet alphabet : SequenceDocument.Alphabet.values()) {
            List<? extends SequenceDocument> sequenceList;
            try {
                // Sequences are fetched one alphabet at a time, so they are visited grouped by
                // alphabet in the order of Alphabet.values().
                sequenceList = SequenceUtilities.getSequences(annotatedPluginDocuments, alphabet, ProgressListener.EMPTY);
            } catch (DocumentOperationException e) {
                // Rethrown unchecked; fromDocuments catches only IllegalArgumentException, so this
                // reaches its caller.
                throw new IllegalStateException(e);
            }
            if(anySequenceMatches(sequenceList, function)) {
                break;
            }
        }
    }

    /**
     * Stops at the first sequence for which the function returns true; an empty list returns
     * false, so the next alphabet is tried.
     */
    private static boolean anySequenceMatches(List<? extends SequenceDocument> sequenceList, Function<SequenceDocument, Boolean> function) {
        for(SequenceDocument sd : sequenceList) {
            if(function.apply(sd)) {
                return true;
            }
        }
        return false;
    }

    public boolean isLongNameAllowed() {
        return longNameOption != null && longNameOption.getValue();
    }
    public void setLongNameAllowed(boolean isLongNameAllowed) {
        if(longNameOption != null) {
            longNameOption.setValue(isLongNameAllowed);
        }
    }

    public boolean isReplaceSpaces() {
        // Unlike the other getters, an absent option means true: the option is absent only when no
        // name has a space, so replacing spaces changes nothing.
        return replaceSpacesOption == null || replaceSpacesOption.getValue();
    }
    public void setReplaceSpaces(boolean isReplaceSpaces) {
        if(replaceSpacesOption != null) {
            replaceSpacesOption.setValue(isReplaceSpaces);
        }
    }

    public boolean isContig() {
        return contigOrSequenceOption != null && contigOrSequenceOption.getValue().getName().equals("contig");
    }
    public void setContig(boolean isContig) {
        if(contigOrSequenceOption != null) {
            contigOrSequenceOption.setValue(CONTIG_VALUES[isContig ? 0 : 1]);
        }
    }

    /**
     * @return The DocumentNotes to export as meta-data, or null if no meta-data is to be exported.
     */
    public List<DocumentNote> getMetadataNotes() {
        // Null both when the documents had no meta-data and when the user unchecked the export
        // box.
        if(exportMetadataOption != null && exportMetadataOption.getValue()) {
            return metaDataOptions.getNotesToExport();
        }
        return null;
    }

    /**
     * Read without a null check because the constructor always creates this option.
     */
    public boolean isOmitAccession() {
        return omitAccessionOption.getValue();
    }

    public boolean isIncludeFeatures() {
        return includeFeaturesOption.getValue();
    }
}
