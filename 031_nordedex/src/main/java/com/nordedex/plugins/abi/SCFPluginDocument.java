/*
 * Loads an SCF chromatogram file's bytes, parses them on demand with BioJava's SCF reader, and
 * exposes the base calls, the four trace curves, peak positions and per-base qualities as an
 * editable nucleotide graph sequence. Edits are held in a SequencePropertiesStorage, and any value
 * stored there is returned in place of the parsed one. Storing a sequence string marks the
 * document as modified, and writeTo then refuses to export the raw bytes. When the base calls
 * contain '-', the gaps are dropped from the sequence, and gapFreePositions maps each gap-free
 * index back to its original index so that offset and quality arrays can be shrunk to the same
 * length. toXML and fromXML carry the name, model, date, raw bytes and stored overrides.
 */
package com.nordedex.plugins.abi;

import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.sequence.ChromatogramDocument;
import com.nordedex.geneious.publicapi.documents.sequence.EditableNucleotideGraphSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.SequencePropertiesStorage;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.utilities.Base64Coder;
import com.nordedex.utilities.Utils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jebl.evolution.sequences.Nucleotides;

import org.biojava.bio.chromatogram.ChromatogramTools;
import org.biojava.bio.chromatogram.UnsupportedChromatogramFormatException;
import org.biojava.bio.program.scf.SCF;
import org.biojava.bio.seq.DNATools;
import org.biojava.bio.symbol.AtomicSymbol;
import org.biojava.bio.symbol.IllegalSymbolException;
import org.biojava.bio.symbol.SymbolList;
import org.jdom.Element;

public class SCFPluginDocument implements ChromatogramDocument, EditableNucleotideGraphSequenceDocument {
    private String name;
    private Date date;
    private byte[] rawData = null;
    private SCF scf = null;
    private String model = null;
    /**
     * Gets a "Model" field only when setModel receives a non-null model.
     */
    public List displayableFields = new ArrayList();
    private SequencePropertiesStorage sequenceProperties = new SequencePropertiesStorage();

    public SCFPluginDocument() {}

    private void setModel(String model) {
        this.model = model;
        if(model != null)
            displayableFields.add(DocumentField.createStringField("Model", "Model name", "model", true, false));
    }

    /**
     * Reads the whole file into rawData, parses it, rejects files with no base calls, takes the
     * model from the SCF "MODL" comment, and builds the gap map if gaps are present.
     */
    public SCFPluginDocument(File file) throws IOException, DocumentImportException {
        name = file.getName();
        date = new Date(file.lastModified());

        // read the data
        InputStream fin = new FileInputStream(file);
        try {
            long len = file.length();
            rawData = new byte[(int)len];
            // A single read must fill the buffer; a short read throws instead of leaving zero
            // bytes at the end.
            if(fin.read(rawData) != len) {
                throw new IOException("failed to read file");
            }
        } finally {
            fin.close();
        }

        // Parsing must come first because every later step reads scf.
        parse();
        if(scf.getSequenceLength() <= 0) {
            throw new DocumentImportException("Sorry, no base calls found in SCF file ("+file.getName()+").");
        }
        Enumeration questions = scf.getComments().propertyNames();
        while(questions.hasMoreElements()) {
            Object propertyName = questions.nextElement();
            if(propertyName.equals("MODL")) {
                setModel(scf.getComments().getProperty((String)propertyName));
            }
        }
        // gapFreePositions is still null here, so getSequenceString returns the raw calls with
        // gaps. For calls "AC-GT" the map becomes {0→0, 1→1, 2→3, 3→4}.
        if(getSequenceString().contains("-")) {
            int degappedIndex = 0;
            String origSeq = getSequenceString();
            // The field's null initializer runs before the constructor body, so this assignment is
            // kept.
            gapFreePositions = new HashMap();
            for (int i = 0; i < origSeq.length(); i++) {
                if(origSeq.charAt(i) != '-') {
                    gapFreePositions.put(degappedIndex++, i);
                }
            }
        }
    }

    // maps positions in the gap-free sequence to positions in the original base calls
    private Map gapFreePositions = null;

    /**
     * Parses rawData at most once and caches the result in scf. Format errors are rethrown as
     * IOException carrying only the message.
     */
    private void parse() throws IOException {
        if(scf == null) {
            ByteArrayInputStream bs = new ByteArrayInputStream(rawData);
            try {
                scf = SCF.create(bs, 0);
            } catch (UnsupportedChromatogramFormatException e) {
                throw new IOException(e.getMessage());
            }
            catch (IllegalArgumentException e) {
                throw new IOException(e.getMessage());
            }
        }
    }

