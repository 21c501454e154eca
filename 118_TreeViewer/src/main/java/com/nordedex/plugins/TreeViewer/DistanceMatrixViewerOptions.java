/*
 * Builds the option bar above a distance matrix panel and keeps the panel in step with it. The
 * constructor first fills the Matrix combo box with providers that suit the document type. It then
 * wires listeners: style and decimal places go straight into the panel, any option change saves
 * preferences, and any option change re-applies the selected matrix. The first matrix is applied
 * only when the panel first paints. A provider that is not yet calculated shows "Calculating..."
 * and gets a background thread.
 */
package com.nordedex.plugins.TreeViewer;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.types.RootedTreeDocument;
import com.nordedex.geneious.publicapi.documents.types.SameTaxaTreesDocument;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.utilities.ae;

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

public class DistanceMatrixViewerOptions extends Options {
    /**
     * The two flags are heat map, then numbers; styleListener copies both into the panel, so
     * "Heatmap and Numbers" turns both on.
     */
    private static final MatrixStyle numbersStyle = new MatrixStyle("numbers", "Numbers Only", false, true);
    private static final MatrixStyle heatmapStyle = new MatrixStyle("heatmap", "Heatmap Only", true, false);
    private static final MatrixStyle numbersHeatmapStyle = new MatrixStyle("numbersHeatmap", "Heatmap and Numbers", true, true);

    Options.IntegerOption decimalPlacesOption;
    private ComboBoxOption<MatrixStyle> styleOption;
    boolean decimalPlacesLocked = false;

