/*
 * Chooses how a selection of documents will be concatenated. The documents are unwrapped once,
 * then nucleotide sequences are collected, with amino acid sequences as the fallback, from
 * standalone sequences and sequence lists. Nucleotide results also have their overhang annotations
 * checked. If sequences are found and none is circular, they are returned as
 * SequenceConcatenationOptions. Otherwise, for example when any alignment is present,
 * ApdConcatenationOptions over the original documents is returned.
 */
package com.nordedex.geneious.common.sequenceconcatenation;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jebl.evolution.sequences.SequenceType;

public class ConcatenationOptionsFactory {

    public static ConcatenationOptions create(List<AnnotatedPluginDocument> documents, boolean forceSequenceNotAPD)
            throws DocumentOperationException {

        List<PluginDocument> pluginDocuments = new ArrayList<PluginDocument>();
        // The unwrapped list is shared by both collection passes in findSequences.
        copyDocuments(documents, pluginDocuments);
        List<SequenceDocument> sequenceDocuments = findSequences(pluginDocuments, forceSequenceNotAPD);
        // A null list means no usable sequences were found, which leads to the annotated-document
        // fallback below.
        if(sequenceDocuments != null) {
            if(hasCircular(sequenceDocuments)) {
                throw new DocumentOperationException("Cannot concatenate these sequences; at least one is circular");
            }
            return new SequenceConcatenationOptions(sequenceDocuments);
        }
        return new ApdConcatenationOptions(documents);
    }

    private static void copyDocuments(List<AnnotatedPluginDocument> documentsInProgress, List<PluginDocument> toReturn) throws DocumentOperationException {
        for(AnnotatedPluginDocument apd : documentsInProgress){
            toReturn.add(apd.getDocument());
        }
    }

    private static boolean hasCircular(List<SequenceDocument> documents) throws DocumentOperationException {
        for(SequenceDocument document : documents) {
            if(document.isCircular()) {
                return true;
            }
        }
        return false;
    }


    private static List<SequenceDocument> findSequences(List<PluginDocument> documents, boolean forceSequence) throws DocumentOperationException {
        List<SequenceDocument> toReturn = collectSequences(documents, SequenceType.NUCLEOTIDE, forceSequence);
        // A null from the nucleotide pass triggers the amino acid pass. Only nucleotide results go
        // through overhang validation.
        if(toReturn == null) {
            toReturn = collectSequences(documents, SequenceType.AMINO_ACID, forceSequence);
        }else {
            validateAll(toReturn);
        }

        return toReturn;
    }

    private static void validateAll(List<SequenceDocument> toReturn) throws DocumentOperationException {
        for(SequenceDocument document : toReturn) {
            validateOverhangs(document);
        }
    }

    static void validateOverhangs(SequenceDocument document) throws DocumentOperationException {
        int fivePrimeOverhang = 0;
        // Starts one past the last residue and is lowered by the 3' overhang length, so it ends as
        // the 3' overhang's first index. For example, length 100 with a 3' overhang of 4 gives
        // 101-4=97.
        int threePrimeOverhang = document.getSequenceLength() + 1;
        for(Iterator<SequenceAnnotation> iterator = SequenceUtilities.getAnnotationsOfType(document, "overhang").iterator(); iterator.hasNext(); ) {
            SequenceAnnotation overhangAnnotation = iterator.next();
            // Only the first interval of each overhang annotation is examined.
            SequenceAnnotationInterval interval = overhangAnnotation.getIntervals().get(0);
            // An interval starting at residue 1 counts as a 5' overhang even if it also reaches
            // the end, so it is never counted as 3'.
            if(interval.getMinimumIndex() == 1) {
                if(fivePrimeOverhang == 0) {
                    fivePrimeOverhang = interval.getLength();
                }else {
                    throw new DocumentOperationException("More than one 5' overhang on "+document.getName());
                }
            }else if(interval.getMaximumIndex() == document.getSequenceLength()) {
                // The untouched starting value means no 3' overhang has been seen yet.
                if(threePrimeOverhang == document.getSequenceLength() + 1) {
                    threePrimeOverhang -= interval.getLength();
                }else {
                    throw new DocumentOperationException("More than one 3' overhang on "+document.getName());
                }
            }
        }
        // The overhangs overlap when the 5' length reaches the 3' start. For example, a 5' length
        // of 97 against a 3' start of 97 throws.
        if(fivePrimeOverhang >= threePrimeOverhang) {
            throw new DocumentOperationException("5' and 3' overhangs overlap");
        }
    }

    private static List<SequenceDocument> collectSequences(List<PluginDocument> documents, SequenceType sequenceType, boolean forceSequence) throws DocumentOperationException {
        // Without forceSequence, a selection of only sequence lists qualifies. With it, at least
        // one standalone sequence document is required.
        boolean hasSequence = !forceSequence;
        List<SequenceDocument> toReturn = new ArrayList<SequenceDocument>();
        for(PluginDocument document : documents) {
            if(DocumentType.isSequence(document)) {
                hasSequence = true;
                toReturn.add((SequenceDocument)document);
            }else if(DocumentType.isAlignment(document)) {
                // A single alignment anywhere in the selection makes this pass return null.
                return null;
            }else {
                // Any document that is neither a sequence nor an alignment is treated as a
                // sequence list, and the cast throws otherwise.
                SequenceListDocument listDocument = (SequenceListDocument)document;
                toReturn.addAll(sequenceType == SequenceType.NUCLEOTIDE ?
                        listDocument.getNucleotideSequences() : listDocument.getAminoAcidSequences());
                // A lone list with sequences of this type returns here, before the hasSequence
                // check, so it qualifies even when forceSequence is set.
                if(documents.size() == 1 && !toReturn.isEmpty()) {
                    return toReturn;
                }
            }
        }

        if(!hasSequence || toReturn.isEmpty()) {
            return null;
        }
        return toReturn;
    }
}
