/*
 * Turns the text of a PDB structure file into per-chain residue sequences and offers them as amino
 * acid or nucleotide sequence documents. setDefaultValues walks the lines once. It stores
 * compound, organism and header values as document fields, builds each chain's SEQRES sequence
 * from residue names in file order, and builds its ATOM sequence from the first ATOM line of each
 * residue, placed by residue number. Each chain keeps its two sequences in StringBuilders, and the
 * getters pad them with gaps against each other, so reads should go through the getters rather
 * than the raw builders. toXML and fromXML store and restore the chains, and toHTML, getName and
 * the sequence-list methods read them.
 */
package com.nordedex.geneious.publicapi.implementations.structure;

import com.nordedex.geneious.publicapi.documents.AbstractPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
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
 * As a SequenceListDocument it hands its chains to callers as separate sequence documents.
 */
public class PdbDocument extends DefaultMolecularStructureDocument implements SequenceListDocument {

    /**
     * Leaves the chain list empty until fromXML or setDefaultValues fills it.
     */
    public PdbDocument() {}

    /**
     * Record tags are matched with startsWith at the start of each line; PDBcompound is also the
     * field code for the compound text.
     */
    private final String PDBcompound = "COMPND";
    private final String PDBsource = "SOURCE";
    private final String PDBseq = "SEQRES";
    private final String PDBheader = "HEADER";
    /**
     * Field code for the four-character name taken from the HEADER line; getName reads the same
     * code as a literal.
     */
    private final String PDBname = "PDBname";

    /**
     * Parses content at once, so a malformed ATOM or SEQRES line makes construction throw
     * IllegalArgumentException.
     */
    public PdbDocument(String defaultName, Date date, String content) {
        setDefaultValues(defaultName, date, content);
    }

    /**
     * Same parse as the three-argument constructor, with the URN set after parsing.
     */
    public PdbDocument(String defaultName, Date date, String content, URN urn) {
        setDefaultValues(defaultName, date, content);
        setURN(urn);
    }

    public void fromXML(Element root) throws XMLSerializationException {
        // Restores the superclass state before reading chains, because the fallback path reads
        // getStructure() afterwards.
        super.fromXML(root);

        Element chainsElement = root.getChild("chains");
        if(chainsElement == null) {
            // No serialized chains, so rebuild them by parsing the structure
            PdbDocument hack;
            try {
                // Reparses through a temporary document and takes its chain list; a parse failure
                // becomes a RuntimeException whose cause is an XMLSerializationException with the
                // same message.
                hack = new PdbDocument("name", new Date(), getStructure());
            } catch (IllegalArgumentException e) {
                throw new RuntimeException(e.getMessage(), new XMLSerializationException(e.getMessage()));
            }
            this.chains = hack.chains;
        } else {
            for (Object child : chainsElement.getChildren()) {
                Element chainElement = (Element) child;
                String identifierText = chainElement.getChildText("identifier");
                // "no chain" is the text toXML writes for a null identifier; any other text
                // contributes its first character.
                Character identifier = identifierText.equals("no chain") ? null : identifierText.charAt(0);
                // Any text other than "amino acid" is read as nucleotide, matching the two values
                // toXML writes.
                SequenceType sequenceType = chainElement.getChildText("sequenceType").equals("amino acid") ? SequenceType.AMINO_ACID : SequenceType.NUCLEOTIDE;
                int offset = Integer.valueOf(chainElement.getChildText("offset"));
                Chain chain = new Chain(identifier, sequenceType, chainElement.getChildText("atomSequence"), offset);
                // toXML pads the SEQRES text to at least the ATOM length before writing it, so
                // getSequenceFromSeqres has nothing to rebuild for a reloaded chain and its unset
                // firstNonGap is not used.
                chain.addToSequenceFromSeqres(chainElement.getChildText("seqresSequence"));
                chains.add(chain);
                // Keeps the identifier map in step with the list; HashMap accepts the null
                // identifier of an unlabelled chain.
                identifierToChain.put(identifier, chain);
            }
        }
    }

