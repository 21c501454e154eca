/*
 * A named group of Members (named ranges with start, end, offset and direction), together with
 * string properties, an optional description and sequence, an optional SequenceBuilder of data, a
 * flag and a center point. Members are kept in insertion order, and duplicates under Member.equals
 * are dropped. setCenterFromBounds together with the reversed field gives getSignedCenter, which
 * carries the direction in its sign. Each Member may point back to a group, set at construction or
 * changed later through setOwner.
 */
package com.nordedex.plugins.abi;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

class PeakGroup
{
    final String name;
    private String description;
    private String sequence;
    private Map<String, String> properties;
    private Set<Member> members;
    private SequenceBuilder data;
    private boolean flagged = false;
    /**
     * Stays 0 until setCenterFromBounds is called.
     */
    private int center = 0;

    /**
     * Read each time getSignedCenter runs, so changing it flips the sign of later results.
     */
    public boolean reversed;

    public PeakGroup(String name)
    {
        this.name = name;
        this.properties = new HashMap<String, String>();
        // LinkedHashSet keeps iteration in insertion order and ignores a member equal to one
        // already present.
        this.members = new LinkedHashSet<Member>();
    }

    public void setSequence(String sequence)
    {
        this.sequence = sequence;
    }

    public String getSequence()
    {
        return sequence;
    }

    public SequenceBuilder getData()
    {
        return data;
    }

    public void setData(SequenceBuilder data)
    {
        this.data = data;
    }

    public void setCenterFromBounds(int startPos, int endPos)
    {
        // Integer division truncates toward zero: bounds 3 and 8 give 5, and -3 and 0 give -1.
        center = (startPos + endPos) / 2;
    }

    // Positive if not reversed, negative if reversed
    public int getSignedCenter()
    {
        // A center of 5 gives 5 when forward and -5 when reversed.
        return reversed ? -center : +center;
    }

    boolean isFlagged()
    {
        return flagged;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public String getDescription()
    {
        return description;
    }

    public void putProperty(String key, String value)
    {
        properties.put(key, value);
    }

    public void addMember(Member member)
    {
        // A member equal to one already present (same name, start, end and direction) is ignored,
        // and the first one stays.
        members.add(member);
    }

    public Set<Member> getMembers()
    {
        // Returns the live set, so changes made through it alter this group and its equality.
        return members;
    }

    public String getProperty(String key)
    {
        return properties.get(key);
    }

    @Override
    public boolean equals(Object o)
    {
        if(this == o) return true;
        if(o == null || getClass() != o.getClass()) return false;

        PeakGroup peakGroup = (PeakGroup)o;

        // Groups are equal when their members, name and description match; sequence, properties,
        // data, flag, center and reversed are not compared.
        if(members != null ? !members.equals(peakGroup.members) : peakGroup.members != null) return false;
        if(name != null ? !name.equals(peakGroup.name) : peakGroup.name != null) return false;
        if(description != null ? !description.equals(peakGroup.description) : peakGroup.description != null)
            return false;

        return true;
    }

    @Override
    public int hashCode()
    {
        int result = name != null ? name.hashCode() : 0;
        result = 31 * result + (description != null ? description.hashCode() : 0);
        result = 31 * result + (properties != null ? properties.hashCode() : 0);
        result = 31 * result + (members != null ? members.hashCode() : 0);
        result = 31 * result + (data != null ? data.hashCode() : 0);
        return result;
    }

    public void setFlagged(boolean flagged)
    {
        this.flagged = flagged;
    }

    /**
     * A named start/end range with an offset and a direction, belonging to a group.
     */
    static class Member
    {
        final String name;
        final int start;
        final int end;
        final int offset;
        final boolean reversed;
        /**
         * Not final, so setOwner can reassign the member to another group.
         */
        private PeakGroup owner;

        Member(String name, int start, int end, boolean reversed, int offset, PeakGroup owner)
        {
            this.name = name;
            this.start = start;
            this.reversed = reversed;
            this.owner = owner;
            this.end = end;
            this.offset = offset;
        }

        public String getName()
        {
            return name;
        }

        public int getStart()
        {
            return start;
        }

        public int getEnd()
        {
            return end;
        }

        public PeakGroup getOwner()
        {
            return owner;
        }

        public void setOwner(PeakGroup owner)
        {
            this.owner = owner;
        }

        public int getAdjustedOffset() {
            // An offset of 12 is reported as 12 for a forward member and as 0 for a reversed one.
            return reversed ? 0 : offset;
        }

        @Override
        public boolean equals(Object o)
        {
            if(this == o) return true;
            if(o == null || getClass() != o.getClass()) return false;

            Member member = (Member)o;

            // Equality uses direction, end, start and name; offset and owner are ignored.
            if(reversed != member.reversed) return false;
            if(end != member.end) return false;
            if(start != member.start) return false;
            if(name != null ? !name.equals(member.name) : member.name != null) return false;

            return true;
        }

        @Override
        public int hashCode()
        {
            int result = name != null ? name.hashCode() : 0;
            result = 31 * result + start;
            result = 31 * result + end;
            result = 31 * result + (reversed ? 1 : 0);
            result = 31 * result + (owner != null ? owner.hashCode() : 0);
            return result;
        }
    }
}
