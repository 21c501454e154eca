/*
 * Holds one imported ABI chromatogram as its raw file bytes and parses them with BioJava into base
 * calls, quality values, peak positions and four trace channels. Parsing first goes through
 * ABIFChromatogram and, if that throws, retries with ABITrace, which rejects a file without base
 * calls. Name, date, override properties and the raw bytes as base64 are serialized to XML, and
 * fromXML parses the bytes again. exportOriginal writes those same bytes back out.
 */
package com.nordedex.plugins.abi;

import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.utilities.Base64Coder;
import com.nordedex.utilities.Utils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.List;

import jebl.evolution.sequences.Nucleotides;

import org.biojava.bio.BioError;
import org.biojava.bio.BioException;
import org.biojava.bio.chromatogram.Chromatogram;
import org.biojava.bio.chromatogram.UnsupportedChromatogramFormatException;
import org.biojava.bio.program.abi.ABIFChromatogram;
import org.biojava.bio.program.abi.ABITrace;
import org.biojava.bio.seq.DNATools;
import org.biojava.bio.alignment.Alignment;
import org.biojava.bio.symbol.AtomicSymbol;
import org.biojava.bio.symbol.IllegalAlphabetException;
import org.biojava.bio.symbol.IllegalSymbolException;
import org.biojava.bio.symbol.IntegerAlphabet;
import org.biojava.bio.symbol.SimpleSymbolList;
import org.biojava.bio.symbol.Symbol;
import org.jdom.Element;

public class ABIPluginDocument extends AbiOrScfDocument
{
    private String fileName;
    private Date fileDate;
    
    /**
     * Shared cache mapping Nucleotides state indices to BioJava DNA symbols, built on first use.
     */
    private static AtomicSymbol[] symbolCache = null;

    /**
     * Maps a channel index to the BioJava symbol that selects that trace; only the A, G, C and T
     * state indices are filled.
     */
    private static AtomicSymbol getBaseSymbol(int base) {
        if(symbolCache == null) {
            symbolCache = new AtomicSymbol[Nucleotides.getCanonicalStateCount()];
            symbolCache[Nucleotides.A_STATE.getIndex()] = DNATools.a();
            symbolCache[Nucleotides.G_STATE.getIndex()] = DNATools.g();
            symbolCache[Nucleotides.C_STATE.getIndex()] = DNATools.c();
            symbolCache[Nucleotides.T_STATE.getIndex()] = DNATools.t();
        }
        return symbolCache[base];
    }


    public ABIPluginDocument()
    {
    }

    private byte[] rawData = null;
    private String baseCalls = null;

    /**
     * @param dataHeaderLength the number of bytes to skip at the start of the file before the trace data
     */
    public ABIPluginDocument(File f, int dataHeaderLength) throws IOException, DocumentImportException, RawFileException {
        fileName = f.getName();
        fileDate = new Date(f.lastModified());

        try {
            InputStream inputStream = new FileInputStream(f);
            if(dataHeaderLength > 0) {
                // The header is consumed with a single read; only the assert checks that all of it
                // was skipped.
                int bytesSkipped = inputStream.read(new byte[dataHeaderLength], 0, dataHeaderLength);
                assert bytesSkipped == dataHeaderLength;
            }
            // Example: a 20000-byte file with a 128-byte header gives a 19872-byte rawData.
            long dataLength = f.length() - dataHeaderLength;
            rawData = new byte[(int)dataLength];
            // A single read must return all remaining bytes, otherwise the import fails.
            if(inputStream.read(rawData) != dataLength)
                throw new IOException("failed to read file");

            try {
                initialize();
            } catch(RuntimeException e) {
                Throwable cause = e.getCause();
                if(cause instanceof RawFileException) {
                    throw (RawFileException) cause;
                } else if (cause instanceof NoClassDefFoundError) {
                    throw new DocumentImportException(e.getMessage(), e);
                } else if(cause instanceof OutOfMemoryError) {
                    throw new DocumentImportException(e.getMessage(), e);
                }
                throw new DocumentImportException("Probably invalid ABI file. (BioJava can't parse it)", e);
            }
        } catch (FileNotFoundException e) {
            throw new IOException(e.getMessage());
        }

    }