    @Override
    public Element toXML() {
        Element root = super.toXML();

        Element chainsElement = new Element("chains");
        for (Chain chain : chains) {
            // Need to call this because it has the side-effect of making sure sequenceFromSeqres has the same length as sequenceFromAtom
            chain.getSequenceFromSeqres();

            Element chainElement = new Element("chain");

            Element identifierElement = new Element("identifier");
            identifierElement.setText(chain.identifier == null ? "no chain" : chain.identifier.toString());
            chainElement.addContent(identifierElement);

            Element sequenceTypeElement = new Element("sequenceType");
            String sequenceType = chain.sequenceType == SequenceType.AMINO_ACID ? "amino acid" : "nucleotide";
            sequenceTypeElement.setText(sequenceType);
            chainElement.addContent(sequenceTypeElement);

            Element atomSequenceElement = new Element("atomSequence");
            atomSequenceElement.setText(chain.sequenceFromAtom.toString());
            chainElement.addContent(atomSequenceElement);

            Element seqresSequenceElement = new Element("seqresSequence");
            seqresSequenceElement.setText(chain.sequenceFromSeqres.toString());
            chainElement.addContent(seqresSequenceElement);

            Element offsetElement = new Element("offset");
            // Offset is the residue number stored at the chain's first position, written as
            // decimal text and read back with Integer.valueOf.
            offsetElement.setText(""+ chain.offset);
            chainElement.addContent(offsetElement);

            chainsElement.addContent(chainElement);
        }
        root.addContent(chainsElement);

        return root;
    }

