/*
 * Mutable pair of a name and a count with a no-argument constructor and accessors. count is a
 * boxed Integer, so it may be null.
 */
package com.nordedex.plugins.nextgenBiologics;

public class NamedCount {
    private String name;
    private Integer count;

    public NamedCount() {
    }

    public NamedCount(String name, Integer count) {
        this.name = name;
        this.count = count;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getCount() {
        return count;
    }

    public void setCount(Integer count) {
        this.count = count;
    }
}
