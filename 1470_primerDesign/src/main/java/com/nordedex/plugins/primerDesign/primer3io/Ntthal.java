/*
 * Runs the ntthal executable to compute thermodynamic results for up to three oligos and turns
 * them into parsed output. The executable is located once, in the constructor. getResults then
 * takes each non-null sequence among left, right and probe and runs it against its reverse
 * complement, against itself, in hairpin mode and, for left and right when both exist, against the
 * other primer; each run's text goes through parseResult. toOutput writes the resulting melting
 * temperatures as TAG=VALUE lines and feeds them to ImmutableOutput.parse, calling getResults
 * first when no results are held.
 */
package com.nordedex.plugins.primerDesign.primer3io;

import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.plugins.primerDesign.PrimerDesignPlugin;
import com.nordedex.utilities.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import jebl.util.ProgressListener;

/**
 * A wrapper around the ntthal executable, a component of Primer3. Gets melting temperatures, hairpin loops & dimers.
 * Tries to run the ntthal executable to calculate self-dimers for a primer, heterodimers for other primers, and also hairpin loops
 */
public class Ntthal {

    /**
     * Any of the three sequences may be null; null sequences are skipped.
     */
    private final String left;

    private final String right;

    private final String probe;

    /**
     * Resolved in the constructor, so an unsupported platform or a missing resource makes
     * construction fail.
     */
    private final File executable;

    /**
     * Each constant carries the ntthal command-line flag it stands for.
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

        private NtthalOptions(String argument) {
            this.argument = argument;
        }

        public String getArgument() {
            return argument;
        }
    }

    /**
     * Passed to ntthal by constant name: ANY for pairwise runs, HAIRPIN for single-sequence runs.
     */
    private enum NtthalAlignmentMode {
        ANY, END1, END2, HAIRPIN
    }

    /**
     * Cleared and refilled on every getResults call, which returns this same list object; toOutput
     * reads it.
     */
    private List<NtthalResults> results;

    public Ntthal(@Nullable String left, @Nullable String right, @Nullable String probe) throws DocumentOperationException {
        results = new ArrayList<>();
        this.left = left;
        this.right = right;
        this.probe = probe;
        this.executable = findExecutable();
    }

    public List<NtthalResults> getResults() throws DocumentOperationException {
        results.clear();
        // The two lists are parallel: position 0 is left, 1 is right, 2 is probe.
        List<String> sequenceCombos = Arrays.asList(left, right, probe);
        List<TypeMarker> types = Arrays.asList(TypeMarker.LEFT, TypeMarker.RIGHT, TypeMarker.PROBE);
        for (int i = 0; i < sequenceCombos.size(); i++) {
            final String sequence = sequenceCombos.get(i);
            final TypeMarker marker = types.get(i);
            if (sequence == null) {
                continue;
            }
            // Three ntthal runs per sequence, plus one more for the heterodimer below.
            NtthalResults.Builder builder = new NtthalResults.Builder(sequence, marker)
                    .setBasic(alignToReverseComplement(sequence))
                    .setSelfDimer(alignToSelf(sequence))
                    .setHairpin(runHairpin(sequence));
            // The probe (i == 2) never gets a heterodimer; left pairs with right and right with
            // left, only when both exist. Example: with left and probe but no right, neither
            // result has a heterodimer, so getTm for HETERODIMER_TM returns null.
            if (i != 2 && left != null && right != null) {
                builder.setHeteroDimer(alignSequences(sequence, i == 0 ? right : left));
            }
            NtthalResults result = builder.build();
            results.add(result);
        }
        return results;
    }

    // Align the current primer to its reverse complement to calculate basic melting temperature
    private ThermoResult alignToReverseComplement(String sequence) throws DocumentOperationException {
        return runAlignment(sequence, SequenceUtilities.reverseComplement(sequence).toString());
    }

    // Self-dimer
    private ThermoResult alignToSelf(String sequence) throws DocumentOperationException {
        return runAlignment(sequence, sequence);
    }

    // Left to Right, or Right to Left: Hetero-dimer
    private ThermoResult alignSequences(String first, String second) throws DocumentOperationException {
        return runAlignment(first, second);
    }

    private ThermoResult runAlignment(String first, String second) throws DocumentOperationException {
        Map<String, String> args = new HashMap<>();
        // ANY mode with -s1 and -s2; the runner receives this flag-to-value map and a no-op
        // progress listener.
        args.put(NtthalOptions.MODE.getArgument(), NtthalAlignmentMode.ANY.name());
        args.put(NtthalOptions.DNA_OLIGOMER_1.getArgument(), first);
        args.put(NtthalOptions.DNA_OLIGOMER_2.getArgument(), second);
        // A fresh runner per call, so each alignment is a separate run.
        return parseResult((new NtthalRunner(this.executable).run(args, ProgressListener.EMPTY)));
    }

