/*
 * Asks the user for options in a modal OK/Cancel dialog built from the subclass's panel and title,
 * and applies them through setOptionsFromPanel only when OK is chosen.
 */
package com.nordedex.geneious.common;

import com.nordedex.geneious.publicapi.components.OptionsPanel;

import java.lang.reflect.InvocationTargetException;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public abstract class DefaultGeneiousOptionsPanel implements GeneiousOptionsPanel
{

	boolean cancelled;
	
	/**
	 * Runs promptUser on the Swing event thread and blocks until it returns, so it must not be
	 * called from that thread, where invokeAndWait throws an Error. An interruption or an
	 * exception inside the prompt counts as cancellation.
	 */
	public boolean getOptions() 
	{
		cancelled = false;
		try
		{
			SwingUtilities.invokeAndWait(new Runnable()
            {
                public void run()
                {
                    if(!promptUser())cancelled = true;
                }
            });
		}
		catch (InterruptedException e)
		{
			cancelled = true;
		}
		catch (InvocationTargetException e)
		{
			cancelled = true;
		}
		
		return !cancelled;
	}
	
	public boolean promptUser() 
	{
        OptionsPanel panel = getPanel();
        JOptionPane pane = new JOptionPane(panel, JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION, null, null, null);
        JDialog dialog = pane.createDialog(null, getTitle());
        dialog.pack();
        // setVisible blocks here until the modal dialog is closed.
        dialog.setVisible(true);
        int result = JOptionPane.CANCEL_OPTION;
        Integer val = (Integer)pane.getValue();
        // Closing the window leaves null or CLOSED_OPTION, and both are treated as cancel.
        if(val != null && val != JOptionPane.CLOSED_OPTION)result = val;
        dialog.dispose();
        
        if(result != JOptionPane.OK_OPTION) return false;
        
        return setOptionsFromPanel();
	}
}
