/*
 * Base for game screens: update and paint are empty hooks for subclasses, while static vectors
 * shared by all screens hold the live objects and the sprites waiting to be added or removed.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Screen
{
    public static MgsClient game;
    public static Vector objects = new Vector();
    public static Vector pendingAdds = new Vector();
    public static Vector pendingRemoves = new Vector();

    public int status = 0;

    public void update()
    {
    }
    public void paint(Graphics g)
    {
    }

    /**
     * Pending changes are applied here in one step, removals first, and each is mirrored in the
     * client's entity list.
     */
    public void applyChanges()
    {
        for (int i = 0; i < pendingRemoves.size(); ++i) {
            Sprite sprite = (Sprite) pendingRemoves.elementAt(i);
            objects.removeElement(sprite);
            MgsClient.entities.removeElement(sprite);
            pendingRemoves.removeElement(sprite);
        }
        for (int i = 0; i < pendingAdds.size(); ++i) {
            Sprite sprite = (Sprite) pendingAdds.elementAt(i);
            objects.addElement(sprite);
            game.addEntity(sprite);
            pendingAdds.removeElement(sprite);
        }
    }

    public void queueAdd(Sprite sprite)
    {
        pendingAdds.addElement(sprite);
    }

    public void queueRemove(Sprite sprite)
    {
        pendingRemoves.addElement(sprite);
    }
    /**
     * Swaps in fresh vectors rather than clearing the old ones, so anything still holding the old
     * vectors keeps their contents.
     */
    public void resetLists()
    {
        objects = null;
        objects = new Vector();
        MgsClient.entities = null;
        MgsClient.entities = new Vector();
    }
}
