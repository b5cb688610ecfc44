/*
 * Draws text inside a padded rectangle on a canvas, taking color, size and alignment from an
 * ElementStyle, with an optional Element overriding each one. It returns the Layout it used so the
 * caller can pass it back on the next draw. It also caches display density in a static field and
 * sets view backgrounds from a drawable and a color.
 */
package com.braririx.iviewercore.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.text.BoringLayout;
import android.text.Layout;
import android.text.Layout.Alignment;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.view.View;

import com.braririx.iviewercore.element.Element;
import com.braririx.iviewercore.element.ElementStyle;
import com.braririx.iviewercore.element.GuiViewer;
import com.braririx.iviewercore.util.TextParsers.VerticalAlignment;

@SuppressLint("NewApi")
@SuppressWarnings("deprecation")
public class TextLayoutRenderer
{
	private static float density;

	/**
	 * Density comes from the first context passed and is cached for all later calls; a missing or
	 * non-positive value becomes 1.0.
	 */
	public static float getDensity(Context context)
	{
		if (density == 0)
		{
			Resources r = context.getResources();
			if (r != null)
			{
				DisplayMetrics metrics = r.getDisplayMetrics();
				if (metrics != null)
					density = metrics.density;
			}

			if (density <= 0)
				density = 1.0f;
		}

		return density;
	}

	/**
	 * Same as the full form, with no element overrides.
	 */
	public static Layout drawLayout(Canvas canvas, Layout existingLayout, String text, Rect bounds, ElementStyle style, boolean disallowBoringLayout)
	{
		return drawLayout( canvas, existingLayout, text, bounds, style, disallowBoringLayout, null );
	}
	
