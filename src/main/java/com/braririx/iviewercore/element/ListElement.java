package com.braririx.iviewercore.element;

import com.braririx.iviewercore.event.EventBus;
import com.braririx.iviewercore.util.NumberParser;
import com.braririx.iviewercore.util.ParamMap;
import com.braririx.iviewercore.util.Range;
import com.braririx.iviewercore.util.Strings;
import com.braririx.iviewercore.util.XmlAttributes;
import com.braririx.iviewercore.websocket.StatusSocketHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xml.sax.Attributes;

/**
 * Class representing a <b>list</b> element as parsed from the gui.xml.
 */
public class ListElement extends Element {
	
	static class ListCommand {
		static final int CMD_CONTENT = 0;//content change
		static final int CMD_INSERT_CONTENT = 1;//insert content
		static final int CMD_DELETE = 2;//delete from list
		static final int CMD_UPDATE = 3;//update only
		static final int CMD_SCROLL = 4;//scroll to position
		static final int CMD_WIPE = 5;//wipe the whole list
	}

	/**
	 * All reads and writes of the list lock on this object. Code iterating over getItems() should
	 * do the same.
	 */
	protected final List<ControlState> items = new ArrayList<>();
	
	/**
	 * Id for the next created item. insertItems and setValue increment it on every creation, so
	 * ids count up from 1 and are never handed out twice by one instance. A copy starts again at
	 * 1.
	 */
	protected long nextItemId = 1;
	
	/** Subpage used for the header row, empty if none. */
	protected final String headerSub;
	/** Subpage used for the footer row, empty if none. */
	protected final String footerSub;
	
	/** Subpage for item content. */
	protected final String contentSub;
	/** Subpage for item title. */
	protected final String titleSub;
	protected final String requestCmd;
	
	protected final String scrollCmd;
	protected final String scrollMacro;
	protected final int scrollInterval;
	
	protected final String listEndCmd;
	protected final String listEndMacro;
	protected final int listEndOffset;
	
	protected final boolean horizontal;
	
	protected final boolean swipeDelete;
	
	protected int scrollOffset;
	
	/** Scroll state kept from a deferred scroll command received while the list was not on screen. */
	protected Map<String, Integer> pendingScrollState;
	
	protected int top;
	protected int visibleCount;

	/**
	 * Constructs a new ListElement based on the provided attributes
	 *
	 * @param atts
	 *            the xml attributes for this element
	 * @param gui
	 *            the viewer owning this element
	 */
	public ListElement(Attributes atts, GuiViewer gui, boolean register) {
		// The ListElement type tag passed to the base constructor is "l".
		super(atts, gui, "l", register);
		headerSub = XmlAttributes.getString(atts, "headerSub", "");
		footerSub = XmlAttributes.getString(atts, "footerSub", "");
		contentSub = XmlAttributes.getString(atts, "contentSub", "");
		// If no title subpage is specified use the content subpage
		String t = XmlAttributes.getString(atts, "titleSub", "");
		// An absent or empty titleSub falls back to contentSub, so titleSub is only empty when
		// contentSub is empty too.
		titleSub = t.isEmpty() ? contentSub : t;
		requestCmd = XmlAttributes.getString(atts, "requestCmd", "");

		scrollCmd = XmlAttributes.getString(atts, "scrollCmd", "");
		scrollMacro = XmlAttributes.getString(atts, "scrollMacro", "");
		scrollInterval = XmlAttributes.getInt(atts, "scrollInterval", 0);
		
		listEndCmd = XmlAttributes.getString(atts, "listEndCmd", "");
		listEndMacro = XmlAttributes.getString(atts, "listEndMacro", "");
		listEndOffset = XmlAttributes.getInt(atts, "listEndOffset", 0);

		// Only the exact, case-sensitive value "h" makes the list horizontal. A missing attribute
		// or any other value gives a vertical list.
		horizontal = XmlAttributes.getString(atts, "orientation", "v").equals("h");

		swipeDelete = XmlAttributes.getBoolean(atts, "swipeDelete", false);
		
		// 0xFFFFFFFF is the int -1. addStateInfo reports "[scrolloffset]" as "-1" until
		// setScrollState first runs.
		scrollOffset = 0xFFFFFFFF;
	}

