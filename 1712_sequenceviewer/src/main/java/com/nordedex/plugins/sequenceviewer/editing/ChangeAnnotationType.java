/*
 * Changes the type of every annotation whose type equals fromType, ignoring case, to toType across
 * all sequences. It then marks each affected sequence as changed and refreshes the controls and
 * display.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationTransform;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationType;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceAnnotationWrapper;

import java.util.List;

public class ChangeAnnotationType extends EditingAction
{
	public final String fromType;
	public final String toType;
	
	public ChangeAnnotationType(String fromType, String toType)
	{
		this.fromType = fromType;
		this.toType = toType;
	}

	@Override
	public String toString()
	{
		return "Change annotations of type " + fromType + " to " + toType;
	}

	@Override
	public EditingAction apply(final SequenceViewerManager controller, boolean isDo, boolean doRefresh)
	{
		// The target AnnotationType is looked up once and shared by every cloned wrapper.
		final AnnotationType type = controller.annotations.getAnnotationType(toType);

		// -2 applies the transform to all sequences
		List<Integer> sequenceIndexes = controller.annotations.findWrapperIndices(new AnnotationTransform() {
			@Override
			public SequenceAnnotationWrapper transform(SequenceAnnotationWrapper w) {
				// A matching wrapper is replaced by a clone built from getAnnotation(true) with
				// the new type; other wrappers get null.
				if(w.getType().equalsIgnoreCase(fromType)) {
					SequenceAnnotation a = w.getAnnotation(true);
					a.setType(toType);
					return w.cloneWithAnnotation(a, type);
				}
				return null;
			}
		}, -2);
		
		// Only the sequences reported by findWrapperIndices are marked changed.
		for(int sequenceIndex : sequenceIndexes) {
			controller.editing.markAnnotationsChanged(sequenceIndex);
		}
		controller.controls.refresh();
		controller.refreshDisplay();
		return null;
	}
}
