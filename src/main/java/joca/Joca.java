package joca;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

import unnamed.CommandListener;
import unnamed.Environment;
import unnamed.ErrorLog;
import unnamed.ErrorScreens;
import unnamed.GameCanvas;
import unnamed.LocalizedStrings;
import unnamed.MenuScreen;
import unnamed.ObjectCache;
import unnamed.PacketIo;
import unnamed.PageNavigator;
import unnamed.Pictures;
import unnamed.Preferences;
import unnamed.PuzzleCanvas;

/**
 * The MIDlet: sets the client going, connects to the platform's server and
 * hands each server message to the part written for it.
 */
public class Joca extends MIDlet implements CommandListener, Runnable {
    /** The connection to the server */
    public static Environment connection;
    /** Sends order SMS; null where the phone has no messaging API */
    public static WmaImpl smsSender;
    /** The media player of the media handler, and what it plays */
    public static Player player;
    public static String playerUrl = "";
    public static boolean videoActive;
    /** Set when post results are not to be kept in the history */
    public static boolean historyDisabled;

    public static final Command refreshCommand = new Command(LocalizedStrings.translate("kui.cmd.refresh"), Command.SCREEN, 1);
    public static final Command cancelCommand = new Command(LocalizedStrings.translate("kui.cmd.cancel"), Command.CANCEL, 1);
    public static final Command closeCommand = new Command(LocalizedStrings.translate("connection.cmd.close"), Command.EXIT, 1);
    public static final Command retryCommand = new Command(LocalizedStrings.translate("connection.cmd.retry"), Command.OK, 1);
    public static final Command wapCommand = new Command(LocalizedStrings.translate("connection.cmd.wap"), Command.SCREEN, 1);

    private static Joca midlet;
    /** Sound players by name */
    private final Hashtable sounds = new Hashtable();

    /**
     * Runs again after pauseApp, which terminated the connection. Setup is skipped, and only the
     * canvas and a new connection thread are restored.
     */
    protected void startApp() {
        if (midlet != null) {
            // back from pauseApp
            resume();
            new Thread(this).start();
            return;
        }
        midlet = this;
        GameCanvas.createInstance(this);
        getDisplay().updateScreenSize(-1);
        getDisplay().overlay = Pictures.loadResource("/wait.png");
        historyDisabled = Preferences.getBoolean("history.disabled", false);
        try {
            // This probes for the messaging API. Catching Throwable also covers a
            // NoClassDefFoundError when WmaImpl loads, which leaves smsSender null.
            Class.forName("javax.wireless.messaging.MessageConnection");
            smsSender = new WmaImpl();
            new Thread(smsSender).start();
        } catch (Throwable e) {
            smsSender = null;
        }
        PageNavigator.reset();
        resume();
        new Thread(this).start();
    }

    protected void pauseApp() {
        GameCanvas.paused = true;
        Preferences.save();
        if (connection != null) {
            connection.terminate();
        }
    }

    protected void destroyApp(boolean unconditional) {
        Preferences.close();
        if (connection != null) {
            connection.terminate();
        }
    }

