/*
 * Matches incoming text against one configured regex and turns the match into a list of key/value
 * entries. The constructor reads name, regex, groups and list from a ParamMap and precompiles the
 * regex unless it matches any whole input. match stores the match in the shared MatchState, then
 * walks the groups in order. For onmatch groups it substitutes $name$ references into target and
 * value; indexed groups become entries through buildEntry, which decodes digital, analog and
 * string data. substituteGroups and resolveValue call back into buildEntry and use currentGroups
 * to detect self-reference, so one instance must handle one match call at a time.
 */
package com.braririx.iviewercore.actions;

import android.util.Pair;

import com.braririx.iviewercore.element.Element;
import com.braririx.iviewercore.element.GuiViewer;
import com.braririx.iviewercore.util.NumberParser;
import com.braririx.iviewercore.util.ParamMap;
import com.braririx.iviewercore.websocket.StatusSocketHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FeedbackItem {
	/**
	 * Gives one view over either a regex Matcher or a whole literal input. With a literal input
	 * there is exactly one group, and every group index returns the whole text.
	 */
	private static class MatchState {
		private Matcher matcher;
		private String input;

		public void setMatcher(Matcher matcher) {
			this.matcher = matcher;
			// Clearing the other source keeps only one active, so groupText never mixes a stale
			// matcher with new input.
			this.input = null;
		}

		public int groupCount() {
			Matcher matcher = this.matcher;
			return matcher != null ? matcher.groupCount() : 1;
		}

		public void setInput(String input) {
			this.matcher = null;
			this.input = input;
		}

		public void reset() {
			this.matcher = null;
			this.input = null;
		}

		public String groupText(int index) {
			Matcher matcher = this.matcher;
			return matcher != null ? matcher.group(index) : this.input;
		}
	}

	/**
	 * Reused across calls; it is filled by match and reset before match returns a list.
	 */
	private final MatchState matchState = new MatchState();

	private final GuiViewer page;
	private final String name;
	private final String regex;
	/**
	 * True when the regex accepts any text, so match skips regex matching and uses the text itself
	 * as group 1.
	 */
	private final boolean literal;
	private final Pattern pattern;
	private final List<ParamMap> groups;
	private final String listName;
	/**
	 * A regex containing "[@" always gets token substitution before matching, even when the system
	 * device has no tokens.
	 */
	private final boolean usesTokens;

	/**
	 * Set once the invalid-regex warning has been sent, so the warning goes out at most once per
	 * item.
	 */
	private boolean warned;

	public FeedbackItem(GuiViewer page, ParamMap config) {
		this.page = page;
		this.name = config.getStringOrDefault("name", "");

		String sourceRegex = config.getStringOrDefault("regex", "");
		if (sourceRegex.equals(".")) {
			// "." is really just the fast path for ".*".
			sourceRegex = ".*";
			literal = true;
		} else if (sourceRegex.equals("(.)")) {
			sourceRegex = "(.*)";
			literal = true;
		} else {
			// Example: "(.*)" sets literal true, while "(\\d+)" leaves it false and is compiled
			// below.
			literal = sourceRegex.equals(".*") || sourceRegex.equals("(.*)");
		}

		regex = sourceRegex;
		Pattern compiledPattern = null;
		if (!literal) {
			// A regex that fails to compile leaves pattern null; match then sends a warning and
			// returns null.
			try {
				compiledPattern = Pattern.compile(sourceRegex);
			} catch (Exception ignored) {}
		}
		pattern = compiledPattern;

		// The cast is unchecked, so every element must be a ParamMap; a null list is handled in
		// match.
		groups = (List<ParamMap>) config.getList("groups");

		listName = config.getStringOrDefault("list", null);

		usesTokens = regex.contains("[@");
	}

	/**
	 * Returns the first group without onmatch whose name equals the given one, or null, so only
	 * indexed groups can be referenced as $name$.
	 */
	private ParamMap findGroup(String name) {
		for (ParamMap group : this.groups) {
			// Ignore match-groups
			if (group.getBooleanOrDefault("onmatch", false))
				continue;

			if (group.getStringOrDefault("name", "").equals(name)) {
				return group;
			}
		}

		return null;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return super.toString();
	}

	/**
	 * Returns null for empty text, an invalid regex or no match; otherwise returns the built
	 * entries, which is an empty list when there are no groups.
	 */
	public List<ParamMap> match(String text) {
		if (text.isEmpty()) {
			return null;
		}
		if (literal) {
			matchState.setInput(text);
		} else {
			Pattern pattern = this.pattern;
			if (pattern == null) {
				if (!warned) {
					StatusSocketHandler stateMonitor = this.page.getStatusSocketHandler();
					if (stateMonitor != null) {
						String message = String.format((java.util.Locale) null, "Warning: feedback item '%s' has invalid regex: %s",
								this.name, regex);
						stateMonitor.sendMessage("log", message);
						warned = true;
					}
				}
				return null;
			}

			// Tokens are substituted into the regex on every call, and the pattern is recompiled
			// only when substitution changed the text.
			Map<String,String> tokens = this.page.getSystemDevice().getProperties();
			if (usesTokens || tokens != null && !tokens.isEmpty()) {
				String sub = NumberParser.substitute(regex, tokens, this.page);
				if (!sub.equals(regex)) {
					pattern = Pattern.compile(sub);
				}
			}

			Matcher matcher = pattern.matcher(text);
			// find rather than matches: the pattern may match anywhere in the text, and only the
			// first match is used.
			if (!matcher.find()) {
				return null;
			}
			this.matchState.setMatcher(matcher);
		}

		List<ParamMap> done = new ArrayList<>();
		List<ParamMap> matchMaps = this.groups;
		if (matchMaps == null || matchMaps.isEmpty()) {
			// No payloads, nothing to do.
			this.matchState.reset();
			return done;
		}

		// This array tracks group objects currently being substituted. If a group directly or indirectly calls
		// itself, the second applied group will know that and will have the recursion flagged into the value.
		ArrayList<ParamMap> currentGroups = new ArrayList<>();

		// Carries the list index from one indexed group to the next. A group without its own
		// listindex reuses the previous value, starting at -1.
		int listIdx = -1;
		int groupCount = this.matchState.groupCount();
		// Groups are processed in configuration order, so a $name$ reference can reuse the entry
		// of an earlier group from done. A group that comes later is built on demand instead.
		for (ParamMap group : this.groups) {
			if (group.getBooleanOrDefault("onmatch", false)) {
				// Match-triggered group: key and value get group references substituted.
				ParamMap out = new ParamMap(group);
				String target = out.getStringOrDefault("target", "");
				// A leading '#' is stripped before substitution, as buildEntry does for its
				// targets.
				if (!target.isEmpty() && target.charAt(0) == '#') {
					target = target.substring(1);
				}
				target = substituteGroups(currentGroups, target, this.matchState, done);
				out.put("key", target);
				// The entry exposes the resolved key and drops the raw target.
				out.remove("target");

				String value = out.getStringOrDefault("value", null);
				if (value != null) {
					value = substituteGroups(currentGroups, value, this.matchState, done);
					out.put("value", value);
				}

				done.add(out);
			} else {
				int index = group.getInt("index", 0);
				// Groups whose index lies outside 1..groupCount are skipped; in literal mode only
				// index 1 applies. Example: with regex "(\\d+),(\\d+)", index 3 is skipped.
				if (index >= 1 && index <= groupCount) {
					String groupValue = this.matchState.groupText(index);
					Pair<ParamMap,Integer> result = this.buildEntry(group, currentGroups, groupValue, this.matchState,
							done, true, listIdx);
					// A null result means the value could not be represented, so the group adds no
					// entry.
					if (result != null) {
						listIdx = result.second != -1 ? result.second : listIdx;
						if (result.first != null) {
							done.add(result.first);
						}
					}
				}
			}
		}

		this.matchState.reset();
		return done;
	}

	/**
	 * Replaces each $name$ that names a referenceable group with that group's value and leaves
	 * other $...$ spans as they are. The value comes from an entry already in done with the
	 * group's key, or else from building the group from its match text, or else "0". work stays
	 * null until the first replacement, so a string without references is returned as is.
	 */
	private String substituteGroups(List<ParamMap> currentGroups, String string, MatchState match, List<ParamMap> done) {
		int groupCount = match.groupCount();
		StringBuilder work = null;

		int pos = string.indexOf('$');
		while (pos != -1 && pos < (work != null ? work.length() : string.length())) {
			int pos2;
			if (work == null) {
				pos2 = string.indexOf('$', pos + 1);
			} else {
				pos2 = work.indexOf("$", pos + 1);
			}
			if (pos2 == -1)
				break;
			// Example: in "$5 or $temp$" the first candidate is "5 or ", which names no group, so
			// the scan restarts at the second '$' and then finds temp.
			String name = work != null ? work.substring(pos + 1, pos2) : string.substring(pos + 1, pos2);
			ParamMap group = findGroup(name);
			if (group != null) {
				String replacement = "0";
				// currentGroups holds groups whose transform or listindex is being evaluated;
				// resolving one of them again would recurse without end, so an error text is
				// inserted instead.
				if (!currentGroups.contains(group)) {
					int index = group.getInt("index", 0);
					String key = group.getStringOrDefault("target", "");
					if (key.isEmpty()) {
						key = group.getStringOrDefault("datatype", "") + group.getStringOrDefault("j", "");
					}

					String groupName = group.getStringOrDefault("name", "");
					ParamMap replacementMap = null;
					for (ParamMap prev : done) {
						if (prev.getStringOrDefault("key", "").equals(key)) {
							// An entry with the same key counts only if the group is unnamed or
							// the entry carries the same name.
							if (groupName.isEmpty() || groupName.equals(prev.getStringOrDefault("name", null))) {
								replacementMap = prev;
								break;
							}
						}
					}

					// The on-demand entry is built without list handling and is not added to done.
					if (replacementMap == null && index >= 1 && index <= groupCount) {
						Pair<ParamMap, Integer> result = buildEntry(group, currentGroups, match.groupText(index),
								match, done, false, -1);
						if (result != null) {
							replacementMap = result.first;
						}
					}

					if (replacementMap != null) {
						replacement = replacementMap.getStringOrDefault("value", "");
						if (replacement == null) {
							replacement = "0";
						}
					}
				} else {
					replacement = String.format("#ERROR: group reference to %s is recursive!#", name);
				}

				if (work == null) {
					work = new StringBuilder(string);
				}
				work.replace(pos, pos2 + 1, replacement);
				// Searching resumes after the inserted text, so a '$' inside a replacement is
				// never read as a reference.
				pos = work.indexOf("$", pos + replacement.length());
			} else {
				// Not a group reference; continue from the closing '$'
				pos = pos2;
			}
		}

		return work != null ? work.toString() : string;
	}

	/**
	 * Evaluates a transform or listindex expression with value bound to the given number. It first
	 * substitutes $name$ references, then tokens from the named list element, or from the system
	 * device when no list is set. It wraps the text in {{ }} if needed, and any exception yields
	 * "0".
	 */
	private String resolveValue(List<ParamMap> currentGroups, String source, double value, MatchState match, List<ParamMap> done) {
		String result = "0";
		try {
			if (match != null) {
				source = substituteGroups(currentGroups, source, match, done);
			}

			if (this.listName != null) {
				// The list element is looked up as "l" plus the list name, e.g. "lrooms" for list
				// "rooms"; if none exists, no token substitution happens.
				Element list = this.page.getFirstDevice(String.format("l%s", this.listName));
				if (list != null) {
					Map<String, String> map = list.getProperties();
					source = NumberParser.substitute(source, map, this.page);
				}
			} else {
				Map<String, String> tokens = this.page.getSystemDevice().getProperties();
				source = NumberParser.substitute(source, tokens, this.page);
			}

			// Example: "value*2" becomes "{{value*2}}"; text already starting with "{{" is left as
			// it is.
			if (source != null && !source.startsWith("{{")) {
				source = "{{" + source + "}}";
			}

			Map<String, Double> variables = new HashMap<>(1);
			variables.put("value", value);
			result = NumberParser.evaluate(source, variables, this.page);
		} catch (Exception ignored) {}
		return result;
	}

	/**
	 * Converts one group's matched text into an entry with key, value and name, and with settoken
	 * and token when settoken is set. It returns the entry with the list index in effect, or null
	 * when the value cannot be represented. Digital values map through onVal/offVal, analog values
	 * are decoded per unit and scaled, string values pass through, and any other data type gives
	 * null.
	 */
	private Pair<ParamMap, Integer> buildEntry(ParamMap group, List<ParamMap> currentGroups, String value,
											   MatchState match, List<ParamMap> done, boolean applyList, int listIndex) {
		if (value == null) {
			value = "";
		}

		String target = group.getStringOrDefault("target", null);
		String dataType = group.getStringOrDefault("datatype", "s");
		String tokenName = group.getStringOrDefault("name", null);

		// Without a target the key is data type plus j: datatype "a" and j "12" give "a12", and
		// the defaults give "s0".
		if (target == null || target.isEmpty()) {
			String j = group.getStringOrDefault("j", "0");
			target = dataType + j;
		} else if (target.charAt(0) == '#') {
			target = target.substring(1);
		}

		char dataChar;
		if (dataType.isEmpty()) {
			dataChar = 's';
		} else {
			dataChar = dataType.charAt(0);
		}

		if (dataChar == 'd') {
			String onVal = group.getStringOrDefault("onVal", null);
			String offVal = group.getStringOrDefault("offVal", null);
			boolean onValDefined = onVal != null && !onVal.isEmpty();
			boolean offValDefined = offVal != null && !offVal.isEmpty();

			// Text equal to the unescaped onVal gives "1", and text equal to offVal gives "0". If
			// only one of them is set, any other text counts as its opposite. If both are set and
			// neither matches, no entry is made; with neither set, the text is kept.
			if (onValDefined && NumberParser.unescape(onVal).equals(value)) {
				value = "1";
			} else if (offValDefined && NumberParser.unescape(offVal).equals(value)) {
				value = "0";
			} else if (onValDefined || offValDefined) {
				if (onValDefined && !offValDefined) {
					value = "0";
				} else if (offValDefined && !onValDefined) {
					value = "1";
				} else {
					value = null;
				}
			}
		} else if (dataChar == 'a') {
			String maxVal = group.getStringOrDefault("max", "");
			String minVal = group.getStringOrDefault("min", "");
			String unit = group.getStringOrDefault("unit", "");
			boolean hasMax = !maxVal.isEmpty();
			boolean hasMin = !minVal.isEmpty();

			// Without max the range ends at 65535, and without min it starts at 0.
			int maxInt = 65535;
			if (hasMax) {
				maxInt = NumberParser.parseInt(maxVal);
			}
			int minInt = 0;
			if (hasMin) {
				minInt = NumberParser.parseInt(minVal);
			}

			int intValue;
			int strLen = value.length();
			// hexb packs up to the first four characters as bytes, high byte first: "AB" gives
			// 0x4142 = 16706.
			if (unit.equalsIgnoreCase("hexb")) {
				intValue = 0;
				if (strLen > 4) {
					strLen = 4;
				}
				for (int i = 0; i < strLen; ++i) {
					intValue = (intValue << 8) | value.charAt(i) & 0xFF;
				}
			} else if (unit.equalsIgnoreCase("hexs")) {
				intValue = 0;
				int numCount = 0;
				for (int i = 0; i < strLen; ++i) {
					int n = NumberParser.hexDigit(value.charAt(i));
					if (n != -1) {
						intValue = (intValue << 4) | n;
						if (++numCount == 8) {
							break;
						}
					}
				}
			} else if (unit.equalsIgnoreCase("hex")) {
				int digit0 = 0;
				// hex takes a single character with code up to 255 as its code, so "A" gives 65.
				// Otherwise it reads exactly two characters as high and low digit; any other
				// length, or a pair with a -1 digit, gives 0.
				if (strLen != 1 || value.charAt(0) > 255) {
					if (strLen == 2) {
						int n = NumberParser.hexDigit(value.charAt(0));
						int n2 = NumberParser.hexDigit(value.charAt(1));
						if (n != -1 && n2 != -1) {
							digit0 = n2 | n << 4;
						}
					}
					intValue = digit0;
				} else {
					intValue = value.charAt(0);
				}
			} else {
				intValue = NumberParser.parseInt(value);
			}

			// With a transform, the decoded number is bound as value in the expression. The group
			// stays in currentGroups meanwhile, so a reference back to it is flagged instead of
			// recursing.
			String transform = group.getStringOrDefault("transform", "");
			if (!transform.isEmpty()) {
				currentGroups.add(group);
				value = this.resolveValue(currentGroups, transform, intValue, match, done);
				currentGroups.remove(group);
				if (hasMin || hasMax) {
					// Example: min 0, max 100 and transform result "50" give floor(50/100*65535) =
					// 32767, which differs from 50, so value becomes "32767". When the scaled
					// number equals the clamped one, the transform text is kept.
					double clamped = Math.max(minInt, Math.min(maxInt, NumberParser.parseDouble(value)));
					double min = minInt;
					double max = maxInt;
					intValue = (int) Math.floor((clamped - min) / (max - min) * 65535.0);
					if (clamped != (double) intValue) {
						value = Integer.toString(intValue);
					}
				}
			} else {
                double scaled;
                // Without a transform, the number is clamped to min..max and mapped onto 0..65535
                // in float arithmetic: min 0, max 200 and value 100 give floor(0.5*65535) = 32767.
                if (hasMin || hasMax) {
					scaled = (int) Math.floor((Float.parseFloat(String.valueOf(Math.max(minInt, Math.min(maxInt, intValue))))
							- Float.parseFloat(String.valueOf(minInt)))
							/ (Float.parseFloat(String.valueOf(maxInt)) - Float.parseFloat(String.valueOf(minInt))) * 65535.0F);
				} else {
					scaled = intValue;
				}

				value = Integer.toString((int) scaled);
			}
		} else if (dataChar != 's') {
			// Data types other than d, a and s produce no entry.
			value = null;
		}

		if (value == null) {
			return null;
		}

		// Only entries built directly by match get a list-qualified key. A listindex expression is
		// evaluated with the current value and replaces the carried index.
		if (applyList && this.listName != null) {
			String indexAttr = group.getStringOrDefault("listindex", "");
			if (!indexAttr.isEmpty()) {
				currentGroups.add(group);
				listIndex = NumberParser.parseInt(this.resolveValue(currentGroups, indexAttr, NumberParser.parseDouble(value), match, done));
				currentGroups.remove(group);
			}

			// Example: list "rooms", index 2 and target "s5" give "lrooms:2:s5".
			target = String.format("l%s:%d:%s", this.listName, listIndex, target);
		}

		ParamMap entry = new ParamMap(4);
		entry.put("key", target);
		entry.put("value", value);
		entry.put("name", tokenName);

		String settoken = group.getStringOrDefault("settoken", null);
		// A settoken of "0" is treated the same as no settoken.
		if (settoken != null && !settoken.equals("0")) {
			entry.put("settoken", settoken);
			entry.put("token", group.getStringOrDefault("name", ""));
		}

		// match keeps the returned index for later groups unless it is -1.
		return new Pair<>(entry, listIndex);
	}
}
