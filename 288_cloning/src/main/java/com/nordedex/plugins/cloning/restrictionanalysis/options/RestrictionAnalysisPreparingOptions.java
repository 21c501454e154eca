/*
 * Scans the selected documents once, in the constructor, and stores a summary of the nucleotide
 * sequences among them: how many there are, the longest length, whether none is circular, and the
 * first one found. Single sequences are read directly. Sequence lists use a stored maximum-length
 * field and a summary's circular count when those exist, and walk every sequence only for values
 * still unknown. Documents of other types add nothing to the summary.
 */
package com.nordedex.plugins.cloning.restrictionanalysis.options;

import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSetDocument;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListSummary;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.util.LinkedList;
import java.util.List;

/**
 * deals with parsing the options before knowing which operation called them
 */
public class RestrictionAnalysisPreparingOptions extends Options {

    /**
     * True unless some sequence seen is circular; it stays true when the input holds no sequences.
     */
    final boolean allLinear;
    final int sequenceCount;
    final int maxSequenceLength;
    final NucleotideSequenceDocument firstSequence;

    /**
     * Results go into locals and are copied to the final fields at the end. An empty list gives
     * count 0, length 0, allLinear true and a null firstSequence.
     */
    RestrictionAnalysisPreparingOptions(List<AnnotatedPluginDocument> documents, String preferenceNameSuffix) throws DocumentOperationException {
        super(RestrictionAnalysisPreparingOptions.class, preferenceNameSuffix);
        List<AnnotatedPluginDocument> enzymeSetDocuments = new LinkedList<AnnotatedPluginDocument>();
        NucleotideSequenceDocument firstSequence = null;
        int sequenceCount = 0;
        int maxSequenceLength = 0;
        boolean allLinear = true;

        for (AnnotatedPluginDocument annotatedPluginDocument : documents) {
            PluginDocument pluginDoc = annotatedPluginDocument.getDocument();
            if (pluginDoc instanceof EnzymeSetDocument) {
                enzymeSetDocuments.add(annotatedPluginDocument);

            } else if(pluginDoc instanceof NucleotideSequenceDocument) {
                NucleotideSequenceDocument seqDoc = (NucleotideSequenceDocument)pluginDoc;
                maxSequenceLength = Math.max(maxSequenceLength, seqDoc.getSequenceLength());
                // Once a circular sequence sets this to false, later sequences are no longer
                // checked for circularity.
                if(allLinear) {
                    allLinear = !seqDoc.isCircular();
                }
                // Input order decides which sequence is first, whether it comes alone or from a
                // list.
                if(firstSequence == null){
                    firstSequence = seqDoc;
                }
                sequenceCount++;
            } else if(pluginDoc instanceof SequenceListDocument) {
                SequenceListDocument seqListDoc = (SequenceListDocument)pluginDoc;
                List<NucleotideSequenceDocument> nucSeqs = seqListDoc.getNucleotideSequences();
                Integer maxInt = (Integer)annotatedPluginDocument.getFieldValue(DocumentField.MAXIMUM_SEQUENCE_LENGTH);  // may be null; then lengths are read from the sequences
                SequenceListSummary summary = null;
                if(nucSeqs instanceof SequenceListSummary.Provider) {
                    summary = ((SequenceListSummary.Provider)nucSeqs).getSummary();
                }
                // A summary answers circularity for the whole list at once, so the per-sequence
                // check below is skipped for it.
                if(allLinear && summary != null){
                    allLinear = summary.getNumberOfCircularSequences() == 0;
                }

                if(maxInt != null){
                    maxSequenceLength = Math.max(maxSequenceLength, maxInt);
                }

                // The loop runs only for values still unknown. A list with the field set to 5000
                // and a summary skips it. The same list without the field reads every length.
                if((allLinear && summary == null) || maxInt == null) {
                    for(NucleotideSequenceDocument nsd : nucSeqs) {
                        if(maxInt == null) {
                            maxSequenceLength = Math.max(maxSequenceLength, nsd.getSequenceLength());
                        }
                        if(allLinear && summary == null) {
                            allLinear = !nsd.isCircular();
                        }
                    }
                }

                // An empty list supplies no first sequence, so a later document may supply it.
                if(firstSequence == null && nucSeqs.size() >= 1) {
                    firstSequence = nucSeqs.get(0);
                } 

                // The list's size is added even when the summary or field answered the other
                // questions.
                sequenceCount += nucSeqs.size();
            }
        }

        this.allLinear = allLinear;
        this.sequenceCount = sequenceCount;
        this.maxSequenceLength = maxSequenceLength;
        this.firstSequence = firstSequence;
    }
}
