/*
 * Builds the options for submitting other sequences. It first rejects inputs outside the allowed
 * length range, then offers a set name and an editable design type, and shows a re-submission
 * warning when any input already has the Luma note. The operation reads the chosen values through
 * getSetName and getDesignType.
 */
package com.nordedex.plugins.luma;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentHistory;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SendOtherSequencesOptions extends Options {
    private static final String SET_NAME_OPTION = "name";
    private static final String DESIGN_TYPE_OPTION = "design_type";

    private final EditableComboBoxOption designType;
    private final StringOption nameOption;

    public SendOtherSequencesOptions(AnnotatedPluginDocument... documents) throws DocumentOperationException {
        // Validation runs before any option is added, so out-of-range input fails before the panel
        // exists.
        validateInputDocuments(documents);

        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

        // The default set name is the user name, a space, and today's date in yyyy-MM-dd form.
        nameOption = this.addStringOption(SET_NAME_OPTION, "Set Name:", DocumentHistory.getUserName() + " " + dateFormat.format(new Date()));
        // Turned off so that a previously saved name is not restored over the fresh user-and-date
        // default.
        nameOption.setRestorePreferenceApplies(false);

        String[] optionTypes = getOptionTypes();
        // Editable, so users may type a design type outside the five presets; the first preset,
        // mRNA, is the default.
        designType = this.addEditableComboBoxOption(DESIGN_TYPE_OPTION, "Design Type:", optionTypes[0], optionTypes, 100);

        List<AnnotatedPluginDocument> documentsWithMetadata = new ArrayList<>();
        for (AnnotatedPluginDocument annotatedDocument : documents) {
            // Only the presence of a note under this key counts; its content is not read.
            DocumentNote note = annotatedDocument.getDocumentNotes(false).getNote("dotmaticsLuma");
            if (note != null) {
                documentsWithMetadata.add(annotatedDocument);
            }
        }
        Options labelHolder = new Options(SendOtherSequencesOptions.class);
        labelHolder.beginAlignHorizontally("", false);
        labelHolder.addLabelWithIcon("Some sequences already have Luma meta-data",
                StandardIcons.warning.getIcons());
        labelHolder.addHelpButton("Re-submission help",
                "<html>" +
                        "All sequences in your set will be submitted and assigned new Luma IDs even if they have been submitted previously.<br><br>" +
                        "</html>");
        labelHolder.endAlignHorizontally();
        addChildOptions("label", null, null, labelHolder);
        // The warning row is built in every case; only its visibility depends on the inputs.
        labelHolder.setVisible(!documentsWithMetadata.isEmpty());
    }

    public String getSetName() {
        return nameOption.getValue();
    }

    public String getDesignType() {
        return designType.getValue();
    }

    private String[] getOptionTypes() {
        return new String[]{"mRNA", "siRNA", "gRNA", "HDR Template", "Peptide"};
    }

    private void validateInputDocuments(final AnnotatedPluginDocument... documents) throws DocumentOperationException {
        final List<AnnotatedPluginDocument> tooLarge = new ArrayList<>();
        final List<AnnotatedPluginDocument> tooSmall = new ArrayList<>();
        final int max = 50000;
        final int min = 1;
        for (AnnotatedPluginDocument document : documents) {
            Object length = document.getFieldValue("sequence_length");
            // Documents without a sequence_length value are skipped by both checks; the value is
            // cast to Integer. A length of 50000 passes and 50001 is too large.
            if (length != null && (Integer) length > max) {
                tooLarge.add(document);
            }
            // A length of 0 is too small. The too-large check comes first, so input that fails
            // both checks reports only the too-large error.
            if (length != null && (Integer) length < min) {
                tooSmall.add(document);
            }
        }
        if (!tooLarge.isEmpty()) {
            throw new DocumentOperationException("Documents must be under " + max + " bases or amino acids in length.");
        }
        if (!tooSmall.isEmpty()) {
            final String plural = "";
            throw new DocumentOperationException("Documents must be at least " + min + " base or amino acid in length.");
        }
    }

}
