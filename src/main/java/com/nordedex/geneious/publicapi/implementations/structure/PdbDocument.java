/*
 * Parses the text of a PDB record into chains and presents them as a structure document that is
 * also a sequence list. setDefaultValues makes one pass over the lines. TITLE and SOURCE lines
 * feed the description and organism fields, HEADER gives a four-character name, MODEL sets the
 * model for the lines after it, SEQRES lines build each chain's SEQRES residues, and ATOM lines
 * build each chain's atom residues, placed by residue number. Chains live in an ordered list, a
 * map keyed by chain and model, and a per-model map; parsing drops empty chains and then collapses
 * identical models. toXML and fromXML save and restore the chains, the sequence getters wrap each
 * chain as a cached sequence document, and toHTML prints the SEQRES and ATOM sequences side by
 * side.
 */
package com.nordedex.geneious.publicapi.implementations.structure;

import com.nordedex.geneious.publicapi.documents.AbstractPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocumentWithEditableAnnotations;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jebl.evolution.sequences.AminoAcidState;
import jebl.evolution.sequences.AminoAcids;
import jebl.evolution.sequences.NucleotideState;
import jebl.evolution.sequences.Nucleotides;
import jebl.evolution.sequences.SequenceType;
import jebl.evolution.sequences.State;

import org.jdom.Element;

/**
 * A molecular structure document parsed from a PDB record. The chains found in the SEQRES and ATOM
 * records are exposed as nucleotide and amino acid sequences; nonstandard residues in SEQRES records
 * are recorded as annotations.
 */
public class PdbDocument extends DefaultMolecularStructureDocument implements SequenceListDocument {
    /**
     * Creates a document with no chains; fromXML can then restore them.
     */
    public PdbDocument() {
        super();
    }

    /**
     * Record names are matched with startsWith at the beginning of each line in setDefaultValues,
     * so any line whose text begins with one of these is treated as that record.
     */
    private final String titleRecord = "TITLE";
    private final String sourceRecord = "SOURCE";
    private final String seqresRecord = "SEQRES";
    private final String headerRecord = "HEADER";

    /**
     * Field code under which the four-character name from the HEADER line is stored; getName and
     * getDisplayableFields read it back.
     */
    private final String pdbNameField = "PDBname";

    /**
     * Parses the structure text straight away. Malformed ATOM lines, or SEQRES lines whose chains
     * are out of order, raise IllegalArgumentException from here.
     */
    public PdbDocument(String name, Date createdDate, String structure) {
        setDefaultValues(name, createdDate, structure);
    }

    /**
     * Same parsing as the three-argument constructor, then the URN is assigned.
     */
    public PdbDocument(String name, Date createdDate, String structure, URN urn) {
        setDefaultValues(name, createdDate, structure);
        setURN(urn);
    }

    @Override
    public void fromXML(Element element) throws XMLSerializationException {
        // The superclass restores the structure text first; the fallback branch below depends on
        // that because it reparses getStructure().
        super.fromXML(element);
        Element chainsE = element.getChild("chains");
        // Without a saved chains element, the chains are rebuilt by parsing the stored structure
        // into a throwaway document and adopting its chain list.
        if (chainsE == null) {
            PdbDocument doc;
            try {
                doc = new PdbDocument("name", new Date(), getStructure());
            } catch (IllegalArgumentException e) {
                // A parse failure surfaces as an unchecked RuntimeException whose cause is an
                // XMLSerializationException with the same message.
                throw new RuntimeException(e.getMessage(), new XMLSerializationException(e.getMessage()));
            }
            this.chains = doc.chains;
        } else {
            for (Object chainO : chainsE.getChildren()) {
                Element chainE = (Element)chainO;
                String modelIdentifier = chainE.getChildText("identifier");
                // The "identifier" text is either "no chain", meaning a chain without an
                // identifier, or a chain character, of which only the first character is used. The
                // variable is then reused for the model identifier, which comes back null when
                // toXML omitted that element.
                Character chainIdentifier = (modelIdentifier.equals("no chain") ? null : modelIdentifier.charAt(0));
                modelIdentifier = chainE.getChildText("modelIdentifier");
                // Any text other than "amino acid" restores as a nucleotide chain, matching the
                // two values toXML writes.
                SequenceType sequenceType = (chainE.getChildText("sequenceType").equals("amino acid") ?
                    SequenceType.AMINO_ACID :
                    SequenceType.NUCLEOTIDE);
                // The offset is the residue number that maps to the first character of the atom
                // sequence.
                int offset = Integer.valueOf(chainE.getChildText("offset"));
                Chain chain = new Chain(
                    modelIdentifier,
                    chainIdentifier,
                    sequenceType,
                    chainE.getChildText("atomSequence"),
                    offset);
                String seqresString = chainE.getChildText("seqresSequence");
                // The stored SEQRES text was already padded with gaps by toXML, so it is appended
                // unchanged.
                chain.appendSeqres(seqresString);
                CharSequence noGaps = SequenceUtilities.removeGaps(seqresString);
                // seqresStart is recovered as the 1-based position of the first non-gap character.
                // For two gaps followed by MKV, the M is at index 2, giving 3. An empty or all-gap
                // SEQRES text gives -1, which suppresses the extracted-region annotation.
                chain.seqresStart = noGaps.length() == 0 ? -1 : seqresString.indexOf(noGaps.charAt(0)) + 1;
                // Copied into a fresh mutable list so that later nonstandard-residue annotations
                // can be added to it.
                chain.annotations = new ArrayList<SequenceAnnotation>(DefaultSequenceDocument.annotationsFromXML(chainE.getChild("annotations")));
                chains.add(chain);
                // Registered under the same key that parsing uses, so lookups by chain and model
                // find restored chains.
                chainsByKey.put(chainKey(chainIdentifier, modelIdentifier), chain);
            }
        }
    }

