/*
 * Holds a boolean in a public field that can be changed and read through BooleanSupplier.
 */
package com.bellavio.helpers;

import java.util.function.BooleanSupplier;

public class MutableBool implements BooleanSupplier
{
    public boolean Value;

    public MutableBool(boolean val)
    {
        Value = val;
    }

    @Override
    public boolean getAsBoolean() {return Value;}
}
