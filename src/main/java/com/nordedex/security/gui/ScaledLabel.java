/*
 * Draws a label at half scale, matching layout, painting and size to each other.
 */
package com.nordedex.security.gui;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.plaf.basic.BasicLabelUI;

//Label that scales and draws its icon down to half size, vertically and horizontally
public class ScaledLabel extends JLabel {

	public java.awt.Dimension getPreferredSize() {
		// Integer division halves each side, e.g. a 33-pixel height becomes 16.
		return new Dimension(super.getPreferredSize().width/2, super.getPreferredSize().height/2);
	}

	public ScaledLabel(Icon image) {
		super(image);
		setUI(new BasicLabelUI() {
			protected String layoutCL(JLabel label,
						  FontMetrics fontMetrics,
						  String text, Icon icon,
						  Rectangle viewR, Rectangle iconR,
						  Rectangle textR) {
				// Layout runs in a view twice as large, so positions land inside the real bounds
				// once paint scales by 0.5.
				return super.layoutCL(label, fontMetrics, text, icon,
						      new Rectangle(viewR.x, viewR.y, viewR.width*2, viewR.height*2), iconR, textR);
			}
		});
	}

	public void paint(Graphics g) {
		Graphics2D graphics2D = (Graphics2D) g;
		// Halving the transform makes every later drawing call render at half size.
		graphics2D.scale(.5, .5);
		super.paintComponent(graphics2D);
	}

}
