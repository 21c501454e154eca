/*
 * Converts a quality score q into the error probability 10^(-q/10), with values for 0 to 99
 * computed once into a table when the class loads.
 */
package unnamed;

public class PhredProbabilities {

    public static double errorProbability(int quality){
        // Quality 20 gives 10^-2 = 0.01; negative scores or scores of 100 and above are computed
        // on every call.
        return quality >= 0 && quality < 100 ? table[quality] : computeProbability(quality);
    }

    private static double[] table = new double[100];

    static {
        for(int i = 0; i < 100; i++){
            table[i] = computeProbability(i);
        }
    }

    private static double computeProbability(int quality){
        //q = -10 * log10(e)
        //e = 10^(q / -10)
        return Math.pow(10, quality / -10.0);
    }
}
