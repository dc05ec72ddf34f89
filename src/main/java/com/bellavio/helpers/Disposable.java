package com.bellavio.helpers;

/**
 * The older name of {@link IDisposable}.
 */
public interface Disposable extends IDisposable {
	Disposable DO_NOTHING = () -> {};
}
