/*
 * Plain holder for one BLAST database: its name, location and description, and flags for whether
 * it is protein and whether it is the default. All fields are public and mutable, and getName
 * returns the name field.
 */
package com.nordedex.plugins.ncbi;

public class BlastDatabase {
    public BlastDatabase(String name, String location, boolean isProtein, boolean isDefault, String description) {
        this.name = name;
        this.description = description;
        this.location = location;
        this.isProtein = isProtein;
        this.isDefault = isDefault;
    }

    public String getName() {
        return name;
    }

    public String name;
    public String description;
    public String location;
    public boolean isProtein;
    public boolean isDefault;
}
