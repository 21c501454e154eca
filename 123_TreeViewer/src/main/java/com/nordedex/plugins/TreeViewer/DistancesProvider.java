/*
 * Models one selectable source of a distance matrix together with its calculation state. A
 * provider starts uncalculated. runCalculation, called from a worker thread, runs calculate,
 * records any CalculationFailedException and marks the provider calculated; getMatrix then
 * rethrows that failure or returns the subclass's stored matrix. OriginalMatrix wraps the matrix
 * supplied by the tree builder and only scans it for its smallest and largest distances.
 * Calculated gets its matrix from a calculator and takes its bounds either from that calculator or
 * from the same scan.
 */
package com.nordedex.plugins.TreeViewer;

import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.utilities.ae;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import jebl.evolution.distances.DistanceMatrix;
import jebl.evolution.taxa.Taxon;
import jebl.util.ProgressListener;

public abstract class DistancesProvider extends Options.OptionValue {
  private boolean calculated = false;
  private CalculationFailedException failure;
  /**
   * Atomic so that two threads calling runCalculation cannot both pass the getAndSet guard.
   */
  private AtomicBoolean calculating = new AtomicBoolean(false);

  protected DistancesProvider(String name, String label, String description, boolean enabled) {
    super(name, label, description, enabled);
   }

  abstract double getMaximumDistance();
  abstract double getMinimumDistance();
  abstract boolean isPercentage();
  abstract boolean isSimilarity();
  abstract DistanceMatrix getStoredMatrix() throws CalculationFailedException;
  
  DistanceMatrix getMatrix() throws CalculationFailedException {
	  // A recorded failure takes precedence over any stored matrix.
	  if(failure != null) {
		  throw failure;
	  }
	  return getStoredMatrix();
  }
  
  boolean isCalculated() {
	  return calculated;
  }

  boolean isCalculating() {
	  return calculating.get();
  }

  abstract void calculate(ProgressListener progressListener) throws CalculationFailedException;
  
  void runCalculation(ProgressListener progressListener) {
	  ae.b();
	  // getAndSet returns the old value, so only the caller that flips the flag from false to true
	  // runs the calculation; a concurrent caller returns at once.
	  if(!calculating.getAndSet(true)) {
		  if(isCalculated()) {
			  return;
		  }
		  progressListener.setIndeterminateProgress();
		  progressListener.setMessage("Calculating...");
		  try {
			  calculate(progressListener);
		  } catch(CalculationFailedException e) {
			  failure = e;
		  }
		  // Set after a failure or a cancelled run too, so the provider is not recomputed and
		  // getMatrix reports any recorded failure.
		  calculated = true;
		  calculating.set(false);
	  }
  }

	public static class OriginalMatrix extends DistancesProvider {
		private final DistanceMatrix matrix;
		/**
		 * Seeded so that the first scanned value replaces them; until calculate runs, the getters
		 * return these seeds.
		 */
		private double minimumDistance = Double.MAX_VALUE;
		private double maximumDistance = 0;


        public OriginalMatrix(DistanceMatrix originalMatrix, ProgressListener listener) {
			super("original", "Original Matrix", "Matrix calculated by the tree builder", originalMatrix != null);
			this.matrix = originalMatrix;
		}
		public double getMinimumDistance() {
			return minimumDistance;
		}

		public double getMaximumDistance() {
			return maximumDistance;
		}

		DistanceMatrix getStoredMatrix() {
			return matrix;
		}

		boolean isPercentage() {
			//original matrix won't be percentage
			return false;
		}

		@Override
		public void calculate(ProgressListener progressListener) throws CalculationFailedException {
			// Scans every ordered pair: the maximum includes the diagonal, while the minimum skips
			// a taxon paired with itself, so a zero self-distance is not taken. With distances
			// 0.1, 0.4 and 0.2 among three taxa, max is 0.4 and min is 0.1. A cancel stops between
			// rows and leaves partial bounds.
			for(Taxon taxon : matrix.getTaxa()) {
				if(progressListener.isCanceled()) {
					return;
				}
				for(Taxon taxon2 : matrix.getTaxa()) {
					double val = matrix.getDistance(taxon, taxon2);
					if(val > maximumDistance) {
						maximumDistance = val;
					}
					if(!taxon.equals(taxon2)) {
						if(val < minimumDistance) {
							minimumDistance = val;
						}
					}
				}
			}
		}

		boolean isSimilarity() {
			return false;
		}
	}

	public static class Calculated extends DistancesProvider {
        private final q calculator;

        private double minimumDistance = Double.MAX_VALUE;
		private double maximumDistance;
		private DistanceMatrix matrix;

        public Calculated(String name, String label, String description, q calculator) {
			super(name, label, description, true);
            this.calculator = calculator;
		}

		public double getMinimumDistance() {
			return minimumDistance;
		}

		public double getMaximumDistance() {
			return maximumDistance;
		}

		DistanceMatrix getStoredMatrix() {
			return matrix;
		}

		boolean isPercentage() {
			return this.calculator.a_2();
		}

		boolean isSimilarity() {
			return calculator.b_2();
		}

		@Override
		public void calculate(ProgressListener progressListener) throws CalculationFailedException {
			// If the calculator returns null, the bounds keep their seeds and getMatrix later
			// returns null.
			this.matrix = calculator.a(progressListener);
            if(matrix == null) {
                return;
            }
            // When the calculator's a() and b() both return non-null values, they become the
            // minimum and maximum directly; otherwise the same pairwise scan as OriginalMatrix
            // finds them.
            if(calculator.a() != null && calculator.b() != null) {
                this.minimumDistance = this.calculator.a();
                this.maximumDistance = this.calculator.b();
            } else {
                for(Taxon taxon : matrix.getTaxa()) {
                    if(progressListener.isCanceled()) {
                        return;
                    }
                    for(Taxon taxon2 : matrix.getTaxa()) {
                        double val = matrix.getDistance(taxon, taxon2);
                        if(val > maximumDistance) {
                            maximumDistance = val;
                        }
                        if(!taxon.equals(taxon2)) {
                            if(val < minimumDistance) {
                                minimumDistance = val;
                            }
                        }
                    }
                }
            }

        }
	}

}
