/*
 * Offers the Virtual Gel viewer for selections of nucleotide sequences or fragment documents, and
 * decides from the selection whether a gel should be built at all. createViewer walks every
 * document once and keeps two running totals: the number of sequences that would become bands, and
 * the number of usable restriction-site annotations. If any document or either total passes its
 * limit, it returns null and no viewer is offered. Otherwise it passes the whole selection to
 * VirtualGelDocumentViewer, which builds the lanes later.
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

/**
 * Factory for creating the Virtual Gel Document Viewer.
 */
public class VirtualGelDocumentViewerFactory extends DocumentViewerFactory {

    /**
     * Maximum number of restriction sites for which a gel is created.
     */
    private static final int MAX_RESTRICTION_SITES = 1000;

    @Override
    public String getName() {
        return "Virtual Gel";
    }

    @Override
    public String getDescription() {
        return "A simulation of what a Gel composed of these sequences would look like";
    }

    @Override
    public String getHelp() {
        return "The virtual Gel view displays a simulation of how your selected sequences would look when run on an " +
                "electrophoresis gel.<br><br>" +
                "Your sequences are divided into lanes in the following way:<ul>" +
                "<li>Selected sequence documents are grouped into a lane, except the ones that contain restriction " +
                "annotations <i>(see below)</i></li>" +
                "<li>Each selected assembly or sequence list is given its own lane</li></ul>To see which sequence a " +
                "band represents, hover the mouse cursor over the band in the gel view.<h3>Sequence Digests</h3>" +
                "If a selected sequence has restriction annotations, then the gel digest of the sequence is displayed " +
                "in a lane, rather than the gel of the sequence as a whole.  If you have multiple enzymes annotated on " +
                "your sequence, you can select &quot;Digest by single enzymes&quot; the digest resulting from each " +
                "enzyme separately in its own lane.<br><br><h3>Color Schemes and Ladders</h3>" +
                "You can choose from a number of color schemes and DNA ladders with which to display your data.  " +
                "Geneious will attempt to choose the most appropriate ladder with which to display the sequences you " +
                "have selected, but you can override this by choosing another ladder in the drop-down list to the " +
                "right of the gel.";
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // A selection matches either signature: one or more nucleotide sequences, or one or more
        // FragmentDocument instances. Integer.MAX_VALUE sets no upper bound here; createViewer
        // caps the sizes instead.
        return new DocumentSelectionSignature[]{
                DocumentSelectionSignature.forNucleotideSequences(1, Integer.MAX_VALUE, true),
                new DocumentSelectionSignature(FragmentDocument.class, 1, Integer.MAX_VALUE)
        };
    }

    /**
     * Returns null whenever the selection is unsuitable. Restriction sites are summed across all
     * documents, so the limit of 1000 applies to the selection as a whole. For example, two
     * sequences with 600 sites each pass the check at 600 and fail it at 1200.
     */
    public DocumentViewer createViewer(AnnotatedPluginDocument[] docs) {
        int numberOfSequences = 0;
        int numberOfRestrictionSites = 0;
        for (AnnotatedPluginDocument doc : docs) {
            // A document with more than 10000 nucleotide sequences ends the check at once, before
            // getDocumentOrCrash is called on it.
            if (AssemblerInput.getNumberOfNucleotideSequences(doc) > 10000L) {
                return null;
            }
            // This test stands apart from the chain below, so fragment documents add one band per
            // fragment whatever else they match.
            if(FragmentDocument.class.isAssignableFrom(doc.getDocumentClass())) {
                numberOfSequences += ((FragmentDocument)doc.getDocumentOrCrash()).getFragments().size();
            }
            if(SequenceListDocument.class.isAssignableFrom(doc.getDocumentClass())) {
                SequenceListDocument seqList = (SequenceListDocument)doc.getDocumentOrCrash();
                List list = seqList.getNucleotideSequences();
                // When the list can provide a summary, its aggregate figures replace a scan of
                // every sequence.
                if(list instanceof SequenceListSummary.Provider) {
                    SequenceListSummary summary = ((SequenceListSummary.Provider)list).getSummary();
                    if(summary != null) {
                        // A list whose longest ungapped sequence is longer than the platform's
                        // cached unaligned length limit is refused.
                        if (summary.getSequenceLengthsExcludingGaps().getMax() > SequenceListOnDisk.getMaximumCachedUnalignedSequenceLength()) {
                            return null;
                        }
                        numberOfRestrictionSites += summary.getNumberOfAnnotationsOfType("restriction site");
                        if(numberOfRestrictionSites > MAX_RESTRICTION_SITES) {
                            return null;
                        }
                        // Moves on to the next document without scanning the list's sequences or
                        // adding them to numberOfSequences.
                        continue;
                    }
                }
                // Without a summary, each sequence is loaded and its usable sites counted. The
                // check stops as soon as the running total passes the limit.
                List<NucleotideSequenceDocument> seqs = list;
                for(NucleotideSequenceDocument seq : seqs) {
                    numberOfRestrictionSites += VirtualGelDocumentViewer.getRestrictionSites(seq).size();
                    if(numberOfRestrictionSites > MAX_RESTRICTION_SITES) {
                        return null;
                    }
                }
                numberOfSequences+=seqs.size();
            } else if(NucleotideSequenceDocument.class.isAssignableFrom(doc.getDocumentClass())) {
                NucleotideSequenceDocument seq = (NucleotideSequenceDocument)doc.getDocumentOrCrash();
                numberOfRestrictionSites += VirtualGelDocumentViewer.getRestrictionSites(seq).size();
                if(numberOfRestrictionSites > MAX_RESTRICTION_SITES) {
                    return null;
                }
                numberOfSequences ++;
            } else if(SequenceAlignmentDocument.class.isAssignableFrom(doc.getDocumentClass())) {
                SequenceAlignmentDocument seq = (SequenceAlignmentDocument)doc.getDocumentOrCrash();
                // Only contigs contribute; any other alignment adds nothing to either total.
                if(seq.isContig()) {
                    List<SequenceDocument> seqs = seq.getSequences();
                    for(SequenceDocument s : seqs) {
                        numberOfRestrictionSites += VirtualGelDocumentViewer.getRestrictionSites(s).size();
                        if(numberOfRestrictionSites > MAX_RESTRICTION_SITES) {
                            return null;
                        }
                    }
                    numberOfSequences += seq.getNumberOfSequences();
                }
            }
        }
        // A selection that yields no bands, such as one made only of non-contig alignments, gets
        // no viewer. So does one with more than 10000 bands in total.
        if(numberOfSequences == 0 || numberOfSequences > 10000) {
            return null;
        }

        //there is only one sequence, and no restriction sites
        if (numberOfSequences == 1 && numberOfRestrictionSites == 0) {
            return null;
        }

        // The selection is handed over as a list; lanes are built from it only when the viewer's
        // load method runs.
        return new VirtualGelDocumentViewer(Arrays.asList(docs));
    }

    @Override
    public boolean isProOnly() {
        return true;
    }
}