	/**
	 * Returns the property map for this list element
	 *
	 * @return the property map for this list element
	 */
	@Override
	public Map<String, String> getProperties() {
		Map<String, String> p = super.getProperties();
		
		addStateInfo(p);
		return p;
	}

	/**
	 * Returns the properties of this list including the join properties and
	 * the list state.
	 *
	 * @return the properties of this list including the list state
	 */
	@Override
	public Map<String, String> getPropertiesWithJoin() {
		Map<String, String> p = super.getPropertiesWithJoin();
		
		addStateInfo(p);
		return p;
	}
	
	/** 
	 * Return the string representation of the list.
	 */
	@Override
	public String toString() {
		return super.toString();
	}
	
	/**
	 * The header and footer rows count as items. For example, 3 items plus a header and a footer
	 * report "[count]" as 5.
	 */
	private void addStateInfo(Map<String, String> p) {
		synchronized (items) {
			String t = getJoinName();
			int count = items.size();
			if (!headerSub.isEmpty()) count++;
			if (!footerSub.isEmpty()) count++;
			p.put("[count]", Integer.toString(count));
			p.put("[visible]", Integer.toString(visibleCount));
			p.put("[top]", Integer.toString(top));
			p.put("[scrolloffset]", Long.toString(scrollOffset));
		}
	}

	/**
	 * Returns the list's items.
	 *
	 * @return the list's items
	 */
	public List<ControlState> getItems() {
		// This is the backing list itself, so changes made through it skip the listUpdate event
		// and the join update.
		return items;
	}

	/**
	 * Insert a number of new items into the list.
	 *
	 * @param pList
	 *            List of new items.
	 * @param pInsertAt
	 *            Index at which to insert the new items (0 for first item).
	 * @return false if an entry of the list is not a map
	 */
	public boolean insertItems(List pList, int pInsertAt) {
		// A null list is rejected before any lock is taken or any event is sent.
		if (pList == null) return false;

		boolean cleared = false;
		List<ControlState> changes = null;
		synchronized (items) {
			// Inserting into an empty list asks listeners to scroll to the top.
			cleared = items.isEmpty();
			// An index at or past the end is clamped to an append. Appends leave changes null.
			if (pInsertAt >= items.size()) {
				// Append at the end of the list
				pInsertAt = items.size();
			} else {
				// Only insertions before existing items are reported item by item
				changes = new ArrayList<>(pList.size());
			}

			String hs = headerSub;
			if (!hs.isEmpty()) {

			}

			ParamMap ctrlData = ParamMap.obtain();
			for (Object i : pList) {
				// A non-map entry ends the call with false before the event is published. Items
				// inserted earlier in the same call stay in the list.
				if (i == null || !(i instanceof Map)) return false;
				Map<String, Object> m = (Map<String, Object>) i;
				
				try {
					// Make sure we have a subpage for the content
					Subpage s = null;
					Object subpage = m.get("subpage"); 
					if (subpage instanceof String) {
						s = page.getModule((String) subpage);
					}
					if (s == null) {
						// no subpage: use the title subpage if there is no title
						if (Strings.isBlank(m.get("title"))) {
							s = page.getModule(titleSub);
						} else {
							s = page.getModule(contentSub);
						}
					}
					// ctrlData is one pooled map used for every entry. It is cleared after each
					// item so the next one starts empty.
					ctrlData.putAll(m);
					ControlState newItem = new ControlState(s, ctrlData, nextItemId++);
					items.add(pInsertAt, newItem);
					ctrlData.clear();

					if (changes != null) changes.add(newItem);
					// Advancing the index keeps the new items in input order. For example,
					// inserting [a, b] at 2 puts a at 2 and b at 3.
					pInsertAt++;
				} catch (Exception e) {
					// skip items which could not be created
					continue;
				}
			}
			ParamMap.recycle(ctrlData);
		}

		// changes is null for appends, so listeners get no per-item list in that case.
		EventBus.publish("listUpdate", this, ParamMap.of(changes, "changes", cleared, "scrollToTop"));
		
		sendJoinUpdate();

		return true;
	}

