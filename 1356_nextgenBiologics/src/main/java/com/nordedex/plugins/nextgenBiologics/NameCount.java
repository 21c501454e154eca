/*
 * Mutable pair of a name and a boxed count. The no-argument constructor leaves both null until the
 * setters are called, so readers of getCount must allow null.
 */
package com.nordedex.plugins.nextgenBiologics;

public class NameCount {
    private String name;
    private Integer count;

    public NameCount() {
    }

    public NameCount(String name, Integer count) {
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
