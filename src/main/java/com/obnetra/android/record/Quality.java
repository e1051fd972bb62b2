/*
 * Quality levels; getIndex gives 0 for NORMAL, 1 for HD, and -1 for FFC and C3D.
 */
package com.obnetra.android.record;

public enum Quality {
	FFC, C3D, NORMAL(0), HD(1);
	
	private int index = -1;
	
	Quality() {}

	Quality(final int index) {
		this.index = index;
	}
	
	public int getIndex() {
		return index;
	}
}
