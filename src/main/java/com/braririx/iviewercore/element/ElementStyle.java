/*
 * Holds one named theme from a style sheet entry. The constructor takes the name and an optional
 * [state='n'] suffix from the XML attributes and registers the object with the GuiViewer. setCData
 * then splits CSS-like text into a property map and turns that map into font, color, alignment,
 * padding, shadow and background-repeat fields. Getters present those fields in Android terms,
 * such as gravity flags, layout alignment and a lazily built TextPaint scaled by the page.
 * Background and border images are loaded through the page on demand, kept in soft references and
 * turned into a sized, tiled or stretched drawable.
 */
package com.braririx.iviewercore.element;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Paint.Align;
import android.graphics.Rect;
import android.graphics.Shader.TileMode;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Layout.Alignment;
import android.text.TextPaint;
import android.view.Gravity;
import android.view.View;

import com.braririx.iviewercore.util.NumberParser;
import com.braririx.iviewercore.util.Range;
import com.braririx.iviewercore.util.TextLayoutRenderer;
import com.braririx.iviewercore.util.TextOverflowMode;
import com.braririx.iviewercore.util.TextParsers;
import com.braririx.iviewercore.util.TextParsers.VerticalAlignment;
import com.braririx.iviewercore.util.TextShadow;
import com.braririx.iviewercore.util.XmlAttributes;
import com.braririx.iviewercore.view.ModelBound;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Set;

import org.xml.sax.Attributes;

public final class ElementStyle extends Component {

    /**
     * Raw declarations from setCData, keyed by property name. A property declared twice keeps the
     * later value, and url(...) values are stored without the wrapper.
     */
    private final HashMap<String, String> styles = new HashMap<String, String>(8);
    private float fontSize;
    private Typeface typeface;
    private int color = 0xff000000;
    private int backgroundColor = 0;
    private int borderColor = 0;
    private BackgroundRepeat backgroundRepeat = BackgroundRepeat.NONE;
    private Align textAlign = Align.LEFT;
    private VerticalAlignment verticalAlign = VerticalAlignment.Center;
    private Rect padding = new Rect(0, 0, 0, 0);
    private final String name;
    private final String type;
    /**
     * Number from a [state='n'] suffix on the style name, or -1 when the name has none.
     */
    private final int state;
    private TextOverflowMode wrapMode = TextOverflowMode.WordWrap;
    private TextPaint textPaint;
    private TextShadow textShadow;
    private boolean hasShadow;
    /**
     * Soft references let cached images be reclaimed under memory pressure; the load methods
     * reload an image when get() returns null.
     */
    private SoftReference<Bitmap> bgBitmapRef;
    private SoftReference<Bitmap> borderBitmapRef;
    private GuiViewer page;
    /**
     * Set by collectImages so that each style reports its image names only once.
     */
    private boolean imagesCollected;

    public ElementStyle(Attributes attr, GuiViewer page, boolean register) {
        type = XmlAttributes.getString(attr, "type", "");
        // The first character of the name attribute is dropped, so ".button" gives "button"; a
        // missing name defaults to "." and so becomes empty.
        String sname = XmlAttributes.getString(attr, "name", ".").substring(1);
        // A state suffix is split off. For "btn[state='2']", start is 3 and the digits run from
        // start + 8 to the next quote, so state is 2 and name is "btn".
        int start = sname.indexOf("[state='");
        if (start != -1) {
            state = NumberParser.parseInt(sname.substring(start + 8, sname.indexOf('\'', start + 8)));
            name = sname.substring(0, start);
        } else {
            state = -1;
            name = sname;
        }
        this.page = page;
        // Registers under the name without the state suffix; the state stays available through
        // getState.
        page.addTheme(name, this);
    }

