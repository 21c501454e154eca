/*
 * Defines the contract for computing characteristics of a binding site. calculate fills in the
 * results, after which the binding result, the target result or an error message are read, and
 * getLength reports the size the result covers. QualifierResult bundles the computed qualifiers
 * with a length equal to the site's binding length plus its tail.
 */
package com.nordedex.plugins.sequenceviewer.annotations.primereditingpanel;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

import java.util.ArrayList;
import java.util.List;

import jebl.util.ProgressListener;

abstract class CharacteristicsTask {
    abstract String getErrorMessage();

    abstract QualifierResult getBindingResult();

    abstract QualifierResult getTargetResult();

    abstract void calculate() throws DocumentOperationException.Canceled;

    abstract void setProgressListener(ProgressListener progressListener);

    abstract int getLength();

    static class QualifierResult {
        private final List<SequenceAnnotationQualifier> qualifiers;
        private final int length;

        /**
         * For example, a 20-base binding site with a 5-base tail gives a length of 25.
         */
        QualifierResult(List<SequenceAnnotationQualifier> qualsList, BindingSite site) {
            this.qualifiers = qualsList;
            this.length = site.bindingSequence.length() + site.getTailLength();
        }

        public List<SequenceAnnotationQualifier> getQualifiers() {
            return qualifiers;
        }

        /**
         * Drops the 'created by' marker, leaving only the qualifiers meant for the user.
         */
        public List<SequenceAnnotationQualifier> getUserQualifiers() {
            List<SequenceAnnotationQualifier> userQualifiers = new ArrayList<SequenceAnnotationQualifier>();
            for(SequenceAnnotationQualifier qualifier : qualifiers) {
                if(!"created by".equals(qualifier.getName())) {
                    userQualifiers.add(qualifier);
                }
            }
            return userQualifiers;
        }

        public int getLength() {
            return length;
        }
    }
}
