/*
 * Builds the distance-matrix viewer's controls: a matrix chooser, a decimal-places field and a
 * display style, and wires each one to a DistanceMatrixPanel. The matrix choices depend on the
 * document type. Alignments get identity-based providers, plus BLOSUM threshold providers for
 * protein alignments. Trees get the tree builder's original matrix and patristic distances at the
 * front of the list. Choosing a provider that is not yet calculated shows a placeholder, starts
 * one background thread to calculate it, and re-runs the same listener on the event thread when
 * that thread finishes. The first calculation is held back until the panel first paints.
 */
package com.nordedex.plugins.TreeViewer;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.types.RootedTreeDocument;
import com.nordedex.geneious.publicapi.documents.types.SameTaxaTreesDocument;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.utilities.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JPanel;

import jebl.evolution.align.scores.AminoAcidScores;
import jebl.evolution.align.scores.Blosum45;
import jebl.evolution.align.scores.Blosum62;
import jebl.evolution.align.scores.Blosum75;
import jebl.evolution.align.scores.Blosum90;
import jebl.evolution.distances.DistanceMatrix;
import jebl.evolution.sequences.SequenceType;
import jebl.evolution.taxa.Taxon;
import jebl.util.ProgressListener;

import org.virion.jam.util.SimpleListener;

public class DistanceMatrixViewerOptions extends Options {

    /**
     * Each style is a pair of flags, heatmap and numbers, that the style listener passes straight
     * to the panel.
     */
    private static final MatrixStyle numbersOnlyStyle = new MatrixStyle("numbers", "Numbers Only", false, true);
    private static final MatrixStyle heatmapOnlyStyle = new MatrixStyle("heatmap", "Heatmap Only", true, false);
    private static final MatrixStyle numbersHeatmapStyle = new MatrixStyle("numbersHeatmap", "Heatmap and Numbers", true, true);

    IntegerOption decimalPlaces;
    private ComboBoxOption<MatrixStyle> styleOption;
    /**
     * Read by the background thread's progress listener, so cancel() stops a running calculation
     * at its next cancel check.
     */
    boolean cancelled = false;

