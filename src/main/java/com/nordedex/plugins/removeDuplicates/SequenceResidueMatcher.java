/*
 * Decides duplicates by comparing full residue strings, ignoring case. The cached
 * sequence_residues fields are used only as a quick early rejection. getSequenceKey gives a short
 * prefix key.
 */
package com.nordedex.plugins.removeDuplicates;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentType;

class SequenceResidueMatcher extends DuplicateMatcher {
    final DuplicateMatchOptionValue$1 optionValue;

    SequenceResidueMatcher(DuplicateMatchOptionValue$1 optionValue) {
        this.optionValue = optionValue;
    }

    @Override
    boolean isDuplicate(AnnotatedPluginDocument annotatedA, PluginDocument documentA, AnnotatedPluginDocument annotatedB, PluginDocument documentB) {
        // Both documents are recorded before any check, including pairs that turn out not to
        // match.
        matchedDocuments.add(documentA);
        matchedDocuments.add(documentB);

        // cached residue fields are only compared when both documents have them
        Object residuesA = "";
        Object residuesB = "";

        // If either side lacks the field, both values stay "", so this check passes and the full
        // comparison decides.
        if (annotatedA != null && annotatedA.getFieldValue("sequence_residues") != null &&
                annotatedB != null && annotatedB.getFieldValue("sequence_residues") != null) {
            residuesA = annotatedA.getFieldValue("sequence_residues");
            residuesB = annotatedB.getFieldValue("sequence_residues");
        }

        // A side counts as a sequence if either its annotated or its loaded form is one. The cast
        // below relies on this check.
        if ((!DocumentType.isSequence(annotatedA) && !DocumentType.isSequence(documentA))
                || (!DocumentType.isSequence(annotatedB) && !DocumentType.isSequence(documentB))
                || !residuesA.equals(residuesB)) {
            return false;
        }
        CharSequence charSequenceA = ((SequenceDocument) documentA).getCharSequence();
        CharSequence charSequenceB = ((SequenceDocument) documentB).getCharSequence();

        // Case is ignored, so "acgt" matches "ACGT".
        return charSequenceA.toString().equalsIgnoreCase(charSequenceB.toString());
    }

    @Override
    String getSequenceKey(SequenceDocument sequence) {
        // The key is at most the first 1000 characters. A 250-residue sequence keeps all 250, and
        // a 5000-residue one keeps the first 1000.
        return sequence.getCharSequence().subSequence(0, Math.min(sequence.getSequenceLength(), 1000)).toString();
    }
}
