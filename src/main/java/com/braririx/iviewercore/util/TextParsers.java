/*
 * Parses style strings into Android drawing values: typefaces, padding rectangles, dimensions,
 * horizontal and vertical alignments, colors, text shadows and overflow modes. Most parsers return
 * a fixed default on null or empty input. parseShadow reuses parseColor for its color part.
 */
package com.braririx.iviewercore.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import com.braririx.iviewercore.NamedColors;

import java.lang.reflect.Field;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class TextParsers
{
	/**
	 * Matches an rgba(...) or #RRGGBB color as group 1, then one to three numbers each followed by
	 * "px" as group 2; matching ignores case.
	 */
	static Pattern shadowPattern;
	static
	{
		String s = "((?:rgba\\((?:\\d+\\s*,\\s*){3}(?:\\d+(?:\\.\\d+)?\\s*)\\))|(?:#[0-9A-F]{6}))((?:\\s*(?:-?\\d+|-?\\d*\\.\\d+)\\s*px){1,3})";
		shadowPattern = Pattern.compile(s, Pattern.CASE_INSENSITIVE);
	}

	public enum VerticalAlignment
	{
		Top, Center, Bottom
	}

	/**
	 * A null family gives the default typeface. "bold" or "bolder" selects bold, "italic" selects
	 * italic, and both together give bold italic.
	 */
	public static Typeface createTypeface(String typefaceNameMarkup, String family, String weight, String style)
	{
		if (family == null)
		{
			return Typeface.DEFAULT;
		}

		int fontStyle = Typeface.NORMAL;
		if (weight == null || !weight.equalsIgnoreCase("bold") && !weight.equalsIgnoreCase("bolder"))
		{
			if (style != null && style.equalsIgnoreCase("italic"))
				fontStyle = Typeface.ITALIC;
		}
		else
		{
			fontStyle = Typeface.BOLD;
			if (style != null && style.equalsIgnoreCase("italic"))
				fontStyle = Typeface.BOLD_ITALIC;
		}

		Typeface result = Typeface.create(family, fontStyle);
		// If the family cannot be created, a default keeps the bold choice.
		if (result == null)
		{
			if (fontStyle == Typeface.BOLD || fontStyle == Typeface.BOLD_ITALIC)
				result = Typeface.DEFAULT_BOLD;
			else
				result = Typeface.DEFAULT;
		}

		return result;
	}

	/**
	 * The same instance is returned for every null or empty padding.
	 */
	static Rect emptyRect = new Rect();

	public static Rect parsePadding(String s)
	{
		if (s == null || s.isEmpty())
			return emptyRect;

		// For example, "4px 8px 2px 6px" splits into "4", "8", "2" and "6px"; the last token keeps
		// its suffix.
		String[] toks = s.split("px ");
		int top, left, right, bottom;
		switch (toks.length)
		{
			case 1:
				top = left = right = bottom = NumberParser.parseInt(toks[0]);
				break;
			case 4:
				top = NumberParser.parseInt(toks[0]);
				right = NumberParser.parseInt(toks[1]);
				bottom = NumberParser.parseInt(toks[2]);
				left = NumberParser.parseInt(toks[3]);
				break;
			default:
				// Two or three values give an empty Rect.
				return new Rect();
		}

		// Right and bottom are stored as offsets from left and top, so width() and height() return
		// the right and bottom padding. For example, top 4, right 8, bottom 2 and left 6 give
		// Rect(6,4,14,6), with width 8 and height 2.
		return new Rect(left, top, right + left, bottom + top);
	}

	public static int parseDimension(String dimension)
	{
		if (dimension == null || dimension.isEmpty())
			return 0;

		return NumberParser.parseInt(dimension);
	}

	/**
	 * Null or "center" gives CENTER, and anything other than "right" gives LEFT.
	 */
	public static Paint.Align parseAlignment(String textAlign)
	{
		if (textAlign == null || textAlign.equalsIgnoreCase("center"))
			return Paint.Align.CENTER;

		if (textAlign.equalsIgnoreCase("right"))
			return Paint.Align.RIGHT;
		return Paint.Align.LEFT;
	}

	/**
	 * Null, "middle" or "center" give Center, "bottom" gives Bottom, and anything else gives Top.
	 */
	public static VerticalAlignment parseVerticalAlignment(String verticalAlignment)
	{
		if (verticalAlignment == null || verticalAlignment.equalsIgnoreCase("middle") || verticalAlignment.equalsIgnoreCase("center"))
			return VerticalAlignment.Center;

		if (verticalAlignment.equalsIgnoreCase("bottom"))
			return VerticalAlignment.Bottom;

		return VerticalAlignment.Top;
	}

	/**
	 * Alpha is scaled to 0..255 and clamped. For example, 0.5 gives 127 in the top byte, and the
	 * RGB bits are kept.
	 */
	public static int withAlpha(int color, float alpha)
	{
		return (color & 0x00ffffff) | (Math.max(0, Math.min(255, (int)(alpha * 255.0))) << 24);
	}

	public static int parseColor(Context context, String text, int defaultColor)
	{
		if (text == null)
			return defaultColor;
		// "transparent" is checked before emptiness and always gives 0.
		if (text.equalsIgnoreCase("transparent"))
			return 0;
		if (text.isEmpty())
			return defaultColor;

		if (text.charAt(0) == '#')
		{
			try
			{
				return Color.parseColor(text);
			}
			catch (IllegalArgumentException e)
			{
				return defaultColor;
			}
		}

		if (text.startsWith("rgba("))
		{
			// The text between "rgba(" and the last character is split on commas. A fourth value
			// is the alpha fraction, so "rgba(255,0,0,0.5)" gives argb(127,255,0,0).
			String[] vals = text.substring(5, text.length() - 1).split(",");
			if (vals == null || vals.length < 3)
				return defaultColor;

			int r = NumberParser.parseInt(vals[0].trim());
			int g = NumberParser.parseInt(vals[1].trim());
			int b = NumberParser.parseInt(vals[2].trim());
			
			float alpha = vals.length == 3 ? 1.0f : Float.parseFloat(vals[3].trim());
			alpha = Math.max( 0, Math.min(255, (int)(alpha * 255.0) ));

			return Color.argb((int)alpha, r, g, b);
		}

		try
		{
			// Other text is looked up as a lower-cased field name on NamedColors. The field's int
			// is used as a color resource id, and an unknown name gives the default.
			Field color = NamedColors.class.getField(text.toLowerCase());
			if (color == null)
				return defaultColor;

			return context.getResources().getColor(color.getInt(null));
		}
		catch (NoSuchFieldException e)
		{
			// ignore
		}
		catch (IllegalAccessException e)
		{
			// ignore
		}

		return defaultColor;
	}

	/**
	 * The first match in the trimmed text is used. Splitting group 2 on "px" gives x, then y, then
	 * blur; with one value, y copies x. An unparsable color becomes black.
	 */
	public static TextShadow parseShadow(Context context, String text)
	{
		if (text == null)
			return null;

		String s = text.trim();
		if (s.isEmpty())
			return null;

		try
		{
			Matcher m = shadowPattern.matcher(s);
			if (!m.find())
				return null;

			int color = parseColor(context, m.group(1), Color.BLACK);
			String offsets = m.group(2);

			String[] vals = offsets.split("px");
			int left = NumberParser.parseInt(vals[0]);
			int top;
			float blur = 0;

			if (vals.length == 1)
				top = left;
			else
			{
				top = NumberParser.parseInt(vals[1]);
				if (vals.length == 3)
					blur = Float.valueOf(vals[2]);
			}

			return new TextShadow(color, left, top, blur);
		}
		catch (IllegalStateException e)
		{
			return null;
		}
	}

	/**
	 * Only "true" or "1", after trimming, enable WordWrap; everything else is Clip.
	 */
	public static TextOverflowMode parseOverflow(String overflow)
	{
		if (overflow == null || overflow.isEmpty())
			return TextOverflowMode.Clip;

		String s = overflow.trim();
		if (s.equalsIgnoreCase("true") || s.equals("1"))
			return TextOverflowMode.WordWrap;

		return TextOverflowMode.Clip;
	}
}