    public DistanceMatrixViewerOptions(final AnnotatedPluginDocument document, final DistanceMatrixPanel panel, DistanceMatrix originalMatrix) {
        super(DistanceMatrixViewerOptions.class);

        // The matrix, decimal-places and style controls share one row until endAlignHorizontally.
        beginAlignHorizontally(null, false);


        final List<DistancesProvider> providers = new ArrayList<DistancesProvider>();
        List<Taxon> taxa = null;

        if(SequenceAlignmentDocument.class.isAssignableFrom(document.getDocumentClass())) {
            SequenceAlignmentDocument alignment = (SequenceAlignmentDocument) document.getDocumentOrCrash();
            // The same cache instance is passed to all three identity calculators.
            final PairwiseSimilarityCache similarityGetter = new PairwiseSimilarityCache(alignment);
            providers.add(new DistancesProvider.Calculated("identity", "% Identity", "Percentage of bases/residues which are identical", new IdentityCalculator(similarityGetter, IdentityCalculator.Mode.percent)));
            providers.add(new DistancesProvider.Calculated("numIdentities", "# Identities", "Number of bases/residues which are identical", new IdentityCalculator(similarityGetter, IdentityCalculator.Mode.identities)));
            providers.add(new DistancesProvider.Calculated("numDifferences", "# Differences", "Number of bases/residues which are not identical", new IdentityCalculator(similarityGetter, IdentityCalculator.Mode.differences)));

            // Protein alignments gain eight more providers: four BLOSUM matrices, each with
            // thresholds 0 and 1. Their names are the matrix name followed by "_0" or "_1".
            if(((SequenceAlignmentDocument) document.getDocumentOrNull()).getSequenceType() == SequenceType.AMINO_ACID) {
                for(AminoAcidScores scores : Arrays.asList(new AminoAcidScores[] { new Blosum45(), new Blosum62(), new Blosum75(), new Blosum90()})) {
                    String name = scores.getName();
                    for(int i=0; i<=1;i++) {
                        providers.add(new DistancesProvider.Calculated(name + "_" + i, "% Similarity ("+name+" with threshold "+i+")", "Percentage of residues which have score >="+i+" in the "+name+" matrix",
                                new ThresholdSimilarityCalculator(alignment, scores, i)));
                    }
                }
            }
            // These taxa are used by the tree-distance calculator below only when there is no
            // original matrix.
            taxa = alignment.getSequences().stream().map(seq -> Taxon.getTaxon(seq.getName())).collect(Collectors.toList());
        }

        if(SameTaxaTreesDocument.class.isAssignableFrom(document.getDocumentClass()) || RootedTreeDocument.class.isAssignableFrom(document.getDocumentClass())) {
            // Inserting at indexes 0 and 1 puts the original matrix, then patristic distances,
            // ahead of any alignment providers.
            providers.add(0, new DistancesProvider.OriginalMatrix(originalMatrix, ProgressListener.EMPTY));
            providers.add(1, new DistancesProvider.Calculated("calculated", "Patristic Distances", "Sum of branch lengths",
                    new TreeDistanceCalculator(document, originalMatrix != null ? originalMatrix.getTaxa() : taxa)));
        }

        // The first enabled provider is the default (the original matrix is disabled when the tree has none); this needs at least one provider.
        final ComboBoxOption<DistancesProvider> matrixOption = addComboBoxOption("matrix", "Matrix:", providers, providers.stream().filter(DistancesProvider::isEnabled).findFirst().orElse(providers.get(0)));

        // Defaults to 3 decimal places, within the range 0 to 9.
        decimalPlaces = addIntegerOption("dp", "  Decimal Places:", 3, 0, 9);
        decimalPlaces.setUnits("  ");
        decimalPlaces.setPreferredWidth(50);

        styleOption = addComboBoxOption("heatMap", "Style:", new MatrixStyle[] { numbersOnlyStyle, heatmapOnlyStyle, numbersHeatmapStyle}, numbersOnlyStyle);
        endAlignHorizontally();

        final SimpleListener heatMapListener = new SimpleListener() {
            @Override
            public void objectChanged() {
                panel.setHeatMap(styleOption.getValue().isHeatMap());
                panel.setNumbers(styleOption.getValue().isNumbers());
            }
        };
        styleOption.addChangeListener(heatMapListener);
        final SimpleListener decimalPlacesListener = new SimpleListener() {
            @Override
            public void objectChanged() {
                panel.setDp(decimalPlaces.getValue());
            }
        };
        decimalPlaces.addChangeListener(decimalPlacesListener);

        // Pushes the current style and decimal places to the panel once, either immediately on the
        // event thread or queued for it.
        ThreadUtilities.invokeNowOrLater(new Runnable(){
            public void run(){
                heatMapListener.objectChanged();
                decimalPlacesListener.objectChanged();
            }
        });

        restorePreferences();

        // Registered after restorePreferences. From then on, every option change saves the
        // preferences.
        this.addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                savePreferences();
            }
        });

        // Shows the chosen provider once it is calculated. Otherwise it shows a placeholder and
        // starts a background calculation, unless one is already running. The thread calls this
        // listener again when done, so the first branch then displays the result or the stored
        // failure.
        final SimpleListener matrixListener = new SimpleListener() {
            public void objectChanged() {
                final DistancesProvider value = matrixOption.getValue();
                if(value.isCalculated()) {
                    try {
                        // getMatrix rethrows a failure recorded during calculation, and the catch
                        // below shows that message in place of the matrix.
                        panel.setMatrix(value.getMatrix());
                        panel.setPercentage(value.isPercentage());
                        panel.setSimilarity(value.isSimilarity());
                        panel.setInteger(value.isInteger());
                        ThreadUtilities.invokeNowOrLater(new Runnable(){public void run(){
                            // Integer-valued providers pin decimal places to 0 and disable the
                            // field. Fractional ones re-enable it.
                            if(value.isInteger()) {
                                decimalPlaces.setEnabled(false);
                                decimalPlaces.setDisabledValue(0);
                            }else {
                                decimalPlaces.setEnabled(true);
                            }
                        }});
                        // The panel takes the maximum first and the minimum second.
                        panel.setDistanceLimits(value.getMaxDistance(), value.getMinDistance());
                    } catch (CalculationFailedException e) {
                        panel.setMatrix(null);
                        panel.setNullMatrixMessage(e.getMessage());
                    }
                }else {
                    panel.setMatrix(null);
                    panel.setNullMatrixMessage("Calculating...");
                    // Prevents a second thread for the same provider when the listener fires again
                    // while a calculation is running.
                    if(!value.isCalculating()) {
                        Thread thread = new Thread("Calculate distance matrix: "+value.getName()) {
                            public void run() {
                                value.calculate(new ProgressListener(){
                                    private long lastUpdate;

                                    protected void _setProgress(double fractionCompleted) {
                                        // Updates the message at most once every 500 ms. For
                                        // example, a fraction of 0.42 shows "Calculating... 42%
                                        // complete".
                                        if(System.currentTimeMillis() - lastUpdate > 500) {
                                            lastUpdate = System.currentTimeMillis();
                                            panel.setNullMatrixMessage(String.format("Calculating... %2.0f%% complete", fractionCompleted * 100));
                                        }
                                    }

                                    protected void _setIndeterminateProgress() {
                                    }

                                    protected void _setMessage(String message) {
                                    }

                                    public boolean isCanceled() {
                                        return cancelled;
                                    }
                                });
                                // Runs after calculate has returned and marked the provider
                                // calculated, whether it succeeded, failed or was cancelled.
                                ThreadUtilities.invokeNowOrLater(new Runnable(){public void run(){
                                    objectChanged();
                                }});
                            }
                        };
                        // A priority of 2 is below Thread.NORM_PRIORITY, which is 5, so the
                        // calculation yields to interactive work.
                        thread.setPriority(2);
                        thread.start();
                    }
                }
            }
        };
        addChangeListener(matrixListener);

        // The first matrix calculation waits for the panel's first paint. The painted flag limits
        // it to one run, and the assertion requires the event thread.
        panel.paintListeners.add(new SimpleListener() {
            private boolean painted = false;
            public void objectChanged() {
                Utils.assertIsEventThread();
                if(!painted) {
                    painted = true;
                    matrixListener.objectChanged();
                }
            }
        });
        
    }

    @Override
    protected JPanel createPanel() {
        // Sizes the style combo box for its longest label before the panel is built.
        styleOption.setPrototypeDisplayValue(numbersHeatmapStyle);
        return super.createPanel();
    }

    public int getDecimalPlaces() {
        return decimalPlaces.getValue();
    }

    public void cancel() {
        cancelled = true;
    }

    private static class MatrixStyle extends OptionValue {
        private final boolean heatMap;
        private final boolean numbers;

        private MatrixStyle(String name, String label, boolean isHeatMap, boolean isNumbers) {
            super(name, label);
            heatMap = isHeatMap;
            numbers = isNumbers;
        }

        public boolean isHeatMap() {
            return heatMap;
        }

        public boolean isNumbers() {
            return numbers;
        }
    }
}
