/*
 * Builds the GenBank export options panel, showing only the controls that the documents being
 * exported call for. forDocuments inspects the documents for annotations that are not yet strict,
 * names longer than 16 characters or containing spaces, full contig downloads, metadata and a
 * modified flag. It returns null when there is nothing to ask; otherwise it passes its findings to
 * the private constructor. The constructor adds labels, radio options and checkboxes conditionally
 * and leaves each skipped option as a null field. The getters and setters read and write those
 * options, and each treats a null option as a fixed default.
 */
package com.nordedex.plugins.ncbi.importexport;

import com.nordedex.geneious.common.links.UrlRegistry;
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
     * Null when the documents were already in strict format, since there is then nothing to
     * convert.
     */
    private final RadioOption<OptionValue> annotationFormatOption;
    /**
     * Index 0 is "strict" and index 1 is "lax". setStrictFormat and isStrictFormat depend on this
     * order and these names.
     */
    private static final OptionValue[] strictOptionValues = new OptionValue[] {
                new OptionValue("strict", "Convert annotations to strict GenBank format"),
                new OptionValue("lax", "Export annotations as they are")
    };

    private final RadioOption<OptionValue> contigOption;
    /**
     * Index 0 is "contig" and index 1 is "sequence". setContigExport and isContigExport depend on
     * this order and these names.
     */
    private static final OptionValue[] contigOptionValues = new OptionValue[] {
            new OptionValue("contig", "Export with Contig field"),
            new OptionValue("sequence", "Export with sequence field")
    };

    /**
     * Null unless some name exceeded 16 characters.
     */
    private final BooleanOption longNameOption;

    /**
     * Null unless some name contained a space.
     */
    private final BooleanOption replaceSpacesOption;

    /**
     * Null when the documents carry no metadata; in that case metadataOptions is still stored but
     * never shown.
     */
    private final BooleanOption metadataOption;
    private final GenBankMetadataOptions metadataOptions;

    /**
     * Both of these options are always created but hidden, and they are excluded from preference
     * restore, so their values come only from their defaults or from code that sets them.
     */
    private final BooleanOption omitAccessionOption;
    private final BooleanOption includeFeaturesOption;

    public static GenBankExportOptions createDefaults() {
        // Builds one sequence that is not yet strict, has a long and spaced name, is one contig
        // and shows the modified warning, so those sections are all present.
        return new GenBankExportOptions(1, false, true, true, 1, true, new GenBankMetadataOptions());
    }

    public static GenBankExportOptions forDocuments(AnnotatedPluginDocument[] annotatedDocuments) {
        final boolean strict;
        try {
            // If AnnotationConverter rejects the documents with an IllegalArgumentException, no
            // options are offered and the result is null, the same as when there is nothing to
            // ask.
            strict = AnnotationConverter.alreadyStrict(annotatedDocuments);
        } catch (IllegalArgumentException e) {
            return null;
        }

        final AtomicBoolean longerThanLimit = new AtomicBoolean(false);
        final AtomicBoolean spaceFound = new AtomicBoolean(false);

        // compareAndSet(false, x) only ever turns a flag from false to true, so once a flag is set
        // it stays set. For example, names "abc" then "a long name with spaces" set both flags on
        // the second sequence, which stops the scan early.
        applyToSequences(annotatedDocuments,sequenceDocument ->  {
            String name = sequenceDocument.getName();
            longerThanLimit.compareAndSet(false, name.length() > 16);
            spaceFound.compareAndSet(false, name.contains(" "));
            //returning true stops the method from checking any other sequence
            return longerThanLimit.get() && spaceFound.get();
        });

        int contigCount = countFullContigDocuments(annotatedDocuments);

        GenBankMetadataOptions metaDataOptions = new GenBankMetadataOptions(annotatedDocuments);

        // Null means no dialog is needed: annotations are already strict, every name fits, no name
        // has spaces, there are no contigs and there is no metadata.
        if (strict && !longerThanLimit.get() && !spaceFound.get() && contigCount == 0 && !metaDataOptions.hasMetadata()) {
            return null;
        } else {
            boolean modified = false;
            // The modified warning is shown if any document's MODIFIED_FIELD is true. A missing
            // (null) field counts as unmodified, and the loop stops at the first hit.
            for (AnnotatedPluginDocument annotatedDocument : annotatedDocuments) {
                // A document that fails to load surfaces here as an unchecked
                // RuntimeDocumentOperationException.
                PluginDocument pluginDocument = annotatedDocument.getDocumentOrThrow(RuntimeDocumentOperationException.class);
                if(pluginDocument != null) {
                    Boolean modifiedField = (Boolean) pluginDocument.getFieldValue(GenBankSequenceDocument.MODIFIED_FIELD.getCode());
                    if(modifiedField != null && modifiedField) {
                        modified = true;
                        break;
                    }
                }
            }
            return new GenBankExportOptions(annotatedDocuments.length, strict, longerThanLimit.get(), spaceFound.get(), contigCount, modified, metaDataOptions);
        }
    }

    private GenBankExportOptions(int sequenceCount, boolean alreadyStrict, boolean longName, boolean spacesInNames, int contigCount,
                                 boolean displayModifiedWarning, final GenBankMetadataOptions metaDataOptions) {
        super(GenBankExportOptions.class);
        final String longNameLabel = "Allow names longer than 16 characters";
        final String longNameDescription = "<html>Genbank format specifies a maximum LOCUS name length of 16 characters.<br>" +
                "Ignoring this restriction by selecting this checkbox may result in files failing to import, or importing incorrectly,<br>" +
                "in some programs, due to shifting of other values in the same line (e.g. sequence length, molecule type, ...).</html>";
        final String replaceSpacesLabel = "Replace spaces in names with underscores";
        final String replaceSpacesDesc = "<html>Genbank format and some parsers assume the LOCUS name to be a contiguous identifier, uninterrupted by spaces.<br>" +
                "Spaces in the name may result in files failing to import, or importing incorrectly,<br>" +
                "in some programs, if those programs use a token-based approach of parsing the file.</html>";

        // True whenever the annotation radio or either name checkbox is shown. It controls the
        // trailing spacer and the strict-format help link.
        boolean strictFormatOptions = !alreadyStrict || longName || spacesInNames;
        // Records whether contig or metadata controls sit above the info labels, so a spacer can
        // separate them.
        boolean optionsAboveInformationLabels = contigCount>0 || metaDataOptions.hasMetadata();

        if (alreadyStrict) {
            annotationFormatOption = null;
        } else {
            addLabel("<html><b>Annotation Types & Qualifiers</b></html>");
            // Defaults to "lax", so annotations are exported unchanged unless the user picks
            // conversion.
            annotationFormatOption = addRadioOption("strict", "", strictOptionValues, strictOptionValues[1], Alignment.VERTICAL_ALIGN);
        }

        if(longName || spacesInNames) {
            addLabel("<html><b>Sequence Names (Locus)</b></html>");
        }

        if (longName) {
            longNameOption = addBooleanOption("longName", longNameLabel, true);
            longNameOption.setDescription(longNameDescription);
        } else {
            longNameOption = null;
        }

        if (spacesInNames) {
            replaceSpacesOption = addBooleanOption("replaceSpaces", replaceSpacesLabel, true);
            replaceSpacesOption.setDescription(replaceSpacesDesc);
        } else {
            replaceSpacesOption = null;
        }

        if (strictFormatOptions) {
            // Blank label used as a vertical spacer after the strict-format section.
            addLabel(" ");
        }

        if (contigCount > 0) {
            String msgSuffix;
            // The single-document wording is checked first. Otherwise, with 3 documents of which 3
            // are contigs, the text reads "These documents..."; with 3 documents and 1 contig, it
            // reads "One or more...".
            if (sequenceCount == 1) {
                msgSuffix = "This document is a full download of an NCBI contig document";
            } else if (contigCount == sequenceCount) {
                msgSuffix = "These documents are full downloads of NCBI contig documents";
            } else {
                msgSuffix = "One or more of these documents are full downloads of NCBI contig documents";
            }
            addLabel(msgSuffix + ":");
            // Defaults to exporting with the Contig field.
            contigOption = addRadioOption("contig", "", contigOptionValues, contigOptionValues[0], Alignment.VERTICAL_ALIGN);
        } else {
            contigOption = null;
        }

        metadataOptions = metaDataOptions;
        if (metaDataOptions.hasMetadata()) {
            if (contigCount > 0) {
                addLabel(" ");
            }
            metadataOption = addBooleanOption("exportMetadata", "Include Meta-Data in Comments section of GenBank file", true);
            addChildOptions("metaDataChildOptions", "", "", metaDataOptions);

            // Child options start visible only if the checkbox is ticked. The listener also hides
            // them whenever the checkbox itself is hidden.
            metaDataOptions.setVisible(metadataOption.getValue());
            metadataOption.addChangeListener(() -> metaDataOptions.setVisible(metadataOption.isVisible() && metadataOption.getValue()));
        } else {
            metadataOption = null;
        }

        omitAccessionOption = addBooleanOption("omitAbsentAccession", "Omit ACCESSION field if absent", false);
        omitAccessionOption.setRestorePreferenceApplies(false);
        omitAccessionOption.setVisible(false);

        includeFeaturesOption = addBooleanOption("includeFeaturesAndSequence", "Include features and sequence", true);
        includeFeaturesOption.setRestorePreferenceApplies(false);
        includeFeaturesOption.setVisible(false);

        if(displayModifiedWarning || strictFormatOptions) {
            final Font font = new JLabel().getFont();
            // Info text uses a font 2 points smaller than the default JLabel font, for example
            // 13pt becomes 11pt.
            final int size = font.getSize() - 2;

            // CSS header that makes the HTML label match the Swing default font family at the
            // reduced size.
            final String head = "<head><style type=\"text/css\">body{font-family: "+ font.getFamily()+"; color:#000000; font-size: "+size+"pt; }</style></head>";

            if(displayModifiedWarning) {
                if(optionsAboveInformationLabels) {
                    addLabel(" ");
                }
                // Switches the warning between singular and plural wording, for example "files"
                // and "they have" when more than one sequence is exported.
                boolean multiple = sequenceCount > 1;
                addLabelWithIcon("<html>" + head + "<body>The exported file" + (multiple ? "s" : "") +
                                " will not indicate " + (multiple ? "if these GenBank entries have" : "that this GenBank entry has") +
                                " been modified.<br>As such, " + (multiple ? "they have" : "it has") +
                                " the potential to be mistaken for the original" + (multiple ? "s" : "") + ".</body></html>",
                        IconUtilities.getIcons("info16.png"));
            }

            if(strictFormatOptions) {
                // A spacer is added only if another block is already above the link.
                if(displayModifiedWarning || optionsAboveInformationLabels) {
                    addLabel(" ");
                }
                String strictGenbankUrl = UrlRegistry.getInstance().getUrl("STRICT_GENBANK_FORMAT");
                // The help link is added only when the URL registry returns a non-empty URL for
                // this key.
                if(strictGenbankUrl != null && !strictGenbankUrl.isEmpty()) {
                    addLabel("<html><body><center><span style=\"font-size:"+size+"pt;\">What is " +
                            "<a href=\""+strictGenbankUrl+"\">strict GenBank format</a>?</span><center></body></html>", true, true);
                }
            }
        }
    }

    /**
     * Counts documents that are full NCBI contig downloads. Documents that cannot be loaded give
     * null and are skipped by the instanceof checks.
     */
    private static int countFullContigDocuments(AnnotatedPluginDocument[] annotatedDocuments) {
        int contigCount = 0;
        for (AnnotatedPluginDocument annotatedDocument : annotatedDocuments) {
            PluginDocument doc = annotatedDocument.getDocumentOrNull();
            if (doc instanceof GenBankSequenceDocument) {
                if (doc instanceof GenBankContigFullSequence) {
                    contigCount++;
                }
            }
        }
        return contigCount;
    }

    public boolean isStrictFormat() {
        // Returns false when the radio is absent, that is, when the documents were already strict
        // and need no conversion.
        return annotationFormatOption != null && annotationFormatOption.getValue().getName().equals("strict");
    }
    public void setStrictFormat(boolean b) {
        if (annotationFormatOption == null) return;
        // True selects index 0 ("strict") and false selects index 1 ("lax"). The call is ignored
        // when the radio is absent.
        annotationFormatOption.setValue(strictOptionValues[b ? 0 : 1]);
    }

    /**
     * Runs the function over the sequences of each alphabet in turn and stops at the first true
     * result. A DocumentOperationException while collecting sequences is rethrown as an unchecked
     * IllegalStateException.
     */
    private static void applyToSequences(AnnotatedPluginDocument[] annotatedDocuments, Function<SequenceDocument,Boolean> sequenceFunction) {
        for (SequenceDocument.Alphabet alphabet : SequenceDocument.Alphabet.values()) {
            try {
                List<? extends SequenceDocument> sequences = SequenceUtilities.getSequences(annotatedDocuments, alphabet, ProgressListener.EMPTY);
                if(anySequenceMatches(sequences, sequenceFunction)) {
                    //the function asked to stop, no need to go to next Alphabet
                    return;
                }
            } catch (DocumentOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Returns true as soon as the function returns true for a sequence. It returns false if no
     * sequence does, including for an empty list.
     */
    private static boolean anySequenceMatches(List<? extends SequenceDocument> sequences, Function<SequenceDocument,Boolean> sequenceFunction) {
        for (SequenceDocument sequence : sequences) {
            // Does the function return true?
            if(sequenceFunction.apply(sequence)) {
                //returning true stops the method from checking any other sequence
                return true;
            }
        }
        return false;
    }

    public boolean isLongNameAllowed() {
        // False when the checkbox is absent, meaning no name was longer than 16 characters.
        return longNameOption != null && longNameOption.getValue();
    }
    public void setLongNameAllowed(boolean b) {
        if (longNameOption == null) return;
        longNameOption.setValue(b);
    }

    public boolean isReplaceSpaces() {
        // Unlike the other getters, this returns true when the checkbox is absent.
        return replaceSpacesOption == null || replaceSpacesOption.getValue();
    }
    public void setReplaceSpaces(boolean b) {
        if (replaceSpacesOption == null) return;
        replaceSpacesOption.setValue(b);
    }

    public boolean isContigExport() {
        // False when the radio is absent, meaning no full contig documents were exported.
        return contigOption != null && contigOption.getValue().getName().equals("contig");
    }
    public void setContigExport(boolean b) {
        if (contigOption == null) return;
        contigOption.setValue(contigOptionValues[b ? 0 : 1]);
    }

    /**
     * Returns null when there was no metadata or the user unticked the checkbox. Otherwise it
     * returns the notes chosen in the child options.
     */
    public List<DocumentNote> getMetadataNotes() {
        if(metadataOption != null && metadataOption.getValue()) {
            return metadataOptions.getNotes();
        }
        else {
            return null;
        }
    }

    public boolean isOmitAccession() {
        // These two options are always created in the constructor, so they need no null check.
        return omitAccessionOption.getValue();
    }

    public boolean isIncludeFeatures() {
        return includeFeaturesOption.getValue();
    }
}
