/*
 * Holds one optional nucleotide sequence per oligo type, filled here for the forward and reverse
 * types. Every type key is present from the start with a null value. setSequence reduces an oligo
 * document to its extension part before storing it.
 */
package com.nordedex.plugins.primerDesign;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.OligoSequenceDocument;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class PrimerExtensions {

    private Map<OligoType, DefaultNucleotideSequence> sequencesByType;

    private final Logger logger = Logger.getLogger(PrimerExtensions.class.getName());

    public PrimerExtensions() {
        initialize();
        // The no-argument form leaves every type null and logs that fact.
        logger.info("No primer extensions were provided");
    }

    public PrimerExtensions(DefaultNucleotideSequence forward, DefaultNucleotideSequence reverse) {
        initialize();
        setSequence(OligoType.Forward, forward);
        setSequence(OligoType.Reverse, reverse);
    }

    private void initialize() {
        sequencesByType = new HashMap<OligoType, DefaultNucleotideSequence>();
        for (OligoType type : OligoType.values()) {
            sequencesByType.put(type, null);
        }
    }

    public DefaultNucleotideSequence getSequence(OligoType type) {
        return sequencesByType.get(type);
    }

    public void setSequence(OligoType type, DefaultNucleotideSequence sequence) {
        // For an oligo document, only its extension sequence is kept, under the name "Extension",
        // with every annotation except "primer_bind" and "extracted region".
        if (sequence instanceof OligoSequenceDocument) {
            DefaultNucleotideSequence extension = new DefaultNucleotideSequence("Extension", ((OligoSequenceDocument) sequence).getExtensionSequence());
            List<SequenceAnnotation> nonPrimerBindingSequenceAnnotations = sequence.getSequenceAnnotations().stream().filter((annotation) -> {
                String type1 = annotation.getType();
                return !"primer_bind".equals(type1) && !"extracted region".equals(type1);
            }).collect(Collectors.toList());
            extension.setAnnotations(nonPrimerBindingSequenceAnnotations);
            sequence = extension;
        }
        // A null sequence is ignored, so any earlier value for that type stays.
        if (sequence != null) {
            sequencesByType.put(type, sequence);
        }
    }

}
