/*
 * Holds a mutable name paired with a nullable Integer value; the no-argument constructor leaves
 * both null until the setters are called.
 */
package com.nordedex.plugins.nextgenBiologics;

public class NamedValue
{
    private String name;
    private Integer value;  

    public NamedValue()
    {
    }

    public NamedValue(String name, Integer value)
    {
        this.name = name;
        this.value = value;
    }
    
    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public Integer getValue()
    {
        return value;
    }

    public void setValue(Integer value)
    {
        this.value = value;
    }
}
