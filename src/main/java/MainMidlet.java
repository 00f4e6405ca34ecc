/*
 * Entry point of the MIDlet: on first start it loads the string table and creates the game client,
 * and it offers static helpers that read a whole packaged resource into memory and end the
 * application through the single saved instance.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.midlet.MIDlet;

public class MainMidlet extends MIDlet
{
    public static MainMidlet instance = null;
    public static InputStream resourceStream = null;
    public static String resourcePath = "/resource1.pak";
    public static int pendingCount = 0;
    private boolean started = false;

    public MainMidlet()
    {
	super();
	// loadResource and exitApp reach the MIDlet through this static field, so both need a
	// constructed instance.
	instance = this;
    }

    // Load, on the first start only: the platform calls this again on each resume
    public void startApp()
    {
        if (started) {
            return;
        }
        started = true;
        try {
	    Strings.load("/lang.dat");
            new MgsClient(this);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    public void destroyApp(boolean unconditional)
    {
    }

    // Pause
    public void pauseApp()
    {
    }
    public static void exitApp()
    {
	instance.destroyApp(true);
	instance.notifyDestroyed();
	// After exit the field is null, so no helper that uses instance may run afterward.
	instance = null;
    }
    /*
     * load/unload resource file
     */

    public static byte[] loadResource(String filename) throws Exception
    {
        // Callers pass names without a leading slash; it is added here so the name resolves from
        // the root of the resources.
        InputStream resIn = instance.getClass().getResourceAsStream("/" + filename);

        int fetch = 0;
        ByteArrayOutputStream resOut = new ByteArrayOutputStream();

        // copy the resource byte by byte
        while ((fetch = resIn.read()) != -1) {
            resOut.write(fetch);
        }
        byte[] resBuff = resOut.toByteArray();
        return resBuff;
    }

    public static void closeStream()
    {
        if (resourceStream != null) {
            try {
                resourceStream.close();
                resourceStream = null;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
