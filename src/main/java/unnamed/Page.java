package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import joca.Joca;

/**
 * A fetched jcl document, holding its forms and handlers.
 */
public final class Page implements CommandListener, Runnable {
	/** The URL of this document. */
	public final String url;
	/**
	 * Maps the <code>id</code> attribute of a top-level element to its index
	 * in {@link #pages pages}.
	 */
	public Hashtable pageIds = new Hashtable();

	/**
	 * Table holding all event listeners registered by {@link PageNavigator#loadImage
	 * loadImage}.
	 */
	public Hashtable listeners;
	/**
	 * List of {@link MenuScreen}, {@link Handler} and error screen objects
	 * instantiated by {@link #parseDocument parseDocument}.
	 */
	private final Vector pages = new Vector();
	/**
	 * The fields of all forms, and the index of the current page.
	 */
	private final FormFields fields = new FormFields();
	/**
	 * Screen to return to once the validation error popup is dismissed.
	 */
	private Object pendingResult;
	/** The path to the file associated with this document, without the file-name. */
	private String baseDir;
	/** The URL to follow after a <code>timeout</code> attribute expired. */
	private String followUpUrl;

	/**
	 * Constructs a Page from a URL to a fetched document.
	 * 
	 * @param href
	 *            the document's URL
	 * @param data
	 *            the fetched data
	 */
	public Page(String href, byte[] data) throws IOException, XmlPullParserException {
		// baseDir is set before parseDocument because parsing resolves image URLs against it, e.g.
		// "a/b/c.jcl" gives "a/b", a URL without '/' gives "", and null gives "/".
		this.url = href;
		if (href == null) {
			baseDir = "/";
		} else {
			int tmp = href.lastIndexOf('/');
			baseDir = tmp == -1 ? "" : href.substring(0, tmp);
		}
		parseDocument(data);
	}

	/**
	 * Core of the navigation: depending on the command and the currently
	 * selected field, invoke the appropriate action.
	 * <p>
	 * The clear command follows the <code>cref</code> of the given item;
	 * action commands validate the fields and follow the focused item's
	 * <code>href</code> or go to the next page; other commands follow the
	 * <code>href</code> bound to the command.
	 * </p>
	 * 
	 * @param command
	 *            the {@link Command} to be handled
	 * @param item
	 *            the item the command applies to, or <code>null</code>
	 */
	public final void onCommand(final Command command, final Object item) {
		// A clear command is matched by the item's field; other commands are matched by the field
		// holding the Command itself, as rsk and lsk store it.
		if (command == CommandListener.clearCommand) {
			handleCref(fields.findByValue(item));
		} else {
			final FieldValue field = fields.findByValue(command);
			if (GameCanvas.isActionCommand(command)) {
				handleNavigate(command, field);
			} else {
				handleAction(command, field);
			}
		}
	}

	private void handleCref(final FieldValue item) {
		if (item != null && item.cref != null) {
			openUrl(item.cref);
		}
	}

	private void handleAction(final Command command, final FieldValue item) {
		// While a validation popup is shown, the next non-action command restores the saved
		// screen; clearing pendingResult lets later commands act normally.
		if (pendingResult == null) {
			if (item != null && item.href != null) {
				openUrl(item.href);
				return;
			}

			Joca.handleCommand(command);
		} else {
			Joca.getDisplay().setScreen(pendingResult);
			pendingResult = null;
		}
	}