    /**
     * Connects to the server named by the settings, by socket or, when the
     * settings say so or the socket fails, by HTTP polling; then opens the
     * session and shows the page of the history's end or the start page.
     */
    public void run() {
        GameCanvas.longSession = false;
        PacketIo.resetState();
        getDisplay().setProgress(0, null);
        String host = Preferences.getString("server.host", null);
        // Both timeouts must parse as integers. They are read before the try below, so a bad value
        // never reaches connectionClosed.
        int timeout = Integer.parseInt(Preferences.getString("network.connectTimeout", "20"));
        Environment env = new Environment(this, Preferences.getString("network.sessionKey", null));
        env.setTimeout(Integer.parseInt(Preferences.getString("network.timeout", "30000")));
        // This is published before connecting so pauseApp, destroyApp and setProperty can reach
        // the connection while it is still opening.
        connection = env;
        try {
            // Any mode other than "http", including a missing one, tries the socket first.
            boolean http = "http".equals(Preferences.getString("network.mode", "socket"));
            if (!http) {
                try {
                    env.connectSocket(host, Preferences.getString("server.port", null), timeout);
                } catch (IOException e) {
                    ErrorLog.logError("socket failed, trying HTTP: " + e, null);
                    http = true;
                }
            }
            if (http) {
                env.connectHttp(host, Preferences.getString("server.httpPort", null), timeout);
            }
        } catch (Exception e) {
            // Setting the error here lets code still holding this Environment see that it failed.
            env.error = e;
            connectionClosed(e);
            return;
        }
        Hashtable fields = new Hashtable();
        fields.put("deviceKey", GameCanvas.getDeviceKey());
        fields.put("lang", LocalizedStrings.getLanguage());
        ObjectCache.addStats(fields);
        // The opening message carries the device key, the language and the cache statistics, and
        // it is sent before any page is requested.
        env.send('O', "", fields, null, true);
        // This shares the lock of connectionClosed, so a page is never opened after the error
        // screen for the same session.
        synchronized (this) {
            // unless the server has answered with an end already
            if (env.error == null) {
                PageNavigator.go(PageNavigator.history.isEmpty() ? Preferences.getStartPath() : PageNavigator.historyAt(1), true);
            }
        }
    }

    /** The connection ended: null when the client closed it, else its cause */
    public synchronized void connectionClosed(Exception e) {
        // A null cause means the client ended the session itself, so no screen is shown.
        if (e == null) {
            return;
        }
        ErrorLog.logError("connection closed: " + e, e);
        MenuScreen screen;
        // Maintenance leaves Environment.fatal and retryable as they were.
        if ("MAINTENANCE".equals(e.getMessage())) {
            screen = ErrorScreens.createMaintenanceScreen(this);
        } else {
            // a refused permission leaves the WAP way; the server's end can not be retried
            Environment.fatal = !(e instanceof SecurityException);
            // An IOException gives fatal and retryable. A SecurityException gives neither. "Server
            // sided Termination" gives fatal but not retryable.
            Environment.retryable = Environment.fatal && !"Server sided Termination".equals(e.getMessage());
            screen = ErrorScreens.createConnectionErrorScreen(this);
        }
        getDisplay().setProgress(-1, null);
        getDisplay().setScreen(screen);
    }

    /** Answers the commands of the connection error screens */
    public void onCommand(Command command, Object data) {
        // A retry runs run() again on a new thread, which builds a new Environment.
        if (command == retryCommand) {
            new Thread(this).start();
        } else if (command == wapCommand) {
            openExternal(Preferences.getString("wap.conf.url", null));
        } else {
            // closeCommand and every other command end the program.
            exit();
        }
    }

    /** Hands a message of the server to the part written for it */
    public void handlePacket(char id, String name, Hashtable fields, byte[] body) {
        // Any failure in a handler, such as a missing or non-numeric "time", shows an error screen
        // that leads back.
        try {
            switch (id) {
                case 'D':
                case 'P':
                    PageNavigator.beginPage(name, fields, body);
                    break;
                case 'I':
                    PageNavigator.onImageLoaded(name, fields, body);
                    break;
                case 'S':
                    // An empty name is passed on as null.
                    getDisplay().showMessage((String) fields.get("text"), Integer.parseInt((String) fields.get("time")),
                            name.length() == 0 ? null : name);
                    break;
                case 'a':
                case 'g':
                case 't':
                case 'f':
                case 'r':
                    // The puzzle canvas is made on the first puzzle message and kept for later
                    // ones.
                    if (PuzzleCanvas.getInstance() == null) {
                        PuzzleCanvas.createInstance();
                    }
                    getDisplay().setProgress(-1, null);
                    PuzzleCanvas.getInstance().handleResponse(id, name, fields, body);
                    break;
                default:
                    ErrorLog.logError("unknown message " + id + " " + name, null);
            }
        } catch (Exception e) {
            showError(e, true);
        }
    }