	/**
	 * Applies an update string to the list. Records are separated by carriage
	 * returns and fields by record separators; the first field of a record
	 * holds the item index range and the command.
	 *
	 * @param str
	 *            the update string
	 */
	@Override
	public void setValue(String str) {
		synchronized (items) {
			List<ControlState> changes = null;
			boolean cleared = items.isEmpty();
			
			HashMap<String, Integer> scroll = null;
			
			try {
				Subpage s;
				Matcher m;
				int sep;
				String dataString;
				// A null str throws here, inside the try. The finally block still publishes an
				// event with no changes.
				final int dataStringLength = str.length();
				Range item = new Range(0, dataStringLength);
				int insertionPoint;
				Range cr = new Range(0, 0);
				String sv;
				// When set, changes are reported as a whole list reload instead of item by item
				boolean fullReload = cleared;
				
				// Each record runs from item.start to the next '\r' or to the end of the string.
				// The loop resumes one character after the separator.
				for (; item.start < dataStringLength; item.start = sep + 1) {
					sep = str.indexOf('\r', item.start);
					if (sep == -1) {
						sep = dataStringLength;
					}
					item.length = sep - item.start;
	
					// Consecutive separators such as "\r\r" give empty records, which are skipped.
					if (item.length <= 0) continue; // ignore empty records
	
					dataString = str.subSequence(item.start, sep).toString();
	
					String[] fields = RS_SPLIT.split(dataString);
	
					if (fields.length > 0) {
						// find() accepts a match anywhere in the header field, not only the whole
						// field.
						m = ITEM_PATTERN.matcher(fields[0]); // parse header field
						if (!m.find()) continue;
	
						// the end of the range is given as "-n", hence the negation
						int insertEnd = -1;
						sv = m.group(2);
						if (sv != null && !sv.isEmpty()) if (sv.length()>1) {
							// Example: header "2-5d" gives group(1) "2" and group(2) "-5". Parsing
							// gives -5, and negating gives an end index of 5.
							insertEnd = -Integer.parseInt(sv);
						} else {
							insertEnd = items.size();
						}
						sv = m.group(1);
						// With no start index, a record with no end index appends, while a record
						// that has an end index starts at 0.
						if (sv != null && !sv.isEmpty()) {
							insertionPoint = Integer.parseInt(sv);
							if (insertEnd == -1) insertEnd = insertionPoint;
						} else if (insertEnd == -1) {
							insertionPoint = items.size();
							insertEnd = insertionPoint;
						} else {
							insertionPoint = 0;
						}
						
						// A start after the end is pulled back to the end. For example, "5-3d"
						// deletes only item 3.
						if (insertionPoint > insertEnd) insertionPoint = insertEnd;
						int listCommand = ListCommand.CMD_UPDATE;
						sv = m.group(3);
						String subpageName = null;
						// group(3) must match for find() to succeed, so unrecognised command text
						// never reaches the switch.
						if (!sv.isEmpty()) {
							char cmd = sv.charAt(0);
							switch (cmd) {
								case ':': // content with a named subpage
									listCommand = ListCommand.CMD_CONTENT;
									// This handles the ":name" form. For example, ":row" gives the
									// subpage name "row".
									subpageName = sv.substring(1);
									break;
								case 'i': // insert
									listCommand = ListCommand.CMD_INSERT_CONTENT;
									if (sv.equals("ic")) subpageName = contentSub;
									else if (sv.equals("it")) subpageName = titleSub;
									else {
										// This handles the "i:name" form. For example, "i:row"
										// gives the subpage name "row".
										subpageName = sv.substring(2);
									}
									break;
								case 'c': // content
									listCommand = ListCommand.CMD_CONTENT;
									subpageName = contentSub;
									break;
								case 't': // titleSub
									listCommand = ListCommand.CMD_CONTENT;
									subpageName = titleSub;
									break;
								case 'x': // wipe list (remove all items)
									listCommand = ListCommand.CMD_WIPE;
									break;
								case 's':
									listCommand = ListCommand.CMD_SCROLL;
									break;
								case 'd': // delete
									listCommand = ListCommand.CMD_DELETE;
									break;
							}
						}
						
						// A wipe empties the list at once. Later records in the same string then
						// act on the empty list, and the whole update is reported as a reload.
						if (listCommand == ListCommand.CMD_WIPE) {
							items.clear();
							changes = null;
							cleared = true;
							fullReload = true;
						} else if (listCommand == ListCommand.CMD_CONTENT && insertionPoint < items.size()) {
							// Changing content for existing item
							listCommand = ListCommand.CMD_UPDATE;
						}
	
						ControlState newItem;
						// The first content or update record switches the rest of this string to
						// reload reporting. Only insert and delete records in a string without
						// them are reported item by item.
						if (!fullReload && (listCommand == ListCommand.CMD_CONTENT || listCommand == ListCommand.CMD_UPDATE)) {
							changes = null;
							fullReload = true;
						}
	
						headerSub.isEmpty();
						switch (listCommand) {
							case ListCommand.CMD_CONTENT:
							case ListCommand.CMD_INSERT_CONTENT:
								// An unknown subpage name falls back to contentSub, then to
								// titleSub.
								s = page.getModule(subpageName);
								if (s == null) {
									s = page.getModule(contentSub);
									if (s == null) s = page.getModule(titleSub);
								}
								newItem = new ControlState(s, fields, nextItemId++);
								
								if (insertionPoint >= items.size()) {
									insertionPoint = items.size();
									items.add(newItem);
								} else {
									items.add(insertionPoint, newItem);
								}
								if (!fullReload) {
									if (changes == null) changes = new ArrayList<>(1);
									changes.add(newItem);
								}
								break;
							case ListCommand.CMD_UPDATE:
								if (insertionPoint >= 0 && insertionPoint < items.size()) {
									items.get(insertionPoint).applyArgs(fields);
								}
								break;
							case ListCommand.CMD_DELETE:
								// The end index is clamped to the last item. On an empty list this
								// gives -1, so nothing is deleted.
								if (insertEnd >= items.size()) insertEnd = items.size() - 1;
								if (insertionPoint <= insertEnd) {
									final int totalItems = insertEnd - insertionPoint + 1;
									if (changes == null && !fullReload) changes = new ArrayList<>(totalItems);
									// Deleting from the highest index down keeps the lower indexes
									// in the range valid while items are removed.
									for (; insertEnd >= insertionPoint; insertEnd--) {
										// Items are deleted starting at the end - item at insertEnd is deleted first
										ControlState removedItem = items.get(insertEnd);
										// An item inserted earlier in the same string and deleted
										// now is moved to the end of changes rather than listed
										// twice.
										int changeIndex = changes == null ? -1 : changes.indexOf(removedItem);
										if (changeIndex != -1) {
											changes.remove(changeIndex);
										}
										removedItem.resetVersion(); // release item so scripts cannot access it
										if (changes != null) changes.add(removedItem);
										items.remove(insertEnd);
									}
								}
								break;
							case ListCommand.CMD_SCROLL:
	                            // A scroll record needs at least position, type and animate fields
	                            // after the header. A fifth "defer" field is optional.
	                            if (fields.length>3) {
	                                int align = NumberParser.parseInt(fields[1]);
	                                int mode = NumberParser.parseInt(fields[2]);
	                                // Animation is forced off while the list is off screen.
	                                int animate = onScreen ? NumberParser.parseInt(fields[3]) : 0;
	                                int defer = fields.length > 4 ? NumberParser.parseInt(fields[4]) : 0;
	                                HashMap<String, Integer> scrollState = new HashMap<>(4);
	                                scrollState.put("position", align);
	                                scrollState.put("type", mode);
	                                scrollState.put("animated", animate);
	                                if (onScreen) {
	                                    scroll = scrollState;
	                                    pendingScrollState = null;
	                                } else if (defer != 0) {
	                                    pendingScrollState = scrollState;
	                                }
	                            }
								break;
						}
					}
				}
			} catch (Exception e) {
				// stop processing the update; items handled so far are kept
			} finally {
				// An explicit scroll in this update overrides the scroll-to-top that a cleared
				// list would otherwise request.
				EventBus.publish("listUpdate", this, ParamMap.of(changes, "changes", cleared&&scroll==null, "scrollToTop", scroll, "scroll"));
				// This still holds the items lock. getValue locks the same monitor again, which
				// Java allows because monitors are reentrant.
				sendJoinUpdate();
			}
		}
	}

