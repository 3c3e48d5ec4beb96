/*
 * Holds two ints read through getters. Constructors that take only a first value leave the second
 * at Java's default of 0, so getSecond returns 0 for them.
 */
package com.wh2007.common.event;

public class IntPair {
    private int mFirst;
    private int mSecond;

    public IntPair(int first) {
        mFirst = first;
    }

    public int getSecond() {
        return mSecond;
    }

    public int getFirst() {
        return mFirst;
    }

    public IntPair(int first, int second, int mode) {
        mFirst = first;
        mSecond = second;
    }

    public IntPair(int first, int mode) {
        mFirst = first;
    }
}
