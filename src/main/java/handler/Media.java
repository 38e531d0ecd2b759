/*
 * Plays a video or camera stream on a menu screen that is set up from XML attributes, and can take
 * a snapshot into the form data. init reads the attributes. A show, back or refresh command then
 * starts run on a new thread. run either reuses the shared Joca.player when its URL matches or
 * replaces it, then sizes the VideoControl and shows this screen. The player, its URL and
 * Joca.videoActive are static state shared with the rest of the program. layout hides the video
 * and, when closePlayer holds, tears the player down, while the state field lets run and
 * paintItems agree that the menu has painted once before the video covers it.
 */
package handler;

import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;

import org.xmlpull.v1.XmlPullParser;

import joca.Joca;

import unnamed.Binder;
import unnamed.CommandListener;
import unnamed.Config;
import unnamed.ErrorScreens;
import unnamed.FormFields;
import unnamed.Handler;
import unnamed.MenuScreen;
import unnamed.Utils;
import unnamed.WrappedText;

public final class Media extends MenuScreen implements Handler, PlayerListener, Runnable {
  public CommandListener listener;
  public FormFields result;

  public String loadingText = "Loading";
  public Command photoCommand;
  public String format;

  public String url;
  public boolean closePlayer;
  public boolean fullscreen;
  /**
   * Added to the screen only after run fails; selecting it opens an error screen for the stored
   * exception.
   */
  public static final Command infoCommand = new Command(".", Command.SCREEN, 0);
  private VideoControl videoControl;

  // 0 = idle, 1 = waiting for a last menu paint, 2 = menu painting suspended while the video shows
  public int state;

  public Exception error;
  public Form form;

  /**
   * Painting is skipped in state 2 so the menu does not draw over the video, and the first paint
   * in state 1 moves to state 2, which releases waitForMenuPaint.
   */
  public void paintItems(Graphics graphics) {
    if (this.state == 2)
      return;

    super.paintItems(graphics);
    if (this.state == 1)
      this.state = 2;
  }

  public Media() {
    super(null);
    addCommand(Joca.cancelCommand);
    setCommandListener(this);
  }

  public void init(CommandListener listener, XmlPullParser param, FormFields result) {
    this.listener = listener;
    this.result = result;

    Hashtable hashtable = new Hashtable();
    for (int i = 0; i < param.getAttributeCount(); i++)
      hashtable.put(param.getAttributeName(i), param.getAttributeValue(i));
    // Every attribute is copied into a table and handed to Binder.bind with this screen before the
    // named attributes below are read.
    Binder.bind(hashtable, this);

    String label;
    if ((label = param.getAttributeValue(null, "photoCmd")) != null) {
      photoCommand = new Command(label, Command.OK, 0);
      addCommand(photoCommand);
    }

    param.getAttributeValue(null, "playingText");
    if ((label = param.getAttributeValue(null, "loadingText")) != null)
      loadingText = label;

    url = param.getAttributeValue(null, "url");
    format = param.getAttributeValue(null, "format");

    // Without a url attribute the camera stream is used.
    if (url == null)
      url = "capture://video";
    // closePlayer is true unless the attribute is exactly "false", and fullscreen is set only by
    // exactly "true", so missing attributes give true and false.
    closePlayer = !"false".equals(param.getAttributeValue(null, "closePlayer"));
    fullscreen = "true".equals(param.getAttributeValue(null, "fullscreen"));
  }

  /**
   * Hides the video and, with closePlayer, stops, deallocates and closes the shared player, then
   * clears its URL so the next run builds a new one. Each call has its own try so a failed stop
   * still lets close and the reset run.
   */
  public void layout() {
    Joca.videoActive = false;
    if (this.videoControl != null) {
      try {
        videoControl.setVisible(false);
      } catch (Exception e) {

      }
    }


    if (this.closePlayer) {
      try {
        Joca.player.stop();
        Joca.player.deallocate();
      } catch (Exception e2) {
      }

      try {
        Joca.player.close();
      } catch (Exception e2) {
      }

      Joca.playerUrl = "";
      Joca.player = null;
    }
  }