	/**
	 * Validates the fields, then follows the <code>href</code> of
	 * <code>item</code> (or of the focused item), the selected tab, or moves
	 * on to the next page.
	 * 
	 * @param command
	 *            the command being handled
	 * @param item
	 *            the item that may be a link or not
	 */
	private void handleNavigate(final Command command, FieldValue item) {
		// With no linked field bound to the command on a form page, the focused item decides the
		// target instead.
		if ((item == null || item.href == null) && pages.elementAt(fields.group) instanceof MenuScreen) {
			final MenuScreen form = (MenuScreen) pages.elementAt(fields.group);
			final FormItem focused = form.getFocusedItem();
			if (focused instanceof InputItem) {
				((InputItem) focused).cursorPos = 0;
			}
			item = fields.findByValue(focused);
		}

		// Validation runs before any link is followed; on failure the current screen is kept for
		// handleAction and the popup reports back to this page.
		final String message = fields.validate();
		if (message != null) {
			pendingResult = Joca.getDisplay().getCurrentScreen();
			final Object popup = ErrorScreens.createScreen("Invalid data", null, null, message, this, Joca.closeCommand, null);
			Joca.getDisplay().setScreen(popup);
			return;
		}

		String nextPage;
		if (item != null) {
			if (item.href != null) {
				openUrl(item.href);
				return;
			}

			if (item.value instanceof CoverFlow) {
				final CoverFlow flow = (CoverFlow) item.value;
				// Only OK commits the tab's current selection; other action commands follow the
				// tab committed earlier.
				if (command.getCommandType() == Command.OK) {
					flow.commit();
				}
				openUrl((String) flow.items.elementAt(flow.committedIdx));
				return;
			}

			if (item.name != null) {
				fields.put("submitId", item.name);
				fields.validate();
			}
		}

		// Goes to the next page while one exists, otherwise to "/"; e.g. with 3 pages, group 1
		// gives "#2" and group 2 gives "/".
		nextPage = fields.group < pages.size() - 1 ? "#" + Integer.toString(fields.group + 1) : "/";
		openUrl(nextPage);
	}

	private void openUrl(final String href) {
		// This page is registered under its URL only for the call, and only if no entry exists, so
		// an existing entry is neither replaced nor removed.
		boolean fixed = false;
		if (PageNavigator.pages.get(url) == null) {
			PageNavigator.pages.put(url, this);
			fixed = true;
		}
		PageNavigator.go(resolveUrl(href), false);
		if (fixed) {
			PageNavigator.pages.remove(url);
		}
	}

	/**
	 * Turns a possibly partial URL into a full one.
	 * <p>
	 * A fragment ("#...") is appended to {@link #url}; a path starting with
	 * "/" and a URL with a short scheme prefix (such as "http:") are returned
	 * unchanged; anything else is resolved against {@link #baseDir}.
	 * </p>
	 * 
	 * @param href
	 *            the URL or partial URL to be expanded
	 * @return an expanded URL
	 */
	private String resolveUrl(final String href) {
		// href must be non-empty, since charAt(0) throws otherwise.
		if (href.charAt(0) == '#') {
			return url + href;
		}
		if (href.charAt(0) == '/') {
			return href;
		}
		final int colon = href.indexOf(':');
		// A colon at index 1 to 5 counts as a scheme, e.g. "http:" (4) or "https:" (5); a colon at
		// 0 or past 5 is resolved against baseDir.
		if (colon > 0 && colon < 6) {
			return href;
		}
		// e.g. baseDir "a/b" and "c.png" give "a/b/c.png"; an empty baseDir gives "/c.png".
		return new StringBuffer().append(baseDir).append("/").append(href).toString();
	}

	/**
	 * Waits until the time set in {@link #parseDocument parseDocument} has
	 * elapsed and the display is no longer busy, then navigates to
	 * {@link #followUpUrl followUpUrl}; ends when a later page or a post has
	 * set the deadline anew.
	 */
	public final void run() {
		// The deadline is static, so a newer timeout or post replaces it and ends this loop; only
		// the latest timer navigates.
		final long own = Page.deadline;
		while (Page.deadline == own) {
			long sleepTime;
			if ((sleepTime = Page.deadline - System.currentTimeMillis()) <= 0L) {
				sleepTime = 0L;
				// After expiry it keeps polling every 100 ms until the display stops loading.
				if (!Joca.getDisplay().loading) {
					if (!Utils.isEmpty(followUpUrl))
						PageNavigator.go(resolveUrl(followUpUrl), false);
					return;
				}
			}
			// Sleeping the remainder modulo one second rechecks at least once a second, e.g. 2500
			// ms left sleeps 600 ms.
			Utils.sleep(sleepTime % 1000L + 100L);
		}
	}

