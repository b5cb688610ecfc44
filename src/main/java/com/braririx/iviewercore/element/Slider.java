/*
 * Defines a gauge element that maps a raw 0..0xffff join value onto a configured min..max range
 * and formats it as decimal text, a single character or hex for the "[sliderval]" property.
 * Indicator children arrive through setProperty("indicator"), and a later setProperty call whose
 * value is the slider itself fills gaps in the active indicator from the base one. The press, drag
 * and release commands and the "d" join index are read once from XML and exposed through getters.
 */
package com.braririx.iviewercore.element;

import com.braririx.iviewercore.util.NumberParser;
import com.braririx.iviewercore.util.XmlAttributes;

import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.xml.sax.Attributes;

public final class Slider extends GaugeWidget {
	public enum UnitType {
		Decimal,
		Hex,
		HexString,;
	}

	protected SliderIndicator indicator;
	protected SliderIndicator baseIndicator;
	protected final float min;
	protected final float max;
	protected final int joinIndex;
	protected final int decimals;
	protected final UnitType unit;
	protected final boolean simulated;
	protected final String pressCmd;
	protected final String dragCmd;
	protected final String releaseCmd;

	/**
	 * Scales by (max - min + 1) so the top raw value lands one past max, then floors and clamps to
	 * max. With min 0 and max 100, raw 32768 gives floor(50.5) = 50, and raw 0xffff gives 101,
	 * which is clamped to 100.
	 */
	public float toValue(int value) {
		return Math.min((float)Math.floor(min + (value / (float)0xffff) * ((max - min) + 1.0f)), max);
	}

	@Override
	public void setProperty(String name, Object value) {
		// Passing the slider itself as the value signals that the indicators are in place. The
		// active indicator then takes the base's frame if it is unpositioned, the base's theme if
		// it has none, and the base's image name if its name is null, or is empty while its zoom
		// is not 1.
		if (value == this) {
			if (indicator != null && baseIndicator != null) {
				if (!indicator.isPositioned()) {
					indicator.setFrame(baseIndicator.getFrame());
				}
				if (indicator.getTheme() == null) {
					indicator.setTheme(baseIndicator.getTheme());
				}
				if (indicator.getName() == null || (indicator.getName().isEmpty() && indicator.getZoom() != 1.0f)) {
					indicator.updateName(baseIndicator.getName());
				}
			}
		} else if (name.equals("indicator")) {
			// Each indicator takes the slider's join number. State 0 marks the base indicator, and
			// any other state becomes the active one, so a later indicator replaces an earlier one
			// in the same role.
			SliderIndicator indicator = (SliderIndicator)value;
			indicator.joinNumber = joinNumber;
			if (indicator.getState2() == 0) {
				baseIndicator = indicator;
			} else {
				this.indicator = indicator;
			}
		} else {
			super.setProperty(name, value);
		}
	}

	public String formatValue(int v) {
		final String format;
		float current = toValue(v);
		switch (unit) {
		case Decimal:
			// Builds the pattern from the decimals count, so 2 decimals gives "%.2f" and 50
			// formats as "50.00".
			format = String.format((Locale) null, "%%.%df", decimals);
			return String.format((Locale) null, format, current);
		case Hex:
			// Uses the rounded value as a character code, so 65 yields the one-character string
			// "A".
			final char[] temp = new char[1];
			temp[0] = (char)Math.round(current);
			return new String(temp);
		case HexString:
			format = "%x";
			return String.format((Locale) null, format, Math.round(current));
		default:
			return String.format((Locale) null, "%d", (int)current);
		}
	}

	@Override
	public Map<String, String> getProperties() {
		final Map<String, String> properties = super.getProperties();
		// The stored value is parsed as an integer raw join value before it is scaled and
		// formatted.
		properties.put("[sliderval]", formatValue(NumberParser.parseInt(value)));
		return properties;
	}

