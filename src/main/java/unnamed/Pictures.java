package unnamed;

import javax.microedition.lcdui.Image;

public final class Pictures {
	public static final byte[] gif87Signature = {71, 73, 70, 56, 55, 97};

	/**
	 * Standard GIF header.
	 */
	public static final byte[] gif89Signature = {71, 73, 70, 56, 57, 97};

	public static Sprite createPicture(final byte[] buffer) throws Exception {
		// Only buffers beginning with one of the signatures become AnimatedImage; shorter buffers
		// never match and go to Image.createImage.
		return startsWith(buffer, gif87Signature) || startsWith(buffer, gif89Signature) ? new AnimatedImage(buffer) : (Sprite) new ImageHolder(Image.createImage(buffer, 0, buffer.length));
	}


	private static boolean startsWith(final byte[] data, final byte[] header) {
		if (data.length < header.length) {
			return false;
		}
		for (int i = 0; i < header.length; i++) {
			if (data[i] != header[i]) {
				return false;
			}
		}
		return true;
	}

	public static Sprite loadFromUri(final String href) {
		// Drops the first seven characters and everything from the first '?'; href needs a '?' at
		// index 7 or later, or substring throws.
		final String resourceName = href.substring(7, href.indexOf('?'));
		return loadResource(resourceName);
	}

	/**
	 * Loads an image from the application's resources; a leading slash is
	 * added to the name when missing.
	 * 
	 * @param resourceName
	 *            the name of the resource
	 * @return the loaded image, or <code>null</code> if it can not be loaded
	 */
	public static Sprite loadResource(final String resourceName) {
		try {
			return wrap(Image.createImage(resourceName.charAt(0) == '/' ? resourceName : new StringBuffer().append("/").append(resourceName).toString()));
		} catch (final Exception error) {
			error.printStackTrace();
			return null;
		}
	}


	/**
	 * null stays null and a Sprite is returned as is; anything else must be an Image.
	 */
	public static Sprite wrap(final Object image) {
		return image == null ? null : image instanceof Sprite ? (Sprite) image : new ImageHolder((Image) image);
	}

	private Pictures() {
	}
}