    /**
     * Parses text of the form "prop: value;" into styles, then derives every typed field from the
     * map. Only declarations that end in ';' are read: in "color: red; font-size: 12" the second
     * one is dropped because no semicolon follows it.
     */
    @Override
    public void setCData(String styleString) {
        int stringLen = styleString.length();
        Range vrange2 = new Range(0, stringLen);
        Range vrange = new Range();
        Range vcolon = new Range();
        Range prop = new Range();
        Range value = new Range();
        Range urlVtext = new Range();

        while (vrange2.length > 0) {
            if (vrange2.start >= stringLen)
                break;
            int nextSemi = styleString.indexOf(';', vrange2.start);
            if (nextSemi == -1)
                break;
            int p1 = vrange2.start;
            // vrange stops one character short of the semicolon, and the value length below adds
            // that character back. For "a:b;" at 0, vrange is "a:" and value ends up as "b".
            vrange.set(p1, nextSemi - p1 - 1);
            vrange2.start = nextSemi + 1;
            vrange2.length = stringLen - (nextSemi + 1);

            // Fewer than two characters cannot hold a property, a colon and a value; empty
            // segments such as ";;" give a negative length and are skipped here.
            if (vrange.length < 2)
                continue;

            // Segments without a colon are ignored rather than treated as errors.
            if (!vcolon.findChar(styleString, ':', vrange))
                continue;

            prop.set(vrange.start, vcolon.start - vrange.start);
            prop.trim(styleString);

            // value runs from just after the colon to just before the semicolon, which is nextSemi
            // - colon - 1 characters.
            value.set(vcolon.start + 1, vrange.length - (vcolon.start - vrange.start));
            value.trim(styleString);

            // Grab the URL out of the 'url(blah)'.
            String sProp = styleString.substring(prop.start , prop.start + prop.length);
            String sValue = styleString.substring(value.start, value.start + value.length);
            // For "url(bg.png)" the match starts at 0, v1 moves past the four characters of
            // "url(", and the text up to the last ')' gives "bg.png". With no match, start is -1
            // and the value is stored unchanged.
            urlVtext.find(sValue, "url(");
            
            int v1 = urlVtext.start;
            if (v1 == -1) {
                styles.put(sProp, sValue);
            } else {
                v1 += urlVtext.length;
                int end = sValue.lastIndexOf(')');
                // An unclosed url( keeps the whole value, prefix included.
                if (end == -1)
                    styles.put(sProp, sValue);
                else {
                    String cleanValue = sValue.substring(v1, end);
                    styles.put(sProp, cleanValue);
                }
            }

        }
        final Context ctx = page.getContext();
        final float density = TextLayoutRenderer.getDensity(ctx);

        String fontName;
        String fontFamily = styles.get("font-family");

        if (fontFamily != null) {
            int len = fontFamily.length();
            // Single quotes around the family are removed only when there is text between them:
            // "'serif'" becomes "serif", while "''" stays as it is.
            if (len > 2 && fontFamily.charAt(0) == '\''
                    && fontFamily.charAt(len - 1) == '\'')
                fontFamily = fontFamily.substring(1, len - 1);
        } else
            fontFamily = "";

        // With no family declared, the device default text appearance supplies one.
        if (fontFamily.isEmpty()) {
            TypedArray ta = ctx.obtainStyledAttributes(android.R.style.TextAppearance_DeviceDefault,
                    new int[] { android.R.attr.fontFamily });
            if (ta != null) {
                fontFamily = ta.getString(0);
            }
        }

        // font-name is unquoted the same way, but it has no default and may stay null.
        fontName = styles.get("font-name");

        if (fontName != null) {
            int len = fontName.length();
            if (len > 2 && fontName.charAt(0) == '\''
                    && fontName.charAt(len - 1) == '\'')
                fontName = fontName.substring(1, len - 1);
        }

        typeface = TextParsers.createTypeface(fontName,
                fontFamily, styles.get("font-weight"), styles.get("font-style"));

        String fSize = styles.get("font-size");
        // An absent or empty font-size leaves fontSize at its current value. That value is 0 on
        // the first call, so the device default text size is read below.
        if (fSize != null && !fSize.isEmpty())
            fontSize = (float)NumberParser.parseDouble(fSize);
        if (fontSize <= 0) {
            TypedArray ta = ctx.obtainStyledAttributes(
                    android.R.style.TextAppearance_DeviceDefault,
                    new int[] { android.R.attr.textSize });
            if (ta != null) {
                fontSize = ta.getDimension(0, -1);
                ta.recycle();
            }
        }

        // The check runs in dp. A missing size becomes 10 dp, which is 20 px at density 2, while a
        // positive size comes back unchanged after dividing and multiplying.
        fontSize /= density; // Check and default the size in density-independent units
        if (fontSize <= 0)
            fontSize = 10f; // Default font size when we couldn't read it.
        fontSize *= density;


        // Opaque white is passed as the fallback when no color is declared, replacing the black
        // initial value.
        color = TextParsers.parseColor(ctx, styles.get("color"), 0xffffffff);

        String bgColor = styles.get("background-color");
        String alphaStr = styles.get("opacity");
        // opacity affects only the background color; text and border colors keep their own alpha.
        if (alphaStr != null) {
            float alpha = (float) NumberParser.parseDouble(alphaStr);
            backgroundColor = TextParsers.withAlpha(
                    TextParsers.parseColor(ctx, bgColor, 0), alpha);
        } else {
            backgroundColor = TextParsers.parseColor(ctx, bgColor, 0);
        }

        borderColor = TextParsers.parseColor(ctx, styles.get("border-color"), 0);

        textShadow = TextParsers.parseShadow(ctx, styles.get("text-shadow"));

        textAlign = TextParsers.parseAlignment(styles.get("text-align"));
        wrapMode = TextParsers.parseOverflow(styles.get("wrap"));
        padding = TextParsers.parsePadding(styles.get("padding"));
        
        verticalAlign = TextParsers.parseVerticalAlignment(styles.get("vertical-align"));
        
        // Only the three exact keywords change the mode; any other value leaves backgroundRepeat
        // as it was, which is NONE at first.
        String bgRepeat = styles.get("background-repeat");
        if (bgRepeat != null && !bgRepeat.isEmpty()) {
            if (bgRepeat.equals("repeat"))
                backgroundRepeat = BackgroundRepeat.REPEAT;
            else if (bgRepeat.equals("repeat-x"))
                backgroundRepeat = BackgroundRepeat.REPEAT_X;
            else if (bgRepeat.equals("repeat-y"))
                backgroundRepeat = BackgroundRepeat.REPEAT_Y;
        }

        // Marks an offset shadow with zero blur radius. getTextPaint installs a shadow layer only
        // when the radius is non-zero, so the two paths split offset shadows between them; a
        // shadow with no offset sets neither.
        if (textShadow != null && (textShadow.dx != 0 || textShadow.dy != 0) && textShadow.radius == 0)
            hasShadow = true;
    }
    
