/*
 * Waits 300 milliseconds on its own thread, then passes a HelpIconRunnable to
 * ThreadUtilities.invokeNowOrLater to show help for a disabled action.
 */
package com.nordedex.iseek.application;

import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

class HelpIconDelayThread extends Thread
{
    final HelpIconListener listener;
    
    HelpIconDelayThread(HelpIconListener listener, String name)
    {
        super(name);
        this.listener = listener;
    }
            
    @Override
    public void run()
    {
        ThreadUtilities.sleep(300);
        Runnable r = new HelpIconRunnable(this);
        ThreadUtilities.invokeNowOrLater(r);
    }
}
