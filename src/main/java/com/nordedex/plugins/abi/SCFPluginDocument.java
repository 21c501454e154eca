/*
 * Holds an SCF trace file as its raw bytes and builds the sequence, per-base arrays and trace
 * curves from them with the BioJava SCF parser. The File constructor and fromXML both fill rawData
 * and then call initialize. loadContent parses rawData into the scf field, which getSequenceText
 * reads, so parsing must happen before the sequence is requested. Gapped base calls are handled by
 * mapping each gapless index to its gapped index and remapping the per-base arrays. toXML stores
 * the name, model, date, Base64 raw bytes and override properties, and exportToFile writes the raw
 * bytes back only while the document holds no stored state.
 */
package com.nordedex.plugins.abi;

import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.utilities.Utils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jebl.evolution.sequences.Nucleotides;

import org.biojava.bio.chromatogram.ChromatogramTools;
import org.biojava.bio.program.scf.SCF;
import org.biojava.bio.seq.DNATools;
import org.biojava.bio.symbol.AtomicSymbol;
import org.biojava.bio.symbol.IllegalSymbolException;
import org.biojava.bio.symbol.SymbolList;
import org.jdom.Element;

/**
 * Represents SCF trace (Chromatogram) files.
 */
public class SCFPluginDocument extends AbiOrScfDocument {

    private String fileName;
    private Date creationDate;

    /**
     * The complete file contents: the only source that is reparsed, serialized and exported.
     */
    private byte[] rawData = null;
    private SCF scf = null;
    private String modelName = null;

    /**
     * Starts empty; setModelName appends the Model field when a model name is known.
     */
    List<DocumentField> displayableFields = new ArrayList<DocumentField>();

    /**
     * Leaves every field empty for fromXML to fill.
     */
    public SCFPluginDocument() {
        
    }
    /**
     * Adds the Model field only for a non-null name, so documents without one show no such column.
     */
    private void setModelName(String modelName) {
        this.modelName = modelName;
        if (modelName != null) {
            displayableFields.add(DocumentField.createStringField("Model", "Model name", "model", true, false));
        }
    }
    
    private static final String OVERRIDE_PROPERTIES_TAG = "GeneiousOverrideProperties";
    private static final String MODEL_TAG = "model";
    /**
     * The SCF comment key whose value becomes the model name.
     */
    private static final String MODEL_CODE_TAG = "MODL";

    public SCFPluginDocument(File inputFile) throws IOException, DocumentImportException {
        fileName = inputFile.getName();
        creationDate = new Date(inputFile.lastModified());

        InputStream in = new FileInputStream(inputFile);

        long length = inputFile.length();
        // The buffer is sized to the file length cast to int.
        rawData = new byte[(int)length];
        // A single read is used, and any shortfall from the file length is reported as an
        // IOException.
        int readCount =  in.read(rawData);

        if(readCount != length) {
            throw new IOException("failed to read file");
        }

        try {
            initialize();
        } catch (Exception ex) {
            // A missing class keeps the original message; any other parse failure gets a generic
            // invalid-file message.
            if(ex.getCause() instanceof NoClassDefFoundError) {
                throw new DocumentImportException(ex.getMessage(), ex);
            }
            throw new DocumentImportException("Probably invalid SCF file. (BioJava can't parse it)", ex);
        }
        // Comment property keys are unique, so the model name is set at most once per file.
        Enumeration props = scf.getComments().propertyNames();
        while (props.hasMoreElements()) {
            Object key = props.nextElement();
            if (key.equals(MODEL_CODE_TAG)) {
                setModelName(scf.getComments().getProperty((String) key));
            }
        }
    }

    @Override
    protected void loadContent() throws Exception {
        InputStream in = new ByteArrayInputStream(rawData);
        // Parses from the start of the raw bytes.
        scf = SCF.create(in, 0);

        // check for valid data
        if(scf == null || scf.getBaseCalls() == null) {
            throw new DocumentImportException("No base calls found in file " + fileName);
        }

        // The map is null when the calls contain no gaps, and remapTraces then returns the arrays
        // unchanged.
        Map<Integer, Integer> gapAlignmentMap = getGapAlignmentMap(scf);

        int[] basePeakPositions = getBasePeakPositions(scf);
        // The qualities field is filled from the base peak positions, and chromatogramPositions
        // from the trace offsets, both remapped to gapless indices.
        qualities = remapTraces(basePeakPositions, gapAlignmentMap);
        chromatogramPositions = remapTraces(getTraceOffsets(scf), gapAlignmentMap);
        chromatogramValues = getTraces(scf);
    }

    @Override
    protected String getSequenceText() {
        // Gaps are removed so the sequence length matches the remapped per-base arrays.
        return getDnaSequence(scf).replace("-", ""); // Remove gaps
    }

    /**
     * Fills the shared symbol table on first use; the four traces follow the order of the
     * nucleotide state indices.
     */
    private static int[][] getTraces(SCF scf) throws IllegalSymbolException {
        if (symbolsByState == null)
            initSymbols();
        int[][] traces = new int[4][];
        for (int i=0;i<4;i++)
            traces[i] = scf.getTrace(symbolsByState[i]);
        return traces;

    }
    
    private static void initSymbols() {
        // Indexed by each nucleotide state's own index, so position i in the trace array lines up
        // with the same state.
        symbolsByState = new AtomicSymbol[Nucleotides.getCanonicalStateCount()];

        symbolsByState[Nucleotides.A_STATE.getIndex()] = DNATools.a();
        symbolsByState[Nucleotides.G_STATE.getIndex()] = DNATools.g();
        symbolsByState[Nucleotides.C_STATE.getIndex()] = DNATools.c();
        symbolsByState[Nucleotides.T_STATE.getIndex()] = DNATools.t();

    }