    /**
     * The background image of this style or null if there is none defined.
     */
    public String getBackgroundImage() {
        return styles.get("background-image");
    }


    /**
     * Returns the declared value as stored, with any url(...) wrapper removed, or null when the
     * property is not declared.
     */
    public String getStyleProperty(String property) {
    	return styles.get(property);
    }

    /**
     * The border image of this style or null if there is none defined.
     */
	public String getBorderImage() {
		return styles.get("-webkit-border-image");
	}
    
    public Rect getPadding() {
        return padding;
    }

    public int getColor() {
        return color;
    }

    public Typeface getTypeface() {
        // Falls back to Typeface.DEFAULT when createTypeface produced null, and caches that
        // fallback.
        if (typeface == null)
            typeface = Typeface.DEFAULT;
        return typeface;
    }

    /**
     * Scaled through the page while one is attached; after release() this returns the raw size,
     * the same value as getRawFontSize.
     */
    public float getFontSize() {
		if (page == null)
        	return fontSize;
		
    	return page.scaleFloat(fontSize);
    }

    public String getName() {
        return name;
    }

    public GuiViewer getPage() {
        return page;
    }

    public int getState() {
        return state;
    }

    /**
     * Combines one horizontal and one vertical flag, so CENTER with Top gives CENTER_HORIZONTAL |
     * TOP.
     */
    public int getGravity() {
        int gravity = 0;
        switch (textAlign) {
        case LEFT:
            gravity |= Gravity.LEFT;
            break;
        case CENTER:
            gravity |= Gravity.CENTER_HORIZONTAL;
            break;
        case RIGHT:
            gravity |= Gravity.RIGHT;
            break;
        default:
            break;
        }
        switch (verticalAlign) {
        case Top:
            gravity |= Gravity.TOP;
            break;
        case Center:
            gravity |= Gravity.CENTER_VERTICAL;
            break;
        case Bottom:
            gravity |= Gravity.BOTTOM;
            break;
        default:
            break;
        }
        return gravity;
    }