	/**
	 * Shows the page with the given id or index.
	 * 
	 * @param id
	 *            the id or index of the page; empty selects the first page
	 * @param restoreCached
	 *            <code>true</code> when returning to the page, in which case
	 *            no history entry is added
	 * @return <code>true</code> if a screen was shown or a follow-up is
	 *         pending, <code>false</code> if a handler took over
	 */
	public final boolean selectPage(String id, boolean restoreCached) {
		final String prev = PageNavigator.historyAt(1);
		// History gets a new entry only when not restoring, with a non-empty id that the previous
		// entry does not already end with.
		if (!restoreCached && !Utils.isEmpty(id) && !prev.endsWith(id)) {
			PageNavigator.history.addElement(url + "#" + id);
		}
		// id must not be null; an empty id selects the first page.
		if (id.length() == 0) {
			fields.group = 0;
		} else {
			final Integer index = (Integer) pageIds.get(id);
			try {
				// A known id maps through pageIds, anything else is read as an index; a
				// non-numeric unknown id falls back to 0 after logging.
				fields.group = index == null ? Integer.parseInt(id) : index.intValue();
			} catch (final NumberFormatException e) {
				ErrorLog.logError("Using default page index 0 because of: " + e, e);
				fields.group = 0;
			}
		}

		final Command command = restoreCached ? CommandListener.backCommand : CommandListener.showCommand;
		Object handler = null;

		// An index outside pages leaves handler null, which returns true when a follow-up is
		// pending and throws otherwise.
		try {
			handler = pages.elementAt(fields.group);
		} catch (final RuntimeException error) {
		}
		if (handler instanceof Handler) {
			((Handler) handler).onCommand(command, null);
			return false;
		} else if (handler instanceof MenuScreen) {
			Joca.getDisplay().setScreen(handler);
			return true;
		} else {
			if (!Utils.isEmpty(followUpUrl)) {
				return true;
			}

			throw new RuntimeException("Do not know how to handle: " + handler);
		}
	}

	/***************************************************************************
	 * Initialization ("Parser"): Methods for parsing the input file and
	 * constructing the classes instances with the data specified.
	 **************************************************************************/

	/**
	 * Timer value for the timer/timeout/followup feature.
	 */
	public static long deadline;

	public boolean asyncImages;

