/*
 * Walks the chain of annotation records that follows the shape block and turns them into platform
 * annotations. Each pass of parseAll reads a header, then its intervals, then its qualifiers. The
 * header gives where the intervals start and how many there are. The channel position after the
 * intervals gives where the qualifiers start, and the qualifier parser returns the next record's
 * position and whether another record follows. addAnnotationsTo then maps the stored records onto
 * a document, renaming or dropping some PCR types.
 */
package com.nordedex.plugins.fileimportexport.DNAStarImporter.SBDImporter;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.plugins.fileimportexport.DNAStarImporter.SBDImporter.util.ChannelReader;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

public class SbdAnnotations {

    private final FileChannel channel;
    private final long start;
    private final ArrayList<SbdAnnotation> annotations = new ArrayList<SbdAnnotation>();

    public SbdAnnotations(FileChannel channel, long start) {
        this.channel = channel;
        this.start = start;
    }

    public void parseAll() throws IOException, DocumentImportException {
        long nextAnnotationStart = start;
        boolean foundEnd;
        do {
            // Each step builds a new reader at an explicit offset rather than continuing from the
            // previous one.
            SbdAnnotationHeader header = SbdAnnotationHeader.parse(new ChannelReader(channel, nextAnnotationStart));
            // EMPTY means there is no valid header at this offset, so parsing stops without adding
            // anything.
            if(SbdAnnotationHeader.EMPTY.equals(header)) {
                return;
            }
            // readAll ends by seeking to the byte after the last interval, and the next line takes
            // the channel position as the qualifier start, so the two must stay in this order.
            SbdInterval[] annotationIntervals = SbdInterval.readAll(new ChannelReader(channel, header.getEndOffset()), header.getEndOffset(), header.getFlags());

            long startQualifiers = channel.position();
            SbdQualifierParser qualifierParser = new SbdQualifierParser(channel, startQualifiers);
            // The loop continues only when the qualifier section ended in a zero byte followed by
            // the signature letter; otherwise the current annotation is still added and the loop
            // ends.
            foundEnd = qualifierParser.isFoundEnd();
            nextAnnotationStart = qualifierParser.getPosition();
            SbdAnnotation annotation = new SbdAnnotation(annotationIntervals, header, qualifierParser.getQualifiers());
            annotations.add(annotation);
        } while(foundEnd);
    }

    public void addAnnotationsTo(DefaultSequenceDocument document) {
        for(SbdAnnotation nextAnnotation : annotations) {
            String nextAnnotationType = nextAnnotation.getType();
            // Primer records become primer_bind, and their set and pair qualifiers are joined into
            // one "annotation group" value; for example, set "A" and pair "1" give "A1". Both keys
            // are removed even when set is absent.
            if("PCR_primer".equalsIgnoreCase(nextAnnotationType)) {
                nextAnnotation.setType("primer_bind");
                //merge set and pair qualifiers
                String set = nextAnnotation.removeQualifier("set");
                String pair = nextAnnotation.removeQualifier("pair");
                if(set != null) {
                    assert pair != null;
                    nextAnnotation.addQualifier("annotation group", set + pair);
                }
                document.addSequenceAnnotation(toSequenceAnnotation(nextAnnotation));
            } else if("PCR_frame".equalsIgnoreCase(nextAnnotationType) || "PCR_product".equalsIgnoreCase(nextAnnotationType)) {
                // don't import PCR_product or PCR_frame.
            } else {
                document.addSequenceAnnotation(toSequenceAnnotation(nextAnnotation));
            }
        }
    }

    /**
     * The type is read after any rename in addAnnotationsTo, so getIntervals sees the new type
     * when deciding whether intervals are undirected.
     */
    private static SequenceAnnotation toSequenceAnnotation(SbdAnnotation sbdAnnotation) {
        String name = sbdAnnotation.getName();
        String type = sbdAnnotation.getType();
        SequenceAnnotationInterval[] annotationIntervals = sbdAnnotation.getIntervals();
        SequenceAnnotation sequenceAnnotation = new SequenceAnnotation(name, type, annotationIntervals);
        sequenceAnnotation.addQualifiers(sbdAnnotation.getQualifiers());
        return sequenceAnnotation;
    }
}
