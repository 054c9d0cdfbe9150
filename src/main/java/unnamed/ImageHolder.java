package unnamed;

import javax.microedition.lcdui.Image;

/** Holds one image, such as the map loading screen's background. */
public final class ImageHolder {
    public Image image;

    public ImageHolder(Image image) {
        this.image = image;
    }
}
