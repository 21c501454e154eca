package com.nordedex.iseek.application;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JMenuItem;

import com.nordedex.geneious.publicapi.plugin.GeneiousAction;

/**
 * A listener that is notified when a menu item is moused over or off. While the action is disabled, a help icon
 * and help text are shown after a short delay; leaving the item restores the action's icon.
 */
class HelpIconListener extends MouseAdapter
{
    /**
     * Read on the event dispatch thread by HelpIconRunnable after the delay. The field is not
     * volatile, so no cross-thread visibility is guaranteed.
     */
    boolean exited = false;
    final JComponent item;
    final String help;

    final GeneiousAction gaction;
    final MenuHelper helper;
    
    HelpIconListener(GeneiousAction gt, MenuHelper helper, JComponent item, String help) 
    {
        super();
        this.gaction = gt;
        this.helper = helper;
        this.item = item;
        this.help = help;
    }

    @Override
    public void mouseEntered(MouseEvent e)
    {
        exited = false;
        // The help icon is scheduled only for actions that are disabled when the mouse enters.
        if(!gaction.isEnabled())
        {
            HelpIconDelayThread iconThread = new HelpIconDelayThread(this, "Delay show help icon in menu");
            iconThread.start();
        }
    }

    @Override
    public void mouseExited(MouseEvent e)
    {
        exited = true;
        // Always restores the action's icon, or the blank icon when it has none, so the help icon
        // never stays after the pointer leaves.
        if(item instanceof JMenuItem)
        {
            Icon i = gaction.getIcon16();
            if(i == null)
            {
                i = MenuHelper.EMPTY_ICON;
            }
            ((JMenuItem)item).setIcon(i);
        }
        helper.setMenuHelpText(null);
    }
}
