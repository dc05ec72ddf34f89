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

/**
 * Some methods which are similar to the LINQ methods from Microsoft.
 */
public final class MiscLINQ {
	private MiscLINQ() {}


	/**
	 * Returns the first element of the <b>collection</b>
	 * or null if collection is empty.
	 */
	public static <T> T firstOrDefault(Iterable<T> collection) {
		return firstOrDefault(collection, x -> true);
	}
	/**
	 * Checks every element of the <b>collection</b> until
	 * predicate is true or no elements are left.
	 *
	 * @return The first matching element or, if not present, null.
	 */
	public static <T> T firstOrDefault(Iterable<T> collection, Predicate<T> predicate) {
		for (T element: collection)
			if (predicate.test(element))
				return element;
		// A null result is ambiguous: either nothing matched or the matching element was itself
		// null.
		return null;
	}
	/**
	 * Checks every element of the <b>collection</b> until
	 * predicate is true or no elements are left.
	 *
	 * @return The first matching element or, if not present, null.
	 */
	public static <T> T firstOrDefault(Iterator<T> collection, Predicate<T> predicate) {
		while (collection.hasNext()) {
			T element = collection.next();
			if (predicate.test(element))
				return element;
		}
		return null;
	}
	/**
	 * Checks every element of the <b>collection</b> until
	 * predicate is true or no elements are left.
	 *
	 * @return The first matching element or, if not present, null.
	 */
	public static <T> T firstOrDefault(T[] collection, Predicate<T> predicate) {
		for (T element: collection)
			if (predicate.test(element))
				return element;
		return null;
	}
	/**
	 * Checks every element of the <b>collection</b> until
	 * predicate is true or no elements are left.
	 *
	 * @return The first matching element or, if not present, null.
	 */
	public static <T> T firstOrDefault(Enumeration<T> collection, Predicate<T> predicate) {
		while (collection.hasMoreElements()) {
			T element = collection.nextElement();
			if (predicate.test(element))
				return element;
		}
		return null;
	}
	/**
	 * size is read once before the loop, and getElement gets 0..size-1 in order, stopping at the
	 * first match.
	 */
	public static <T> T firstOrDefault(IntSupplier getSize, Function<Integer,T> getElement, Predicate<T> predicate) {
		int size = getSize.getAsInt();
		for (int i = 0; i < size; i++) {
			T item = getElement.apply(i);
			if (predicate.test(item))
				return item;
		}
		return null;
	}


	/**
	 * Checks every element of the <b>collection</b> until predicate
	 * is true or not more elements are left.
	 *
	 * @throws NoSuchElementException If all elements have been checked, but predicate was always false.
	 */
	public static <T> T first(Iterable<T> collection, Predicate<T> predicate) {
		for (T element: collection)
			if (predicate.test(element))
				return element;
		throw new NoSuchElementException();
	}
	/**
	 * Returns the first element of the <b>collection</b>.
	 *
	 * @throws NoSuchElementException collection is empty
	 */
	public static <T> T first(Iterable<T> collection) {
		// Returns on the first pass of the loop; an empty collection falls through to the throw.
		for (T element: collection)
			return element;
		throw new NoSuchElementException();
	}
	/**
	 * Checks every element of the <b>array</b> until predicate
	 * is true or not more elements are left.
	 *
	 * @throws NoSuchElementException If all elements have been checked, but predicate was always false.
	 */
	public static <T> T first(T[] array, Predicate<T> predicate) {
		for (T element: array)
			if (predicate.test(element))
				return element;
		throw new NoSuchElementException();
	}


	/**
	 * @see Iterator#remove() Iterator.remove()
	 */
	public static <T> T getAndRemove(Iterable<T> collection, Predicate<T> predicate) {
		// Only the first match is removed, in place. The iterator must support remove.
		for (Iterator<T> iter = collection.iterator(); iter.hasNext();){
			T item = iter.next();
			if (predicate.test(item)) {
				iter.remove();
				return item;
			}
		}
		return null;
	}


	/**
	 * Collects the remaining elements of the <b>iterator</b> in a
	 * {@linkplain List} and advances the iterator to its end.
	 */
	public static <T> List<T> toList(Iterator<T> iterator) {
		List<T> target = new ArrayList<>();
		// Consumes the iterator; afterwards its hasNext() is false.
		iterator.forEachRemaining(target::add);
		return target;
	}
	/**
	 * Collects the elements of the <b>iterable</b> in a {@linkplain List}.
	 */
	public static <T> List<T> toList(Iterable<T> iterable) {
		List<T> target = new ArrayList<>();
		iterable.forEach(target::add);
		return target;
	}
	/**
	 * Collects the elements of the <b>array</b> in a {@linkplain HashSet}.
	 */
	public static <T> HashSet<T> toSet(T[] array) {
		// Duplicates collapse into one entry, as decided by equals and hashCode.
		return new HashSet<>(Arrays.asList(array));
	}