	public static Layout drawLayout(Canvas canvas, Layout existingLayout, String text, Rect boundsRect, ElementStyle style, boolean disallowBoringLayout, Element element)
	{
		String multilineText = text;
		// With no style or no text nothing is drawn and the given layout is handed back; with no
		// page, null is returned instead.
		if (style == null || text == null || text.isEmpty())
			return existingLayout;
		
		GuiViewer page = style.getPage();
		if( page == null ) return null;

		Rect padding = style.getPadding();
		Rect bounds = new Rect( boundsRect );
		bounds.left += page.scaleInt( padding.left );
		bounds.top += page.scaleInt( padding.top );
		// Rect.width() of the padding is right minus left. With a padding Rect from
		// TextParsers.parsePadding, that equals the right padding.
		bounds.right -= page.scaleInt( padding.width() );
		bounds.bottom -= page.scaleInt( padding.height() );
		
		// If the padding leaves no positive area, nothing is drawn.
		if( bounds.width() <= 0 || bounds.height() <= 0 ) return existingLayout;

		// Line breaks become "\n", so "a\r\nb", "a\n\rb" and "a\rb" all become "a\nb".
		if (text.indexOf('\r') != -1)
			multilineText = text.replace("\n\r", "\n").replace("\r\n", "\n").replace('\r', '\n');

		Layout layout = existingLayout;
		// A layout is built only when none is passed in. A changed text, width or alignment
		// therefore takes effect only if the caller passes null.
		if (layout == null)
		{
			BoringLayout.Metrics textMetrics = null;
			// The paint gets its color and size before measuring, so isBoring and getDesiredWidth
			// see the final font size.
			TextPaint textPaint = style.getTextPaint();
			
			if( element != null && element.getFontColor() != 0 )
				textPaint.setColor(element.getFontColor());
			else
				textPaint.setColor(style.getColor());
			
			if( element != null && element.getFontSizeAdjust() != 0 )
				textPaint.setTextSize(page.scaleFloat( style.getRawFontSize() + element.getFontSizeAdjust() ) );
			else
				textPaint.setTextSize(page.scaleFloat( style.getRawFontSize() ) );
			
			if( !disallowBoringLayout )
	    	    textMetrics = BoringLayout.isBoring( multilineText, textPaint);

			Alignment align;
			
			if( element != null && element.getFontAlignH() != null )
				align = element.getTextAlignment();
			else 
				align = style.getAlignment();
				
			int w = bounds.width();
			if (textMetrics == null)
			{
				// Text wider than the box wraps with ALIGN_NORMAL instead of the requested
				// alignment. When boring layouts are disallowed, the requested alignment is used.
				if (!disallowBoringLayout && (int) Layout.getDesiredWidth(multilineText, textPaint) > w)
				{
					layout = new StaticLayout(multilineText, textPaint, w, Alignment.ALIGN_NORMAL, 1, 0, false);
				}
				
				if (layout == null)
					layout = new StaticLayout(multilineText, textPaint, w, align, 1, 0, false);
			}
			else
			{
				// Single-line text keeps the requested alignment only if its measured width fits
				// w.
				layout = new BoringLayout( multilineText, textPaint, w, textMetrics.width > w ? Alignment.ALIGN_NORMAL : align, 1, 0, textMetrics, false );

			}
		}
		
		// Color is set again on every call, so a reused layout follows the current color; size is
		// set again only when the element adjusts it.
		if( element != null && element.getFontColor() != 0 )
			layout.getPaint().setColor(element.getFontColor());
		else
			layout.getPaint().setColor(style.getColor());
		
		if( element != null && element.getFontSizeAdjust() != 0 )
			layout.getPaint().setTextSize(page.scaleFloat( style.getRawFontSize() + element.getFontSizeAdjust() ) );

		// A non-null stroke paint from the page outlines the padded box.
		Paint debugBorder = page.getStrokePaint();

		VerticalAlignment vAlign;
		
		if( element != null && element.getFontAlignV() != null )
			vAlign = element.getFontAlignV();
		else 
			vAlign = style.getVerticalAlign();
		
		int lh = layout.getHeight();
		layout.getWidth();

		int yOffset = 0;

		// For example, with box height 100 and layout height 40, Bottom gives 60, Center 30 and
		// Top 0. A taller layout gets a negative offset and shifts upward.
		if (vAlign == VerticalAlignment.Bottom)
			yOffset = bounds.height() - lh;
		else if (vAlign == VerticalAlignment.Center)
			yOffset = (bounds.height() - lh) / 2;

		if (debugBorder != null)
			canvas.drawRect(bounds, debugBorder);

		// save and restore wrap the clip and translations, so the caller's canvas state is
		// unchanged afterwards.
		canvas.save();

		canvas.clipRect(bounds.left, bounds.top + yOffset, bounds.right, bounds.bottom);
		canvas.translate(bounds.left, bounds.top + yOffset);
		
		// The shadow pass draws the same layout offset by dx and dy in the shadow color. The text
		// color is then set back so the main pass draws on top.
		if (style.isShadowed())
		{
			TextShadow shadow = style.getTextShadow();
			canvas.translate(shadow.dx, shadow.dy);
			layout.getPaint().setColor(shadow.color);
			layout.draw(canvas);
			if( element != null && element.getFontColor() != 0 )
				layout.getPaint().setColor(element.getFontColor());
			else
				layout.getPaint().setColor(style.getColor());
			
			canvas.translate(-shadow.dx, -shadow.dy);
		}

		layout.draw(canvas);

		canvas.restore();

		return layout;
	}

	/**
	 * With neither input the background is cleared, and a color alone is set directly. With both,
	 * the color is stacked under the drawable in a LayerDrawable.
	 */
	public static void setViewBackground( View view, Drawable background, int bgColor )
	{
		if( background == null )
		{
			if( bgColor == 0 )
				view.setBackgroundDrawable( null );
			else
				view.setBackgroundColor( bgColor );
		}
		else
		{
			if( bgColor == 0 )
			{
				view.setBackground( background );
			}
			else
			{
				Drawable[] layers = { 
						new ColorDrawable( bgColor ),
						background
				};

				view.setBackground( new LayerDrawable(layers) );
			}
		}
	}

}