  public void onCommand(Command command, Object data) {
    // Only one snapshot runs at a time: snapshotTask stays set until the task clears it through
    // setSnapshotTask.
    if (command == photoCommand && snapshotTask == null) {
      snapshotTask = new SnapshotTask(this, format);

    } else if (command == Joca.cancelCommand) {
      // The listener is told to go back before the player is torn down.
      listener.onCommand(CommandListener.backCommand, null);
      layout();
    } else if (command == CommandListener.showCommand ||
        command == CommandListener.backCommand || command == Joca.refreshCommand) {
      new WrappedText(getStyle(1),
          loadingText,
          Config.getWidth() - 2 * Config.getPadding());

      // Building the player blocks, so it runs on its own thread rather than in the command
      // callback.
      new Thread(this).start();

    } else if (command == infoCommand) {

      // Class.toString gives "class " plus the full name; the text after the last dot is kept, so
      // "class java.io.IOException" becomes "IOException".
      String className = this.error.getClass().toString();
      int cut = className.lastIndexOf('.');
      if (cut != -1)
        className = className.substring(cut + 1);

      Joca.getDisplay().setScreen(ErrorScreens.createScreen(className, null, null, "" + this.error, this, Joca.cancelCommand, null));

    }
  }


  /**
   * Any player event just asks for a repaint.
   */
  public void playerUpdate(Player player, String event, Object eventData) {
    MenuScreen.requestRepaint();
  }



  public void run() {

    try {

      // Hides any video still showing before deciding whether to reuse the player.
      layout();

      Joca.videoActive = true;

      // The player survives layout only when closePlayer is false; if its URL matches, the
      // existing video is shown again instead of rebuilding.
      if (Joca.player != null && url.equals(Joca.playerUrl)) {
        Joca.getDisplay().setScreen(this);
        if (this.videoControl == null) return;
        if (!fullscreen)
          waitForMenuPaint();
        videoControl.setVisible(true);
        return;
      }

      // For camera URLs an empty Form is shown while the player is built; onNotify ignores events
      // whose source is that form.
      if (closePlayer) {
        if (form == null)
          form = new Form("");
        if (url != null && url.startsWith("capture:"))
          Joca.getDisplay().setScreen(form);
      }
      Joca.playerUrl = url;


      // Releases a player still open under a different URL.
      if (Joca.player != null) {
        try {
          Joca.player.stop();
          Joca.player.deallocate();
        } catch (Exception e) {
        }
        try {
          Joca.player.close();
        } catch (Exception e) {
        }
        Joca.player = null;
      }

      // url-hack, load from the codebase
      if (url.startsWith("/client/")) // loading from jar
        Joca.player = Manager.createPlayer(getClass().getResourceAsStream(url.substring(7)), format);
      else
        Joca.player = Manager.createPlayer(url);

      // A player must be realized before getControl can return its controls.
      Joca.player.realize();
      Joca.player.addPlayerListener(this);

      // The camera stream is started without prefetching; other sources are prefetched first.
      if (!url.startsWith("capture://video"))
        Joca.player.prefetch();

      // This is null when the player offers no video control, and startVideo then returns at once.
      videoControl = (VideoControl) ((Controllable) Joca.player).getControl("VideoControl");

      startVideo(videoControl);

      Joca.player.start();

      Joca.getDisplay().setScreen(this);

      // normal menu printing
      if (!fullscreen)
        waitForMenuPaint();
    }
    catch (Exception e) {
      // The exception is kept for infoCommand, which is added to this screen before the error is
      // reported on top of it.
      Joca.videoActive = false;
      e.printStackTrace();
      // the error screen goes back to this screen, where the info command shows the error
      error = e;
      addCommand(infoCommand);
      Joca.getDisplay().setScreen(this);
      Joca.showError(new RuntimeException("Media: " + url + " / " + e), true);
    }

  }

  /** Has the menu painted once more, then suspends its painting; ends early when the screen is no longer shown */
  private void waitForMenuPaint() {
    // Polls every 50 ms, and the currentScreen check ends the loop if the user leaves before a
    // paint happens.
    state = 1;
    for (; ;) {
      requestRepaint();
      if (state == 2 || Joca.getDisplay().currentScreen != this) // painted, or no longer shown
        break;
      Utils.sleep(50);
    }
  }

