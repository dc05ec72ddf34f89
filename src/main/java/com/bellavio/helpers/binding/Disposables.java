/*
 * Collects disposables and disposes them together, once. Bindings built from an observable and a
 * consumer can be added as well. After dispose, any further add throws IllegalStateException.
 */
package com.bellavio.helpers.binding;

import com.bellavio.helpers.Disposable;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class Disposables implements Disposable
{
	/**
	 * Set to null by dispose; that null is the disposed flag checked before every add.
	 */
	private List<Disposable> disposables = new ArrayList<>();
	
	public <T> void addDisposable(Observable<T> target, Consumer<T> action)
	{
		checkNotDisposed();
		addDisposable(new Binding<>(target, action));
	}
	
	public <T extends Disposable> T addDisposable(T disposable)
	{
		checkNotDisposed();
		disposables.add(disposable);
		return disposable;
	}
	
	private void checkNotDisposed()
	{
		if (disposables == null)
			throw new IllegalStateException("Already disposed");
	}
	
	@Override
	public void dispose()
	{
		if (disposables == null)
			return;
		
		List<Disposable> originalDisposables = disposables;
		// The field is cleared before the loop, so a nested dispose returns at once and a nested
		// add throws instead of changing the list while it is being iterated.
		disposables = null;
		for (Disposable disposable : originalDisposables)
			disposable.dispose();
	}
}
