package unnamed;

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
    
    public final String getText() {
        if (value instanceof String) {
            return (String) value;
        }
                    
        if (value instanceof InputItem) {
            InputItem ii;
            String base = (ii = (InputItem) value).getString();
            // masked input
            if (ii.constraints == 256) {
                if (!"".equals(base)) base = Utils.maskText(ii.getRawText());
            }                
            
            return base;
        } else if (value instanceof ChoiceList) {
            ChoiceList q = (ChoiceList) value;
            String[] itms = (options == null)?q.items:options;
            
            if (q.kind == 2) {
                StringBuffer sb = new StringBuffer();
                for (int i = 0; i < q.checked.length; i++) {
                    if (q.checked[i]) {
                        if (sb.length() > 0) sb.append(',');
                        sb.append(itms[i]);
                    }
                }
                
                return sb.toString();
            } else {
                return itms[q.selected];
            }
        } else if (value instanceof TextCell) {
            return ((TextCell) value).getText();
        }
        
        return value == null?"":value.toString();
    }

}
