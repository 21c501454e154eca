/*
 * Holds the settings for comparing two annotation types across documents. Type, track, exact-match
 * and inverse choices live in a nested TypeOptions group and are read through delegating getters.
 * A "Results" group holds two check boxes that choose how findings are recorded. A listener on the
 * type group re-evaluates whether the qualifier box is enabled whenever those choices change.
 * Validation runs the type group's checks first, then requires at least one result choice.
 */
package com.nordedex.plugins.extractAnnotations;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;

import org.virion.jam.util.SimpleListener;

public class CompareAnnotationsOptions extends Options {

    private BooleanOption addQualifiersOption;
    private BooleanOption addAnnotationOption;

    /**
     * Built once from the input documents in the constructor; every type, track, match and inverse
     * getter reads from it.
     */
    private final TypeOptions typeOptions;

    public String getFirstType() {
        return typeOptions.getFirstType();
    }

    public String getSecondType() {
        return typeOptions.getSecondType();
    }

    public String getFirstTrack() {
        return typeOptions.getFirstTrack();
    }

    public String getSecondTrack() {
        return typeOptions.getSecondTrack();
    }

    boolean isExactMatch() {
        return typeOptions.isExactMatch();
    }

    public CompareAnnotationsOptions(AnnotatedPluginDocument[] docs) throws DocumentOperationException {

        typeOptions = new TypeOptions(docs);

        addChildOptions("annotationTypes", "Annotation Types", "", typeOptions);

        Options resultsOptions = addChildOptions("results", "Results", "");

        addQualifiersOption = resultsOptions.addBooleanOption("addQualifiers", "Add qualifier to existing annotations to indicate presence", false);
        addQualifiersOption.setDescription("<html>Adds a qualifier of the form 'Matched by  type2' to the existing type1 annotations to indicate whether or not each annotation is matched.<br>This option is only available when using exact matches and when not using tracks.</html>");
        // Sets false as the value this option takes while it is disabled.
        addQualifiersOption.setDisabledValue(false);

        addAnnotationOption = resultsOptions.addBooleanOption("addAnnotation", "Add new annotations to indicate non-presence", true);
        addAnnotationOption.setDescription("Adds a new annotation of type 'type1 (not type2)' wherever an annotation of type1 is not covered by an annotation of type2");

        addQualifiersOption.setSpanningComponent(true);
        addAnnotationOption.setSpanningComponent(true);

        SimpleListener simpleListener = new SimpleListener() {
            public void objectChanged() {
                updateQualifierEnabled();
            }
        };
        typeOptions.listenToChanges(simpleListener);

        // Called once directly so the starting enabled state matches the type group's initial
        // values, since the listener only reacts to later changes.
        updateQualifierEnabled();
    }

    private void updateQualifierEnabled() {
        // Enabled only while the type group reports a comparison without tracks.
        addQualifiersOption.setEnabled(typeOptions.isNoTrackComparison());
    }

    boolean isAddQualifiers() {
        return (Boolean)addQualifiersOption.getValue();
    }

    boolean isAddAnnotations() {
        return (Boolean)addAnnotationOption.getValue();
    }

    boolean isFindInverse() {
        return typeOptions.isFindInverse();
    }

    @Override
    public String verifyOptionsAreValid() {
        // Type-group errors take priority; the first non-null message is returned, and null means
        // the options are valid.
        String result = typeOptions.verifyOptionsAreValid();
        if(result != null) {
            return result;
        }
        // With both boxes off the operation would produce no output, so this combination is
        // rejected.
        if(!isAddQualifiers() && !isAddAnnotations()) {
            return "If you don't turn on 'add qualifiers' or 'add new annotations' this operation won't do anything";
        }
        return null;
    }
}
