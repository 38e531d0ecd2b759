package unnamed;

import org.xmlpull.v1.XmlPullParserException;

/**
 * A jcl document that can not be parsed.
 */
public final class LoadException extends XmlPullParserException {
    public LoadException(String message) {
        super(message);
    }
}
