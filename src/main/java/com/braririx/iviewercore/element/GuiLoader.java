/*
 * Loads a GUI description into a GuiViewer. parse() first checks the first 16 bytes for a
 * byte-order mark or an XML start. If neither is found, it wraps the stream in an AES/CBC
 * decrypting stream. It then runs a SAX parser with this object as both content handler and
 * lexical handler. startElement and endElement keep two parallel stacks, one for built objects
 * (null for tags that build nothing) and one for text buffers, so each finished object and its
 * text reach the nearest non-null container. After parsing, a detached signature may clear the
 * active flag, the base URL is resolved, subpage references are sized, a start page is chosen and
 * the result is published on EventBus.
 */
package com.braririx.iviewercore.element;

import android.graphics.Rect;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.Key;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.ext.DefaultHandler2;

import com.braririx.iviewercore.ViewerResourceIds;
import com.braririx.iviewercore.actions.Action;
import com.braririx.iviewercore.actions.FeedbackItem;
import com.braririx.iviewercore.display.PageFlipController;
import com.braririx.iviewercore.event.EventBus;
import com.braririx.iviewercore.net.IViewerProtocol;
import com.braririx.iviewercore.util.FileUtils;
import com.braririx.iviewercore.util.NumberParser;
import com.braririx.iviewercore.util.ParamMap;
import com.braririx.iviewercore.util.Size;
import com.braririx.iviewercore.util.XmlAttributes;
import com.braririx.iviewercore.util.ZeroToSpaceInputStream;

/**
 * Handles one parse per instance and receives CDATA boundaries as well as element events because
 * parse registers it as the lexical handler.
 */
public class GuiLoader extends DefaultHandler2 {


	/**
	 * Holds one entry per open element, pushed in startElement's finally block even when
	 * construction throws, so depth tracks the parser; null marks a tag that produced no object.
	 */
	private final Stack<Object> elementStack = new Stack<Object>();
	/**
	 * startElement pushes one buffer per element and startCDATA one per CDATA section, so
	 * characters() always appends to the innermost; endCDATA pops its buffer before endElement
	 * pops the element's.
	 */
	private final Stack<StringBuilder> textStack = new Stack<StringBuilder>();
    private final GuiViewer gui;
	/**
	 * May be replaced by a decrypting wrapper, and is set to null once closed so the finally block
	 * does not close it again.
	 */
	private InputStream input;
	/**
	 * Session hashes are computed before parsing and compared with each device text in endElement;
	 * a match with this one calls setActive(false), a match with the alternate calls
	 * setOffline(true).
	 */
	private String defaultDeviceId;
	private String alternateDeviceId;
	/**
	 * Names the enclosing system or controlsystem and is stamped on each named cmd as deviceName;
	 * it is cleared when that element ends, so commands outside any system get null.
	 */
	private String currentSystemName;
	private final String filePath;
	/**
	 * True between the start and end of properties; it decides whether portrait/landscape set
	 * header sizes or page styles, and sends leaf text into the properties map.
	 */
	private boolean inGuiHeader;


	/**
	 * Private; instances come only from loadFromStream and loadFromFile, and parse opens path
	 * itself when is is null.
	 */
	private GuiLoader(GuiViewer gui, InputStream is, String path) {
        this.gui = gui;
        this.input = is;
		filePath = path;
	}