    /**
     * RIGHT maps to ALIGN_OPPOSITE, which is the right edge only in left-to-right text; any other
     * value falls back to ALIGN_NORMAL.
     */
    public Alignment getAlignment() {
        switch (textAlign) {
        case LEFT:
            return Alignment.ALIGN_NORMAL;
        case CENTER:
            return Alignment.ALIGN_CENTER;
        case RIGHT:
            return Alignment.ALIGN_OPPOSITE;
        default:
            break;
        }
        return Alignment.ALIGN_NORMAL;
    }

    /**
     * Built once and cached, with text size and shadow scaled at that moment, so values changed by
     * a later setCData do not reach an existing paint. The first call needs a non-null page.
     */
    public TextPaint getTextPaint() {
        if (textPaint == null) {
            textPaint = new TextPaint(page.getDefaultPaint());
            textPaint.setColor(color);
            textPaint.setAntiAlias(true);
            textPaint.setSubpixelText(true);
            textPaint.setTypeface(getTypeface());
            textPaint.setTextSize(page.scaleFloat(fontSize));
            String fs = styles.get("font-style");
			// Oblique is drawn by skewing glyphs by -0.25 on top of the chosen typeface.
			if(fs != null &&  fs.equalsIgnoreCase("oblique")){
				textPaint.setTextSkewX(-0.25f);
			}
            // Shadow radius and offsets are scaled like the text size; shadows with no blur are
            // left to the isShadowed path.
            if (textShadow!=null && textShadow.radius != 0 &&
                    (textShadow.dx != 0 || textShadow.dy != 0))
                textPaint.setShadowLayer(
                        page.scaleFloat(textShadow.radius),
                        page.scaleFloat(textShadow.dx),
                        page.scaleFloat(textShadow.dy),
                        textShadow.color);
        }

        return textPaint;
    }

    public TextShadow getTextShadow() {
        return textShadow;
    }

    /**
     * Font size in pixels (without potential scaling).
     */
    public float getRawFontSize() {
        return fontSize;
    }
    
    public VerticalAlignment getVerticalAlign() {
        return verticalAlign;
    }

    public enum BackgroundRepeat {NONE, REPEAT, REPEAT_X, REPEAT_Y}

    public boolean isCollected() {
        return imagesCollected;
    }

    public boolean isShadowed() {
        return hasShadow;
    }

    /**
     * Drops the page reference. Afterwards image loads can return only bitmaps still held by their
     * soft references, and getFontSize stops scaling.
     */
    public void release() {
        page = null;
    }

    @Override
    public String toString() {
        return super.toString();
    }

    /**
     * Returns the cached border bitmap while its soft reference still holds it, and otherwise
     * loads it through the page. A failed load clears the reference, so the next call tries again.
     */
    public Bitmap loadBorderImage(Element element) {
        Bitmap bm = null;
        
        if (borderBitmapRef != null)
            bm = borderBitmapRef.get();

        if (bm == null) {
            String bgImage = getBorderImage();
            if (bgImage != null && !bgImage.isEmpty()) {
                if (page != null)
                    bm = page.loadBitmap(bgImage, true, element, 0, 0);
                if (bm != null)
                    borderBitmapRef = new SoftReference<Bitmap>(bm);
                else
                    borderBitmapRef = null;
            }
        }
        return bm;
    }
    