	private MenuScreen parseForm(final XmlPullParser reader, MenuScreen form) throws IOException, NumberFormatException, XmlPullParserException {
		final String valign = reader.getAttributeValue(null, "valign");
		if ("top".equals(valign)) {
			form.centerContent = false;
		}
		form.visible = !"false".equals(reader.getAttributeValue(null, "showPopup"));
		asyncImages = "true".equals(reader.getAttributeValue(null, "asyncImageLoading"));

		final Hashtable stringResource = new Hashtable();
		// Attributes whose names start with 's' are handed to Binder.bind; attribute names must be
		// non-empty.
		for (int i = 0; i < reader.getAttributeCount(); i++) {
			final String name;
			if ((name = reader.getAttributeName(i)).charAt(0) == 's') {
				stringResource.put(reader.getAttributeName(i), reader.getAttributeValue(i));
			}
		}
		Binder.bind(stringResource, form);

		// A form that is itself a Handler keeps its own commands; other forms report to this page.
		if (!(form instanceof Handler)) {
			form.setCommandListener(this);
		}

		boolean focus = false;
		// Each child element is read in document order and must end on its own END_TAG, checked
		// after the branches.
		while (reader.nextTag() != XmlPullParser.END_TAG) {
			String tag = reader.getName();
			final boolean selected = "true".equals(reader.getAttributeValue(null, "focused"));
			final String id = reader.getAttributeValue(null, "id");

			/** Label source, either `label` or `clabel` */
			Object label;
			String clabel = reader.getAttributeValue(null, "clabel");
			// clabel takes precedence over label and becomes an Expression over the page's fields.
			label = clabel == null ? reader.getAttributeValue(null, "label") : new Expression(clabel, fields);
			String layout = reader.getAttributeValue(null, "layout");
			final String style = reader.getAttributeValue(null, "style");
			final String focusStyle = reader.getAttributeValue(null, "focus");

			/** Source of attached icon/background image */
			String source;
			source = reader.getAttributeValue(null, "img".equals(tag) ? "src" : "img");
			final String colSpanStr = reader.getAttributeValue(null, "w");
			// cache is read only when the element has an image source.
			final String cache = source == null ? null : reader.getAttributeValue(null, "cache");

			final FieldValue item = new FieldValue(id, null, null);
			String flags;
			// flags is a decimal integer; bit 2 keeps the item out of the form, bit 3 prefills
			// select, input and textarea from Preferences under item.name.
			if ((flags = reader.getAttributeValue(null, "flags")) != null && (flags = flags.trim()).length() > 0) {
				item.flags = Integer.parseInt(flags.trim());
			}
			// Every child gets a field, even an unknown or hidden one.
			fields.add(item);

			if (tag.equals("a") || tag.equals("p") || tag.equals("button") || tag.equals("li") || tag.equals("img") || tag.equals("hr")) {
				item.href = reader.getAttributeValue(null, "href");
				if ("true".equals(reader.getAttributeValue(null, "back")))
					item.href = "/client/_back";
				item.cref = reader.getAttributeValue(null, "cref");
				final String align = reader.getAttributeValue(null, "align");
				final int type = tag.equals("button") ? 3 : tag.equals("li") ? 4 : tag.equals("hr") ? 9 : 0;
				if (tag.equals("li") && label == null)
					label = "*";
				if (tag.equals("a") && label == null)
					label = ">";
				// nextText consumes the element up to its end tag, so these elements may hold text
				// only.
				final FormItem text = new TextCell(label, reader.nextText(), type);
				if (tag.equals("img"))
					text.styleFlags = 1;
				else if (tag.equals("hr"))
					text.ratio = 90;
				// For hr, w overrides the default ratio of 90.
				if (tag.equals("hr") && colSpanStr != null && colSpanStr.length() > 0)
					text.ratio = Integer.parseInt(colSpanStr);

				item.value = text;

				if (item.href != null || tag.equals("a") || tag.equals("button")) {
					text.command = Config.linkCommand;
				}
				// A non-empty align replaces the styleFlags set for img.
				if (align != null && !"".equals(align)) {
					text.styleFlags = Integer.parseInt(align);
				}
			} else if (tag.equals("tab")) {
				final CoverFlow tab = new CoverFlow("true".equals(reader.getAttributeValue(null, "fixed")));
				item.value = tab;
				if (label != null) {
					tab.setValue(label);
				}
				String sel;
				if ((sel = reader.getAttributeValue(null, "selected")) != null && sel.length() > 0) {
					final int index = Integer.parseInt(sel);
					// selected sets the committed, anchor and selected index alike.
					tab.committedIdx = index;
					tab.anchorIdx = index;
					tab.selectedIdx = index;
				}
				// This local pages shadows the field; it holds the option hrefs, indexed like
				// committedIdx.
				final Vector pages = new Vector();
				final Vector labels = new Vector();
				// Each option must be an element without child elements or text.
				while (reader.nextTag() != XmlPullParser.END_TAG) {
					reader.require(XmlPullParser.START_TAG, null, "option");
					pages.addElement(reader.getAttributeValue(null, "href"));
					labels.addElement(reader.getAttributeValue(null, "label"));
					reader.nextTag();
					reader.require(XmlPullParser.END_TAG, null, "option");
				}
				tab.items = pages;
				tab.labels = labels;
			} else if (tag.equals("calc")) {
				item.value = new TextCell(label, new Expression(reader.nextText(), fields), 4);
			} else if (tag.equals("gauge")) {
				final int value = Integer.parseInt(reader.getAttributeValue(null, "value"));
				final int max = Integer.parseInt(reader.getAttributeValue(null, "max"));
				item.value = new Gauge(label, value, max);
				skipElement(reader);
			} else if (tag.equals("rsk") || tag.equals("lsk")) {
				if (label == null) {
					// rsk defaults to the continue label and a non-cancel command, lsk to back and
					// cancel; cancel="true" makes a BACK command, anything else OK.
					label = LocalizedStrings.translate("rsk".equals(tag) ? "continue.cmd" : "back.cmd");
				}

				String cmd = reader.getAttributeValue(null, "cancel");
				if (cmd == null) {
					cmd = "rsk".equals(tag) ? "false" : "true";
				}
				final Command command = new Command(label.toString(), "true".equals(cmd) ? Command.BACK : Command.OK, 0);

				// The Command is not a FormItem, so it is added as a command, not as a form item.
				item.value = command;
				item.href = reader.getAttributeValue(null, "href");

				form.addCommand(command);
				skipElement(reader);
			} else if (tag.equals("select")) {
				final Vector labels = new Vector();
				final Vector values = new Vector();
				final String selType = reader.getAttributeValue(null, "type");
				final StringBuffer checked = new StringBuffer();
				// The saved value is wrapped in commas so options match whole entries, e.g. saved
				// "a,c" becomes ",a,c," and value "c" matches ",c,".
				final String prev = ((item.flags & (1 << 3)) != 0) ? new StringBuffer().append(",").append(Preferences.getString(item.name, null)).append(",").toString() : null;

				while (reader.nextTag() != XmlPullParser.END_TAG) {
					reader.require(XmlPullParser.START_TAG, null, "option");

					String value = reader.getAttributeValue(null, "value");
					boolean isSel = "true".equals(reader.getAttributeValue(null, "selected"));
					final String text = reader.nextText();
					labels.addElement(text);
					// An option without a value uses its text as the value.
					if (value == null) {
						value = text;
					}
					if (prev != null && prev.indexOf(new StringBuffer().append(",").append(value).append(",").toString()) != -1) {
						isSel = true;
					}
					checked.append(isSel ? 't' : 'f');
					values.addElement(value);
				}

				final String[] labelTexts = new String[labels.size()];
				final String[] valueTexts = new String[values.size()];
				for (int i = 0; i < labelTexts.length; i++) {
					labelTexts[i] = (String) labels.elementAt(i);
					valueTexts[i] = (String) values.elementAt(i);
				}
				// Without a type, one option gives 2, two options give 1, and more or none give 4.
				final ChoiceList list = new ChoiceList(label, Integer.parseInt(selType == null || selType.equals("") ? values.size() == 1 ? "2" : values.size() == 2 ? "1" : "4" : selType), labelTexts);
				for (int i = checked.length() - 1; i >= 0; i--) {
					if (checked.charAt(i) == 't') {
						list.setChecked(i, true);
					}
				}

				item.value = list;
				item.options = valueTexts;
			} else if (tag.equals("input")) {
				final String inputType = reader.getAttributeValue(null, "type");
				final String lenStr = reader.getAttributeValue(null, "len");

				String content = reader.getAttributeValue(null, "value");
				// A non-empty value attribute wins over the saved preference; len defaults to 30
				// and type to 0.
				if ((content == null || "".equals(content)) && (item.flags & (1 << 3)) != 0) {
					content = Preferences.getString(item.name, null);
				}

				item.value = new InputItem(label, content, (lenStr == null || "".equals(lenStr)) ? 30 : Integer.parseInt(lenStr), inputType == null ? 0 : Integer.parseInt(inputType));
				final String mode = reader.getAttributeValue(null, "mode");
				if (mode != null && !"".equals(mode)) {
					((InputItem) item.value).mode = Integer.parseInt(mode);
				}
				item.askSaveId = reader.getAttributeValue(null, "askSaveId");
				skipElement(reader);
			} else if (tag.equals("textarea")) {
				final String inputType = reader.getAttributeValue(null, "type");
				final String lenStr = reader.getAttributeValue(null, "len");
				final String mode = reader.getAttributeValue(null, "mode");
				String content = reader.nextText();
				reader.require(XmlPullParser.END_TAG, null, "textarea");
				if ((content == null || "".equals(content)) && (item.flags & (1 << 3)) != 0) {
					content = Preferences.getString(item.name, null);
				}
				// len defaults to 2000 here; 0x4000 is always set in the type.
				item.value = new InputItem(label, content, (lenStr == null || "".equals(lenStr)) ? 2000 : Integer.parseInt(lenStr), (0x4000 | (inputType == null ? 0 : Integer.parseInt(inputType))));
				if (mode != null && !"".equals(mode)) {
					((InputItem) item.value).mode = Integer.parseInt(mode);
				}
			} else {
				skipElement(reader);
			}

			if (item.value instanceof FormItem && (item.flags & (1 << 2)) == 0) {
				final FormItem preview = (FormItem) item.value;

				if (source != null) {
					int tiles = 1;
					int left = 0;
					int right = 0;
					int top = 0;
					// "name#left[,right[,top]]/tiles" describes a tiled image
					final int hashIndex;
					// e.g. "bar.png#2,3/4" gives source "bar.png", left 2, right 3, top 3 and 4
					// tiles; right defaults to left and top to right; a '/' must follow the '#'.
					if ((hashIndex = source.indexOf('#')) != -1) {
						final int slashIndex = source.indexOf('/', hashIndex + 1);
						final String[] alignTokens = Utils.split(source.substring(hashIndex + 1, slashIndex), ',');
						tiles = Integer.parseInt(source.substring(slashIndex + 1));
						left = Integer.parseInt(alignTokens[0]);
						right = alignTokens.length > 1 ? Integer.parseInt(alignTokens[1]) : left;
						top = alignTokens.length > 2 ? Integer.parseInt(alignTokens[2]) : right;
						source = source.substring(0, hashIndex);
					}

					final String resolved = resolveUrl(source);
					// This URL takes the display's image instead of loading one.
					if (resolved.startsWith("/client/selectedOffer.png")) {
						preview.setImage(Joca.getDisplay().selectedOfferImage);
					} else {
						PageNavigator.loadImage(this, resolved, colSpanStr, preview, cache);
					}
					preview.setImageAndGrid(preview.getActiveImage(), 1, tiles, left, right, top);
					preview.iconMode = false;
				}

				if (layout != null && layout.length() > 0) {
					preview.setType(Integer.parseInt(layout));
				}

				form.addItem(preview);

				// Only the first focused="true" item gets focus; it is the item just added.
				if (selected && !focus) {
					focus = true;
					form.focusItem(form.getItemCount() - 1);
				}
				// style fills slot 0 and focus fills slot 1; each is resolved once for the style
				// entry and once for the state style.
				if (style != null) {
					preview.setStyle(0, Binder.resolve(style, preview.getStyleEntry(0), 0));
					preview.setStateStyle(0, Binder.resolve(style, preview.getStyle(0), 2));
				}
				if (focusStyle != null) {
					preview.setStyle(1, Binder.resolve(focusStyle, preview.getStyleEntry(1), 0));
					preview.setStateStyle(1, Binder.resolve(focusStyle, preview.getStyle(1), 2));
				}
			}
			reader.require(XmlPullParser.END_TAG, null, tag);
		}
		return form;
	}

