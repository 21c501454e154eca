/*
 * Holds the default values for the view settings that are stored per document, for one document
 * category. Those settings are the translation frame with and without an ORF/CDS present and, for
 * alignments, what the frame is relative to. The preference key includes the category's type name,
 * so each category keeps its own defaults. Initial values come from SequenceDocumentInfo flags,
 * and the getters and setters choose the with-CDS or without-CDS option by a boolean.
 */
package com.nordedex.plugins.sequenceviewer.controls;

import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.sequenceviewer.translation.SequenceViewerTranslationFrameOption;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class DefaultsForDocumentSpecificOptions extends Options {
    public static final OptionValue SEQUENCE_FRAME = new OptionValue("sequence", "Sequence", "Frame is relative to the start of each sequence");
    public static final OptionValue ALIGNMENT_FRAME = new OptionValue("alignment", "Alignment", "Frame is relative to the first column in the alignment");
    public static final OptionValue CONSENSUS_FRAME = new OptionValue("consensus", "Consensus", "Frame for every sequence is forced to stay in frame with the consensus");
    /**
     * Unlike the three shared constants, created per instance. getRelativeToOptions offers it, but
     * defaultRelativeTo never picks it.
     */
    public final OptionValue referenceFrame = new OptionValue("reference", "Reference", "Frame for every sequence is forced to stay in frame with the reference sequence");

    private final ComboBoxOption<SequenceViewerTranslationFrameOption> cdsFrameOption;
    private final ComboBoxOption<SequenceViewerTranslationFrameOption> noCdsFrameOption;
    private final Options.ComboBoxOption<Options.OptionValue> relativeToOption;

    public DefaultsForDocumentSpecificOptions(SequenceDocumentInfo documentInformation) {
        // For a category type name "T" the preference key is
        // "DefaultsForDocumentSpecificOptions_T".
        super(DefaultsForDocumentSpecificOptions.class, "DefaultsForDocumentSpecificOptions_" + documentInformation.getTypeName());
        final String helpLabel =
                "<html>You can set default values for a limited number of view settings, for which the preferences are stored per document. <br><br>" +
                "For most view settings the default cannot be customised. Instead, preferences are shared across all documents of a similar type, " +
                "such that if you change a setting while viewing one document, that setting will also change on all other documents which have the same document category. " +
                "Note that you can alternatively choose to \u2018Save each document\u2019s view settings separately\u2019 via Tools -> Preferences -> Appearance and Behaviour tab.<br><br>" +
                "Categories of document types which share view setting preferences include: nucleotide sequences, protein sequences, circular sequences, " +
                "genomic sequences (&gt;"+ StringUtilities.commaFormat(100000L) + " bp), contigs, pairwise alignments and multiple alignments.\n";
        addLabel("<html><font color=gray><i>Default values can be set for view settings that are stored per-document</i></font></html>", true, true);
        addLabel("<html>Preference category: <b>" + StringUtils.capitalize(documentInformation.getPluralDescription()) + "</b>", true, true).setHelp(helpLabel);
        noCdsFrameOption = addComboBoxOption("translationFrameWithoutCDS", "Translation frame (without ORF/CDS present):", SequenceViewerTranslationFrameOption.getAllOptions(),
                defaultTranslationFrame(documentInformation, false));
        cdsFrameOption = addComboBoxOption("translationFrameWithCDS", "Translation frame (with ORF/CDS present):", SequenceViewerTranslationFrameOption.getAllOptions(),
                defaultTranslationFrame(documentInformation, true));
        relativeToOption = addComboBoxOption("translationRelativeTo", "Translation relative to:", getRelativeToOptions(), defaultRelativeTo(documentInformation));
        // The option is created and stored for every category but shown only for alignments.
        relativeToOption.setVisible(documentInformation.isAlignment);
        addLabel("<html><font color=gray><i>Note: Changes to default values are only applied to documents which have never been previously viewed.</i></font></html>", true, true);
    }

    public SequenceViewerTranslationFrameOption getTranslationFrame(boolean containsCDS) {
        // A true flag reads the with-CDS option and false the without-CDS one; setTranslationFrame
        // writes with the same choice.
        return (containsCDS ? cdsFrameOption : noCdsFrameOption).getValue();
    }

    public void setTranslationFrame(boolean containsCDS, SequenceViewerTranslationFrameOption value) {
        (containsCDS ? cdsFrameOption : noCdsFrameOption).setValue(value);
    }

    public OptionValue getRelativeTo() {
        return relativeToOption.getValue();
    }


    public void setRelativeTo(OptionValue relativeTo) {
        relativeToOption.setValue(relativeTo);
    }

    /**
     * Contig is tested before alignment, so a document flagged as both gets CONSENSUS_FRAME. A
     * plain sequence gets SEQUENCE_FRAME.
     */
    private static OptionValue defaultRelativeTo(SequenceDocumentInfo documentInformation) {
        if (documentInformation.isContig) {
            return CONSENSUS_FRAME;
        } else if (documentInformation.isAlignment) {
            return ALIGNMENT_FRAME;
        }
        return SEQUENCE_FRAME;
    }

    private static SequenceViewerTranslationFrameOption defaultTranslationFrame(SequenceDocumentInfo documentInformation, boolean containsCDS) {
        // The with-CDS option always defaults to ANNOTATED_DEFAULT. The without-CDS option does so
        // only for genomes or documents that allow circular display, and is PLAIN_DEFAULT
        // otherwise.
        return documentInformation.isGenome || documentInformation.isCircularAllowed || containsCDS ?
                SequenceViewerTranslationFrameOption.ANNOTATED_DEFAULT : SequenceViewerTranslationFrameOption.PLAIN_DEFAULT;
    }

    public List<OptionValue> getRelativeToOptions() {
        // A new fixed-size list on each call. Its order sets the order of the combo box entries.
        return Arrays.asList(SEQUENCE_FRAME, ALIGNMENT_FRAME, CONSENSUS_FRAME, referenceFrame);
    }


}