	/**
	 * The stream must support mark and reset, because parse peeks at its start; otherwise reset
	 * throws and the load reports failure.
	 */
	public static boolean loadFromStream(GuiViewer gui, InputStream is) {
        boolean loaded = new GuiLoader(gui, is, null).parse();
		System.gc();

		return loaded;
	}
	
	
	/**
	 * Returns false after any exception, with guiLoadingFailed carrying it under "error";
	 * guiEndLoad is published on both outcomes.
	 */
	private boolean parse() {
		try {
			EventBus.publish("guiLoadProgress", gui, ParamMap.of("Preparing GUI...", "message"));

			try {
				// Both flags come from BuildConfig by reflection; a missing field gives null and
				// the defaults active=true, offline=false, and a non-Boolean value throws and
				// lands on the same defaults.
				Object liteMode = getBuildConfigField("LITE_MODE");
				Object disableSinglePage = getBuildConfigField("DISABLE_SINGLEPAGE_LICENSE");
				gui.setActive((liteMode != null) ? (Boolean) liteMode : true);
				gui.setOffline((disableSinglePage != null) ? (Boolean) disableSinglePage : false);
			} catch (Exception e) {
				// Assume LITE
				gui.setActive(true);
				gui.setOffline(false);
			}

			// Buffering gives the file stream the mark/reset support needed below.
			if(input == null)
				input = new BufferedInputStream(new FileInputStream(filePath));

			// Try to guess the encoding
			final int lookAheadSize = 16;
			byte[] buffer = new byte[lookAheadSize];
			String text;
			int headerLen = 0;

			// Peeks without consuming; reset rewinds so the decrypting stream or the parser still
			// sees the first byte, and a short read leaves the rest of the buffer zero.
			input.mark(lookAheadSize);
			input.read(buffer);
			input.reset();

			// A UTF-8 BOM is excluded from the text test and later skipped on the stream; for
			// example EF BB BF followed by "<gui>" gives text starting "<gui>" from offset 3.
			if(buffer[0] == (byte) 0xEF && buffer[1] == (byte) 0xBB && buffer[2] == (byte) 0xBF) {
				// Looks like UTF-8
				headerLen = 3;
				text = new String(buffer, headerLen, buffer.length - headerLen, "utf-8");
			} else if(buffer[0] == (byte) 0xFE && buffer[1] == (byte) 0xFF) {
				// Looks like UTF-16 (MSB)
				headerLen = 2;
				text = new String(buffer, headerLen, buffer.length - headerLen, "utf-16");
			} else
				text = new String(buffer, 0, buffer.length, "utf-8");

			// Content that starts with neither "<gui>" nor "<?xml" is treated as ciphertext.
			if(!NumberParser.startsWith(text, "<gui>") && !NumberParser.startsWith(text, "<?xml")) {
				// The GUI file could be encrypted
				gui.encrypted = true;

				final Key rijndaelKey = new SecretKeySpec(GuiViewer.aesKey, "AES");
				final AlgorithmParameterSpec ivSpec = new IvParameterSpec(GuiViewer.aesIv);

				// The wrapper receives the initialised cipher; no BOM is skipped on this path
				// because the header did not look like XML.
				Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
				cipher.init(Cipher.DECRYPT_MODE, rijndaelKey, ivSpec);

				input = new ZeroToSpaceInputStream(input, cipher);
			} else if(headerLen != 0)
				input.skip(headerLen);

			defaultDeviceId = gui.computeSessionHash(false);
			alternateDeviceId = gui.computeSessionHash(true);

			SAXParserFactory factory = SAXParserFactory.newInstance();
			// Namespace awareness makes localName hold the tag name that both handlers compare
			// against; without it SAX may pass an empty localName.
			factory.setNamespaceAware(true);
			try {
				// External entities are not resolved
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (Exception e) {
				// The parser may not support these features
			}
			SAXParser parser = factory.newSAXParser();
			
	        // Without this registration startCDATA/endCDATA would not be called and CDATA text
	        // would fall into the element's own buffer.
	        parser.setProperty("http://xml.org/sax/properties/lexical-handler", this);
			
			parser.parse(input, this);

			// Closing and nulling here keeps the finally block from closing twice.
			input.close();
			input = null;
			
			// If the GUI has a valid signature, the license is unlocked
			String sigFile = filePath + ".sig";
			File sig = new File(sigFile);
			if (sig.exists()) {
			    byte[] guiFile = org.apache.commons.io.FileUtils.readFileToByteArray(new File(filePath));
			    byte[] guiSig = org.apache.commons.io.FileUtils.readFileToByteArray(sig);
			    PublicKey key = FileUtils.readPublicKey(gui.getContext().getResources().openRawResource(ViewerResourceIds.launchpad_public_key));
			    Signature sign = Signature.getInstance("SHA256withRSA");
                sign.initVerify(key);
                sign.update(guiFile);
                boolean valid = sign.verify(guiSig);
                if (valid) {
                    gui.setActive(false);
                }
			}

			if(!gui.guiSubDirectory.isEmpty()) {
				String path = gui.guiSubDirectory.replace('\\', '/');

				if(!path.endsWith("/"))
					path = path + "/";

                gui.baseUrl = new URL(gui.guiUrl, path);
			} else
                gui.baseUrl = gui.guiUrl;

			// Runs only after the whole document is parsed, so every subpage the document defines
			// is registered before references look it up.
			for (PageElement page : gui.getPages().values()) {
				// Link children with their respective subpages
				linkSubpageBounds(page.getLandscapeObjects());
				linkSubpageBounds(page.getPortraitObjects());
			}
			
			for (Subpage subpage : gui.getSubpages().values())
			    linkSubpageBounds(subpage.getChildren());

            // With no start page set, the first key of getPages() is used, which depends on that
            // map's iteration order.
            if(gui.getStartPage() == null && !gui.getPages().isEmpty())
                gui.setStartPage((String) gui.getPages().keySet().toArray()[0]);

            gui.initDebugPaint();

			EventBus.publish("guiEndLoad", gui, null);
            EventBus.publish("guiLoadingSucceeded", gui, null);
		} catch(Exception ex) {
            Map<String, Object> params = new HashMap<String, Object>(1);
            params.put("error", ex);

			EventBus.publish("guiEndLoad", gui, null);
            EventBus.publish("guiLoadingFailed", gui, params);
			return false;
		} finally {
			// A non-null stream here means an exception skipped the close above; close errors are
			// ignored.
			if(input != null) {
				try {
					input.close();
					input = null;
				} catch (IOException e) {
				}
			}
		}
		
		return true;
	}


	/**
	 * Text arriving with no open element or CDATA section is dropped.
	 */
	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		if(!textStack.empty())
			textStack.peek().append(ch, start, length);
	}


