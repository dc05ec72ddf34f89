/*
 * Holds one Disposable; tryDispose disposes it, clears it and reports whether there was one.
 */
package com.bellavio.helpers;

public class DisposableWrapper implements Disposable {
	
	public Disposable Object;
	
	
	public DisposableWrapper() {}
	
	public DisposableWrapper(Disposable object) {
		this.Object = object;
	}
	
	
	@Override
	public void dispose() {
		tryDispose();
	}
	
	public boolean tryDispose() {
		if (Object != null) {
			Disposable d = Object; 
			// The field is cleared before dispose, so a repeat call, or a dispose that throws,
			// leaves nothing to dispose again.
			Object = null;
			d.dispose();
			return true;
		} else {
			return false;
		}
	}
	
}
