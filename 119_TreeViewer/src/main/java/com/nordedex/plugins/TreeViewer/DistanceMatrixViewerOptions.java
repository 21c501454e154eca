/*
 * Builds the controls for a distance matrix viewer: which matrix to show, how many decimal places,
 * and whether to draw numbers, a heat map or both. The constructor picks the matrix choices from
 * the document's type. Tree documents get the original matrix and patristic distances. Alignments
 * get identity-based choices, and amino-acid alignments also get BLOSUM threshold similarities.
 * Listeners push each setting into the DistanceMatrixPanel. Choosing a matrix either shows a
 * finished result or shows "Calculating..." and starts a background DistanceCalculationThread. The
 * first matrix load waits until the panel has painted once.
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

import javax.swing.JComboBox;
import javax.swing.JPanel;

import jebl.evolution.align.scores.AminoAcidScores;
import jebl.evolution.align.scores.Blosum45;
import jebl.evolution.align.scores.Blosum62;
import jebl.evolution.align.scores.Blosum75;
import jebl.evolution.align.scores.Blosum90;
import jebl.evolution.distances.DistanceMatrix;
import jebl.evolution.sequences.SequenceType;
import jebl.util.ProgressListener;

import org.virion.jam.util.SimpleListener;

public class DistanceMatrixViewerOptions extends Options
{
    /**
     * Each style sets two flags, heatMap then numbers; the style listener copies both flags to the
     * panel.
     */
    private static final MatrixStyle NUMBERS_ONLY = new MatrixStyle("numbers", "Numbers Only", false, true);
    private static final MatrixStyle HEAT_MAP_ONLY = new MatrixStyle("heatmap", "Heatmap Only", true, false);
    private static final MatrixStyle HEAT_MAP_AND_NUMBERS = new MatrixStyle("numbersHeatmap","Heatmap and Numbers", true, true);

    /**
     * An option value that adds the two display flags to the name and label shown in the style
     * combo box.
     */
    private static class MatrixStyle extends OptionValue{
        private final boolean heatMap;
        private final boolean numbers;

        private MatrixStyle(String name, String label, boolean heatMap, boolean numbers) {
            super(name, label);
            this.heatMap = heatMap;
            this.numbers = numbers;
        }

        public boolean isHeatMap() {
            return heatMap;
        }

        public boolean isNumbers() {
            return numbers;
        }
    }

    /**
     * Package-visible; getDecimalPlaces reads it, and the matrix listener enables or disables it.
     */
    Options.IntegerOption decimalPlacesOption;
    private Options.ComboBoxOption<MatrixStyle> heatMapOption;

    boolean frozen = false;

    public DistanceMatrixViewerOptions(final AnnotatedPluginDocument doc, final DistanceMatrixPanel panel, DistanceMatrix matrix) {
        super(DistanceMatrixViewerOptions.class);

        // Everything up to endAlignHorizontally (the matrix combo, decimal places and style) is
        // laid out on one row.
        beginAlignHorizontally(null, false);

        // List order is combo order, and the first entry is the default. If the document is
        // neither a tree nor an alignment, the list stays empty and providers.get(0) throws
        // IndexOutOfBoundsException.
        List<DistancesProvider> providers = new ArrayList<DistancesProvider>();
        if(SameTaxaTreesDocument.class.isAssignableFrom(doc.getDocumentClass()) || RootedTreeDocument.class.isAssignableFrom(doc.getDocumentClass()))
        {
            // OriginalMatrix marks itself disabled when matrix is null, so tree documents without
            // a builder matrix still list it, greyed out.
            providers.add(new DistancesProvider.OriginalMatrix(matrix, ProgressListener.EMPTY));
            providers.add(new DistancesProvider.Calculated("calculated", "Patristic Distances", "Sum of branch lengths", new PatristicDistanceCalculator(doc)));
        }
        if(SequenceAlignmentDocument.class.isAssignableFrom(doc.getDocumentClass()))
        {
            SequenceAlignmentDocument alignment = (SequenceAlignmentDocument)doc.getDocumentOrCrash();
            // One SimilarityGetter is shared by the three identity choices below, which differ
            // only in Mode.
            SimilarityGetter similarityGetter = new SimilarityGetter(alignment);
            providers.add(new DistancesProvider.Calculated(
                    "identity",
                    "% Identity",
                    "Percentage of bases/residues which are identical",
                    new IdentityCalculator(similarityGetter, IdentityCalculator.Mode.percent)
            ));
            providers.add(new DistancesProvider.Calculated(
                    "numIdentities",
                    "# Identities",
                    "Number of bases/residues which are identical",
                    new IdentityCalculator(similarityGetter, IdentityCalculator.Mode.identities)
            ));
            providers.add(new DistancesProvider.Calculated(
                    "numDifferences",
                    "# Differences",
                    "Number of bases/residues which are not identical",
                    new IdentityCalculator(similarityGetter, IdentityCalculator.Mode.differences)
            ));

            // Four BLOSUM matrices times thresholds 0 and 1 give eight more choices, named like
            // name_0 and name_1.
            if(((SequenceAlignmentDocument)doc.getDocumentOrNull()).getSequenceType() == SequenceType.AMINO_ACID) {
                for (AminoAcidScores scoringMatrix : Arrays.asList(new AminoAcidScores[]{new Blosum45(), new Blosum62(), new Blosum75(), new Blosum90()})) {
                    String name = scoringMatrix.getName();
                    for (int i = 0; i <= 1; i++) {
                        providers.add(new DistancesProvider.Calculated(
                                name + "_" + i,
                                "% Similarity (" + name + " with threshold " + i + ")",
                                "Percentage of residues which have score >=" + i + " in the " + name + " matrix",
                                new ThresholdSimilarityCalculator(alignment, scoringMatrix, i)
                        ));
                    }
                }
            }
        }

        final Options.ComboBoxOption<DistancesProvider> matrixOption = addComboBoxOption("matrix", "Matrix:", providers, providers.get(0));
        
        // Default 3, limited to the range 0 to 9.
        decimalPlacesOption = addIntegerOption("dp", "  Decimal Places:", 3, 0, 9);
        decimalPlacesOption.setUnits("  ");
        decimalPlacesOption.setPreferredWidth(50);
        heatMapOption = addComboBoxOption("heatMap", "Style:", new MatrixStyle[]{NUMBERS_ONLY, HEAT_MAP_ONLY, HEAT_MAP_AND_NUMBERS}, NUMBERS_ONLY);
        endAlignHorizontally();

        // Splits the chosen MatrixStyle into the panel's two flags; for example,
        // HEAT_MAP_AND_NUMBERS turns both on.
        final SimpleListener heatMapListener = new SimpleListener() {
            public void objectChanged() {
                panel.setHeatMap(heatMapOption.getValue().isHeatMap());
                panel.setNumbers(heatMapOption.getValue().isNumbers());
            }
        };
        heatMapOption.addChangeListener(heatMapListener);
        final SimpleListener decimalPlacesListener = new SimpleListener() {
            public void objectChanged() {
                panel.setDp(decimalPlacesOption.getValue());
            }
        };
        decimalPlacesOption.addChangeListener(decimalPlacesListener);
        // Runs both listeners once so the panel starts with the current style and decimal places,
        // on the GUI thread now or later.
        ThreadUtilities.invokeNowOrLater(new Runnable() {
            public void run() {
                heatMapListener.objectChanged();
                decimalPlacesListener.objectChanged();
            }
        });

        // Stored values are restored before the save listener and the matrix listener below are
        // registered.
        restorePreferences();

        addChangeListener(new SimpleListener() {
            public void objectChanged() {
                savePreferences();
            }
        });

        // A finished provider has its matrix and flags applied to the panel, and requireMatrix
        // rethrows any stored calculation failure as a message in place of the matrix. An
        // unfinished provider clears the panel and starts a calculation unless one is already
        // running. This listener is passed to the thread.
        final SimpleListener changeListener = new SimpleListener(){
            public void objectChanged() {
                final DistancesProvider value = matrixOption.getValue();
                if(value.isCalculated())
                {
                    try {
                        panel.setMatrix(value.requireMatrix());
                        panel.setPercentage(value.isPercentage());
                        panel.setSimilarity(value.isSimilarity());
                        panel.setInteger(value.isInteger());
                        // The enabled state is changed on the GUI thread. Integer matrices
                        // (counts) force the disabled value to 0 places, while other matrices
                        // re-enable the field.
                        ThreadUtilities.invokeNowOrLater(new Runnable() {
                            public void run() {
                                if(value.isInteger()) {
                                    decimalPlacesOption.setEnabled(false);
                                    decimalPlacesOption.setDisabledValue(0);
                                } else {
                                    decimalPlacesOption.setEnabled(true);
                                }
                            }
                        });
                        // The maximum is passed first, then the minimum.
                        panel.setDistanceLimits(value.getMaximum(), value.getMinimum());
                    } catch (CalculationFailedException e) {
                        panel.setMatrix(null);
                        panel.setNullMatrixMessage(e.getMessage());
                    }
                }
                else
                {
                    panel.setMatrix(null);
                    panel.setNullMatrixMessage("Calculating...");
                    if(!value.isRunning())
                    {
                        // Priority 2 is below Thread.NORM_PRIORITY (5), so the calculation yields
                        // to the GUI.
                        Thread calculator = new DistanceCalculationThread(this, "Calculate distance matrix: "+value.getName(), value);
                        calculator.setPriority(2);
                        calculator.start();
                    }
                }
            }
        };
        // Registered on the whole options object, so a change to decimal places or style also
        // re-applies the selected matrix.
        this.addChangeListener(changeListener);
        // load the selected matrix once the panel has been painted for the first time
        panel.paintListeners.add(new SimpleListener() {
            // Makes only the first paint trigger the initial matrix load; later paints do nothing.
            private boolean painted = false;
            public void objectChanged() {
                Utils.a();
                if(!painted) {
                    painted = true;
                    changeListener.objectChanged();
                }
            }
        });
    }

    @Override
    protected JPanel createPanel() {
        // Uses the longest style label as the prototype so the combo box is wide enough for every
        // style. The cast assumes the component is a JComboBox.
        JComboBox styleCombo =  (JComboBox)heatMapOption.getComponent();
        styleCombo.setPrototypeDisplayValue(HEAT_MAP_AND_NUMBERS.getLabel()+"");
        return super.createPanel();
    }

    public int getDecimalPlaces()
    {
        return decimalPlacesOption.getValue();
    }

    public void freeze() {
        frozen = true;
    }
}
