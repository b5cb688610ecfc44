package com.braririx.iviewercore.util;

public final class FontStyleResolver
{
	// maps a numeric style code to input type bits; the flag adds the password variations
	public static int resolveInputType(String format, boolean password)
	{
		int textVariation = (password ? 128 : 0);
		int numberVariation = (password ? 16 : 0);
		switch (NumberParser.parseInt(format))
		{
			case 2:
				return textVariation | 1;
			case 3:
				return 17;
			case 4:
				return numberVariation | 2;
			case 5:
				return 3;
			case 6:
				return 73825;
			case 7:
				return 65569;
			case 8:
				return numberVariation | 0x3002;
			default:
				if (password)
					return textVariation | 1;
				return 0xc001 | textVariation;
		}
	}
}