    public DistanceMatrixViewerOptions(final AnnotatedPluginDocument document, final DistanceMatrixPanel panel, DistanceMatrix matrix) {
        super(DistanceMatrixViewerOptions.class);

        beginAlignHorizontally(null, false);
        List<DistancesProvider> matrixOptions = new ArrayList<DistancesProvider>();
        // Tree documents get the supplied matrix plus patristic distances; the original entry is
        // disabled when matrix is null, because its provider passes matrix != null as its enabled
        // flag.
        if (SameTaxaTreesDocument.class.isAssignableFrom(document.getDocumentClass()) || RootedTreeDocument.class.isAssignableFrom(document.getDocumentClass())) {
            matrixOptions.add(new DistancesProvider.OriginalMatrix(matrix, ProgressListener.EMPTY));
            matrixOptions.add(new DistancesProvider.Calculated("calculated", "Patristic Distances", "Sum of branch lengths", new s(document)));
        }
        if (SequenceAlignmentDocument.class.isAssignableFrom(document.getDocumentClass())) {
            SequenceAlignmentDocument alignment = (SequenceAlignmentDocument) document.getDocumentOrCrash();
            // The three identity options below share this single object built from the alignment,
            // so it is created once rather than per option.
            x alignmentData = new x(alignment);
            matrixOptions.add(new DistancesProvider.Calculated("identity", "% Identity", "Percentage of bases/residues which are identical", new t(alignmentData, t.Mode.percent)));
            matrixOptions.add(new DistancesProvider.Calculated("numIdentities", "# Identities", "Number of bases/residues which are identical", new t(alignmentData, t.Mode.identities)));
            matrixOptions.add(new DistancesProvider.Calculated("numDifferences", "# Differences", "Number of bases/residues which are not identical", new t(alignmentData, t.Mode.differences)));
            if(((SequenceAlignmentDocument) document.getDocumentOrNull()).getSequenceType() == SequenceType.AMINO_ACID) {
                // For amino acid alignments, each of the four BLOSUM matrices gets thresholds 0
                // and 1, adding eight similarity options whose ids join the matrix name and the
                // threshold with an underscore.
                for(AminoAcidScores score : Arrays.asList(new Blosum45(), new Blosum62(), new Blosum75(), new Blosum90())) {
                    String name = score.getName();
                    for(int thresh = 0; thresh <= 1; thresh++) {
                        matrixOptions.add(new DistancesProvider.Calculated(name + "_" + thresh, "% Similarity (" + name + " with threshold " + thresh + ")", "Percentage of residues which have score >=" + thresh + " in the " + name + " matrix", new z(alignment, score, thresh)));
                    }
                }
            }
        }

        // The first provider is the default, so the document must be a tree or alignment type;
        // otherwise the list is empty and get(0) throws.
        final ComboBoxOption<DistancesProvider> matrixOption = addComboBoxOption("matrix", "Matrix:", matrixOptions, matrixOptions.get(0));

        // Defaults to 3 decimal places and accepts values from 0 to 9.
        decimalPlacesOption = addIntegerOption("dp", "  Decimal Places:", 3, 0, 9);
        decimalPlacesOption.setUnits("  ");
        decimalPlacesOption.setPreferredWidth(50);
        styleOption = addComboBoxOption("heatMap", "Style:", new MatrixStyle[]{numbersStyle, heatmapStyle, numbersHeatmapStyle}, numbersStyle);

        endAlignHorizontally();

        final SimpleListener styleListener = new SimpleListener() {
            public void objectChanged() {
                panel.setHeatMap(styleOption.getValue().isHeatMap());
                panel.setNumbers(styleOption.getValue().isNumbers());
            }
        };
        styleOption.addChangeListener(styleListener);

        final SimpleListener decimalPlacesListener = new SimpleListener() {
            public void objectChanged() {
                panel.setDp(decimalPlacesOption.getValue());
            }
        };
        decimalPlacesOption.addChangeListener(decimalPlacesListener);
        //Call the objectChanged() methods on the swing thread
        ThreadUtilities.invokeNowOrLater(new Runnable() {
            public void run() {
                styleListener.objectChanged();
                decimalPlacesListener.objectChanged();
            }
        });
        // Restoring runs before the save listener and matrixListener are registered, so loading
        // preferences neither writes them back nor starts a matrix calculation; the style and
        // decimal place listeners, added earlier, do receive restored values.
        restorePreferences();
        addChangeListener(new SimpleListener() {
            public void objectChanged() {
                savePreferences();
            }
        });

        final SimpleListener matrixListener = new SimpleListener() {
            public void objectChanged() {
                final DistancesProvider value = matrixOption.getValue();

                // isCalculated is also true after a failed or cancelled calculation; getMatrix
                // then rethrows the stored failure and the catch shows its message in place of the
                // matrix.
                if(value.isCalculated()) {
                    try {
                        panel.setMatrix(value.getMatrix());
                        panel.setPercentage(value.isPercentage());
                        panel.setSimilarity(value.isSimilarity());
                        panel.setInteger(value.isIntegerValued());
                        // Enabling the field is a Swing change, so it runs on the Swing thread;
                        // integer valued matrices disable the field and show 0 decimals.
                        ThreadUtilities.invokeNowOrLater(new Runnable() {
                            public void run() {
                                if (value.isIntegerValued()) {
                                    decimalPlacesOption.setEnabled(false);
                                    decimalPlacesOption.setDisabledValue(0);
                                } else {
                                    decimalPlacesOption.setEnabled(true);
                                }
                            }
                        });
                        // The maximum is passed first, then the minimum.
                        panel.setDistanceLimits(value.getMaxDistance(), value.getMinDistance());
                    } catch (CalculationFailedException e) {
                        panel.setMatrix(null);
                        panel.setNullMatrixMessage(e.getMessage());
                    }
                } else {
                    panel.setMatrix(null);
                    panel.setNullMatrixMessage("Calculating...");

                    // A thread is started only when the provider reports no calculation in
                    // progress, and it runs one step above the minimum thread priority.
                    if(!value.isCalculating()) {
                        final Thread thread = new p(this, "Calculate distance matrix: " + value.getName(), value);
                        thread.setPriority(Thread.MIN_PRIORITY + 1);
                        thread.start();
                    }
                }
            }
        };
        addChangeListener(matrixListener);
        // The matrix is first applied on the panel's first paint rather than in the constructor;
        // the painted flag limits this to one call, and later selections arrive through
        // matrixListener's change registration.
        panel.paintListeners.add(new SimpleListener() {
            private boolean painted = false;

            public void objectChanged() {
                ae.a();
                if(!painted) {
                    painted = true;
                    matrixListener.objectChanged();
                }
            }
        });
    }

    /**
     * The prototype is the longest style label, so the combo box is wide enough for "Heatmap and
     * Numbers" whichever style is chosen.
     */
    protected JPanel createPanel() {
        ((JComboBox) styleOption.getComponent()).setPrototypeDisplayValue(numbersHeatmapStyle.getLabel() + "");
        return super.createPanel();
    }

    public int getDecimalPlaces() {
        return decimalPlacesOption.getValue();
    }

    public void lockDecimalPlaces() {
        decimalPlacesLocked = true;
    }

    /**
     * Option value for the Style combo box; styleListener reads its two flags.
     */
    private static class MatrixStyle extends Options.OptionValue {
        private final boolean heatMap;
        private final boolean numbers;

        private MatrixStyle(String id, String label, boolean heatMap, boolean numbers) {
            super(id, label);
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


}
