/*
 * Paints a fixed 20×16 icon of two offset gray bars, the darker one a pixel lower and further
 * right beneath the lighter one, plus an optional rounded outline.
 */
package com.nordedex.security.gui;

import com.nordedex.geneious.publicapi.utilities.GuiUtilities;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

public class ShadowIcon implements Icon {

	private boolean outlined= false;

	private final static Color lightColor =new Color(230, 230,230);
	private final static Color darkColor = new Color(192, 192,192);

	public ShadowIcon(boolean wantOutline) {
		this.outlined = wantOutline;
	}

	public void paintIcon(Component c, Graphics g, int x, int y) {


		g.setColor(ShadowIcon.darkColor);
		g.fillRect(x+6,y+10, 10,2);

		g.setColor(ShadowIcon.lightColor);
		g.fillRect(x+5,y+9, 10,2);

		if(outlined){
			// The outline takes the light color still set on g and spans y-10 to y+14, with corner
			// arcs sized by GuiUtilities.
			g.drawRoundRect(x+1,y-10, 18,24, GuiUtilities.getScaledValue(3), GuiUtilities.getScaledValue(3));
		}

	}

	public int getIconWidth() {
		return 20;
	}

	public int getIconHeight() {
		return 16;
	}

}
