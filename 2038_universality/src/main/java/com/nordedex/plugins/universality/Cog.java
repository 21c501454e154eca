/*
 * Holds one cluster's name, a group index into UniversalityPlugin.GROUP_SPECIES and GROUP_NAMES,
 * and a map from species code to the sequence names found for that species. The lookup methods
 * walk that map either whole or through the species of one group. toHtml and describe render the
 * map for display. toXML and fromXML write and read a COG element with header, group and species
 * children, so a Cog built by the no-argument constructor can only be used after fromXML has
 * filled its map.
 */
package com.nordedex.plugins.universality;

import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.plugin.Geneious;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import jebl.util.ProgressListener;

import org.jdom.Element;

class Cog implements XMLSerializable, XMLSerializable.OldVersionCompatible {
    private String name;
    private int group;
    /**
     * Maps each species code to its sequence names; in an instance from the no-argument
     * constructor it stays null until fromXML assigns it.
     */
    private HashMap<String, String[]> hits;

    public Cog(Cog clone) {
        name = clone.name;
        group = clone.group;
        // HashMap.clone is shallow: the copy gets its own map but shares the same String[] arrays
        // with the original, so changing an array in place shows in both.
        hits = (HashMap) clone.hits.clone();
    }

    public Cog(String name) {
        this.name = name;
        hits = new HashMap<String, String[]>();
    }

    public Cog() {
    }

    /**
     * Flattens every species' array into one array in key iteration order; keys mapped to null are
     * skipped rather than failing.
     */
    String[] getAllSequences() {
        ArrayList<String> list = new ArrayList<String>();
        for (String s : getKeys()) {
            String[] seqs = getHit(s);
            if (seqs != null) {
                for (String s1 : seqs) {
                    list.add(s1);
                }
            }
        }

        return list.toArray(new String[0]);
    }

    /**
     * index must be a valid group index, 0 to 8 for the nine rows of GROUP_SPECIES, or the array
     * access throws; species of that group with no entry add nothing.
     */
    String[] getSequencesForGroup(int index) {
        String[] groupSpecies = UniversalityPlugin.GROUP_SPECIES[index];
        ArrayList<String> list = new ArrayList<String>();
        for (String s : groupSpecies) {
            String[] seqs = getHit(s);
            if (seqs != null) {
                for (String s1 : seqs) {
                    list.add(s1);
                }
            }
        }

        return list.toArray(new String[0]);
    }

    public void putHit(String key, String[] values) {
        hits.put(key, values);
    }

    /**
     * Unlike getAllSequences, this does not skip null arrays, so a key mapped to null makes it
     * throw; toHtml uses it for the total count.
     */
    private int countSequences() {
        int s = 0;
        for (String key : getKeys()) {
            s += getHit(key).length;
        }
        return s;
    }

    public String getName() {
        return name;
    }

    public int getGroup() {
        return group;
    }

    public void setGroup(int group) {
        this.group = group;
    }

    public String[] getHit(String key) {
        return hits.get(key);
    }

    /**
     * Same group lookup as getSequencesForGroup, but only counts: with Sce holding two sequences
     * and Spo one, group 1 gives 3.
     */
    public int countGroupSequences(int group) {
        String[] species = UniversalityPlugin.GROUP_SPECIES[group];
        int count = 0;
        for (String s : species) {
            String[] seqs = getHit(s);
            if (seqs != null)
                count += seqs.length;
        }
        return count;
    }

    /**
     * Finds the species holding seq, then the first group that lists that species. Returns -1 when
     * seq is in no array (the key is then null and matches nothing) or its species is in no group;
     * a sequence stored under Mtu yields 3.
     */
    public int getGroupIndex(String seq) {
        String key = getKeyForValue(seq);
        for (int i = 0; i < UniversalityPlugin.GROUP_SPECIES.length; i++) {
            String[] strings = UniversalityPlugin.GROUP_SPECIES[i];
            for (String string : strings) {
                if (string.equals(key))
                    return i;
            }
        }
        return -1;
    }

    /**
     * Index i pairs the two arrays because, for an unmodified HashMap, values() and keySet()
     * iterate entries in the same order. Returns the first key whose array contains value, or null
     * if none does.
     */
    public String getKeyForValue(String value) {
        String[][] values = hits.values().toArray(new String[0][0]);
        String[] keys = hits.keySet().toArray(new String[0]);
        for (int i = 0; i < values.length; i++) {
            for (int j = 0; j < values[i].length; j++) {
                if (values[i][j].equals(value))
                    return keys[i];
            }
        }
        return null;
    }

