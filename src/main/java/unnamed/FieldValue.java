/*
 * Holds a named form value, together with link and option data, and renders it as text through
 * getText according to the value's runtime type.
 */
package unnamed;

import javax.microedition.lcdui.Choice;

/** Named field value. */
public final class FieldValue {
    public int flags;

    public String href;
    public Object value;    

    public String name;
    
    public String cref;
    public int group;
    
    public boolean editable;
    
    public String[] options;
    
    public String askSaveId;
    
    public FieldValue(String name, Object value, String[] options) {
        this.name = name;
        this.value = value;
        
        this.options = options;
    }
    
    /**
     * A string is returned as is. An InputItem gives its text, masked when its constraints equal
     * 256 and the text is non-empty. A ChoiceList gives labels, taken from options when set, which
     * must then cover every entry index. A TextCell gives its text, and null gives "".
     */
    public final String getText() {
        if (value instanceof String) {
            return (String) value;
        }
                    
        if (value instanceof InputItem) {
            InputItem input;
            String base = (input = (InputItem) value).getString();
            // masked input
            if (input.constraints == 256) {
                if (!"".equals(base)) base = Utils.maskText(input.getRawText());
            }                
            
            return base;
        } else if (value instanceof ChoiceList) {
            ChoiceList list = (ChoiceList) value;
            String[] labels = (options == null)?list.items:options;
            
            if (list.kind == Choice.MULTIPLE) {
                StringBuffer sb = new StringBuffer();
                for (int i = 0; i < list.checked.length; i++) {
                    if (list.checked[i]) {
                        // Labels are comma-joined without spaces, so entries 0 and 2 checked in
                        // [a, b, c] give "a,c".
                        if (sb.length() > 0) sb.append(',');
                        sb.append(labels[i]);
                    }
                }
                
                return sb.toString();
            } else {
                return labels[list.selected];
            }
        } else if (value instanceof TextCell) {
            return ((TextCell) value).getText();
        }
        
        return value == null?"":value.toString();
    }

}
