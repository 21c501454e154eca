/*
 * Runs one Primer3 design pass for each combination of existing oligos handed over by
 * IterationUtils. It takes the first left primer, right primer and probe of the combination and
 * writes them into the held options through ThreadUtilities.invokeNowOrWait. It then designs
 * primers against the sequence in the held reference and appends the annotations of successful
 * designs to the results list. Empty inputs, design failures and cancellation all surface as a
 * CodeException.
 */
package com.nordedex.plugins.primerDesign;

import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import jebl.util.ProgressListener;

class ExistingOligoCallback implements IterationUtils.CombinationCallback<ExistingOligoOptionValue> {

    private final Primer3Options options;
    private final AtomicReference reference;
    private final List results;
    private final ProgressListener listener;
    private final AtomicInteger counter;

    ExistingOligoCallback(Primer3Options options, AtomicReference reference, List results, ProgressListener listener, AtomicInteger counter) {
        this.options = options;
        this.reference = reference;
        this.results = results;
        this.listener = listener;
        this.counter = counter;
    }

    public void onCombination(List<List<ExistingOligoOptionValue>> inputs, int iteration) throws IterationUtils.CodeException {
        int operationIndex = 0;
        for (List<ExistingOligoOptionValue> possibilitiesForOperation : inputs) {
            // Index 0 maps to left primers, 1 to right primers and any later index to probes; one
            // empty list aborts this combination before any option is changed.
            String type = operationIndex == 0 ? "left primers" : operationIndex == 1 ? "right primers" : "probes";
            if (possibilitiesForOperation.isEmpty()) {
                throw new IterationUtils.CodeException(new DocumentOperationException("There were no " + type + " in the selection to test!"));
            }
            operationIndex++;
        }
        // Only the first element of each list is used; a null element switches that oligo off
        // through its DO_ flag and an empty input string.
        final ExistingOligoOptionValue left = inputs.get(0).get(0);
        final ExistingOligoOptionValue right = inputs.get(1).get(0);
        final ExistingOligoOptionValue probe = inputs.get(2).get(0);

        // The options are written through invokeNowOrWait, so designPrimers below reads the values
        // for this combination.
        ThreadUtilities.invokeNowOrWait(new Runnable() {
            public void run() {
                options.setValue("DO_LEFT_PRIMER", left != null);
                options.setValue("PRIMER_LEFT_INPUT", left == null ? "" : left.getSequence());
                if (left != null) {
                    options.setLeftSource(left.getSource());
                }
                options.setValue("DO_RIGHT_PRIMER", right != null);
                options.setValue("PRIMER_RIGHT_INPUT", right == null ? "" : right.getSequence());
                if (right != null) {
                    options.setRightSource(right.getSource());
                }
                options.setValue("DO_PROBE", probe != null);
                options.setValue("PRIMER_INTERNAL_OLIGO_INPUT", probe == null ? "" : probe.getSequence());
                if (probe != null) {
                    options.setProbeSource(probe.getSource());
                }
            }
        });

        try {
            // The design step gets an empty progress listener, so only per-combination progress
            // reaches the caller's listener.
            PrimerAnnotationGenerator.PrimerResult primerResult = PrimerAnnotationGenerator.designPrimers((PrimerSequence) reference.get(), ProgressListener.EMPTY, options);

            if (primerResult.isSuccess()) {
                // A design that does not succeed adds nothing and raises no error.
                results.addAll(primerResult.getAnnotations());
            }
        } catch (DocumentOperationException e) {
            throw new IterationUtils.CodeException(e);
        }

        // A true return from setProgress is treated as a cancel request, checked only after this
        // combination's design has finished.
        if (listener.setProgress(iteration, counter.get())) {
            throw new IterationUtils.CodeException(new DocumentOperationException.Canceled());
        }
    }
}
