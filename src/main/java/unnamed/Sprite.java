package unnamed;

import javax.microedition.lcdui.Image;

public interface Sprite {

    public Image getImage();

    public int getWidth2();

    public int getHeight2();

}
