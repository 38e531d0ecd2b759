/*
 * Something drawable that exposes one image and its width and height.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public interface Sprite {

    public Image getImage();

    public int getWidth();

    public int getHeight();

}
