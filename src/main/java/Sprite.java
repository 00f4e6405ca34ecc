/*
 * Animated game object: it holds a frame array, a position with offset and margin, and on
 * construction queues itself on a screen to be added at the next applyChanges. It paints its
 * current frame and tests box overlap with another sprite.
 */
import javax.microedition.lcdui.Graphics;

public class Sprite
{
    public static int bitShift = 10;
    /**
     * Half of one fixed-point unit: with bitShift 10 this is 512.
     */
    public static int halfUnit = (1 << bitShift) / 2;

    public static Screen screen;
    public static MgsClient game;

    public long timestamp;
    public long frameTime;
    public int fixedY;
    public int fixedX;

    public int speedY;
    public int speedX;
    public int x;
    public int y;
    public int previousX;
    public int previousY;
    public int offsetX;
    public int offsetY;
    public int layer;
    public int width;
    public int height;
    public int animationStep;

    public int sequenceIndex;
    public int flags;
    public int tag;
    public int margin = 0;
    public int frameCount;
    public int frameIndex;

    public Frame[] frames;

    public boolean visible = true;

    public Sprite(Screen p_screen, Frame[] p_frames, int p_layer)
    {
        frames = p_frames;
        layer = p_layer;
        frameCount = p_frames.length;
        frameIndex = 0;
        // screen is static, so each new sprite replaces it for all sprites.
        screen = p_screen;
        screen.queueAdd(this);

        if (p_frames[0] != null) {
            width = p_frames[0].width;
            height = p_frames[0].height;
        }
    }
    public int getState()
    {
        return 0;
    }

    public void setState(int state)
    {
    }
    public void paint(Graphics g, int offsetX, int offsetY)
    {
        // frameIndex must stay below frameCount; SplashScreen, for example, wraps it before
        // painting.
        frames[frameIndex].draw(g, x + this.offsetX + offsetX, y + this.offsetY + offsetY, frames[frameIndex].index);
    }

    public boolean collidesWith(Sprite sprite)
    {
        int topA = y + offsetY + margin;
        int bottomA = y + height + offsetY - margin;
        int leftA = x + offsetX + margin;
        int rightA = x + width + offsetX - margin;
        int topB = sprite.y + sprite.offsetY + sprite.margin;
        int bottomB = sprite.y + sprite.height + sprite.offsetY - sprite.margin;
        int leftB = sprite.x + sprite.offsetX + sprite.margin;
        int rightB = sprite.x + sprite.width + sprite.offsetX - sprite.margin;

        // Strict comparisons mean touching edges do not count: a box at x 0 with width 10 and one
        // at x 10 do not collide, and a margin of 2 shrinks each box by 2 on every side.
        if ((leftA < rightB) && (rightA > leftB) && (topA < bottomB) && (bottomA > topB)) {
            return true;
        }
        return false;
    }
}
