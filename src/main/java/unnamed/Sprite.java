package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An animated picture with hit boxes.
 * An animation is a short[]: its frame count F, then per frame its duration in
 * milliseconds and the index where its block starts; a block is
 * [N, N x (kind, x, y, w, h), M, M x (image, srcX, srcY, dx, dy, w, h)]:
 * the hit boxes, then the parts of the placeholder images drawn around the pivot.
 */
public final class Sprite {
    /** Resource id of placeholder image 0; image i is IMAGE_BASE + i. */
    private static final int IMAGE_BASE = 7 << 16;
    private static final Image[] images = new Image[32];
    private final short[][] animations;
    private short[] data;
    public int dataPos;
    public int frame;
    public int timeOffset;
    private int loops;
    private int playsLeft;
    private boolean finished;
    public int x;
    public int y;
    public int auxX;
    public int auxY;
    public int type;
    public int life;

    public Sprite(short[] animation, boolean loop) {
        this(new short[][] { animation }, loop);
    }

    public Sprite(short[][] animations, boolean loop) {
        this.animations = animations;
        setAnimation(0, loop ? -1 : 1, false);
    }

    /** Plays an animation from its first frame: loops -1 for ever, 0 holds the frame, n times. */
    public final void setAnimation(int index, int loops, boolean hold) {
        data = animations[index];
        setFrame(0, loops, hold);
    }

    public final void setFrame(int frame, int loops, boolean hold) {
        this.loops = hold ? 0 : loops;
        setFrame(frame);
    }

    /** Shows a frame and plays on from it as the animation's loops say. */
    public final void setFrame(int frame) {
        this.frame = frame;
        dataPos = data[2 + frame * 2];
        playsLeft = loops;
        finished = false;
        timeOffset = 0;
        for (int i = 0; i < frame; ++i) {
            timeOffset += data[1 + i * 2];
        }
    }

    public final void update(int delta) {
        timeOffset += delta;
        if (loops == 0 || finished) {
            return;
        }
        int total = 0;
        for (int i = 0; i < data[0]; ++i) {
            total += data[1 + i * 2];
        }
        while (timeOffset >= total) {
            if (loops > 0 && --playsLeft <= 0) {
                finished = true;
                frame = data[0] - 1;
                dataPos = data[2 + frame * 2];
                return;
            }
            timeOffset -= total;
        }
        int time = timeOffset;
        int shown = 0;
        while (time >= data[1 + shown * 2]) {
            time -= data[1 + shown * 2];
            ++shown;
        }
        frame = shown;
        dataPos = data[2 + shown * 2];
    }

    public final boolean isFinished() {
        return finished;
    }

    public final int getFrameCount() {
        return data[0];
    }

    public final short[] getData() {
        return data;
    }

    public final int shapeOffset() {
        return dataPos;
    }

    public final void draw(Graphics graphics, int x, int y) {
        int position = partsStart();
        int parts = data[position++];
        for (int part = 0; part < parts; ++part, position += 7) {
            graphics.drawRegion(image(data[position]), data[position + 1], data[position + 2], data[position + 5],
                    data[position + 6], 0, x + data[position + 3], y + data[position + 4], Graphics.TOP | Graphics.LEFT);
        }
    }

    public final int getWidth() {
        return bound(0, 2) - bound(0, 0);
    }

    public final int getHeight() {
        return bound(1, 2) - bound(1, 0);
    }

    public final int getOffsetX() {
        return -bound(0, 0);
    }

    public final int getOffsetY() {
        return -bound(1, 0);
    }

    private int partsStart() {
        return dataPos + data[dataPos] * 5 + 1;
    }

    // edge of the current frame's parts: axis 0 x / 1 y, side 0 low / 2 high
    private int bound(int axis, int side) {
        int position = partsStart();
        int parts = data[position++];
        int edge = 0;
        for (int part = 0; part < parts; ++part, position += 7) {
            int value = data[position + 3 + axis] + (side == 2 ? data[position + 5 + axis] : 0);
            if (part == 0 || (side == 2 ? value > edge : value < edge)) {
                edge = value;
            }
        }
        return edge;
    }

    private static Image image(int index) {
        if (images[index] == null) {
            images[index] = loadImage(IMAGE_BASE + index, 0, 1);
        }
        return images[index];
    }

    /** An image resource; the placeholder art has one palette at one scale. */
    public static Image loadImage(int id, int palette, int scale) {
        try {
            return Image.createImage(Game.getResource(id));
        } catch (Exception e) {
            return null;
        }
    }

    /** One animation: a short count, then the shorts. */
    public static short[] loadData(int id) {
        try {
            DataInputStream stream = Game.getResource(id);
            short[] animation = new short[stream.readShort()];
            for (int i = 0; i < animation.length; ++i) {
                animation[i] = stream.readShort();
            }
            stream.close();
            return animation;
        } catch (Exception e) {
            return null;
        }
    }

    public static short[][] loadFrames(int[] ids) {
        short[][] animations = new short[ids.length][];
        for (int i = 0; i < ids.length; ++i) {
            animations[i] = loadData(ids[i]);
        }
        return animations;
    }
}
