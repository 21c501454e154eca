/*
 * Decides whether the virtual gel viewer can show a selection and, if so, builds it. The factory
 * supplies the viewer's name, description, help text and the selection signatures it accepts.
 * createViewer walks the selected documents, adding up how many lanes they would need and noting
 * whether any sequence is digestible, as judged by VirtualGelDocumentViewer.isDigestible. It
 * returns null, meaning no viewer, for oversized, empty or single undigestible selections;
 * otherwise the viewer gets the whole selection as a list.
 */
package com.nordedex.plugins.gelPlugin.virtualGel;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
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

public class VirtualGelDocumentViewerFactory extends DocumentViewerFactory {

    public String getName() {
        return "Virtual Gel";
    }

    public String getDescription() {
        return "A simulation of what a Gel composed of these sequences would look like";
    }

    public String getHelp() {
        return "" +
                "The virtual Gel view displays a simulation of how your selected sequences would look when run on an electrophoresis gel." +
                "<br><br>" +
                "Your sequences are divided into lanes in the following way:" +
                "<ul><li>Selected sequence documents are grouped into a lane, except the ones that contain restriction annotations <i>(see below)</i></li>" +
                "<li>Each selected assembly or sequence list is given its own lane</li></ul>" +
                "To see which sequence a band represents, hover the mouse cursor over the band in the gel view." +
                "<h3>Sequence Digests</h3>" +
                "If a selected sequence has restriction annotations, then the gel digest of the sequence is displayed in a lane, " +
                "rather than the gel of the sequence as a whole.  If you have multiple enzymes annotated on your sequence, you can select " +
                "&quot;Digest by single enzymes&quot; the digest resulting from each enzyme separately in its own lane." +
                "<br><br>" +
                "<h3>Color Schemes and Ladders</h3>" +
                "You can choose from a number of color schemes and DNA ladders with which to display your data.  Geneious " +
                "will attempt to choose the most appropriate ladder with which to display the sequences you have selected, " +
                "but you can override this by choosing another ladder in the drop-down list to the right of the gel.";
    }


    /**
     * Two signatures accept one or more nucleotide sequences, or one or more FragmentDocuments,
     * with no upper bound; createViewer enforces its own size limits.
     */
    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[] {
                DocumentSelectionSignature.forNucleotideSequences(1, Integer.MAX_VALUE, true),
                new DocumentSelectionSignature(FragmentDocument.class, 1, Integer.MAX_VALUE)
        };
    }

    @Override
    public DocumentViewer createViewer(AnnotatedPluginDocument[] documents) {
        // lanes is a running count across all documents, and hasDigestibleSequence becomes true
        // once any inspected sequence is digestible.
        int lanes = 0;
        boolean hasDigestibleSequence = false;
        for(AnnotatedPluginDocument document : documents) {
            // Any single document holding more than 10000 nucleotide sequences rejects the whole
            // selection before it is loaded.
            if(AssemblerInput.getNumberOfNucleotideSequences(document) > 10000L) {
                return null;
            }
            // This check is not part of the else-if chain below, so a fragment document whose
            // class also matches one of those types has lanes added by both branches.
            if(FragmentDocument.class.isAssignableFrom(document.getDocumentClass())) {
                FragmentDocument fragmentDocument = (FragmentDocument)document.getDocumentOrCrash();
                lanes += fragmentDocument.getFragments().size();
            }
            if(SequenceListDocument.class.isAssignableFrom(document.getDocumentClass())) {
                SequenceListDocument sequenceList = (SequenceListDocument)document.getDocumentOrCrash();
                List<NucleotideSequenceDocument> sequences = sequenceList.getNucleotideSequences();
                // Only lists that expose a summary get the length check. A null summary skips it,
                // so such a list is accepted regardless of sequence length.
                if(sequences instanceof SequenceListSummary.Provider) {
                    SequenceListSummary listSummary = ((SequenceListSummary.Provider)sequences).getSummary();
                    // If the longest ungapped sequence in the list is longer than
                    // SequenceListOnDisk's maximum cached unaligned length, the whole selection is
                    // rejected.
                    if(listSummary != null && listSummary.getSequenceLengthsExcludingGaps().getMax() > SequenceListOnDisk.getMaximumCachedUnalignedSequenceLength())
                        return null;
                }
                // The scan stops at the first digestible sequence and is skipped entirely once an
                // earlier document was digestible, since only the flag's final value matters.
                if(!hasDigestibleSequence) {
                    for(NucleotideSequenceDocument ns : sequences) {
                        hasDigestibleSequence = VirtualGelDocumentViewer.isDigestible(ns);
                        if(hasDigestibleSequence) {
                            break;
                        }
                    }
                }
                // A sequence list contributes one lane per sequence in this count, e.g. a list of
                // 3 sequences adds 3.
                lanes += sequences.size();
            }
            else if(NucleotideSequenceDocument.class.isAssignableFrom(document.getDocumentClass())){
                if(!hasDigestibleSequence) {
                    hasDigestibleSequence = VirtualGelDocumentViewer.isDigestible((NucleotideSequenceDocument)document.getDocumentOrCrash());
                }
                lanes++;
            }
            else if(SequenceAlignmentDocument.class.isAssignableFrom(document.getDocumentClass())) {
                SequenceAlignmentDocument sequenceAlignmentDocument = ((SequenceAlignmentDocument)document.getDocumentOrCrash());
                if(sequenceAlignmentDocument.isContig()) {
                    if(!hasDigestibleSequence) {
                        for(SequenceDocument ns : sequenceAlignmentDocument.getSequences()) {
                            hasDigestibleSequence = VirtualGelDocumentViewer.isDigestible(ns);
                            if(hasDigestibleSequence) {
                                break;
                            }
                        }
                    }
                    // A contig adds one lane per sequence it contains, read from
                    // getNumberOfSequences.
                    lanes += sequenceAlignmentDocument.getNumberOfSequences();
                }
            }
        }
        // The total is checked against the same 10000 limit as the per-document check. For
        // example, two lists of 6000 sequences each give 12000 lanes and no viewer.
        if(lanes == 0 || lanes > 10000) {
            return null;
        }
        // a single sequence is only shown when it yields something more than one band
        if(lanes == 1 && !hasDigestibleSequence) {
            return null;
        }
        return new VirtualGelDocumentViewer(Arrays.asList(documents));
    }

    /**
     * The viewer is marked as available only in the Pro edition.
     */
    @Override
    public boolean isProOnly() {
        return true;
    }
}