    /** Moves the wait screen's progress while a wait screen is shown */
    public void setProgress(int percent, int done, int total) {
        // A targetId of -1 means no wait screen is shown. Negative percents are ignored, and 150
        // is kept as 100.
        if (getDisplay().targetId != -1 && percent >= 0) {
            getDisplay().targetId = Math.min(100, percent);
            GameCanvas.resetActivity();
        }
    }

    /** Plays a sound, keeping its player by name for the next time */
    public void play(String name, byte[] data, String contentType) throws Exception {
        // A player found by name is replayed as it is, and the data passed now is ignored.
        Player p = (Player) sounds.get(name);
        if (p == null) {
            p = Manager.createPlayer(new ByteArrayInputStream(data), contentType);
            try {
                p.realize();
                p.prefetch();
            } catch (Exception e) {
                // The half-built player is closed and not cached, so the next call tries again.
                p.close();
                throw e;
            }
            sounds.put(name, p);
        } else {
            // This rewinds so every call plays from the start.
            p.stop();
            p.setMediaTime(0);
        }
        p.start();
    }

    public static Joca getSoundPlayer() {
        return midlet;
    }

    public static GameCanvas getDisplay() {
        return GameCanvas.instance;
    }

    public static MIDlet getMidlet() {
        return midlet;
    }

    /**
     * Shows an error; with back its screen returns to the screen before,
     * else it ends the program.
     */
    public static void showError(Exception e, boolean back) {
        ErrorLog.logError("Error: " + e, e);
        getDisplay().setProgress(-1, null);
        // With back, the canvas answers cancelCommand. Otherwise the midlet gets closeCommand, and
        // onCommand exits.
        getDisplay().setScreen(ErrorScreens.createScreen(LocalizedStrings.translate("error.title"), null,
                e.getMessage() == null ? e.toString() : e.getMessage(), null,
                back ? (CommandListener) getDisplay() : midlet, back ? cancelCommand : closeCommand, null));
    }

    /** A command without a link of its own: exit, or else back (also for null) */
    public static void handleCommand(Command command) {
        // Only an EXIT command ends the program; null and other types go back.
        if (command != null && command.getCommandType() == Command.EXIT) {
            exit();
            return;
        }
        // a post's result entry is not shown again: go to the entry before it
        int index = 2;
        // The loop stops at history.size(), and that index is then passed to historyAt.
        while (index < PageNavigator.history.size() && PageNavigator.historyAt(index).startsWith("/client/postresult")) {
            index++;
        }
        PageNavigator.go(PageNavigator.historyAt(index), true);
    }

    public static void exit() {
        // destroyApp runs first so preferences are closed and the connection is ended before the
        // platform drops the MIDlet.
        midlet.destroyApp(true);
        midlet.notifyDestroyed();
    }

    /** Shows the canvas again, after a pause or a screen of the phone's own */
    public static void resume() {
        GameCanvas.paused = false;
        GameCanvas.display.setCurrent(getDisplay());
        GameCanvas.resetActivity();
    }

    /** Hands a URL to the phone, ending the program when the phone asks for it */
    public static void openExternal(String url) {
        try {
            // True means the phone handles the URL only after the MIDlet exits.
            if (midlet.platformRequest(url)) {
                exit();
            }
        } catch (Exception e) {
            showError(e, true);
        }
    }

    /**
     * A setting from the server: kept in the record store unless unsafe.
     */
    public static void setProperty(String key, String value, boolean unsafe) {
        // Unsafe values are set without being stored. The history flag is read again because any
        // key may have been history.disabled.
        Preferences.setValue(key, value, !unsafe);
        historyDisabled = Preferences.getBoolean("history.disabled", false);
        if ("network.timeout".equals(key) && connection != null) {
            // A new network.timeout takes effect on the open connection and must be an integer.
            connection.setTimeout(Integer.parseInt(value));
        }
    }
}
