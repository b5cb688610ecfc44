/*
 * Text overflow modes; TextParsers.parseOverflow yields only WordWrap and Clip.
 */
package com.braririx.iviewercore.util;

public enum TextOverflowMode
{
	WordWrap,
	
	CharacterWrap,
	
	Clip,
	
	HeadTruncation,
	
	TailTruncation,
	
	MiddleTruncation,
}
