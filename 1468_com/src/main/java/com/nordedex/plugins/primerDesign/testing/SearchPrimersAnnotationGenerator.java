/*
 * Provides the menu action that tests selected target sequences against saved primers or probes.
 * Option building checks the selected documents before creating SearchPrimersOptions. Generation
 * is delegated to the TestingAnnotationGenerator base class. Afterwards, only in an interactive
 * session, the results are scanned for primers with local off-target sites and a single warning
 * reports how many there are.
 */
package com.nordedex.plugins.primerDesign.testing;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.plugins.primerDesign.PrimerSequenceUtils;
import com.nordedex.plugins.primerDesign.SelectionSummary;
import com.nordedex.plugins.primerDesign.SearchPrimersOptions;
import com.nordedex.plugins.primerDesign.design.PrimerDesignRunner;
import com.nordedex.utilities.QualifierKeys;
import com.nordedex.validation.DocumentChecks;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.function.ToIntFunction;

import jebl.util.ProgressListener;

/**
 * Searches for saved primers that match the target sequence.
 */
public class SearchPrimersAnnotationGenerator extends TestingAnnotationGenerator {

    public SearchPrimersAnnotationGenerator(GeneiousActionOptions rootAction) {
        super(rootAction);
    }

    /**
     * This form passes a FailureNotifier to the base class for reporting test failures.
     */
    public SearchPrimersAnnotationGenerator(GeneiousActionOptions rootAction, FailureNotifier testFailureNotifier) {
        super(rootAction, testFailureNotifier);
    }

    @Override
    public double getPopupOrder() {
        return 0.11;
    }

    public String getHelp() {
        return "Select one or more target sequences and one or more primer/probe sequences to test against the target(s).";
    }

    @Override
    public String getMenuLabel() {
        return "Test with Saved Primers...";
    }

    @Override
    String getMenuDescription() {
        return "Search for primers from your database that match the target sequence";
    }

    @Override
    public String getUniqueId() {
        return "SearchPrimersAnnotationGenerator";
    }

    @Override
    protected Options createOptions(AnnotatedPluginDocument[] selectedDocuments, SelectionSummary selection) throws DocumentOperationException {
        // The document check runs before any options object is built.
        DocumentChecks.check(selectedDocuments);
        return new SearchPrimersOptions(selectedDocuments, selection);
    }

    public Options getGeneralOptions() throws DocumentOperationException {
        return new SearchPrimersOptions();
    }

    @Override
    public List<AnnotationGeneratorResult> generate(AnnotatedPluginDocument[] documents, SelectionRange selectionRange, ProgressListener progressListener, Options _options) throws DocumentOperationException {
        List<AnnotationGeneratorResult> results = super.generate(documents, selectionRange, progressListener, _options);

        // The off-target scan, and the warning dialog it may open, run only when no test is
        // running and the application is not headless. Tests and headless runs get the plain
        // results.
        boolean isGUI = !TestGeneious.isRunningTest() && !Geneious.isHeadless();
        if (isGUI) {
            mergeDuplicateAnnotations(results);
        }

        return results;
    }

    /**
     * Despite its name, this method leaves results unchanged. It only counts identical primer
     * groups and groups with off-target sites, then shows a warning if any exist.
     */
    private void mergeDuplicateAnnotations(List<AnnotationGeneratorResult> results) {
        // An AtomicInteger is used because the lambda below must update a counter, and local
        // variables it captures have to be effectively final.
        AtomicInteger primerCount = new AtomicInteger(0);
        //group multiple identical primers into a single result
        //- See if there are primers with multiple binding sites.
        final ToIntFunction<AnnotationGeneratorResult> countMultipleSites = r -> {
            List<SequenceAnnotation> primers = r.getAnnotationsToAdd();
            // Groups the primer annotations of one result by their BASES and "Extension" qualifier
            // values, so identical primers at several sites form one group. Each group adds one to
            // primerCount.
            Collection<List<SequenceAnnotation>> groups = PrimerSequenceUtils.groupAnnotations(primers,
                    SequenceAnnotation::isPrimer,
                    new Function[]{(Function<SequenceAnnotation, String>) p -> p.getQualifierValue(QualifierKeys.BASES), (Function<SequenceAnnotation, String>) p -> p.getQualifierValue("Extension")});
            primerCount.addAndGet(groups.size());
            int multipleSite = 0;
            for (List<SequenceAnnotation> primerGroup : groups) {
                for (SequenceAnnotation primer : primerGroup) {
                    String countQualifier = primer.getQualifierValue("# Local Off-target Sites");
                    // An empty qualifier counts as zero. A non-numeric value makes
                    // Integer.parseInt throw NumberFormatException. A group counts once, as soon
                    // as any member has sites.
                    int count = countQualifier.isEmpty() ? 0 : Integer.parseInt(countQualifier);
                    if (count > 0) {
                        multipleSite++;
                        break;
                    }
                }
            }
            return multipleSite;
        };
        // Null results are skipped. orElse(0) covers an empty list, where reduce has nothing to
        // sum.
        int multipleSites = results.stream().filter(Objects::nonNull).mapToInt(countMultipleSites).reduce(Integer::sum).orElse(0);

        // The warning receives the number of groups with off-target sites and the total number of
        // primer groups across all results.
        if (multipleSites > 0) {
            PrimerDesignRunner.showMultipleBindingWarning(multipleSites, primerCount.get(), null);
        }
    }
}
