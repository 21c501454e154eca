/*
 * After the hover delay, shows help for a disabled action: the standard 16-pixel help icon on a
 * JMenuItem, and the disabled message as the menu help text.
 */
package com.nordedex.iseek.application;

import com.nordedex.geneious.publicapi.utilities.StandardIcons;

import javax.swing.JMenuItem;

class HelpIconRunnable implements Runnable
{
    final HelpIconDelayThread thread;
   
    HelpIconRunnable(HelpIconDelayThread thread)
    {
        this.thread = thread;
    }
    
    public void run() 
    {
        // mouseExited sets this flag, so leaving the item during the wait cancels the display.
        if(!thread.listener.exited)
        {
            if(thread.listener.item instanceof JMenuItem)
            {
                ((JMenuItem)thread.listener.item).setIcon(StandardIcons.help.getIcons().getIcon16());
            }
            thread.listener.helper.setMenuHelpText(MenuHelper.getDisabledMessage(thread.listener.gaction.getName(), thread.listener.help));
        }
    }
}
