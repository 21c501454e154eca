/*
 * Computes thermodynamic values for up to three oligos (left, right and probe) by running the
 * bundled ntthal executable once per alignment and parsing its text output into Primer3Weights.
 * The constructor resolves the executable for the current platform. calculate then runs four jobs
 * for each non-empty sequence: an alignment against its reverse complement, a self alignment and a
 * hairpin run, plus an alignment against the other primer for the two primers when both are
 * present. Each run goes through a fresh Primer3Executor with a small option map, and parseOutput
 * turns each reply into one Primer3Weights.
 */
package com.nordedex.plugins.primerDesign.primer3io;

import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.plugins.primerDesign.PrimerDesignPlugin;
import com.nordedex.utilities.Utils;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import jebl.util.ProgressListener;

public class Ntthal {

    private final String left;
    private final String right;
    private final String probe;

    private final File executable;

    /**
     * These are ntthal's command-line flags. The flag strings are used as keys of the option map
     * handed to Primer3Executor.
     */
    private enum NtthalOptions {
        MONOVALENT_CONC("-mv"),
        DIVALENT_CONC("-dv"),
        DNTP_CONC("-n"),
        DNA_CONC("-d"),
        MODE("-a"),
        TEMP("-t"),
        SIZE("-maxloop"),
        PATH("-path"),
        DNA_OLIGOMER_1("-s1"),
        DNA_OLIGOMER_2("-s2");

        private final String argument;

        NtthalOptions(String argument) {
            this.argument = argument;
        }

        protected String getArgument() {
            return argument;
        }
    }

    /**
     * The constant's name() is passed as the value of the mode flag, for example "HAIRPIN".
     */
    private enum NtthalAlignmentMode {
        ANY, END1, END2, HAIRPIN
    }

    /**
     * This map is reused by every calculate call, which clears it first. A map returned by an
     * earlier call is therefore emptied and refilled by the next one.
     */
    private final Map<TypeMarker, ThermodynamicResults> results = new HashMap<>();
    public Ntthal(@Nullable String left, @Nullable String right, @Nullable String probe) throws DocumentOperationException {
        this.left = left;
        this.right = right;
        this.probe = probe;
        // The executable is resolved here, so an unsupported platform or a missing resource fails
        // when the object is built, before any sequence is processed.
        this.executable = locateExecutable();
    }

    public Map<TypeMarker, ThermodynamicResults> calculate() throws DocumentOperationException {
        results.clear();
        // The two lists are parallel: index 0 is left, 1 is right and 2 is the probe. Null or
        // empty sequences get no entry in the result map.
        List<String> sequences = Arrays.asList(left, right, probe);
        List<TypeMarker> types = Arrays.asList(TypeMarker.LEFT, TypeMarker.RIGHT, TypeMarker.PROBE);
        // With all three sequences given, one call makes eleven executor runs: four each for left
        // and right, and three for the probe.
        for (int i = 0; i < sequences.size(); i++) {
            String sequence = sequences.get(i);
            TypeMarker type = types.get(i);
            if (sequence == null || sequence.isEmpty()) {
                continue;
            }
            ThermodynamicResults.ThermodynamicResultsBuilder resultsBuilder = new ThermodynamicResults.ThermodynamicResultsBuilder(sequence, type)
                    .setBasic(alignReverseComplement(sequence))
                    .setSelfDimer(alignSelf(sequence))
                    .setHairpin(runHairpin(sequence));
            if (i != 2 && left != null && right != null) {    // Hetero-dimer only for the left and right primers, and only when both are given
                // For i == 0 the partner is the right primer, and for i == 1 it is the left one.
                resultsBuilder.setHeteroDimer(alignPair(sequence, i == 0 ? this.right : this.left));
            }

            ThermodynamicResults currentResults = resultsBuilder.build();

            results.put(type, currentResults);
        }

        return results;
    }

    private Primer3Weights alignReverseComplement(String sequence) throws DocumentOperationException {
        // The alignment against the reverse complement supplies the value stored as the basic
        // result.
        return runNtthal(sequence, SequenceUtilities.reverseComplement(sequence).toString());
    }

    private Primer3Weights alignSelf(String sequence) throws DocumentOperationException {
        return runNtthal(sequence, sequence);
    }

    private Primer3Weights alignPair(String sequence, String sequence2) throws DocumentOperationException {
        return runNtthal(sequence, sequence2);
    }

