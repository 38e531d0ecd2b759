package unnamed;

import javax.microedition.lcdui.Command;

/**
 * Interface fields are static and final, so each command below is one instance shared by all
 * implementors. All of them use priority 100.
 */
public interface CommandListener {

    /**
     * Back command.
     */
    Command backCommand = new Command("_BACK", Command.BACK, 100);

    /**
     * Show command.
     */
    Command showCommand = new Command("_SHOW", Command.SCREEN, 100);

    /**
     * OK command.
     */
    Command okCommand = new Command("_OK", Command.OK, 100);

    /**
     * Clear command, sent by a menu item for key code -8.
     */
    Command clearCommand = new Command("_CLEAR", Command.OK, 100);

    /**
     * Called when a command has been triggered.
     *
     * @param command_ The triggered command
     * @param nextScreen_ The object the command was triggered on. Can be {@code null}.
     */

    void onCommand(Command command_, Object nextScreen_);
}