	/**
	 * Popping restores the element's own buffer to the top; the CDATA text goes only to a
	 * Component on top of the stack and never into that element's setText text.
	 */
	@Override
	public void endCDATA() throws SAXException {
		StringBuilder sb = textStack.pop();
		
		try {
			Object element = elementStack.peek();
			
			if(element instanceof Component)
				((Component) element).setCData(sb.toString());
		} catch(Exception ex) {
			;
		}
	}


	@Override
	public void startCDATA() throws SAXException {
		textStack.push(new StringBuilder(32));
	}
	
	
	/**
	 * Chooses by tag name what, if anything, to build; the finally block always pushes the result,
	 * possibly null, with a new buffer, so endElement's pops stay matched even when construction
	 * throws.
	 */
	@Override
	public void startElement(String uri, String localName, String name, Attributes xml) throws SAXException {
		Object element = null;
		
		try {
			Class<?> elementClass;
			
			// Inside a page, a subpage is a reference placed on that page; anywhere else it
			// defines the subpage itself.
			if(localName.equals("subpage")) {
				if(peekContainer() instanceof PageElement)
					element = new SubpageRef(xml, gui, true);
				else
					element = new Subpage(xml, gui, true);
			} else if(localName.equals("controlsystem") || localName.equals("system")) {
				// The raw attributes become the system's config keyed by NAME; for controlsystem
				// the fixed values and configured password overwrite any same-named attributes.
				ParamMap attributes = XmlAttributes.parseRawAttributes(xml);
				
				element = attributes;
				
				if(localName.equals("controlsystem")) {
					attributes.put("NAME", "");
					attributes.put("PROTOCOL", "tcp");
					attributes.put("MAINSYSTEM", "1");
					attributes.put("DATATYPE", IViewerProtocol.PROTOCOL_NAME);
					attributes.put("PASSWORD", gui.getConfig().getStringOrDefault("gui_password", ""));
				}
					
				currentSystemName = attributes.getString("NAME");
                gui.systemConfigs.put(currentSystemName, attributes);

                // |= keeps script injection on once any JS attribute has set it.
                gui.injectScriptEnabled |= !attributes.getStringOrDefault("JS", "").isEmpty();
			} else if(localName.equals("cmd") || localName.equals("command") || localName.equals("sound") || localName.equals("group") || localName.equals("onmatch") || localName.equals("fb")) {
				element = XmlAttributes.parseAttributes(xml);
			} else if(localName.equals("macro")) {
				ParamMap attributes = XmlAttributes.parseAttributes(xml);

				// Nested command elements and unnamed macro calls append themselves to this list
				// in endElement.
				attributes.put("commands", new ArrayList<Object>());

				element = attributes;
			} else if(!inGuiHeader && (localName.equals("portrait") || localName.equals("landscape"))) {
				Object container = peekContainer();
				
				if(container instanceof PageElement)
					((PageElement) container).setStyle(localName, xml);
			} else if(localName.equals("script")) {
				String path = XmlAttributes.getString(xml, "name", "");
				
				if(!path.isEmpty()) {
					gui.getScriptNames().add(path);
					gui.injectScriptEnabled = true;
				}
			} else if(localName.equals("action")) {
                gui.injectScriptEnabled |= !XmlAttributes.getString(xml, "js", "").isEmpty();

				// An action whose parent built nothing becomes a list that collects the nested
				// press/release Actions; otherwise it is an attribute map.
				if(elementStack.peek() == null)
					element = new ArrayList<Object>(1);
				else {
					element = XmlAttributes.parseAttributes(xml);
				}
			} else if(localName.equals("press") || localName.equals("release")) {
                // The Action is appended to the list on top of the stack; if the top is not a list
                // the cast throws, is swallowed and the tag is pushed as null.
                gui.injectScriptEnabled |= !XmlAttributes.getString(xml, "js", "").isEmpty();

				((ArrayList<Object>) elementStack.peek()).add(new Action(localName, xml));
			}  else if(localName.equals("properties")) {
				inGuiHeader = true;
				element = new ParamMap();
			} else if(inGuiHeader && localName.equals("debug")) {
                // layout defaults to off, load errors show only for 1, and connection errors show
                // unless set to something other than 1.
                gui.drawOutlines = XmlAttributes.getBoolean(xml, "layout", false);
                gui.showLoadErrors = (XmlAttributes.getInt(xml, "loaderrors", 0) == 1);
                gui.showConnectionErrors = (XmlAttributes.getInt(xml, "connectionerrors", 1) == 1);
			} else if(inGuiHeader && localName.equals("devices")) {
				// Nothing needed
			} else if(inGuiHeader && localName.equals("size")) {
				// A missing or unrecognised autoposition ends as SCALE.
				String autoPositionEdge = XmlAttributes.getString(xml, "autoposition", "scale");

				if (autoPositionEdge.equalsIgnoreCase("scale")) {
                    gui.scaleMode = PageFlipController.ScaleType.SCALE;
                }
				if (autoPositionEdge.equalsIgnoreCase("scalecrop")) {
                    gui.scaleMode = PageFlipController.ScaleType.SCALECROP;
                }
				else if (autoPositionEdge.equalsIgnoreCase("top-left")) {
				    gui.scaleMode = PageFlipController.ScaleType.TOP_LEFT;
				}
				else if (autoPositionEdge.equalsIgnoreCase("top-center")) {
				    gui.scaleMode = PageFlipController.ScaleType.TOP_CENTER;
				}
				else if (autoPositionEdge.equalsIgnoreCase("top-right")) {
                    gui.scaleMode = PageFlipController.ScaleType.TOP_RIGHT;
				}
				else if (autoPositionEdge.equalsIgnoreCase("center")) {
                    gui.scaleMode = PageFlipController.ScaleType.CENTER;
				}
				else if (autoPositionEdge.equalsIgnoreCase("bottom-left")) {
                    gui.scaleMode = PageFlipController.ScaleType.BOTTOM_LEFT;
				}
				else if (autoPositionEdge.equalsIgnoreCase("bottom-center")) {
                    gui.scaleMode = PageFlipController.ScaleType.BOTTOM_CENTER;
				}
				else if (autoPositionEdge.equalsIgnoreCase("bottom-right")) {
                    gui.scaleMode = PageFlipController.ScaleType.BOTTOM_RIGHT;
				} else {
				    // default to SCALE
				    gui.scaleMode = PageFlipController.ScaleType.SCALE;
				}
			} else if(inGuiHeader && (localName.equals("portrait") || localName.equals("landscape"))) {
				// A size is stored only when both values are non-zero; width=1024 with height
				// missing keeps the previous size.
				int width  = XmlAttributes.getInt(xml, "width", 0);
				int height = XmlAttributes.getInt(xml, "height", 0);
				
				if(width != 0 && height != 0) {
					Size size = new Size(width, height);
					
					if(localName.equals("portrait"))
                        gui.portraitSize = size;
					else
                        gui.landscapeSize = size;
				}
			} else if(localName.equals("token")) {
				// Name and value are both required, though an empty value counts; a parent that
				// built nothing sends the token to the system device, an Element parent gets it as
				// a property, and anything else sets nothing but still allows persist.
				Object container = elementStack.peek();
				String tokenName = XmlAttributes.getRawString(xml, "name", "");
				String tokenValue = XmlAttributes.getRawString(xml, "value", null);
				boolean persistToken = XmlAttributes.getBoolean(xml, "persist", false);

				if(!tokenName.isEmpty() && tokenValue != null) {
					if(container == null) {
                        gui.getSystemDevice().setProperty(tokenName, tokenValue);
					} else if(container instanceof Element) {
						((Element) container).setProperty(tokenName, tokenValue);
					}
					
					if(persistToken)
						gui.getPersistentTokens().add(tokenName);
				}
			} else {
				try {
					// Any other tag is looked up in elementClasses and built through its
					// (Attributes, GuiViewer, boolean) constructor; unknown tags and failing
					// constructors give null.
					if((elementClass = GuiViewer.elementClasses.get(localName)) != null)
						element = elementClass.getConstructor(Attributes.class, GuiViewer.class, Boolean.TYPE).newInstance(xml, gui, true);
				} catch(Exception ex) {
				}
			}
		} catch(Exception ex) {
			// Ignore
		} finally {
			elementStack.push(element);
			textStack.push(new StringBuilder(16));
		}
	}


