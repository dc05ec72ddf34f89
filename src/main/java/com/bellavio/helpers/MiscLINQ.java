/*
 * Static query-style helpers over iterables, iterators, arrays, enumerations, streams and
 * size/index accessor pairs. Searches walk elements in order and stop at the first match; the
 * firstOrDefault forms return null when nothing matches, while first throws
 * NoSuchElementException. Adapter methods turn arrays, enumerations, streams and size/get pairs
 * into Iterable or Iterator, so the search helpers and for-each loops can consume them; array
 * iterables are built by SkippingListIterator. The removal helpers go through the source
 * iterator's remove, so they need an iterator that supports it.
 */
package com.bellavio.helpers;

import com.bellavio.helpers.iter.SkippingListIterator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.IntSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

public final class MiscLINQ
{
    private MiscLINQ() {}

    public static <T> T firstOrDefault(Iterable<T> collection)
    {
        // The always-true predicate returns the first element, or null for an empty collection; a
        // null first element also gives null, so the result cannot tell the two apart.
        return firstOrDefault(collection, x -> true);
    }

    public static <T> T firstOrDefault(Iterable<T> collection, Predicate<T> predicate)
    {
        Iterator<T> iterator = collection.iterator();

        while (iterator.hasNext()) {
            T item = iterator.next();
            if (predicate.test(item))
                return item;
        }
        // Null is returned both when nothing matches and when the matching element is itself null.
        return null;
    }

    /**
     * The caller's iterator is consumed up to and including the match, so afterwards it sits just
     * past the returned element.
     */
    public static <T> T firstOrDefault(Iterator<T> collection, Predicate<T> predicate)
    {
        while (collection.hasNext()) {
            T item = collection.next();
            if (predicate.test(item))
                return item;
        }
        return null;
    }

    public static <T> T firstOrDefault(T[] collection, Predicate<T> predicate)
    {
        for(T item : collection)
        {
            if(predicate.test(item))
                return item;
        }
        return null;
    }

    public static <T> T firstOrDefault(Enumeration<T> collection, Predicate<T> predicate)
    {
        while (collection.hasMoreElements()) {
            T item = collection.nextElement();
            if (predicate.test(item))
                return item;
        }
        return null;
    }

    public static <T> T firstOrDefault(IntSupplier getSize, Function<Integer, T> getElement, Predicate<T> predicate)
    {
        // The size is read once before the loop; with getSize returning 3, getElement is called
        // with 0, 1, 2 in turn until the predicate matches.
        int size = getSize.getAsInt();

        for (int i = 0; i < size; i++) {
            T item = getElement.apply(i);
            if (predicate.test(item))
                return item;
        }

        return null;
    }

    public static <T> T first(Iterable<T> collection, Predicate<T> predicate)
    {
        Iterator<T> iterator = collection.iterator();

        while (iterator.hasNext()) {
            T item = iterator.next();
            if (predicate.test(item))
                return item;
        }

        // Unlike firstOrDefault, a missing match is an error rather than null.
        throw new NoSuchElementException();
    }

    public static <T> T first(Iterable<T> collection)
    {
        Iterator<T> iterator = collection.iterator();
        // Returns the first element even when it is null; only an empty collection throws.
        if(iterator.hasNext())
            return iterator.next();
        throw new NoSuchElementException();
    }

    public static <T> T first(T[] array, Predicate<T> predicate)
    {
        for(T item : array)
        {
            if(predicate.test(item))
                return item;
        }
        throw new NoSuchElementException();
    }

    public static <T> boolean any(Iterable<T> collection, Predicate<T> predicate)
    {
        // Because this relies on firstOrDefault's null result, a matching null element counts as
        // no match: any over [null] with an always-true predicate is false.
        return firstOrDefault(collection, predicate) != null;
    }

    public static <T> boolean any(Iterable<T> collection)
    {
        Iterator<T> iterator = collection.iterator();
        // Only hasNext is checked, so no element is consumed.
        if(iterator.hasNext())
            return true;
        return false;
    }

    public static <T> T getAndRemove(Iterable<T> collection, Predicate<T> predicate)
    {
        // The first matching element is removed through iter.remove, so the iterable's iterator
        // must support removal; nothing is removed and null is returned when none matches.
        Iterator<T> iter = collection.iterator();

        while (iter.hasNext()) {
            T item = iter.next();
            if (predicate.test(item))
            {
                iter.remove();
                return item;
            }
        }

        return null;
    }

    public static <T> List<T> toList(Iterator<T> iterator)
    {
        List<T> target = new ArrayList<>();
        iterator.forEachRemaining(target::add);
        return target;
    }

    public static <T> List<T> toList(Iterable<T> iterable)
    {
        List<T> target = new ArrayList<>();
        iterable.forEach(target::add);
        return target;
    }

    public static <T> HashSet<T> toSet(T[] array)
    {
        // Equal array elements collapse into a single set entry.
        return new HashSet<>(Arrays.asList(array));
    }

    public static <K, V> Map<K, V> toMap(Collection<V> streamable, Function<V, K> mapper)
    {
        return toMap(streamable.stream(), mapper);
    }

    public static <K, V> Map<K, V> toMap(Stream<V> stream, Function<V, K> mapper)
    {
        // Each value is stored under the key mapper gives it; Collectors.toMap throws
        // IllegalStateException if two values produce the same key.
        return stream.collect(Collectors.toMap(mapper, Function.identity()));
    }

