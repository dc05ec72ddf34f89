/*
 * Holds an int in a public mutable field readable through IntSupplier; the no-argument constructor
 * leaves it 0.
 */
package com.bellavio.helpers;

import java.util.function.IntSupplier;

public class MutableInt implements IntSupplier
{
    public int Value;

    public MutableInt(int val)
    {
        Value = val;
    }

    public MutableInt()
    {
    }

    @Override
    public int getAsInt()
    {
        return Value;
    }
}
