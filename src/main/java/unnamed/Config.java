package unnamed;

import javax.microedition.lcdui.Command;

/**
 * Generic configuration settings of this application.
 */

public final class Config {

  public static int height;

  public static int width;

  /**
   * The layout width of menu items.
   */
  public static int layoutWidth;

  /**
   * The padding between menu elements.
   */
  public static int padding = 4;

  /**
   * Whether the device has a clear key.
   */
  public static String clearKeyFlag = "false";

  public static boolean enabled;

  /** Whether up and down move within a focused choice list */
  public static boolean inlineNavigation = true;

  /**
   * The platform name, normalized by detectPlatform.
   */

  public static String platform = "j2me";

  /**
   * The label of the delete soft key, or null if the device has a clear key.
   */
  public static String deleteLabel = "Loeschen";

  public static final Command okCommand = new Command("Ok", Command.OK, 0);
  public static final Command selectCommand = new Command("Select", Command.ITEM, 0);
  /** The command of links, and the one a tab sends when one of its entries is chosen */
  public static final Command linkCommand = selectCommand;
  public static final Command selectKey = selectCommand;

  public static int getPadding() {
    return Config.padding;
  }

  public static int getWidth() {
    return layoutWidth;
  }

  public static int getHeight() {
    return height;
  }

  /**
   * Sets the platform name.
   */
  public static void detectPlatform() {
    // The stored setting wins over the system property. If both are null, the name is "j2me".
    platform = Preferences.getString("Joca-J2ME-Platform", System.getProperty("microedition.platform"));
    platform = platform == null ? "j2me" : platform.trim().toLowerCase();
    StringBuffer plt = new StringBuffer();
    for (int i = 0; i < platform.length(); i++) {
      char c = platform.charAt(i);
      // Trimmed and lowercased first, then each of "_/&? " becomes '-'. For example, "Nokia
      // 6300/05" becomes "nokia-6300-05".
      plt.append("_/&? ".indexOf(c) == -1 ? c : '-');
    }
    platform = plt.toString();
  }

  /**
   * Loads the delete soft key label and the clear key setting.
   */
  public static void loadSettings() {
    deleteLabel = LocalizedStrings.translate("delete-sk");
    // An empty translation means there is no delete soft key label.
    if (deleteLabel != null && deleteLabel.length() == 0) {
      deleteLabel = null;
    }
    inlineNavigation = Preferences.getBoolean("inlineNavigation", inlineNavigation);
    clearKeyFlag = Preferences.getString("hasClearKey", clearKeyFlag);
    // A clear key takes precedence over any label.
    if (clearKeyFlag != null && clearKeyFlag.equals("true")) {
      deleteLabel = null;
    }
  }

  /** Sends the command of a key to the screen holding the item */
  public static void register(Command key, FormItem item) {
    item.owner.notifyCommand(key, item);
  }

  public static String getPlatform() {
    return platform;
  }

  /**
   * Marks the device as having a clear key and saves this setting.
   */
  public static void setHasClearKey() {
    // This acts only once. Once the label is null, nothing more is saved.
    if (deleteLabel != null) {
      deleteLabel = null;
      Preferences.setValue("delete-sk", "", true);
      Preferences.setValue("hasClearKey", "true", true);
      Preferences.save();
    }
  }
}
