/*
 * Builds sequence documents from the intervals of one annotation on one sequence, either as a
 * single joined extraction or as one document per interval. The constructor wraps the caller's
 * transform in an IntervalDirectionFilter that orders and orients intervals according to the
 * reverse-complement option. build passes the annotation's intervals through that filter, and
 * extractDocument turns each interval set into a named document. The static extractSequence
 * removes gaps, returns null for empty results and may replace the result with a primer document,
 * so some entries passed to results can be null.
 */
package unnamed;

import com.nordedex.geneious.plugins.ExtractionFromPrimerAnnotation;
import com.nordedex.geneious.privateApi.NullIgnoringList;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentNoteType;
import com.nordedex.geneious.publicapi.documents.DocumentNoteUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval.Direction;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.OligoSequenceDocument;
import com.nordedex.plugins.sequenceviewer.extraction.ExtractType;
import com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.ExtractionOptions;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class ExtractionTask extends AbstractExtractionBuilder {

  private final int sequenceIndex;
  private final SequenceAnnotation annotation;

  ExtractionTask(int sequenceIndex, SequenceAnnotation annotation,
                 ExtractionOptions dialogSettings, IntervalIndex intervalIndex,
                 ExtractType extractType, Component parentComponent, IntervalTransform transform) {
    // The filter is reversed for any reverse-complement choice other than None, and the supplied
    // transform becomes its fallback.
    super(extractType, dialogSettings, intervalIndex, parentComponent, new IntervalDirectionFilter(
            dialogSettings.getReverseComplement() != ExtractionOptions.ReverseComplement.None,
            transform
    ), null);
    this.sequenceIndex = sequenceIndex;
    this.annotation = annotation;
  }

  @Override
  public void build() {
    String name = dialogSettings.getExtractionName();
    List<SequenceAnnotationInterval> filteredIntervals = intervalFilter.extract(annotation.getIntervals());
    SequenceDocument document = getDocument(sequenceIndex);
    // results is replaced on each call, so a repeated build does not add to earlier output.
    results = new NullIgnoringList<AnnotatedPluginDocument>(new AnnotatedPluginDocument[0]);
    if (dialogSettings.isConcatenating()) {
      AnnotatedPluginDocument doc = extractDocument(name, filteredIntervals, document);
      results.add(doc);
    } else {
      for (int i = 0; i < filteredIntervals.size(); i++) {
        SequenceAnnotationInterval interval = filteredIntervals.get(i);
        // The suffix is added only when there are several intervals: with name "X" and three
        // intervals the names are "X interval 1" to "X interval 3", but one interval gives plain
        // "X".
        String specificName = name + (filteredIntervals.size() == 1 ? "" : " interval " + (i + 1));
        results.add(extractDocument(specificName, Collections.singletonList(interval), document));
      }
    }
  }

  /**
   * Returns null when extractSequence yields nothing; otherwise it wraps the sequence, adds a
   * primer note to oligo results and applies the requested name.
   */
  private AnnotatedPluginDocument extractDocument(String name, List<SequenceAnnotationInterval> intervals, SequenceDocument document) {
    SequenceDocument sequence = extractSequence(dialogSettings, annotation, parentComponent, name, intervals, document);
    if (sequence == null) {
      return null;
    }
    AnnotatedPluginDocument newDocument = createAnnotatedDocument(sequence);
    // Only oligo results get a new primerInfo note, and the step is skipped when no note type is
    // registered under that code.
    if (sequence instanceof OligoSequenceDocument) {
      DocumentNoteType noteType = DocumentNoteUtilities.getNoteType("primerInfo");
      if (noteType != null) {
        AnnotatedPluginDocument.DocumentNotes notes = newDocument.getDocumentNotes(true);
        notes.setNote(noteType.createDocumentNote());
        notes.saveNotes();
      }
    }
    // The name is set last, after any notes have been saved, and it overrides whatever name the
    // wrapping produced.
    newDocument.setName(name);
    return newDocument;
  }

  /**
   * A static method, so it can be called without a task; it needs the untouched source document
   * because the annotation is adjusted against its characters.
   */
  static SequenceDocument extractSequence(ExtractionOptions dialogSettings, SequenceAnnotation annotation, Component parent, String name, List<SequenceAnnotationInterval> intervals, SequenceDocument document) {
    // Gap removal is always requested here, which is why the annotation is later shifted by
    // adjustAnnotation.
    SequenceDocument sequence = extractRegion(document, dialogSettings, name, intervals, true);
    // A zero-length extraction ends the process early, before any primer conversion is attempted.
    if (sequence.getSequenceLength() == 0) {
      return null;
    }
    ExtractionFromPrimerAnnotation extractionFromPrimerAnnotation = new ExtractionFromPrimerAnnotation();
    SequenceAnnotation adjustedAnnotation = adjustAnnotation(document, annotation);
    // This call may return the sequence unchanged, a primer document, or null.
    sequence = extractionFromPrimerAnnotation.getPrimerDocumentIfNecessary(sequence, adjustedAnnotation, parent);
    if (sequence == null) {
      return null;
    }
    return sequence;
  }

  private static SequenceAnnotation adjustAnnotation(SequenceDocument sequenceDocument, SequenceAnnotation annotation) {
    // The single annotation is wrapped in a list for the utility, and the first entry of its
    // result is taken back out.
    return SequenceExtractionUtilities.adjustAnnotationsForGapRemoval(sequenceDocument.getCharSequence(), Collections.singletonList(annotation)).get(0);
  }

  /**
   * Translation uses the dialog's genetic code and a frame normalised to the range 0 to 2; the
   * override name becomes the extracted sequence's name.
   */
  protected static DefaultSequenceDocument extractRegion(SequenceDocument doc, ExtractionOptions dialogSettings, String name, List<SequenceAnnotationInterval> intervals, boolean removeGaps) {
    return SequenceExtractionUtilities.extractIntervals(doc, new SequenceExtractionUtilities.ExtractionOptions(intervals)
            .setTranslation(dialogSettings.getGeneticCode(), dialogSettings.getFrameOption().getFrameBetweenZeroAndTwo())
            .setOverrideName(name)
            .setRemoveGaps(removeGaps)
    );
  }

  /**
   * Orders intervals ascending when not reversed and descending when reversed, and sets interval
   * directions for mixed-direction lists.
   */
  private static class IntervalDirectionFilter extends IntervalTransform {

    private final boolean reversed;
    private final IntervalTransform fallback;

    IntervalDirectionFilter(boolean reversed, IntervalTransform fallback) {
      super(-1);
      this.reversed = reversed;
      this.fallback = fallback;
    }

    @Override
    protected List<SequenceAnnotationInterval> transformRegions(List<SequenceAnnotationInterval> regions) {
      // Order is judged only from the first two minimum indexes, and a list of fewer than two
      // counts as normal. For example, with reversed true, [10-20, 30-40] is normal, so it is
      // returned as [30-40, 10-20].
      boolean normalDirectionSelection = regions.size() < 2 || regions.get(0).getMinimumIndex() < regions.get(1).getMinimumIndex();
      if (reversed == normalDirectionSelection) {
        // A copy is reversed so that the caller's list is left untouched.
        List<SequenceAnnotationInterval> reversedIntervals = new ArrayList<>(regions);
        Collections.reverse(reversedIntervals);
        return reversedIntervals;
      }
      return regions;
    }

    @Override
    List<SequenceAnnotationInterval> reverseTransform(List<SequenceAnnotationInterval> regions) {
      // Lists where every interval shares one direction, including an empty list, go to the
      // wrapped transform; only mixed lists are rebuilt here.
      if (findLargestGapIndex(regions)) {
        return fallback.reverseTransform(regions);
      }
      List<SequenceAnnotationInterval> result = new ArrayList<SequenceAnnotationInterval>();
      for (SequenceAnnotationInterval region : regions) {
        Direction direction = directionOf(region);
        if (reversed) {
          // When reversed, each interval's direction is swapped. Because directionOf has already
          // mapped every non-rightToLeft value to leftToRight, the result is always one of these
          // two.
          direction = direction == Direction.rightToLeft ? Direction.leftToRight : Direction.rightToLeft;
        }
        // Bounds and truncation flags are copied unchanged; only the direction may differ.
        result.add(new SequenceAnnotationInterval(region.getMinimumIndex(),
                region.getMaximumIndex(),
                direction,
                region.isTruncatedAtMinimumIndex(),
                region.isTruncatedAtMaximumIndex()
        ));
      }
      return result;
    }

    private static Direction directionOf(SequenceAnnotationInterval region) {
      Direction direction = region.getDirection();
      if (direction != Direction.rightToLeft) {
        direction = Direction.leftToRight;
      }
      return direction;
    }

    // True when every region has the same direction
    private static boolean findLargestGapIndex(List<SequenceAnnotationInterval> regions) {
      // null means no region has been seen yet, so the first region sets the direction that the
      // rest are compared against.
      Direction direction = null;
      for (SequenceAnnotationInterval region : regions) {
        Direction newDirection = directionOf(region);
        if (direction == null) {
          direction = newDirection;
        } else if (direction != newDirection) {
          return false;
        }
      }
      return true;
    }
  }
}
