/*
 * Builds an annotated germline reference list from the selected nucleotide sequences. Each input
 * normally has its CDS cut out, optionally with flanking context. It is padded with a fixed sample
 * from a partner gene segment, sent to the IgBLAST web service (and optionally the MIXCR
 * annotator), and the returned V/D/J, framework and CDR annotations are mapped back onto the
 * unpadded sequence. Constant-region sequences seen in MIXCR mode go down a separate path: they
 * are trimmed to whole codons, deduplicated and appended after all other results. A "just
 * annotate" mode instead annotates each whole input without padding and prefixes the new
 * annotation types.
 */
package com.nordedex.plugins.nextgenBiologics;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraphSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListOnDisk;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

public class NextgenBiologicsDatabaseCreatorStep2 extends DocumentOperation {

    /**
     * Same character that the hit-table parsing in runIgBlast uses as a literal when it joins
     * equally scored gene names into one annotation name.
     */
    public static final String nameSeparator=";";

    /**
     * Fixed nucleotide samples from partner gene segments. A lone J fragment is preceded by a V
     * (or V+D) sample and a lone V fragment is followed by a J (or D+J) sample, so the aligners
     * see a rearranged-looking query; annotations on the padding are cut away again afterwards.
     */
    private static final String humanHeavyVSample = "CAGGTGCAGCTGGTGCAGTCTGGGGCTGAGGTGAAGAAGCCTGGGGCCTCAGTGAAGGTCTCCTGCAAGGCTTCTGGATACACCTTCACCGGCTACTATATGCACTGGGTGCGACAGGCCCCTGGACAAGGGCTTGAGTGGATGGGACGGATCAACCCTAACAGTGGTGGCACAAACTATGCACAGAAGTTTCAGGGCAGGGTCACCAGTACCAGGGACACGTCCATCAGCACAGCCTACATGGAGCTGAGCAGGCTGAGATCTGACGACACGGTCGTGTATTACTGTGCGAGAGAGTATAGCAGCTCGTCC";
    private static final String mouseHeavyVSample = "GTTAGAGGTGAAGCTTCAGGAGTCTGGGGCTGAGCTGGTGAGGCCTGGGTCCTCAGTGAAGATTTCCTGCAAGGCTTCTGGCTATGCATTCAGTAGCTACTGGATGAACTGGGTGAAGCAGAGGCCTGGACAGGGTCTTGAGTGGATTGGACAGATTTATCCTGGAGATGGTGATACTAACTACAATGGAAAGTTCAAGGGTAAAGCCACACTGACTGCAGACAAATCCTCCAGCACAGCCTACATGCAGCTCAGCAGCCTAACATCTGAGGACTCTGCGGTCTATTTCTGTGCAGGAGAAGGCTATGGTTACGACGAAA";

    private static final String humanLightVSample = "CTCCGCATATATACCAATAATCAGCGGCCCTCAGGGGTCCCTGACCGATTCTCTGGCTCCAAGTCTGGCACCTCAGCCTCCCTGGCCATCAGTGGCCTCCGGTCCGAGGATGAGGCTGATTATTATTGTGCGGCATGGGATGACAGCCTGAGTGG";
    private static final String mouseLightVSample = "TTTACTGACATTGTGATGACACAGTCTCCATCCTCCCTGACTGTGACAGCAGGAGAGAAGGTCACTATGAGCTGCACGTCCAGTCAGAGTCTGTTTAACAGTGTAAAACAAAAGAATTACTTGACCTGGTACCAGCAGAAACCAGGACAGCCTCCTAAAGTATTGGTCTACTGGGCATCCACTAGGGAATCTGGAGTCCCTGATCGCTTCGCAGGCAGTGGATCTGGAACAGATTTCACTCTCACCATCAGCAGTGTGCAGGCTGAAGACCTGGCACTTTATTACTGTCAGAATGATTATATTAATCC";

    private static final String humanKappaVSample = "ACCAGCAGAAACCTGGCCAGGCTCCCAGGTTCATCATCTATAGTGCATCCAGCGGGGCCACTGGCATCCCAGCCAGGTTCAGTGGCAGTGGGGCTGGGACAGACTTCACTCTCACCATCAGCAGAGTGGAGCCTGAAGATTCTGCAGTGTATTACTGTCAGCAGTATGGAACCACACC";
    private static final String mouseKappaVSample = "TTTACTGACATTGTGATGACACAGTCTCCATCCTCCCTGACTGTGACAGCAGGAGAGAAGGTCACTATGAGCTGCACGTCCAGTCAGAGTCTGTTTAACAGTGTAAAACAAAAGAATTACTTGACCTGGTACCAGCAGAAACCAGGACAGCCTCCTAAAGTATTGGTCTACTGGGCATCCACTAGGGAATCTGGAGTCCCTGATCGCTTCGCAGGCAGTGGATCTGGAACAGATTTCACTCTCACCATCAGCAGTGTGCAGGCTGAAGACCTGGCACTTTATTACTGTCAGAATGATTATATTAATCC";

    /**
     * Mouse J samples; the same value fills both the light and kappa J suffix slots of the mouse
     * Species.
     */
    private static final String mouseHeavyJSample = "GAAGGCTATGGTTACGACGAAAGGGGTCATGCTATGGACTACTGGGGTCAAGGAACCTCAGTCACCGTCTCCTCAGCCAAAACGACACCCCCATCTGCCTATCCATTGCCAG";
    private static final String mouseKappaJSample = "CACGTTCGGTGGTGGGACCAAGCTGGAGCTGAAATAC";

    private static final String humanHeavyDAndJSample = "TGGGTACGGTGATGTTTCCGATCCTTTTCATATCTGGGGCCAAGGGACAATGGTCACCGTGTCTTCAGCATCCCCGACCAGCCCCAAGGTCTTC";
    private static final String humanKappaJSample = "CAGACGTTCGGCCTAGGGACCAAGGTGGAAATCAAACGAA";
    private static final String humanLambdaJSample = "CGTATTCGGCGGAGGGACCAAGCTGACCGTCCTAGGTCAGC";
    private static final String alphaJSample = "TCTAACGACTACAAGCTCAGCTTTGGAGCCGGAACCACAGTAACTGTAAGAGCAA";
    private static final String betaDAndJSample = "GCGACAGGGTAGCAATCAGCCCCAGCATTTTGGTGATGGGACTCGACTCTCCATCCTAG";
    private static final String gammaJSample = "TACAAGAAACTCTTTGGCAGTGGAACAACACTTGTTGTCACAG";
    private static final String deltaDAndJSample = "CTGACTGGGGGATACCCCTGGGACACCCGACAGATGTTTTTCGGAACTGGCATCAAACTCTTCGTGGAGCCCC";

    /**
     * TCR V samples shared by the human Species; getGenePrefix places them before
     * TRAJ/TRBJ/TRGJ/TRDJ fragments.
     */
    private static final String alphaVSample = "ATGAACTCCTCTCTGGACTTTCTAATTCTGATCTTAATGTTTGGAGGAACCAGCAGCAATTCAGTCAAGCAGACGGGCCAAATAACCGTCTCGGAGGGAGCATCTGTGACTATGAACTGCACATACACATCCACGGGGTACCCTACCCTTTTCTGGTATGTGGAATACCCCAGCAAACCTCTGCAGCTTCTTCAGAGAGAGACAATGGAAAACAGCAAAAACTTCGGAGGCGGAAATATTAAAGACAAAAACTCCCCCATTGTGAAATATTCAGTCCAGGTATCAGACTCAGCCGTGTACTACTGTCTTCTGGGAGA";
    private static final String betaVSample = "ATGGATACCTGGCTCGTATGCTGGGCAATTTTTAGTCTCTTGAAAGCAGGACTCACAGAACCTGAAGTCACCCAGACTCCCAGCCATCAGGTCACACAGATGGGACAGGAAGTGATCTTGCGCTGTGTCCCCATCTCTAATCACTTATACTTCTATTGGTACAGACAAATCTTGGGGCAGAAAGTCGAGTTTCTGGTTTCCTTTTATAATAATGAAATCTCAGAGAAGTCTGAAATATTCGATGATCAATTCTCAGTTGAAAGGCCTGATGGATCAAATTTCACTCTGAAGATCCGGTCCACAAAGCTGGAGGACTCAGCCATGTACTTCTGTGCCAGCAGTGAAGCGGGACTAGCGGGAGGG";
    private static final String gammaVSample = "ATGCTGTTGGCTCTAGCTCTGCTTCTAGCTTTCCTGCCTCCTGCCAGTCAGAAATCTTCCAACTTGGAAGGGAGAACAAAGTCAGTCACCAGGCCAACTGGGTCATCAGCTGTAATCACTTGTGATCTTCCTGTAGAAAATGCCGTCTACACCCACTGGTACCTACACCAGGAGGGGAAGGCCCCACAGCGTCTTCTGTACTATGACTCCTACAACTCCAGGGTTGTGTTGGAATCAGGAATCAGTCGAGAAAAGTATCATACTTATGCAAGCACAGGGAAGAGCCTTAAATTTATACTGGAAAATCTAATTGAACGTGACTCTGGGGTCTATTACTGTGCCACCTGGGATAGG";
    private static final String deltaVSample = "ATGATTCTTACTGTGGGCTTTAGCTTTTTGTTTTTCTACAGGGGCACGCTGTGTGACAAAGTAACCCAGAGTTCCCCGGACCAGACGGTGGCGAGTGGCAGTGAGGTGGTACTGCTCTGCACTTACGACACTGTATATTCAAATCCAGATTTATTCTGGTACCGGATAAGGCCAGATTATTCCTTTCAGTTTGTCTTTTATGGGGATAACAGCAGATCAGAAGGTGCAGATTTTACTCAAGGACGGTTTTCTGTGAAACACATTCTGACCCAGAAAGCCTTTCACTTGGTGATCTCTCCAGTAAGGACTGAAGACAGTGCCACTTACTACTGTGCCTTTAGACTGGGGGATACG";

