package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public interface Config3 extends CommandListener {
    Command okCommand = new Command("Ok", Command.OK, 0);
    Command selectCommand = new Command("Select", Command.ITEM, 0);
    /** The command of links, and the one a tab sends when one of its entries is chosen */
    Command linkCommand = selectCommand;
    Command selectKey = selectCommand;

    void commandAction(Command command, Displayable displayable);
}
