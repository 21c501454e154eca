/*
 * Toggle button that, when clicked, shows a popup menu from the supplier just below itself and
 * stays selected while that menu is open. autoToggled remembers the state last set through
 * toggleOn or toggleOff, so a cancelled popup puts the button back to that state rather than
 * leaving the selection made by the click.
 */
package com.nordedex.plugins.cloningvalidation.components;

import com.nordedex.geneious.publicapi.laf.UI;

import java.awt.Color;
import java.util.function.Supplier;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.plaf.metal.MetalToggleButtonUI;

/**
 * Toggle button that opens a menu when clicked
 */
public class ToggleMenuButton extends JToggleButton {

	/**
	 * True after toggleOn and false after toggleOff; the state a cancelled popup restores.
	 */
	private boolean autoToggled;

	public ToggleMenuButton(Icon off, Icon on, Supplier<JPopupMenu> popupProvider, JComponent popupInvoker) {
		super(off);
		setRolloverEnabled(false);
		setHorizontalAlignment(SwingConstants.CENTER);
		setVerticalAlignment(SwingConstants.CENTER);
		setSelectedIcon(on);

		setOpaque(false);
		setFocusPainted(false);

		setUI(new MetalToggleButtonUI() {
			@Override
			protected Color getSelectColor() {
				return UI.General.getAccentColor();
			}
		});

		addActionListener(e -> {
			JPopupMenu popupMenu = popupProvider.get();
			// The position is in popupInvoker's coordinates but uses the button's bounds within
			// its parent, so the menu lands under the button when the invoker is that parent.
			popupMenu.show(popupInvoker, getX(), getY() + getHeight());
			popupMenu.addPopupMenuListener(new PopupMenuListener() {
				@Override
				public void popupMenuWillBecomeVisible(PopupMenuEvent e) {}

				@Override
				public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {}

				@Override
				public void popupMenuCanceled(PopupMenuEvent e) {
					setSelected(autoToggled);
				}
			});
			// Forces the selected look while the menu is shown, since the click itself may have
			// just deselected the button.
			setSelected(true);
		});

		toggleOff();
	}

	public void toggleOn() {
		autoToggled = true;
		setSelected(true);
		setBorderPainted(false);
	}

	public void toggleOff() {
		autoToggled = false;
		setSelected(false);
		setBorderPainted(false);
	}

}