	@Override
	public Map<String, String> getPropertiesWithJoin() {
		final Map<String, String> properties = super.getPropertiesWithJoin();
		properties.put("[sliderval]", formatValue(NumberParser.parseInt(value)));
		return properties;
	}

	@Override
	public Element copy() {
		return new Slider(this);
	}

	public String getDragCmd() {
		return dragCmd;
	}

	public SliderIndicator getBaseIndicator() {
		return baseIndicator;
	}

	public SliderIndicator getIndicator() {
		return indicator;
	}

	public String getPressCmd() {
		return pressCmd;
	}

	public int getJoinIndex() {
		return joinIndex;
	}

	public String getReleaseCmd() {
		return releaseCmd;
	}

	public boolean isSimulated() {
		return simulated;
	}

	@Override
	public String toString() {
		return super.toString();
	}

	public Slider(Slider slider) {
		super(slider);
		// The copy points at the same indicator objects as the source rather than copying them.
		indicator = slider.indicator;
		baseIndicator = slider.baseIndicator;
		min = slider.min;
		max = slider.max;
		joinIndex = slider.joinIndex;
		decimals = slider.decimals;
		simulated = slider.simulated;
		pressCmd = slider.pressCmd;
		dragCmd = slider.dragCmd;
		releaseCmd = slider.releaseCmd;
		unit = slider.unit;
	}

	public Slider(Attributes attrs, GuiViewer gui, boolean register) {
		super(attrs, gui, register);
		joinIndex = XmlAttributes.getInt(attrs, "d", 0);
		final float min_joinRange = XmlAttributes.getFloat(attrs, "min", 0.0f);
		final float max_joinRange = XmlAttributes.getFloat(attrs, "max", 0.0f);
		decimals = XmlAttributes.getInt(attrs, "decimals", 0);
		pressCmd = XmlAttributes.getString(attrs, "pressCmd", "");
		dragCmd = XmlAttributes.getString(attrs, "dragCmd", "");
		releaseCmd = XmlAttributes.getString(attrs, "releaseCmd", "");
		final String unitValue = XmlAttributes.getString(attrs, "unit", "");
		// Unit names match case-insensitively, and anything other than "hex" or "hexstring",
		// including a missing attribute, selects Decimal.
		if (unitValue.equalsIgnoreCase("hex")) {
			this.unit = UnitType.Hex;
		} else if (unitValue.equalsIgnoreCase("hexstring")) {
			this.unit = UnitType.HexString;
		} else {
			this.unit = UnitType.Decimal;
		}
		// Equal bounds, including both attributes missing and defaulting to 0, fall back to the
		// full 0..0xffff range, and reversed bounds are swapped, so min never exceeds max.
		if (min_joinRange == max_joinRange) {
			min = 0.0f;
			max = 0xffff;
		} else if (max_joinRange < min_joinRange) {
			min = max_joinRange;
			max = min_joinRange;
		} else {
			min = min_joinRange;
			max = max_joinRange;
		}
		this.simulated = XmlAttributes.getBoolean(attrs, "sim", false);
	}

	@Override
	public void collectAssets(Set<String> images, Set<String> videos, Set<String> others) {
		super.collectAssets(images, videos, others);
		if (indicator != null) {
			indicator.collectAssets(images, videos, others);
		}
		if (baseIndicator != null) {
			baseIndicator.collectAssets(images, videos, others);
		}
	}

	@Override
	public String getTypeName() {
		return "Slider";
	}

	@Override
	public Map<String, Object> toJoinMap(Set<String> joins) {
		Map<String, Object> map = super.toJoinMap(joins);
		// Join index 5 produces "d5", which is stored as pressedJoin and added to the shared joins
		// set, while 0 means no press join and stores an empty string.
		if (joinIndex != 0) {
			final String join = String.format((Locale) null, "d%d", joinIndex);
			map.put("pressedJoin", join);
			joins.add(join);
		} else {
			map.put("pressedJoin", "");
		}
		return map;
	}
}