    /**
     * Lets getters that cannot declare IOException trigger parsing.
     */
    private void parseUnchecked() {
        try {
            parse();
        } catch (IOException e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    public void writeTo(OutputStream os) throws IOException {
        if(this.isModified()) {
            throw new IOException("This document has been modified. It can no longer be exported in its original format.");
        }
        os.write(rawData);
    }

    /**
     * The date is stored as epoch milliseconds in text. The raw bytes are passed through
     * Base64Coder.a and stored as text, so the exact file can be written out again later.
     */
    public Element toXML() {
        Element root = new Element("SCFDocument");
        Utils.addTextElement(root, "name", name);
        if(model != null) Utils.addTextElement(root, "model", model);
        root.addContent(new Element("date").setText("" + date.getTime()));
        char[] rawdata64 = Base64Coder.a(rawData);
        Utils.addTextElement(root, "rawdata", new String(rawdata64));
        Element sequenceProperties;
        if ((sequenceProperties = this.sequenceProperties.toXML("GeneiousOverrideProperties")) != null) {
            root.addContent(sequenceProperties);
        }
        return root;
    }

    public void fromXML(Element map) {
        name = map.getChildText("name");
        String dateText = map.getChildText("date");
        try {
            // Long.parseLong also throws NumberFormatException on a null string, so a missing date
            // element leaves the date unchanged as well.
            date = new Date(Long.parseLong(dateText));
        } catch (NumberFormatException e) {
            // Drop through and leave the date unchanged.
        }
        // An absent model element gives null, which adds no display field.
        setModel(map.getChildText("model"));
        rawData = Base64Coder.a(map.getChildText("rawdata").toCharArray());
        sequenceProperties.fromXML(map.getChild("GeneiousOverrideProperties"));

        // Builds the same gap map as the constructor, this time from the parsed base calls.
        if(getSequenceString().contains("-")) {
            int degappedIndex = 0;
            gapFreePositions = new HashMap();
            String origSeq = ChromatogramTools.getDNASequence(scf).seqString();
            for (int i = 0; i < origSeq.length(); i++) {
                if(origSeq.charAt(i) != '-') {
                    gapFreePositions.put(degappedIndex++, i);
                }
            }
        }
    }

    public List getDisplayableFields() {
        return displayableFields;
    }

    /**
     * "model" is the only field code that returns a value; every other code returns null.
     */
    public Object getFieldValue(String fieldCode) {
        if(fieldCode.equals("model")) {
            return model;
        }
        return null;
    }
 
    public String getName() {
        return name;
    }

    public String getDescription() {
        return null;
    }

    /**
     * A stored sequence string wins. Otherwise the base calls are parsed, and '-' is stripped when
     * a gap map exists.
     */
    public String getSequenceString() {
        if(sequenceProperties.getSequenceString() != null) {
            return sequenceProperties.getSequenceString();
        }
        parseUnchecked();
        SymbolList seq = ChromatogramTools.getDNASequence(scf);
        if(this.gapFreePositions == null) {
            return seq.seqString();
        }
        else {
            return seq.seqString().replace("-","");
        }
    }

    public List getSequenceAnnotations() {
        if(sequenceProperties.getSequenceAnnotations() != null) {
            return sequenceProperties.getSequenceAnnotations();
        }
        return Collections.emptyList();
    }
    
    public URN getURN() {
        return null;
    }

    public Date creationDate() {
        return date;
    }

    public String getSummary() {
        return SequenceDocument.Utils.toSummary(this);
    }

    public String toHTML() {
        return SequenceDocument.Utils.toHTMLFragment(this, null);
    }

    public String getGraphCategory() {
        return "Chromatogram";
    }

    public String getGraphName() {
        return getName();
    }

    public int getGraphLength() {
        parseUnchecked();
        // Counts trace samples per curve, not bases.
        return scf.getTraceLength();
    }
    private AtomicSymbol[] dnaSymbols;
    /**
     * curve is a Nucleotides state index. The lookup table built on first use maps each of A, G, C
     * and T to the BioJava symbol whose trace is returned. A symbol the SCF data rejects yields
     * null.
     */
    public int[] getGraphValues(int curve) {
        if(dnaSymbols == null) {
            dnaSymbols = new AtomicSymbol[Nucleotides.getCanonicalStateCount()];
            dnaSymbols[Nucleotides.A_STATE.getIndex()] = DNATools.a();
            dnaSymbols[Nucleotides.G_STATE.getIndex()] = DNATools.g();
            dnaSymbols[Nucleotides.C_STATE.getIndex()] = DNATools.c();
            dnaSymbols[Nucleotides.T_STATE.getIndex()] = DNATools.t();
        }
        try {
            return scf.getTrace(dnaSymbols[curve]);
        } catch (IllegalSymbolException e) {
            return null;
        }
    }

    /**
     * Picks the entries at the non-gap positions. For example, offsets [10,20,30,40,50] with the
     * map above become [10,20,40,50]. Without a gap map, the array is returned as is.
     */
    private int[] remapToSequence(int[] array) {
        if(gapFreePositions == null) return array;
        int[] result = new int[this.getSequenceString().length()];
        for (int i = 0; i < getSequenceString().length(); i++) {
            result[i] = array[((Integer) gapFreePositions.get(i)).intValue()];
        }
        return result;
    }

    public int[] graphSitePositions = null;
    public int[] getGraphSitePositions() {
        // The cached array is rebuilt when its length no longer matches the current sequence, for
        // example after an edit changes the length. A stored override is preferred; otherwise the
        // parsed offsets are remapped.
        if(graphSitePositions == null || graphSitePositions.length != getSequenceString().length()) {
            if(sequenceProperties.getGraphSitePositions() != null) {
                graphSitePositions = sequenceProperties.getGraphSitePositions();
            }
            else {
                graphSitePositions = remapToSequence(ChromatogramTools.getTraceOffsetArray(scf));
            }

        }
        return graphSitePositions;
    }

    private int[] graphQualities = null;

    public int[] getGraphQualities() {
        // Uses the same cache rule as getGraphSitePositions.
        if(graphQualities == null || graphQualities.length != getSequenceString().length()) {
            if(sequenceProperties.getGraphQualities() != null) {
                graphQualities = sequenceProperties.getGraphQualities();
            }
            else {
                parseUnchecked();
                // Uses the raw calls, gaps included, so result lines up with the SCF probability
                // lists before remapping.
                String seq = ChromatogramTools.getDNASequence(scf).seqString();
                int[] result = new int[seq.length()];
                SymbolList probA = scf.getBaseCalls().symbolListForLabel(SCF.PROB_NUC_A);
                SymbolList probG = scf.getBaseCalls().symbolListForLabel(SCF.PROB_NUC_G);
                SymbolList probC = scf.getBaseCalls().symbolListForLabel(SCF.PROB_NUC_C);
                SymbolList probT = scf.getBaseCalls().symbolListForLabel(SCF.PROB_NUC_T);
                // Each base's quality is the probability stored for the nucleotide that was called
                // there. The label lists are 1-based, hence i + 1. '-' and ambiguity codes get 0.
                for (int i = 0; i < seq.length(); i++) {
                    SymbolList probNuc = null;
                    switch(seq.charAt(i)) {
                        case 'A': case 'a': probNuc = probA; break;
                        case 'G': case 'g': probNuc = probG; break;
                        case 'C': case 'c': probNuc = probC; break;
                        case 'T': case 't': probNuc = probT; break;
                    }
                    result[i] = probNuc == null ? 0 : ChromatogramTools.getIntFromSymbolList(probNuc, i + 1);
                }
                graphQualities = remapToSequence(result);
            }
        }
        return graphQualities;
    }

    /**
     * Only stores the override; the parsed data and rawData are left untouched.
     */
    public void setSequenceStringAndAnnotations(String sequenceString, List annotations) {
        sequenceProperties.setSequenceStringAndAnnotations(sequenceString, annotations);
    }

    /**
     * Stored here, this array is what getGraphSitePositions returns the next time its cached copy
     * is rebuilt.
     */
    public void setGraphSitePositions(int[] graphSitePositions) {
        sequenceProperties.setGraphSitePositions(graphSitePositions);
    }

    /**
     * Stored here, this array is what getGraphQualities returns the next time its cached copy is
     * rebuilt.
     */
    public void setGraphQualities(int[] graphQualities) {
        sequenceProperties.setGraphQualities(graphQualities);
    }

    /**
     * Only a stored sequence string counts as a modification; overrides for site positions or
     * qualities alone leave export allowed.
     */
    private boolean isModified() {
        return sequenceProperties.getSequenceString() != null;
    }
}