    @Override
    public Element toXML() {
        Element root = super.toXML();
        Element chainsE = new Element("chains");
        Chain chain;
        for (Chain chain1 : chains) {
            chain = chain1;
            // Called for its side effect. It pads seqresSequence with seqresStart - 1 leading gaps
            // and with trailing gaps up to the atom length, which is what lets fromXML recover
            // seqresStart from the saved text.
            chain.getSeqresSequence();  // sort out the start of the seqres sequence
            Element chainE = new Element("chain");
            Element e = new Element("identifier");
            // A null chain identifier is written as "no chain", the marker fromXML checks for.
            e.setText(chain.chainIdentifier == null ? "no chain" : chain.chainIdentifier.toString());
            chainE.addContent(e);
            // Omitted for chains outside MODEL records; fromXML then reads the model as null.
            if (chain.modelIdentifier != null) {
                e = new Element("modelIdentifier");
                e.setText(chain.modelIdentifier);
                chainE.addContent(e);
            }
            e = new Element("sequenceType");
            e.setText(chain.sequenceType == SequenceType.AMINO_ACID ? "amino acid" : "nucleotide");
            chainE.addContent(e);
            e = new Element("atomSequence");
            e.setText(chain.atomSequence.toString());
            chainE.addContent(e);
            e = new Element("seqresSequence");
            e.setText(chain.seqresSequence.toString());
            chainE.addContent(e);
            e = new Element("offset");
            // Written as decimal text and read back with Integer.valueOf.
            e.setText("" + chain.offset);
            chainE.addContent(e);
            chainE.addContent(DefaultSequenceDocument.sequenceAnnotationsToXML("annotations", chain.annotations));
            chainsE.addContent(chainE);
        }
        root.addContent(chainsE);
        return root;
    }

    @Override
    public void setDefaultValues(String name, Date createdDate, String structure) {
        super.setDefaultValues(name, createdDate, structure);

        // Each line is tested against the record names in turn; a line matching none of them is
        // ignored.
        String[] lines = structure.split("\\n");

        // State carried across lines. The title and organism accumulate, currentModel holds the
        // serial of the last MODEL line, and previousResidue holds the last ATOM residue position,
        // so that only the first atom of each residue is used and chain changes can be detected.
        String title = "";
        String organism = null;
        String currentModel = null;
        boolean sawFirstModel = false;
        ResiduePosition previousResidue = null;
        int titleCount = 0;
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];

