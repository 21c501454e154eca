/*
 * A backspace edit that deletes count residues through deleteResidues. Two backspaces with the
 * same wrapAround flag combine into one whose count is the sum; combining backspaces with
 * differing flags throws.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;

public class BackspaceText extends AbstractDeleteResidues
{
	public BackspaceText(boolean fill)
	{
		super(fill, 1);	
	}
	
	public BackspaceText(BackspaceText a, BackspaceText b)
	{
		super(a.wrapAround, a.count+b.count);
		if(a.wrapAround != b.wrapAround)
			throw new IllegalArgumentException("BackspaceText combination must have same fillFromLeft status");
		if(a.wrapAround != b.wrapAround)
			throw new IllegalArgumentException("BackspaceText combination must have same fillFromLeft status");
	}
	
	@Override
	public String toString()
	{
        // The alt- prefix marks wrapAround.
        return (wrapAround ? "alt-" : "") + "backspace " + count;
	}

	@Override
	public EditingAction apply(SequenceViewerManager controller, boolean isUndo, boolean doRefresh)
	{
		return deleteResidues(controller, true);
	}
}