    private static int[] getTraceOffsets(SCF scf) {
                
        // BioJava supplies one trace offset per base call.
        return ChromatogramTools.getTraceOffsetArray(scf);
    }

    private static AtomicSymbol[] symbolsByState;

    private static int[] getBasePeakPositions(SCF scf) {
        String seqString = getDnaSequence(scf);
        int[] basePeaks = new int[seqString.length()];


        // One probability list per base, read below by sequence position.
        SymbolList bases_a = scf.getBaseCalls().symbolListForLabel(SCF.PROB_NUC_A);
        SymbolList bases_g = scf.getBaseCalls().symbolListForLabel(SCF.PROB_NUC_G);
        SymbolList bases_c = scf.getBaseCalls().symbolListForLabel(SCF.PROB_NUC_C);
        SymbolList bases_t = scf.getBaseCalls().symbolListForLabel(SCF.PROB_NUC_T);

        for (int i = 0; i < seqString.length(); i++) {
            char c = seqString.charAt(i);
            SymbolList symbols = null;
            switch (c) {
                case 'A':
                case 'a':
                    symbols = bases_a;
                    break;
                case 'G':
                case 'g':
                    symbols = bases_g;
                    break;
                case 'C':
                case 'c':
                    symbols = bases_c;
                    break;
                case 'T':
                case 't':
                    symbols = bases_t;
                    break;
            }
            // BioJava symbol lists are 1-based, hence i + 1, and any character other than A, C, G
            // or T, such as '-' or 'N', gets 0; for example, a 'G' at index 0 reads entry 1 of the
            // G list.
            int peakPosition = symbols == null ? 0 : ChromatogramTools.getIntFromSymbolList(symbols, i + 1);
            basePeaks[i] = peakPosition;
        }
        return basePeaks;
    }

    public void exportToFile(File output) throws IOException {
        // Once the document holds stored state it refuses to export, because the raw bytes no
        // longer match what is shown.
        if(hasStoredState()) {
            throw new IOException("This document has been modified. It can no longer be exported in its original format.");
        }
        FileOutputStream out = new FileOutputStream(output);
        out.write(rawData);
    }

    public Element toXML() {
        Element rootElement = new Element("SCFDocument");
        Utils.addTextElement(rootElement, "name", fileName);
        if(modelName != null)
            Utils.addTextElement(rootElement, "model", modelName);
        rootElement.addContent(new Element("date").setText(""+creationDate.getTime()));
        // The raw bytes are stored as Base64 text so they survive inside XML.
        char[] chars = com.nordedex.geneious.publicapi.utilities.Base64Coder.encode(rawData);
        Utils.addTextElement(rootElement, "rawdata", new String(chars));

        // Override properties are written only when toXML returns an element.
        Element overrideProps = properties.toXML(OVERRIDE_PROPERTIES_TAG);
        if(overrideProps != null) {
            rootElement.addContent(overrideProps);
        }
        return rootElement;
    }

    public void fromXML(Element element) throws XMLSerializationException {
        this.fileName = element.getChildText("name");
        String dateString = element.getChildText("date");

        try{
            // A missing or unparseable date leaves creationDate unchanged, because Long.parseLong
            // throws NumberFormatException for null as well.
            this.creationDate = new Date(Long.parseLong(dateString));
        }catch(NumberFormatException ex){
            // do nothing
        }
        setModelName(element.getChildText(MODEL_TAG));
        // Requires the rawdata child that toXML writes, and decodes it with the same Base64 coder.
        rawData = com.nordedex.geneious.publicapi.utilities.Base64Coder.decode(element.getChildText("rawdata").toCharArray());

        try{
            initialize();
        }catch(RuntimeException ex){
            throw new XMLSerializationException(ex);
        }
        properties.fromXML(element.getChild(OVERRIDE_PROPERTIES_TAG), this);
        // Runs only after the override properties have been restored from XML.
        repairCorruptedDocument();
    }

    public List<DocumentField> getDisplayableFields() {
        return displayableFields;
    }


    /**
     * Only the model code has a value here; every other code yields null.
     */
    public Object getFieldValue(String code) {
        if(code.equals(MODEL_TAG)) {
            return modelName;
        }
        return null;
    }

    public String getName() {
        return fileName;
    }

    public String getDescription() {
        return null;
    }

    public final String getSequenceString() {
        return getCharSequence().toString();
    }

    protected static String getDnaSequence(SCF scf) {
        return ChromatogramTools.getDNASequence(scf).seqString();
    }

    public URN getURN() {
        return null;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    /**
     * Maps each gapless index to its gapped index, or returns null when there are no gaps; for
     * example, "A-CG" gives 0→0, 1→2 and 2→3.
     */
    private static Map<Integer, Integer> getGapAlignmentMap(SCF scf) {
        Map<Integer, Integer> map = null;
        String dnaString = getDnaSequence(scf);
        if (dnaString.contains("-")) {
            int seqPos = 0;
            map = new HashMap<Integer, Integer>();
            String oldDnaString = ChromatogramTools.getDNASequence(scf).seqString();
            for (int i = 0, length = oldDnaString.length(); i < length; i++) {
                char c = oldDnaString.charAt(i);
                if (c == '-') {
                    continue;
                }
                map.put(seqPos++, i);
            }
        }
        return map;
    }

    private int[] remapTraces(int[] oldTrace, Map<Integer, Integer> map) {
        if (map == null)
            return oldTrace;
        // The result has getSequenceLength() entries, each copied from its gapped index;
        // continuing the example, [5,0,9,12] becomes [5,9,12].
        int[] newTrace = new int[getSequenceLength()];
        for (int i = 0;i<getSequenceLength();i++) {
            newTrace[i] = oldTrace[map.get(i)];
        }
        return newTrace;
    }
}