	private void parseDocument(final byte[] data) throws XmlPullParserException, IOException {
		final XmlPullParser reader = new KXmlParser();
		// With namespaces off, tag and attribute names are matched as written.
		reader.setFeature("http://xmlpull.org/v1/doc/features.html#process-namespaces", false);
		reader.setInput(new ByteArrayInputStream(data), null);
		reader.nextTag();
		reader.require(XmlPullParser.START_TAG, null, "jcl");

		String tag = reader.getAttributeValue(null, "base");
		if (tag != null) {
			// A base attribute overrides the directory from the URL; a trailing '/' is dropped so
			// resolveUrl does not double it.
			baseDir = tag.endsWith("/") ? tag.substring(0, tag.length() - 1) : tag;
		}
		if ((tag = reader.getAttributeValue(null, "timeout")) != null) {
			// timeout is in seconds, e.g. "5" sets the deadline 5000 ms ahead; the timer thread
			// starts before the pages are parsed.
			deadline = System.currentTimeMillis() + 1000L * Long.parseLong(tag);
			followUpUrl = reader.getAttributeValue(null, "followup");
			(new Thread(this)).start();
		}

		// Reads top-level elements until the END_TAG of jcl.
		while (reader.nextTag() == XmlPullParser.START_TAG) {
			tag = reader.getName();

			final String id = reader.getAttributeValue(null, "id");

			// While an element is parsed, group equals the index it will take in pages.
			fields.group = pages.size();
			Object handler = null;

			final String title = reader.getAttributeValue(null, "title");
			final String bgUrl = reader.getAttributeValue(null, "bg");
			final String scrollBarUrl = reader.getAttributeValue(null, "icon");
			final String scrollItemUrl = reader.getAttributeValue(null, "symbol");
			final String colSpanStr = reader.getAttributeValue(null, "w");
			final String cache = reader.getAttributeValue(null, "cache");
			final String ticker = reader.getAttributeValue(null, "waitscreen");

			if ("form".equals(tag)) {
				handler = parseForm(reader, new MenuScreen(null));
			} else if ("prop".equals(tag)) {
				final String key = reader.getAttributeValue(null, "n");
				final String value = reader.getAttributeValue(null, "v");
				final String type = reader.getAttributeValue(null, "t");
				boolean unsafe = true;
				// Only t="true" (any case) passes unsafe as false.
				if (type != null && type.toLowerCase().compareTo("true") == 0) {
					unsafe = false;
				}
				Joca.setProperty(key, value, unsafe);
				skipElement(reader);
			} else if ("v".equals(tag)) {
				skipElement(reader);
			} else {
				try {
					handler = createHandler(tag, this, reader, fields);
				} catch (final Exception error) {
					String lastErrorText;
					if ((lastErrorText = reader.getAttributeValue(null, "instantiationErrorText")) == null) {
						lastErrorText = error.toString();
					}

					// The error screen takes this element's index, keeping page indexes aligned;
					// its id is not recorded in pageIds.
					pages.addElement(ErrorScreens.createScreen("Error", null, null, lastErrorText, this, Joca.closeCommand, null));
				}

				// skipElement requires a START_TAG, so it only runs when the handler did not reach
				// its END_TAG.
				if (reader.getEventType() != XmlPullParser.END_TAG) {
					skipElement(reader);
				}
			}
			if (handler != null) {
				pages.addElement(handler);
				if (handler instanceof MenuScreen) {
					final MenuScreen form = (MenuScreen) handler;
					if (title != null) {
						form.setTitle(title);
					}
					if (bgUrl != null) {
						PageNavigator.loadImage(this, resolveUrl(bgUrl), "100", new MenuScreen[]{form}, cache);
					}
					if (scrollItemUrl != null) {
						PageNavigator.loadImage(this, resolveUrl(scrollItemUrl), "100", form.getScrollBar(), cache);
					}
					if (scrollBarUrl != null) {
						// The icon image is loaded for the form with width w, else "8" with a
						// title and "100" without; the symbol image goes to the scroll bar.
						PageNavigator.loadImage(this, resolveUrl(scrollBarUrl), colSpanStr != null ? colSpanStr : title == null ? "100" : "8", form, cache);
					}
					if (ticker != null) {
						form.setTicker(new WaitAnimation(ticker));
					}
				}
				if (id != null) {
					// The id maps to the index just added.
					pageIds.put(id, new Integer(pages.size() - 1));
				}
			}
			reader.require(XmlPullParser.END_TAG, null, tag);
		}
		// Parsing leaves group on the last element, so the first page is selected again.
		fields.group = 0; // select root group
		Preferences.save();
	}

