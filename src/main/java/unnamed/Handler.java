package unnamed;

import org.xmlpull.v1.XmlPullParser;

/**
 * Handler for a jcl element that is not built in; {@link Page} instantiates
 * it by class name.
 */
public interface Handler extends CommandListener {

	/**
	 * Called when the containing {@link Page} creates a Handler in order to
	 * parse the element it stands for.
	 * 
	 * @param page
	 *            the containing page
	 * @param reader
	 *            the reader to be used for parsing the document
	 * @param fields
	 *            the page's form fields
	 */
	public void init(CommandListener page, XmlPullParser reader, FormFields fields);
}
