package com.bellavio.helpers.iter;

import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

/**
 * Looks through a list, tests every element of the list against a predicate,
 * and returns (or yields) those elements that match the predicate.
 * @param <E> the type of elements.
 */
public abstract class SkippingListIterator<E> extends SkippingIterator<E> {


	// === Shorthands ==========================================================

	public static <E> SkippingListIterator<E> create(List<E> list, Predicate<E> isOK) {
		return new SkippingListIterator<E>(list) {
			@Override
			protected boolean isOK(E element) {
				return isOK.test(element);
				}
			};
		}

	public static <E> Iterable<E> createIterable(List<E> list, Predicate<E> isOK) {
		// Each iterator() call starts a new pass at index 0, so the Iterable can be looped more
		// than once. create returns a single one-shot iterator.
		return () -> new SkippingListIterator<E>(list) {
			@Override
			protected boolean isOK(E element) {
				return isOK.test(element);
				}
			};
		}

	public static <E> Iterable<E> createIterable(E[] array, Predicate<E> isOK) {
		// Arrays.asList wraps the array without copying it.
		return createIterable(Arrays.asList(array), isOK);
		}


	// === Fields ==============================================================

	private final List<E> list;
	/**
	 * The size is captured at construction, so elements added later are never visited.
	 */
	private final int count;

	private int index=0;


	// === Constructor =========================================================

	/**
	 * Creates a new iterator based on the specified list.
	 * @param list the list.
	 */
	public SkippingListIterator(List<E> list) {
		this.list=list;
		this.count=list.size();
		}

	/**
	 * Creates a new iterator based on the specified array.
	 * @param array the array.
	 */
	public SkippingListIterator(E[] array) {
		this(Arrays.asList(array));
		}


	// === API =================================================================

	protected abstract boolean isOK(E element);


	// === SkippingIterator Implementation =====================================

	@Override
	protected E findNextElement() {
		for (;;) {
			// At the end, onEndReached is signalled and the null returned here is never yielded.
			// Null elements that pass isOK are yielded normally.
			if (index==count) {
				onEndReached();
				return null;
				}
			// The index advances before the test, so a rejected element is never checked again.
			E element=list.get(index++);
			if (isOK(element)) return element;
			}
		}


	}
