/*
 * Decrypts like CipherInputStream but turns zero bytes into spaces. A bulk read changes only
 * trailing zeros, while a single-byte read changes any zero.
 */
package com.braririx.iviewercore.util;

import java.io.IOException;
import java.io.InputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;

public class ZeroToSpaceInputStream extends CipherInputStream
{
	public ZeroToSpaceInputStream(InputStream is, Cipher cipher)
	{
		super(is, cipher);
	}

	@Override
	public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException
	{
		int num = super.read(buffer, byteOffset, byteCount);
		// For example, "ab\0\0" becomes "ab  " while "a\0b" is kept; -1 at end of stream skips the
		// loop.
		for (int i = num; --i >= 0;)
		{
			if (buffer[byteOffset + i] == '\0')
				buffer[byteOffset + i] = ' ';
			else
				break;
		}
		return num;
	}

	@Override
	public int read() throws IOException
	{
		int value = super.read();
		// End of stream (-1) is not 0, so it passes through.
		if (value == '\0')
			value = ' ';
		return value;
	}

}