	/**
	 * Collects the elements of the <b>streamable</b> in a new map using the
	 * result from the <b>mapper</b> function as the key and the element
	 * as the value.
	 */
	public static <K, V> Map<K, V> toMap(Collection<V> streamable, Function<V,K> mapper) {
		return toMap(streamable.stream(), mapper);
	}
	/**
	 * Collects the elements of the <b>stream</b> in a new map using the
	 * result from the <b>mapper</b> function as key and the element
	 * as value.
	 */
	public static <K, V> Map<K, V> toMap(Stream<V> stream, Function<V,K> mapper) {
		// Collectors.toMap throws IllegalStateException when two elements map to the same key.
		return stream.collect(Collectors.toMap(mapper, Function.identity()));
	}


	/**
	 * "Converts" a stream to an iterable.
	 */
	public static <T> Iterable<T> iter(Stream<T> stream) {
		// A stream can be consumed once, so only the first iterator() call works and a second
		// throws IllegalStateException. Iterate the result once.
		return () -> stream.iterator();
	}
	/**
	 * Creates an {@linkplain Iterable} from the array.
	 */
	public static <T> Iterable<T> toIterable(T[] array) {
		return SkippingListIterator.createIterable(array, x -> true);
	}
	/**
	 * Creates an {@linkplain Iterable} from the resulting {@linkplain Enumeration}.
	 */
	public static <T> Iterable<T> toIterable(Supplier<Enumeration<T>> enumeration) {
		return () -> toIterator(enumeration.get());
	}
	/**
 	 * Creates an {@linkplain Iterable} from the underlying {@linkplain Enumeration}.
 	 * To avoid unintended side effects, use the {@linkplain #toIterable(Supplier)} method
 	 * with an <i>Enumeration</i> creator.
 	 */
 	public static <T> Iterable<T> toIterable(Enumeration<T> enumeration) {
		// All iterators share one enumeration, so a second loop sees only what the first left
		// over.
		return () -> toIterator(enumeration);
	}
	public static <T> Iterable<T> toIterable(IntSupplier getSize, Function<Integer, T> getElement) {
		return () -> new Iterator<T>() {
			// Size is read when each iterator is created; every loop starts again at index 0 with
			// the size at that moment.
			int size = getSize.getAsInt();
			int i = 0;

			@Override
			public boolean hasNext() {
				return i < size;
			}
			@Override
			public T next() {
				return getElement.apply(i++);
			}
		};
	}
	/**
	 * Creates an {@linkplain Iterator} from the <b>enumeration</b>.
	 */
	public static <T> Iterator<T> toIterator(Enumeration<T> enumeration) {
		return new Iterator<T>() {
			// remove() is not overridden, so it throws UnsupportedOperationException.
			@Override public boolean hasNext() { return enumeration.hasMoreElements(); }
			@Override public T next() { return enumeration.nextElement(); }
		};
	}


	/**
	 * Creates a sequential {@linkplain Stream stream} from the <b>iterable</b>.
	 */
	public static <T> Stream<T> stream(Iterable<T> iter) {
		// false requests a sequential, not parallel, stream.
		return StreamSupport.stream(iter.spliterator(), false);
	}


	/**
	 * Returns an {@linkplain Iterable} which includes all elements for which
	 * the <b>predicate</b> returns <b>true</b>. May exclude all elements.
	 */
	public static <T> Iterable<T> filter(T[] array, Predicate<T> predicate) {
		return SkippingListIterator.createIterable(array, predicate);
	}


	/**
	 * Removes all remaining elements from the iteration using
	 * the {@linkplain Iterator#remove} method.
	 */
	public static <T> void removeAll(Iterable<T> iterable) {
		removeAll(iterable.iterator());
	}
	/**
	 * Removes all remaining elements from the iteration using
	 * the {@linkplain Iterator#remove} method.
	 */
	public static <T> void removeAll(Iterator<T> iterator) {
		while (iterator.hasNext()) {
			// next() must come before each remove(), as the Iterator contract requires.
			iterator.next();
			iterator.remove();
		}
	}


	/**
	 * Searches through the <b>items</b> and compares every
	 * element with the <b>searchedItem</b> using the
	 * {@linkplain Objects#equals(Object, Object)} method.
	 *
	 * @return The index of the searched item or -1 if not found.
	 */
	public static <T> int indexOf(T[] items, T searchedItem) {
		int iC = items.length;
		for (int i = 0; i < iC; i++) {
			// Objects.equals accepts null, so a null searchedItem finds the first null entry.
			if (Objects.equals(items[i], searchedItem))
				return i;
		}
		return -1;
	}


	/**
	 * Walks through the <b>items</b> (by iterating over them) and
	 * determines the number of elements within it.
	 */
	public static int count(Iterable<?> items) {
		// Walks the whole iteration on each call; a stream-backed iterable is used up by it.
		int i = 0;
		Iterator<?> iter = items.iterator();
		while (iter.hasNext()) {
			iter.next();
			i++;
		}
		return i;
	}


	/** Returns <b>true</b> if the items contain no elements. */
	public static boolean isEmpty(Iterable<?> items) {
		// Creates a fresh iterator and asks only hasNext, so the size is never counted.
		return ! items.iterator().hasNext();
	}
}