    /**
     * Record order matters here: a SEQRES line for a known chain is added to the most recently
     * created chain, and ATOM chain changes are judged against the previous residue.
     */
    public void setDefaultValues(String defaultName, Date date, String content) {
        super.setDefaultValues(defaultName, date, content);
        String[] lines = content.split("\\n");

        // Collects the text of every COMPND line, each with a leading space; the joined text is
        // trimmed before it is stored.
        String compund = "";
        String organism = null;

        boolean modelEnded = false;

        // Last residue placed from an ATOM line; it is null until the first one, so the
        // chain-change handling is skipped for that residue.
        ResiduePosition previousResiduePosition = null;

        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            if (line.startsWith(PDBcompound)) {
                compund = compund + " " + line.substring(PDBcompound.length()).trim();

            } else if (line.startsWith(PDBsource)) {
                line = line.substring(PDBsource.length()).trim();

                // Prefers the scientific name. The common name is looked for only while no
                // organism has been found, and a later scientific entry still replaces it. The
                // value runs from just after the colon to the next semicolon or the end of the
                // line.
                int o = line.indexOf("ORGANISM_SCIENTIFIC:");
                if(o < 0 && organism == null) {
                    o = line.indexOf("ORGANISM_COMMON:");
                }
                if(o >= 0) {
                    int end = line.indexOf(';', o);
                    if(end < 0) end = line.length();
                    o = line.indexOf(':', o) + 1;
                    organism = line.substring(o, end);
                }
            } else if (line.startsWith(PDBseq)) {
                // Chain identifier from column 12, 1-based; a blank column gives null.
                Character chainIdentifier = CHAIN_IDENTIFIER_FIELD_IN_SEQRES.extractFromLine(line);
                // If we haven't seen this chain identifier before, make a new chain
                boolean isNewChain = identifierToChain.get(chainIdentifier) == null;
                // Counts the characters from index 9 up to and including the next space, and every
                // residue-name field on the line is then read offset characters further right. A
                // space at index 10 gives 10 - 9 + 1 = 2 and offset 0; a space at index 12 gives 4
                // and offset 2; no space gives a negative count and offset 0.
                int charactersInSerialNumber = line.indexOf(" ", SEQRES_SERIAL_NUMBER_START) - SEQRES_SERIAL_NUMBER_START + 1;
                int offset = Math.max(charactersInSerialNumber - 2, 0);
                Chain chain;


                if(isNewChain) {
                    // An identifier that has no map entry but already belongs to a chain in the
                    // list is rejected as out of order.
                    if(getAllChainIdentifiers().contains(chainIdentifier)) {
                        Character previousChainIdentifier = chains.get(chains.size() - 1).identifier;
                        throw new IllegalArgumentException("Chain lines out of order: this line is from chain "
                                + chainIdentifier
                                + ", which we have already encountered, but the previous line was from chain " + previousChainIdentifier);
                    }

                    // Only the first residue name (columns 20 to 22, shifted by offset) decides
                    // the chain's type. If it is neither a known amino acid triplet nor a
                    // one-letter nucleotide, the whole line is skipped and no chain is made, so
                    // the next line of that chain is tested as new again.
                    State state = getState(line, new ResidueNameField(20, 22), offset);
                    if(state == null) {
                        continue;
                    }

                    SequenceType sequenceType = getSequenceTypeOfState(state);

                    chain = new Chain(chainIdentifier, sequenceType);
                    chains.add(chain);
                    identifierToChain.put(chainIdentifier, chain);
                } else {
                    // Assume that this SEQRES line is from the most recently read chain.
                    chain = chains.get(chains.size()-1);
                }

                // Residue names are read within the first 70 characters, up to the last non-blank
                // one. Fields start at columns 20, 24, 28 and so on; on a line trimmed to 30
                // characters, starts 20, 24 and 28 pass the start + 2 <= 30 test and 32 fails,
                // giving three residues.
                int maxNameFieldEndIndex = line.substring(0, Math.min(line.length(), 70)).trim().length();
                for(int nameFieldStartIndex = 20; nameFieldStartIndex + 2 <= maxNameFieldEndIndex; nameFieldStartIndex += 4) {
                    State state = getState(line, new ResidueNameField(nameFieldStartIndex, nameFieldStartIndex + 2), offset);
                    if(state == null) {
                        // An unrecognised residue still takes a position, as the unknown state of
                        // the chain's type, so later SEQRES positions stay in place.
                        chain.addToSequenceFromSeqres(getUnknownStateFromSequenceType(chain.sequenceType).getName());
                    } else {
                        chain.addToSequenceFromSeqres(state.getName());
                    }
                }
            } else if (line.startsWith(PDBheader)) {
                String[] tokens = line.split("\\s+");
                int n = tokens.length;
                // A last token of exactly four characters is taken as the PDB name.
                if (tokens[n - 1].length() == 4)
                    setFieldValue(PDBname, tokens[n - 1]);
                if (n > 1) {
                    // The second-to-last token is parsed with an English-locale dd-MMM-yy pattern;
                    // a ParseException is swallowed, so the header never stops the parse.
                    SimpleDateFormat format = new SimpleDateFormat("dd-MMM-yy", Locale.ENGLISH);
                    try {
                        date = format.parse(tokens[n - 2]);
                    } catch (ParseException ignored) {
                        // leave alone
                    }
                }
            } else if (line.startsWith("ATOM") && !modelEnded) {
                try {
                    // This code assumes that all the ATOM lines for a given chain occur consecutively
                    ResiduePosition residuePosition = getResiduePosition(line);
                    if(!residuePosition.equals(previousResiduePosition)) {
                        // Only the first ATOM line of each residue is used
                        State state = getState(line, RESIDUE_NAME_FIELD_IN_ATOM, 0);
                        if(state != null) {
                            // A chain first met in ATOM lines, with no SEQRES record, is created
                            // here, with its type taken from this residue.
                            Chain chain = identifierToChain.get(residuePosition.chainIdentifier);
                            if(chain == null) {
                                chain = new Chain(residuePosition.chainIdentifier, getSequenceTypeOfState(state));
                                chains.add(chain);
                                identifierToChain.put(residuePosition.chainIdentifier, chain);
                            }
                            // Only a change between two labelled chains is handled; an unlabelled
                            // residue never triggers the offset or padding steps.
                            if(previousResiduePosition != null && residuePosition.chainIdentifier != null && !residuePosition.chainIdentifier.equals(previousResiduePosition.chainIdentifier)) {
                                // This ATOM line is from a new chain
                                if(residuePosition.residueSequenceNumber > previousResiduePosition.residueSequenceNumber) {
                                    // This chain's numbering carries on from the previous chain, so count its residues from its first number
                                    chain.setOffset(residuePosition.residueSequenceNumber);

                                    Chain previousChain = identifierToChain.get(previousResiduePosition.chainIdentifier);

                                    // Suppose the previous chain ended at residue 50 with offset 1
                                    // and this chain starts at 55. The previous chain gets gaps at
                                    // residues 51 to 54 and reaches length 54, and residue 55
                                    // becomes position 1 of this chain.
                                    if(residuePosition.residueSequenceNumber - previousResiduePosition.residueSequenceNumber > 1) {
                                        // Pad the previous chain with gaps up to just before this chain's first residue
                                        State gapState = getGapStateFromSequenceType(previousChain.sequenceType);
                                        previousChain.setStateFromAtom(gapState, residuePosition.residueSequenceNumber - 1);
                                    }
                                } else if(residuePosition.residueSequenceNumber < 1) {
                                    // A chain starting at zero or below is shifted so its first
                                    // residue lands at position 1: a first residue of -2 gives
                                    // offset -2 and index -2 - (-2) + 1 = 1.
                                    chain.setOffset(residuePosition.residueSequenceNumber);
                                }
                            }

                            if(state != null) {
                                chain.setStateFromAtom(state, residuePosition.residueSequenceNumber);
                            } else {
                                chain.setStateFromAtom(getGapStateFromSequenceType(chain.sequenceType), residuePosition.residueSequenceNumber);
                            }

                            // Advances only for residues that produced a state.
                            previousResiduePosition = residuePosition;
                        }
                    }
                } catch(IllegalArgumentException e) {
                    // Rewraps the field error with the zero-based line index i in the message and
                    // keeps the original as the cause.
                    throw new IllegalArgumentException("Invalid file format on line " + i + " of file: " + e.getMessage(), e);
                }
            } else if (line.startsWith("ENDMDL")) {
                // If there are multiple models, we just read the first one
                modelEnded = true;
            }
        }

