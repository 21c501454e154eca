package com.nordedex.geneious.publicapi.implementations;

import com.nordedex.geneious.publicapi.plugin.DocumentImportException;

import java.util.List;

import jebl.evolution.sequences.Sequence;
import jebl.evolution.trees.Tree;

import org.jdom.Element;

/**
 * The original text of an imported file (its format, text and which block of it a document came
 * from), kept so that a document's trees or alignment can be parsed again from it.
 */
public interface ImportedFileOriginalText {

    /**
     * Adds this text to a document's XML; {@link Factory#create(Element)} reads it back.
     */
    void addTo(Element xml);

    /**
     * @return the trees of the block, or null if the text holds no trees
     */
    List<? extends Tree> getTrees() throws DocumentImportException;

    /**
     * @return the aligned sequences of the block, or null if the text holds no alignment
     */
    List<Sequence> getAlignments() throws DocumentImportException;

    /**
     * Parses the block and passes what the callback wants to it.
     */
    void get(BlockReaderCallback callback) throws DocumentImportException;

    String getSourceText();

    String getSourceFormat();

    /**
     * @return the index of the block within the text, or -1 for none in particular
     */
    int getOrdinalNumber();

    /**
     * Receives the trees and alignments parsed from a block.
     */
    interface BlockReaderCallback {
        boolean wantTrees();

        boolean wantAlign();

        void setTrees(List<? extends Tree> trees);

        void setAlignedSequences(List<Sequence> sequences);
    }

    /**
     * Creates instances through the implementation the program installs at startup.
     */
    final class Factory {
        private static FactoryImplementation implementation;

        private Factory() {
        }

        public static void setImplementation(FactoryImplementation implementation) {
            Factory.implementation = implementation;
        }

        /**
         * @param format e.g. "nexus" or "newick"
         * @param text the text of the file
         * @param ordinalNumber the index of the block, or -1 for none in particular
         */
        public static ImportedFileOriginalText create(String format, String text, int ordinalNumber) {
            return implementation.create(format, text, ordinalNumber);
        }

        /**
         * @param xml a document's XML
         * @return the text added to it by {@link ImportedFileOriginalText#addTo}, or null if it has none
         */
        public static ImportedFileOriginalText create(Element xml) {
            return implementation.create(xml);
        }

        public interface FactoryImplementation {
            ImportedFileOriginalText create(String format, String text, int ordinalNumber);

            ImportedFileOriginalText create(Element xml);
        }
    }
}