	/**
	 * Gets a description of the list's item count.
	 *
	 * @return the number of items formatted as "n items"
	 */
	@Override
	public String getValue() {
		synchronized (items) {
			// The count excludes header and footer rows, unlike "[count]" in addStateInfo.
			return String.format("%d items", items.size());
		}
	}

	@Override
	public void applyDigitalJoin() {
		// nothing to do for lists
	}

	/**
	 * Gets the name of this element's type
	 *
	 * @return the name of this element's type
	 */
	@Override
	public String getTypeName() {
		return "List";
	}

	/**
	 * Gets the name of the list's content subpage
	 *
	 * @return the name of the list's content subpage
	 */
	public String getContentSub() {
		return contentSub;
	}

	/**
	 * Gets the name of the list's header subpage
	 *
	 * @return the name of the list's header subpage
	 */
	public String getHeaderSub() {
		return headerSub;
	}

	/**
	 * Gets whether the list has a header subpage
	 *
	 * @return true if the list has a header subpage
	 */
	public boolean hasHeaderSub() {
		return !headerSub.isEmpty();
	}

	/**
	 * Gets the name of the list's footer subpage
	 *
	 * @return the name of the list's footer subpage
	 */
	public String getFooterSub() {
		return footerSub;
	}

	/**
	 * Gets whether the list has a footer subpage
	 *
	 * @return true if the list has a footer subpage
	 */
	public boolean hasFooterSub() {
		return !footerSub.isEmpty();
	}

