/*
 * Options for sending other sequences. They hold a set name that defaults to the user name and
 * today's date, an editable design type, and a warning row shown only when a selected document
 * already has Luma notes. Construction first checks every selected sequence length and throws
 * before any option is added if one is out of range.
 */
package com.nordedex.plugins.luma;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentHistory;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SendOtherSequencesOptions extends Options {

    private static final String NAME_KEY = "name";
    private static final String DESIGN_TYPE_KEY = "design_type";
    private final EditableComboBoxOption designTypeOption;
    private final StringOption setNameOption;

    public SendOtherSequencesOptions(AnnotatedPluginDocument... documents) throws DocumentOperationException {
        validateDocumentLengths(documents);
        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        // The default set name is the user name followed by the date in yyyy-MM-dd form, and
        // restoring a saved preference is disabled for this option.
        setNameOption = addStringOption(NAME_KEY, "Set Name:", DocumentHistory.getUserName() + " " + formatter.format(new Date()));
        setNameOption.setRestorePreferenceApplies(false);

        String[] designTypes = getDesignTypes();
        // Defaults to the first entry, mRNA; because the combo box is editable, the returned
        // design type may be text that is not in the list.
        designTypeOption = addEditableComboBoxOption(DESIGN_TYPE_KEY, "Design Type:", designTypes[0], designTypes, 100);

        List<AnnotatedPluginDocument> documentsWithLumaNotes = new ArrayList<>();
        for (AnnotatedPluginDocument document : documents) {
            // A document is flagged when it has the Luma note looked up here; the argument false
            // is passed to getDocumentNotes.
            if(document.getDocumentNotes(false).getNote("dotmaticsLuma") != null) {
                documentsWithLumaNotes.add(document);
            }
        }
        Options lumaNotes = new Options(SendOtherSequencesOptions.class);
        lumaNotes.beginAlignHorizontally("", false);
        lumaNotes.addLabelWithIcon("Some sequences already have Luma meta-data", StandardIcons.warning.getIcons());
        lumaNotes.addHelpButton("Re-submission help", "<html>All sequences in your set will be submitted and assigned new Luma IDs even if they have been submitted previously.<br><br></html>");
        lumaNotes.endAlignHorizontally();
        addChildOptions("label", null, null, lumaNotes);
        // The warning row is always added but hidden unless at least one flagged document was
        // found.
        lumaNotes.setVisible(!documentsWithLumaNotes.isEmpty());
    }

    public String getSetName() {
        return ((String) setNameOption.getValue());
    }

    public String getDesignType() {
        return ((String) designTypeOption.getValue());
    }

    private String[] getDesignTypes() {
        return new String[]{"mRNA", "siRNA", "gRNA", "HDR Template", "Peptide"};
    }

    /**
     * Reads the sequence_length field and skips documents that lack it. Lengths over 50000 or
     * under 1 are rejected: 50000 passes, while 50001 and 0 fail. When both problems occur, the
     * too-long message is the one reported.
     */
    private void validateDocumentLengths(AnnotatedPluginDocument... documents) throws DocumentOperationException {
        List<AnnotatedPluginDocument> tooLongDocuments = new ArrayList<>();
        List<AnnotatedPluginDocument> tooShortDocuments = new ArrayList<>();
        int maxLength = 50000;
        int minLength = 1;

        for (AnnotatedPluginDocument document : documents) {
            Object o = document.getFieldValue("sequence_length");
            if (o != null && (int) o > maxLength) {
                tooLongDocuments.add(document);
            }
            if (o != null && (int) o < minLength) {
                tooShortDocuments.add(document);
            }
        }

        if (!tooLongDocuments.isEmpty()) {
            throw new DocumentOperationException(
                    "Documents must be under 50000 bases or amino acids in length.");
        } else if (!tooShortDocuments.isEmpty()) {
            String names = "";
            throw new DocumentOperationException(
                    "Documents must be at least 1 base or amino acid in length.");
        }
    }
}
