/*
 * Wraps the bytes of an ABI trace file as an editable chromatogram sequence document. The file
 * constructor reads the bytes that follow an optional header prefix and parses them with BioJava's
 * ABITrace, rejecting files the parser fails on or that hold no base calls. Getters for the
 * sequence, site positions and qualities return values stored in a SequencePropertiesStorage when
 * set, and otherwise read from the trace, which parseTrace builds on first use. Overriding the
 * sequence string marks the document as modified, which prefixes its name and makes export refuse
 * to write the raw bytes. toXML and fromXML persist the name, date, raw bytes and stored values.
 */
package com.nordedex.plugins.abi;

import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.sequence.ChromatogramDocument;
import com.nordedex.geneious.publicapi.documents.sequence.EditableNucleotideGraphSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideGraphSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.SequencePropertiesStorage;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.utilities.Base64Coder;
import com.nordedex.utilities.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import jebl.evolution.sequences.Nucleotides;

import org.biojava.bio.program.abi.ABITrace;
import org.biojava.bio.seq.DNATools;
import org.biojava.bio.symbol.AtomicSymbol;
import org.biojava.bio.symbol.IllegalSymbolException;
import org.jdom.Element;

/**
 * Represents a ABI Trace file
 */
public class ABIPluginDocument implements ChromatogramDocument, EditableNucleotideGraphSequenceDocument {

	private String fileName;
	private Date date;
	/**
	 * Holds the file's bytes minus the skipped header, so export writes them back byte for byte
	 * and toXML can persist them.
	 */
	private byte[] rawData = null;
	/**
	 * Built from rawData by parseTrace on first need and reused afterwards; it stays null after
	 * the no-argument constructor until a getter triggers parsing.
	 */
	private ABITrace trace = null;

	public ABIPluginDocument() {

	}

	/**
	 * abiHeaderSkip bytes at the start are discarded before the data; the importer passes 0 for
	 * files starting with ABIF and 128 when ABIF follows a 128-byte prefix.
	 */
	public ABIPluginDocument(File f, int abiHeaderSkip) throws IOException, DocumentImportException {
		this.fileName = f.getName();
		this.date = new Date(f.lastModified());

		try {

			InputStream is = new FileInputStream(f);
			if (abiHeaderSkip > 0) {
				//Probably 128.  Read through the unwanted header.
				byte[] headerBytes = new byte[abiHeaderSkip];
				int headerBytesRead = is.read(headerBytes, 0, headerBytes.length);
				assert headerBytesRead == abiHeaderSkip;
			}

			// The buffer excludes the skipped prefix: a 10,000-byte file with 128 skipped gives a
			// 9,872-byte buffer.
			long fileLength = f.length() - abiHeaderSkip;
			rawData = new byte[(int)fileLength];
			long bytesRead = is.read(rawData);
			// A single read must fill the whole buffer, or the import fails.
			if (bytesRead != fileLength) {

				throw new IOException("failed to read file");
			}
		} catch (FileNotFoundException e) {
			throw new IOException(e.getMessage());
		}
		try{
			// Any exception from parsing becomes a DocumentImportException, so callers see one
			// import error type.
			parseTrace();
		}catch(Exception e){
			throw new DocumentImportException("Probably invalid ABI file. (BioJava can't parse it)");//this would be thrown if biojava can't parse it
		}
		// A parsed trace with no called bases is rejected even though BioJava accepted it.
		if(trace.getSequenceLength() <= 0) throw new DocumentImportException("Sorry, raw ABI files are not supported yet (" + f.getName() + ").");//this would be happening if the file is raw
		// Runs the shared validity check against this object, so it reads through the getters
		// below.
		DefaultNucleotideGraphSequence.checkChromatogramValidity(this);//checks traces and basecall positions
	}

	/**
	 * Building only when trace is null lets every getter call this first at little cost.
	 */
	private void parseTrace() {
		if (this.trace == null) {
			trace = new ABITrace(rawData);
		}

	}