	/** Skip the current element's and all its children that follow */
	public static void skipElement(final XmlPullParser reader) throws IOException, XmlPullParserException {
		// Counts nesting depth and stops on the matching END_TAG; nextTag throws on non-whitespace
		// text, so skipped elements must not contain text.
		reader.require(XmlPullParser.START_TAG, null, null);
		int level = 1;
		do {
			switch (reader.nextTag()) {
				case XmlPullParser.START_TAG :
					level++;
					break;
				case XmlPullParser.END_TAG :
					level--;
					break;
			}
		} while (level > 0);
	}

	/**
	 * Create a {@link Handler} from a jcl tag and read the corresponding
	 * element.
	 * <p>
	 * The returned handler is already initialized with the given parameters.
	 * 
	 * @param name
	 *            the tag name; with its first letter in upper case it names a
	 *            class in the <code>handler</code> package
	 * @param parent
	 *            the containing page
	 * @param parser
	 *            the reader positioned at the element
	 * @param fields
	 *            the page's form fields
	 * @return the created and initialized handler
	 * @throws RuntimeException
	 *             if the creation fails.
	 */
	private static Handler createHandler(final String name, final Page parent, final XmlPullParser parser, final FormFields fields)
	{
		try {
			// e.g. tag "chart" loads class "handler.Chart", which needs a public no-argument
			// constructor.
			final String fullName = new StringBuffer().append("handler.").append(Character.toUpperCase(name.charAt(0))).append(name.substring(1)).toString();
			final Class handlerClass = Class.forName(fullName);
			final Handler handler = (Handler) handlerClass.newInstance();
			handler.init(parent, parser, fields);
			return handler;
		} catch (final Exception error)
		{
			error.printStackTrace();
			// Any failure, including a failing init, becomes a RuntimeException carrying only the
			// message.
			throw new RuntimeException(error.toString());
		}
	}

	/**
	 * Hands <code>image</code> to every listener recorded under
	 * <code>href</code>, creating the listener list if there is none yet.
	 * 
	 * @param href
	 *            the listener identifier
	 * @param image
	 *            the {@link Sprite} that is handed on
	 */
	public final void deliverImage(final String href, final Sprite image) {
		// A URL seen for the first time gets an empty list, so nothing is delivered to it.
		if (listeners == null) {
			listeners = new Hashtable();
		}
		Vector waiting;
		if ((waiting = (Vector) listeners.get(href)) == null) {
			listeners.put(href, waiting = new Vector());
		}
		for (int i = 0; i < waiting.size(); i++) {
			Utils.deliverImage(image, waiting.elementAt(i));
		}
	}
}