    private Primer3Weights runNtthal(String sequence1, String sequence2) throws DocumentOperationException {
        Map<String, String> options = new HashMap<>();
        // This uses mode ANY with two oligos. runHairpin instead uses HAIRPIN and passes only the
        // first oligo.
        options.put(NtthalOptions.MODE.getArgument(), NtthalAlignmentMode.ANY.name());
        options.put(NtthalOptions.DNA_OLIGOMER_1.getArgument(), sequence1);
        options.put(NtthalOptions.DNA_OLIGOMER_2.getArgument(), sequence2);
        String result = new Primer3Executor(executable)
                .executeWithOptions(options,
                        ProgressListener.EMPTY
                );

        return Ntthal.parseOutput(result);
    }
    
    private Primer3Weights runHairpin(String sequence) throws DocumentOperationException {
        Map<String, String> options = new HashMap<>();
        options.put(NtthalOptions.MODE.getArgument(), NtthalAlignmentMode.HAIRPIN.name());
        options.put(NtthalOptions.DNA_OLIGOMER_1.getArgument(), sequence);
        String result = new Primer3Executor(executable)
                .executeWithOptions(options,
                        ProgressListener.EMPTY
                );

        return Ntthal.parseOutput(result);
    }

    private static File locateExecutable() throws DocumentOperationException {
        String postfix;
        // Picks the suffix of the bundled file name, e.g. "ntthal_linux64" on a 64-bit Linux or
        // "ntthal.exe" on Windows.
        switch (Utils.getPlatform()) {
            case Windows:
                postfix = ".exe";
                break;
            case MacOS:
                postfix = "_mac";
                break;
            case Linux:
                if(SystemUtilities.is64BitOS()) {
                    postfix = "_linux64";
                } else {
                    postfix = "_linux";
                }
                break;
            default:
                throw new DocumentOperationException("Ntthal executable is not available for this operating system");
        }

        try {
            return FileUtilities.getResourceForClass(
                    PrimerDesignPlugin.class,
                    "primer3_2_3_7/ntthal" + postfix);
        }
        catch(IllegalStateException e) {
            // The resource lookup's IllegalStateException is turned into the checked
            // DocumentOperationException that the constructor declares.
            throw new DocumentOperationException("Unable to find Ntthal executable");
        }
    }

    /**
     * Parses ntthal output. The first line holds tab separated "dS = x", "dH = x", "dG = x" and "t = x" values;
     * the text after the tab on lines starting with SEQ or STR is kept as names.
     */
    public static Primer3Weights parseOutput(String result) {
        String[] lines = result.split("\r\n|\r|\n");
        // split drops trailing empty strings, so output made only of line breaks gives zero lines.
        // An empty string still gives one empty line and reaches build with nothing set.
        if(lines.length == 0) {
            throw new IllegalArgumentException("Unable to parse result");
        }
        String[] valueLine = lines[0].split("\t");
        Primer3Weights.WeightsBuilder builder = new Primer3Weights.WeightsBuilder();

        // The four values go into builder fields named for weights: dS into maximum, dH into
        // optimum, dG into weight and t into minimum. ThermodynamicResults.getTm later reads the
        // minimum.
        Arrays.stream(valueLine).forEach(str -> {
            if(str.startsWith("dS")) {
                // Takes the third space-separated token, so "dS = -12.5" yields -12.5. A token
                // with fewer than three parts throws ArrayIndexOutOfBoundsException, and a
                // non-number throws NumberFormatException.
                double value = Double.valueOf(str.split(" ")[2]);
                builder.setMaximum(value);
            } else if(str.startsWith("dH")) {
                double value = Double.valueOf(str.split(" ")[2]);
                builder.setOptimum(value);
            } else if(str.startsWith("dG")) {
                double value = Double.valueOf(str.split(" ")[2]);
                builder.setWeight(value);
            } else if(str.startsWith("t")) {
                double value = Double.valueOf(str.split(" ")[2]);

                // A temperature of 0.0 or below means no value, stored as NaN
                builder.setMinimum(value > 0.0 ? value : Double.NaN);
            }
        });

        // With a single line, setNames is never called.
        if (lines.length>1){
            // Only lines starting with SEQ or STR that have exactly one tab contribute. Their
            // second column is kept in line order.
            String[] all=Stream.of(lines).filter(l-> l.startsWith("SEQ")||l.startsWith("STR")).map(l->{
                String[] comps = l.split("\t");
                if (comps.length==2){
                    return comps[1];
                }
                return null;
            }).filter(Objects::nonNull).toArray(String[]::new);
            builder.setNames(all);
        }
        return builder.build();
    }
}