	public void export(OutputStream os) throws IOException {
		if (isModified())
			throw new IOException("This document has been modified. It can no longer be exported in its original format.");
		os.write(rawData);
	}

	public Element toXML() {
		Element root = new Element("ABIDocument");
		Utils.addTextElement(root, "name", fileName);

		Element dateElement = new Element("date");
		dateElement.setText("" + date.getTime());
		root.addContent(dateElement);

		// rawData goes through Base64Coder.a and is stored as text under "rawdata"; fromXML passes
		// that text back through the char[] overload.
		char[] encoded = Base64Coder.a(rawData);
		String s = new String(encoded);
		Utils.addTextElement(root, "rawdata", s);
		
		Element propertiesE = properties.toXML("GeneiousOverrideProperties");
		if(propertiesE!=null)
			root.addContent(propertiesE);
		return root;
	}

	public void fromXML(Element element) {
		this.fileName = element.getChildText("name");
		String dataS = element.getChildText("date");
		try {
			// An unparsable date leaves date as it was, which is null for a document made by the
			// no-argument constructor.
			this.date = new Date(Long.parseLong(dataS));
		} catch (NumberFormatException e) {
			//swallow
		}
		char[] encoded = element.getChildText("rawdata").toCharArray();
		rawData = Base64Coder.a(encoded);
		
		properties.fromXML(element.getChild("GeneiousOverrideProperties"));
		
	}

	public List getDisplayableFields() {
		return null;
	}

	public Object getFieldValue(String name) {
		return null;
	}

	public String getName() {
		if (isModified())
			return "modified " + fileName;
		return fileName;
	}

	public String getDescription() {
		return null;
	}

	/**
	 * A stored sequence string wins over the one parsed from the trace.
	 */
	public String getSequenceString() {
		if(properties.getSequenceString() != null){
			return properties.getSequenceString();
		}
		parseTrace();
		return trace.getSequence().seqString();
	}

	public List getSequenceAnnotations() {
		if(properties.getSequenceAnnotations() != null){
			return properties.getSequenceAnnotations();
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
		parseTrace();
		return trace.getTraceLength();
	}

	/**
	 * Indexed by nucleotide state index, so a channel number picks the matching BioJava DNA symbol
	 * whose trace getGraphValues returns.
	 */
	private static AtomicSymbol[] symbols = new AtomicSymbol[Nucleotides.getCanonicalStateCount()];

	static {
		symbols[Nucleotides.A_STATE.getIndex()] = DNATools.a();
		symbols[Nucleotides.G_STATE.getIndex()] = DNATools.g();
		symbols[Nucleotides.C_STATE.getIndex()] = DNATools.c();
		symbols[Nucleotides.T_STATE.getIndex()] = DNATools.t();
	}


	public int[] getGraphValues(int channel) {
		parseTrace();
		try {
			// The channel is used directly as an index into symbols.
			return trace.getTrace(symbols[channel]);
		} catch (IllegalSymbolException e) {
			return null;
		}
	}

	public int[] getGraphSitePositions() {
		if(properties.getGraphSitePositions() != null){
			return properties.getGraphSitePositions();
		}
		parseTrace();
		return trace.getBasecalls();
	}

	public int[] getGraphQualities() {
		if(properties.getGraphQualities() != null){
			return properties.getGraphQualities();
		}
		parseTrace();
		return trace.getConf();
	}

	// --- Editing functionality ---

	private SequencePropertiesStorage properties = new SequencePropertiesStorage();

	public void setSequenceStringAndAnnotations(String sequenceString, List annotations) {
		properties.setSequenceStringAndAnnotations(sequenceString, annotations);
	}

	public void setGraphSitePositions(int[] sitePositions) {
		properties.setGraphSitePositions(sitePositions);
	}

	public void setGraphQualities(int[] qualities) {
		properties.setGraphQualities(qualities);
	}

	/**
	 * @return True if the sequence string of this document has been overridden
	 */
	private boolean isModified() {
		// Only the sequence-string override counts; storing positions or qualities alone leaves
		// getName and export unchanged.
		return properties.getSequenceString() != null;
	}

}
