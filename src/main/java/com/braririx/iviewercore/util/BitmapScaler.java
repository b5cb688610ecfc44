/*
 * Fits a bitmap to a bounds rectangle, or grows the rectangle to fit the bitmap when the rectangle
 * has no width or height; a non-null view is then laid out again or redrawn.
 */
package com.braririx.iviewercore.util;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.View;

public class BitmapScaler
{
	/*
	 * scales bitmap and invalidates, requests layout postInvalidate methods
	 * respectively, if you want just the bitmap, set View to null
	 */
	public static Bitmap scaleBitmap( Rect bounds, Bitmap bm, View view ) {
    	if( bm != null ) {
    		int bmw = bm.getWidth();
    		int bmh = bm.getHeight();
    		// The rectangle is changed in place and the bitmap is kept. For example, bounds
    		// (10,10,10,50) with a 200x80 bitmap become (10,10,210,50).
    		if( bounds.width() == 0 || bounds.height() == 0 ) {
    			if( bounds.width() == 0 ) 
    				bounds.right = bounds.left + bmw;
    			if( bounds.height() == 0 ) 
    				bounds.bottom = bounds.top + bmh;
    			
    			if( view != null )
    				view.requestLayout();
    		} else {
				if( bm.getWidth() != bounds.width() || bm.getHeight() != bounds.height() )
				{
				    try
				    {
				        // If scaling throws, the unscaled bitmap is returned.
				        bm = Bitmap.createScaledBitmap( bm, bounds.width(), bounds.height(), true );
				    }
				    catch( Exception e )
				    {
				    }
				}
				
    			if( view != null )
    				view.postInvalidate();
    		}
    	}
    	
    	return bm;
	}
}
