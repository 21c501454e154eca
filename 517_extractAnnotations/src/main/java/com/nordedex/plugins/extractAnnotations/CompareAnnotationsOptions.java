/*
 * Assembles the annotation-comparison settings from child panels for annotation types, comparison
 * rules, two results panels and two example previews. A listener on the type panel shows one
 * results panel and one example: the three-set pair when a three-way comparison is selected,
 * otherwise the two-set pair. The listener is also called once at construction so the first
 * display matches the initial selection. Validation checks the type panel first and then only the
 * visible results panel. areValuesGoodEnoughToContinue can ask the user to confirm before variant
 * types are compared on alignment input.
 */
package com.nordedex.plugins.extractAnnotations;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;

import org.virion.jam.util.SimpleListener;

public class CompareAnnotationsOptions extends Options
{
    private final CompareAnnotationsOptionsComparison comparisonOptions;
	private final CompareAnnotationsOptionsResults resultsFor2Sets;
	private final CompareAnnotationsOptionsResults resultsFor3Sets;
	private final CompareAnnotationsOptionsTypes typeOptions;
    /**
     * Set once in the constructor and read only by areValuesGoodEnoughToContinue; true when the
     * first document is an alignment class and not also a sequence class.
     */
    private boolean alignmentInput;

    public CompareAnnotationsOptionsTypes getTypeOptions()
    {
        return typeOptions;
    }

    /**
     * Inverts the flag, so requiring an exact match turns partial interval matching off.
     */
    public void setRequireExactMatch(boolean value)
    {
        this.comparisonOptions.setAllowPartialMatches(!value);
    }

    public void setMatchMethod(CompareAnnotationsAnnotationGenerator.MatchMethod value)
    {
        this.comparisonOptions.setMatchMethod(value);
    }

    public CompareAnnotationsOptions(AnnotatedPluginDocument[] docs) throws DocumentOperationException
    {
        // Only the first document is inspected, and an empty array leaves alignmentInput false.
        if(docs.length > 0 && !SequenceDocument.class.isAssignableFrom(docs[0].getDocumentClass()) && SequenceAlignmentDocument.class.isAssignableFrom(docs[0].getDocumentClass()))
        {
            alignmentInput = true;
        }
        typeOptions = new CompareAnnotationsOptionsTypes(docs);
        addChildOptions("annotationTypes", "Annotation Types", "", typeOptions);

        comparisonOptions = new CompareAnnotationsOptionsComparison();
        addChildOptions("comparison", "Comparison", "", comparisonOptions);

        // Both results panels exist and are registered all the time, and the listener below hides
        // the one that does not apply.
        resultsFor2Sets = new CompareAnnotationsOptionsResults(false);
        resultsFor3Sets = new CompareAnnotationsOptionsResults(true);
        addChildOptions("resultsFor2Sets", "Results", "", resultsFor2Sets);
        addChildOptions("resultsFor3Sets", "Results", "", resultsFor3Sets);

        // Each preview shares the comparison and type panels but reads its own results panel, so
        // it redraws from the values the user is editing.
        final CompareAnnotationsOptionsExample example2 = new CompareAnnotationsOptionsExample(false, comparisonOptions, resultsFor2Sets, typeOptions);
        final CompareAnnotationsOptionsExample example3 = new CompareAnnotationsOptionsExample(true, comparisonOptions, resultsFor3Sets, typeOptions);
        addChildOptions("exampleFor2Sets", "Example", "", example2);
        addChildOptions("exampleFor3Sets", "Example", "", example3);

        SimpleListener listener = new SimpleListener()
        {
            @Override
            public void objectChanged()
            {
                resultsFor2Sets.setVisible(!typeOptions.isThreeWayComparison());
                resultsFor3Sets.setVisible(typeOptions.isThreeWayComparison());
                example2.setVisible(!typeOptions.isThreeWayComparison());
                example3.setVisible(typeOptions.isThreeWayComparison());
            }
        };

        typeOptions.addChangeListener(listener);

        // Applies the visibility once immediately, because the listener otherwise runs only after
        // a type change.
        listener.objectChanged();
    }

    public CompareAnnotationsOptionsComparison getComparisonOptions()
    {
        return comparisonOptions;
    }

    public CompareAnnotationsOptionsResults getResultsFor2Sets()
    {
        return resultsFor2Sets;
    }

    public CompareAnnotationsOptionsResults getResultsFor3Sets()
    {
        return resultsFor3Sets;
    }

    public String verifyOptionsAreValid()
    {
        String error = typeOptions.verifyOptionsAreValid();
        if(error != null)
            return error;

        // Settings on the hidden results panel are never validated.
        CompareAnnotationsOptionsResults results = typeOptions.isThreeWayComparison() ? resultsFor3Sets : resultsFor2Sets;
        error = results.verifyOptionsAreValid();
        if(error != null)
            return error;
        return null;
    }

    public boolean areValuesGoodEnoughToContinue()
    {
        // The warning is considered only when the input is an alignment and both chosen types pass
        // isVariantType.
        if(alignmentInput && CompareAnnotationsAnnotationGenerator.isVariantType(typeOptions.getFirstType()) && CompareAnnotationsAnnotationGenerator.isVariantType(typeOptions.getSecondType()))
        {
            String firstName = typeOptions.getFirstSourceName();
            String secondName = typeOptions.getSecondSourceName();
            // Source names where one is a prefix of the other skip the dialog and continue; for
            // example "abc" and "abcd".
            if(firstName.startsWith(secondName) || secondName.startsWith(firstName))
            {
                return true;
            }
            String title = "Comparing variants in alignment";
            String message = "<html>Comparing variant annotations from different samples in an alignment/contig may not give ideal results due to differences in the way annotations span gaps.<br><br>" +
                     "You may get better results running the comparison directly on the reference sequence.</html>";
            Dialogs.DialogOptions options = new Dialogs.DialogOptions(Dialogs.CONTINUE_CANCEL, title);
            // The "don't show again" choice is remembered under this key, and any answer other
            // than Cancel lets the operation continue.
            int value = Dialogs.showDialogWithDontShowAgain(options, message, "CompareVariantsOnContigs", "Don't show again");
            return value != Dialogs.CANCEL;
        }
        return true;
    }

    /**
     * Only the two-set results panel receives the flag.
     */
    void setResultsFlag(boolean value)
    {
        resultsFor2Sets.setFlag(value);
    }
}
