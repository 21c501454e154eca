/*
 * Scores amino-acid residues for the ProteinCalculator base under the label "Extinction
 * coefficient", where only the C, Y and W states get non-zero values, and adjusts fractional
 * totals.
 */
package unnamed;

import jebl.evolution.sequences.AminoAcidState;
import jebl.evolution.sequences.AminoAcids;

class ExtinctionCoefficientCalculator extends ProteinCalculator {

  ExtinctionCoefficientCalculator() {
    super("Extinction coefficient");
  }

  @Override
  double residueValue(AminoAcidState sc) {
    if (sc == AminoAcids.C_STATE) {
      return 62.5;
    } else if (sc == AminoAcids.Y_STATE) {
      return 1490;
    } else if (sc == AminoAcids.W_STATE) {
      return 5500;
    } else {
      return 0;
    }
  }

  // A fractional total comes from an unpaired cysteine, whose contribution is removed
  @Override
  double transformValue(double value) {
    // Worked numbers: three C residues give 187.5, which has a fraction and becomes 125, while two
    // give 125 and are kept; Y and W only ever add whole numbers.
    if (value - (int) value == 0) {
      return value;
    } else {
      return value - 62.5;
    }
  }
}
