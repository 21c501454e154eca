/*
 * Builds the option bar above the distance matrix panel and connects each control to that panel.
 * The constructor chooses which matrix sources to offer from the document's class, lays out the
 * matrix, decimal places and style controls in one row, and attaches listeners that push their
 * values into the panel. Preferences are restored and then saved on every later change. The matrix
 * itself is applied lazily: the panel's first paint runs optionListener. That listener either
 * hands a finished matrix to the panel or shows "Calculating..." and starts a background
 * calculation on the chosen DistancesProvider.
 */
package com.nordedex.plugins.TreeViewer;

import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.types.RootedTreeDocument;
import com.nordedex.geneious.publicapi.documents.types.SameTaxaTreesDocument;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.utilities.ae;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JPanel;

import jebl.evolution.distances.DistanceMatrix;
import jebl.util.ProgressListener;

import org.virion.jam.util.SimpleListener;

public class DistanceMatrixViewerOptions extends Options{
    /**
     * Each style pairs a heat-map flag with a numbers flag, and the style listener copies both
     * straight to the panel; none of the three turns both off.
     */
    private static final MatrixStyle NUMBERS_ONLY = new MatrixStyle("numbers", "Numbers Only", false, true);
    private static final MatrixStyle HEATMAP_ONLY = new MatrixStyle("heatmap", "Heatmap Only", true, false);
    private static final MatrixStyle HEATMAP_AND_NUMBERS = new MatrixStyle("numbersHeatmap", "Heatmap and Numbers", true, true);

    IntegerOption decimalPlaces;
    private ComboBoxOption<MatrixStyle> styleOption;
    boolean dirty = false;

    public DistanceMatrixViewerOptions(AnnotatedPluginDocument annotatedDoc, final DistanceMatrixPanel panel, final DistanceMatrix matrix) {
        super(DistanceMatrixViewerOptions.class);
        beginAlignHorizontally(null, false);

		List<DistancesProvider> options = new ArrayList<DistancesProvider>();

		// Tree documents get the stored matrix and patristic distances, and alignments get only
		// identity. The first entry becomes the default, so if neither branch matches, options is
		// empty and options.get(0) throws.
		if(SameTaxaTreesDocument.class.isAssignableFrom(annotatedDoc.getDocumentClass()) || 
			RootedTreeDocument.class.isAssignableFrom(annotatedDoc.getDocumentClass())) 
		{
			// Its enabled flag is matrix != null, so for trees without a stored matrix this entry
			// is disabled but is still first in the list.
			options.add(new DistancesProvider.OriginalMatrix(matrix, ProgressListener.EMPTY));
			options.add(new DistancesProvider.Calculated("calculated", "Patristic Distances", "Sum of branch lengths", new s(annotatedDoc)));
		}
		if(SequenceAlignmentDocument.class.isAssignableFrom(annotatedDoc.getDocumentClass())) 
		{
			options.add(new DistancesProvider.Calculated("identity", "Identity", "Percentage of bases/residues which are identical", new t(annotatedDoc)));
		}

		final ComboBoxOption<DistancesProvider> option = addComboBoxOption("matrix", "Matrix:", options, options.get(0));

        // Range 0 to 9 with a default of 3; setDisabledValue(1) applies while the control is
        // disabled, which optionListener does for percentage matrices.
        decimalPlaces = addIntegerOption("dp", "  Decimal Places:", 3, 0, 9);
        decimalPlaces.setUnits("  ");
        decimalPlaces.setPreferredWidth(50);
        decimalPlaces.setDisabledValue(1);
        styleOption = addComboBoxOption("heatMap", "Style:", new MatrixStyle[]{NUMBERS_ONLY, HEATMAP_ONLY, HEATMAP_AND_NUMBERS}, NUMBERS_ONLY);
        
        endAlignHorizontally();
        
        final SimpleListener heatMapListener = new SimpleListener() {
            public void objectChanged() {
                panel.setHeatMap(styleOption.getValue().isHeatMap());
                panel.setNumbers(styleOption.getValue().isNumbers());
            }
        };
        styleOption.addChangeListener(heatMapListener);

        final SimpleListener decimalPlacesListener = new SimpleListener() {

            public void objectChanged() {
                panel.setDp(decimalPlaces.getValue());
            }
        };

        decimalPlaces.addChangeListener(decimalPlacesListener);
        //run this later so that the decimalPlaces and styleOption options get restored properly.
        ThreadUtilities.invokeNowOrLater(new Runnable() {
            public void run() {
                heatMapListener.objectChanged();
                decimalPlacesListener.objectChanged();
            }
        });

        // Restoring before the save listener is attached keeps the restore itself from triggering
        // a save.
        restorePreferences();
        addChangeListener(new SimpleListener() {
            public void objectChanged() {
                savePreferences();
            }
        });

		//the first calculation is started once the viewer has been painted (see the paint listener below)
		final SimpleListener optionListener = new SimpleListener() {
			public void objectChanged() {
				final DistancesProvider value = option.getValue();
				// A provider that has finished holds either a matrix or a recorded failure;
				// getMatrix rethrows the failure, and the catch turns it into a message on an
				// empty panel.
				if(value.isCalculated()) {
					try {
						panel.setMatrix(value.getMatrix());
						panel.setPercentage(value.isPercentage());
						panel.setSimilarity(value.isSimilarity());
						ThreadUtilities.invokeNowOrLater(new Runnable() {
							public void run() {
								// Percentage matrices disable the decimal places control; other
								// matrices enable it again.
								decimalPlaces.setEnabled(!value.isPercentage());
							}
						});
						panel.setDistanceLimits(value.getMaximumDistance(), value.getMinimumDistance());
					} catch(CalculationFailedException e) {
						panel.setMatrix(null);
						panel.setNullMatrixMessage(e.getMessage());
					}
				} else {
					// Not yet calculated: the panel shows a placeholder, and a thread starts only
					// if no calculation is already running, so repeated option changes do not
					// start duplicates.
					panel.setMatrix(null);
					panel.setNullMatrixMessage("Calculating...");
					if(!value.isCalculating()) {
						Thread thread = new Thread("Calculate distance matrix: " + value.getName()) {
							public void run() {
								value.runCalculation(new ProgressFrame("Calculating " + value.getName() + "...", "", panel));
							}
						};
						// Priority 2, below the normal priority of 5, keeps the calculation from
						// competing with the interface threads.
						thread.setPriority(Thread.MIN_PRIORITY + 1);
						thread.start();
					}
				}
			}
		};
		// Registered on the whole options object, so a change to any option, including decimal
		// places or style, runs the matrix logic again.
		addChangeListener(optionListener);

        panel.paintListeners.add(new SimpleListener() {
			private boolean initialized = false;
            public void objectChanged() {
                ae.a();
                // The flag makes only the first paint start the matrix logic; after that, option
                // changes drive it.
                if(!initialized) {
                    initialized = true;
                    optionListener.objectChanged();
                }
            }
        });

    }

    @Override
    protected JPanel createPanel() {
        ((JComboBox) styleOption.getComponent()).setPrototypeDisplayValue(NUMBERS_ONLY.getLabel());
        return super.createPanel();
    }

    public int getDecimalPlaces() {
        return decimalPlaces.getValue();
    }

    public void markDirty() {
        this.dirty = true;
    }

    /**
     * Option value that carries the two display flags; the shown code creates only the three
     * constants above.
     */
    private static class MatrixStyle extends OptionValue {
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
}