    public static <T> Iterable<T> iter(Stream<T> stream)
    {
        // Every iterator() call asks the same stream for a new iterator, and a stream allows only
        // one terminal operation, so only the first iteration of the returned Iterable works.
        return () -> stream.iterator();
    }

    public static <T> Iterable<T> toIterable(T[] array) { return SkippingListIterator.createIterable(array, x -> true); }

    public static <T> Iterable<T> toIterable(Supplier<Enumeration<T>> enumeration)
    {
        // The supplier is called on each iteration, so every for-each starts from a fresh
        // enumeration.
        return () -> toIterator(enumeration.get());
    }

    public static <T> Iterable<T> toIterable(Enumeration<T> enumeration)
    {
        // All iterations share one enumeration, so once it is exhausted later iterations see no
        // elements.
        return () -> toIterator(enumeration);
    }

    public static <T> Iterable<T> toIterable(IntSupplier getSize, Function<Integer, T> getElement)
    {
        return () -> {
            return new Iterator<T>() {
                // The size is captured when the iterator is created, so later size changes do not
                // affect it; next does no bounds check and passes i to getElement even when i is
                // at or past size.
                int size = getSize.getAsInt();
                int i = 0;

                @Override
                public boolean hasNext()
                {
                    if(i < size)
                        return true;
                    return false;
                }

                @Override
                public T next()
                {
                    return getElement.apply(i++);
                }
            };
        };
    }

    public static <T> Iterator<T> toIterator(Enumeration<T> enumeration)
    {
        return new Iterator<T>() {
            @Override
            public boolean hasNext()
            {
                return enumeration.hasMoreElements();
            }

            @Override
            public T next()
            {
                return enumeration.nextElement();
            }
        };
    }

    public static <T> Iterator<T> toIterator(T[] enumeration)
    {
        return new Iterator<T>() {
            int i = 0;

            @Override
            public boolean hasNext()
            {
                if(enumeration.length > i)
                    return true;
                return false;
            }

            @Override
            public T next()
            {
                // No bounds check: calling next after the last element throws
                // ArrayIndexOutOfBoundsException from the array access.
                return enumeration[i++];
            }
        };
    }

    public static <T> Stream<T> stream(Iterable<T> iter)
    {
        // The false flag makes the stream sequential.
        return StreamSupport.stream(iter.spliterator(), false);
    }

    public static <T> Iterable<T> filter(T[] array, Predicate<T> predicate)
    {
        return SkippingListIterator.createIterable(array, predicate);
    }

    public static <T> void removeAll(Iterable<T> iterable)
    {
        removeAll(iterable.iterator());
    }

    public static <T> void removeAll(Iterator<T> iterator)
    {
        // Each remaining element is first advanced over and then removed, since remove acts on the
        // element last returned by next.
        while (iterator.hasNext())
        {
            iterator.next();
            iterator.remove();
        }
    }

    public static <T> int indexOf(T[] items, T searchedItem)
    {
        int iC = items.length;

        for (int i = 0; i < iC; i++)
            if (Objects.equals(items[i], searchedItem))
                return i;

        return -1;
    }

    public static <T> int indexOf(T[] items, Predicate<T> predicate)
    {
        int iC = items.length;

        for (int i = 0; i < iC; i++)
            if (predicate.test(items[i]))
                return i;

        return -1;
    }

    public static int count(Iterable<?> items)
    {
        int i = 0;

        // The whole iterable is walked, so the cost grows with the element count.
        Iterator<?> iter = items.iterator();
        while (iter.hasNext())
        {
            iter.next();
            i++;
        }
        return i;
    }

    public static boolean isEmpty(Iterable<?> items)
    {
        return !items.iterator().hasNext();
    }

    public static boolean isEmpty(Stream<?> items)
    {
        // Calling iterator() is a terminal operation, so the stream cannot be used again after
        // this check.
        return !items.iterator().hasNext();
    }

    /**
     * Finds the element after current by identity, wrapping to the first. With [a, b, c]: current
     * b sets current to null at b and returns c on the next pass; current c falls off the end and
     * returns a. A null current returns the first element; an unknown current and an empty
     * iterable return firstItem, the first element or null.
     */
    public static <T> T getNext(Iterable<T> items, T current)
    {
        T firstItem = null;

        for (T item : items)
        {
            if (current == null)
                return item;

            if (firstItem == null)
                firstItem = item;

            // Reference equality (==) is used, so an equal but distinct object is not treated as
            // current.
            if (current == item)
                current = null;
        }
        return firstItem;
    }

    public static <T> T getNext(T[] items, T current)
    {
        T firstItem = null;

        for (T item : items)
        {
            if (current == null)
                return item;

            if (firstItem == null)
                firstItem = item;

            if (current == item)
                current = null;
        }
        return firstItem;
    }

    /**
     * Finds the element before current by identity, wrapping to the last. With [a, b, c]: current
     * b returns a; current a is skipped because lastItem is still null, so the loop ends and
     * returns c. An unknown current also returns the last element, and an empty input gives null.
     */
    public static <T> T getPrevious(Iterable<T> items, T current)
    {
        T lastItem = null;

        for (T item : items)
        {
            if (current == item && lastItem != null)
                return lastItem;

            lastItem = item;
        }
        return lastItem;
    }

    public static <T> T getPrevious(T[] items, T current)
    {
        T lastItem = null;

        for (T item : items) {
            if (current == item && lastItem != null)
                return lastItem;

            lastItem = item;
        }
        return lastItem;
    }
}
