/*
 * Drives InputItem, FormFields, FieldValue and ChoiceList directly and checks their results, plus
 * one MenuScreen used to catch the command from a delete on an empty field. device runs once
 * before every test so that the display, fonts and record stores exist. The validation test reads
 * back what validate wrote to Preferences and what toHashtable posts.
 */
package joca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.Hashtable;

import javax.microedition.lcdui.Command;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.ChoiceList;
import unnamed.CommandListener;
import unnamed.FieldValue;
import unnamed.FormFields;
import unnamed.InputItem;
import unnamed.MenuScreen;
import unnamed.Preferences;
import unnamed.TextCell;

/**
 * The rules of form entry: multi-tap and delete, validation with its flags
 * and kept values, and the text each kind of field posts.
 */
public class FormRulesTest {
    @BeforeClass
    public static void device() {
        // the running MIDlet sets up the phone's display, fonts and record stores
        Phone.start().waitForTitle("Connection issue");
    }

    /**
     * Each character is dispatched as its own code, so digits act as keypad keys and letters as
     * keyboard characters.
     */
    private static void keys(InputItem item, String keys) {
        for (int i = 0; i < keys.length(); i++) {
            item.dispatchCommand(keys.charAt(i));
        }
    }

    @Test
    public void multiTapCyclesWithinTheTapTimeAndModesAndLengthHold() {
        // The limit is 6 characters and constraints are 0, so typing starts in letter mode.
        InputItem item = new InputItem("Label", null, 6, 0);
        keys(item, "2222"); // a b c 2
        assertEquals("2", item.getText());
        keys(item, "3");
        // Waiting longer than the 1000 ms tap time makes the next 3 a new letter.
        Phone.sleep(1100); // the tap time is over: a new letter
        keys(item, "3");
        assertEquals("2dd", item.getText());
        keys(item, "#44"); // capitals: G H
        assertEquals("2ddH", item.getText());
        // '#' moves from capitals to digits, so '1' is inserted as itself, 'x' fills the sixth
        // place, and 'y' and 'z' are refused.
        keys(item, "#1xyz"); // digits, then a keyboard's letters as they come
        assertEquals("2ddH1x", item.getText()); // six at most
        // Code 2 is Canvas.LEFT: the cursor goes from 6 to 4, and -8 removes 'H' at index 3,
        // leaving the cursor at 3.
        item.dispatchCommand(2); // left
        item.dispatchCommand(2);
        item.dispatchCommand(-8);
        assertEquals("2dd1x", item.getText());
        assertEquals(3, item.cursorPos);
    }

    @Test
    public void deleteOnAnEmptyFieldFollowsItsCref() {
        final Command[] got = new Command[1];
        MenuScreen screen = new MenuScreen(null);
        screen.commandListener = new CommandListener() {
            public void onCommand(Command command, Object item) {
                got[0] = command;
            }
        };
        InputItem item = new InputItem(null, "a", 5, 0);
        screen.addItem(item);
        // The first delete removes "a" and sends no command; the second, at cursor 0, reaches the
        // screen's listener as clearCommand.
        item.dispatchCommand(-8);
        assertNull(got[0]);
        item.dispatchCommand(-8);
        assertSame(CommandListener.clearCommand, got[0]);
    }

    private static FieldValue field(FormFields form, String name, Object value, int flags) {
        FieldValue field = new FieldValue(name, value, null);
        field.flags = flags;
        form.add(field);
        return field;
    }

    @Test
    public void validationNamesEmptyRequiredFieldsAndKeepsFlaggedValues() {
        FormFields form = new FormFields();
        // A field holding only a space counts as unfilled, while flag 1 keeps the third field out
        // of the message.
        field(form, "a", new InputItem("First", " ", 10, 0), 0);
        field(form, "b", new InputItem("Second", "", 10, 0), 0);
        field(form, "c", new InputItem("Optional", "", 10, 0), 1);
        assertEquals("Please fill in: First, Second", form.validate());

        form = new FormFields();
        // With flag 9, validate stores the value in Preferences under the field's name.
        field(form, "kept", new InputItem(null, "x", 10, 0), 9);
        ChoiceList remember = new ChoiceList(null, 2, new String[] {"Keep"});
        FieldValue check = field(form, "remember", remember, 1);
        check.options = new String[] {"true"};
        // askSaveId makes storing depend on the "remember" check box: unchecked stores "", and
        // once it is checked the next validate stores "m@n".
        field(form, "mail", new InputItem(null, "m@n", 10, 0), 9).askSaveId = "remember";
        field(form, "fixed", "v", 0);
        assertNull(form.validate());
        assertEquals("x", Preferences.getString("kept", null));
        assertEquals("", Preferences.getString("mail", null)); // not to be kept
        remember.setChecked(0, true);
        form.validate();
        assertEquals("m@n", Preferences.getString("mail", null));

        // Names are grouped by flag under "flags-N", joined with commas in the order they were
        // added, next to the plain values.
        Hashtable posted = form.toHashtable();
        assertEquals("x", posted.get("kept"));
        assertEquals("true", posted.get("remember"));
        assertEquals("kept,mail", posted.get("flags-9"));
        assertEquals("v", posted.get("fixed"));
        assertEquals("remember", posted.get("flags-1"));
    }

    @Test
    public void eachKindOfFieldGivesItsText() {
        assertEquals("s", new FieldValue("n", "s", null).getText());
        assertEquals("", new FieldValue("n", null, null).getText());
        // Flag 256 masks "pin" as "***", one star per character, and an empty masked field stays
        // "".
        assertEquals("***", new FieldValue("n", new InputItem(null, "pin", 5, 256), null).getText());
        assertEquals("", new FieldValue("n", new InputItem(null, "", 5, 256), null).getText());
        assertEquals("p", new FieldValue("n", new TextCell(null, "p", 0), null).getText());

        ChoiceList radio = new ChoiceList(null, 1, new String[] {"Red", "Green"});
        radio.setChecked(1, true);
        // With options, the checked indices map to option values and are joined with commas;
        // without options the label is given.
        assertEquals("g", new FieldValue("n", radio, new String[] {"r", "g"}).getText());
        assertEquals("Green", new FieldValue("n", radio, null).getText());
        ChoiceList checks = new ChoiceList(null, 2, new String[] {"A", "B", "C"});
        checks.setChecked(0, true);
        checks.setChecked(2, true);
        assertEquals("a,c", new FieldValue("n", checks, new String[] {"a", "b", "c"}).getText());
    }
}