	/**
	 * Pops the pair pushed by startElement, then files the object under the nearest non-null
	 * enclosing object; every error, including bad casts from unexpected nesting, is swallowed.
	 */
	@Override
	public void endElement(String uri, String localName, String name) throws SAXException {
		try {
			Object element = elementStack.pop();
			String text = textStack.pop().toString();
			Component component = (element instanceof Component) ? (Component) element : null;
			
			if(component != null) {
				// A Component receives its collected text and is also set as a property of itself
				// under its tag name.
				component.setText(text);
				component.setProperty(localName, element);
			}
			
			Object container = peekContainer();
			
			if(localName.equals("properties")) {
				inGuiHeader = false;
			} else if(localName.equals("project")) {
                gui.guiName = text;
			} else if(localName.equals("imagefolder")) {
				gui.guiSubDirectory = text.trim();
			} else if(localName.equals("device")) {
				if(defaultDeviceId.equals(text))
					gui.setActive(false);
				
				if(alternateDeviceId.equals(text))
					gui.setOffline(true);
			} else if(localName.equals("cmd")) {
				ParamMap command = (ParamMap) element;

                gui.injectScriptEnabled |= !command.getStringOrDefault("js", "").isEmpty();

				// Unnamed commands are not registered; named ones keep non-empty body text and the
				// enclosing system name.
				if(!command.getStringOrDefault("name", "").isEmpty()) {
					if(!text.isEmpty())
						command.put("text", text);
					
					command.put("deviceName", currentSystemName);
					
                    gui.commandConfigs.put(command.getString("name"), command);
				}
			} else if(localName.equals("controlsystem")) {
				ParamMap config = (ParamMap) element;
				
				// Fix up the attributes
				config.put("IP", config.getStringOrDefault("hostname", ""));
				config.remove("hostname");
				config.put("PORT", config.getStringOrDefault("commandPort", ""));
				config.remove("commandPort");
				
				currentSystemName = null;
			} else if(localName.equals("system")) {
				currentSystemName = null;
			} else if(localName.equals("fb")) {
				// Feedback items collect in a feedbackElements list on the enclosing group map,
				// which is created on first use.
				ParamMap group = (ParamMap) peekContainer();
				List<FeedbackItem> list = (List<FeedbackItem>) group.getList("feedbackElements");
				
				if(list == null)
					group.put("feedbackElements", list = new ArrayList<FeedbackItem>(1));
				
				list.add(new FeedbackItem(gui, (ParamMap) element));
			} else if(localName.equals("group") || localName.equals("onmatch")) {
				ParamMap group = (ParamMap) container;
				List<ParamMap> list = (List<ParamMap>) group.getList("groups");
				
				if(list == null)
					group.put("groups", list = new ArrayList<ParamMap>(1));
				
				ParamMap match = (ParamMap) element;
				// Tags the map with its own kind (group or onmatch = true) so it can be told apart
				// in the shared groups list.
				match.put(localName, true);
				list.add(match);
			} else if(localName.equals("command")) {
                final String commandName = text.trim();

				// A timer keeps only the trimmed name; otherwise the map goes into the parent's
				// commands list, which exists only for macro parents.
				if(container instanceof TimerElement)
					((TimerElement) container).addCommand(commandName);
				else {
                    ParamMap command = (ParamMap) element;
					command.put("commandName", commandName);
					((List<ParamMap>) ((ParamMap) container).getList("commands")).add(command);
				}
			} else if(localName.equals("macro")) {
				if(container instanceof TimerElement) {
					text = text.trim();
					
					if(!text.isEmpty())
						((TimerElement) container).addMacro(text);
				} else {
					ParamMap macro = (ParamMap) element;
					String macroName = macro.getString("name");
					
					// A macro without a name is a call inside another macro and is added to its
					// commands; a named macro is a definition.
					if(macroName == null) {
						macro.put("macroName", text);
						((List<Object>) ((ParamMap) peekContainer()).get("commands")).add(macro);
					} else
                        gui.macroDefinitions.put(macroName, macro);
				}
			} else if(localName.equals("sound")) {
				// Sounds with an empty body are dropped; kept ones record the body as their source
				// path and are keyed by their j attribute.
				text = text.trim();
				
				if(!text.isEmpty()) {
					ParamMap sound = (ParamMap) element;
					
					sound.put("#sourcePath", text);
                    gui.sounds.put(sound.getStringOrDefault("j", ""), sound);
				}
			} else if(inGuiHeader && !text.isEmpty() && container instanceof ParamMap) {
				((ParamMap) container).put(localName, text);
			} else if(container != null && container instanceof Component) {
				((Component) container).setProperty(localName, element);
			}
		} catch(Exception ex) {
			;
		}
	}

	
	public static boolean loadFromFile(GuiViewer gui, String path) {
        boolean loaded = new GuiLoader(gui, null, path).parse();
		
		System.gc();
		
		return loaded;
	}


