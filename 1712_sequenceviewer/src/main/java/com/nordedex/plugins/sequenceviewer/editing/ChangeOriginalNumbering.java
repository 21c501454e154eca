/*
 * Sets a sequence's custom numbering. Existing "extracted region" and "translated region"
 * annotations are cleared from all sequences. Then one or two "Modified Numbering" annotations are
 * added giving the numbers at each end of a residue range, and the sequence is marked changed.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;

public class ChangeOriginalNumbering extends EditingAction
{
	final int sequenceIndex;
	final int originalNumbering;
	final boolean reverse;
	
	public ChangeOriginalNumbering(int sequenceIndex, int originalNumbering, boolean reverse)
	{
		this.sequenceIndex = sequenceIndex;
		this.originalNumbering = originalNumbering;
		this.reverse = reverse;
	}

	@Override
	public String toString()
	{
		return "ChangeOriginalNumbering:" + sequenceIndex + "," + originalNumbering + "," + reverse;
	}

	@Override
	public EditingAction apply(SequenceViewerManager controller, boolean isDo, boolean doRefresh)
	{
		controller.annotations.clearAnnotations("extracted region", null, -2, false);
		controller.annotations.clearAnnotations("translated region", null, -2, false);

		int sequenceLength = controller.residues.getLength(sequenceIndex);
		// Forward numbering from 1 needs no annotation, and an empty sequence gets none either.
		if((reverse || originalNumbering != 1) && sequenceLength > 0)
		{
			int from = reverse ?
				originalNumbering-sequenceLength
				: originalNumbering+sequenceLength;
			int to;
			
			// split ends up as the residue count of the first part. Forward from -5 over 10
			// residues: from = 5 and split = 10 - 5 = 5, so residues 1..5 are numbered -5..-1 and
			// residues 6..10 are numbered 1..5, skipping zero. Forward from 3 over 10: from = 13
			// and split = 10, giving one annotation numbered 3..12. Reverse from 20 over 10: from
			// = 10, split = 10 and to = 11, numbered 20..11.
			int split = from;
			if(reverse) {
				if(split < sequenceLength) {
					split = from + sequenceLength;
				} else {
					split = sequenceLength;
				}
			} else {
				if(split < sequenceLength) {
					split = sequenceLength - from;
				} else {
					split = sequenceLength;
				}
			}
			
			boolean split_is_in_middle = split >= 1 && split < sequenceLength;
			if(split_is_in_middle)
				to = from;	
			else
				to = reverse ? (from+1) : (from-1);
			
			// when the numbering crosses zero, the first part runs up to 1 (or down to -1)
			addModifiedNumberingAnnotation(controller, originalNumbering, split_is_in_middle ? (reverse ? 1 : -1) : to, 1, split_is_in_middle ? split : sequenceLength);
			
			if(split_is_in_middle) {
				int orig2 = reverse ? -1 : 1;
				addModifiedNumberingAnnotation(controller, orig2, to, split+1, sequenceLength);
			}
		}
		controller.editing.markAnnotationsChanged(sequenceIndex);
		controller.annotations.endUpdate();
		controller.controls.selectionControls.refreshState();
		return null;
	}

	/**
	 * Builds an annotation named after the numbering interval over residues
	 * minSeqInterval..maxSeqInterval, and also stores that interval as the Extracted interval
	 * qualifier.
	 */
	private void addModifiedNumberingAnnotation(SequenceViewerManager controller, int from, int to, int minSeqInterval, int maxSeqInterval)
	{
		SequenceAnnotationInterval numberingInterval = new SequenceAnnotationInterval(from, to);
		SequenceAnnotation modifiedNumbering = new SequenceAnnotation("Modified Numbering " + numberingInterval.toString(), "extracted region");
		modifiedNumbering.addInterval(minSeqInterval, maxSeqInterval);

		modifiedNumbering.addQualifier("Extracted interval", numberingInterval.toString());
		controller.annotations.addAnnotation(sequenceIndex, modifiedNumbering, false);
	}
}