  private void startVideo(VideoControl videoControl) {
    if (videoControl == null)
      return;

    getContentHeight();


    // Mode 1 is VideoControl.USE_DIRECT_VIDEO, drawing into the object passed as container.
    videoControl.initDisplayMode(1, Joca.getDisplay());

    // These default sizes stay in use when fullscreen is set or when the scaling below throws.
    int videoWidth = videoControl.getDisplayWidth();
    int videoHeight = videoControl.getDisplayHeight();

    try {
      if (this.fullscreen) {
        videoControl.setDisplayFullScreen(true);
      } else {
        int sourceWidth = videoControl.getSourceWidth();
        int sourceHeight = videoControl.getSourceHeight();

        // A zero source size throws ArithmeticException here, which leaves the display size
        // unchanged.
        try {
          // 16.16 fixed-point scale that fits the video into the free area
          int resize = Math.min((Config.getWidth() << 16) / sourceWidth, ((Config.getHeight() - 2 * scrollbarWidth) << 16) / sourceHeight);

          // Example: screen 240x320, scrollbarWidth 4, source 176x144. The scales are
          // (240<<16)/176 = 89367 and (312<<16)/144 = 141994, so the minimum 89367 gives width
          // 176*89367>>16 = 239 and height 196; the odd 239 is then raised to 240.
          videoWidth = (sourceWidth * resize) >> 16;
          videoHeight = (sourceHeight * resize) >> 16;

          // keep the display size even
          if ((videoWidth % 2) != 0)
            if (videoWidth >= Config.getWidth())
              videoWidth--;
            else
              videoWidth++;
          // An odd size moves to its even neighbour, and moves down only when moving up could pass
          // the available area.
          if ((videoHeight % 2) != 0)
            if (videoHeight >= Config.getHeight() - 2 * scrollbarWidth)
              videoHeight--;
            else
              videoHeight++;

          videoControl.setDisplaySize(videoWidth, videoHeight);
        } catch (Exception e) {
        }

        // Centred against the full screen height, not the area less the scrollbars.
        videoControl.setDisplayLocation((Config.getWidth() - videoWidth) / 2, (Config.getHeight() - videoHeight) / 2);
      }
    } catch (Exception e) {
    }

    // Made visible even if sizing or placement threw.
    videoControl.setVisible(true);
  }

  private SnapshotTask snapshotTask;

  /**
   * For event type 2 from any source but the placeholder form, hides the video, runs layout and
   * calls Joca.resume, each in its own try so one failure does not skip the rest.
   */
  public void onNotify(int eventType, Object source) {
    if (eventType == 2 && source != form) {
      try {
        if (this.videoControl != null)
          this.videoControl.setVisible(false);
      } catch (Exception e) {
e.printStackTrace();
      }
      try {
        layout();
      } catch (Exception e) {
e.printStackTrace();
      }
      try {
        Joca.resume();
      } catch (Exception e) {
e.printStackTrace();
      }
    }
  }

  public static VideoControl getVideoControl(Media media) {
    return media.videoControl;
  }

  public static SnapshotTask setSnapshotTask(Media media, SnapshotTask task) {
    media.snapshotTask = task;
    return task;
  }

  /** Takes the snapshot in a thread of its own, puts it into the form data and goes on */
  public static final class SnapshotTask implements Runnable {
    private final Media media;

    /**
     * Construction starts the thread, so creating the task begins the snapshot; run reads the
     * format from media.
     */
    public SnapshotTask(Media media, String string) {
      this.media = media;
      new Thread(this).start();
    }

    public final void run() {
      try {
        // The snapshot bytes go into the form data, then the player is released and the listener
        // receives okCommand.
        media.result.data = Media.getVideoControl(media).getSnapshot(media.format);
        media.layout();
        Media.setSnapshotTask(media, null);
        media.listener.onCommand(CommandListener.okCommand, null);
      } catch (Exception e) {
        media.layout();
        Joca.showError(e, true);
        // The task is cleared on failure too, so the photo command works again.
        Media.setSnapshotTask(media, null);
      }
    }
  }
}
