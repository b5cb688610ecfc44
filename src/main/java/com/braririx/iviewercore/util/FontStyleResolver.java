/*
 * Turns a numeric format code into Android InputType bits for a text field. The password flag adds
 * the matching password variation, but only for plain text, number and signed-decimal codes.
 */
package com.braririx.iviewercore.util;

import android.text.InputType;

public final class FontStyleResolver
{
	// maps a numeric style code to input type bits; the flag adds the password variations
	public static int resolveInputType(String format, boolean password)
	{
		int textVariation = (password ? InputType.TYPE_TEXT_VARIATION_PASSWORD : 0);
		int numberVariation = (password ? InputType.TYPE_NUMBER_VARIATION_PASSWORD : 0);
		// Codes 2 to 8 pick specific classes, and any other parsed value takes the default branch.
		switch (NumberParser.parseInt(format))
		{
			case 2:
				return textVariation | InputType.TYPE_CLASS_TEXT;
			case 3:
				// The URI, phone, person-name and email codes ignore the password flag.
				return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI;
			case 4:
				return numberVariation | InputType.TYPE_CLASS_NUMBER;
			case 5:
				return InputType.TYPE_CLASS_PHONE;
			case 6:
				return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME | InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE;
			case 7:
				return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE;
			case 8:
				return numberVariation | InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL;
			// In the non-password path textVariation is 0, so the result is sentence-capitalized,
			// auto-corrected plain text.
			default:
				if (password)
					return textVariation | InputType.TYPE_CLASS_TEXT;
				return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT | textVariation;
		}
	}
}