	/**
	 * Gets whether the list is oriented horizontally.
	 *
	 * @return true if the orientation is horizontal
	 */
	public boolean isHorizontal() {
		return horizontal;
	}

	/**
	 * Removes all items from the list.
	 */
	@Override
	public void release() {
		// The base release runs before the items are cleared.
		super.release();
		synchronized (items) {
			items.clear();
		}
	}

	/**
	 * Returns the number of visible items for this element's list
	 *
	 * @return the number of visible items for this element's list
	 */
	public int getVisibleCount() {
		return visibleCount;
	}

	/**
	 * Returns the scroll offset for this element's list
	 *
	 * @return the scroll offset for this element's list
	 */
	public int getScrollOffset() {
		return scrollOffset;
	}

	/**
	 * Returns the top of this element's list
	 *
	 * @return the top of this element's list
	 */
	public int getTop() {
		return top;
	}
	
	public void setScrollState(int top, int visibleCount, int scrollOffset) {
		this.top = top;
		this.scrollOffset = scrollOffset;
		this.visibleCount = visibleCount;
	}

	/**
	 * Returns the command configured for scroll changes.
	 *
	 * @return scroll command
	 */
	public String getScrollCmd() {
		return scrollCmd;
	}

	/**
	 * Returns the scroll interval
	 *
	 * @return the scroll interval
	 */
	public int getScrollInterval() {
		return scrollInterval;
	}

	/**
	 * Returns the name of the macro configured for scroll changes.
	 *
	 * @return scroll macro name
	 */
	public String getScrollMacro() {
		return scrollMacro;
	}

	public String getListEndCmd() {
		return listEndCmd;
	}

	public String getListEndMacro() {
		return listEndMacro;
	}

	public int getListEndOffset() {
		return listEndOffset;
	}

	public ControlState getItem(int index) throws IndexOutOfBoundsException {
		synchronized (items) {
			return items.get(index);
		}
	}

	@Override
	public Element copy() {
		return new ListElement(this);
	}
	
	/**
	 * Only configuration is copied. Items, item ids and scroll state start fresh in the copy.
	 */
	public ListElement(ListElement src) {
		super(src);
		headerSub = src.headerSub;
		footerSub = src.footerSub;
		contentSub = src.contentSub;
		titleSub = src.titleSub;
		requestCmd = src.requestCmd;
		scrollCmd = src.scrollCmd;
		scrollMacro = src.scrollMacro;
		scrollInterval = src.scrollInterval;
		listEndCmd = src.listEndCmd;
		listEndMacro = src.listEndMacro;
		listEndOffset = src.listEndOffset;
		
		horizontal = src.horizontal;
		
		swipeDelete = src.swipeDelete;
	}
	
	/** Sends the current join state of the list over the status socket, if one is available. */
	protected void sendJoinUpdate() {
		GuiViewer viewer = page;
		if (viewer != null) {
			StatusSocketHandler handler = viewer.getStatusSocketHandler();
			if (handler != null) {
				handler.sendMessage("setjoin", ParamMap.of(getJoinName(), "j", getValue(), "v", getPropertyList(), "t"));
			}
		}
	}

