/*
 * Holds one value in a final field set by the constructor.
 */
package com.bellavio.helpers;

public class Wrap<T>
{
    public final T Value;

    public Wrap(T val){
        Value = val;
    }
}