    public String[] getKeys() {
        return hits.keySet().toArray(new String[0]);
    }

    /**
     * group indexes GROUP_NAMES and GROUP_SPECIES directly, so it must be in range. A species line
     * is bolded when its code belongs to this Cog's own group.
     */
    public String toHtml() {
        StringBuilder sb = new StringBuilder("<b>" + name + "</b><br>");
        sb.append("<b>Group: " + UniversalityPlugin.GROUP_NAMES[group] + "</b><br>");
        sb.append("<i>This COG contains " + countSequences() + " sequences.</i><br><br>");
        sb.append("<font size=\"2\"><i>Sequences in the " + UniversalityPlugin.GROUP_NAMES[group] + " group are displayed in bold.</i></font>");

        String[] keys = getKeys();
        sb.append("<ul>");

        for (String key : keys) {
            sb.append("<li>");
            boolean bold = Arrays.asList(UniversalityPlugin.GROUP_SPECIES[group]).contains(key);
            sb.append((bold ? "<b>" : "") + key + " :");
            for (String seq : getHit(key)) {
                sb.append(" " + seq);
            }
            sb.append((bold ? "</b>" : "") + "</li>");
        }
        sb.append("</ul>");

        return sb.toString();
    }

    @Override
    public String toString() {
        return describe(null);
    }

    /**
     * Plain-text listing with one species per line; only sequences equal to bestHit get bold tags,
     * and a null bestHit, as toString passes, bolds nothing.
     */
    public String describe(String bestHit) {
        StringBuilder sb = new StringBuilder("[COG]------------------------------------------------------\n");
        sb.append(name + "\n");

        for (String key : getKeys()) {
            sb.append(key + " :");
            for (String seq : getHit(key)) {
                if (seq.equals(bestHit))
                    sb.append(" <b>" + seq + "</b>");
                else
                    sb.append(" " + seq);
            }
            sb.append("\n");
        }
        sb.append("-----------------------------------------------------------");
        return sb.toString();
    }

    public Element toXML() {
        return toXML(Geneious.getMajorVersion(), ProgressListener.EMPTY);
    }

    /**
     * Reports the same version whatever the type.
     */
    @Override
    public Geneious.MajorVersion getVersionSupport(VersionSupportType type) {
        return Geneious.MajorVersion.Version6_0;
    }

    /**
     * majorVersion and progressListener are unused; the layout is the same for every version and
     * is what fromXML reads back.
     */
    public Element toXML(Geneious.MajorVersion majorVersion, ProgressListener progressListener) {

        Element cog = new Element("COG");

        Element header = new Element("header").setText(name);
        cog.addContent(header);

        Element groups = new Element("group").setText("" + group);
        cog.addContent(groups);

        Element species = new Element("species");
        // Each key becomes one hit element carrying the key as an attribute and one value child
        // per sequence, in array order.
        for (String key : hits.keySet()) {
            Element hit = new Element("hit");
            hit.setAttribute("key", key);
            for (String value : hits.get(key)) {
                Element valElement = new Element("value").setText(value);
                hit.addContent(valElement);
            }
            species.addContent(hit);
        }

        cog.addContent(species);

        return cog;
    }

    public void fromXML(Element element) throws XMLSerializationException {
        name = element.getChildText("header");
        // Integer.parseInt also throws NumberFormatException for a missing group child (null
        // text), so that case is reported as the same XMLSerializationException.
        try {
            group = Integer.parseInt(element.getChildText("group"));
        }
        catch (NumberFormatException e) {
            throw new XMLSerializationException("cannot parse " + element.getChildText("group") + " to an integer");
        }
        // A fresh map replaces any previous content, so calling fromXML on a populated Cog
        // discards its old hits.
        this.hits = new HashMap<String, String[]>();

        Element sp = element.getChild("species");

        // A repeated key attribute overwrites the array stored for the earlier hit with that key.
        for (Object hit : sp.getChildren("hit")) {
            Element h = (Element) hit;
            List values = h.getChildren("value");
            String[] hs = new String[values.size()];
            for (int i = 0; i < hs.length; i++) {
                hs[i] = ((Element) values.get(i)).getText();
            }
            hits.put(h.getAttributeValue("key"), hs);
        }

    }
}
