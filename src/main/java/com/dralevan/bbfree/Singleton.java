/*
 * Keeps one eagerly created instance, which getInstance returns.
 */
package com.dralevan.bbfree;

public class Singleton {
	/**
	 * Protected and not final, so a subclass can swap the shared instance.
	 */
	protected static Singleton mInstance = new Singleton();
	
	protected Singleton() {}
	
	public static Singleton getInstance() {
		return mInstance;
	}
}
