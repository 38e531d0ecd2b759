package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import joca.Joca;

/**
 * Keeps items in insertion order; each item carries the group that was current when it was added,
 * and put and validate only touch items of the current group.
 */
public final class FormFields {

    private final Vector items = new Vector();

    public int group;

    public byte[] data;


    /** Add an item at the end of the form */
    public final void add(FieldValue item) {
        items.addElement(item);
        // The group is stamped once here, so changing this.group later does not move existing
        // items.
        item.group = this.group;
    }

    /** Find the first item whose value equals the specified object */
    public final FieldValue findByValue(Object value) {
        // A null value never matches, even an item whose value is null.
        if (value == null) {
            return null;
        }
        for (int i = 0; i < items.size(); i++) {
            FieldValue item = (FieldValue) items.elementAt(i);
            if (value.equals(item.value)) {
                return item;
            }
        }
        return null;
    }


    /** Export the form data as a hash table */
    public final Hashtable toHashtable() {
        Hashtable table = new Hashtable();
        for (int i = 0; i < items.size(); i++) {
            FieldValue item = (FieldValue) items.elementAt(i);
            // Items of every group are exported, but only named, editable ones with non-null text;
            // validate is what sets editable.
            if (item.name == null) {
                continue;
            }

            // Don't send if the field can't be edited
            if (!item.editable) {
                continue;
            }
            String value = item.getText();
            if (value == null) {
                continue;
            }
            table.put(item.name, value);

            // Generate special names
            if (item.flags != 0) {
                // Collects the names per flag value, e.g. fields "a" and "b" both with flags 3
                // give "flags-3" = "a,b".
                String key = "flags-" + item.flags;
                String names = (String) table.get(key);
                table.put(key, names == null ? item.name : names + "," + item.name);
            }
        }
        return table;
    }

    /**
     * Only replaces a value in the current group; otherwise appends a new item with no flags.
     */
    public final void put(String name, String value) {
        for (int i = 0; i < items.size(); i++) {
            FieldValue item = (FieldValue) items.elementAt(i);
            if (item.group != this.group) {
                continue;
            }
            if (name.equals(item.name)) {
                item.value = value;
                return;
            }
        }
        // XXX: What about the flags?
        add(new FieldValue(name, value, null));
    }


    /** Check if the form is valid. Returns an error message if it isn't valid
     * or null if it is */
    public final String validate() {
        StringBuffer error = null;
        for (int i = 0; i < items.size(); i++) {
            FieldValue item = (FieldValue) items.elementAt(i);
            if (item.group != this.group) {
                continue;
            }
            // Items with bit 1 of flags set are not required; only InputItem values are checked.
            if ((item.flags & 1) == 0 && item.name != null && item.value instanceof InputItem) {
                InputItem input = (InputItem) item.value;
                String text = input.getText();
                if (text == null || Utils.isBlank(text)) {
                    if (error == null) {
                        // Builds one message listing every empty field, e.g. "<missing.text> A,
                        // B".
                        error = new StringBuffer(LocalizedStrings.translate("missing.text") + ' ');
                    } else {
                        error.append(", ");
                    }
                    String label = input.getValueText();
                    error.append(label != null ? label : "no label (null)");
                }
            }
        }
        // Nothing is marked or persisted unless every required field has text.
        if (error != null) {
            return error.toString();
        }

        // Save the non-volatile data
        for (int i = 0; i < items.size(); i++) {
            FieldValue item = (FieldValue) items.elementAt(i);
            if (item.group != this.group) {
                continue;
            }
            if (item.name == null) {
                continue;
            }
            // Mark the item so that it is included when exporting
            item.editable = true;

            // Persist the value if it is flagged or depends on another field;
            // a dependent value is stored empty unless that field is "true"
            if ((item.flags & 8) != 0 || item.askSaveId != null) {
                // A dependent value is stored as "" unless the field named by askSaveId has the
                // text "true".
                Preferences.setValue(item.name, item.askSaveId == null || "true".equals(findByName(item.askSaveId).getText()) ? item.getText() : "", true);
            }
        }
        return null;
    }

    /**
     * Searches all groups and returns the first match; name must not be null.
     */
    public final FieldValue findByName(String name) {
        for (int i = 0; i < items.size(); i++) {
            FieldValue item = (FieldValue) items.elementAt(i);
            if (name.equals(item.name)) {
                return item;
            }
        }
        return null;
    }

}
