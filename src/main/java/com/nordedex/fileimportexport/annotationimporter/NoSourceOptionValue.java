/*
 * The option for leaving missing sequences unresolved: it fetches nothing and returns null instead
 * of a source description, and its label says blank sequences will be used instead.
 */
package com.nordedex.fileimportexport.annotationimporter;

import jebl.util.ProgressListener;

class NoSourceOptionValue extends SourceOptionValue {

    NoSourceOptionValue(boolean multipleSequences) {
        super("NONE",
                multipleSequences ? "Import as blank sequences (sequences with '?' for all their bases)"
                        : "Import as a blank sequence (sequence with '?' for all its bases)",
                null);
    }

    @Override
    String importSequences(ImportContext importContext, ProgressListener monitor) {
        return null; 
    }
}