    /**
     * Marks a file that parses but has no base calls; loadContent and the constructor pass it
     * through unchanged so the caller sees this reason.
     */
    class RawFileException extends UnsupportedChromatogramFormatException {
        RawFileException(String reason) {
            super(reason);
        }
    }

    /**
     * Sets the value of qualities, baseCalls, chromatogramPositions, and chromatogramValues, by reading a biojava
     * ABITrace object.
     *
     * @throws RawFileException thrown if the file has no base calls.
     * @throws IOException if the program cant read from the raw data.
     */
    protected final void loadFromRawTrace() throws RawFileException, IOException {
        ABITrace trace = new ABITrace(rawData);
        // Zero or fewer calls is reported as RawFileException rather than as a parse failure.
        if(trace.getSequenceLength() <= 0) {
            throw new RawFileException("This file contains no base calls, so there is no sequence for Geneious to import.");
        }

        qualities = trace.getQcalls();
        clearEmptyQualities();
        // getBasecalls gives the trace position of each called base, which is what
        // chromatogramPositions holds.
        chromatogramPositions = trace.getBasecalls();
        chromatogramValues = new int[4][];
        for(int i = 0; i < 4; i++) {
            try {
                chromatogramValues[i] = trace.getTrace(getBaseSymbol(i));
            } catch (IllegalSymbolException e) {
                // A channel BioJava has no trace for is left null rather than failing the load.
                chromatogramValues[i] = null;
            } catch(BioError e) {
                // BioError becomes an IOException that stops the loop and the load.
                throwBiojavaMissing();
            }
        }

        baseCalls = trace.getSequence().seqString();
    }

    /**
     * Sets the value of qualities, baseCalls, chromatogramPositions, and chromatogramValues, using BioJava's
     * ABIFChromatogram and falling back to its ABITrace object.
     */
    @Override
    protected final void loadContent() throws Throwable {
        // loadChromatogram is tried first; if it throws anything, loadFromRawTrace is tried on the
        // same bytes.
        Throwable problem = null;

        try {
            loadChromatogram();
            return;
        } catch (OutOfMemoryError e) {
            // Out of memory is replaced by an error with a user-facing message, which is rethrown
            // only if the fallback also fails.
            problem = new OutOfMemoryError("There was not enough memory free to import this document.");
        } catch (Throwable ex) {
            problem = ex;
            ex.printStackTrace();
        }

        try {
            loadFromRawTrace();
        } catch (RawFileException e) {
            // A file without base calls is reported as such, dropping the first parser's error.
            throw e;
        } catch (Throwable e) {
            // For any other fallback failure the first parser's problem is rethrown, so the error
            // comes from the preferred path.
            throw problem;
        }
    }

    /**
     * Fills the fields from ABIFChromatogram, except qualities, which are still read through
     * ABITrace. With no base-call alignment, baseCalls and chromatogramPositions are left as they
     * were.
     */
    private void loadChromatogram() throws IOException, UnsupportedChromatogramFormatException {
        ABIFChromatogram chromatogram = ABIFChromatogram.create(new ByteArrayInputStream(rawData) { public synchronized int read(byte[] b, int off, int len) { return len == 0 ? 0 : super.read(b, off, len); } }); // BioJava reads 0 bytes at the end of the data and expects 0, not -1
        qualities = new ABITrace(rawData).getQcalls();
        clearEmptyQualities();
        Alignment baseCallAlignment = chromatogram.getBaseCalls();
        if (baseCallAlignment != null) {
            SimpleSymbolList tokenVector = (SimpleSymbolList) baseCallAlignment.symbolListForLabel(Chromatogram.DNA);
            try {
                // The DNA row is turned back into a string through its alphabet's default
                // tokenization; tokenizing failures become RuntimeExceptions.
                baseCalls = tokenVector.getAlphabet().getTokenization("default").tokenizeSymbolList(tokenVector);
            } catch (IllegalAlphabetException e) {
                throw new RuntimeException(e);
            } catch (BioException e) {
                throw new RuntimeException(e);
            }
            // The OFFSETS row holds one integer symbol per call, giving each base's position in
            // the trace.
            Symbol[] offsetTokens = ((SimpleSymbolList)chromatogram.getBaseCalls().symbolListForLabel(Chromatogram.OFFSETS)).getSymbolArray();
            chromatogramPositions = new int[offsetTokens.length];
            for(int i = 0; i < offsetTokens.length; i++) {
                chromatogramPositions[i] = ((IntegerAlphabet.IntegerSymbol)offsetTokens[i]).intValue();
            }
        }

        chromatogramValues = new int[4][];
        for(int i = 0; i < 4; i++) {
            try {
                chromatogramValues[i] = chromatogram.getTrace(getBaseSymbol(i));
            } catch (IllegalSymbolException e) {
                chromatogramValues[i] = null;
            } catch(BioError e) {
                throwBiojavaMissing();
            }
        }
    }

