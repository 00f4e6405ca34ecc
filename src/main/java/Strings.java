/*
 * Splits a text resource on newlines into a static array, which get then reads by index.
 */
import java.util.Vector;

public class Strings
{
    public static String[] texts = new String[0];

    /*
     * reads the texts of the game, one a line, from a UTF-8 resource
     */
    public static void load(String path) throws Exception
    {
        // The path's first character is dropped, so "/texts.txt" loads "texts.txt".
        String all = new String(MainMidlet.loadResource(path.substring(1)), "UTF-8");
        Vector list = new Vector();
        int start = 0;
        int end;

        while ((end = all.indexOf('\n', start)) != -1) {
            list.addElement(all.substring(start, end));
            start = end + 1;
        }
        // Text after the last newline is always kept, so a trailing newline adds an empty final
        // entry.
        list.addElement(all.substring(start));
        texts = new String[list.size()];
        list.copyInto(texts);
    }

    public static String get(int index)
    {
        return texts[index];
    }
}
