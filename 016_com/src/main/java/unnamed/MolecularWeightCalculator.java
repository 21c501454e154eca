/*
 * Supplies per-residue masses for a molecular-weight statistic built on ProteinCalculator.
 * residueValue gives each amino-acid state its mass from the table: ambiguity codes get the mean
 * mass of their canonical states, and stops and gaps get 0. transformValue adds a fixed 18.01528
 * to any non-zero input.
 */
package unnamed;

import com.nordedex.geneious.common.Maps;

import java.util.Map;
import java.util.Set;

import jebl.evolution.sequences.AminoAcidState;
import jebl.evolution.sequences.AminoAcids;
import jebl.evolution.sequences.State;

class MolecularWeightCalculator extends ProteinCalculator {

    private static final Map<AminoAcidState, Double> residueMasses = Maps.map(
            Maps.p(AminoAcids.A_STATE, 71.0788),
            Maps.p(AminoAcids.R_STATE, 156.1875),
            Maps.p(AminoAcids.N_STATE, 114.1038),
            Maps.p(AminoAcids.D_STATE, 115.0886),
            Maps.p(AminoAcids.C_STATE, 103.1388),
            Maps.p(AminoAcids.E_STATE, 129.1155),
            Maps.p(AminoAcids.Q_STATE, 128.1307),
            Maps.p(AminoAcids.G_STATE, 57.0519),
            Maps.p(AminoAcids.H_STATE, 137.1411),
            Maps.p(AminoAcids.I_STATE, 113.1594),
            Maps.p(AminoAcids.L_STATE, 113.1594),
            Maps.p(AminoAcids.K_STATE, 128.1741),
            Maps.p(AminoAcids.M_STATE, 131.1926),
            Maps.p(AminoAcids.F_STATE, 147.1766),
            Maps.p(AminoAcids.P_STATE, 97.1167),
            Maps.p(AminoAcids.S_STATE, 87.0782),
            Maps.p(AminoAcids.T_STATE, 101.1051),
            Maps.p(AminoAcids.W_STATE, 186.2132),
            Maps.p(AminoAcids.Y_STATE, 163.1760),
            Maps.p(AminoAcids.V_STATE, 99.1326),
            Maps.p(AminoAcids.U_STATE, 150.0388),
            Maps.p(AminoAcids.O_STATE, 237.3018)
    );

    MolecularWeightCalculator() {
        super("Molecular weight");
    }

    @Override
    double residueValue(AminoAcidState state) {
        if(state == AminoAcids.STOP_STATE || state == AminoAcids.GAP_STATE) {
            return 0;
        }

        // An ambiguous state takes the mean mass of its canonical states. For example, canonical
        // states with masses 115.0886 and 114.1038 give 114.5962. Every canonical state needs an
        // entry in residueMasses, because the lookup result is unboxed.
        if(state.isAmbiguous()) {
            Set canStates = state.getCanonicalStates();
            double sum = 0;
            for (State canState : (Set<State>) canStates) {
                sum += residueMasses.get(canState);
            }
            return sum / canStates.size();
        }
        return residueMasses.get(state);
    }

    @Override
    double transformValue(double input) {
        // A zero input stays 0 instead of receiving the fixed 18.01528 offset.
        if(input == 0) return 0;
        return 18.01528 + input;
    }
}
