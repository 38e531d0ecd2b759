package unnamed;

import javax.microedition.lcdui.Image;

/** Sprite control implemented with a static image. */
public final class ImageHolder implements Sprite {
	private final Image image;

	/**
	 * The constructor rejects null, so getWidth, getHeight and hashCode always have an image to
	 * read.
	 */
	public ImageHolder(final Image image) {
		if (image == null) {
			throw new IllegalArgumentException("image can not be null");
		}
		this.image = image;
	}

	public final Image getImage() {
		return image;
	}

	public final int getWidth() {
		return image.getWidth();
	}

	public final int getHeight() {
		return image.getHeight();
	}

	/**
	 * Two holders are equal when their images are equal, matching hashCode, which returns the
	 * image's hash.
	 */
	public final boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}

		if (!(obj instanceof ImageHolder)) {
			return false;
		}

		final ImageHolder sprite = (ImageHolder) obj;

		if (image != null ? !image.equals(sprite.image) : sprite.image != null) {
			return false;
		}

		return true;
	}

	/**
	 * Returns a hash code value for this {@link ImageHolder} object.
	 * 
	 * @return hash code value of the held image.
	 */
	public final int hashCode() {
		if (image != null) {
			return image.hashCode();
		}
		return 0;
	}
}
