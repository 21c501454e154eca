/*
 * Turns two checkboxes into the generator's match method and a checkbox plus combo box into its
 * split method; the setters write the checkboxes back from those values. With names off the match
 * is interval only, names alone give interval and name, and names plus all properties also compare
 * qualifiers. All properties is enabled only while names must match, and the partial-or-full combo
 * only while partial matches are allowed.
 */
package com.nordedex.plugins.extractAnnotations;

import com.nordedex.geneious.publicapi.plugin.Options;

import java.util.Arrays;

public class CompareAnnotationsOptionsComparison extends Options
{
    private final BooleanOption namesMustMatch;
    private final BooleanOption allPropertiesMustMatch;
    private final BooleanOption allowPartialMatches;

    /**
     * getSplitMethod tells the two combo entries apart with equals against fullAnnotationsValue,
     * so their identity matters more than their labels.
     */
    private final OptionValue partialAnnotationsValue = new OptionValue("partialAnnotations", "Partial Annotations", "produces annotations spanning or excluding just the matching region");
    private final OptionValue fullAnnotationsValue = new OptionValue("fullAnnotations", "Full Annotations", "produces annotations spanning the entire length of the applicable source annotation");
    private final ComboBoxOption<OptionValue> producePartialOrFullAnnotations;

    public CompareAnnotationsAnnotationGenerator.MatchMethod getMatchMethod()
    {
        // Names unchecked wins over the all-properties box; for example names=false with all=true
        // still gives JustInterval.
        if(!(Boolean)namesMustMatch.getValue())
        {
            return CompareAnnotationsAnnotationGenerator.MatchMethod.JustInterval;
        }
        else if ((Boolean) allPropertiesMustMatch.getValue())
        {
            return CompareAnnotationsAnnotationGenerator.MatchMethod.IntervalAndNameAndQualifiers;
        }
        return CompareAnnotationsAnnotationGenerator.MatchMethod.IntervalAndName;
    }

    public CompareAnnotationsAnnotationGenerator.SplitMethod getSplitMethod()
    {
        // With partial matching off the combo choice is ignored and DontSplit is returned.
        if(((Boolean)allowPartialMatches.getValue()).booleanValue())
        {
            if(((OptionValue)producePartialOrFullAnnotations.getValue()).equals(fullAnnotationsValue))
                return CompareAnnotationsAnnotationGenerator.SplitMethod.SplitButProduceWholeAnnotations;
            return CompareAnnotationsAnnotationGenerator.SplitMethod.SplitIntoSameAnnotation;
        }
        return CompareAnnotationsAnnotationGenerator.SplitMethod.DontSplit;
    }

    public CompareAnnotationsOptionsComparison()
    {
        // Each checkbox sits in its own horizontal row, with a blank label that fills the
        // remaining width.
        beginAlignHorizontally(null, false);
        namesMustMatch = addBooleanOption("namesMustMatch", "Names must match", true);
        namesMustMatch.setDescription(
                "<html>The names of the annotations must be the same in order to match. When allowing partial matches for<br>" +
                "Polymorphism annotations, just the name for the matching region of the annotation must match.</html>");
        addLabel(" ").setFillHorizontalSpace(true);
        endAlignHorizontally();
        beginAlignHorizontally(null, false);
        allPropertiesMustMatch = addBooleanOption("allPropertiesMustMatch", "All properties must match", false);
        allPropertiesMustMatch.setDescription("All properties in addition to the name must match exactly for the annotations to be considered a match");
        addLabel(" ").setFillHorizontalSpace(true);
        endAlignHorizontally();

        // All properties depends on names being true, and while disabled it is set to take the
        // value false.
        namesMustMatch.addDependent(allPropertiesMustMatch, true);
        allPropertiesMustMatch.setDisabledValue(false);

        beginAlignHorizontally(null, false);
        // The checkbox and the unlabeled combo share one row, so the checkbox label runs into the
        // combo choice.
        allowPartialMatches = addBooleanOption("allowPartialMatches", "Allow intervals to partially match and produce", true);
        allowPartialMatches.setDescription("Note: The names of Polymorphism annotations are also split when partial intervals match which causes them to be treated differently than other annotation types");
                
        producePartialOrFullAnnotations = addComboBoxOption("producePartialOrFullAnnotations", "", Arrays.asList(partialAnnotationsValue, fullAnnotationsValue), partialAnnotationsValue);
        producePartialOrFullAnnotations.setFillHorizontalSpace(true);
        allowPartialMatches.addDependent(producePartialOrFullAnnotations, true);
        endAlignHorizontally();
    }

    public void setAllowPartialMatches(boolean value)
    {
        allowPartialMatches.setValue(value);
    }

    public void setMatchMethod(CompareAnnotationsAnnotationGenerator.MatchMethod value)
    {
        // JustInterval leaves allPropertiesMustMatch as it is; that box is disabled by its
        // dependency once names are off.
        if(value == CompareAnnotationsAnnotationGenerator.MatchMethod.JustInterval)
        {
            namesMustMatch.setValue(false);
        }
        else if (value == CompareAnnotationsAnnotationGenerator.MatchMethod.IntervalAndName)
        {
            namesMustMatch.setValue(true);
            allPropertiesMustMatch.setValue(false);
        }
        else if(value == CompareAnnotationsAnnotationGenerator.MatchMethod.IntervalAndNameAndQualifiers)
        {
            namesMustMatch.setValue(true);
            allPropertiesMustMatch.setValue(true);
        }
        else
        {
            // Any other value, including null, fails every comparison above and is rejected here.
            throw new IllegalArgumentException();
        }
    }
}