    @Override
	public Map<String, Object> toJoinMap(Set<String> logicDeps) {
		Map<String, Object> map = super.toJoinMap(logicDeps);
		map.put("header", headerSub);
		map.put("footer", footerSub);
		map.put("title", titleSub);
		map.put("content", contentSub);
		return map;
	}

	/**
	 * Update many items from list with status update. Index of items needs to be passed.
	 * @param updates
	 *            list of update maps, each holding the "index" of the item to update
	 * @param call
	 *            script call receiving a warning on failure, may be null
	 * @return false if an update is not a map, has no index or targets a missing item
	 */
	public boolean updateItems(List updates, ScriptCall call) {
        synchronized (items) {
            // Index -1 targets the last item and -2 targets every item, using the size taken once
            // at the start. An empty list ignores both.
            final int size = items.size();
            for (Object update : updates) {
                // A non-map update stops processing with false. Updates applied before it remain.
                if (update == null || !(update instanceof Map)) return false;
                Map<String, Object> m = (Map<String, Object>) update;

                Object indexObj = m.get("index");
                if (indexObj==null) {
                    // Only the first warning is kept. An error already set on the call is not
                    // overwritten.
                    if (call != null && !call.hasError())
                    call.setError(String.format("Warning: one of the updates of list %s is missing the index of the item to update", getJoinName()));
                    return false;
                }
                int index;
                try {
                    ParamMap ctrlData = new ParamMap(m);
                    index = Strings.parseIndex(indexObj);
                    if (index==-1) {
                        if (size > 0) items.get(size-1).applyMap(ctrlData);
                    } else if (index==-2) {
                        for (int i=0;i<size;i++) items.get(i).applyMap(ctrlData);
                    } else {
                        if (index < 0 || index >= size) {
                            if (call != null && !call.hasError()) call.setError(String.format("Warning: one of the updates of list %s targets item %d which does not exist (list contains %d items)", getJoinName(), index, size)); 
                            return false;
                        }
                        items.get(index).applyMap(ctrlData);
                    }
                } catch (Exception e) {
                    // skip updates which could not be applied
                    continue;
                }
            }
        }

        return true;
    }

    public String getItemValue(String join, int item) {
        synchronized (items) {
            int size = items.size();
            // An out-of-range index yields an empty string rather than an exception.
            if (size == 0 || item < 0 || item >= size) {
                return "";
            }
            return items.get(item).getValue(join);
        }
    }

    public void setItemValue(String join, String value, int item) {
        synchronized (items) {
            int size = items.size();

            // Item -2 sets every item and -1 sets the last one. Any other out-of-range index is
            // ignored.
            if (item == -2) {
                for (ControlState cs : items) {
                    cs.setValue(join, value);
                }
            } else {
                if (item == -1) {
                    item = size-1;
                }
                if (item < 0 || item >= size) {
                    return;
                }
                items.get(item).setValue(join, value);
            }
        }
    }

    public void setItemToken(String join, String value, String token, int item) {
        synchronized (items) {
            int size = items.size();
            // Apart from -1 (last item) and -2 (all items), item must be within 0..size-1. An
            // empty list returns before any lookup.
            if (size == 0) {
                return;
            }
            if (item == -2) {
                for (ControlState cs : items) {
                    cs.putToken(join, token, value);
                }
            } else {
                if (item == -1) {
                    item = size-1;
                }
                items.get(item).putToken(join, token, value);
            }
        }
    }

	static final Pattern CR_SPLIT = Pattern.compile("\\x0d");
	/**
	 * Splits a record into fields at the ASCII record separator (0x1E). The first field is the
	 * header matched by ITEM_PATTERN.
	 */
	static final Pattern RS_SPLIT = Pattern.compile("\\x1e");
	/**
	 * group(1) is the optional start index and group(2) the optional "-end". group(3) is the
	 * command: "c"/"t" content, "ic"/"it" insert, ":name"/"i:name" a named subpage, or "x", "d",
	 * "s". Examples: "3-7d" and "i:row".
	 */
	static final Pattern ITEM_PATTERN = Pattern.compile("(\\d+)?(-\\d+)?(i?[tc]|[xds]|i?:\\w+)");

	
}
