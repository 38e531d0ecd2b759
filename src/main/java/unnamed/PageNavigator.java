/*
 * Keeps static navigation state: a history of visited URLs, parsed pages keyed by URL without '#',
 * an image cache and a killed list of dropped pages to report over the connection. go resolves a
 * URL to exit, back, an external handler, a cached page, a bundled "/client/" resource or a 'G'
 * request. beginPage builds a page from a response and shows it once its non-async images are in,
 * which onImageLoaded counts down. reset must run before anything touches history or pages.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParserException;

import joca.Joca;

/** Fields and helpers to navigate */
public final class PageNavigator {
    
    /** History, and key is url */
    public static Vector history;
    /**
     * Parsed pages keyed by URL before '#', so every fragment of one URL shares a single Page.
     */
    public static Hashtable pages;
    
    /**
     * Base URLs dropped by truncateHistory under keys "kill-0", "kill-1" and so on; go sends it
     * with the next 'N' or 'G' request and then clears it.
     */
    public static Hashtable killed;
    
    public static Page current;
    
    /** Cache for loaded everything.. */
    public static Bounds contentCache = new Bounds();
    
    /**
     * Set by go and read later by beginPage and onImageLoaded when they call selectPage.
     */
    public static boolean replaceHistory;
    /**
     * imagesLeft counts the current page's images still expected; imageTotal keeps the starting
     * count.
     */
    public static int imagesLeft, imageTotal;
    /**
     * Number of the pending images that need not arrive before the page is shown.
     */
    public static int asyncImages;
    
    public static void reset() {
        history = new Vector();
        pages = new Hashtable();
    }
    
    public static void clearCache() {
        contentCache.clear();
        pages.clear();
        
        // drop post results from history
        for (int i = history.size() - 1; i >= 0; i--) {
            String url;
            if ((url = (String) history.elementAt(i)).startsWith("/client/postresult")) {
                history.removeElementAt(i);
            }
        }
    }
    
    /** Load single image */
    public static void loadImage(Page page, String url, String widthHint, Object listener, String cache) {
        
        int idx = url.indexOf('?');
        // Cache key is the URL plus a width parameter, defaulting to 50: "/img/a.png" with no hint
        // gives "/img/a.png?w=50", and "/img/a?id=3" with "120" gives "/img/a?id=3&w=120".
        String key = url + ((idx == -1)?"?":"&") + "w=" + ((widthHint == null || widthHint.length() == 0)?"50":widthHint);
        
        boolean system;
        system = url.startsWith("/client/");
        
        Sprite sprite = null;        
        // "/client/" images are loaded by URI and kept in contentCache; all others are looked up
        // in ObjectCache under the given cache name.
        if (system) {
            if ((sprite = contentCache.get(key)) == null) {
                sprite = Pictures.loadFromUri(key + "?");
             
                // cache it
                if (sprite != null) contentCache.put(key, sprite);
            }
        } else {
            sprite = Pictures.wrap(ObjectCache.get(key, cache));
        }
        
        if (sprite == null) sprite = contentCache.get(key);
        
        // An unresolved image queues its listener under the key on the page; truncateHistory later
        // uses these keys to evict cached images.
        if (sprite == null) {
            if (page.listeners == null) page.listeners = new Hashtable();
            Vector lis;
            if ((lis = (Vector) page.listeners.get(key)) == null)
                page.listeners.put(key, (lis = new Vector()));
            
            lis.addElement(listener);
            
            return;
        }
        
        Utils.deliverImage(sprite, listener);    
    }
    
    /** Extract page URL at specified index in history backwards.
     * Where last item is 1 */
    public static String historyAt(int index) {
        // Index 1 is the last entry; any index out of range throws inside the try and falls back
        // to the start path.
        String result;
        
        try {
            result = (String) history.elementAt(history.size() - index);
        } catch (Exception e) {
            e.printStackTrace();
            
            result = Preferences.getStartPath();
        }
        return result;
    }
    