            if (line.startsWith(titleRecord)) {
                titleCount++;
                String t = line.substring(titleRecord.length()).trim();
                String numTag = "" + titleCount + " ";
                // From the second TITLE line on, a leading continuation number equal to the line
                // count is stripped. On the second line, "2 OF THE PROTEIN" has numTag "2 " and
                // becomes "OF THE PROTEIN". Each piece is appended after a space, and the whole
                // title is trimmed at the end.
                t = (titleCount == 1 || !t.startsWith(numTag)) ? t : t.substring(numTag.length()).trim();
                title += " " + t;
            } else if (line.startsWith(sourceRecord)) {
                String s = line.substring(sourceRecord.length()).trim();
                // A scientific name, when present on the line, replaces any earlier organism; a
                // common name is looked for only while no organism has been found yet.
                int ind = s.indexOf("ORGANISM_SCIENTIFIC:");
                if (ind < 0 && organism == null) { // only look for a common name if we don't already have an organism.
                    ind = s.indexOf("ORGANISM_COMMON:");
                }
                if (ind >= 0) {
                    int semicolon = s.indexOf(';', ind);
                    if (semicolon < 0) {
                        semicolon = s.length();
                    }
                    // The value runs from just after the colon to the next semicolon or the end of
                    // the line and is not trimmed, so "ORGANISM_SCIENTIFIC: HOMO SAPIENS;" yields
                    // " HOMO SAPIENS" with its leading space.
                    organism = s.substring(s.indexOf(':', ind) + 1, semicolon);
                }

            } else if (line.startsWith(seqresRecord)) {
                Character chainID = seqresChainField.parseValue(line);

                // Chains are keyed by chain identifier plus current model, so the same identifier
                // under another model is a different key.
                boolean newChain = chainsByKey.get(chainKey(chainID, currentModel)) == null;

                // Shift applied to the fixed columns when the serial number overflows its columns
                // and pushes the rest of the line right. In a standard line the first space at or
                // after index 8 is at index 8 or 10, giving -2 (clamped to 0) or 0; a space at
                // index 11 gives a shift of 1.
                int position_first_char = Math.max(line.indexOf(" ", 8) - 9 + 1 - 2, 0);
                final Chain chain;
                if (newChain) {
                    // A new key whose chain identifier was already seen means that chain's SEQRES
                    // lines are not contiguous. This is rejected rather than starting a second
                    // chain with the same identifier.
                    if (chainIdentifiers().contains(chainID)) {
                        Character previousChainID = chains.get(chains.size() - 1).chainIdentifier;
                        throw new IllegalArgumentException(
                            "Chain lines out of order: " +
                                "this line is from chain " + chainID +
                                ", which we have already encountered, " +
                                "but the previous line was from chain " + previousChainID);
                    }
                    chain = addChain(currentModel, chainID);
                } else {
                    // For a known key, the most recently added chain is continued; this relies on
                    // each chain's SEQRES lines being contiguous.
                    chain = chains.get(chains.size() - 1);
                }
                // End column of the last non-blank character within the first 70. Residue names
                // sit in 3-character fields starting at column 20 and every 4 columns after that.
                // A line filled to column 70 yields 13 names, at columns 20, 24 and so on up to
                // 68.
                int position_last_char = line.substring(0, Math.min(line.length(), 70)).trim().length();
                for (int pos = 20; pos + 2 <= position_last_char; pos += 4) {
                    ResidueNameField field = new ResidueNameField(pos, pos + 2);
                    State residueState = parseResidueState(line, field, position_first_char);
                    if (residueState == null) {
                        // Unrecognised names become an unknown residue plus a "Nonstandard
                        // Residue" annotation carrying the original name.
                        chain.addNonstandardResidue(field.parseValue(line, position_first_char));
                    } else {
                        chain.appendSeqres(residueState);
                    }
                }
            } else if (line.startsWith(headerRecord)) {
                String[] pieces = line.split("\\s+");
                int n = pieces.length;
                // The last whitespace-separated token is kept as the PDB name only when it is
                // exactly four characters long.
                if (pieces[n - 1].length() == 4) {
                    setFieldValue(pdbNameField, pieces[n - 1]);
                }
                if (n > 1) {
                    SimpleDateFormat format = new SimpleDateFormat("dd-MMM-yy", Locale.ENGLISH);
                    try {
                        format.parse(pieces[n - 2]);  // don't actually need the date, but check that it's the right format
                    } catch (ParseException e) {
                        // never mind, then.
                    }
                }
            } else if (line.startsWith("MODEL")) {
                // Becomes true once a MODEL line arrives while a model is already current, that is
                // from the second MODEL record on, and stays true for later MODEL lines.
                sawFirstModel = (currentModel != null);
                // The model serial is the first token after "MODEL"; a bare MODEL line keeps the
                // previous model.
                String model = line.substring("MODEL".length()).trim();
                if (!"".equals(model)) {
                    currentModel = model.split("\\s+")[0];
                    if (currentModel.equals("")) {
                        currentModel = null;
                    }
                }
            } else if (line.startsWith("ATOM")) {
                try {
                    int start = 6;
                    // Length of the token starting at index 6. Up to five characters fit the
                    // standard serial columns; each extra character shifts the later fixed columns
                    // right by one, so a six-character token gives a shift of 1. With no space
                    // after index 6 the length is negative and the shift stays 0.
                    int residue_3_field_length = line.indexOf(" ", start) - start;
                    int residue_3_field_position = (residue_3_field_length <= 5 ? 0 : residue_3_field_length - 5);
                    // Reads the chain identifier from column 22 and the residue number from
                    // columns 23 to 26, both moved by the same shift.
                    ResiduePosition residuePos = parseResiduePosition(line, currentModel, residue_3_field_position);
                    // ResiduePosition.equals compares residue number and chain identifier, so
                    // later atoms of the same residue are skipped and only the first atom's
                    // residue name is used.
                    if (!residuePos.equals(previousResidue)) {
                        //The residue position has changed so we are looking at a new residue.
                        State residueState = parseResidueState(line, atomResidueNameField, residue_3_field_position);
                        // ATOM lines can create a chain that had no SEQRES lines.
                        Chain chain = chainsByKey.get(chainKey(residuePos.chainIdentifier, currentModel));
                        if (chain == null) {
                            chain = addChain(currentModel, residuePos.chainIdentifier);
                        }
                        if (previousResidue == null || residuePos.chainIdentifier == null || residuePos.chainIdentifier.equals(previousResidue.chainIdentifier)) {
                            //Either this is the first residue, the residue has no chain identifier, or it is in the same chain as the previous one.
                            if (previousResidue == null && residuePos.residueNumber < 1) {
                                //This is the first residue checked and it had a non-positive residue index.
                                //We'll assume this also means the atom sequence's offset should be set to match.
                                chain.setOffset(residuePos.residueNumber);
                            }
                        } else {
                            //We have moved on to a different chain. If we can determine a valid offset we'll set it.
                            if (residuePos.residueNumber > previousResidue.residueNumber) {
                                // Example: the previous residue is 120 on one chain and the new
                                // chain starts at 125, so the offset becomes 125. The gap is
                                // placed at number 124, which is character position 0, and residue
                                // 125 then lands at position 1. The chain looked up below is the
                                // same object fetched above.
                                chain.setOffset(residuePos.residueNumber);
                                Chain otherChain = chainsByKey.get(chainKey(residuePos.chainIdentifier, currentModel));
                                if (residuePos.residueNumber - previousResidue.residueNumber > 1) {
                                    //the previous chain finished before the next chain started so add a gap
                                    otherChain.addAtom(gapStateFor(otherChain.sequenceType), residuePos.residueNumber - 1);
                                }
                            } else if (residuePos.residueNumber < 1) {
                                //the new chain had a non-positive index for its first residue, maybe this is the offset?
                                chain.setOffset(residuePos.residueNumber);
                            }
                        }
                        // addAtom places the residue at character position residueNumber - offset
                        // + 1, filling skipped numbers with gaps.
                        chain.addAtom(residueState, residuePos.residueNumber);

                        previousResidue = residuePos;
                    }
                } catch (IllegalArgumentException tripLettersException) {
                    // The reported line number is the zero-based index into the split lines.
                    throw new IllegalArgumentException("Invalid file format on line "
                        + i + " of file: " + tripLettersException.getMessage(),
                        tripLettersException);
                }
            }
        }
        // drop chains that ended up without any residues
        for (Chain chain : new ArrayList<Chain>(chains)) {
            if (chain.getResidues().length() == 0) {
                removeChain(chain);
            }
        }
        if (currentModel != null) {
            // When more than one model was seen and the models have matching chains, the chains of
            // all but one model are removed. The model kept is the first entry the HashSet
            // iterator yields, which is not necessarily the first model in the file.
            if (sawFirstModel && chainsIdenticalAcrossModels()) { // keep only one model's chains
                Iterator<Map.Entry<String, List<Chain>>> it
                    = new HashSet<Map.Entry<String, List<Chain>>>(chainsByModel.entrySet()).iterator();
                Map.Entry<String, List<Chain>> entry = it.next();
                while (it.hasNext()) {
                    entry = it.next();
                    for (Chain chain : new ArrayList<Chain>(entry.getValue())) {
                        removeChain(chain);
                    }
                    chainsByModel.remove(entry.getKey());
                }
                sawFirstModel = false;
            }
            // With a single model left, model identifiers are cleared, so display names drop the
            // "Model" prefix and the serialised chains carry no model element.
            if (!sawFirstModel) {
                for (Chain chain : chains) {
                    chain.modelIdentifier = null;
                }
            }
        }

        if (title.length() > 0) {
            // The title was built with a leading space before each piece; trimming removes the
            // first one.
            setFieldValue(DocumentField.DESCRIPTION_FIELD.getCode(), title.trim());
        }
        if (organism != null) {
            setFieldValue(DocumentField.ORGANISM_FIELD.getCode(), organism);
        }
    }

    /**
     * Removes the chain from the ordered list and from its model's list. That model list must
     * exist, as addChain creates it.
     */
    private void removeChain(Chain chain) {
        chains.remove(chain);
        chainsByModel.get(chain.modelIdentifier).remove(chain);
    }

    /**
     * Compares each later model with the first in insertion order, chain by chain at equal
     * indices, on identifier, sequence type and residues. No models gives false; a single model
     * gives true.
     */
    private boolean chainsIdenticalAcrossModels() {
        Iterator<List<Chain>> chainsPerModelIt = chainsByModel.values().iterator();
        if (!chainsPerModelIt.hasNext()) {
            return false;
        }
        List<Chain> chainsInFirstModel = chainsPerModelIt.next();
        while (chainsPerModelIt.hasNext()) {
            List<Chain> chainsInModel = chainsPerModelIt.next();
            if (chainsInFirstModel.size() != chainsInModel.size()) {
                return false;
            }
            for (int i = 0; i < chainsInFirstModel.size(); i++) {
                Chain firstChain = chainsInFirstModel.get(i);
                Chain modelChain = chainsInModel.get(i);
                if (
                    firstChain.chainIdentifier != modelChain.chainIdentifier
                        || firstChain.sequenceType != modelChain.sequenceType
                        || !firstChain.getResidues().equals(modelChain.getResidues())
                    ) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Maps each model identifier to its chains in insertion order. Chains outside any MODEL record
     * sit under the null key, which LinkedHashMap allows.
     */
    Map<String, List<Chain>> chainsByModel = new LinkedHashMap<String, List<Chain>>();

    /**
     * Registers a new chain in the model map, the ordered list and the key map together, keeping
     * the three in step during parsing.
     */
    private Chain addChain(String modelIdentifier, Character chainIdentifier) {
        Chain chain = new Chain(modelIdentifier, chainIdentifier);
        List<Chain> chainsInModel = chainsByModel.get(modelIdentifier);
        if (chainsInModel == null) {
            chainsInModel = new ArrayList<Chain>();
            chainsByModel.put(modelIdentifier, chainsInModel);
        }
        chainsInModel.add(chain);
        chains.add(chain);
        chainsByKey.put(chainKey(chainIdentifier, modelIdentifier), chain);
        return chain;
    }

    /**
     * Joins the string forms of both parts, so null becomes "null". Chain A in model 2 gives "A2",
     * and a chain with neither gives "nullnull".
     */
    private String chainKey(Character chainIdentifier, String modelIdentifier) {
        return "" + chainIdentifier + modelIdentifier;
    }

    /**
     * A fixed-column PDB field with 1-based inclusive column bounds. The constructor rejects a
     * first column below 1, a last column before the first, and an empty description.
     */
    private abstract static class Field<T> {
        final int firstIndex;
        final int lastIndex;
        final String description;

        Field(String description, int firstIndex, int lastIndex) {
            if (firstIndex == 0) {
                throw new IllegalArgumentException("Indices in PDB document field count from 1");
            }
            if (firstIndex < 0) {
                throw new IllegalArgumentException("Indices in PDB document field must be greater than 0");
            }
            if (lastIndex < firstIndex) {
                throw new IllegalArgumentException("Last index in PDB document field must be greater than or equal to first index, but got " + lastIndex + " < " + firstIndex);
            }
            if (description == null || "".equals(description)) {
                throw new IllegalArgumentException("Description must be non-empty");
            }
            this.firstIndex = firstIndex;
            this.lastIndex = lastIndex;
            this.description = description;
        }

        /**
         * Gets the string at this field in this line.
         *
         * @param line   String to parse
         * @param offset offset to add to this field's indices, if appropriate
         * @return the string from this line, beginning at the first index and ending at the last index (counts from 1).
         */
        protected String getTokenFromLine(String line, int offset) throws IllegalArgumentException {
            // Only a line too short to reach the first column is rejected; a line ending inside
            // the field yields the truncated, trimmed text. For columns 23 to 26 with offset 0
            // this takes substring(22, 26).
            if (line.length() < firstIndex + offset) {
                throw new IllegalArgumentException(
                    "Expected token representing " + description + " at " + indicesToString(offset)
                        + " but line had only " + line.length() + " characters. Line was: " + line);
            }
            return line.substring(firstIndex + offset - 1, Math.min(lastIndex + offset, line.length())).trim();
        }

        abstract T parseValue(String line, int offset) throws IllegalArgumentException;

        T parseValue(String line) throws IllegalArgumentException {
            return parseValue(line, 0);
        }

        /**
         * Column numbers include the shift, matching the columns actually read.
         */
        public String indicesToString(int offset) {
            return "characters " + (firstIndex + offset) + " to " + (lastIndex + offset);
        }

        @Override
        public String toString() {
            return description + " at " + indicesToString(0);
        }
    }

    /**
     * Residue number in columns 23 to 26. Non-integer text becomes an IllegalArgumentException,
     * which setDefaultValues rethrows with the line index.
     */
    private static final Field<Integer> residueNumberField = new Field<Integer>("residue sequence number", 23, 26) {
        @Override
        Integer parseValue(String line, int offset) throws IllegalArgumentException {
            String value;
            value = getTokenFromLine(line, offset);
            try {
                return Integer.valueOf(value);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException(
                    "Expected integer representing " + description + " at " + indicesToString(offset)
                        + " but found \"" + value + "\"");
            }
        }
    };

    /**
     * Chain identifier in column 22 of ATOM lines and column 12 of SEQRES lines; a blank column
     * yields null.
     */
    private static final Field<Character> atomChainField = new ChainIdentifierField(22, 22);
    private static final Field<Character> seqresChainField = new ChainIdentifierField(12, 12);

    private static class ChainIdentifierField extends Field<Character> {
        ChainIdentifierField(int firstIndex, int lastIndex) {
            super("chain identifier", firstIndex, lastIndex);
        }

        @Override
        Character parseValue(String line, int offset) throws IllegalArgumentException {
            String token = getTokenFromLine(line, offset);
            return "".equals(token) ? null : token.charAt(0);
        }
    }

    /**
     * Residue name in columns 18 to 20 of ATOM lines; blank text is an error rather than an
     * unknown residue.
     */
    private static final ResidueNameField atomResidueNameField = new ResidueNameField(18, 20) {
        @Override
        String parseValue(String line, int offset) throws IllegalArgumentException {
            String nameFromLine = getTokenFromLine(line, offset);
            if ("".equals(nameFromLine)) {
                throw new IllegalArgumentException("Expected token representing " + description + " at " + indicesToString(offset)
                + " but there was only whitespace at that position");
            }
            return nameFromLine;
        }
    };

    /**
     * Residue name field used for both ATOM and SEQRES names. Blank text throws, and the
     * overridden token reader differs from the base only in leaving the line text out of its
     * message.
     */
    private static class ResidueNameField extends Field<String> {
        ResidueNameField(int firstIndex, int lastIndex) {
            super("residue name", firstIndex, lastIndex);
        }

        @Override
        String parseValue(String line, int offset) throws IllegalArgumentException {
            String nameFromLine = getTokenFromLine(line, offset);
            if ("".equals(nameFromLine)) {
                throw new IllegalArgumentException("Expected token representing " + description + " at " + indicesToString(offset)
                    + " but there was only whitespace at that position");
            }
            return nameFromLine;
        }

        @Override
        protected String getTokenFromLine(String line, int offset) throws IllegalArgumentException {
            if (line.length() < firstIndex + offset) {
                throw new IllegalArgumentException(
                    "Expected token representing " + description + " at characters " + (firstIndex + offset) + " to "
                        + (lastIndex + offset) + " but line had only " + line.length() + " characters");
            }
            return line.substring(firstIndex + offset - 1, Math.min(lastIndex + offset, line.length())).trim();
        }
    }

    /**
     * Identifies one residue by number and chain identifier; equals compares the chain identifiers
     * with ==.
     */
    private class ResiduePosition {
        private final int residueNumber;
        private final Character chainIdentifier;

        ResiduePosition(int residueNumber, Character chainIdentifier) {
            this.residueNumber = residueNumber;
            this.chainIdentifier = chainIdentifier;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof ResiduePosition)) {
                return false;
            }
            ResiduePosition other = (ResiduePosition)o;
            return residueNumber == other.residueNumber && chainIdentifier == other.chainIdentifier;
        }

        @Override
        public int hashCode() {
            return residueNumber + 17 * chainIdentifier.hashCode();
        }
    }

    /**
     * The same column shift is applied to both the chain and the residue number fields.
     */
    private ResiduePosition parseResiduePosition(String atomLine, String currentModel, int offset) throws IllegalArgumentException {
        Character chainIdentifier = atomChainField.parseValue(atomLine, offset);
        int residueNumber = residueNumberField.parseValue(atomLine, offset);
        return new ResiduePosition(residueNumber, chainIdentifier);
    }


    /**
     * Holds two parallel sequences for one chain: the SEQRES residues in file order, and the atom
     * residues placed by residue number relative to offset. seqresStart is the 1-based character
     * position of the first atom entry, or -1 until one arrives. cachedDocument is built on the
     * first request and reused after that.
     */
    private class Chain {
        private String modelIdentifier;
        final Character chainIdentifier;
        SequenceType sequenceType;
        private StringBuilder atomSequence = new StringBuilder();
        private StringBuilder seqresSequence = new StringBuilder();
        /**
         * With the default of 1, residue number 1 maps to character position 1.
         */
        private int offset = 1;
        private int seqresStart = -1;
        private List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>();

        private SequenceDocument cachedDocument;


        Chain(String modelIdentifier, Character chainIdentifier) {
            this.modelIdentifier = modelIdentifier;
            this.chainIdentifier = chainIdentifier;
        }

        /**
         * Constructor for restoring a chain from the XML representation
         *
         * @param modelIdentifier
         * @param chainIdentifier
         * @param sequenceType
         * @param atomSequence
         * @param offset
         */
        Chain(String modelIdentifier, Character chainIdentifier, SequenceType sequenceType, String atomSequence, int offset) {
            this.sequenceType = sequenceType;
            this.modelIdentifier = modelIdentifier;
            this.chainIdentifier = chainIdentifier;
            // With assertions enabled, an empty saved atom sequence is rejected.
            assert atomSequence.length() != 0;
            this.atomSequence.append(atomSequence);
            this.offset = offset;
        }

        /**
         * @return length of the chain, based on contents of the <tt>SEQRES</tt> records.
         */
        int length() {
            return getSeqresSequence().length();
        }

        /**
         * Pads only when SEQRES is shorter than the atom sequence: seqresStart - 1 leading gaps,
         * then trailing gaps up to the atom length, and the padded text replaces the field.
         * Example: seqresStart 3, SEQRES MKV and an atom length of 7 give two gaps, MKV and two
         * gaps.
         */
        String getSeqresSequence() {
            if (seqresSequence.length() < getAtomSequence().length()) {
                StringBuilder padSeqres = new StringBuilder();
                State padding = gapStateFor(sequenceType);
                for (int i = 0; i < seqresStart - 1; i++) {
                    padSeqres.append(padding);
                }
                padSeqres.append(seqresSequence);
                while (padSeqres.length() < getAtomSequence().length()) {
                    padSeqres.append(padding);
                }
                seqresSequence = padSeqres;
            }
            return seqresSequence.toString();
        }

        String getAtomSequence() {
            // Pads atomSequence in place with gap characters up to the SEQRES length, so after
            // both getters run the two sequences have equal length.
            while (atomSequence.length() < seqresSequence.length()) {
                atomSequence.append(AminoAcids.getGapState().getName().charAt(0));
            }
            return atomSequence.toString();
        }

        /**
         * Adds the atom state at the given residue number.
         *
         * @param residue           the atom state, or null if the atom is not recognized, in which case
         *                          a "?" is recorded.
         * @param residueSequenceId the number assigned to this residue in the pdb file.
         */
        void addAtom(State residue, int residueSequenceId) {
            if (sequenceType == null && residue != null) {
                sequenceType = sequenceTypeOf(residue);
            }

            // Example: offset 1, residue number 5 and an atom sequence of length 2 give charPos 5.
            // Two gaps are appended to reach length 4, and the residue becomes character 5. With
            // offset -3, residue number -3 maps to position 1.
            int charPos = residueSequenceId - offset + 1;

            // With assertions enabled, residue numbers must not move back past the current end of
            // the sequence.
            assert charPos >= atomSequence.length();

            // fill any skipped residue numbers with gaps
            while (atomSequence.length() < charPos - 1) {
                atomSequence.append(AminoAcids.getGapState().getCode().charAt(0));
            }
            // Records where the first appended entry, residue or gap, sits in the atom sequence.
            if (seqresStart == -1) {
                seqresStart = charPos;
            }
            atomSequence.append(residue == null ? "?" : residue.getCode().charAt(0));
        }

        void appendSeqres(String s) {
            seqresSequence.append(s);
        }

        void appendSeqres(State s) {
            // The type comes from the first recognised SEQRES residue unless it is already set.
            if (sequenceType == null) {
                sequenceType = sequenceTypeOf(s);
            }
            seqresSequence.append(s.getCode());
        }

        void setOffset(int offset) {
            // With assertions enabled, the offset may be set only once, while it still has its
            // default value.
            assert this.offset == 1;
            this.offset = offset;
        }

        /**
         * Returns null for chains of any other type, so each chain appears in at most one of the
         * two sequence lists. The document is built from the chain's state at the first call and
         * reused afterwards.
         */
        NucleotideSequenceDocument getNucleotideDocument() {
            if (SequenceType.NUCLEOTIDE.equals(sequenceType)) {
                if (cachedDocument == null) {
                    String displayName = getDisplayName();
                    cachedDocument = new PdbNucleotideSequenceWithEditableAnnotations(
                        displayName, getResidues(), seqresStart, annotations);
                }
                return (NucleotideSequenceDocument)cachedDocument;
            } else {
                return null;
            }
        }

        /**
         * Amino acid counterpart of getNucleotideDocument. Both share cachedDocument, and the type
         * check keeps it consistent with the cast.
         */
        AminoAcidSequenceDocument getAminoAcidDocument() {
            if (SequenceType.AMINO_ACID.equals(sequenceType)) {
                if (cachedDocument == null) {
                    cachedDocument = new PdbAminoAcidSequenceWithEditableAnnotations(
                        getDisplayName(), getResidues(), seqresStart, annotations);
                }
                return (AminoAcidSequenceDocument)cachedDocument;
            } else {
                return null;
            }
        }

        private String getDisplayName() {
            // For example "Model 2 Chain A", or "Chain " with a trailing space when there is no
            // identifier.
            String displayName = "Chain " + (chainIdentifier == null ? "" : chainIdentifier);
            if (modelIdentifier != null) {
                displayName = "Model " + modelIdentifier + " " + displayName;
            }
            return displayName;
        }

        private CharSequence getResidues() {
            // Prefers the SEQRES residues with gaps removed and falls back to the atom residues
            // when SEQRES has none. Calling getSeqresSequence also pads SEQRES as a side effect.
            CharSequence withoutGaps = SequenceUtilities.removeGaps(getSeqresSequence());
            if (withoutGaps.length() == 0) {
                withoutGaps = SequenceUtilities.removeGaps(getAtomSequence());
            }
            return withoutGaps;
        }

        void addNonstandardResidue(String seqresName) {
            // Appends the unknown state's code and annotates its 1-based position. After two
            // SEQRES residues, the nonstandard one sits at position 3 and gets an interval from 3
            // to 3 named after the original residue name. A chain with no type yet takes the amino
            // acid unknown state.
            appendSeqres(unknownStateFor(sequenceType).getCode());
            int end = seqresSequence.length();  // inclusive
            SequenceAnnotationInterval seqresInterval = new SequenceAnnotationInterval(end, end);
            SequenceAnnotation annotation = new SequenceAnnotation(seqresName, "Nonstandard Residue", seqresInterval);
            annotations.add(annotation);
        }

        private State unknownStateFor(SequenceType type) {
            return type == SequenceType.NUCLEOTIDE ? Nucleotides.UNKNOWN_STATE : AminoAcids.UNKNOWN_STATE;
        }
    }

    private class PdbNucleotideSequenceWithEditableAnnotations extends PdbSequenceWithEditableAnnotations implements NucleotideSequenceDocument {
        PdbNucleotideSequenceWithEditableAnnotations(String name, CharSequence residues, int seqresStart, List<SequenceAnnotation> annotations) {
            super(name, residues, seqresStart, annotations);
        }
    }

    private class PdbAminoAcidSequenceWithEditableAnnotations extends PdbSequenceWithEditableAnnotations implements AminoAcidSequenceDocument {
        PdbAminoAcidSequenceWithEditableAnnotations(String name, CharSequence residues, int seqresStart, List<SequenceAnnotation> annotations) {
            super(name, residues, seqresStart, annotations);
        }
    }

    /**
     * Sequence view of one chain. The residues are stored without gaps and the annotations are
     * copied; an extracted-region annotation is added unless the supplied annotations already
     * contain one.
     */
    private abstract class PdbSequenceWithEditableAnnotations extends AbstractPluginDocument implements SequenceDocumentWithEditableAnnotations {
        private final String name;
        private final CharSequence sequence;
        private final List<SequenceAnnotation> annotations;

        PdbSequenceWithEditableAnnotations(String name, CharSequence sequence, int seqresStart, List<SequenceAnnotation> annotations) {
            this.name = name;
            this.sequence = SequenceUtilities.removeGaps(sequence);
            // Copied so that the chain's own list and this document's list can change
            // independently.
            this.annotations = new ArrayList<SequenceAnnotation>(annotations);
            if (!hasExtractedRegion()) {
                SequenceAnnotation seqresAnnotation = createExtractedRegionAnnotation(seqresStart);
                if (seqresAnnotation != null) {
                    this.annotations.add(seqresAnnotation);
                }
            }
        }

        public String getName() {
            return name;
        }

        public String getDescription() {
            return "";
        }

        public String toHTML() {
            return SequenceUtilities.toHTMLFragment(this, null);
        }

        public String getSequenceString() {
            return sequence.toString();
        }

        public int getSequenceLength() {
            return sequence.length();
        }

        public SequenceCharSequence getCharSequence() {
            return SequenceCharSequence.valueOf(sequence);
        }

        public List<SequenceAnnotation> getSequenceAnnotations() {
            return annotations;
        }


        private boolean hasExtractedRegion() {
            for (SequenceAnnotation annotation : annotations) {
                if ("extracted region".equals(annotation.getType())) {
                    return true;
                }
            }
            return false;
        }

        private SequenceAnnotation createExtractedRegionAnnotation(int firstSeqresResidue) {
            // -1 means no atom entry was placed, so no annotation is made.
            if (firstSeqresResidue == -1) {
                return null;
            }
            // Example: seqresStart 3 and a 10-residue sequence give an extracted interval of 3 to
            // 12, while the annotation itself covers positions 1 to 10.
            SequenceAnnotationInterval seqresInterval = new SequenceAnnotationInterval(
                firstSeqresResidue, firstSeqresResidue + this.sequence.length() - 1);
            SequenceAnnotation seqresAnnotation = new SequenceAnnotation("Modified Numbering " + seqresInterval.toString(), "extracted region");
            seqresAnnotation.addInterval(1, this.sequence.length());
            seqresAnnotation.addQualifier("Extracted interval", seqresInterval.toString());
            return seqresAnnotation;
        }

        public boolean isCircular() {
            return false;
        }

        public void setAnnotations(List<SequenceAnnotation> annotations) {
            // Replaces the contents in place, so the list returned by getSequenceAnnotations
            // reflects the change.
            this.annotations.clear();
            this.annotations.addAll(annotations);
        }
    }

    /**
     * All chains in the order they were created; chainsByKey maps chainKey values to the same
     * objects.
     */
    private List<Chain> chains = new ArrayList<Chain>();
    private Map<String, Chain> chainsByKey = new HashMap<String, Chain>();

    /**
     * Identifiers in chain order; null appears for chains without one.
     */
    private List<Character> chainIdentifiers() {
        List<Character> chainIDs = new ArrayList<Character>();
        for (Chain chain : chains) {
            chainIDs.add(chain.chainIdentifier);
        }
        return chainIDs;
    }

    /**
     * Null, as for a chain with no type yet, gives the amino acid gap.
     */
    private static State gapStateFor(SequenceType sequenceType) {
        return sequenceType == SequenceType.NUCLEOTIDE ? Nucleotides.GAP_STATE : AminoAcids.GAP_STATE;
    }

    /**
     * Only amino acid and nucleotide states are accepted; anything else, including null, throws.
     */
    private static SequenceType sequenceTypeOf(State state) {
        if (state == null) {
            throw new IllegalArgumentException("state is null");
        }
        if (state instanceof AminoAcidState) {
            return SequenceType.AMINO_ACID;
        }
        if (!(state instanceof NucleotideState)) {
            throw new IllegalArgumentException("Unknown state");
        }
        return SequenceType.NUCLEOTIDE;
    }

    /**
     * Parses a residue name from the given field of a line and maps it to an amino acid or nucleotide state.
     *
     * @param line                    line to parse the residue name from
     * @param residueNameFieldPos     field holding the residue name
     * @param position_last_character offset to add to the field's indices
     * @return null if the residue is not recognized.
     */
    private static State parseResidueState(String line, ResidueNameField residueNameFieldPos, int position_last_character) {
        // Lookup order: the upper-cased name against amino acid triplet codes, then a
        // one-character name as a nucleotide, then a two-character name starting with D with the D
        // dropped, so DA is looked up as A. Anything else returns null, which callers treat as
        // nonstandard. The nucleotide branches return whatever Nucleotides.getState gives.
        String residueName = residueNameFieldPos.parseValue(line, position_last_character);
        AminoAcidState state = aminoAcidsByName.get(residueName.toUpperCase());
        if (state != null) {
            return state;
        } else if (residueName.length() == 1) {
            return Nucleotides.getState(residueName);
        } else if (residueName.length() == 2 && residueName.startsWith("D")) { // nucleotide starting with D
            return Nucleotides.getState(residueName.substring(1));
        } else {
            return null;
        }
    }

    /**
     * Built once when the class loads, keyed by each canonical amino acid's triplet code in upper
     * case.
     */
    private static Map<String, AminoAcidState> aminoAcidsByName = new HashMap<String, AminoAcidState>() {
        {
            for (State state : AminoAcids.getCanonicalStates()) {
                AminoAcidState acid = (AminoAcidState)state;
                put(AminoAcids.getTripletCode(acid).toUpperCase(), acid);
            }
        }
    };

    @Override
    public List<DocumentField> getDisplayableFields() {
        // Only fields that have a value are listed; the PDB name field descriptor is created anew
        // on each call.
        List<DocumentField> fields = new ArrayList<DocumentField>();
        if (getFieldValue(DocumentField.DESCRIPTION_FIELD.getCode()) != null) {
            fields.add(DocumentField.DESCRIPTION_FIELD);
        }
        if (getFieldValue(DocumentField.ORGANISM_FIELD.getCode()) != null) {
            fields.add(DocumentField.ORGANISM_FIELD);
        }
        if (getFieldValue(pdbNameField) != null) {
            fields.add(new DocumentField("PDB name", "Name in PDB", pdbNameField, String.class, true, false));
        }
        return fields;
    }

    /**
     * Returns the text of the HEADER line (the first line of the structure) up to the first run of three spaces,
     * or an empty string if there is no such line.
     */
    private String pdbIdFromHeader() {
        // Works on the first line only, returning an empty string if the structure has no newline
        // or the first line does not begin with "HEADER ".
        String structure = getStructure();
        int index = structure.indexOf("\n");
        if (index < 0) {
            return "";
        }
        String firstLine = structure.substring(0, index);
        String HEADER_PREFIX = "HEADER ";
        if (!firstLine.startsWith(HEADER_PREFIX)) {
            return "";
        }

        firstLine = firstLine.substring(HEADER_PREFIX.length());
        int firstNonSpaceIndex = 0;
        // Skips leading spaces but stops before the last character, so a non-empty remainder is
        // never reduced to empty.
        while (firstNonSpaceIndex < firstLine.length() - 1) {
            if (firstLine.charAt(firstNonSpaceIndex) != ' ') {
                break;
            }
            firstNonSpaceIndex += 1;
        }
        firstLine = firstLine.substring(firstNonSpaceIndex);
        int tripleSpaceIndex = firstLine.indexOf("   ");

        // Cut at the first run of three spaces if it comes after the first character: "HEADER
        // HYDROLASE   more" gives "HYDROLASE".
        if (tripleSpaceIndex > 0) {
            firstLine = firstLine.substring(0, tripleSpaceIndex);
        }
        return firstLine;
    }

    @Override
    public String getName() {
        // The header text, followed by the stored four-character name in parentheses when one was
        // found.
        String name = pdbIdFromHeader();
        String nameFromFile = (String)this.getFieldValue(pdbNameField);
        if (nameFromFile == null) {
            return name;
        } else {
            return name + " (" + nameFromFile + ")";
        }
    }

    @Override
    public String getDescription() {
        return null;
    }

    private void appendSequenceLine(StringBuilder html, String prefix, int chainIndex, int offset, boolean seqres) {
        Chain chain = chains.get(chainIndex);
        // Both labels are eight characters wide, so the sequences line up whether or not the chain
        // has an identifier.
        String chainID = chain.chainIdentifier == null ? "        " : "chain " + chain.chainIdentifier + " ";
        if (offset == 0) {
            html.append(escapeHtml(prefix + chainID));
        } else {
            // continuation lines are indented by the width of the prefix
            char[] spaces = new char[(prefix + chainID).length()];
            Arrays.fill(spaces, ' ');
            html.append(new String(spaces));
        }
        // Takes a slice of at most 60 characters, bounded by length(). The padding getters make
        // both sequences equal in length, so the same bound suits SEQRES and ATOM.
        html.append(escapeHtml((seqres ? chain.getSeqresSequence() : chain.getAtomSequence()).substring(offset, Math.min(offset + 60, chain.length()))));
        html.append("\n");
    }

    /**
     * Replaces the five HTML-sensitive characters with entities; all other characters pass
     * through.
     */
    private static String escapeHtml(String text) {
        StringBuilder escaped = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': escaped.append("&amp;"); break;
                case '<': escaped.append("&lt;"); break;
                case '>': escaped.append("&gt;"); break;
                case '"': escaped.append("&quot;"); break;
                case '\'': escaped.append("&#39;"); break;
                default: escaped.append(c);
            }
        }
        return escaped.toString();
    }

    @Override
    public String toHTML() {
        if (chains.isEmpty()) {
            // With no chains, the raw record is shown escaped inside a pre block.
            return "This document contains neither nucleotide nor protein sequences. Contents of PDB record:<pre>\n" + escapeHtml(getStructure()) + "</pre>";
        }

        StringBuilder html = new StringBuilder("");
        html.append("<p><b><pre>\n");
        String seqresPrefix = "SEQRES ";
        String atomPrefix = "  ATOM ";
        char[] fill = new char[15];
        Arrays.fill(fill, ' ');
        // Fifteen spaces equal "SEQRES " plus an eight-character chain label, so column 1 of the
        // ruler sits over the first residue.
        String spaces = new String(fill);
        html.append(spaces).append("1        10        20        30        40        50        60");   // line number decoration
        html.append("\n");
        html.append(spaces).append("|        |         |         |         |         |         | ");
        html.append("\n");
        for (int i = 0; i < chains.size(); i++) {
            // wrap sequences to 60 characters per line
            for (int offset = 0; offset < chains.get(i).length(); offset += 60) {
                // Each 60-residue block is printed as a SEQRES line, then an ATOM line, then a
                // blank line, with one more blank line after each chain.
                appendSequenceLine(html, seqresPrefix, i, offset, true);
                appendSequenceLine(html, atomPrefix, i, offset, false);
                html.append("\n");
            }
            html.append("\n");

        }
        return html.toString();
    }

    @Override
    public String toString() {
        return "PdbDocument[" + getStructure() + "]";
    }

    /**
     * @return a list of the nucleotide sequences in this document.
     */
    public List<NucleotideSequenceDocument> getNucleotideSequences() {
        List<NucleotideSequenceDocument> nucs = new ArrayList<NucleotideSequenceDocument>();
        for (Chain chain : chains) {
            NucleotideSequenceDocument doc = chain.getNucleotideDocument();
            if (doc != null) {
                nucs.add(doc);
            }
        }
        return nucs;
    }

    /**
     * @return a list of the amino acid sequences in this document.
     */
    public List<AminoAcidSequenceDocument> getAminoAcidSequences() {
        // One document per amino acid chain, in chain order; repeated calls return the same cached
        // objects.
        List<AminoAcidSequenceDocument> acids = new ArrayList<AminoAcidSequenceDocument>();
        for (Chain chain : chains) {
            AminoAcidSequenceDocument doc = chain.getAminoAcidDocument();
            if (doc != null) {
                acids.add(doc);
            }
        }
        return acids;
    }
}