    private static final String mouseBetaVSample = "GGAGAGAAGGTCGAGCAACACGAGTCTACACTGAGTGTTCGAGAGGGAGACAGCGCTGTCATCAACTGCACTTACACAGATACTGCTTCATCATACTTCCCTTGGTACAAGCAAGAAGCTGGAAAGGGTCTCCACTTTGTGATAGACATTCGTTCAAATGTGGACAGAAAACAGAGCCAAAGACTTATAGTTTTGTTGGATAAGAAAGCCAAACGATTCTCCCTGCACATCACAGCCACACAGCCTGAAGATTCAGCCATCTACTTCTGTGCAGCAAGCA";
    private static final String mouseGammaVSample = "GTGACTTTGCTGGAGCAAAACCCAAGGTGGCGTCTGGTACCACGTGGTCAAGCTGTGAACCTACGCTGCATCTTGAAGAATTCCCAGTATCCCTGGATGAGCTGGTATCAGCAGGATCTCCAAAAGCAACTACAGTGGCTGTTCACTCTGCGGAGTCCTGGGGACAAAGAGGTCAAATCTCTTCCCGGTGCTGATTACCTGGCCACACGGGTCACTGATACGGAGCTGAGGCTGCAAGTGGCCAACATGAGCCAGGGCAGAACCTTGTACTGCACCTGCAGTGCAG";
    private static final String mouseDeltaVSample = "CTTGGGCAGCTGGAGCAAACTGAATTATCGGTCACCAGAGAGACAGATGAGAGTGCGCAAATATCCTGTATAGTTTCTCTTCCATATTTCTCCAACACAGCTATACATTGGTACCGGCAAAAAGCAAAAAAGTTTGAGTATCTAATATATGTCTCAACAAACTACAATCAACGACCCTTAGGAGGGAAGAACAAAAAAATTGAAGCAAGTAAAGATTTTCAAACTTCTACCTCAACCTTGAAAATAAATTACTTGAAGAAAGAAGATGAAGCTACCTACTACTGTGCAGTCTGGATAAA";

    private static final String mouseAlphaVSample = "TGCATCACGCTGACCCAGAGCTCCACTGACCAGACAGTGGCAAGCGGCACTGAAGTAACACTGCTCTGCACGTACAATGCGGATTCTCCAAACCCAGATTTATTTTGGTATCGCAAAAGGCCAGACAGATCCTTCCAGTTCATCCTTTATAGGGACGACACTAGTTCCCATGATGCAGATTTTGTTCAAGGTCGATTTTCTGTGAAGCACAGCAAGGCCAACAGAACCTTCCATCTGGTGATCTCTCCAGTGAGCCTTGAAGACAGCGCTACTTATTACTGTGCCTCCGGGTAT";

    /**
     * Longer samples that, unlike the V-only ones, also carry J sequence;
     * findConstantRegionInterval puts them in front of constant-region sequences so MIXCR can
     * place the C region after them.
     */
    private static final String humanHeavySample = "GCATTCACCTTCACCGGCCTCTATATACACTGGCTGCGACAGGCCCCTGGACAAGGGCTTGAGTGGATGGGATGGATCAGCCCTAACAGGGGTGGCGCAAAGTATGCACAGAAGTTTCAGGGCTGGGTCACCATGGCCAGGGACACGTCCGTCAGCACAGCCTACATGACACTGAACAGACTAAAGTCTGACGACACGGCCGTGTATTATTGTGCGTCAAGTGGGTACGGTGATGTTTCCGATCCTTTTCATATCTGGGGCCAAGGGACAATGGTCACCGTGTCTTCA";
    private static final String humanKappaSample = "ACCAGCAGAAACCTGGCCAGGCTCCCAGGTTCATCATCTATAGTGCATCCAGCGGGGCCACTGGCATCCCAGCCAGGTTCAGTGGCAGTGGGGCTGGGACAGACTTCACTCTCACCATCAGCAGAGTGGAGCCTGAAGATTCTGCAGTGTATTACTGTCAGCAGTATGGAACCACACCGTACACCTTTGGCCAGGGGACCAAGCTGGAGATCAAAC";
    private static final String humanLambdaSample = "CTCCGCATATATACCAATAATCAGCGGCCCTCAGGGGTCCCTGACCGATTCTCTGGCTCCAAGTCTGGCACCTCAGCCTCCCTGGCCATCAGTGGCCTCCGGTCCGAGGATGAGGCTGATTATTATTGTGCGGCATGGGATGACAGCCTGAGTGGTTATGTCTTCGGAAGCGGGACCAAGGTCACCGTCCTAG";

    private static final String mouseHeavySample = "CAGGTGCAGCTGAAGGAGTCTGGACCTGAGTTGGTGAAGCCTGGGACTTCAGTGAAGATATCCTGCAAGCCTTCTGGATACACATTCACTGAATACACCATGCACTGGGTGAAGCAGAGCCATGGAAAGAGCCTTGAGTGGATTGGAGGTATTAATCCTAACAATGGTGGTACTAGCTACAACCAGAAGTTCAAGGGCAAGGCCACATTGACTGTAGACAAGTCCTCCAGCACAGCCTACATGGAGCTCCGCAGCCTGACATCTGAGGATTCTGCAGTCTATTACTGTGCAAGATCGGAGGGTCGATATTACTTTGCTATGAACTACTGGGGTCAAGGAACCTCAGTCACCGTCTCCTCA";


    /**
     * Gene-name prefix that gets special treatment for constant regions: it selects the light V
     * sample as padding, skips the one-base start extension, and allows an FR4-based fallback
     * interval.
     */
    private static final String lambdaJConstantName = "IGLJ-C";

    @Override
    public GeneiousActionOptions getActionOptions() {
        // Places the action under the Tools main menu, nested in the submenu defined by the
        // step-one operation.
        GeneiousActionOptions actionOptions = new GeneiousActionOptions("Biologics - Database Creator (Step 2)", "", StandardIcons.database.getIcons()).setMainMenuLocation(GeneiousActionOptions.MainMenu.Tools);
        return GeneiousActionOptions.createSubmenuActionOptions(NextgenBiologicsDatabaseCreatorStep1.devToolsOptions, actionOptions);
    }