    /**
     * Always throws, so a BioError ends the load with this IOException.
     */
    private void throwBiojavaMissing() throws IOException {
        throw new IOException("Your installation of Geneious does not have Biojava set up correctly. " +
            "Try reinstalling Geneious. If the problem persists, contact support@plugin-vendor.example");
    }
    /**
     * Sets qualities to null unless some value is above 1, e.g. {0, 1, 1} becomes null while {0,
     * 2} is kept; a null array stays null.
     */
    private void clearEmptyQualities() {
        boolean hasActualQualities = false;
        if(qualities != null) {
            for (int quality : qualities) {
                if(quality > 1) {
                    hasActualQualities = true;
                    break;
                }
            }
        }
        if(!hasActualQualities) qualities = null;
    }

    /**
     * Writes the stored bytes unchanged, which leaves out any header skipped by the constructor,
     * and refuses once hasStoredState() reports true.
     */
    public void exportOriginal(File destination) throws IOException {
        if(hasStoredState())
            throw new IOException("This document has been modified. It can no longer be exported in its original format.");
        new FileOutputStream(destination).write(rawData);
    }

    /**
     * Parsed fields are not stored, since fromXML rebuilds them from the raw bytes.
     */
    public Element toXML() {
        Element rootElement = new Element("ABIDocument");
        Utils.addTextElement(rootElement, "name", getName());
        rootElement.addContent(new Element("date").setText("" + fileDate.getTime()));
        char[] base64 = Base64Coder.encode(rawData);
        Utils.addTextElement(rootElement, "rawdata", new String(base64));
        Element overrideProperties = properties.toXML(OVERRIDE_PROPERTIES_KEY);
        if(overrideProperties != null) {
            rootElement.addContent(overrideProperties);
        }

        return rootElement;
    }

    /**
     * rawData must be decoded before initialize runs, and properties are restored only after the
     * reparse.
     */
    public void fromXML(Element input) throws XMLSerializationException {
        this.fileName = input.getChildText("name");
        String dateString = input.getChildText("date");
        // A missing or malformed date leaves fileDate as it was; Long.parseLong rejects null with
        // NumberFormatException.
        try {
            this.fileDate = new Date(Long.parseLong(dateString));
        } catch(NumberFormatException e) {
        }
        rawData = Base64Coder.decode(input.getChildText("rawdata").toCharArray());
        try {
            initialize();
        } catch (RuntimeException e) {
            throw new XMLSerializationException(e);
        }

        Element element = input.getChild(OVERRIDE_PROPERTIES_KEY);

        properties.fromXML(element, this);
        repairCorruptedDocument();
    }

    private static final String OVERRIDE_PROPERTIES_KEY = "GeneiousOverrideProperties";

    public List<DocumentField> getDisplayableFields() {
        return null;
    }

    public Object getFieldValue(final String fieldCodeName)
    {
        return null;
    }

    public String getName()
    {
        return fileName;
    }

    public String getDescription()
    {
        return null;
    }

    public final String getSequenceString() {
        return getCharSequence().toString();
    }

    /**
     * The sequence text comes from the parsed base calls.
     */
    @Override
    protected String getSequenceText() {
        return baseCalls;
    }

    public URN getURN()
    {
        return null;
    }

    public Date getCreationDate() {
        return fileDate;
    }
}
