/*
 * Iterates over a list or array, skipping elements that fail isOK, which the static factories
 * supply from a Predicate. findNextElement moves the index forward and returns the first accepted
 * element. At the end it calls onEndReached and returns null.
 */
package com.bellavio.helpers.iter;

import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

public abstract class SkippingListIterator<E> extends SkippingIterator<E>
{
    public static <E> SkippingListIterator<E> create(List<E> list, Predicate<E> isOK)
    {
        return new SkippingListIterator<E>(list)
        {
            @Override
            protected boolean isOK(E element)
            {
                return isOK.test(element);
            }
        };
    }
    
    /**
     * Each iterator call builds a new iterator starting at index 0, so this Iterable can be looped
     * more than once, unlike the single iterator from create.
     */
    public static <E> Iterable<E> createIterable(List<E> list, Predicate<E> isOK)
    {
        return () -> new SkippingListIterator<E>(list)
        {
            @Override
            protected boolean isOK(E element)
            {
                return isOK.test(element);
            }
        };
    }
    
    public static <E> Iterable<E> createIterable(E[] array, Predicate<E> isOK)
    {
        return () -> new SkippingListIterator<E>(array)
        {
            @Override
            protected boolean isOK(E element)
            {
                return isOK.test(element);
            }
        };
    }
    
    private final List<E> list;
    /**
     * The size is captured at construction, so elements appended later are not visited, and the
     * list must not shrink during iteration or list.get reaches past its end.
     */
    private final int count;
    private int index = 0;
    
    public SkippingListIterator(List<E> list)
    {
        this.list = list;
        this.count = list.size();
    }
    
    public SkippingListIterator(E[] array)
    {
        this(Arrays.asList(array));
    }
    
    protected abstract boolean isOK(E element);
    
    @Override
    protected E findNextElement()
    {
        while (true)
        {
            if (index == count)
            {
                onEndReached();
                return null;
            }
            
            // The index advances before the test, so a rejected element is consumed and never
            // checked again.
            E element = list.get(index++);
            if (isOK(element))
                return element;
        }
    }
}