    @Override
    public String getHelp() {
        return "";
    }


    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Enabled for any selection of one or more nucleotide sequence documents; there is no
        // upper bound.
        return new DocumentSelectionSignature[]{DocumentSelectionSignature.forNucleotideSequences(1, Integer.MAX_VALUE)};
    }



    @Override
    public Options getOptions(AnnotatedPluginDocument... documents) throws DocumentOperationException {
        // The options do not depend on the selected documents, so a fresh GermlineOptions is built
        // on every call.
        return getGeneralOptions();
    }

    public Options getGeneralOptions() throws DocumentOperationException {
        return new GermlineOptions();
    }

    /**
     * One choice in the species combo box, holding every per-species padding sample. Human fills
     * all slots. Mouse leaves the full lambda and kappa samples and the four TCR J/D-J suffixes
     * empty, so a lookup that lands on an empty slot makes getVSuffix, getGenePrefix or
     * findConstantRegionInterval throw instead of sending unpadded input.
     */
    static class Species extends Options.OptionValue {
        public static final Species human = new Species("Human", "human", "Homo_sapiens", "hsa",
                humanHeavyVSample, humanLightVSample, humanKappaVSample,
                humanHeavyDAndJSample, humanLambdaJSample, humanKappaJSample,
                NextgenBiologicsDatabaseCreatorStep2.alphaVSample, betaVSample, NextgenBiologicsDatabaseCreatorStep2.gammaVSample, deltaVSample,
                humanHeavySample, humanLambdaSample, humanKappaSample,
                NextgenBiologicsDatabaseCreatorStep2.alphaJSample, NextgenBiologicsDatabaseCreatorStep2.betaDAndJSample, NextgenBiologicsDatabaseCreatorStep2.gammaJSample, NextgenBiologicsDatabaseCreatorStep2.deltaDAndJSample);

        public static final Species mouse = new Species("Mouse", "mouse", "Mus", "mmu",
                mouseHeavyVSample, mouseLightVSample, mouseKappaVSample,
                mouseHeavyJSample, mouseKappaJSample, mouseKappaJSample,
                mouseBetaVSample, mouseGammaVSample, mouseDeltaVSample, mouseAlphaVSample,
                mouseHeavySample, "", "",
                "", "", "", "");

        private final String optionName;
        private final String latinName;
        private final String mixcrName;
        private final String heavyVAndDSample;
        private final String lightVSample;
        private final String kappaVSample;
        private final String heavyDAndJSample;
        private final String lightJSample;
        private final String kappaJSample;
        private final String alphaVSample;
        private final String alphaJSample;
        private final String betaVAndDSample;
        private final String betaDAndJSample;
        private final String gammaVSample;
        private final String gammaJSample;
        private final String deltaVAndDSample;
        private final String deltaDAndJSample;
        private String heavySample;
        private String lightSample;
        private String kappaSample;

        Species(String name, String optionName, String latinName, String mixcrName,
                String heavyVAndDSample, String lightVSample, String kappaVSample, String heavyDAndJSample, String lightJSample, String kappaJSample,
                String alphaVSample, String betaVAndDSample, String gammaVSample, String deltaVAndDSample,
                String humanHeavySample, String humanLambdaSample, String humanKappaSample,
                String alphaJSample, String betaDAndJSample, String gammaJSample, String deltaDAndJSample
             ) {
            // The third argument combines the short and latin names, e.g. "human (Homo_sapiens)"
            // for the human entry.
            super(optionName, name, optionName + " (" + latinName + ")");
            this.optionName = optionName;
            // Latin name goes into the IgBLAST germline database names, e.g.
            // "IG_DB/imgt.Homo_sapiens.V.f.orf.p".
            this.latinName = latinName;
            // Value written into the MIXCR annotator's "species" setting ("hsa" or "mmu").
            this.mixcrName = mixcrName;
            this.heavyVAndDSample = heavyVAndDSample;
            this.lightVSample = lightVSample;
            this.kappaVSample = kappaVSample;
            this.heavyDAndJSample = heavyDAndJSample;
            this.lightJSample = lightJSample;
            this.kappaJSample = kappaJSample;
            this.alphaVSample = alphaVSample;
            this.betaVAndDSample = betaVAndDSample;
            this.gammaVSample = gammaVSample;
            this.deltaVAndDSample = deltaVAndDSample;

            // Full rearranged samples used only as constant-region prefixes; empty strings for
            // mouse light chains make findConstantRegionInterval reject those genes.
            this.heavySample = humanHeavySample;
            this.lightSample = humanLambdaSample;
            this.kappaSample = humanKappaSample;
            this.alphaJSample = alphaJSample;
            this.betaDAndJSample = betaDAndJSample;
            this.gammaJSample = gammaJSample;
            this.deltaDAndJSample = deltaDAndJSample;
        }

        public String getShortName() {
            return optionName;
        }
    }


    /**
     * Option panel for the operation. Its dependency links enable or disable options depending on
     * the chosen mode, and the disabled values decide what performOperation reads when an option
     * is greyed out.
     */
    private static class GermlineOptions extends Options {
        private final ComboBoxOption<Species> speciesOption;
        private final BooleanOption keepAllSequencesOption;
        private final BooleanOption justAnnotateOption;
        private final BooleanOption tcrOption;
        private final BooleanOption keepContextOption;
        private final IntegerOption keepContextValueOption;
        private final BooleanOption createLRegionOption;
        private final StringOption justAnnotatePrefixOption;
        private final BooleanOption annotateWithMixcrOption;
        private final BooleanOption skipExtractionStepOption;
        private final FileSelectionOption mixcrPathOption;

        public  GermlineOptions() {
            // Defaults to human; only the human and mouse entries are offered.
            speciesOption = addComboBoxOption("species", "Species:", Arrays.asList(Species.human, Species.mouse), NextgenBiologicsDatabaseCreatorStep2.Species.human);
            annotateWithMixcrOption = addBooleanOption("annotatesUsingMixcrAndIGBlastForComparison", "Annotate using MIXCR and IG-BLAST for comparison purposes", true);

            // Just-annotate mode, its TCR flag and the annotation-type prefix share one horizontal
            // row.
            beginAlignHorizontally();
            justAnnotateOption = addBooleanOption("justAnnotate", "Just annotate without special germline handling", false);
            tcrOption = addBooleanOption("TCR", "TCR", false);
            justAnnotatePrefixOption = addStringOption("justAnnotatePrefix", "Result Annotation Type Prefix:", "IGBLAST-");
            endAlignHorizontally();

            skipExtractionStepOption = addBooleanOption("skipExtractionStep", "Skip Extraction Step", false);
            skipExtractionStepOption.setDescription("For germline fragment sequences which don't have a CDS annotaion, use them as is, but still extend the region with an appropriate fragment from other genes. e.g. ligated a V gene fragment before this sequence if it's a J Gene");
            keepAllSequencesOption = addBooleanOption("keepAllSequences", "Keep All Germline Sequences", false);
            createLRegionOption = addBooleanOption("createLRegion", "Create L-Region annotation", true);
            keepContextOption = addBooleanOption("keepContext", "Keep Context:", false);
            // Number of flanking bases, 0 to 99999 with 200 as default; it only matters while the
            // keep-context box is ticked.
            keepContextValueOption = addIntegerOption("keepContextValue", "", 200, 0, 99999);
            mixcrPathOption = addFileSelectionOption("path", "Mixcr Path:", "C:\\downloads\\mixcr-2.1.9");

            // The count field is enabled only while keep-context is ticked.
            keepContextOption.addDependent(keepContextValueOption, true, true);

            // TCR flag and result prefix are only meaningful in just-annotate mode, so they are
            // enabled only while it is ticked.
            justAnnotateOption.addDependent(tcrOption, true);
            justAnnotateOption.addDependent(justAnnotatePrefixOption, true);

            // these options do not apply if just annotating
            justAnnotateOption.addDependent(keepAllSequencesOption, false);

            // only use this option during real database creation
            annotateWithMixcrOption.addDependent(createLRegionOption, false);
            annotateWithMixcrOption.addDependent(keepContextOption, false);
            annotateWithMixcrOption.addDependent(keepContextValueOption, false);
            annotateWithMixcrOption.addDependent(mixcrPathOption, true);
            annotateWithMixcrOption.addDependent(keepAllSequencesOption, false);

            // A disabled option reports the value set here. With MIXCR annotation ticked, for
            // example, keepAllSequences reads true and createLRegion reads false, which steers
            // performOperation's branches.
            justAnnotateOption.setDisabledValue(false);
            justAnnotatePrefixOption.setDisabledValue("");
            createLRegionOption.setDisabledValue(false);
            keepContextOption.setDisabledValue(true);
            keepAllSequencesOption.setDisabledValue(true);
        }

        /**
         * Flanking length handed to extractRegion. Unticked gives 0 and no context; ticked with
         * the default gives 200 bases on each side of the CDS.
         */
        public int getContextLength() {
            return keepContextOption.getValue() ? keepContextValueOption.getValue() : 0;
        }
    }

    /**
     * Walks the input sequences once. Each one is either annotated and added, kept unchanged, or
     * skipped, or (in MIXCR mode) set aside as a trimmed constant region. Afterwards it appends
     * the deduplicated constant regions and emits a single sequence list document. A cancel
     * request or a web-service IOException aborts the whole run.
     */
    @Override
    public void performOperation(AnnotatedPluginDocument[] annotatedDocuments, ProgressListener rootProgressListener, Options options, SequenceSelection selection, OperationCallback callback) throws DocumentOperationException {
        GermlineOptions germlineOptions = (GermlineOptions) options;
        Species species = germlineOptions.speciesOption.getValue();
        boolean annotateWithMixcr = germlineOptions.annotateWithMixcrOption.getValue();
        boolean keepAllSequences = germlineOptions.keepAllSequencesOption.getValue();
        boolean skipExtraction = germlineOptions.skipExtractionStepOption.getValue();
        boolean justAnnotate = germlineOptions.justAnnotateOption.getValue();
        boolean tcr = germlineOptions.tcrOption.getValue();
        boolean createLRegion = germlineOptions.createLRegionOption.getValue();
        String justAnnotatePrefix = germlineOptions.justAnnotatePrefixOption.getValue();
        String mixcrPath = germlineOptions.mixcrPathOption.getValue();

        // Sequences are fetched lazily, so documents are loaded only as the loop reaches them.
        Collection<SequenceDocument> rawDocs = SequenceUtilities.getSequencesWithoutImmediateLoading(annotatedDocuments, SequenceDocument.Alphabet.NUCLEOTIDE);
        // One progress subtask per input sequence, started at the top of each iteration.
        CompositeProgressListener progressListener = new CompositeProgressListener(rootProgressListener, rawDocs.size());

        // Results accumulate in an on-disk list builder rather than in memory.
        SequenceListOnDisk.Builder sequenceList = new SequenceListOnDisk.Builder(false, SequenceDocument.Alphabet.NUCLEOTIDE, false);
        // Trimmed constant regions are held back here so removeRedundantSequences can compare all
        // of them before they are added.
        List<SequenceDocument> mixcrSequences = new ArrayList<>();
        try {
            for (SequenceDocument rawDoc : rawDocs) {
                GeneralUtilities.println("Process " + rawDoc.getName());
                progressListener.beginSubtask(rawDoc.getName());
                // Checked once per sequence, so cancelling stops before the next web-service call,
                // not in the middle of one.
                if(progressListener.isCanceled()) {
                    throw new DocumentOperationException.Canceled();
                }
                // Skip-extraction uses the raw input. Otherwise the CDS (plus context) is
                // extracted only when neither MIXCR nor just-annotate is on; in those modes this
                // starts as null. extractRegion also yields null when no CDS is found or
                // extraction fails.
                SequenceDocument codingSequence = skipExtraction ? rawDoc :  (!annotateWithMixcr && !justAnnotate ? extractRegion(rawDoc, "CDS", null, germlineOptions.getContextLength()) : null);
                // Falls back to the whole input. In MIXCR mode keepAllSequences is disabled and
                // reads true, so there every raw input reaches the annotation path.
                if(codingSequence == null && !justAnnotate && keepAllSequences) {
                    codingSequence = rawDoc;
                }
                if(codingSequence != null) {
                    // constant regions are trimmed with MIXCR and added after removing redundant sequences
                    if (annotateWithMixcr && isConstantRegion(codingSequence)) {
                        codingSequence = trimConstantRegion(codingSequence, species, mixcrPath);
                        if (codingSequence != null) {
                            mixcrSequences.add(codingSequence);
                        }
                        // Constant regions never reach the IgBLAST annotation below; they are
                        // added after deduplication.
                        continue;
                    }
                    // Wrapped so findAnnotation can search track annotations as well as sequence
                    // annotations.
                    AnnotatedPluginDocument apd = DocumentUtilities.createAnnotatedPluginDocument(rawDoc);
                    String geneName = getGeneRegionName(rawDoc);
                    // D genes are skipped because their fourth character is 'D', e.g. "IGHD1-1" or
                    // "TRBD1". Inputs with no gene name are skipped too. Either kind is kept
                    // unchanged only when keeping all sequences.
                    if(geneName == null || (geneName.length() >= 4 && geneName.charAt(3) == 'D')) {
                        if(keepAllSequences) {
                            sequenceList.addSequence(rawDoc, ProgressListener.EMPTY);
                        }
                        continue;
                    }
                    SequenceAnnotation geneAnnotation = findAnnotation(apd, "gene", null);
                    // Genes whose note marks them as pseudogene or non-functional are excluded
                    // from annotation in the same way.
                    if(geneAnnotation != null && geneAnnotation.getQualifierValue("note").matches(".*(pseudogene|non-functional).*")) {
                        if(keepAllSequences) {
                            sequenceList.addSequence(rawDoc, ProgressListener.EMPTY);
                        }
                        continue;
                    }

                    String geneFullName = geneName;

                    // A J gene gets a V sample in front and a V gene gets a J sample behind; other
                    // names get empty strings. E.g. "IGHJ4" yields the species' heavy V sample as
                    // prefix and "" as suffix.
                    String prefix = getGenePrefix(geneFullName, species);
                    String suffix = getVSuffix(geneFullName, species);

                    // TCR handling here comes from the gene name, not from the TCR option, which
                    // only applies in just-annotate mode.
                    boolean tcr2 = geneFullName.startsWith("TR");
                    // Set by the IgBLAST parsing when the hit lies on the minus strand. The
                    // returned annotations then refer to the reverse complement, so the sequence
                    // is flipped to match them.
                    AtomicBoolean isReversed = new AtomicBoolean();
                    List<SequenceAnnotation> annotations = annotateSequence(false, prefix, suffix, codingSequence.getCharSequence(), tcr2, species, annotateWithMixcr, createLRegion, isReversed, mixcrPath);
                    if(isReversed.get()) {
                        codingSequence = SequenceExtractionUtilities.reverseComplement(codingSequence);
                    }
                    // A fresh sequence receives the new annotations first, then the input's own
                    // annotations.
                    DefaultNucleotideSequence resultSequence = new DefaultNucleotideSequence(codingSequence.getName(), codingSequence.getCharSequence());
                    for (SequenceAnnotation sequenceAnnotation : annotations) {
                        resultSequence.addSequenceAnnotation(sequenceAnnotation);
                    }

                    // Each original annotation has adjacent, same-direction pieces collapsed into
                    // one interval before it is copied over.
                    for (SequenceAnnotation sa : codingSequence.getSequenceAnnotations()) {
                        mergeIntervals(sa);
                        resultSequence.addSequenceAnnotation(sa);
                    }
                    sequenceList.addSequence(resultSequence, ProgressListener.EMPTY);
                }
                else if(justAnnotate) {
                    AtomicBoolean isReversed = new AtomicBoolean();
                    List<SequenceAnnotation> annotations = annotateSequence(true, "", "", rawDoc.getCharSequence(), tcr, species, annotateWithMixcr, createLRegion, isReversed, mixcrPath);
                    if(isReversed.get()) {
                        rawDoc = SequenceExtractionUtilities.reverseComplement(rawDoc);
                    }
                    DefaultNucleotideSequence resultSequence = new DefaultNucleotideSequence(rawDoc.getName(), rawDoc.getCharSequence());
                    // Existing annotations are kept, and the new ones are added beside them under
                    // a distinguishing type prefix.
                    for (SequenceAnnotation sequenceAnnotation : rawDoc.getSequenceAnnotations()) {
                        resultSequence.addSequenceAnnotation(sequenceAnnotation);
                    }
                    for (SequenceAnnotation sequenceAnnotation : annotations) {
                        // The copy is renamed, not the annotation returned by annotateSequence.
                        SequenceAnnotation newSa = new SequenceAnnotation(sequenceAnnotation);
                        // E.g. with the default prefix, type "CDR" becomes "IGBLAST-CDR". In MIXCR
                        // mode IgBLAST types were already prefixed once, so they receive the
                        // prefix twice.
                        newSa.setType(justAnnotatePrefix + newSa.getType());
                        resultSequence.addSequenceAnnotation(newSa);
                    }
                    sequenceList.addSequence(resultSequence, ProgressListener.EMPTY);
                }
                else {
                    // Not extracted and not in just-annotate mode: the input is kept verbatim only
                    // when keeping all sequences.
                    if(keepAllSequences) {
                        sequenceList.addSequence(rawDoc, ProgressListener.EMPTY);
                    }
                }
            }
        } catch (IOException e) {
            throw new DocumentOperationException(e);
        }

        // Constant regions go last, after exact duplicates and sequences contained in longer ones
        // have been removed.
        for (SequenceDocument sequence : removeRedundantSequences(mixcrSequences)) {
            sequenceList.addSequence(sequence, ProgressListener.EMPTY);
        }

        DefaultSequenceListDocument sequenceListDoc = sequenceList.toSequenceListDocument(ProgressListener.EMPTY);
        // A single input names the result after itself; with several inputs the list keeps its
        // default name.
        if(annotatedDocuments.length == 1) {
            sequenceListDoc.setName(annotatedDocuments[0].getName() + " Annotated");
        }
        callback.addDocument(sequenceListDoc, false, ProgressListener.EMPTY);
    }


    /**
     * Two passes. The first keeps the first of each exact sequence string. The second drops any
     * survivor whose string lies inside another survivor. E.g. ACGT, ACGT, CGT, TTT gives ACGT,
     * CGT, TTT and then ACGT, TTT. The first pass is needed: two identical copies would otherwise
     * each contain the other and both be dropped. Cost is quadratic in the list size.
     */
    private static List<SequenceDocument> removeRedundantSequences(List<SequenceDocument> sequences) {
        Set<String> sequenceSet = new HashSet<String>();
        List<SequenceDocument> dedupedForwardSequences = new ArrayList<SequenceDocument>();
        for (SequenceDocument sequence : sequences) {
            if(sequenceSet.add(sequence.getSequenceString())) {
                dedupedForwardSequences.add(sequence);
            }
        }
        List<SequenceDocument> dedupedSequences = new ArrayList<SequenceDocument>();
        for (SequenceDocument sequence : dedupedForwardSequences) {
            boolean isContained = false;
            for (SequenceDocument sequence2 : dedupedForwardSequences) {
                if(sequence != sequence2 && sequence2.getSequenceString().contains(sequence.getSequenceString())) {
                    isContained = true;
                }
            }
            if(!isContained) {
                dedupedSequences.add(sequence);
            }
        }
        return dedupedSequences;
    }

    /**
     * Returns the upstream padding for J-gene names by their four-letter start, or "" for any
     * other name. An empty sample for the matched species is an error rather than silent unpadded
     * input.
     */
    static String getGenePrefix(String regionName, Species species) throws DocumentOperationException {
        String result = "";
        String geneSample;
        if (regionName.startsWith("IGLJ")) {
            geneSample = species.lightVSample;
        } else if (regionName.startsWith("IGKJ")) {
            geneSample = species.kappaVSample;
        } else if (regionName.startsWith("IGHJ")) {
            geneSample = species.heavyVAndDSample;
        } else if (regionName.startsWith("TRAJ")) {
            geneSample = species.alphaVSample;
        } else if (regionName.startsWith("TRBJ")) {
            geneSample = species.betaVAndDSample;
        } else if (regionName.startsWith("TRGJ")) {
            geneSample = species.gammaVSample;
        } else if (regionName.startsWith("TRDJ")) {
            geneSample = species.deltaVAndDSample;
        } else {
            return result;
        }
        if(geneSample.isEmpty()) {
            throw new DocumentOperationException("no prefix set for " + regionName + " species " + species.getName());
        }
        return geneSample;
    }

    /**
     * Mirror of getGenePrefix for V-gene names, returning the downstream J (or D+J) padding. E.g.
     * a mouse "TRAV1" hits an empty alpha J slot and throws.
     */
    static String getVSuffix(String regionName, Species species) throws DocumentOperationException {
        String result = "";
        String geneSample;
        if (regionName.startsWith("IGLV")) {
            geneSample = species.lightJSample;
        } else if (regionName.startsWith("IGKV")) {
            geneSample = species.kappaJSample;
        } else if (regionName.startsWith("IGHV")) {
            geneSample = species.heavyDAndJSample;
        } else if (regionName.startsWith("TRAV")) {
            geneSample = species.alphaJSample;
        } else if (regionName.startsWith("TRBV")) {
            geneSample = species.betaDAndJSample;
        } else if (regionName.startsWith("TRGV")) {
            geneSample = species.gammaJSample;
        } else if (regionName.startsWith("TRDV")) {
            geneSample = species.deltaDAndJSample;
        } else {
            return result;
        }
        if(geneSample.isEmpty()) {
            throw new DocumentOperationException("no v suffix set for " + regionName + " species " + species.getName());
        }
        return geneSample;
    }

    /**
     * Prefers a GeneRegion qualifier from any annotation and only then a gene qualifier. The
     * qualifier name is matched case-insensitively, the value is returned upper-cased, and null
     * means neither was found.
     */
    static String getGeneRegionName(SequenceDocument doc) {
        for (SequenceAnnotation intronAnnotation : doc.getSequenceAnnotations()) {
            for (SequenceAnnotationQualifier qualifier : intronAnnotation.getQualifiers()) {
                if(qualifier.getName().equalsIgnoreCase("GeneRegion")) {
                    return qualifier.getValue().toUpperCase();
                }
            }
        }
        for (SequenceAnnotation intronAnnotation : doc.getSequenceAnnotations()) {
            for (SequenceAnnotationQualifier qualifier : intronAnnotation.getQualifiers()) {
                if(qualifier.getName().equalsIgnoreCase("gene")) {
                    return qualifier.getValue().toUpperCase();
                }
            }
        }
        return null;
    }


    /**
     * Runs IgBLAST once. If the hit is on the minus strand, it reverse-complements the query and
     * runs again, failing if the second run is still reversed. isReversed stays set so the caller
     * flips its own sequence to match the coordinates. MIXCR, when on, runs on that same possibly
     * flipped sequence.
     */
    private List<SequenceAnnotation> annotateSequence(boolean justAnnotate, String prefix, String suffix, CharSequence codingSequence, boolean tcr, Species species, boolean annotateWithMixcr, boolean createLRegion, AtomicBoolean isReversed, String mixcrPath) throws IOException, DocumentOperationException {
        List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>();

        List<SequenceAnnotation> igBlastAnnotations = runIgBlastForSpecies(justAnnotate, prefix, suffix, codingSequence, tcr, species, createLRegion, isReversed);

        if(isReversed.get()) {
            codingSequence = SequenceUtilities.reverseComplement(codingSequence);
            AtomicBoolean isReversed2 = new AtomicBoolean(false);
            igBlastAnnotations = runIgBlastForSpecies(justAnnotate, prefix, suffix, codingSequence, tcr, species, createLRegion, isReversed2);
            if(isReversed2.get()) {
                throw new DocumentOperationException("Still reverse stand on second attempt for " + codingSequence);
            }
        }

        // In comparison mode IgBLAST types are prefixed so they can sit beside MIXCR's annotations
        // of the same region.
        if(annotateWithMixcr) {
            for (SequenceAnnotation annotation : igBlastAnnotations) {
                annotation.setType("IGBLAST-" + annotation.getType());
            }
        }

        annotations.addAll(igBlastAnnotations);

        if(annotateWithMixcr) {
            List<SequenceAnnotation> mixcrAnnotations = annotateWithMixcr(prefix, suffix, codingSequence, species, mixcrPath);
            annotations.addAll(mixcrAnnotations);
        }
        return annotations;
    }

    /**
     * Pads the sequence, runs the MIXCR annotator plugin on it, then cuts the padding away. The
     * lookup returning null aborts. A false return from setStringValue means the generator has no
     * such setting, which is raised as an illegal state.
     */
    private List<SequenceAnnotation> annotateWithMixcr(String prefix, String suffix, CharSequence codingSequence, Species species, String mixcrPath) throws DocumentOperationException {
        SequenceAnnotationGenerator sequenceAnnotationGenerator = PluginUtilities.getSequenceAnnotationGenerator("com.nordedex.plugins.nextgenBiologics.MixcrAnnotator");
        if(sequenceAnnotationGenerator == null) {
            throw new DocumentOperationException("Can't find mixcr");
        }

        String sequenceString = prefix + codingSequence.toString() + suffix;
        // Throwaway document names; only the sequence string matters to the annotator.
        AnnotatedPluginDocument mixcrDocument = DocumentUtilities.createAnnotatedPluginDocument(new DefaultNucleotideSequence("a", sequenceString));
        Options generatorOptions = sequenceAnnotationGenerator.getOptions(null, mixcrDocument);

        if(!generatorOptions.setStringValue("species", species.mixcrName)) {
            throw new IllegalStateException("Can't find species setting");
        }
        if(!generatorOptions.setStringValue("path", mixcrPath)) {
            throw new IllegalStateException("Can't find mixcrPath setting");

        }
        // One document goes in, so only the first annotation list is used.
        List<List<SequenceAnnotation>> annotations = sequenceAnnotationGenerator.generateAnnotations((NucleotideGraphSequenceDocument)null, ProgressListener.EMPTY, generatorOptions, mixcrDocument);
        DefaultNucleotideSequence mixcrSequence = new DefaultNucleotideSequence("b", sequenceString);
        mixcrSequence.setAnnotations(annotations.get(0));
        // The 1-based inclusive range covering the original sequence. E.g. prefix 300 and sequence
        // 150 long gives 301..450. Annotations crossing the edges are truncated, and coordinates
        // shift so 301 becomes 1.
        SequenceExtractionUtilities.ExtractionOptions extractionOptions = new SequenceExtractionUtilities.ExtractionOptions(prefix.length() + 1, prefix.length() + codingSequence.length());
        extractionOptions.setTruncateAnnotationsIfNecessary(true);
        extractionOptions.setCreateExtractionAnnotations(false);
        SequenceDocument sequenceDocument = SequenceExtractionUtilities.extract(mixcrSequence, extractionOptions);
        return sequenceDocument.getSequenceAnnotations();
    }


    /**
     * "FR1-IMGT" becomes "FR1". The index must be above zero, so a name that starts with "-IMGT"
     * is left unchanged.
     */
    public static String stripImgtSuffix(String regionName) {
        if (regionName.indexOf("-IMGT") > 0) {
            regionName = regionName.substring(0, regionName.indexOf("-IMGT"));
        }
        return regionName;
    }

    /**
     * Maps IgBLAST region names to annotation types; unlisted names fall through in
     * getAnnotationType.
     */
    private static final Map<String, String> regionTypeMap = new HashMap<String, String>();

    static {
        regionTypeMap.put("L-V-D-J-C-REGION", "CDS");
        regionTypeMap.put("L-V-J-C-REGION", "CDS");

        regionTypeMap.put("CDR1", "CDR");
        regionTypeMap.put("CDR2", "CDR");
        regionTypeMap.put("CDR3", "CDR");

        regionTypeMap.put("FR1", "FR");
        regionTypeMap.put("FR2", "FR");
        regionTypeMap.put("FR3", "FR");
        regionTypeMap.put("FR4", "FR");

        regionTypeMap.put("L-REGION", "gene");
        regionTypeMap.put("V-REGION", "gene");
        regionTypeMap.put("D-REGION", "gene");
        regionTypeMap.put("J-REGION", "gene");
        regionTypeMap.put("C-REGION", "gene");
    }

    /**
     * Mapped names use the table ("CDR2" gives "CDR", "V-REGION" gives "gene"); other names ending
     * "-REGION" become "region" and everything else "misc_feature".
     */
    public static String getAnnotationType(String string) {
        String type;
        if (regionTypeMap.containsKey(string)) {
            type = regionTypeMap.get(string);
        } else if (string.endsWith("-REGION")) {
            type = "region";
        } else {
            type = "misc_feature";
        }
        return type;
    }


    /**
     * Form-encodes each key and value as UTF-8 and joins the pairs with "&", in the map's
     * iteration order; the trailing "&" is dropped. E.g. {a="1 2", b="x"} gives "a=1+2&b=x", and
     * an empty map gives "".
     */
    public static String buildQueryString(Map<String, String> params) throws UnsupportedEncodingException {

        StringBuilder encodedParams = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            encodedParams.append(URLEncoder.encode(param.getKey(), "UTF-8"));
            encodedParams.append("=");
            encodedParams.append(URLEncoder.encode(param.getValue(), "UTF-8"));
            encodedParams.append("&");
        }
        String paramString = encodedParams.toString();
        return paramString.length() > 0 ? paramString.substring(0, paramString.length() - 1) : paramString;
    }


    /**
     * Sends the encoded parameters as the request body and returns the response stream, which the
     * caller must close. A 30-second connect and read timeout keeps a stalled service from hanging
     * the operation. getInputStream throws on an error status, which postWithRetry catches.
     */
    private static InputStream sendRequest(URL target, String method, Map<String, String> params) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) target.openConnection();

        connection.setRequestMethod(method);

        connection.setConnectTimeout(30000);//30 sec
        connection.setReadTimeout(30000);

        connection.setDoOutput(true);
        DataOutputStream output = new DataOutputStream(connection.getOutputStream());

        String encodedParams = buildQueryString(params);
        output.writeBytes(encodedParams);
        output.flush();
        output.close();
        InputStream inputStream = connection.getInputStream();
        return inputStream;
    }


    /**
     * Tabular output (fullOutput false), with the species' short and latin names.
     */
    public static List<SequenceAnnotation> runIgBlastForSpecies(boolean justAnnotate, String prefix, String suffix, CharSequence codingSequence, boolean tcr, Species species, boolean createLRegion, AtomicBoolean isReversed) throws IOException, DocumentOperationException {
        return runIgBlast(justAnnotate, prefix, suffix, codingSequence, tcr, species.optionName, species.latinName, createLRegion, isReversed, false);
    }

    /**
     * Posts the padded query to the IgBLAST web service and parses the reply line by line. The hit
     * table gives V/D/J gene annotations, and the alignment summary gives FR, CDR and L-region
     * annotations, with CDR3/FR4 rebuilt from the sub-region table for padded J genes. Everything
     * is then cut back to the unpadded range.
     */
    public static List<SequenceAnnotation> runIgBlast(boolean justAnnotate, String prefix, String suffix, CharSequence sequence, boolean tcr, String species, String latinName, boolean createLRegion, AtomicBoolean isReverse, boolean fullOutput) throws IOException, DocumentOperationException {
        // Insertion order is kept so the request body lists parameters in the order written here.
        Map<String, String> params = new LinkedHashMap<String, String>();
        String sequenceString = prefix + sequence.toString() + suffix;
        params.put("queryseq", sequenceString);
        params.put("queryfile", "");

        params.put("organism", species);
        // TCR searches use the "TR." databases, e.g. human V becomes
        // "IG_DB/imgt.TR.Homo_sapiens.V.f.orf.p"; the non-TCR J database has no ".p" ending.
        params.put("germline_db_V", tcr ? "IG_DB/imgt.TR." + latinName + ".V.f.orf.p" : "IG_DB/imgt." + latinName + ".V.f.orf.p");
        params.put("germline_db_D", tcr ? "IG_DB/imgt.TR." + latinName + ".D.f.orf" : "IG_DB/imgt." + latinName + ".D.f.orf");
        params.put("custom_db_D", "");
        params.put("germline_db_J", tcr ? "IG_DB/imgt.TR." + latinName + ".J.f.orf.p" : "IG_DB/imgt." + latinName + ".J.f.orf");
        params.put("program", "blastn");

        params.put("D_penalty", "-2");

        params.put("min_V_length", "9");
        params.put("min_J_length", "0");

        params.put("J_penalty", "-1");
        params.put("V_penalty", "-1");

        params.put("extend_align5end", "true");
        params.put("extend_align3end", "true");

        params.put("num_alignments_V", "3");
        params.put("num_alignments_D", "3");
        params.put("num_alignments_J", "3");

        params.put("translation", "true");

        params.put("domain", "imgt"); // kabat or imgt
        params.put("num_clonotype", "100");
        // Format 19 yields one header row and one data row per query, read by the fullOutput
        // branch below; format 7 yields the commented section tables parsed in the loop.
        params.put("outfmt", fullOutput ? "19" : "7");
        params.put("additional_db", "");
        params.put("addl_organism", "");
        params.put("v_focus", "true");
        params.put("num_alignments_additional", "10");
        params.put("evalue", "1");
        params.put("LINK_LOC", "");
        params.put("SEARCH_TYPE", tcr ? "TCR" :"IG");
        if(tcr) {
            params.put("seqtype", "TCR");
        }


        params.put("igsource", "new");
        params.put("analyze", "on");
        params.put("CMD", "request");

        URL target = new URL("https://www.ncbi.nlm.nih.gov/igblast/igblast.cgi");
        // Retried on IOException; the reader is closed after parsing.
        BufferedReader input = postWithRetry(target, params);
        String line;

        boolean inSummary = false;
        boolean inHitTable = false;
        boolean inSubRegionTable = false;
        // Filled from the sub-region table; -1 means no CDR3 row has been seen yet.
        int cdr3Length = -1;
        boolean foundCdr3Region = false;
        String cdr3Sequence = null;
        int fr3End = -1;


        List<SequenceAnnotation> result = new ArrayList<SequenceAnnotation>();

        SequenceAnnotation vAnnotation = null;
        SequenceAnnotation dAnnotation = null;
        SequenceAnnotation jAnnotation = null;



        String headerLine = null;
        String dataLine = null;
        // The section-header checks come after the data handling, so a header line switches state
        // without being parsed as data. The sub-region table is turned off when the alignment
        // summary starts, so the CDR3 length must come before it.
        while ((line = input.readLine()) != null) {
            if(line.startsWith("sequence_id")) {
                headerLine = line;
            }
            if(line.startsWith("Query_1")) {
                dataLine = line;
            }
            // A reversed query id or a "minus strand" line marks the result as
            // reverse-complemented for the caller.
            if(line.startsWith("lcl|Query_1_reversed")) {
                isReverse.set(true);
                dataLine = line;
            }
            if(line.contains("minus strand")) {
                isReverse.set(true);
            }
            if(inSubRegionTable) {
                // Second column of the CDR3 row is its nucleotide string; its length sizes CDR3
                // later.
                String[] line2 = line.split("\\t");
                if(line2[0].equals("CDR3")) {
                    cdr3Length = line2[1].length();
                    cdr3Sequence = line2[1];
                }
            }
            if(inHitTable) {
                String[] line2 = line.split("\\t");
                // Rows with fewer than five columns, or for other query ids, are skipped.
                if(line2.length < 5 || (!line2[1].equals("Query_1") && !line2[1].equals("lcl|Query_1_reversed"))) {
                    // skip header or irrelevant rows
                }
                else {
                    String region = line2[0];
                    String geneName = line2[2];
                    String quality = line2[3] + " - " + line2[4];
                    // Ninth and tenth columns are taken as query start and end.
                    int start = Integer.parseInt(line2[8]);
                    int end = Integer.parseInt(line2[9]);
                    String annotationName = geneName;
                    // Allele suffix is dropped from the name, e.g. "IGHV1-2*02" becomes "IGHV1-2";
                    // the full name stays in the gene qualifier.
                    if(annotationName.indexOf("*") > 0) {
                        annotationName = annotationName.substring(0, annotationName.indexOf("*"));
                    }
                    SequenceAnnotation geneFamilyAnnotation = new SequenceAnnotation(annotationName, "Gene", new SequenceAnnotationInterval[]{new SequenceAnnotationInterval(start, end)});
                    geneFamilyAnnotation.setQualifier("score", quality);
                    geneFamilyAnnotation.setQualifier("gene", geneName);
                    geneFamilyAnnotation.setQualifier("Region", region + "-Region");

                    SequenceAnnotation annotation = null;
                    // Only the first row of each segment type becomes an annotation; later rows of
                    // that type are candidates for name merging.
                    if(region.equals("V")) {
                        if(vAnnotation == null) {
                            vAnnotation = geneFamilyAnnotation;
                        }
                        else {
                            annotation = vAnnotation;
                        }
                    }
                    if(region.equals("D")) {
                        if(dAnnotation == null) {
                            dAnnotation = geneFamilyAnnotation;
                        }
                        else {
                            annotation = dAnnotation;
                        }
                    }
                    if(region.equals("J")) {
                        if(jAnnotation == null) {
                            jAnnotation = geneFamilyAnnotation;
                        }
                        else {
                            annotation = jAnnotation;
                        }
                    }
                    if(annotation != null) {
                        // A later hit whose fourth and fifth columns equal the kept hit's has its
                        // name appended, e.g. "IGHV1-2;IGHV1-3", unless that name is already in
                        // the list.
                        if(annotation.getQualifierValue("score").equals(geneFamilyAnnotation.getQualifierValue("score"))
                                && !Arrays.asList(annotation.getName().split(";")).contains(geneFamilyAnnotation.getName())) {
                            annotation.setName(annotation.getName() + ";" + geneFamilyAnnotation.getName());
                        }
                    }
                }

            }
            if(inSummary) {
                String[] line2 = line.split("\\t");
                // The "Total" row ends the summary table.
                if(line2[0].startsWith("Total")) {
                    inSummary = false;
                }
                else {
                    String name = stripImgtSuffix(line2[0]);
                    int start = Integer.parseInt(line2[1]);
                    int end = Integer.parseInt(line2[2]);
                    boolean truncatedAtMinimumIndex = false;
                    boolean truncatedAtMaximumIndex = false;
                    if (name.equals("FR3")) {
                        // FR3 end is only used to decide whether the just-annotate CDR3 fallback
                        // below applies.
                        fr3End = end;
                    }
                    if (name.equals("CDR3")) {
                        foundCdr3Region = true;
                        // For padded J genes and just-annotate runs, CDR3 is sized from the
                        // sub-region length, not the summary end. Example: start 310, length 30
                        // gives end 339, FR4 from 340, and a 400-base query trims FR4's end to 399
                        // so it spans 60 bases, a whole number of codons.
                        if (justAnnotate || !prefix.isEmpty()) {
                            if(cdr3Length == -1) {
                                // Without a sub-region CDR3 length the row is skipped and no CDR3
                                // or FR4 is made.
                                System.err.println("J region with prefix didn't match a CDR3 sub region!");
                                continue;
                            }
                            end = start + cdr3Length - 1;
                            if(end > sequenceString.length()) {
                                end = sequenceString.length();
                            }
                            // For a padded J gene the CDR3 runs from the very start and is marked
                            // truncated there; extraction later cuts it to the J fragment's own
                            // start.
                            if(!justAnnotate) {
                                start = 1;
                                truncatedAtMinimumIndex = true;
                            }
                            // we adjust the fr4 to be between end of cdr3 and the last whole number of codons
                            int fr4Start = end + 1;
                            int fr4End = sequenceString.length();
                            while (fr4End > fr4Start && (fr4End - fr4Start + 1) % 3 != 0) {
                                fr4End --;
                            }

                            boolean truncatedFR4 = false;
                            // Just-annotate keeps FR4 to at most nine bases, fr4Start to
                            // fr4Start+8, and marks it truncated at the end.
                            if(justAnnotate) {
                                truncatedFR4 = true;
                                if(fr4End - fr4Start > 8) {
                                    fr4End = fr4Start + 8;
                                }
                            }
                            // FR4 is added here only when nothing is padded after the sequence.
                            if(suffix.length() == 0) {
                                result.add(new SequenceAnnotation("FR4", "FR", new SequenceAnnotationInterval[]{new SequenceAnnotationInterval(fr4Start, fr4End, SequenceAnnotationInterval.Direction.leftToRight, false, truncatedFR4)}));
                            }
                        }
                        else {
                            // For other sequences, such as a V gene with a J suffix, CDR3 is
                            // stretched to the query end and marked truncated there; extraction
                            // trims off the suffix part.
                            end = sequenceString.length();
                            truncatedAtMaximumIndex = true;
                        }
                    }

                    if(end < 0) {
                        // skip stuff before the actual seq we threw in
                        continue;
                    }

                    // Bases before FR1 become an L-REGION annotation when requested, e.g. FR1
                    // starting at 58 gives an L-region over 1..57.
                    if(name.equals("FR1") && start > 1 && createLRegion) {
                        result.add(new SequenceAnnotation("L-REGION", "Gene", new SequenceAnnotationInterval[]{new SequenceAnnotationInterval(1, start - 1)}));
                    }

                    // Rows whose end falls before their start, possibly after the CDR3 adjustment,
                    // are dropped.
                    if(end < start) {
                        continue;
                    }

                    result.add(new SequenceAnnotation(name, getAnnotationType(name), new SequenceAnnotationInterval[]{new SequenceAnnotationInterval(start, end, SequenceAnnotationInterval.Direction.leftToRight, truncatedAtMinimumIndex, truncatedAtMaximumIndex)}));
                }

            }
            if(line.startsWith("# Alignment summary ")) {
                inSummary = true;
                inSubRegionTable = false;
            }
            if(line.startsWith("# Sub-region sequence details")) {
                inSubRegionTable = true;
            }
            if(line.startsWith("# Hit table")) {
                inHitTable = true;
            }
        }
        if(fullOutput) {
            // Format 19 needs both the column header row and the query's row; the fields are
            // paired by position up to the shorter of the two.
            if(headerLine == null) {
                throw new DocumentOperationException("No header line in output");
            }
            if(dataLine == null) {
                throw new DocumentOperationException("No data line in output");
            }
            String[] headers = headerLine.split("\\t");
            String[] values = dataLine.split("\\t");
            Map<String, String> valueMap = new LinkedHashMap();
            for(int i = 0; i < Math.min(headers.length, values.length); i++) {

                String header = headers[i];
                valueMap.put(header, values[i]);
            }

            int seqLength = sequenceString.length();
            addRegionAnnotation(result, valueMap, "fwr1", "FR1", "FR", seqLength, null);
            addRegionAnnotation(result, valueMap, "fwr2", "FR2", "FR", seqLength, null);
            addRegionAnnotation(result, valueMap, "fwr3", "FR3", "FR", seqLength, null);
            addRegionAnnotation(result, valueMap, "fwr4", "FR4", "FR", seqLength, null);


            addRegionAnnotation(result, valueMap, "cdr1", "CDR1", "CDR", seqLength, null);
            addRegionAnnotation(result, valueMap, "cdr2", "CDR2", "CDR", seqLength, null);
            addRegionAnnotation(result, valueMap, "cdr3", "CDR3", "CDR", seqLength, null);
            // Segment annotations take their name from the call column and copy identity and locus
            // as qualifiers when present.
            addRegionAnnotation(result, valueMap, "v_sequence", "V", "gene", seqLength, "v_call", "v_identity", "locus");
            addRegionAnnotation(result, valueMap, "d_sequence", "D", "gene", seqLength, "d_call", "d_identity", "locus");
            addRegionAnnotation(result, valueMap, "j_sequence", "J", "gene", seqLength, "j_call", "j_identity", "locus");
        }
        else {
            // Just-annotate fallback when the summary had no CDR3 row but FR3 and a sub-region
            // CDR3 were seen. CDR3 is placed where its string first occurs in the query, and FR4
            // runs from just after it to the end.
            if (justAnnotate && !foundCdr3Region && fr3End>= 0 && cdr3Length > 0) {
                int start = sequenceString.indexOf(cdr3Sequence);
                result.add(new SequenceAnnotation("CDR3", "CDR", new SequenceAnnotationInterval[]{new SequenceAnnotationInterval(start + 1, start + cdr3Length)}));
                result.add(new SequenceAnnotation("FR4", "FR", new SequenceAnnotationInterval[]{new SequenceAnnotationInterval(start + cdr3Length + 1, sequenceString.length())}));
            }
        }

        // Gene segment annotations are added after the region annotations.
        if(vAnnotation != null) {
            result.add(vAnnotation);
        }
        if(dAnnotation != null) {
            result.add(dAnnotation);
        }
        if(jAnnotation != null) {
            result.add(jAnnotation);
        }
        input.close();

        // Same back-extraction as annotateWithMixcr. Annotations are clipped and shifted from
        // padded coordinates onto the original sequence, so prefix-only annotations disappear.
        DefaultNucleotideSequence mixcrSequence = new DefaultNucleotideSequence("b", sequenceString);
        mixcrSequence.setAnnotations(result);
        SequenceExtractionUtilities.ExtractionOptions extractionOptions = new SequenceExtractionUtilities.ExtractionOptions(prefix.length() + 1, prefix.length() + sequence.length());
        extractionOptions.setTruncateAnnotationsIfNecessary(true);
        extractionOptions.setCreateExtractionAnnotations(false);
        SequenceDocument sequenceDocument = SequenceExtractionUtilities.extract(mixcrSequence, extractionOptions);
        return sequenceDocument.getSequenceAnnotations();
    }

    /**
     * Makes up to six attempts, five seconds apart. The counter is checked after each failure, so
     * the sixth failure is rethrown. The UTF-8 decoder reports malformed bytes as an error rather
     * than replacing them.
     */
    public static BufferedReader postWithRetry(URL target, Map<String, String> params) throws IOException {
        int tries = 1;
        while (true) {
            try {
                InputStream inputStream = sendRequest(target, "POST", params);
                return new BufferedReader(new InputStreamReader(inputStream, Charset.forName("UTF-8").newDecoder()));
            } catch (IOException e) {
                GeneralUtilities.println("Failed on attempt " + tries + ": "+ e.getMessage());
                if(tries++ > 5) {
                    throw e;
                }
                ThreadUtilities.sleep(5000);
            }
        }
    }

    /**
     * Reads "<key>_start" and "<key>_end" from the format-19 row. When both are missing or empty
     * nothing is added; exactly one present is rejected. A region starting at 1 or ending at the
     * query length is flagged truncated on that side.
     */
    private static void addRegionAnnotation(List<SequenceAnnotation> result, Map<String, String> valueMap, String key, String type, String regionType, int seqLength, String nameKey, String... qualifierKeys) {
        String start = valueMap.get(key + "_start");
        String end = valueMap.get(key + "_end");
        if(start == null || end == null || start.isEmpty() || end.isEmpty()) {
            if(start != null && !start.isEmpty()) {
                throw new IllegalStateException("not supported yet");
            }
            if(end != null && !end.isEmpty()) {
                throw new IllegalStateException("not supported yet");
            }
            return;
        }
        int startInt = Integer.parseInt(start);
        int endInt = Integer.parseInt(end);
        boolean startTruncated = false;
        boolean endTruncated = false;
        if(startInt == 1) {
            startTruncated = true;
        }
        if(endInt == seqLength) {
            endTruncated = true;
        }
        SequenceAnnotation annotation = new SequenceAnnotation(type, regionType, new SequenceAnnotationInterval[]{new SequenceAnnotationInterval(startInt, endInt, SequenceAnnotationInterval.Direction.leftToRight, startTruncated, endTruncated)});
        if(nameKey != null) {
            // When a name column is given, the annotation is named from it, e.g. the V call,
            // instead of the region label.
            annotation.setName(valueMap.get(nameKey));
        }
        for (String qualifierKey : qualifierKeys) {
            String value = valueMap.get(qualifierKey);
            if(value != null) {
                annotation.setQualifier(qualifierKey, value);
            }
        }
        result.add(annotation);
    }


    /**
     * Id of the annotation-extraction operation that extractRegion drives.
     */
    public static final String extractOperationId = "com.nordedex.plugins.extractAnnotations.ExtractAnnotationsOperation";


    /**
     * Drives the extraction operation through its options by setting name: the first criterion
     * matches the annotation type, an optional second matches the annotation name, and context
     * adds flanking bases on both sides. Returns the single extracted sequence, or null when
     * nothing is found. A DocumentOperationException, including several matches, is logged and
     * also gives null, which the caller treats as having no CDS.
     */
    private NucleotideSequenceDocument extractRegion(SequenceDocument sequenceDocument, String annotationType, String annotationName, int contextLength) throws DocumentOperationException {
        AnnotatedPluginDocument doc = DocumentUtilities.createAnnotatedPluginDocument(sequenceDocument);

        DocumentOperation extractOperation = PluginUtilities.getDocumentOperation(extractOperationId);
        Options options = extractOperation.getOptions(doc);
        // Defaults are restored first so settings left over from an earlier use of the extraction
        // operation don't leak in.
        options.restoreDefaults();
        Options.MultipleOptions annotationExtracts = options.getMultipleOptions("annotation");
        Options annotationTypeExtract = annotationExtracts.getValues().get(0);
        annotationTypeExtract.setStringValue("field", "Annotation type");
        annotationTypeExtract.setStringValue("condition", "is");
        annotationTypeExtract.setStringValue("value", annotationType);

        if(annotationName != null && !annotationName.isEmpty()) {
            Options annotationNameExtract = annotationExtracts.addValue(false);
            annotationNameExtract.setStringValue("field", "Annotation name");
            annotationNameExtract.setStringValue("condition", "is");
            annotationNameExtract.setStringValue("value", annotationName);
        }
        options.setStringValue("whatToExtract", "annotatedRegion");
        options.setStringValue("intersecting", "include");
        options.setStringValue("concatenate", "false");
        options.setStringValue("includeIntergenicRegionsOption", "false");
        if(contextLength > 0) {
            options.setStringValue("extractionContextOptions.includeUpstreamBasesOption", "true");
            options.setStringValue("extractionContextOptions.numUpstreamBasesOption", contextLength + "");
            options.setStringValue("extractionContextOptions.includeDownstreamBasesOption", "true");
            options.setStringValue("extractionContextOptions.numDownstreamBasesOption", contextLength + "");
        }

        try {
            List<AnnotatedPluginDocument> results = extractOperation.performOperation(ProgressListener.EMPTY, options, doc);
            if(results.size() != 1) {
                throw new DocumentOperationException("Expected at most one region matching " + annotationType + " but got " + results.size());
            }
            AnnotatedPluginDocument result = results.get(0);
            // A list result means several matching annotations, which is rejected.
            if(SequenceListDocument.class.isAssignableFrom(result.getDocumentClass())) {
                SequenceListDocument sequenceListDocument = (SequenceListDocument) result.getDocument();
                throw new DocumentOperationException("Found " + sequenceListDocument.getNucleotideSequences().size() + " annotations matching " + annotationType + (annotationName != null ? " and " + annotationName : "") + ".  Have you already annotated these sequences?");
            }
            if(SequenceDocument.class.isAssignableFrom(result.getDocumentClass())) {
                SequenceDocument extractedDocument = (SequenceDocument) result.getDocument();
                // An empty extraction means no matching region.
                if(extractedDocument.getSequenceLength() == 0) {
                    return null;
                }
                // Confirms the extracted sequence still carries the region annotation; a
                // RuntimeException here is not caught below and ends the operation.
                if (findAnnotation(result, annotationType, annotationName) == null) {
                    throw new RuntimeException("The annotation is null for " + doc.getName() + " " + annotationName + " " + annotationType);
                }
                return (NucleotideSequenceDocument) result.getDocument();
            }
            throw new DocumentOperationException("The region " + annotationName + " produced invalid output: " + result.getDocumentClass());
        } catch (DocumentOperationException e) {
            System.err.println("Extract failed for sequence \"" + sequenceDocument.getName() + "\"");
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the first annotation, sequence or track, whose type matches ignoring case. A null or
     * empty name matches any name; otherwise the name must match ignoring case. Null when none
     * match.
     */
    private static SequenceAnnotation findAnnotation(AnnotatedPluginDocument sequenceDocument, String annotationType, String annotationName) throws DocumentOperationException {
        List<SequenceAnnotation> annotations = getAllAnnotations(sequenceDocument);
        for (SequenceAnnotation sequenceAnnotation : annotations) {
            if(sequenceAnnotation.getType().equalsIgnoreCase(annotationType)) {
                if(annotationName == null || annotationName.isEmpty() || sequenceAnnotation.getName().equalsIgnoreCase(annotationName)) {
                    return sequenceAnnotation;
                }
            }
        }
        return null;
    }

    /**
     * Combines the document's sequence annotations with its track annotations.
     */
    private static List<SequenceAnnotation> getAllAnnotations(AnnotatedPluginDocument sequenceDocument) throws DocumentOperationException {
        SequenceDocument doc = (SequenceDocument) sequenceDocument.getDocument();
        ArrayList<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>();
        SequenceUtilities.getSequenceAndTrackAnnotations(doc).forEach(annotations::add);
        return annotations;
    }


    /**
     * True only when the sequence has exactly one annotation and its type starts with "C_" in any
     * case, e.g. "C_region"; none or several annotations give false.
     */
    static boolean isConstantRegion(SequenceDocument doc) {
        if(doc.getSequenceAnnotations().size() != 1) {
            return false;
        }
        SequenceAnnotation annotation = doc.getSequenceAnnotations().get(0);
        String type = annotation.getType().toUpperCase();
        return type.startsWith("C_");
    }
    /**
     * Kappa and lambda constants pass through unchanged. Others are cut to the MIXCR C region,
     * widened by one base before it, and shortened at the end to whole codons; the copied
     * annotation is moved onto the trimmed sequence. Returns null to drop a combined region
     * without CH1.
     */
    private SequenceDocument trimConstantRegion(SequenceDocument doc, Species species, String mixcrPath) throws DocumentOperationException {
        SequenceAnnotation annotation = doc.getSequenceAnnotations().get(0);
        String geneName = annotation.getName();
        if(geneName.startsWith("IGK") || geneName.startsWith("IGL")) {
            // just use it unaltered
            return doc;
        }

        String sourceRegionType = annotation.getQualifierValue("sourceRegionType");

        SequenceAnnotationInterval adjustedInterval = findConstantRegionInterval(species, geneName, doc.getSequenceString(), mixcrPath, sourceRegionType);
        // With no interval found, a combined type such as one containing "+" but no CH1 is
        // dropped; any other type fails the operation.
        if(adjustedInterval == null) {
            if(sourceRegionType.contains("+") && !sourceRegionType.toUpperCase().contains("CH1")) {
                // combined region types without CH1 are skipped
                return null;
            }
            String errorMessage = "Can't find constant region for: " + annotation + " sequence: " + doc.getSequenceString();
            throw new DocumentOperationException(errorMessage);
        }
        if(adjustedInterval.getDirection().isDirectedLeft()) {
            throw new DocumentOperationException("Found left directed region on " + annotation + " for " + doc.getSequenceString());
        }
        // Example: interval 4..300 becomes 3..300, 298 bases. The next step removes 298 mod 3 = 1
        // base, giving 3..299 with 297 bases.
        if(adjustedInterval.getMinimumIndex() >= 2 && !geneName.startsWith(lambdaJConstantName)) {
            // include the base before the reported region start
            adjustedInterval = new SequenceAnnotationInterval(adjustedInterval.getMinimumIndex() - 1, adjustedInterval.getMaximumIndex(), adjustedInterval.getDirection());
        }
        if(adjustedInterval.getLength() % 3 != 0) {
            adjustedInterval = new SequenceAnnotationInterval(adjustedInterval.getMinimumIndex(), adjustedInterval.getMaximumIndex() - adjustedInterval.getLength() % 3, adjustedInterval.getDirection());
        }

        // Converts the 1-based inclusive interval to a substring range.
        DefaultNucleotideSequence trimmedSequence = new DefaultNucleotideSequence(doc.getName(), doc.getSequenceString().substring(adjustedInterval.getMinimumIndex() - 1, adjustedInterval.getMaximumIndex()));

        // Also need to shift the intervals down
        SequenceAnnotation newAnnotation = annotation.copyWithoutIntervals();
        // Shifts the interval so the trimmed region starts at position 1.
        newAnnotation.addInterval(adjustedInterval.offsetBy(-(adjustedInterval.getMinimumIndex() - 1)));
        trimmedSequence.addSequenceAnnotation(newAnnotation);
        return trimmedSequence;
    }

    /**
     * Picks the padding sample by gene name. "IGLJ-C" must be tested before the broader "IGL",
     * otherwise it would get the lambda sample. MIXCR then annotates the constant sequence, and
     * the first annotation whose Region qualifier is "C-Region" gives the interval, in the
     * constant sequence's own coordinates.
     */
    private SequenceAnnotationInterval findConstantRegionInterval(Species species, String geneName, String constantSampleString, String mixcrPath, String sourceRegionType) throws DocumentOperationException {

        String prefix;
        if(geneName.startsWith("IGH")) {
            prefix = species.heavySample;
        }
        else if(geneName.startsWith("IGK")) {
            prefix = species.kappaSample;
        }
        else if(geneName.startsWith("IGLJ-C")) {
            prefix = species.lightVSample;
        }
        else if(geneName.startsWith("IGL")) {
            prefix = species.lightSample;
        }
        else {
            throw new DocumentOperationException("Unknown region: " + geneName);
        }
        if(prefix.isEmpty()) {
            throw new DocumentOperationException("No known prefix for region " + geneName + " in " + species);
        }
        List<SequenceAnnotation> annotations = annotateWithMixcr(prefix, "", constantSampleString, species, mixcrPath);
        for (SequenceAnnotation mixcrAnnotation : annotations) {
            if(mixcrAnnotation.getQualifierValue("Region").equals("C-Region")) {
                SequenceAnnotationInterval interval = mixcrAnnotation.getInterval();
                // A C region cut off at its end is always an error.
                if (interval.isTruncatedAtMaximumIndex()) {
                    throw new DocumentOperationException("Failed to annotate full region for. Interval=" + interval + " type=" + sourceRegionType + " sequence=" + constantSampleString);
                }
                // A region truncated at its start is widened to position 1.
                if (interval.isTruncatedAtMinimumIndex()) {
                    // a region truncated at the start is only tolerated for CH1 region types
                    if(!sourceRegionType.startsWith("CH1")) {
                        throw new DocumentOperationException("Failed to annotate full region for. Interval=" + interval + " type=" + sourceRegionType + " sequence=" + constantSampleString);
                    }
                    interval = new SequenceAnnotationInterval(1, interval.getMaximumIndex(), interval.getDirection());
                }
                return interval;
            }
        }
        // When no C region was found for lambda J-C names, the constant part is taken as
        // everything after FR4, e.g. FR4 ending at 40 in a 350-base sequence gives 41..350.
        if(geneName.startsWith(lambdaJConstantName)) {
            // we fall back to FR4 annotation
            for (SequenceAnnotation mixcrAnnotation : annotations) {
                if(mixcrAnnotation.getName().equals("FR4")) {
                    return new SequenceAnnotationInterval(mixcrAnnotation.getInterval().getMaximumIndex() + 1, constantSampleString.length());
                }
            }
        }
        return null;
    }


    /**
     * Joins several intervals into one spanning interval, but only if each starts right after the
     * previous one ends and keeps the same direction. E.g. 1..10 and 11..20 give 1..20, while
     * 1..10 and 12..20 give null. Truncation flags come from the intervals holding the extreme
     * ends. No intervals give null and one interval is returned as is.
     */
    public static SequenceAnnotationInterval getContiguousInterval(SequenceAnnotation annotation) {
        if(annotation.getIntervals().size() == 0) {
            return null;
        }
        if(annotation.getIntervals().size() == 1) {
            return annotation.getInterval();
        }
        // Seeded one below the first start so the first interval always passes the adjacency
        // check.
        int lastEnd = annotation.getInterval(0).getMinimumIndex() - 1;
        int lastInterval = 0;
        int minIndex = Integer.MAX_VALUE;
        int maxIndex = -Integer.MAX_VALUE;
        boolean truncatedAtMinimumIndex = false;
        boolean truncatedAtMaximumIndex = false;
        for (int i = 0; i < annotation.getIntervals().size(); i++) {
            SequenceAnnotationInterval interval = annotation.getInterval(i);
            if(interval.getMinimumIndex() != lastEnd + 1 || interval.getDirection() != annotation.getInterval(lastInterval).getDirection()) {
                return null;
            }

            if(interval.getMinimumIndex() < minIndex) {
                minIndex = interval.getMinimumIndex();
                truncatedAtMinimumIndex = interval.isTruncatedAtMinimumIndex();
            }

            if(interval.getMaximumIndex() > maxIndex) {
                maxIndex = interval.getMaximumIndex();
                truncatedAtMaximumIndex = interval.isTruncatedAtMaximumIndex();
            }
            lastEnd = interval.getMaximumIndex();
            lastInterval = i;
        }
        return new SequenceAnnotationInterval(minIndex, maxIndex, annotation.getInterval(0).getDirection(), truncatedAtMinimumIndex, truncatedAtMaximumIndex);
    }
    /**
     * Replaces the intervals with the single joined one when getContiguousInterval succeeds; split
     * or mixed-direction annotations are left untouched.
     */
    public static void mergeIntervals(SequenceAnnotation sa) {
        SequenceAnnotationInterval result = getContiguousInterval(sa);
        if(result != null) {
            sa.setIntervals(Collections.singletonList(result));
        }
    }


}
