package com.obnetra.android;

import android.content.Context;
import android.content.res.Resources;

/**
 * A named value of a choice list, such as a list filter; a list shows it by its name.
 */
public class NameValue {

	private final String name;

	private final int value;

	public NameValue(String name, int value) {
		this.name = name;
		this.value = value;
	}

	/**
	 * Pairs the names of one array resource with the integers of another, by position.
	 */
	public static NameValue[] loadNameValues(Context context, int namesArrayId, int valuesArrayId) {
		Resources resources = context.getResources();
		String[] names = resources.getStringArray(namesArrayId);
		int[] values = resources.getIntArray(valuesArrayId);
		NameValue[] result = new NameValue[names.length];
		for (int i = 0; i < names.length; i++) {
			result[i] = new NameValue(names[i], values[i]);
		}
		return result;
	}

	public int getValue() {
		return value;
	}

	@Override
	public String toString() {
		return name;
	}
}
