package com.nordedex.plugins.fileimportexport.DNAStarImporter.SBDImporter;

import com.nordedex.geneious.publicapi.implementations.sequence.DefaultAminoAcidSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.plugins.fileimportexport.DNAStarImporter.SBDImporter.util.ChannelReader;

import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SequenceType {
    private final Type type;
    /**
     * The outer group covers the whole tag, so matcher.group() returns exactly one of the three
     * switch labels.
     */
    private static final Pattern SEQUENCE_TYPE_PATTERN = Pattern.compile("(ESEQ(DNA|RNA|PRO)S)");
    public enum Type {
        DNA, RNA, AMINO
    }

    private SequenceType(Type type) {
        this.type = type;
    }

    public static SequenceType fromChannel(FileChannel channel, long sequenceEnd) throws DocumentImportException {

        ChannelReader channelReader = new ChannelReader(channel, sequenceEnd);
        try {
            ByteBuffer byteBuffer = channelReader.readTail(1024);
            String contentsTail = new String(byteBuffer.array(), StandardCharsets.ISO_8859_1);

            Matcher matcher = SEQUENCE_TYPE_PATTERN.matcher(contentsTail);
            // No tag in the window is treated as an import failure rather than falling back to a
            // default type.
            if(!matcher.find()) {
                throw new DocumentImportException("Sequence type cannot be identified");
            }
            switch(matcher.group()) {
                case "ESEQDNAS":
                    return new SequenceType(Type.DNA);
                case "ESEQRNAS":
                    return new SequenceType(Type.RNA);
                case "ESEQPROS":
                    return new SequenceType(Type.AMINO);
                default:
                    throw new DocumentImportException("Sequence type cannot be identified");
            }
        } finally {
            // Runs on the success path and on both exception paths alike.
            channelReader.rewind();
        }
    }

    public DefaultSequenceDocument toDocument(CharSequence sequence, String name) {
        if (Type.RNA == type) {
            return new DefaultNucleotideSequence(name, SequenceUtilities.asRna(sequence));
        } else if(Type.DNA == type) {
            return new DefaultNucleotideSequence(name, SequenceUtilities.asDna(sequence));
        } else {
            return new DefaultAminoAcidSequence(name, sequence);
        }
    }
}
