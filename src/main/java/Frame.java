/*
 * Wraps one image decoded from a packaged resource, keeps its width and height as shorts, and
 * draws it with its top-left corner at the given point.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Frame
{
    public int anchor = Graphics.LEFT | Graphics.TOP;

    public int index;
    public Image image;
    public short width;
    public short height;

    public Frame(String filename) throws Exception
    {
        byte[] fileBuff = null;

        fileBuff = MainMidlet.loadResource(filename);
        image = Image.createImage(fileBuff, 0, fileBuff.length);
        // Only the decoded image is kept; the raw bytes are dropped here.
        fileBuff = null;
        width = (short) image.getWidth();
        height = (short) image.getHeight();
    }

    public void draw(Graphics g, int x, int y, int flipType)
    {
        g.drawImage(image, x, y, Graphics.LEFT | Graphics.TOP);
    }
}
