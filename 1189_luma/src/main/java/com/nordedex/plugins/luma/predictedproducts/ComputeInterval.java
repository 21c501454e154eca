/*
 * Implemented by options panels that compute one predicted product region from a sequence, using
 * an override or a default genetic code, and return a failure message string when they cannot.
 */
package com.nordedex.plugins.luma.predictedproducts;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.plugins.luma.util.Either;

import javax.annotation.Nullable;

import jebl.evolution.sequences.GeneticCode;

interface ComputeInterval {
    Either<String, ? extends ExtractedRegion> computeInterval(SequenceDocument sequence, @Nullable GeneticCode overrideGeneticCode, @Nullable GeneticCode defaultGeneticCode);
}
