/*
 * Builds a filter panel with one drop-down per amino acid feature, listing only the feature's
 * groups that occur among the amino acids present in the viewer. A main drop-down picks the
 * feature when more than one is usable. getValue turns the current choice into a parenthesized
 * expression such as "(polar)", "(acidic or basic)" or "(not acidic and not basic)", and isValid
 * and setValue parse that same grammar back into a selection. The inner combo class groups present
 * amino acids by one feature and labels each group with its members or "others".
 */
package com.nordedex.plugins.jmol.jmolfilterdialog;

import com.nordedex.geneious.publicapi.components.GComboBox;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JComboBox;
import javax.swing.JPanel;

import org.jmol.api.JmolViewer;

public class AminoAcidGroupPanel extends JmolFilterPanel {

	private final Map groupCombos = new LinkedHashMap();
	private final JComboBox mainCombo = new GComboBox();
	private JPanel groupComboPanel = new JPanel();

	public AminoAcidGroupPanel(final JmolViewer viewer) {
		Dimension maxSize = new Dimension(0, 0);
		// Each enum-typed public field of AminoAcid is one feature; the String code and the list
		// fail the enum check and are skipped.
		for (Field field : AminoAcid.class.getFields()) {
			if (field.getType().getEnumConstants() != null) {
				try {
					AminoGroupCombo groupCombo = new AminoGroupCombo(viewer.getGroupsPresentBitSet(), field);
					Dimension dimension = groupCombo.getPreferredSize();

					// The largest preferred size over all feature combos, usable or not, is kept
					// so the combo shown first can be given it.
					if (dimension.width > maxSize.width) maxSize.width = dimension.width;
					if (dimension.height > maxSize.height) maxSize.height = dimension.height;

					// Only features with a usable combo get an entry in the main combo, keyed by
					// the enum's simple name such as "Charge".
					if (groupCombo.isUsable()) {
						mainCombo.addItem(field.getType().getSimpleName());
						groupCombos.put(field.getType().getSimpleName(), groupCombo);
					}
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
			}
		}

		// With no usable feature the panel is left empty, and isAvailable reports false.
		if (groupCombos.size() == 0) return;


		// Swaps the single feature combo shown in the inner panel whenever the feature selection
		// changes.
		mainCombo.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent itemEvent) {
                groupComboPanel.removeAll();
                groupComboPanel.add((Component) groupCombos.get((String) mainCombo.getSelectedItem()));
                revalidate();
                repaint();
            }
        });

		// The main combo is only shown when there is more than one feature to choose from.
		if (groupCombos.size() != 1) {
			add(mainCombo);
		}

		// The first name added to the main combo is selected, so this is the first usable
		// feature's combo.
		JComboBox groupCombo = (JComboBox) groupCombos.get((String) mainCombo.getSelectedItem());

		setLayout(new FlowLayout());
		groupComboPanel.setLayout(new GridBagLayout());
		GridBagConstraints constraints = new GridBagConstraints();
		groupComboPanel.setLayout(new GridBagLayout());
		constraints.weightx = 1;
		constraints.weighty = 1;
		constraints.gridwidth = GridBagConstraints.RELATIVE;
		groupComboPanel.add(groupCombo, constraints);
		constraints.gridwidth = GridBagConstraints.REMAINDER;
		groupCombo.setPreferredSize(maxSize);
		add(groupComboPanel);
	}

	/**
	 * Wraps the selected feature combo's filter text in parentheses, e.g. "(acidic or basic)".
	 */
	public String getValue() throws IllegalStateException {
		return "(" + ((AminoGroupCombo) groupCombos.get((String) mainCombo.getSelectedItem())).getFilterText() + ")";
	}

	public boolean isAvailable() {
		return groupCombos.size() > 0;
	}

	public String getTitle() {
		return "Amino acid type";
	}

	/**
	 * Accepts "(type)", "(type or type ...)" or "(not type and not type ...)", where each type is
	 * any feature constant name compared ignoring case; everything else is rejected.
	 */
	public boolean isValid(String expression) {
		if (expression.startsWith("(") && expression.endsWith(")")) {
			String sliced = expression.substring(1, expression.length() - 1);

			if (sliced.contains(" ")) {
				// A slice made only of spaces splits into no tokens and is rejected below.
				String[] tokens = sliced.split("\\s");
				if (tokens.length == 0) {
					return false;
				}
				if (tokens[0].equals("not")) {
					// The not form repeats the pattern not, type, and, ending on a type, so "not
					// acidic and not basic" has 5 tokens and 5 % 3 is 2.
					if (tokens.length % 3 != 2) {
						return false;
					}
					for (int i = 0; i < tokens.length; i++) {
						if (i % 3 == 0) {
							if (!tokens[i].equals("not")) {
								return false;
							}
						} else if (i % 3 == 1) {
							if (findGroupClass(tokens[i]) == null) {
								return false;
							}
						} else {
							if (!tokens[i].equals("and")) {
								return false;
							}
						}
					}
				} else {
					// The or form alternates type and or, so it has an odd count, e.g. 3 for
					// "acidic or basic".
					if (tokens.length % 2 != 1) {
						return false;
					}
					for (int i = 0; i < tokens.length; i++) {
						if (i % 2 == 0) {
							if (findGroupClass(tokens[i]) == null) {
								return false;
							}
						} else {
							if (!tokens[i].equals("or")) {
								return false;
							}
						}
					}
				}
			} else if (findGroupClass(sliced) == null) {
				return false;
			}
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Expects a value already accepted by isValid. The feature is taken from the first type token,
	 * and a compound form selects the combo's collective choice rather than the listed types.
	 */
	public void setValue(String value) {
		String sliced = value.substring(1,  value.length() - 1);

		if (sliced.contains(" ")) {
			String[] tokens = sliced.split("\\s");
			boolean not = tokens[0].equals("not");
			String groupName = findGroupClass(not ? tokens[1] : tokens[0]).getSimpleName();
			AminoGroupCombo groupCombo = (AminoGroupCombo) groupCombos.get(groupName);
			if (groupCombo == null)
				return;
			mainCombo.setSelectedItem(groupName);
			String selection;

			if (not) {
				// Two-group features use neither and either; larger ones use none and any,
				// matching the items the combo added.
				if (groupCombo.groupTypes.size() == 2) {
					selection = "neither";
				} else {
					selection = "none";
				}
			} else {
				if (groupCombo.groupTypes.size() == 2) {
					selection = "either";
				} else {
					selection = "any";
				}
			}
			groupCombo.setSelectedItem(selection);
		} else {
			String groupName = findGroupClass(sliced).getSimpleName();
			AminoGroupCombo groupCombo = (AminoGroupCombo) groupCombos.get(groupName);
			if (groupCombo == null)
				return;
			// Group keys are lowercase, so a token like "POLAR" selects the feature but leaves the
			// group choice unchanged.
			mainCombo.setSelectedItem(groupName);
			// the combo items are the descriptions of the group types
			if (groupCombo.groupTypes.containsKey(sliced))
				groupCombo.setSelectedItem(groupCombo.describe(sliced));
		}
	}

	/**
	 * Returns the enum type of the first AminoAcid field that has a constant named like the token,
	 * ignoring case, or null when none matches.
	 */
	private Class findGroupClass(String token) {
		for (Field field : AminoAcid.class.getFields()) {
			if (field.getType().getEnumConstants() != null) {
				Object[] array$ = field.getType().getEnumConstants();

				for (Object constant : array$) {
					if (constant.toString().equalsIgnoreCase(token)) {
						return field.getType();
					}
				}
			}
		}
		return null;
	}

	/**
	 * Drop-down for one feature: its items are a description of each group present, followed by
	 * optional collective choices.
	 */
	public static class AminoGroupCombo extends GComboBox {
		public final Map groupTypes = new LinkedHashMap();
		private final int totalAminos;

		/**
		 * For each constant of the field's enum, collects the present amino acids whose value is
		 * that constant, and keeps the group only if it is non-empty, keyed by the lowercased
		 * name.
		 */
		public AminoGroupCombo(BitSet groupsPresent, Field field) throws IllegalAccessException {
			setPrototypeDisplayValue("Hydrophobicity");

			// Counts every set bit in the viewer's set; describe compares group sizes to half of
			// this.
			totalAminos = groupsPresent.cardinality();

			for (Object e : field.getType().getEnumConstants()) {
				List c = new ArrayList();

//				collect all amino acids of this type that are present
				for (AminoAcid aa : (List<AminoAcid>) AminoAcid.aminoAcids) {
					if (groupsPresent.get(AminoAcid.aminoAcids.indexOf(aa) + 1) && field.get(aa) == e) {
						c.add(aa);
					}
				}
				if (c.size() != 0) {
					groupTypes.put(e.toString().toLowerCase(), c);
				}
			}

			for (String type : (Set<String>)groupTypes.keySet()) {
				addItem(describe(type));
			}

			// Collective choices are added only when fewer amino acids are classified than there
			// are set bits among the first 20 positions; two groups get neither and either, three
			// or more get none and any.
			if (countAminos() < groupsPresent.get(0, 20).cardinality()) {
				if (groupTypes.size() == 2) {
					addItem("neither");
				} else if (groupTypes.size() > 2) {
					addItem("none");
				}
				if (groupTypes.size() == 2) {
					addItem("either");
				} else if (groupTypes.size() > 2) {
					addItem("any");
				}
			}
		}

		/**
		 * Usable when there are at least two groups to pick from, or when the single group's first
		 * item is none.
		 */
		public boolean isUsable() {
			return groupTypes.size() > 1 || (groupTypes.size() == 1 && getItemAt(0).equals("none"));
		}

		/**
		 * Builds labels like "acidic (ASP, GLU)". A group holding more than half of totalAminos,
		 * by integer division, shows "others" instead, so with 9 present a group of 5 exceeds 4
		 * and reads "polar (others)".
		 */
		private String describe(String type) {
			StringBuilder name = new StringBuilder(type);
			name.append(" (");

			if(((List) groupTypes.get(type)).size() > totalAminos / 2) {
				name.append("others");
			} else {
				for (AminoAcid acid : (List<AminoAcid>) groupTypes.get(type)) {
					if(!name.toString().endsWith("(")) name.append(", ");

					name.append(acid.code);
				}
			}

			name.append(")");

			return name.toString();
		}

		/**
		 * Number of present amino acids that have any value for this feature.
		 */
		private int countAminos() {
			int total = 0;
			for (List l : (Collection<List>) groupTypes.values()) {
				total += l.size();
			}
			return total;
		}

		/**
		 * Collective choices expand to all group keys joined by or, or to each key negated and
		 * joined by and; any other item yields the word before its first space, e.g. "polar" from
		 * "polar (ARG, ASN)".
		 */
		public String getFilterText() {
			String selection = (String) super.getSelectedItem();

			String val;
			if (selection.startsWith("any") || selection.startsWith("either")) {
				StringBuilder sb = new StringBuilder();
				for (String k : (Set<String>)groupTypes.keySet()) {
					if(sb.length() != 0) sb.append(" or ");
					sb.append(k);
				}
				val = sb.toString();
			} else if (selection.startsWith("none") || selection.startsWith("neither")) {
				StringBuilder sb = new StringBuilder("");
				for (String k : (Set<String>)groupTypes.keySet()) {
					if(sb.length() != 0) sb.append(" and ");
					sb.append("not ").append(k);
				}
				val = sb.toString();
			} else {
				val = selection.substring(0, selection.indexOf(" "));
			}

			return val;
		}
	}
}
