/*
 * Keeps Integers in an int[] plus a separate size, so only the first size slots are live; the rest
 * is spare capacity for addInt.
 */
package com.nordedex.utilities;

import java.util.AbstractList;
import java.util.RandomAccess;

/**
 * A list of Integers backed by an int[], so values are stored without boxing.
 */
public class ArrayListInteger extends AbstractList<Integer> implements RandomAccess{
    private int[] data;
    private int size;
    /**
     * Uses the given array without copying, so setInt writes through to the caller's array.
     */
    public ArrayListInteger(int[] data){
        this.data = data;
        this.size = data.length;
    }
    public ArrayListInteger(){}
    /**
     * Starts empty; the capacity only sets the array length.
     */
    public ArrayListInteger(int initialCapacity){
        this.data = new int[initialCapacity];
    }

    public Integer get(int index) {
        return getInt(index);
    }

    public int getInt(int index){
        if(index < 0 || index >= size){
            throw new IndexOutOfBoundsException("Index = "+index+" but size is "+ size);
        }
        return data[index];
    }

    public void setInt(int index, int value){
        if(index < 0 || index >= size){
            throw new IndexOutOfBoundsException("Index = "+index+" but size is "+ size);
        }
        data[index] = value;
    }

    public boolean add(Integer o) {
        addInt(o);
        return true;
    }
    public void addInt(int i){
        // A list made by the no-argument constructor gets its array here.
        if(data == null){
            data = new int[5];
        }
        if(size == data.length){
            // Grows to size*1.5+1, for example 5, 8, 13, 20; the +1 lets an array from new
            // ArrayListInteger(0) grow to 1.
            int[] newArray = new int[size+size/2+1];
            System.arraycopy(data,0,newArray,0,data.length);
            data = newArray;
        }
        data[size++] = i;
    }

    public int size() {
        return size;
    }

    @SuppressWarnings({"UnnecessaryUnboxing"})
    public Integer set(int index, Integer element) {
        int previous = data[index];
        data[index] = element;
        return previous;
    }
}
