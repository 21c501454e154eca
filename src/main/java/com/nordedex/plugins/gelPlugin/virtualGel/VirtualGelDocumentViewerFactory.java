/*
 * Decides whether the virtual gel viewer is offered for a selection, and creates it. Selections of
 * nucleotide sequences or fragment documents qualify. createViewer walks the documents in order,
 * adding up sequence counts and restriction-site annotations across the whole selection. It
 * returns null, meaning no viewer, as soon as any per-document, length, total-site or
 * total-sequence limit is passed.
 */
package com.nordedex.plugins.gelPlugin.virtualGel;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListOnDisk;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListSummary;
import com.nordedex.geneious.publicapi.plugin.AssemblerInput;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.plugins.FragmentDocument;

import java.util.Arrays;
import java.util.List;

public final class VirtualGelDocumentViewerFactory extends DocumentViewerFactory {

    /**
     * Limit on restriction sites summed over all selected documents, not per document.
     */
    private static final int MAX_RESTRICTION_SITES = 1000;
    /**
     * Checked against each single document and again against the total over the selection.
     */
    private static final int MAX_SEQUENCES = 50;
    /**
     * Largest allowed sequence length, compared with the document's stored length field.
     */
    private static final int MAX_LENGTH = 1020000;

    public String getName() {
        return "Virtual Gel";
    }

    public String getDescription() {
        return "A simulation of what a Gel composed of these sequences would look like";
    }

    public String getHelp() {
        return "The virtual Gel view displays a simulation of how your selected sequences would look when run on an electrophoresis gel." +
                 "<br><br>Your sequences are divided into lanes in the following way:<ul>" +
                 "<li>Selected sequence documents are grouped into a lane, except the ones that contain restriction annotations <i>(see below)</i></li>" +
                 "<li>Each selected sequence list is given its own lane</li></ul>" +
                 "To see which sequence a band represents, hover the mouse cursor over the band in the gel view.<h3>Sequence Digests</h3>" +
                 "If a selected sequence has restriction annotations, then the gel digest of the sequence is displayed in a lane, rather than the gel of the sequence as a whole.  " +
                 "If you have multiple enzymes annotated on your sequence, you can select &quot;Digest by single enzymes&quot; " +
                 "the digest resulting from each enzyme separately in its own lane.<br><br>" +
                 "<h3>Color Schemes and Ladders</h3>" +
                 "You can choose from a number of color schemes and DNA ladders with which to display your data.  Geneious will attempt to choose " +
                 "the most appropriate ladder with which to display the sequences you have selected, but you can override this " +
                 "by choosing another ladder in the drop-down list to the right of the gel.";
    }

    /**
     * Either one or more nucleotide sequences, or one or more fragment documents.
     */
    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[] {
            DocumentSelectionSignature.forNucleotideSequences(1, Integer.MAX_VALUE, false),
            new DocumentSelectionSignature(FragmentDocument.class, 1, Integer.MAX_VALUE),
        };
    }

    public boolean isLicensedOnly() {
        return true;
    }

    /**
     * Null means no viewer. For example, two lists with 600 restriction sites each give a running
     * total of 1200 after the second, which is above 1000, so null is returned.
     */
    public DocumentViewer createViewer(AnnotatedPluginDocument[] documents) {
        int numSequences = 0;
        int similarRestrictionSites = 0;

        for (AnnotatedPluginDocument document : documents) {
            // One document holding more than 50 nucleotide sequences rejects the whole selection.
            if (AssemblerInput.getNumberOfNucleotideSequences(document) > MAX_SEQUENCES) {
                return null;
            }

            // Fragment documents are loaded and add one to the count for each fragment.
            if (FragmentDocument.class.isAssignableFrom(document.getDocumentClass())) {
                numSequences += ((FragmentDocument)document.getDocumentOrCrash()).getFragments().size();
            }

            if (SequenceListDocument.class.isAssignableFrom(document.getDocumentClass())) {
                // The maximum-length field is read from the stored value before the list's
                // sequences are fetched.
                if (exceedsFieldLimit(document, DocumentField.MAXIMUM_SEQUENCE_LENGTH)) {
                    return null;
                }
                List<NucleotideSequenceDocument> sequences = ((SequenceListDocument) document.getDocumentOrCrash()).getNucleotideSequences();
                // When the list offers a summary, its longest ungapped length and restriction-site
                // count stand in for a scan of every sequence; continue then moves on to the next
                // document.
                if (sequences instanceof SequenceListSummary.Provider) {
                    SequenceListSummary summary = ((SequenceListSummary.Provider)sequences).getSummary();
                    if (summary != null) {
                        if (summary.getSequenceLengthsExcludingGaps().getMax() > SequenceListOnDisk.getMaximumCachedUnalignedSequenceLength()) {
                            return null;
                        }
                        else {
                            similarRestrictionSites += summary.getNumberOfAnnotationsOfType("restriction site");
                            if (similarRestrictionSites > MAX_RESTRICTION_SITES) {
                                return null;
                            }
                            continue;
                        }
                    }
                }
                // Without a summary, sites are counted sequence by sequence, stopping as soon as
                // the running total passes the limit.
                for (NucleotideSequenceDocument sequence : sequences) {
                    similarRestrictionSites += VirtualGelDocumentViewer.getRestrictionSites(sequence).size();
                    if (similarRestrictionSites > MAX_RESTRICTION_SITES) {
                        return null;
                    }
                }
                numSequences += sequences.size();
            } else if (NucleotideSequenceDocument.class.isAssignableFrom(document.getDocumentClass())) {
                // Single sequences are checked against their own length field rather than the list
                // maximum.
                if (exceedsFieldLimit(document, DocumentField.SEQUENCE_LENGTH)) {
                    return null;
                }
                similarRestrictionSites += VirtualGelDocumentViewer.getRestrictionSites((NucleotideSequenceDocument) document.getDocumentOrCrash()).size();
                if (similarRestrictionSites > MAX_RESTRICTION_SITES) {
                    return null;
                }
                numSequences++;
            }
        }

        // For example, lists of 30 and 25 sequences total 55, which is above 50, so no viewer is
        // made.
        if (numSequences == 0 || numSequences > MAX_SEQUENCES) {
            return null;
        }

        // a single sequence without restriction sites is not shown
        if (numSequences == 1 && similarRestrictionSites == 0) {
            return null;
        }

        // Arrays.asList wraps the selection array, so the viewer sees the documents in selection
        // order.
        return new VirtualGelDocumentViewer(Arrays.asList(documents));
    }

    /**
     * True when the value is missing, is not an integer, or is above MAX_LENGTH. For example,
     * "1020001" gives true and "1020000" gives false. A non-numeric value trips the assert when
     * assertions are enabled, and otherwise counts as exceeding.
     */
    private boolean exceedsFieldLimit(AnnotatedPluginDocument document, DocumentField field) {
        Object value = document.getFieldValue(field);
        if(value == null) {
            return true;
        }
        try {
            return Integer.parseInt(value.toString()) > MAX_LENGTH;
        } catch(NumberFormatException e) {
            assert false : e;
            return true;
        }
    }
}
