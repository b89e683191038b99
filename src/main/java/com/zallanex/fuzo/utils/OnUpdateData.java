package com.zallanex.fuzo.utils;

/**
 * Interface for implementation of updateData() method
 * 
 */
public interface OnUpdateData {
	/**
	 * Implementers reload their data when this is called.
	 */
	abstract public void updateData();
}