    public int getBorderColor() {
        return borderColor;
    }

    /**
     * Uses the same caching as loadBorderImage, applied to the background-image property.
     */
    public Bitmap loadBackgroundImage(Element element) {
        Bitmap bm = null;
        if (null != bgBitmapRef)
            bm = bgBitmapRef.get();

        if (bm == null) {
            String bgImage = getBackgroundImage();
            if (bgImage != null && !bgImage.isEmpty()) {
                if (page != null)
                	bm = page.loadBitmap(bgImage, true, element, 0, 0);
                if (bm != null)
                    bgBitmapRef = new SoftReference<Bitmap>(bm);
                else
                    bgBitmapRef = null;
            }
        }
        return bm;
    }

    /**
     * Returns null when there is no background image. An image narrower than bounds is scaled by
     * the page scale (0 counts as 1), clamped to bounds and fitted to its aspect ratio; a wider or
     * equal image is used as loaded.
     */
    public Drawable createDrawable(ModelBound view, Rect bounds) {
        Bitmap bm = loadBackgroundImage(view.getModel());
        if (bm != null) {
            final Context ctx = page.getContext();
            BitmapDrawable bgDraw;
            if (bm.getWidth() < bounds.width()) {
                float scale = page.getScale();
                if (scale == 0)
                    scale = 1;
                int imgw = bm.getWidth();
                int imgh = bm.getHeight();
                int availw = bounds.width();
                int availh = bounds.height();
                int scaledImgW = (int) (bm.getWidth() * scale);
                int scaledImgH = (int) (bm.getHeight() * scale);
                // Example: a 100x50 image at scale 2 in 300x80 bounds gives 200x100, clamped to
                // 200x80. bgAspect 2.5 exceeds 2, so the width becomes 80 * 2 = 160 and the result
                // is 160x80.
                int destw = Math.min(availw, scaledImgW);
                int desth = Math.min(availh, scaledImgH);
                float imgAspect = (float) imgw / imgh;
                float bgAspect = (float) destw / desth;
                // Firstly, compute scaled image dimensions using best fit
                // algorithm
                if (bgAspect > imgAspect) {
                    // Element bg is too wide, limit by its height
                    destw = (int) (desth * imgAspect);
                } else {
                    // Element bg is too tall, limit by its width
                    desth = (int) (destw / imgAspect);
                }
                Bitmap scaledBm = Bitmap.createScaledBitmap(bm, destw, desth, true);
                bgDraw = new BitmapDrawable(ctx.getResources(), scaledBm);
            } else {
                bgDraw = new BitmapDrawable(ctx.getResources(), bm);
            }

            // The cast requires the ModelBound to be a View, which then receives the drawable's
            // invalidation callbacks.
            bgDraw.setCallback((View)view);
            bgDraw.setFilterBitmap(true);
            bgDraw.setAntiAlias(true);

            switch (backgroundRepeat) {
            case NONE:
                // Without repeat, the bitmap is stretched to fill the bounds set below.
                bgDraw.setGravity(Gravity.FILL);
                break;
            case REPEAT:
                bgDraw.setTileModeXY(TileMode.REPEAT, TileMode.REPEAT);
                break;
            case REPEAT_X:
                bgDraw.setTileModeXY(TileMode.REPEAT, TileMode.CLAMP);
                break;
            case REPEAT_Y:
                bgDraw.setTileModeXY(TileMode.CLAMP, TileMode.REPEAT);
                break;
            }

            bgDraw.setBounds(bounds);
            return bgDraw;
        }
        return null;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public void collectImages(Set<String> imgs) {
        // The flag turns later calls into no-ops, so images declared by a later setCData are not
        // reported. Only null names are skipped; empty strings are still added.
        if (imagesCollected)
            return;
        String img = getBackgroundImage();
        if (img != null)
            imgs.add(img);
        img = getBorderImage();
        if (img != null)
            imgs.add(img);
        imagesCollected = true;
    }
}