    /** Set renderer, navigate when needed. */
    public static void beginPage(String url, Hashtable props, byte[] body) throws IOException, XmlPullParserException {
        String s;
        // The bitmask defaults to 0 when absent. If the top screen refuses the content, the method
        // returns before history or counters change.
        int contentTypeBitMask = (s =((String) props.get("contentTypeBitmask"))) == null?0:Integer.parseInt(s);
        
        MenuScreen top = null;
        if ((top = Joca.getDisplay().currentScreen) != null) {                
            if (!top.acceptsContent(contentTypeBitMask)) return;
        }
        
        
        if (!history.contains(url)) history.addElement(url);
        
        String imgCntStr = (String) props.get("imgCnt");
        // imgCnt must be present, since parsing null throws NumberFormatException.
        imagesLeft = imageTotal = Integer.parseInt(imgCntStr);
        asyncImages = 0; 
        if (props.get("asyncImgCnt") != null)
            asyncImages = Integer.parseInt((String) props.get("asyncImgCnt"));
        
        // strip fragment
        int idx = url.indexOf('#');
        // The local named fragment holds the URL before '#', so "/a/b#2" becomes "/a/b"; the
        // fragment actually shown comes from the static field set by go.
        String fragment = (idx == -1)?url:url.substring(0, idx);
        
        current = new Page(fragment, body);
        
        // The page is shown at once when every pending image is async or the page itself declares
        // async images; for example, imgCnt 5 with asyncImgCnt 5 gives 0. Otherwise onImageLoaded
        // shows it later.
        if (imagesLeft - asyncImages == 0 || current.asyncImages) {
            Joca.getDisplay().setProgress(-1, null);                    

            current.selectPage(PageNavigator.fragment, replaceHistory);                    
        }
        
        // Stored even when not yet shown, so a later go to the same URL finds it.
        pages.put(fragment, current);
    }
    /**
     * Text after '#' from the last go call, or "" when there is none.
     */
    public static String fragment;
    
    public static void onImageLoaded(String url, Hashtable props, byte[] data) {
        if (PageNavigator.imagesLeft == 0) return;
        
        MenuScreen top = Joca.getDisplay().currentScreen;
        
        Sprite sprite = null;
        
        props.get("_imageType");
        
        try {
            // A decode failure leaves sprite null, and the caching and delivery below still run
            // with it.
            sprite = Pictures.createPicture(data);
        } catch (Exception e) {
            sprite = null;
        }
        
        // images can be preprocessed, need to extend url with hint-width
        // if applicable
        String hintWidth = (String) props.get("w");
        String imgKey = url;
        if (hintWidth != null) {
            // Rebuilds the same URL-plus-width key form as loadImage, so "/p.png" with w "80"
            // gives "/p.png?w=80".
            int paramDelim = (imgKey.indexOf('?') > 0)?'&':'?';
            imgKey = url + ((char) paramDelim) + "w=" + hintWidth;
        }
        
        // "tag" takes precedence over "cache"; with neither, the image is not put in ObjectCache.
        String cacheStrategy = (String) props.get("tag");
        if (cacheStrategy == null) cacheStrategy = (String)props.get("cache");
        if (cacheStrategy != null) {
            ObjectCache.put(imgKey, "image", data, sprite, cacheStrategy);
        }
        
        storeImage(imgKey, sprite);
        PageNavigator.current.deliverImage(imgKey, sprite);
        PageNavigator.imagesLeft--;

        // With imgCnt 4 and async 1, the third image brings 1 - 1 to 0 and shows the page; the
        // fourth also passes this test and shows it again, this time redrawing because async
        // images are present.
        if (PageNavigator.imagesLeft - asyncImages <= 0 || current.asyncImages) {            
            Joca.getDisplay().setProgress(-1, null);
            
            current.selectPage(fragment, replaceHistory);
            
            if (asyncImages > 0 || current.asyncImages) {
                if (top != null) top.invalidate();

                GameCanvas.resetActivity();
            }
        }
    }
    
