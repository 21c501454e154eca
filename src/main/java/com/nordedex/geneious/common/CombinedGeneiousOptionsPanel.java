/*
 * Shows several option panels as one: getPanel stacks each sub-panel's component under a divider
 * labelled with its title, and setOptionsFromPanel applies every sub-panel.
 */
package com.nordedex.geneious.common;

import com.nordedex.geneious.publicapi.components.OptionsPanel;

public class CombinedGeneiousOptionsPanel extends DefaultGeneiousOptionsPanel
{
	private String title;
    private GeneiousOptionsPanel[] panels;
	
	public CombinedGeneiousOptionsPanel(String title, GeneiousOptionsPanel[] panels)
	{
		this.title = title;
        this.panels = panels;
	}

    public String getTitle() {
        return title;
    }
	
	public GeneiousOptionsPanel[] getPanels()
	{
		return panels;
	}
	
	/**
	 * Returned by getPanel, so code holding only the panel can reach the combined object that
	 * built it.
	 */
	public class MyOptionsPanel extends OptionsPanel
	{
        MyOptionsPanel() {
		}

        public CombinedGeneiousOptionsPanel getCombinedGeneiousOptionsPanel()
        {
            return CombinedGeneiousOptionsPanel.this;
        }
	}

	public OptionsPanel getPanel() {
		MyOptionsPanel panel = new MyOptionsPanel();
		for(GeneiousOptionsPanel p : panels)
		{
			panel.addDividerWithLabel(p.getTitle());
			panel.addSpanningComponent(p.getPanel());
		}
        return panel;
    }
	
	/**
	 * Calls every sub-panel even after one fails, and returns false if any of them returned false.
	 */
	public boolean setOptionsFromPanel()
	{
		boolean ret = true;
        for(GeneiousOptionsPanel p : panels) {
            if(!p.setOptionsFromPanel())ret = false;
        }
		return ret;
	}
}
