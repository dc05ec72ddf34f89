/*
 * An iterator that fetches elements lazily through findNextElement and holds the fetched one
 * between hasNext and next. The subclass signals the end by calling onEndReached, and after that
 * no more lookups happen.
 */
package com.bellavio.helpers.iter;

import java.util.Iterator;
import java.util.NoSuchElementException;

public abstract class SkippingIterator<E> implements Iterator<E> {


	// === Fields ==============================================================

	private boolean nextEvaluated=false;
	/**
	 * This starts as true, only onEndReached sets it to false, and nothing sets it back.
	 */
	private boolean nextExists=true;
	private E nextElement;


	// === Implementation ======================================================

	private void goToNext() {
		if (nextEvaluated || !nextExists) return;
		nextEvaluated=true;
		nextElement=findNextElement();
		}

	protected void onEndReached() {
		nextExists=false;
		}


	// === API =================================================================

	protected abstract E findNextElement();


	// === Iterator Implementation =============================================

	@Override
	public boolean hasNext() {
		goToNext();
		return nextExists;
		}

	@Override
	public E next() {
		goToNext();
		if (!nextExists) throw new NoSuchElementException();

		E element=nextElement;
		// Clearing this flag makes the next hasNext or next call fetch a fresh element.
		nextEvaluated=false;
		return element;
		}


	}