    /** Try store image in cache.
     */
    private static void storeImage(String key, Sprite image) {        
        contentCache.put(key, image);
    }    
    
    public static void go(String url, boolean replaceHistory) {
        PuzzleCanvas.clearInstance();
        
        if (url.startsWith("/client/exit")) {
            Joca.exit();
            return;
        }
        if (url.startsWith("/client/_back")) {
            Joca.handleCommand(null);
            
            return;
        }
        
        
        // URLs with a short scheme prefix are handled outside
        int cIdx = url.indexOf(':');
        if (cIdx < 6 && cIdx > 0) {            
            Joca.openExternal(url);
            return;
        }
        
        
        // "/" maps to the configured start path.
        String fragment, realUrl, fullUrl = (url.equals("/"))?Preferences.getStartPath():url;
        
        int idx = fullUrl.indexOf('#');
        if (idx == -1) {
            fragment = "";
            realUrl = fullUrl;
        } else {
            fragment = fullUrl.substring(idx + 1);
            realUrl = fullUrl.substring(0, idx);
        }
        
        // Stored statically because beginPage and onImageLoaded read them after the response
        // arrives.
        PageNavigator.fragment = fragment;
        PageNavigator.replaceHistory = replaceHistory;
        
        // The cached page is taken before truncateHistory can remove entries from pages.
        Page cached = (Page) PageNavigator.pages.get(realUrl);
        
        // cut history after the matching entry
        for (int i = 0; i < PageNavigator.history.size(); i++) {
            String key = (String) PageNavigator.history.elementAt(i);
            if (matchesEntry(fullUrl, key)) {
                truncateHistory(i + 1);
                break;
            }
        }
        
        if (cached != null) {
            PageNavigator.current = cached;
            
            boolean loaded = cached.selectPage(fragment, replaceHistory);
            if (loaded) Joca.getDisplay().setProgress(-1, null);
            
            if (Joca.connection != null)
                Joca.connection.send('N', realUrl, killed, null, true);
        } else if (realUrl.startsWith("/client/")) {
            // internal, "local" pages - "/client"
            try {
                // The resource name drops the 7-character "/client" prefix, so "/client/home"
                // reads "/home".
                DataInputStream dis = new DataInputStream(Joca.getMidlet().getClass().getResourceAsStream(realUrl.substring(7)));
                try {
                    int version;
                    // Resource layout is an int version (read but unused), an int length, then
                    // that many page bytes.
                    version = dis.readInt();
                    int length;
                    byte[] data = new byte[length = dis.readInt()];
                    dis.readFully(data);
                    
                    PageNavigator.current = new Page(realUrl, data);
                    if (!history.contains(realUrl)) history.addElement(realUrl);
                    
                    Joca.getDisplay().setProgress(-1, null);
                    PageNavigator.current.selectPage(fragment, replaceHistory);

                    PageNavigator.pages.put(realUrl, PageNavigator.current);
                    // Unlike the cached branch, this one sends 'N' only when there are killed
                    // pages to report.
                    if (killed != null && Joca.connection != null)
                        Joca.connection.send('N', realUrl, killed, null, true);
                } finally {
                    dis.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
                
                // Any read or parse failure surfaces as a RuntimeException naming the URL.
                throw new RuntimeException("can't access " + realUrl);
            }
        } else {
            // A remote load resets the image counters and progress before sending the 'G' request
            // with the killed list.
            PageNavigator.imageTotal = (PageNavigator.imagesLeft = 0);
            Joca.getDisplay().setProgress(0, null);
            
            Joca.connection.send('G', realUrl, killed, null, true);
        }                        
        // Cleared on each path that reaches here; the early returns for exit, back and external
        // URLs keep it.
        killed = null;
    }
    
    /**
     * Removes history entries from idx to the end, last first. A removed entry whose base URL
     * (before '#') is absent from the kept entries, exactly or as base plus "#", has its page
     * dropped from pages, its listener image keys evicted from contentCache and its base added to
     * killed. With [A, A#2, B] and idx 1, B is killed, while A#2 only leaves history.
     */
    public static void truncateHistory(int idx) {
        for (int i = history.size() - 1; i >= idx; i--) {
            String key;
            int fragmentI;
            if ((fragmentI = (key = (String) history.elementAt(i)).indexOf('#')) == -1) fragmentI = key.length();
            boolean canRemove = true;
            
            for (int j = 0; j < idx; j++) {
                String keyJ;
                if ((keyJ = (String) history.elementAt(j)).equals(key.substring(0, fragmentI)) || keyJ.startsWith(key.substring(0, fragmentI) + "#")) {
                    canRemove = false;
                    break;
                }
            }
            
            if (canRemove) {
                Page p;
                // if there are listeners, kill all relating images
                if ((p= (Page) pages.get(key.substring(0,fragmentI))) != null && p.listeners != null) {
                    
                    Enumeration images;
                    for ( images = p.listeners.keys(); images.hasMoreElements() ;) {
                        String img = (String) images.nextElement();
                    
                        contentCache.remove(img);
                    }
                }                
                
                pages.remove(key.substring(0, fragmentI));
                if (killed == null) killed = new Hashtable();
                killed.put("kill-" + killed.size(), key.substring(0, fragmentI));
            }
            
            history.removeElementAt(i);
        }
    }
    
    /**
     * Identical strings match at once; a URL without '#' is then treated as carrying fragment "1",
     * so "A" matches "A#1". The base URLs and their '#' positions must agree, and differing
     * fragments match only through the cached page's pageIds.
     */
    private static boolean matchesEntry(String url, String entry) {
        if (url.equals(entry)) return true;
        
        // is this subpage of current page
        int fragmentI;
        fragmentI = url.indexOf('#');
        if (fragmentI == -1) {
            fragmentI = url.length();
            url += "#1";
        }            
        
        
        int keyFragmentI;
        keyFragmentI = entry.indexOf('#');
        if (keyFragmentI == -1) {
            keyFragmentI = entry.length();
            entry += "#1";
        }
        if (fragmentI != keyFragmentI || !url.substring(0, fragmentI).equals(entry.substring(0, keyFragmentI))) return false;
        
        // these are compatible, same url without fragment (can be empty)
        if (url.equals(entry)) return true;
        
        // these are subpages
        Page page;
        // When the page is not cached, differing fragments never match.
        if ((page = (Page) pages.get(entry.substring(0, keyFragmentI))) == null) return false;
        
        Object urlIndex = (url != null)?page.pageIds.get(url.substring(keyFragmentI + 1)):null;
        Object entryIndex = (entry != null)?page.pageIds.get(entry.substring(keyFragmentI + 1)):null;
        
        // url is previous to history entry
        try {
            // With url "P#a" and entry "P#3", this matches when pageIds maps "a" to Integer 2, or
            // the reverse. A non-numeric fragment throws here, is printed, and falls through to
            // the string checks.
            if (entry != null && urlIndex != null && urlIndex.equals(new Integer(Integer.parseInt(entry.substring(keyFragmentI + 1)) - 1))) return true;
            
            // entry is previous to url 
            if (url != null && entryIndex != null && entryIndex.equals(new Integer(Integer.parseInt(url.substring(keyFragmentI + 1)) - 1))) return true;
        } catch (NumberFormatException e) {
            e.printStackTrace();
        } catch (Exception e2) {
            e2.printStackTrace();
        }

        // url is exactly entry
        try {
            // Also matches when pageIds maps one URL's fragment to the other's fragment text.
            if (entry != null && urlIndex != null && urlIndex.equals(entry.substring(keyFragmentI + 1))) return true;

            // these are named fragments
            if (url != null && entryIndex != null && entryIndex.equals(url.substring(keyFragmentI + 1))) return true;            
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return false;
    }
}
