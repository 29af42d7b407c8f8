/*
 * Declares a single method through which an adapter drops its observer.
 */
package com.mm;

public interface ObservableAdapter {

	public void removeObserver();
}
