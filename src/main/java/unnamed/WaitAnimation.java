/*
 * Draws a wait screen: diagonal stripes, then either a ring or an eight-dot clock, or a progress
 * bar and a white dialog with an overlay sprite, optional caption and animation strip. The
 * animation image, its frame geometry and the caption are static, so every instance shares them.
 * The first constructor that finds the animation preference loads the image. Each draw call
 * advances a frame counter on a 90 ms clock, and a progress of -1 resets it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class WaitAnimation {

    /**
     * Eight positions around a circle in thousandths of the radius, paired by index with yOffsets;
     * draw scales them by outerRadius / 1000.
     */
    private final int[] xOffsets = {
        0, 707, 1000, 707, 0, -707, -1000, -707
    };

    private final int[] yOffsets = {
        1000, 707, 0, -707, -1000, -707, 0, 707
    };

    /**
     * Eight dot colors parsed from the color table; while null, draw shows the ring instead of the
     * clock.
     */
    private int[] colors = null;

    private long startTime = -1;

    private int frame = 0;

    private static Sprite animImage;
    private static int frameWidth;
    private static int frameHeight;
    private static int frameCount;

    private static WrappedText caption;


    public WaitAnimation() {
        this(Preferences.getString("waitscreen.animation.colortable", null));
    }


    public WaitAnimation(String colorTable) {
        if (colorTable != null) {
            String[] items = Utils.split(colorTable, ',');

            // A color table definition currently requires exactly
            // 8 colors
            if (items.length == 8) {
                // Decode the table
                colors = new int[8];
                for (int i = 0; i < 8; i++) {
                    try {
                        // Entries are hexadecimal RGB; an unparsable entry gets a fixed fallback
                        // color instead of dropping the whole table.
                        colors[i] = Integer.parseInt(items[i], 16);
                    } catch (NumberFormatException e) {
                        colors[i] = 0xa0a0a0;
                    }
                }
            }
        }

        // Load the animation
        if (animImage == null) {
            String animation = Preferences.getString("animation", null);
            if (animation != null && !Utils.isBlank(animation)) {
                // Expects at least three comma-separated integers: frame width, frame height and
                // frame count.
                String[] items = Utils.split(animation, ',');
                animImage = Pictures.loadResource("animation.png");
                frameWidth = Integer.parseInt(items[0]);
                frameHeight = Integer.parseInt(items[1]);
                frameCount = Integer.parseInt(items[2]);
            }
        }
    }


    /**
     * progress is a percentage for the ring sweep and bar width. A phase of -1 means no fade; any
     * other phase is read as a step out of 20.
     */
    public final void draw(Graphics g, int barHeight, Sprite overlay, int progress, int phase) {
        if (progress == -1) {
            startTime = -1;
            frame = 0;
            return;
        }

        int width = GameCanvas.instance.getWidth();
        int height = GameCanvas.instance.getHeight();
        if (startTime == -1) {
            startTime = System.currentTimeMillis();
        } else {
            long time = System.currentTimeMillis() - startTime;

            // 90ms a frame
            if (time >= 90) {
                frame++;
                // Carries the overshoot into the next frame; e.g. time 100 moves startTime back 10
                // ms. At most one frame is advanced per call.
                startTime = System.currentTimeMillis() - (time - 90);
            }
        }

        // Draw the background
        g.setColor(0x000000);

            // Draw diagonal stripes
            int d = 2 * Math.max(width, height);
            // Lines from (0,d) to (d,0) every 3 pixels, starting at twice the larger screen side,
            // cover the whole screen with diagonals.
            while (d > 0) {
                g.drawLine(0, d, d, 0);
                d -= 3;
            }

        // Set the animation color
        int background = Binder.getDefault(0).color;
        int r1 = (background >> 16) & 0xff;
        int g1 = (background >>  8) & 0xff;
        int b1 = background & 0xff;
        if (phase != -1 && animImage == null) {
            // Make the color lighter while fading when there's no
            // animation image
            int a = phase < 10 ? phase : 20 - phase;
            r1 += ((255 - r1) * a) / 10;
            g1 += ((255 - g1) * a) / 10;
            b1 += ((255 - b1) * a) / 10;
        }
        g.setColor(r1 << 16 | g1 << 8 | b1);

        if (caption == null && animImage == null) {
            // Unless the image or a caption is used, draw the animation
            int x = width / 2;
            int y = 3 * height / 5;
            if (colors == null) {
                g.drawArc(x - width / 8 + 1, y - width / 8 + 1,
                        width / 4 - 2, width / 4 - 2, 0, 360);
                g.drawArc(x - width / 8 + 2, y - width / 8 + 2,
                        width / 4 - 4, width / 4 - 4, 0, 360);
                // The sweep starts at 90 degrees and covers progress percent of a turn; e.g. 25
                // gives 90 degrees, while 100 wraps to a zero sweep.
                g.fillArc(x - width / 8,     y - width / 8,
                        width / 4,     width / 4,     90, (progress * 360 / 100) % 360);
            } else {
                // Draw the clock
                int midX = width / 2;
                int midY = height / 2;
                int outerRadius = Math.min(midX, midY) / 4;
                int dotSize = Math.min(width, height) / 16;
                int f = frame % 8;
                for (int i = 0; i < 8; i++) {
                    // Shifting the position index by the frame makes the dots rotate one position
                    // per frame; with f 0, color i sits at position (7+i)%8.
                    int colorIndex = (7 - f + i) % 8;
                    int x1 = midX + outerRadius * xOffsets[colorIndex] / 1000 - dotSize / 2;
                    int y1 = midY + outerRadius * yOffsets[colorIndex] / 1000 - dotSize / 2;
                    g.setColor(colors[i]);
                    g.fillArc(x1, y1, dotSize, dotSize, 0, 360);
                }
            }
            return;
        }

        // If there has been a caption set or there is a wait
        // image present, show an animation.

        // Draw the progress bar
        g.fillRect((Config.width - Config.layoutWidth) / 2, Config.height - barHeight, progress * Config.layoutWidth / 100, barHeight);

        // Draw an indication that we are waiting
        g.setColor(Binder.getDefault(0).color);

        // Show an animation
        if (phase != -1 || caption != null) {
            WrappedText wt = caption;
            // The dialog pads the overlay by 8 pixels on each side. A caption adds its height plus
            // 8 and may widen the dialog to the caption width plus 16.
            int dialogWidth  = overlay.getWidth() + 16;
            int dialogHeight = overlay.getHeight() + 16;
            if (wt != null) {
                dialogHeight += wt.getHeight() + 8;
                dialogWidth = Math.max(dialogWidth, wt.width + 16);
            }
            int dialogX = (Config.width - dialogWidth) / 2;
            int dialogY = (Config.height  - dialogHeight) / 3;
            int sprX = (Config.width - overlay.getWidth()) / 2;
            int sprY = dialogY + 8;

            // Draw a white dialog box
            g.setColor(0xffffff);
            g.fillRect(dialogX, dialogY, dialogWidth, dialogHeight);
            g.setColor(Binder.getDefault(0).borderColor);
            g.drawRect(dialogX, dialogY, dialogWidth, dialogHeight);

            // Draw the image
            g.drawImage(overlay.getImage(), sprX, sprY,
                    Graphics.TOP | Graphics.LEFT);

            // Draw the caption
            if (wt != null) {
                GameCanvas.applyFont(Binder.getDefault(0), g);
                wt.draw(g, dialogX + 8, dialogY + 16 + overlay.getHeight(),
                        Graphics.HCENTER);
            }

            if (phase != -1) {
                // Draw the animation (shapes)
                int f = phase * frameCount / 20;
                if (animImage != null && f % frameCount < frameCount - 1) {
                    GameCanvas.drawTiled(g, animImage, sprX + frameWidth,
                            sprY + frameHeight, f % frameCount, frameCount - 1, 1);
                }
            }
        }
    }


    public static void setCaption(String s) {
        // The caption wraps at four fifths of the layout width. Clearing it with null, when there
        // is also no animation image, brings back the ring or clock.
        caption = s == null ? null : new WrappedText(Binder.getDefault(0), s, Config.layoutWidth * 4 / 5);
    }


}