	/**
	 * Retrieves the value of a field of the application's BuildConfig class.
	 *
	 * @param field The name of the requested BuildConfig field
	 * @return Object containing the value of the requested BuildConfig field or null if it was not found
	 */
    public static Object getBuildConfigField(String field) {
    	// A missing class or field prints a stack trace and returns null, which parse turns into
    	// its defaults.
    	try {
	    	Class<?> c = Class.forName("com.braririx.droidviewer.BuildConfig");
	    	return c.getField(field).get(null);

    	} catch (ClassNotFoundException e) {
    		e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		return null;
    }

    // Sizes each subpage reference to its subpage and copies the subpage's look
    private void linkSubpageBounds(List<Element> children) {
        for (Element child : children) {
            // The test needs an exact class match, so subclasses of SubpageRef are not linked.
            if (child.getClass() == SubpageRef.class) {
                SubpageRef module = (SubpageRef) child;
                Element subpage = gui.getModule(module.getPageName());
                // References naming no known module keep their frame and look.
                if (subpage != null) {
                    Rect frame = child.getFrame();
                    Rect size = subpage.getFrame();
                    // Keeps the reference's top-left corner and takes the subpage's width and
                    // height; a reference at (10,20) with a 300x200 subpage becomes
                    // (10,20)-(310,220).
                    frame.set(frame.left, frame.top, frame.left + size.width(), frame.top + size.height());
                    child.setFrame(frame);
                    child.setAlpha(subpage.getAlpha());
                    child.setScale(subpage.getScale());
                    child.setTheme(subpage.getTheme());
                }
            }
        }
    }

    /**
     * Scans from the top down and returns the first entry that is neither null nor a String, or
     * null if none; endElement calls it after popping, so it finds the parent.
     */
    private Object peekContainer() {
        for (int i = elementStack.size(); --i >= 0;) {
            Object element = elementStack.elementAt(i);

            if (element == null || element instanceof String)
                continue;

            return element;
        }

        return null;
    }


    /**
     * Holds only the name of the most recently declared unparsed entity.
     */
    String unparsedEntityName;

    @Override
    public void unparsedEntityDecl(String name, String publicId, String systemId, String notationName) throws SAXException {
        // Records the name, then lets the base handler process the declaration.
        unparsedEntityName = name;
        super.unparsedEntityDecl(name, publicId, systemId, notationName);
    }
}