    private ThermoResult runHairpin(String sequence) throws DocumentOperationException {
        Map<String, String> args = new HashMap<>();
        // Hairpin mode supplies only -s1.
        args.put(NtthalOptions.MODE.getArgument(), NtthalAlignmentMode.HAIRPIN.name());
        args.put(NtthalOptions.DNA_OLIGOMER_1.getArgument(), sequence);
        return parseResult(new NtthalRunner(this.executable).run(args, ProgressListener.EMPTY));
    }

    public ImmutableOutput toOutput() throws DocumentOperationException {
        // Results are computed lazily. When all three sequences are null the list stays empty, so
        // this repeats on every call, and the text is just "=", which parses to an output with no
        // tags.
        if(this.results.isEmpty()) {
            getResults();
        }
        StringBuilder outputText = new StringBuilder();
        // Lines go in this order: each sequence, then for each result kind every available Tm,
        // then the type flags; tags use the result's marker at index 0.
        for (NtthalResults result : this.results) {
            outputText.append(OutputTag.SEQUENCE.getTagName(result.marker, 0))
                    .append("=")
                    .append(result.sequence)
                    .append("\n");
        }
        for (NtthalResults.NtthalResultsType resultsType : NtthalResults.NtthalResultsType.values()) {
            for (NtthalResults result : this.results) {
                Double meltingTemp = result.getTm(resultsType);
                // Result kinds without a value are left out.
                if (meltingTemp != null) {
                    outputText.append(resultsType.getOutputTag().getTagName(result.marker, 0))
                            .append("=")
                            .append(meltingTemp)
                            .append("\n");
                }
            }
        }
        // For every marker TYPE_FLAG knows, one line is written per result, valued 1 when the
        // marker is that result's own and 0 otherwise; two results and three markers give six
        // lines.
        for (TypeMarker marker : OutputTag.TYPE_FLAG.getTypeMarkers()) {
            for (NtthalResults result : this.results) {
                outputText.append(OutputTag.TYPE_FLAG.getTagName(marker, -1))
                        .append("=")
                        .append(marker == result.marker ? "1" : "0")
                        .append("\n");
            }
        }
        // a lone "=" marks the end of the output
        outputText.append("=");
        // Primer3ErrorException is wrapped in DocumentOperationException to fit this method's
        // throws clause.
        try {
            return ImmutableOutput.parse(outputText.toString());
        } catch (Primer3ErrorException e) {
            throw new DocumentOperationException(e);
        }
    }

    private static File findExecutable() throws DocumentOperationException {
        Utils.Platform platform = Utils.c();
        String execName;
        // Each supported platform picks the suffix appended to the resource name; on Linux the
        // suffix also depends on whether the OS is 64-bit, and any other platform throws.
        switch (platform) {
            case Windows:
                execName = ".exe";
                break;
            case MacOS:
                execName = "_mac";
                break;
            case Linux:
                if (SystemUtilities.is64BitOS()) {
                    execName = "_linux64";
                } else {
                    execName = "_linux";
                }
                break;
            default:
                throw new DocumentOperationException("Ntthal executable is not available for this operating system");
        }
        try {
            return FileUtilities.getResourceForClass(PrimerDesignPlugin.class, "primer3_2_3_7/ntthal" + execName);
        } catch (IllegalStateException e) {
            throw new DocumentOperationException("Unable to find Ntthal executable");
        }
    }

    static public ThermoResult parseResult(String output) {
        // Splits on any line-break style. The array is empty only when the output is nothing but
        // line breaks; an empty string still yields one element.
        final String[] resultLines = output.split("\r\n|\r|\n");
        if (resultLines.length == 0) {
            throw new IllegalArgumentException("Unable to parse result");
        }
        // Only the first line holds the values, as tab-separated parts. Each value is the third
        // space-separated token, so a part "dG = -1234.5" gives -1234.5.
        String[] parts = resultLines[0].split("\t");
        ThermoResult.Builder resultBuilder = new ThermoResult.Builder();
        Arrays.stream(parts).forEach(part -> {
            if (part.startsWith("dS")) {
                resultBuilder.setDeltaS(Double.valueOf(part.split(" ")[2]));
            } else if (part.startsWith("dH")) {
                resultBuilder.setDeltaH(Double.valueOf(part.split(" ")[2]));
            } else if (part.startsWith("dG")) {
                resultBuilder.setDeltaG(Double.valueOf(part.split(" ")[2]));
            } else if (part.startsWith("t")) {
                Double tm = Double.valueOf(part.split(" ")[2]);
                resultBuilder.setTm(tm > 0 ? tm : 0d);
            }
        });
        // Later lines starting with SEQ or STR that have exactly two tab-separated fields
        // contribute their second field, in order, as the sequences; lines of any other shape are
        // dropped.
        if (resultLines.length > 1) {
            resultBuilder.setSequences(Stream.of(resultLines)
                    .filter(l -> l.startsWith("SEQ") || l.startsWith("STR"))
                    .map(l -> {
                        String[] splits = l.split("\t");
                        if (splits.length == 2) {
                            return splits[1];
                        }
                        return null;
                    })
                    .filter(Objects::nonNull)
                    .toArray(String[]::new)
            );
        }
        return resultBuilder.build();
    }
}
