/*
 * Plays a one-shot explosion animation centred on another sprite's position. Each setState call
 * advances through the frame sequence once the frame time has passed. On reaching the last frame
 * the effect removes itself from the screen list, the entity list and its parent list.
 */
import java.util.Vector;

public class AnimatedEffect extends Sprite {
    public Vector parentList;
    public static int[][] FRAMES = new int[][]{{0, 1, 2}};

    public AnimatedEffect(Screen screen, Frame[] frames, int layer, Sprite source, Vector vec) {
        super(screen, frames, layer);
        offsetX = -(width / 2);
        offsetY = -(height / 2);
        x = source.x;
        y = source.y;
        parentList = vec;
        frameTime = 200L;
        timestamp = System.currentTimeMillis();
    }

    public void dispose() {
        Screen.objects.removeElement(this);
        MgsClient.entities.removeElement(this);
        if (parentList != null) {
            parentList.removeElement(this);
        }

    }

    public void setState(int keyState) {
        if (frames == BattleScreen.instance.bigExplosionSprites) {
            frameTime = 350L;
        }

        // Disposal is checked before advancing, so the final frame stays drawn until the tick
        // after it is reached.
        if (frameIndex == frameCount - 1) {
            dispose();
        }

        if (System.currentTimeMillis() - timestamp >= frameTime) {
            animationStep = animationStep + 1 & 0xffff;
            frameIndex = FRAMES[sequenceIndex][animationStep % FRAMES[sequenceIndex].length];
            timestamp = System.currentTimeMillis();
        }

    }
}