        // Remove chains that were in the file but have no ATOM lines.
        for(Chain c : new ArrayList<Chain>(chains)) {
            if(c.getSequenceFromAtom().length() == 0) {
                // Removing from chains is done while iterating over a copy, which avoids a
                // ConcurrentModificationException.
                chains.remove(c);
            }
        }

        // The compound field is stored only if a COMPND line was seen, and the organism field only
        // if one was found.
        if (compund.length() > 0)
            setFieldValue(PDBcompound, compund.trim());
        if(organism!=null) {
            setFieldValue(DocumentField.ORGANISM_FIELD.getCode(), organism);
        }
    }

    /**
     * Fixed-column field of a PDB record, with inclusive 1-based first and last columns and a
     * description used in error messages.
     */
    private static abstract class Field<T> {
        final int firstIndex;
        final int lastIndex;
        final String description;

        /**
         * @param firstIndex counting from 1
         * @param lastIndex counting from 1
         */
        Field(String description, int firstIndex, int lastIndex) {
            // Rejects a zero or negative first column, a last column before the first, and an
            // empty description, so a bad field definition fails when the static constants are
            // built.
            if(firstIndex == 0) throw new IllegalArgumentException("Indices in PDB document field count from 1");
            if(firstIndex < 0) throw new IllegalArgumentException("Indices in PDB document field must be greater than 0");
            if(lastIndex < firstIndex) throw new IllegalArgumentException("Last index in PDB document field must be greater than or equal to first index, but got " + lastIndex + " < " + firstIndex);
            if(description == null || "".equals(description)) throw new IllegalArgumentException("Description must be non-empty");
            this.firstIndex = firstIndex;
            this.lastIndex = lastIndex;
            this.description = description;
        }

        protected String getTokenFromLine(String line) throws IllegalArgumentException {
            // A line shorter than the first column throws, with the description and columns in the
            // message.
            if(line.length() < firstIndex) {
                throw new IllegalArgumentException("Expected token representing " + description
                        + " at " + indicesToString()
                        + " but line had only " + line.length() + " characters");
            }
            // Converts to Java's 0-based, end-exclusive substring, so columns 23 to 26 become
            // substring(22, 26). A line that ends inside the field yields its shorter tail, and
            // trimming turns a field of spaces into an empty string.
            return line.substring(firstIndex - 1, Math.min(lastIndex, line.length())).trim();
        }

        abstract T extractFromLine(String line) throws IllegalArgumentException;

        public String indicesToString() {
            return "characters " + firstIndex + " to " + lastIndex;
        }

        public String toString() {
            return description + " at " + indicesToString();
        }

    }

    /**
     * Residue sequence number from columns 23 to 26. Negative values parse, and non-integer text,
     * blank included, is reported as IllegalArgumentException.
     */
    private static final Field<Integer> RESIDUE_SEQUENCE_NUMBER_FIELD = new Field<Integer>("residue sequence number", 23, 26) {
        Integer extractFromLine(String line) throws IllegalArgumentException {
            String token = getTokenFromLine(line);

            try {
                return Integer.valueOf(token);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Expected integer representing " + description + " between characters " + firstIndex + " and " + lastIndex + " but found \"" + token + "\"");
            }
        }
    };

    /**
     * The chain identifier is at column 22 in ATOM lines and at column 12 in SEQRES lines.
     */
    private static final Field<Character> CHAIN_IDENTIFIER_FIELD_IN_ATOM = new ChainIdentifierField(22, 22);
    private static final Field<Character> CHAIN_IDENTIFIER_FIELD_IN_SEQRES = new ChainIdentifierField(12, 12);
    private static class ChainIdentifierField extends Field<Character> {
        ChainIdentifierField(int firstIndex, int lastIndex) {
            super("chain identifier", firstIndex, lastIndex);
        }

        @Override
        Character extractFromLine(String line) throws IllegalArgumentException {
            String token = getTokenFromLine(line);
            // A blank column means the record has no chain identifier, returned as null.
            if("".equals(token)) return null;
            return token.charAt(0);
        }
    }

    /**
     * Residue name at columns 18 to 20 of an ATOM line.
     */
    private static final ResidueNameField RESIDUE_NAME_FIELD_IN_ATOM = new ResidueNameField(18, 20) {
        String extractFromLine(String line) throws IllegalArgumentException {
            String token = getTokenFromLine(line);
            if("".equals(token)) {
                throw new IllegalArgumentException("Expected token representing " + description
                        + " at " + indicesToString()
                        + " but there was only whitespace at that position");
            }
            return token;
        }
    };

    /**
     * Residue-name reader that can be shifted right by an offset, for SEQRES lines whose serial
     * number runs wider.
     */
    private static class ResidueNameField extends Field<String> {
        ResidueNameField(int firstIndex, int lastIndex) {
            super("residue name", firstIndex, lastIndex);
        }

        String extractFromLine(String line) throws IllegalArgumentException {
            String token = getTokenFromLine(line);
            if("".equals(token)) {
                throw new IllegalArgumentException("Expected token representing " + description
                        + " at " + indicesToString()
                        + " but there was only whitespace at that position");
            }
            return token;
        }

        String extractFromLine(String line, int offset) throws IllegalArgumentException {
            String token = getTokenFromLine(line, offset);
            if("".equals(token)) {
                throw new IllegalArgumentException("Expected token representing " + description
                        + " at " + indicesToString()
                        + " but there was only whitespace at that position");
            }
            return token;
        }

        /**
         * Same as the unshifted reader with both columns moved by offset: columns 20 to 22 with
         * offset 1 become substring(20, 23). The error message reports the shifted columns.
         */
        protected String getTokenFromLine(String line, int offset) throws IllegalArgumentException {
            if(line.length() < firstIndex + offset) {
                throw new IllegalArgumentException("Expected token representing " + description
                        + " at characters " + (firstIndex + offset) + " to " + (lastIndex + offset)
                        + " but line had only " + line.length() + " characters");
            }
            return line.substring(firstIndex + offset - 1, Math.min(lastIndex + offset, line.length())).trim();
        }
    }

    /**
     * Residue number and chain identifier of an ATOM line; consecutive lines with equal values are
     * treated as one residue.
     */
    private class ResiduePosition {
        private final int residueSequenceNumber;
        private final Character chainIdentifier;

        ResiduePosition(int residueSequenceNumber, Character chainIdentifier) {
            this.residueSequenceNumber = residueSequenceNumber;
            this.chainIdentifier = chainIdentifier;
        }

        public boolean equals(Object obj) {
            if(!(obj instanceof ResiduePosition)) {
                return false;
            }
            ResiduePosition residuePosition = (ResiduePosition)obj;
            return residueSequenceNumber == residuePosition.residueSequenceNumber && (
                    chainIdentifier == residuePosition.chainIdentifier);
        }

        public int hashCode() {
            return residueSequenceNumber + 17 * chainIdentifier.hashCode();
        }
    }

    /**
     * Reads the chain identifier, then the residue number; either read throws
     * IllegalArgumentException on a short or non-numeric line.
     */
    private ResiduePosition getResiduePosition(String atomLine) throws IllegalArgumentException {
        Character chain = CHAIN_IDENTIFIER_FIELD_IN_ATOM.extractFromLine(atomLine);
        int residueSequenceNumber = RESIDUE_SEQUENCE_NUMBER_FIELD.extractFromLine(atomLine);
        return new ResiduePosition(residueSequenceNumber, chain);
    }

    /**
     * One chain: sequenceFromSeqres holds SEQRES residues in order, and sequenceFromAtom holds one
     * character per residue number. offset maps residue numbers to 1-based positions, and
     * firstNonGap records the position of the first residue placed from ATOM lines.
     */
    private class Chain {
        final Character identifier;
        final SequenceType sequenceType;
        private StringBuilder sequenceFromAtom = new StringBuilder();
        private StringBuilder sequenceFromSeqres = new StringBuilder();
        /**
         * Residue number that maps to position 1; it is changed only through setOffset, which
         * asserts it is still 1.
         */
        private int offset = 1;
        /**
         * 1-based position of the first ATOM residue, -1 until setStateFromAtom runs; it sets how
         * many gaps go in front of a short SEQRES sequence.
         */
        private int firstNonGap = -1;
        /**
         * Cached sequence document, built on the first request and reused after that.
         */
        private SequenceDocument sequenceDocument;

        Chain(Character identifier, SequenceType sequenceType) {
            this.identifier = identifier;
            this.sequenceType = sequenceType;
        }

        Chain(Character identifier, SequenceType sequenceType, String sequenceFromAtom, int offset) {
            this.identifier = identifier;
            this.sequenceType = sequenceType;
            assert sequenceFromAtom.length() != 0;    // Should be non-empty because chains without ATOM lines are removed before serializing
            this.sequenceFromAtom.append(sequenceFromAtom);
            this.offset = offset;
        }

        /**
         * Length of the padded SEQRES sequence; calling it can pad both builders.
         */
        int getLength() {
            return getSequenceFromSeqres().length();
        }

        /**
         * Pads a SEQRES sequence that is shorter than the ATOM one: firstNonGap - 1 gap states in
         * front, then the SEQRES residues, then gaps until it reaches the ATOM length. With
         * firstNonGap 5, three SEQRES residues and ten ATOM positions, that is 4 gaps, the 3
         * residues, then gaps up to length 10. The length check first pads the ATOM sequence to
         * the SEQRES length.
         */
        String getSequenceFromSeqres() {
            if(sequenceFromSeqres.length() < getSequenceFromAtom().length()) {
                StringBuilder newSeqresBuilder = new StringBuilder();
                State gapState = getGapStateFromSequenceType(sequenceType);
                for(int i=0; i < firstNonGap-1; i++) {
                    newSeqresBuilder.append(gapState);
                }
                newSeqresBuilder.append(sequenceFromSeqres);
                while(newSeqresBuilder.length() < getSequenceFromAtom().length()) {
                    newSeqresBuilder.append(gapState);
                }
                this.sequenceFromSeqres = newSeqresBuilder;
            }
            return sequenceFromSeqres.toString();
        }

        String getSequenceFromAtom() {
            // Pads with the amino acid gap character until it is as long as the SEQRES sequence,
            // so the returned text is never shorter than that.
            while(this.sequenceFromAtom.length() < this.sequenceFromSeqres.length()) {
                this.sequenceFromAtom.append(AminoAcids.getGapState().getName().charAt(0));
            }
            return sequenceFromAtom.toString();
        }

        void setStateFromAtom(State state, int index) {
            // With offset 1, residue 5 on an empty chain gives index 5. Four gaps are added, then
            // the residue, for length 5. Positions must only grow, which the assert checks.
            index = index - offset + 1; // residue number relative to the chain's first residue number
            assert(index >= sequenceFromAtom.length());
            while(this.sequenceFromAtom.length() < index - 1) {
                this.sequenceFromAtom.append(AminoAcids.getGapState().getName().charAt(0));
            }
            if(firstNonGap == -1) {
                firstNonGap = index;
            }
            // Only the first character of the state's name is stored, one character per residue.
            sequenceFromAtom.append(state.getName().charAt(0));
        }

        void addToSequenceFromSeqres(String add) {
            // Appends raw text. SEQRES residues arrive in file order, and fromXML uses this to
            // restore the whole stored sequence.
            sequenceFromSeqres.append(add);
        }

        void setOffset(int offset) {
            assert this.offset == 1;
            this.offset = offset;
        }

        /**
         * Returns null for an amino acid chain so getNucleotideSequences can filter it out. The
         * document is built from the SEQRES sequence as it stands at the first call and is reused
         * later.
         */
        NucleotideSequenceDocument asNucleotideSequenceDocument() {
            if(SequenceType.NUCLEOTIDE.equals(this.sequenceType)) {
                if(sequenceDocument == null) {
                    String name = "Chain " + (identifier == null ? "" : identifier);
                    sequenceDocument = new UneditableNucleotideSequenceDocument(name, getSequenceFromSeqres());
                }
                return (NucleotideSequenceDocument)sequenceDocument;
            }
            return null;
        }

        /**
         * Counterpart for amino acid chains, sharing the same cache field; a chain has one type,
         * so the cast matches what was stored.
         */
        AminoAcidSequenceDocument asAminoAcidSequenceDocument() {
            if(SequenceType.AMINO_ACID.equals(this.sequenceType)) {
                if(sequenceDocument == null) {
                    String name = "Chain " + (identifier == null ? "" : identifier);
                    sequenceDocument = new UneditableAminoAcidSequenceDocument(name, getSequenceFromSeqres());
                }
                return (AminoAcidSequenceDocument)sequenceDocument;
            }
            return null;
        }
    }

    private class UneditableNucleotideSequenceDocument extends UneditableSequenceDocument implements NucleotideSequenceDocument {
        UneditableNucleotideSequenceDocument(String name, CharSequence sequence) {
            super(name, sequence);
        }
    }

    private class UneditableAminoAcidSequenceDocument extends UneditableSequenceDocument implements AminoAcidSequenceDocument {
        UneditableAminoAcidSequenceDocument(String name, CharSequence sequence) {
            super(name, sequence);
        }
    }

    /**
     * Read-only sequence document with a fixed name and residue text, an empty description, no
     * annotations and a linear topology; the two subclasses add only the nucleotide or amino acid
     * interface.
     */
    private abstract class UneditableSequenceDocument extends AbstractPluginDocument implements SequenceDocument {
        private final String name;
        private final CharSequence sequence;

        UneditableSequenceDocument(String name, CharSequence sequence) {
            this.name = name;
            this.sequence = sequence;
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
            return Collections.emptyList();
        }

        public boolean isCircular() {
            return false;
        }
    }

    /**
     * Chains in the order first met; identifierToChain holds the same objects keyed by identifier
     * for lookups during the parse.
     */
    private List<Chain> chains = new ArrayList<Chain>();
    private Map<Character, Chain> identifierToChain = new HashMap<Character, Chain>();
    /**
     * 0-based index where the SEQRES serial-number scan begins; see the offset computed in
     * setDefaultValues.
     */
    private static final int SEQRES_SERIAL_NUMBER_START = 9;

    /**
     * Identifiers in chain order, null included for an unlabelled chain, in a new list on each
     * call.
     */
    private List<Character> getAllChainIdentifiers() {
        List<Character> allChainIdentifiers = new ArrayList<Character>();
        for (Chain chain : chains) {
            allChainIdentifiers.add(chain.identifier);
        }
        return allChainIdentifiers;
    }

    private static State getGapStateFromSequenceType(SequenceType sequenceType) {
        // Any type other than nucleotide gets the amino acid gap; the unknown-state helper below
        // follows the same rule.
        return sequenceType == SequenceType.NUCLEOTIDE ? Nucleotides.GAP_STATE : AminoAcids.GAP_STATE;
    }

    private static State getUnknownStateFromSequenceType(SequenceType sequenceType) {
        return sequenceType == SequenceType.NUCLEOTIDE ? Nucleotides.UNKNOWN_STATE : AminoAcids.UNKNOWN_STATE;
    }

    /**
     * Callers check for null before calling, since a null state and any state of another kind both
     * throw here.
     */
    private static SequenceType getSequenceTypeOfState(State state) {
        if(state == null) {
            throw new IllegalArgumentException("state is null");
        } else if (state instanceof AminoAcidState) {
            return SequenceType.AMINO_ACID;
        } else if (state instanceof NucleotideState) {
            return SequenceType.NUCLEOTIDE;
        } else {
            throw new IllegalArgumentException("Unknown state");
        }
    }


    /**
     * Looks the upper-cased residue name up among the amino acid triplet codes first, so gly
     * matches GLY. Otherwise a one-character name goes to Nucleotides.getState, and any longer
     * name gives null.
     */
    private static State getState(String atomLine, ResidueNameField field, int offset) {
        String residueName = field.extractFromLine(atomLine, offset);
        AminoAcidState aminoAcidState = tripletCodes.get(residueName.toUpperCase());
        if (aminoAcidState != null) {
            return aminoAcidState;
        } else {
            if (residueName.length() == 1) {
                return Nucleotides.getState(residueName);
            }
            return null;
        }
    }

    /**
     * Maps each upper-case triplet code to its canonical amino acid state; filled once when the
     * class loads.
     */
    private static Map<String, AminoAcidState> tripletCodes = new HashMap<String, AminoAcidState>() {
        {
            for (State state : AminoAcids.getCanonicalStates()) {
                AminoAcidState aminoAcidState = (AminoAcidState) state;
                put(AminoAcids.getTripletCode(aminoAcidState).toUpperCase(), aminoAcidState);
            }
        }
    };

    /**
     * Residues per display row, matching the 60-column ruler in toHTML.
     */
    private static final int STATES_PER_LINE = 60;

    /**
     * Lists only fields that got a value during parsing, in the order compound, organism, PDB
     * name.
     */
    public List<DocumentField> getDisplayableFields() {
        List<DocumentField> f = new ArrayList<DocumentField>();
        if(getFieldValue(PDBcompound)!=null)
            f.add(new DocumentField("Compound", "Compound", PDBcompound, String.class, true, false));
        if(getFieldValue(DocumentField.ORGANISM_FIELD.getCode())!=null)
            f.add(DocumentField.ORGANISM_FIELD);
        if (getFieldValue(PDBname) != null)
            f.add(new DocumentField("PDB name", "Name in PDB", PDBname, String.class, true, false));
        return f;
    }

    /**
     * Reads the first line of the structure text; unless it starts with HEADER and a space, the
     * name is empty. After the seven-character prefix, leading spaces are skipped and the text is
     * cut at the first run of three spaces, so HEADER, four spaces, HYDROLASE and a wide gap gives
     * HYDROLASE.
     */
    private String headerName() {
        String text = getStructure();
        int i = text.indexOf("\n");
        if (i<0)
            return "";
        text = text.substring(0, i);
        if (!text.startsWith("HEADER "))
            return "";
        text = text.substring(7);
        // Stops one short of the end, so a name made only of spaces keeps its last character.
        for (i = 0; i < text.length() - 1 && text.charAt(i) == ' '; i++) ;
        text = text.substring(i);
        i = text.indexOf("   ");
        if (i>0)
            text = text.substring(0, i);
        return text;
    }

    public String getName() {
        // Appends the stored PDB name in parentheses when the HEADER line supplied one.
        String text = headerName();
        String pdbname = (String)getFieldValue("PDBname");
        if (pdbname!=null)
            text = text+" ("+pdbname+")";
        return text;
    }

    public String getDescription() {
        return null;
    }

    /**
     * Joins the ATOM sequences of the amino acid chains in order and drops every amino acid gap
     * character; nucleotide chains are left out.
     */
    private String getSequenceStringFromChains() {
        StringBuilder sequenceBuilder = new StringBuilder();
        for(Chain chain : chains) {
            if (chain.sequenceType == SequenceType.AMINO_ACID) {
                sequenceBuilder.append(chain.getSequenceFromAtom().replace(AminoAcids.GAP_STATE.getName(), ""));
            }
        }
        return sequenceBuilder.toString();
    }

    /**
     * Writes one display row: the label and chain part on a chain's first row, spaces of the same
     * width on later rows, then up to 60 residues from start. "SEQRES " plus "chain A " is 15
     * characters, matching the 15 spaces before the ruler; an unlabelled chain uses eight spaces
     * to keep that width.
     */
    private void appendLine(StringBuilder appendTo, String name, int chainIndex, int start, boolean fromSeqres) {
        Chain chain = chains.get(chainIndex);
        String chainPart = chain.identifier == null ? "        " : "chain " + chain.identifier + " ";
        String wholeName = name + chainPart;
        if(start == 0) appendTo.append(wholeName);
        else {
            char[] s = new char[wholeName.length()];
            Arrays.fill(s, ' ');
            String spaces = new String(s);
            appendTo.append(spaces);
        }
        String sequence = fromSeqres ? chain.getSequenceFromSeqres() : chain.getSequenceFromAtom();
        appendTo.append(sequence.substring(start, Math.min(start + STATES_PER_LINE, chain.getLength())));
        appendTo.append("\n");
    }

    /**
     * Draws a column ruler, then for each chain and each 60-residue block a SEQRES row over an
     * ATOM row, followed by a blank line; chains are separated by one more blank line. The number
     * of blocks follows getLength, the padded SEQRES length.
     */
    public String toHTML() {
        StringBuilder html = new StringBuilder("");
        html.append("<p><b><pre>\n");
        String seqresName = "SEQRES ";
        String atomName = "  ATOM ";
        char[] s = new char[15];
        Arrays.fill(s, ' ');
        String spaces = new String(s);
        html.append(spaces).append("1        10        20        30        40        50        60\n");
        html.append(spaces).append("|        |         |         |         |         |         | \n");
        for(int j=0; j < chains.size(); j++) {
            for(int i = 0; i < chains.get(j).getLength(); i += STATES_PER_LINE){
                appendLine(html, seqresName, j, i, true);
                appendLine(html, atomName, j, i, false);
                html.append("\n");
            }
            html.append("\n");
        }

        return html.toString();
    }


    public String toString() {
        return "PdbDocument[" + getStructure() + "]";
    }

    /**
     * One nucleotide document per nucleotide chain, in chain order, reusing each chain's cached
     * document.
     */
    public List<NucleotideSequenceDocument> getNucleotideSequences() {
        List<NucleotideSequenceDocument> sequences = new ArrayList<NucleotideSequenceDocument>();
        for (Chain chain : chains) {
            NucleotideSequenceDocument seq = chain.asNucleotideSequenceDocument();
            if(seq != null) {
                sequences.add(seq);
            }
        }

        return sequences;
    }

    /**
     * One amino acid document per amino acid chain, in chain order, built the same way.
     */
    public List<AminoAcidSequenceDocument> getAminoAcidSequences() {
        List<AminoAcidSequenceDocument> sequences = new ArrayList<AminoAcidSequenceDocument>();
        for (Chain chain : chains) {
            AminoAcidSequenceDocument seq = chain.asAminoAcidSequenceDocument();
            if(seq != null) {
                sequences.add(seq);
            }
        }

        return sequences;
    }
}
