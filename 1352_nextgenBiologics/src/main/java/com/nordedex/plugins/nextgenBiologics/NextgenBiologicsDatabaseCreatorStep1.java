/*
 * Downloads germline immunoglobulin and T-cell receptor gene records from IMGT GENElect, one query
 * per comma-separated region code, and returns them as one nucleotide sequence list document.
 * performOperation passes the chosen options to downloadGenes, which reads each response through
 * openSource (a local cache file is checked before the network). downloadGenes splits the text
 * into header-plus-sequence records and hands each to parseGeneRecord, which adds gene, accession
 * and functionality qualifiers, plus per-codon IMGT numbering and FR/CDR annotations for V
 * regions. buildDatabaseDocuments takes a separate path: it reads gene-family tables from
 * genenames.org, fetches the listed records through the NCBI nucleotide service via
 * retrieveSequence, and cuts out each gene with findGeneAnnotation.
 */
package com.nordedex.plugins.nextgenBiologics;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.Renamable;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.plugin.ServiceUtilities;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

import jebl.util.ProgressListener;

/**
 * Document operation placed under the shared dev-tools submenu; it accepts zero or one sequence
 * list as a selection but builds its output from options and downloads.
 */
public class NextgenBiologicsDatabaseCreatorStep1 extends DocumentOperation {
    /**
     * Shared parent menu entry under Tools; getActionOptions nests this operation's own entry
     * beneath it.
     */
    static final GeneiousActionOptions devToolsOptions = new GeneiousActionOptions("Biologics - Dev Tools")
            .setMainMenuLocation(GeneiousActionOptions.MainMenu.Tools, 0.5);

    public GeneiousActionOptions getActionOptions() {
        GeneiousActionOptions actionOptions = new GeneiousActionOptions("Biologics - Database Creator (Step 1)", "",
                StandardIcons.database.getIcons())
                .setMainMenuLocation(GeneiousActionOptions.MainMenu.Tools);
        // Returns the submenu wrapper, so the operation appears inside the dev-tools menu rather
        // than directly under Tools.
        return GeneiousActionOptions.createSubmenuActionOptions(devToolsOptions, actionOptions);
    }

