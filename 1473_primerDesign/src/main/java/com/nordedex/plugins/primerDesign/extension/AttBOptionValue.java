/*
 * Extension type for attB sites. It fills the sub-options with a fixed four-G prefix plus the
 * sequence from AttBSiteOptions, and it names and types the annotation after the selected site. It
 * places the annotation interval itself instead of using the one passed in.
 */
package com.nordedex.plugins.primerDesign.extension;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;

class AttBOptionValue extends ExtensionTypeOptionValue {
    private AttBSiteOptions siteOptions;

    public AttBOptionValue(AttBSiteOptions siteOptions) {
        super("attB", "AttB Site", siteOptions);
        this.siteOptions = siteOptions;
    }

    @Override
    String getSequence() {
        return "GGGG" + siteOptions.getExtensionSequence();
    }

    @Override
    String getAnnotationName() {
        return siteOptions.getSite().getName();
    }

    @Override
    String getAnnotationType() {
        return siteOptions.getSite().getName();
    }

    @Override
    void addInterval(SequenceAnnotation annotation, SequenceAnnotationInterval interval) {
        final SequenceAnnotationInterval.Direction direction = siteOptions.getDirection();
        // For an interval of 1 to 29, the annotation covers 5 to 29, which leaves out the four G
        // bases that getSequence prepends.
        annotation.addInterval(5, interval.getMaximumIndex(), direction);
        annotation.addQualifier("annotation group", siteOptions.getSite().a.a.name());
    }
}
