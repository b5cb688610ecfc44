/*
 * Splits a property spec of the form "name:index:argument" into its parts and derives a one-letter
 * type code from it. The type is one of s, d, a or l followed only by digits.
 */
package com.braririx.iviewercore.util;

public final class PropertySpec
{
	public final String name;
	public final String argument;
	public final int index;
	public final char type;

	/**
	 * Text with fewer than two colons is kept whole as the name. For example, "x1:2:s12" gives
	 * name "x1", index 2, argument "s12" and type 's'.
	 */
	public PropertySpec(String spec)
	{
		if (spec == null || spec.isEmpty())
		{
			name = null;
			argument = null;
			index = -1;
			type = ' ';
		}
		else
		{
			int idx = spec.indexOf(':');
			if (idx == -1)
			{
				name = spec;
				type = parseTypeChar(spec);
				argument = null;
				index = -1;
			}
			else if (spec.indexOf(':', idx + 1) == -1)
			{
				// With one colon, as in "s1:x", the whole text is the name and its type is read
				// from it, so that type is ' '.
				name = spec;
				type = parseTypeChar(spec);
				argument = null;
				index = -1;
			}
			else
			{
				name = spec.substring(0, idx);
				int nextIdx = spec.indexOf(':', idx + 1);
				// An empty index, as in "d2::x", leaves index at -1.
				if (nextIdx > idx+1)
					index = NumberParser.parseInt(spec.substring(idx + 1, nextIdx));
				else
					index = -1;
				idx = nextIdx + 1;
				// A trailing second colon gives argument "" and type ' '.
				if (idx < spec.length())
				{
					argument = spec.substring(idx);
					type = parseTypeChar(argument);
				}
				else
				{
					argument = "";
					type = ' ';
				}
			}
		}
	}

	/**
	 * True only for the three-part form whose name is typed 'l', for example "l4:0:s1".
	 */
	public boolean isLink()
	{
		return name != null && argument != null && parseTypeChar(name) == 'l';
	}

	@Override
	public String toString()
	{
		return argument == null ? NumberParser.quote(name) : String.format("%s:%d:%s", name, index, NumberParser.quote(argument));
	}

	/**
	 * For example, "l12" gives 'l', and "s" alone gives 's', while "l1a" or "x1" give ' '. The
	 * string must not be empty, since charAt(0) is read first.
	 */
	public static char parseTypeChar(String s)
	{
		char typeChar = s.charAt(0);
		switch (typeChar)
		{
			case 's':
			case 'd':
			case 'a':
			case 'l':
				break;
			default:
				return ' ';
		}

		int len = s.length();
		for (int i = 1; i < len; i++)
		{
			char c = s.charAt(i);
			if (c > '9' || c < '0')
				return ' ';
		}

		return typeChar;
	}
}
