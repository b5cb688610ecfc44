/*
 * Holds strings in an array that is never changed in place. Each add or remove builds a new array
 * and swaps the volatile reference, so an array already returned by getValues stays unchanged. A
 * null array means empty, and getValues turns it into the shared empty array.
 */
package com.braririx.iviewercore.element;

public class StringList {
	protected static final String[] EMPTY = new String[0];

	private volatile String[] values;

    public StringList(String defaultValue) {
        this.values = new String[] {defaultValue};
    }

    public String[] getValues() {
		if (values == null) {
            return EMPTY;
        }
		return values;
	}

	/**
	 * Removes only the first match. Removing "b" from [a, b, c] copies "a", then copies the one
	 * element after index 1 into index 1, which gives [a, c]. Removing the last element leaves the
	 * array null.
	 */
	public boolean remove(String value) {
		final int index = indexOf(value);
		if (index == -1) {
			return false;
		}
		final String[] temp;
		final int oldLength = values.length;
		if (oldLength == 1) {
			temp = null;
		} else {
			final int newLength = oldLength - 1;
			temp = new String[newLength];
			if (index > 0) {
				System.arraycopy(values, 0, temp, 0, index);
			}
			if (index < newLength) {
				System.arraycopy(values, index + 1, temp, index, newLength - index);
			}
		}
		values = temp;
		return true;
	}

	/**
	 * The argument must be non-null because compareTo is called on it, and a null entry in the
	 * array would also fail inside compareTo.
	 */
	public int indexOf(String value) {
		if (values == null) {
			return -1;
		}
		for (int i = 0, l = values.length; i < l; i++) {
			if (value.compareTo(values[i]) == 0) {
				return i;
			}
		}
		return -1;
	}

	public void add(String value) {
		if (values == null) {
			values = new String[] { value };
		} else {
			final int length = values.length;
			final String[] newR = new String[length + 1];
			System.arraycopy(values, 0, newR, 0, length);
			newR[length] = value;
			values = newR;
		}
	}

    public StringList(String[] values) {
        this.values = values;
    }

	/**
	 * Copies the source array so the two lists do not share it, and a null source array leaves
	 * this list null and therefore empty.
	 */
	public StringList(StringList o) {
		final String[] temp = o.values;
		if (temp == null) {
			return;
		}
		final int l = temp.length;
		values = new String[l];
		System.arraycopy(temp, 0, values, 0, l);
	}
}