    /**
     * Returns the same HTML step list as DatabaseFinderOptions.getOptionsHelp, so a change to one
     * text needs the same change in the other.
     */
    public String getHelp() {
        return "<html>" +
                "Steps to create database:<br>" +
                " 0) Run the \"MIXCR\" operation on any single sequence (which means you have to install MIXCR and set the options to point to your MIXCR installation)<br>" +
                " 1) Run \"Nextgen Biologics Database Creator (Step 1)\". Make sure to set the correct species in the options<br>" +
                " 2) Run \"Convert NCBI IG genes\" (in the biologics plugin) on the output of step 1. This will take about 15 to 30 minutes. " +
                "Make sure to set the correct species in the options. And turn on 'annotate using MIXCR and IGBLAST for comparison purposes'<br>" +
                " 3) Run \"Nextgen Biologics Database Creator (Step 3)\" on the output of step 2. Make sure to set the correct " +
                "species in the options. All other options should be left at default values.";
    }

    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Allows running with nothing selected or with a single sequence list; performOperation
        // does not read the selected documents.
        return new DocumentSelectionSignature[]{new DocumentSelectionSignature(DefaultSequenceListDocument.class, 0, 1)};
    }

    public Options getGeneralOptions() {
        // Builds a new DatabaseFinderOptions on each call; getOptions delegates here whatever
        // documents are selected.
        return new DatabaseFinderOptions();
    }

    @Override
    public Options getOptions(AnnotatedPluginDocument... documents) {
        return getGeneralOptions();
    }

    /**
     * The selection and input documents are ignored; the cast relies on getOptions supplying a
     * DatabaseFinderOptions.
     */
    public void performOperation(final AnnotatedPluginDocument[] annotatedDocuments, final ProgressListener progressListener, Options options, SequenceSelection selection, OperationCallback callback) throws DocumentOperationException {
        DatabaseFinderOptions allOptions = (DatabaseFinderOptions) options;
        downloadGenes(progressListener, allOptions, callback);
    }

    /**
     * Options panel holding species, comma-separated region codes and a result-name prefix, plus
     * preset buttons that fill these fields.
     */
    public static class DatabaseFinderOptions extends Options {
        /**
         * Editable so any species text can be typed; the value is inserted verbatim into the IMGT
         * query string, where '+' stands for a space, as in the preset values.
         */
        private final EditableComboBoxOption speciesOption;
        /**
         * Comma-separated region codes; downloadGenes splits on ',' without trimming, so spaces
         * around a code become part of the query, and each code's fourth character picks V, D, J
         * or C handling.
         */
        private final StringOption regionsOption;
        /**
         * Prefix for the output document name; when empty, downloadGenes uses the resolved species
         * label.
         */
        private final StringOption resultNameOption;

        public DatabaseFinderOptions() {
            // Preset buttons share one horizontal row; each one sets species, regions and
            // result-name prefix together through applyPreset.
            beginAlignHorizontally();
            addPresetButton("Human Ig", "Homo+sapiens","IGHV,IGHJ,IGHD,IGLV,IGLJ,IGKV,IGKJ,IGHC,IGLC,IGKC");
            addPresetButton("Human TCR", "Homo+sapiens","TRBV,TRBJ,TRBD,TRDV,TRDJ,TRDD,TRAV,TRAJ,TRGV,TRGJ");
            addPresetButton("Mouse Ig", "Mus","IGHV,IGHJ,IGHD,IGLV,IGLJ,IGKV,IGKJ,IGHC");
            addPresetButton("Mouse TCR", "Mus","TRBV,TRBJ,TRBD,TRDV,TRDJ,TRDD,TRAV,TRAJ,TRGV,TRGJ,TRAC,TRBC,TRGC,TRDC");
            addPresetButton("Rat Ig", "Rat","IGHV,IGHJ,IGHD,IGLV,IGLJ,IGKV,IGKJ,IGHC");
            addPresetButton("Rabbit Ig", "Oryctolagus+cuniculus","IGHV,IGHJ,IGHD,IGLV,IGLJ,IGKV,IGKJ");
            addPresetButton("Chicken Ig", "Gallus+gallus","IGHV,IGHJ,IGHD,IGLV,IGLJ");
            endAlignHorizontally();
            // Defaults to the HUMAN species name; downloadGenes maps the chosen text back to a
            // Species entry by exact name match.
            speciesOption = this.addEditableComboBoxOption("species", "Species:", Species.HUMAN.getName(), new String[]{
                    Species.HUMAN.getName(), Species.MOUSE.getName(), "Rat", "Oryctolagus+cuniculus", "Gallus+gallus"});
            speciesOption.setHelp("Use species name from http://www.imgt.org/vquest/refseqh.html.");
            beginAlignHorizontally();
            this.regionsOption = this.addStringOption("regions", "Regions:", "IGHV,IGHJ,IGHD,IGLV,IGLJ,IGKV,IGKJ,IGHC,IGLC,IGKC");
            // These four buttons replace only the region list and leave species and result name
            // untouched; the '+C' variants also include constant-region codes.
            this.addButtonOption("IG", "", "IG").addActionListener(e -> regionsOption.setValue("IGHV,IGHJ,IGHD,IGLV,IGLJ,IGKV,IGKJ"));
            this.addButtonOption("IG+C", "", "IG+C").addActionListener(e -> regionsOption.setValue("IGHV,IGHJ,IGHD,IGLV,IGLJ,IGKV,IGKJ,IGHC,IGLC,IGKC"));
            this.addButtonOption("TCR", "", "TCR").addActionListener(e -> regionsOption.setValue("TRBV,TRBJ,TRBD,TRDV,TRDJ,TRDD,TRAV,TRAJ,TRGV,TRGJ"));
            this.addButtonOption("TCR+C", "", "TCR+C").addActionListener(e -> regionsOption.setValue("TRBV,TRBJ,TRBD,TRDV,TRDJ,TRDD,TRAV,TRAJ,TRGV,TRGJ,TRAC,TRBC,TRGC,TRDC"));
            endAlignHorizontally();
            resultNameOption = addStringOption("resultName", "Result Document Name Prefix:", "");
        }

        @Override
        public String getOptionsHelp() {
            return "<html>" +
                    "Steps to create database:<br>" +
                    " 0) Run the \"MIXCR\" operation on any single sequence (which means you have to install MIXCR and set the options to point to your MIXCR installation)<br>" +
                    " 1) Run \"Nextgen Biologics Database Creator (Step 1)\". Make sure to set the correct species in the options<br>" +
                    " 2) Run \"Convert NCBI IG genes\" (in the biologics plugin) on the output of step 1. This will take about 15 to 30 minutes. " +
                    "Make sure to set the correct species in the options. And turn on 'annotate using MIXCR and IGBLAST for comparison purposes'<br>" +
                    " 3) Run \"Nextgen Biologics Database Creator (Step 3)\" on the output of step 2. Make sure to set the correct " +
                    "species in the options. All other options should be left at default values.";
        }

        /**
         * Registers a button labelled buttonName whose click applies the given species and regions
         * and copies the label into the result-name prefix.
         */
        private void addPresetButton(String buttonName, final String species, final String regions) {
            this.addButtonOption(buttonName, "", buttonName).addActionListener(e -> applyPreset(species, regions, buttonName));
        }

        private void applyPreset(String species, String regions, String buttonName) {
            speciesOption.setValue(species);
            regionsOption.setValue(regions);
            // The button label becomes the result-name prefix, e.g. 'Mouse TCR' gives an output
            // named 'Mouse TCR' followed by the current date and ' Source'.
            resultNameOption.setValue(buttonName);
        }
    }


    /**
     * Species name in the form used for the species parameter of the IMGT query.
     */
    private static String speciesName(Species species) {
        return species.getName();
    }

    /**
     * Reads the whole response body of url as a string with HTTP caching turned off;
     * try-with-resources closes the stream even when reading fails.
     */
    static String fetchUrlText(String url) throws IOException {
        URLConnection connection = new URL(url).openConnection();
        connection.setUseCaches(false);
        try (InputStream in = connection.getInputStream()) {
            return StringUtilities.getTextFromInputStream(in, true);
        }
    }

    /**
     * Returns a reader over the cached text when the cache file has an entry for exactly this URL,
     * otherwise over a live, uncached connection. The caller owns the reader and must close it;
     * the cache file is re-read on every call.
     */
    private static Reader openSource(String url) throws IOException {
        Map<String, String> downloads = readCachedDownloads();

        String data = downloads.get(url);
        if (data != null) {
            return new StringReader(data);
        }
        else {
            Logs.info("url: " + url);
            URLConnection connection = new URL(url).openConnection();
            connection.setUseCaches(false);
            return new InputStreamReader(connection.getInputStream());
        }
    }

    @Nonnull
    private static Map<String, String> readCachedDownloads() throws IOException {
        // The path is relative to the process working directory, so the cache is found only when
        // running from a directory where this relative path resolves.
        File downloadFile = new File("../plugins/NextgenBiologics/testdata/com/nordedex/plugins/nextgenBiologics/cachedDownloadedData.txt");
        Map<String, String> downloads = new LinkedHashMap<>();
        if (!downloadFile.exists()) {
            return downloads;
        }
        String[] lines = FileUtilities.getTextFromFile(downloadFile).split("\n");
        String url = null;
        StringBuilder data = null;
        for (String line : lines) {
            // A line beginning with 'http' starts a new entry, and the lines that follow form its
            // body.
            if (line.startsWith("http")) {
                url = line;
                data = new StringBuilder();
            }
            else if (line.isEmpty()) {
                // A blank line closes the current entry; body lines each keep a trailing newline,
                // e.g. lines 'A' and 'B' are stored as 'A\nB\n'.
                downloads.put(url, data.toString());
                url = null;
                data = null;
            }
            else {
                data.append(line).append("\n");
            }
        }
        // Keeps the last entry when the file ends without a blank line.
        if (url != null) {
            downloads.put(url, data.toString());
        }
        return downloads;
    }

    /**
     * Downloads every requested region in order, gathers all parsed genes into one list and adds a
     * single sequence list document through the callback. A region that yields no '>' header
     * aborts the whole run, so no partial result is added; IOExceptions are rethrown as
     * DocumentOperationException.
     */
    private void downloadGenes(ProgressListener progressListener, DatabaseFinderOptions options, OperationCallback callback) throws DocumentOperationException {
        List<String> regions = Arrays.asList(options.regionsOption.getValue().split(","));
        String speciesString = options.speciesOption.getValue();
        // Starts from an ad hoc Species whose name and label are both the typed text; a
        // Species.ALL entry with the same name replaces it (the last such entry wins), and this
        // decides the label used for the default result name.
        Species species1 = new Species(speciesString,speciesString);
        for(Species species : Species.ALL) {
          if(species.getName().equals(speciesString)) {
              species1 = species;
          }
        }

        try {
            List<NucleotideSequenceDocument> sequences = new ArrayList<>();
            Map<String, List<SequenceDocument>> accessionsMap = new LinkedHashMap<>();
            for (String region : regions) {
                // imgtOffset stays -1 except for V regions; parseGeneRecord adds IMGT numbering
                // and FR/CDR annotations only when it is positive.
                int imgtOffset = -1;
                int found = 0;
                // Query code chosen by the region suffix: '7.2' by default (D and J), '14.1' for
                // codes ending in C, '7.1' for codes ending in V. E.g. region 'IGHV' with species
                // 'Mus' gives a query of '7.1+IGHV' and species=Mus.
                String version = "7.2";
                if(region.endsWith("C")) {
                    version = "14.1";
                }
                if ( region.endsWith("V")) {
                    version = "7.1";
                    imgtOffset = 1;
                }
                String baseURL = "https://www.imgt.org/genedb/GENElect?query=" + version + "+" + region+"&species=" + speciesName(species1) ;
                GeneralUtilities.println("download: " + baseURL);
                progressListener.setMessage("Downloading " + baseURL);
                // openSource may return a cached copy or a live stream; try-with-resources closes
                // either kind of reader.
                try (BufferedReader fromIMGT = new BufferedReader(openSource(baseURL))) {
                    // Parsing is active from the start and is toggled by exact '<pre>' and
                    // '</pre>' lines, so text after '</pre>' is ignored until another '<pre>'.
                    boolean isActive = true;
                    String header = null;
                    StringBuilder currentRecord = null;
                    String line;
                    while ((line = fromIMGT.readLine()) != null) {
                        GeneralUtilities.println("read: " + line);
                        if(line.equals("<pre>")) {
                            isActive = true;
                        }
                        if(line.equals("</pre>")) {
                            // the last record ends at this line
                            isActive = false;
                            // Flushes the open record before deactivating; because this check runs
                            // before the isActive block, the '</pre>' line itself is never
                            // appended to a sequence.
                            if(currentRecord != null) {
                                sequences.add(parseGeneRecord(region, header, currentRecord, accessionsMap, imgtOffset));
                                currentRecord = null;
                            }
                        }
                        if(isActive) {
                            // A header line first flushes the previous record and then opens a new
                            // one; header keeps the text after '>' for parseGeneRecord.
                            if (line.startsWith(">")) {
                                // found counts headers, not successfully parsed records.
                                found++;
                                if (currentRecord != null) {
                                    sequences.add(parseGeneRecord(region, header, currentRecord, accessionsMap, imgtOffset));
                                }
                                header = line.substring(1);
                                currentRecord = new StringBuilder();
                            } else {
                                // Sequence lines before the first header are dropped; a record's
                                // lines are concatenated without separators and keep their IMGT
                                // gap dots.
                                if (currentRecord != null) {
                                    currentRecord.append(line);
                                }
                            }
                        }
                    }
                }
                if(found == 0) {
                    throw new DocumentOperationException("Failed to find any results at " + baseURL);
                }
            }
            // accessionsMap is read only here, for this diagnostic print.
            GeneralUtilities.println("accessions: " + StringUtilities.join(",", accessionsMap.keySet()));
            // Genes from all regions go into one nucleotide list, in download order.
            AnnotatedPluginDocument nucleotideSequences = DocumentUtilities.createAnnotatedPluginDocument(DefaultSequenceListDocument.forNucleotideSequences(sequences));
            String resultName = options.resultNameOption.getValue();
            // An empty prefix falls back to the species label; the name then gets the current date
            // as year, short month and day, followed by ' Source'.
            if(resultName.isEmpty()) {
                resultName = species1.getLabel();
            }
            nucleotideSequences.setName(resultName + " " + new SimpleDateFormat("yyyy MMM d").format(new Date()) + " Source");
            callback.addDocument(nucleotideSequences, false, ProgressListener.EMPTY);
        } catch (IOException e) {
            throw new DocumentOperationException(e);
        }
    }

    /**
     * Maps a region code to a segment annotation type by its fourth character, e.g. 'IGHJ' gives
     * 'j_segment'. Codes shorter than four characters throw StringIndexOutOfBoundsException, and
     * any other letter throws DocumentOperationException.
     */
    private static String regionTypeToSegment(String gene) throws DocumentOperationException {
        char type = gene.charAt(3);
        if(type == 'V') {
            return "v_segment";
        }
        else if(type == 'D') {
            return "d_segment";
        }
        else if(type == 'J') {
            return "j_segment";
        }
        else if(type == 'C') {
            return "c_segment";
        }
        else {
            throw new DocumentOperationException("Unknown regionName type: " + gene);
        }
    }

    /**
     * Gives the text that a non-constant record's region field must start with, chosen by the
     * code's fourth character as in regionTypeToSegment; e.g. 'TRAV' requires a field beginning
     * with 'V-REGION'.
     */
    private static String regionTypeToLabel(String gene) throws DocumentOperationException {
        char type = gene.charAt(3);
        if(type == 'V') {
            return "V-REGION";
        }
        else if(type == 'D') {
            return "D-REGION";
        }
        else if(type == 'J') {
            return "J-REGION";
        }
        else if(type == 'C') {
            return "CH1+";
        }
        else {
            throw new DocumentOperationException("Unknown regionName type: " + gene);
        }
    }

    /**
     * Turns one header and its gapped sequence text into an annotated nucleotide sequence. The
     * header must split on '|' into exactly 15 fields; accession, gene name, species,
     * functionality and region label come from fields 0 to 4. The stored sequence has its gap dots
     * removed, but IMGT numbering walks the original gapped text. Throws on any unexpected field
     * and, as a side effect, adds the sequence to accessionsMap.
     */
    private NucleotideSequenceDocument parseGeneRecord(String region, String header, StringBuilder currentRecord, Map<String, List<SequenceDocument>> accessionsMap, int imgtOffset) throws DocumentOperationException {
        String[] split = header.split("\\|");
        if(split.length != 15) {
            throw new DocumentOperationException("Unexpected line format: " + header);
        }
        String name = split[1];
        boolean isConstant = region.endsWith("C");

        String nameRegion = name;
        // Names containing '/' get a second form: the first two characters joined to the text
        // after '/', e.g. 'TRAV14/DV4' gives 'TRDV4', so such a gene also passes under the region
        // after the slash.
        int pos = nameRegion.indexOf("/");
        if(pos > 0) {
            nameRegion = nameRegion.substring(0, 2) + nameRegion.substring(pos + 1);
        }
        // Constant-region records skip both the name check and the region-label check.
        if(!isConstant && !name.startsWith(region) && !nameRegion.startsWith(region)) {
            throw new DocumentOperationException("Expected gene '" + name + "' to start with " + region);
        }
        String accession = split[0];
        // downloadGenes has already removed the leading '>' from the header; this strips one more
        // if the first field still starts with it.
        if(accession.startsWith(">")) {
            accession = accession.substring(1);
        }
        String species = split[2];
        String functionality = split[3];

        String regionName = split[4];
        if(!isConstant && !regionName.startsWith(regionTypeToLabel(region))) {
            throw new DocumentOperationException("Unexpected region '" + regionName + "' in line: " + header + " for " + region);
        }

        // Dots are IMGT alignment gaps; removing them makes positions in the stored sequence
        // ungapped, e.g. 'CAG...GTG' becomes 'CAGGTG'.
        String sequenceString = currentRecord.toString().replace(".","") ;
        DefaultNucleotideSequence sequence = new DefaultNucleotideSequence(name, sequenceString);
        // A single annotation spans the whole ungapped sequence and takes the segment type from
        // the region code.
        SequenceAnnotationInterval interval = new SequenceAnnotationInterval(1, sequence.getSequenceLength());
        SequenceAnnotation annotation = new SequenceAnnotation(name, regionTypeToSegment(region), new SequenceAnnotationInterval[]{interval});
        annotation.addQualifier("gene", name);
        annotation.addQualifier("GeneRegion", region);

        // resolveAccession strips any '+' and '/' suffixes and may swap an IMGT-prefixed
        // identifier for another accession; the Accession qualifier records the resolved value.
        String resolvedAccession = resolveAccession(sequenceString, accession);
        if(!resolvedAccession.equals(accession)) {
            accession = resolvedAccession;
        }
        annotation.addQualifier("Accession", accession);
        // Cuts at '/' before grouping, so variants of one accession share an accessionsMap key.
        if(accession.indexOf("/") > 0) {
            accession = accession.substring(0, accession.indexOf("/"));
        }
        accessionsMap.computeIfAbsent(accession, k -> new ArrayList<>()).add(sequence);

        annotation.addQualifier("Species", species);
        // Constant records keep their region label as sourceRegionType, with a label beginning
        // 'CH1+' shortened to 'CH1'.
        if(isConstant) {
            if(regionName.startsWith("CH1+")) {
                regionName = "CH1";
            }
            annotation.addQualifier("sourceRegionType", regionName);
        }

        // Functionality may appear bare, bracketed or parenthesised; P marks pseudo, ORF marks
        // orf, F adds nothing, and any other value aborts the run.
        if(functionality.equals("P") || functionality.equals("[P]") || functionality.equals("(P)")) {
            annotation.addQualifier("pseudo", "true");
        }
        else if(functionality.equals("ORF") || functionality.equals("[ORF]") || functionality.equals("(ORF)")) {
            annotation.addQualifier("orf", "true");
        }
        else if(functionality.equals("F") || functionality.equals("[F]") || functionality.equals("(F)")) {
                // no functionality defined. This is the default for a protein coding gene
        }
        else {
            throw new DocumentOperationException("Unexpected status '" + functionality + "' in line: " + header);
        }

        sequence.addSequenceAnnotation(annotation);
        // Only V regions (imgtOffset 1) get IMGT numbering. The gapped text is walked codon by
        // codon: a codon starting with '.' uses up a label without an annotation; any other codon
        // gets a 3-base IMGT annotation named by the label at the next ungapped codon. E.g.
        // '...CAG' skips label 1 and puts label '2' on bases 1 to 3.
        if(imgtOffset > 0) {
            int geneCol = 0;
            int imgtLabel = imgtOffset;
            for(int i = 0; i < currentRecord.length(); i += 3) {
                // Only the first character of each triplet is inspected, so this relies on gaps
                // filling whole codons.
                char firstInCodon = currentRecord.charAt(i);
                if(firstInCodon == '.') {
                    imgtLabel++;
                }
                else {
                    String imgtString = imgtLabel + "";

                    // numbering adjustment for TRAV genes
                    if(imgtOffset <= 8 && name.startsWith("TRAV")) {
                        // imgtOffset is always 1 here, so the test reduces to the TRAV name.
                        // Labels shift back: 9 becomes '8A', 10 to 85 drop by one, 86 becomes
                        // '84A' and anything above 86 drops by two; e.g. label 87 is named '85'.
                        if(imgtLabel == 9) {
                            imgtString = "8A";
                        }
                        else if(imgtLabel > 9) {
                            if(imgtLabel == 86) {
                                imgtString = "84A";
                            }
                            else if(imgtLabel > 86){
                                imgtString = (imgtLabel - 2) + "";
                            }
                            else {
                                imgtString = (imgtLabel - 1) + "";
                            }
                        }
                    }
                    // geneCol counts only ungapped bases, so annotation positions match the
                    // dot-free sequence; the codon carries no direction.
                    sequence.addSequenceAnnotation(new SequenceAnnotation(imgtString, "IMGT", new SequenceAnnotationInterval[]{new SequenceAnnotationInterval(geneCol + 1, geneCol + 3, SequenceAnnotationInterval.Direction.none)}));
                    geneCol += 3;
                    imgtLabel++;
                }
            }
            // Region bounds are looked up by IMGT label name after numbering, so the TRAV renaming
            // applies here too; e.g. FR1 ends at the annotation named '26'. A region is skipped
            // when either bound is missing, except for a missing start of FR1.
            addRegionAnnotation(sequence, 1, 26, "FR1", "FR");
            addRegionAnnotation(sequence, 27, 38, "CDR1", "CDR");
            addRegionAnnotation(sequence, 39, 55, "FR2", "FR");
            addRegionAnnotation(sequence, 56, 65, "CDR2", "CDR");
            addRegionAnnotation(sequence, 66, 104, "FR3", "FR");
        }

        return sequence;
    }

    /**
     * Adds one FR or CDR annotation from the codon labelled fromIMGTIndex to the end of the codon
     * labelled toIMGTIndex, hence lastIndex + 2; e.g. labels starting at bases 1 and 76 give the
     * interval 1 to 78.
     */
    private static void addRegionAnnotation(DefaultSequenceDocument sequence, int fromIMGTIndex, int toIMGTIndex, String name, String groupType) {
        int firstIndex = findImgtPosition(sequence, fromIMGTIndex);
        boolean partialCodon = false;

        // When IMGT position 1 is missing, start at the first base and mark the start as truncated
        if(fromIMGTIndex == 1 && firstIndex == -1) {
            firstIndex = 1;
            partialCodon = true;
        }
        int lastIndex = findImgtPosition(sequence, toIMGTIndex);
        // Both bounds must exist or nothing is added, e.g. a sequence that ends before IMGT label
        // 104 gets no FR3.
        if(firstIndex < 1 || lastIndex < 1) {
            return;
        }

        sequence.addSequenceAnnotation(new SequenceAnnotation(name, groupType, new SequenceAnnotationInterval[]{
                new SequenceAnnotationInterval(firstIndex, lastIndex + 2, SequenceAnnotationInterval.Direction.leftToRight, partialCodon, false),
        }));
    }

    /**
     * Linear scan for an IMGT-type annotation whose name equals the label as text; returns the
     * start of the first match, or -1 when there is none.
     */
    private static int findImgtPosition(DefaultSequenceDocument sequence, int imgtLabel) {
        for(SequenceAnnotation annotation : sequence.getSequenceAnnotations()) {
            if(annotation.getName().equals(imgtLabel + "") && annotation.getType().equals("IMGT")) {
                return annotation.getInterval().getMinimumIndex();
            }
        }
        return -1;
    }

    /**
     * Cuts an accession at its first '+' and then at its first '/', e.g. 'AB1+2/3' gives 'AB1'.
     * One fixed IMGT identifier maps to a fixed accession. Other identifiers beginning with 'IMGT'
     * are looked up by exact sequence match in the table below, and the trimmed value is returned
     * when nothing matches.
     */
    private static String resolveAccession(String sequenceString, String accession) {
        int pos2 = accession.indexOf("+");
        if(pos2 > 0) {
            accession = accession.substring(0, pos2);
        }
        pos2 = accession.indexOf("/");
        if(pos2 > 0) {
            accession = accession.substring(0, pos2);
        }
        if(accession.equalsIgnoreCase("IMGT000035")) {
            return "NG_001019";
        }
        if(accession.startsWith("IMGT")) {
            // Uppercasing lets lowercase records match the uppercase table entries.
            sequenceString = sequenceString.toUpperCase();
            // triples of accession, gene and sequence
            List<String> fudges = Arrays.asList("NC_000007", "TRBV8-1*02", "GAGGCAGGGATCAGCCAGATACCAAGATATCACAGACACACAGGGAAAAAGATCATCCTGAAATTTGCTCAGATTAGGAACCATTATTCAGTGTTCTGTTATCAATAAGACCAAGAATAGGGGCTGAGGCTGATCCATTATTCAGGTAGTATTGGCAGCATGACCAAAGGCGGTGCCAAGGAAGGGTACAATGTCTCTGGAAACAAGCTCAAGCATTTTCCCTCAACCCTGGAGTCTACTAGCACCAGCCAGACCTCTGTACCTCTGTGGCAGTGCATC",
                    "NC_000007", "TRBV8-2*02", "GATGCTGGGATCACCCAGATGCCAAGATATCACATTGTACAGAAGAAAGAGATGATCCTGGAATGTGCTCAGGTTAGGAACAGTGTTCTGATATCGACAAGACCCAAGACGGGGGCTGAAGCTTATCCACTATTCAGGCAGTGGTCACAGCAGGACCAAAGTTGATGTCACAGAGGGGTACTGTGTCTCTTGAAACAAGCTTGAGCATTTCCCCAATCCTGGCATCCACCAGCACCAGCCAGACCTATCTGTACCACTGTGGCAGCACATCCG",
                    "NC_000007", "TRBV10-2*02", "GATGCTGGAATCACCCAGAGCCCAAGATACAAGATCACAGAGACAGGAAGGCAGGTGACCTTGATGTGTCACCAGACTTGGAGCCACAGCTATATGTTCTGGTATCGACAAGACCTGGGACATGGGCTGAGGCTGATCTATTACTCAGCAGCTGCTGATATTACAGATAAAGGAGAAGTCCCCGATGGCTACGTTGTCTCCAGATCCAAGACAGAGAATTTCCCCCTCACTCTGGAGTCAGCTACCCGCTCCCAGACATCTGTGTATTTCTGCGCCAGCAGTGAGTC",
                    "NC_000007", "TRBV11-2*03", "GAAGCTGGAGTTGCCCAGTCTCCCAGATATAAGATTATAGAGAAAAGGCAGAGTGTGGCTTTTTGGTGCAATCCTATATCTGGCCATGCTACCCTTTACTGGTACCAGCAGATCCTGGGACAGGGCCCAAAGCTTCTGATTCAGTTTCAGAATAACGGTGTAGTGGATGATTCACAGTTGCCTAAGGATCGATTTTCTGCAGAGAGGCTCAAAGGAGTAGACTCCACTCTCAAGATCCAACCTGCAAAGCTTGAGGACTCGGCCGTGTATCTCTGTGCCAGCAGCTTAGA",
                    "NC_000007", "TRBV15*02", "GATGCCATGGTCATCCAGAACCCAAGATACCAGGTTACCCAGTTTGGAAAGCCAGTGACCCTGAGTTGTTCTCAGACTTTGAACCATAACGTCATGTACTGGTACCAGCAGAAGTCAAGTCAGGCCCCAAAGCTGCTGTTCCACTACTATGACAAAGATTTTAACAATGAAGCAGACACCCCTGATAACTTCCAATCCAGGAGGCCGAACACTTCTTTCTGCTTTCTTGACATCCGCTCACCAGGCCTGGGGGACGCAGCCATGTACCTGTGTGCCACCAGCAGAGA",
                    "NC_000007", "TRBV17*02", "GAGCCTGGAGTCAGCCAGACCCCCAGACACAAGGTCACCAACATGGGACAGGAGGTGATTCTGAGGTGCGATCCATCTTCTGGTCACATGTTTGTTCACTGGTACCGACAGAATCTGAGGCAAGAAATGAAGTTGCTGATTTCCTTCCAGTACCAAAACATTGCAGTTGATTCAGGGATGCCCAAGGAACGATTCACAGCTGAAAGACCTAACGGAACGTCTTCCACACTGAAGATCCATCCCGCAGAGCCGAGGGACTCAGCCGTGTATCTCTACAGTAGCGGTGG",
                    "NC_000007", "TRBV21-1*02", "GACACCAAGGTCACCCAGAGACCTAGACTTCTGGCCAAAGCAAGTGAACAGAAAGCAAAGATGGATTGTGTTCCTATAAAAGCACATAGTTATGTTTACTGGTATCGTAAGAAGCTGGAAGAAGAGCTCAAGTTTTTGGTTTACTTTCAGAACGAAGAACTTATTCAGAAAGCAGAAATAATCAATGAGCGATTTTTAGCCCAATGCTCCAAAAACTCATCCTGTACCTTGGAGATCCAGTCCACGGAGTCAGGGGACACAGCACTGTATTTCTGTGCCAGCAGCAAAGC",
                    "NC_000007", "TRBV24-1*02", "GATGCTGATGTTACCCAGACCCCAAGGAATAGGATCACAAAGACAGGAAAGAGGATTATGCTGGAATGTTCTCAGACTAAGGGTCATGATAGAATGTACTGGTATCGACAAGACCCAGGACTGGGCCTACAGTTGATCTATTACTCCTTTGATGTCAAAGATATAAACAAAGGAGAGATCTCTGATGGATACAGTGTCTCTCGACAGGCACAGGCTAAATTCTCCCTGTCCCTAGAGTCTGCCATCCCCAACCAGACAGCTCTTTACTTCTGTGCCACCAGTGATTTG",
                    "NC_000007", "TRBVA*02", "GAAGCTGAAGCCACCTAGACTCTAAGACACCTGATTGCAGAGACAGGAAAGGAGTTCTCAAGATAAGTGCCAAGATTTCATACTGGTTTTCACAAGAATCAGGGTTGGAATTAGAGCCGACTCATTATTCAGTTAACATTGACATTGTTGATTAGAGACATATCCCTATTGAAAATATTTCCTGGCAAAAAATAGAAGTTCTCTTTGGCTCTGAAATCTGCAACTCCCTTTCAGATGTCCCTGTGTCCTTGTACCGTCACTC",
                    "NC_000007", "TRBVB*02", "AATGTCAAAGTAACACAGACCCTGAGATGAGGCAGGAAAGTTGTATCGGAATGTTTTCAGACTATCAACCAGACCAAACGTTCTGGAATCCATAAGATCCAGGGCTGGGGATAAATTTAATCTATTAATTATTCTTCTGAAGTTGGCAGCTTTGAAAAAGATGCCCTGAGTCAGCATAGTCATTCCAACCAAAAAGAAAAAAGGGAAAAAATAATCATCTTTCCCAACCCTTAAATCGTCCAGCACTAACCAGACTCTGAGACCCTCTGCAGCAGCAGCCTATCAGTGCAGCCACATCCTCTCTGAGCGGATATGACAAACCCCAGGGGTGAAGCGACCTAACCTATGAGCC",
                    "NC_000007", "TRGJ1*02", "GAATTATTATAAGAAACTCTTTGGCAGTGGAACAACACTTGTTGTCACAG",
                    "NC_000007", "TRGV2*03", "TCTTCCAACTTGGAAGGGAGAACGAAGTCAGTCATCAGGCAGACTGGGTCATCTGCTGAAATCACTTGTGATCTTGCTGAAGGAAGTAACGGCTACATCCACTGGTACCTACACCAGGAGGGGAAGGCCCCACAGCGTCTTCAGTACTATGACTCCTACAACTCCAAGGTTGTGTTGGAATCAGGAGTCAGTCCAGGGAAGTATTATACTTACGCAAGCACAAGGAACAACTTGAGATTGATACTGCGAAATCTAATTGAAAATGACTTTGGGGTCTATTACTGTGCCACCTGGGACGGG",
                    "NC_000007", "TRGVB*02", "TTTAAAGCAATAAAAAATGTCAACTACATTTTTGTCAACAGAGCAACAGATAAAAGTGTCTAGGTATCTTGTGTGGTGTCCACTGAAGACTTTGTAAATATAGTTATACACTGGTACCAGCAGAAACTGAATCTAAATTATGAGCCATCTGACAAATATCACTTCAATAACAAGCCCCAGTTCGAGTTTGCTTAGGTGAGAAAAACAAGAAACTTGAGGCAAGAACAAATTTTCAAATGTCTACTTCAGTCTTTACCATAAACTTCATAGGAAAGGAAGATGAGGCCATTTACTACTGCACTGCTTAGGACC",
                    "Charmley_et_al_1993", "TRBV30*03", "TCTCAGACTATTCATCAATGGCCAGCGACCCTGGTGCAGCCTGTGGGCAGCCCGCTCTCTCTGGAGTGCACTGTGGAGGGAACATCAAACCCCAACCTATACTGGTACTGACAGGCTGCAGGCAGGGGCCTCCAGCTGCTCTTCTACTCCGTTGGTATTGGCCAGATCAGCTCTGAGGTGCCCCAGAATCTCTCAGCCTCCAGATCCCAGGACCGGCAGTTCATCCTGAGTTCTAAGAAGCTCCTTCTCAGTGACTCTGGCTTCTATCTCTGTGCCTGGAGTGT");
            // Steps through the table by three and reads only the first and third items of each
            // triple, so the gene name is not used for matching; the first exact sequence match
            // wins.
            for(int i = 0; i < fudges.size(); i += 3) {
                if(sequenceString.equals(fudges.get(i + 2))) {
                    return fudges.get(i);
                }
            }
        }
        else {
            return accession;
        }
        return accession;
    }


    /**
     * Builds a candidate germline database from genenames.org gene-family tables and NCBI
     * nucleotide records. Genes are first searched for inside the RefSeq records listed in the
     * tables, and any gene still missing is fetched by its own accession. Sequences already in the
     * first selected list, matched by document name, are reused instead of downloaded, and each
     * retrieval is added to that shared map. Returns 'Candidate Database', preceded by a 'Database
     * Source' list when nothing was selected.
     */
    private List<AnnotatedPluginDocument> buildDatabaseDocuments(AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progressListener, Options options_) throws DocumentOperationException {
        // Gene-family set identifiers for the download URL; each set is downloaded and parsed in
        // turn.
        List<Integer> ids = Arrays.asList(349, 351, 353);
        Set<String> refSeqs = new LinkedHashSet<>();
        Map<String, String> accessions = new LinkedHashMap<>();
        Map<String, String> status = new LinkedHashMap<>();
        Map<String, String> rawLines = new LinkedHashMap<>();
        Map<String, List<String>> synonymsMap = new LinkedHashMap<>();
        // Looked up by service id with a cast through Object; the null check comes after the
        // selected list has been indexed.
        DatabaseService genbankService = (DatabaseService) (Object) ServiceUtilities.getService("NCBI_nucleotide_gbc");
        Map<String, DefaultSequenceDocument> result = new LinkedHashMap<>();

        Map<String, SequenceDocument> inputDocuments = new LinkedHashMap<>();
        if(annotatedDocuments.length > 0) {
            // Indexes the selected list's nucleotide sequences by name, so retrieveSequence can
            // return them for a matching accession; a later duplicate name overwrites an earlier
            // one.
            for(SequenceDocument document : ((DefaultSequenceListDocument) annotatedDocuments[0].getDocument()).getNucleotideSequences()) {
                inputDocuments.put(document.getName(), document);
            }
        }

        if (genbankService == null) {
            throw new DocumentOperationException("Can't find genbank service");
        }

        try {
            for (int id : ids) {
                String baseURL = "https://www.genenames.org/cgi-bin/genefamilies/set/" + id + "/download/node";
                progressListener.setMessage("Downloading " + baseURL);
                URLConnection connection = new URL(baseURL).openConnection();
                connection.setUseCaches(false);
                try (BufferedReader fromIMGT = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
                    GeneralUtilities.println("read: " + baseURL);
                    int nameColumn = -1;
                    int accessionColumn = -1;
                    int refseqColumn = -1;
                    int locusColumn = -1;
                    int statusColumn = -1;
                    int synonymsColumn = -1;
                    String line;
                    while ((line = fromIMGT.readLine()) != null) {
                        List<String> split = Arrays.asList(line.split("\t"));
                        // The first line of each table is its header; column positions are found
                        // by exact header text, and indexOfColumn throws if any of them is absent.
                        if (nameColumn == -1) {
                            nameColumn = indexOfColumn(split, "Approved Symbol");
                            accessionColumn = indexOfColumn(split, "Accession Numbers");
                            refseqColumn = indexOfColumn(split, "RefSeq IDs");
                            statusColumn = indexOfColumn(split, "Status");
                            locusColumn = indexOfColumn(split, "Approved Name");
                            synonymsColumn = indexOfColumn(split, "Synonyms");
                        } else {
                            String geneName = split.get(nameColumn);
                            // the IGHD gene itself is ignored
                            if (!geneName.equalsIgnoreCase("IGHD") && (geneName.startsWith("IGHV") || geneName.startsWith("IGHD") || geneName.startsWith("IGHJ") || geneName.startsWith("IGKV") || geneName.startsWith("IGKJ") || geneName.startsWith("IGLV") || geneName.startsWith("IGLJ"))) {
                                rawLines.put(geneName, line);
                                String accession = split.get(accessionColumn);
                                String refSeq = split.get(refseqColumn);
                                String geneStatus = split.get(statusColumn);
                                String geneLocus = split.get(locusColumn);
                                String synonyms = split.get(synonymsColumn);

                                if (accession.isEmpty() && refSeq.isEmpty()) {
                                    GeneralUtilities.println("empty for " + line);
                                }

                                // RefSeq IDs go into a set, so a record shared by many genes is
                                // retrieved once.
                                if (!refSeq.isEmpty()) {
                                    refSeqs.add(refSeq);
                                }

                                // A null value marks a gene not yet found; the map's insertion
                                // order fixes the order of the output list.
                                result.put(geneName, null); // filled in once the gene is extracted
                                accessions.put(geneName, accession);

                                // Synonyms are split on ', ' and the gene's own symbol is added,
                                // so lookups by name and by synonym use one list.
                                List<String> synonymList = new ArrayList<>(Arrays.asList(synonyms.split(", ")));
                                synonymList.add(geneName); // ourselves
                                // This symbol gets the extra synonym '4-31;' for matching against
                                // annotation qualifiers.
                                if(geneName.equals("IGHVII-31-1")) {
                                    synonymList.add("4-31;");
                                }
                                synonymsMap.put(geneName, synonymList);

                                // Any status other than 'Approved' aborts the run.
                                if (!geneStatus.equals("Approved")) {
                                    throw new DocumentOperationException("haven't decided what to do about non-approved genes. Haven't seen them before");
                                }

                                status.put(geneName, geneLocus); // status holds the approved name
                            } else {
                                GeneralUtilities.println("Ignoring gene " + geneName);
                            }
                        }
                    }
                }
            }

            List<SequenceDocument> documents = new ArrayList<>();
            // One retrieval per distinct RefSeq ID, in first-seen order.
            for (String refSeq : refSeqs) {
                documents.add(retrieveSequence(inputDocuments, progressListener, genbankService, refSeq));
            }
            progressListener.setMessage("Extracting");
            for (SequenceDocument document : documents) {
                GeneralUtilities.println("got " + document.getName());
                // Each 'gene' annotation whose gene qualifier is a wanted symbol is handled; a
                // symbol found a second time aborts the run.
                for (SequenceAnnotation annotation : document.getSequenceAnnotations()) {
                    if (annotation.getType().equalsIgnoreCase("gene")) {
                        String gene = annotation.getQualifierValue("gene");
                        if (result.containsKey(gene)) {
                            if (result.get(gene) != null) {
                                throw new DocumentOperationException("Found duplicate gene: " + gene);
                            }
                            List<SequenceAnnotationInterval> intervals = annotation.getIntervals();
                            // The first cut takes the gene annotation's intervals, copied into an
                            // editable document so its annotations can be rewritten.
                            DefaultSequenceDocument extracted = SequenceUtilities.createSequenceCopyEditable(SequenceExtractionUtilities.extract(document, new SequenceExtractionUtilities.ExtractionOptions(intervals)));

                            List<SequenceAnnotation> annotations = new ArrayList<>(extracted.getSequenceAnnotations());
                            // Works on a copy of the annotation list, flags each gene annotation
                            // for this symbol with pseudo/non-functional qualifiers, then writes
                            // the list back with setAnnotations.
                            for(SequenceAnnotation sameGene : annotations) {
                                if(sameGene.getType().equalsIgnoreCase("gene") && sameGene.getQualifierValue("gene").equals(gene)) {
                                    applyStatusQualifiers(status, gene, sameGene);
                                }
                            }
                            extracted.setAnnotations(annotations);
                            extracted.setName(document.getName() + " - " + gene);

                            // The second cut narrows the extract to the CDS or gene annotation
                            // that findGeneAnnotation picks; a gene with no match aborts the run.
                            SequenceAnnotation geneAnnotation = findGeneAnnotation(extracted, gene, synonymsMap.get(gene));
                            if(geneAnnotation != null) {
                                DefaultSequenceDocument extractedGene = (DefaultSequenceDocument) SequenceExtractionUtilities.extract(extracted, new SequenceExtractionUtilities.ExtractionOptions(geneAnnotation.getIntervals()).setMustGenerateDefaultSequenceDocument(true));
                                result.put(gene, extractedGene);
                            }
                            else {
                                throw new DocumentOperationException("Can't find annotation for " + gene);
                            }
                        }
                    }
                }
            }
            List<DefaultSequenceDocument> resultList = new ArrayList<>();
            // Genes never found in a RefSeq record are completed here from their own accession.
            for (Map.Entry<String, DefaultSequenceDocument> entry : result.entrySet()) {
                DefaultSequenceDocument document = entry.getValue();
                if (document == null) {
                    // have to download additional sequences from Genbank
                    String gene = entry.getKey();
                    GeneralUtilities.println("Downloading extra " + gene);

                    // Have to lookup the annotation based on synonyms etc
                    String accession = accessions.get(gene);
                    // Only the first of several comma-separated accessions is used.
                    if(accession.contains(",")) {
                        GeneralUtilities.println("ignoring duplicate accessions for " + gene + ": " + accession);
                        accession = accession.substring(0, accession.indexOf(','));
                    }
                    SequenceDocument sequence = retrieveSequence(inputDocuments, progressListener, genbankService, accession);
                    DefaultSequenceDocument extracted = SequenceUtilities.createSequenceCopyEditable(sequence);

                    String oldGeneName = null;
                    // Remembers the matched annotation's gene qualifier, so it is overwritten only
                    // when it differs from the approved symbol.
                    SequenceAnnotation geneAnnotation = findGeneAnnotation(extracted, gene, synonymsMap.get(gene));
                    if(geneAnnotation != null) {
                        oldGeneName = geneAnnotation.getQualifierValue("gene");
                    }

                    List<SequenceAnnotation> newAnnotations = new ArrayList<>(extracted.getSequenceAnnotations());
                    // When no annotation matches, a 'geneiousGene' annotation covering the whole
                    // record is put first, so the extraction below takes the full sequence.
                    if(geneAnnotation == null) {
                        geneAnnotation = new SequenceAnnotation(gene, "geneiousGene", new SequenceAnnotationInterval[]{new SequenceAnnotationInterval(1, sequence.getSequenceLength())});
                        newAnnotations.add(0, geneAnnotation);
                    }
                    if(!gene.equals(oldGeneName)) {
                        geneAnnotation.setQualifier("gene", gene);
                    }
                    applyStatusQualifiers(status, gene, geneAnnotation);
                    extracted.setAnnotations(newAnnotations);

                    // extractIntervals copies just the chosen annotation's intervals; the name
                    // then gains ' - ' and the symbol.
                    DefaultSequenceDocument extractedGene = SequenceExtractionUtilities.extractIntervals(extracted, new SequenceExtractionUtilities.ExtractionOptions(geneAnnotation.getIntervals()));
                    extractedGene.setName(extractedGene.getName() + " - " + gene);
                    document = extractedGene;
                }
                resultList.add(document);
            }

            List<AnnotatedPluginDocument> results = new ArrayList<>();
            // With no selection, inputDocuments holds only what retrieveSequence downloaded, and
            // it is returned as 'Database Source' ahead of the candidate list.
            if(annotatedDocuments.length == 0) {
                DefaultSequenceListDocument sources = DefaultSequenceListDocument.forBothSequenceTypes(new ArrayList<>(inputDocuments.values()), ProgressListener.EMPTY);
                sources.setName("Database Source");
                results.add(DocumentUtilities.createAnnotatedPluginDocument(sources));
            }
            DefaultSequenceListDocument output = DefaultSequenceListDocument.forBothSequenceTypes(resultList, ProgressListener.EMPTY);
            output.setName("Candidate Database");
            results.add(DocumentUtilities.createAnnotatedPluginDocument(output));
            return results;
        } catch (IOException | DatabaseServiceException e) {
            throw new DocumentOperationException(e);
        }
    }

    /**
     * Looks for the annotation describing gene among CDS annotations first, then among gene
     * annotations. Within a type, a gene qualifier equal to the symbol or to any synonym wins
     * before a note containing a synonym. Returns null when both passes fail.
     */
    private static SequenceAnnotation findGeneAnnotation(SequenceDocument extracted, String gene, List<String> synonyms) {
        // Matches by gene qualifier or synonym, then by note; on the second pass a single annotation of the type is taken as is
        for(boolean onlyTryOne : new Boolean[]{false, true}) {
            for(String type : new String[]{"CDS", "gene"}) {
                List<SequenceAnnotation> annotations = SequenceUtilities.getAnnotationsOfType(extracted, type, false);
                // On the second pass a lone CDS is returned before any gene annotation is
                // examined, even if its qualifiers name another gene.
                if(onlyTryOne && annotations.size() == 1) {
                    return annotations.get(0);
                }
                for(SequenceAnnotation annotation : annotations) {
                    String qual = annotation.getQualifierValue("gene");
                    if(qual.equals(gene) || synonyms.contains(qual)) {
                        return annotation;
                    }
                }
                for(SequenceAnnotation annotation : annotations) {
                    String qual = annotation.getQualifierValue("note");
                    for(String synonym : synonyms) {
                        if(qual.contains(synonym)) {
                            return annotation;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Reads the approved name stored in status for gene and flags the annotation: a name
     * containing 'pseudo' or 'non-functional' sets pseudo, and 'non-functional' also sets
     * non-functional; e.g. a name containing 'pseudogene' sets only pseudo. The gene must be
     * present in status, since a missing entry leaves value null.
     */
    private void applyStatusQualifiers(Map<String, String> status, String gene, SequenceAnnotation geneAnnotation) {
        String value = status.get(gene);
        if(value.contains("pseudo") || value.contains("non-functional")) {
            geneAnnotation.setQualifier("pseudo", "true");
        }
        if(value.contains("non-functional")) {
            geneAnnotation.setQualifier("non-functional", "true");
        }

    }

    /**
     * Returns the document for an accession from inputDocuments when present, otherwise retrieves
     * it from the GenBank service and requires exactly one hit. A sequence beginning with '?' is
     * reloaded once through a second retrieve call. The result is renamed to the accession and
     * stored in inputDocuments, so a repeated ID is fetched only once.
     */
    private SequenceDocument retrieveSequence(Map<String, SequenceDocument> inputDocuments, ProgressListener progressListener, DatabaseService genbankService, String refSeq) throws DocumentOperationException, DatabaseServiceException {
        SequenceDocument fetched = inputDocuments != null ? inputDocuments.get(refSeq) : null;
        if(fetched != null) {
            return fetched;
        }
        progressListener.setMessage("Downloading " + refSeq);
        List<AnnotatedPluginDocument> source = genbankService.retrieve(refSeq);
        if (source.size() != 1) {
            throw new DocumentOperationException("Failed to retrieve " + refSeq);
        }
        SequenceDocument document = (SequenceDocument) source.get(0).getDocument();
        if (document.getSequenceString().startsWith("?")) {
            // incomplete sequence from Genbank, so reload the full document
            List<AnnotatedPluginDocument> reloaded = genbankService.retrieve(source, ProgressListener.EMPTY);
            progressListener.setMessage("Downloading full document " + refSeq);
            if (reloaded.size() != 1) {
                throw new DocumentOperationException("Failed to retrieve full document for " + refSeq);
            }
            document = (SequenceDocument) reloaded.get(0).getDocument();
        }
        ((Renamable) document).setName(refSeq);
        if(inputDocuments != null) {
            inputDocuments.put(refSeq, document);
        }
        return document;
    }

    /**
     * Looks up a header name by exact match in the split header row and throws, listing the whole
     * row, when it is absent; e.g. a table without 'Status' stops the run.
     */
    private static int indexOfColumn(List<String> split, String expectedColumnName) throws DocumentOperationException {
        int id = split.indexOf(expectedColumnName);
        if (id == -1) {
            throw new DocumentOperationException("Can't find '" + expectedColumnName + "' in " + split);
        }
        return id;
    }
}
