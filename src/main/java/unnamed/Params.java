package unnamed;

import java.io.IOException;
import java.io.InputStream;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The jcl reader: kXML's pull parser, skipping blank text between tags and
 * keeping the current tag's name, its attribute count and the last event in
 * fields.
 */
public final class Params extends KXmlParser {
    /** Name of the current tag */
    public String name;
    public String tagName;
    public int attributeCount;
    public int attrCount;
    /** The event the parser stands at: 2 start tag, 3 end tag */
    public int lastEvent;

    public final void setFeature(String feature, boolean value) throws LoadException {
        try {
            super.setFeature(feature, value);
        } catch (XmlPullParserException e) {
            throw new LoadException(e.getMessage());
        }
    }

    public final void setInput(InputStream is, String encoding) throws LoadException {
        try {
            super.setInput(is, encoding);
        } catch (XmlPullParserException e) {
            throw new LoadException(e.getMessage());
        }
    }

    public final int next() throws IOException, LoadException {
        try {
            int event;
            do {
                event = super.next();
            } while (event == TEXT && isWhitespace());
            lastEvent = event;
            name = tagName = getName();
            attributeCount = attrCount = Math.max(0, getAttributeCount());
            return event;
        } catch (LoadException e) {
            throw e;
        } catch (XmlPullParserException e) {
            throw new LoadException(e.getMessage());
        }
    }

    public final int nextTag() throws IOException, LoadException {
        try {
            return super.nextTag();
        } catch (LoadException e) {
            throw e;
        } catch (XmlPullParserException e) {
            throw new LoadException(e.getMessage());
        }
    }

    public final void require(int type, String namespace, String name) throws IOException, LoadException {
        try {
            super.require(type, namespace, name);
        } catch (XmlPullParserException e) {
            throw new LoadException(e.getMessage());
        }
    }

    public final void expect(int type, String namespace, String name) throws IOException, LoadException {
        require(type, namespace, name);
    }

    /** The value of the current tag's attribute, or null */
    public final String getAttribute(String namespace, String name) {
        return getAttributeValue(namespace, name);
    }

    /**
     * At a start tag, reads the element's text and stops at its end tag;
     * elsewhere the text of the current event.
     */
    public final String getText() {
        if (lastEvent != START_TAG) {
            return super.getText();
        }
        try {
            return nextText();
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
    }
}
