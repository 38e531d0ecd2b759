/*
 * Builds menu screens that report a connection problem or maintenance work. Both public builders
 * pick a translated title and message, choose which of the Joca commands become the two soft keys,
 * and pass everything to createScreen. createScreen applies the option-screen style, adds the
 * commands and the text cells, clears their background, and attaches the listener last. The
 * connection screen reads the shared flags Environment.retryable and Environment.fatal, so they
 * must be set before it is called.
 */
package unnamed;

import javax.microedition.lcdui.Command;

import joca.Joca;

/**
 * Fehlerbildschirme, 1. wenn die Verbindung nicht geklappt hat.
 */

public final class ErrorScreens {

    /**
     * Bildschirm für die Meldung "keine Verbindung".
     */
    public static MenuScreen createConnectionErrorScreen(Joca listener) {
        String host = Preferences.getString("wap.conf.url", null);
        String title = LocalizedStrings.translate("connection.issue.title");
        // When PacketIo reports offline mode, the title gets a trailing "!".
        if (PacketIo.isOffline()) {
            title += "!"; // Es liegt ein Offline-Fehler vor
        }

        // Meldung abhängig davon auswählen, ob ein Spiel aktiv ist
        String messageKey = PuzzleCanvas.getInstance() == null
                ? "connection.issue.text"
                : "connection.issue.game.text";

        // Aufbau des Fehlerbildschirms abhängig vom Fehlertyp
        boolean isRetryable = Environment.retryable;
        boolean isFatal = Environment.fatal;
        // Example: retryable gives the game or non-game message key, fatal but not retryable gives
        // connection.failed.text, and neither gives connection.failed1.text.
        String errorMessage = selectErrorTextKey(messageKey, isRetryable, isFatal);
        String message = LocalizedStrings.translate(errorMessage);
        Sprite image = null;
        // On a fatal error there is no left key, and the right key is retry when retryable, else
        // close. Otherwise the left key is close and the right key is the WAP command only when
        // the wap.conf.url preference is set.
        Command leftCommand = isFatal ? null : Joca.closeCommand;
        Command rightCommand = isFatal
                ? (isRetryable ? Joca.retryCommand : Joca.closeCommand)
                : (host == null ? null : Joca.wapCommand);

        return createScreen(title, image, message, null, listener, leftCommand, rightCommand);
    }

    /**
     * Bildschirm für Wartungsarbeiten.
     */
    public static MenuScreen createMaintenanceScreen(Joca listener) {
        String title = LocalizedStrings.translate("connection.issue.title");
        String message = LocalizedStrings.translate("connection.issue.maintenance.text");
        Sprite image = null;
        Command leftCommand = null;
        Command rightCommand = Joca.closeCommand;

        return createScreen(title, image, message, null, listener, leftCommand, rightCommand);
    }

    /**
     * Retryable wins over fatal, so a retryable error always shows the caller's key even when it
     * is also fatal.
     */
    private static String selectErrorTextKey(String messageKey, boolean isRetryable, boolean isFatal) {
        if (isRetryable) {
            return messageKey;
        }

        if (isFatal) {
            return "connection.failed.text";
        }

        return "connection.failed1.text";
    }

    public static MenuScreen createScreen(String title, Sprite image, String message, String info,
                                    CommandListener listener, Command leftCommand, Command rightCommand) {
        MenuScreen screen = new MenuScreen(title);

        // Den Style-Parameter des Optionsbildschirm-Themes verwenden
        String styleParameter = Preferences.getString("optionscreen.style", null);
        // The optionscreen.style preference is resolved against the owner's default style 0, so a
        // missing preference leaves that default in effect.
        screen.setStyle(0, Binder.resolve(styleParameter, Binder.getDefault(0), 2));

        if (leftCommand != null) {
            screen.addCommand(leftCommand);
        }
        if (rightCommand != null) {
            screen.addCommand(rightCommand);
        }

        // Nur wenn Daten vorliegen, auch etwas anzeigen
        if (image != null || message != null || info != null) {

            // Text unter dem Bild anzeigen, wenn beides vorhanden
            TextCell textLabel = new TextCell(null, message, 0);
            // Flag bit 1 makes resolveStyleType return 1, so FormItem lays the text out below the
            // image.
            textLabel.styleFlags = 1;
            if (image != null) {
                textLabel.setImage(image);
            }
            screen.addItem(textLabel);

            if (info != null) {
                TextCell infoCell = new TextCell(null, info, 0);
                // The info cell gets the same layout flag but keeps its default styles.
                infoCell.styleFlags = 1;
                screen.addItem(infoCell);
            }

            // Stil "bg:0" für beide Zustände setzen
            String noBackground = "bg:0";
            // Both slots are needed: setStateStyle feeds getStyle (text) and setStyle feeds
            // getStyleEntry (inner area), each for state 0 and focused state 1.
            textLabel.setStateStyle(0, Binder.resolve(noBackground, textLabel.getStyle(0), 2));
            textLabel.setStateStyle(1, Binder.resolve(noBackground, textLabel.getStyle(1), 2));
            textLabel.setStyle(0, Binder.resolve(noBackground, textLabel.getStyle(0), 2));
            textLabel.setStyle(1, Binder.resolve(noBackground, textLabel.getStyle(1), 2));
        }

        // The listener is attached only after all commands and items are in place.
        screen.setCommandListener(listener);
        return screen;
    }
}
