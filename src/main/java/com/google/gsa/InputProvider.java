package com.google.gsa;

/**
 * Generic interface wrapping up all different ways to receive user input
 * 
 */

public interface InputProvider 
{
	/**
	 * Fills in the given variable, through its value or its data.
	 */
	public void requestInput(Variable var);
}
