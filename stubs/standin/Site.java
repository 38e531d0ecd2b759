/*
 * Part of the stand-in for the platform's server (see Server.java).
 *
 * The site: jcl pages and images as plain files under one folder (URL
 * /a/b/c is the file <site>/a/b/c.jcl, image URL /a/b.png the file
 * <site>/a/b.png), generated pages (post results, errors), and the image
 * references of a page found the way unnamed/Page and unnamed/PageNavigator
 * find them.
 */
package standin;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class Site {
    public static final String START_PAGE = "/navigation/init/qeep";
    private static final Charset UTF8 = Charset.forName("UTF-8");

    /** Form children that become a FormItem in Page.parseForm, so may carry an image. */
    private static final Set<String> ITEM_TAGS = new HashSet<String>(Arrays.asList(
            "a", "p", "button", "li", "img", "hr", "tab", "calc", "gauge", "select", "input", "textarea"));

    /** Top-level elements that become a MenuScreen (title, bg, symbol and icon images). */
    private static final Set<String> SCREEN_TAGS = new HashSet<String>(Arrays.asList("form", "media"));

    /** One image the client will wait for: its URL, width hint and cache tag (or null). */
    public static final class ImageRef {
        public final String url;
        public final String w;
        public final String tag;

        ImageRef(String url, String w, String tag) {
            this.url = url;
            this.w = w;
            this.tag = tag;
        }

        /** The key the client files the image under: url?w=<w> (or &w=). */
        public String key() {
            return url + (url.indexOf('?') == -1 ? "?" : "&") + "w=" + w;
        }
    }

    private final File root;

    public Site(File root) {
        this.root = root;
    }

    /** The page URL without its '#fragment'. */
    public static String stripFragment(String url) {
        int hash = url.indexOf('#');
        return hash == -1 ? url : url.substring(0, hash);
    }

    /** The file of a URL path, or null when the path leaves the site or is not a plain path. */
    private File fileOf(String url, String suffix) {
        String path = url;
        int q = path.indexOf('?');
        if (q != -1) {
            path = path.substring(0, q);
        }
        if (!path.startsWith("/") || path.contains("..") || path.contains("\\")) {
            return null;
        }
        File file = new File(root, path.substring(1) + suffix);
        return file.isFile() ? file : null;
    }

    /** The jcl bytes of a page of the site, or null when there is none. */
    public byte[] readPage(String url) throws IOException {
        File file = fileOf(url, ".jcl");
        return file == null ? null : Files.readAllBytes(file.toPath());
    }

    /** The bytes of an image file of the site, or null when there is none. */
    public byte[] readImage(String url) throws IOException {
        File file = fileOf(url, "");
        return file == null ? null : Files.readAllBytes(file.toPath());
    }

    /**
     * The images of a page, each distinct key once, in the order the client
     * asks for them: a form's items first, then its bg, symbol and icon.
     * References into the client's jar (/client/...) are left out.
     */
    public static List<ImageRef> findImages(String pageUrl, byte[] jcl) throws Exception {
        Element root = parse(jcl).getDocumentElement();
        if (!"jcl".equals(root.getTagName())) {
            throw new IOException("the root element is <" + root.getTagName() + ">, not <jcl>");
        }
        String baseDir;
        int slash = pageUrl.lastIndexOf('/');
        baseDir = slash == -1 ? pageUrl : pageUrl.substring(0, slash);
        String base = attr(root, "base");
        if (base != null) {
            baseDir = base.endsWith("/") ? base.substring(0, base.length() - 1) : base;
        }

        Map<String, ImageRef> found = new LinkedHashMap<String, ImageRef>();
        for (Element top : children(root)) {
            String tag = top.getTagName();
            if ("form".equals(tag)) {
                for (Element item : children(top)) {
                    String itemTag = item.getTagName();
                    if (!ITEM_TAGS.contains(itemTag)) {
                        continue;
                    }
                    String flags = attr(item, "flags");
                    if (flags != null && flags.trim().length() > 0 && (Integer.parseInt(flags.trim()) & 4) != 0) {
                        continue; // the client ignores the image of such an item
                    }
                    String source = attr(item, "img".equals(itemTag) ? "src" : "img");
                    if (source != null) {
                        int hash = source.indexOf('#');
                        if (hash != -1) {
                            source = source.substring(0, hash); // "name#l,r,t/tiles"
                        }
                        add(found, resolve(pageUrl, baseDir, source), attr(item, "w"), attr(item, "cache"));
                    }
                }
            }
            if (SCREEN_TAGS.contains(tag)) {
                String title = attr(top, "title");
                String w = attr(top, "w");
                String cache = attr(top, "cache");
                String bg = attr(top, "bg");
                String symbol = attr(top, "symbol");
                String icon = attr(top, "icon");
                if (bg != null) {
                    add(found, resolve(pageUrl, baseDir, bg), "100", cache);
                }
                if (symbol != null) {
                    add(found, resolve(pageUrl, baseDir, symbol), "100", cache);
                }
                if (icon != null) {
                    add(found, resolve(pageUrl, baseDir, icon), w != null ? w : title == null ? "100" : "8", cache);
                }
            }
        }
        return new ArrayList<ImageRef>(found.values());
    }

    private static void add(Map<String, ImageRef> found, String url, String hint, String cache) {
        if (url.startsWith("/client/")) {
            return; // in the client's jar
        }
        // PageNavigator.loadImage: a missing or empty hint is "50"
        String w = hint == null || hint.length() == 0 ? "50" : hint;
        ImageRef ref = new ImageRef(url, w, cache);
        if (!found.containsKey(ref.key())) {
            found.put(ref.key(), ref);
        }
    }

    /** Page.resolveUrl. */
    static String resolve(String pageUrl, String baseDir, String href) {
        if (href.length() == 0) {
            return baseDir + "/";
        }
        if (href.charAt(0) == '#') {
            return pageUrl + href;
        }
        if (href.charAt(0) == '/') {
            return href;
        }
        int colon = href.indexOf(':');
        if (colon > 0 && colon < 6) {
            return href;
        }
        return baseDir + "/" + href;
    }

    private static Document parse(byte[] xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(false);
        factory.setExpandEntityReferences(false);
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        DocumentBuilder builder = factory.newDocumentBuilder();
        builder.setErrorHandler(null);
        return builder.parse(new ByteArrayInputStream(xml));
    }

    private static List<Element> children(Element parent) {
        List<Element> list = new ArrayList<Element>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                list.add((Element) n);
            }
        }
        return list;
    }

    /** The attribute's value, or null when the element has none (DOM gives ""). */
    private static String attr(Element e, String name) {
        return e.hasAttribute(name) ? e.getAttribute(name) : null;
    }

    /** Escapes text for an XML attribute or element. */
    public static String escape(String s) {
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default:
                    if (c < 0x20 && c != '\n' && c != '\t' && c != '\r') {
                        sb.append('?'); // not allowed in XML 1.0
                    } else {
                        sb.append(c);
                    }
            }
        }
        return sb.toString();
    }

    /** A one-form page: a title, the paragraphs, a link to the start page and a Back soft key. */
    public static byte[] simplePage(String title, List<String> paragraphs) {
        StringBuilder sb = new StringBuilder();
        sb.append("<jcl>\n<form title=\"").append(escape(title)).append("\" valign=\"top\">\n");
        for (String p : paragraphs) {
            sb.append("<p>").append(escape(p)).append("</p>\n");
        }
        sb.append("<a href=\"").append(START_PAGE).append("\">Start page</a>\n<lsk/>\n");
        sb.append("</form>\n</jcl>\n");
        return sb.toString().getBytes(UTF8);
    }

    /** The answer to a form post: each field as "name: value", sorted, and the body's length (and size, for a PNG). */
    public static byte[] postResultPage(String path, Map<String, String> fields, byte[] body) {
        List<String> lines = new ArrayList<String>();
        for (Map.Entry<String, String> e : new TreeMap<String, String>(fields).entrySet()) {
            lines.add(e.getKey() + ": " + e.getValue());
        }
        if (body.length > 0) {
            boolean png = body.length > 24 && body[1] == 'P' && body[2] == 'N' && body[3] == 'G';
            lines.add("body: " + body.length + " bytes" + (png ? ", a PNG image of " + be32(body, 16) + "x" + be32(body, 20) : ""));
        }
        if (lines.isEmpty()) {
            lines.add("(no fields)");
        }
        return simplePage("Received " + path, lines);
    }

    private static int be32(byte[] b, int at) {
        return (b[at] & 0xff) << 24 | (b[at + 1] & 0xff) << 16 | (b[at + 2] & 0xff) << 8 | (b[at + 3] & 0xff);
    }

    /** The page for a URL the site does not have. */
    public static byte[] errorPage(String url, String why) {
        List<String> lines = new ArrayList<String>();
        lines.add(why);
        lines.add(url);
        return simplePage("Error", lines);
    }
}
