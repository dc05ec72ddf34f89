package com.bellavio.helpers.game;

import com.bellavio.helpers.Misc;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterates over every element of an array once, in random order. The array is not changed.
 */
public class RandomIterator<T> implements Iterator<T> {
	private final T[] elements;
	private final int[] order;
	private int next = 0;

	public RandomIterator(T[] elements) {
		this.elements = elements;
		order = new int[elements.length];
		// Fisher-Yates shuffle of the indexes
		for(int i = 0; i < order.length; i++) {
			int j = Misc.getRandomInt(i + 1);
			order[i] = order[j];
			order[j] = i;
		}
	}

	@Override
	public boolean hasNext() {
		return next < order.length;
	}

	@Override
	public T next() {
		if(!hasNext())
			throw new NoSuchElementException();
		return elements[order[next++]];
	}
}
