/*
 * Start-up and status screen. In mode 1 it shows the splash image with status text and sends a
 * request on its first update; otherwise it first cycles through numbered brand images for 1.5 s
 * each, then switches to the text view and, when auto-login is enabled, queues a login packet.
 * Each update advances the hourglass animation, handles keys and forces a repaint. paint draws
 * either the current brand image on white or the splash image above the text lines, newest first.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashScreen extends Screen
{
    public static SplashScreen instance;
    public static final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Placeholder until the constructor moves the text 2 pixels below the splash image.
     */
    public static int titleY = MgsClient.canvasHeight / 2 - font.getHeight() / 2;
    public static int lineHeight = font.getHeight();
    public static Vector lines = new Vector();
    public static Vector brandImages = new Vector();

    public long startTime = 0;

    public int state;
    public int phase;
    public int countdown;

    /**
     * Static and loaded once, so later splash screens share the same four frames.
     */
    public static Frame hourglass[];

    public int mode = 0;

    public Image splashImage;

    public boolean sendPending = false;
    public boolean running = true;
    public Sprite hourglassSprite;

    public SplashScreen(int p_mode)
    {
	this.status = 1;
        this.mode = p_mode;
        instance = this;

        try {
            if (hourglass == null) {
                hourglass = new Frame[4];
                for (int i = 0; i < hourglass.length; ++i) {
                    hourglass[i] = new Frame("hourglass" + i + ".png");
                }
            }

            byte[] resBuff = MainMidlet.loadResource("splash0.png");
            splashImage = Image.createImage(resBuff, 0, resBuff.length);
            titleY = splashImage.getHeight() + 2;

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (mode == 1) {
            sendPending = true;
            state = 1;
            // Mode 1 skips the brand images and starts on the text view.
            Screen.game.display.setCurrent(Screen.game);
        } else {
            state = 2;
            lines = new Vector();

            MgsClient.versionString += ", ME: " + MainMidlet.instance.getAppProperty("MIDlet-Version") 
				+ "," + System.getProperty("microedition.platform");
            lines.addElement(MgsClient.replaceFirst(Strings.get(69), "%U", MainMidlet.instance.getAppProperty("MIDlet-Version")));

            if (Screen.game.autoLoginEnabled == false) {
                lines.addElement(Strings.get(70));
            }

            brandImages = new Vector();
            int i = 0;
            Image img = null;
            // Loads brand0.png, brand1.png and so on until one fails to load; countdown ends equal
            // to the number found.
            while (true) {

                try {
                    img = Image.createImage("/brand" + i + ".png");
                    brandImages.addElement(img);
                    ++i;
                    ++countdown;
                } catch (Exception ex) {
                    break;
                }
            }
        }
        // The sprite is queued on this screen and is drawn at the top right only while phase is
        // non-zero.
        hourglassSprite = new Sprite(this, hourglass, 2);
        MainMidlet.closeStream();
        startTime = System.currentTimeMillis();
    }

    public static void addLine(String message)
    {
	String wrappedList[] = MgsClient.wrapText(message, MgsClient.canvasWidth, SplashScreen.font);

        // Pieces are added last-first because paint walks the list backwards: wrapped parts a, b
        // are stored as b, a and drawn a then b.
        for (int i = wrappedList.length - 1; i > -1; --i) {
            lines.addElement(wrappedList[i]);
        }
    }

    public void update()
    {
        ++hourglassSprite.frameIndex;
        // Wraps the frame index to 0..3 so it stays inside the hourglass frames.
        hourglassSprite.frameIndex = hourglassSprite.frameIndex % hourglass.length;

        if (mode == 1 && sendPending == true) {
            try {
                Packet packet = new Packet(2, NetworkSync.instance.requestId, 3);
                packet.writeInt(102);
                NetworkSync.instance.enqueue(packet);
                sendPending = false;
                // Blocks until the previous network loop has ended, which requires stop to have
                // been called, then starts a new thread to deliver the packet.
                NetworkSync.instance.waitForThread();
                NetworkSync.instance.startThread();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // Every 1500 ms the front brand image is dropped; with three images countdown reaches 0
        // after about 4.5 s and the text view takes over.
        if (state == 2 && System.currentTimeMillis() - startTime >= 1500) {
            brandImages.removeElementAt(0);
            startTime = System.currentTimeMillis();
            --countdown;

            if (countdown == 0) {
                if (Screen.game.autoLoginEnabled) {
                    try {
                        lines.addElement(MgsClient.replaceFirst(Strings.get(72), "%U", Screen.game.savedUser));
                        lines.addElement(Strings.get(61));
                        // Login request: type 1 with id -2 since no session exists yet, action 1,
                        // then user, password, a short 10, the version string and a false flag.
                        Packet packet = new Packet(1, -2, 1);
                        packet.writeString(game.savedUser);
                        packet.writeString(game.savedPass);
                        packet.writeShort(10);
                        packet.writeString(MgsClient.versionString);
			packet.writeBoolean(false);
                        NetworkSync.instance.username = Screen.game.savedUser;
                        NetworkSync.instance.enqueue(packet);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                state = 1;
            }
        }
        // Key bit 0x100 appends the last network cycle time to the text and clears all key bits.
        if ((Screen.game.keyState & 0x100) != 0) {
            Screen.game.keyState = 0;
	    lines.addElement(Strings.get(104) + NetworkSync.instance.lastElapsed + "s");
        } else {
            if (state == 1 && Screen.game.keyState != 0) {
                // Phase 0 opens the settings form when no session exists, otherwise the main menu;
                // phase 2 waits for key bit 0x2000 and then queues a type 3, action 8 packet with
                // the current sequence.
                switch (phase) {
                    case 0:
                        if (NetworkSync.instance.needsLogin()) {
                            Screen.game.display.setCurrent(MgsClient.settingsForm);
                        } else {
                            Screen.game.display.setCurrent(MgsClient.mainMenu);
                        }
                        break;
                    case 2:
                        if ((Screen.game.keyState & 0x2000) != 0) {
                            try {
                                Packet packet = new Packet(3, NetworkSync.instance.requestId, 8);
				packet.writeInt(NetworkSync.instance.sequence);
                                NetworkSync.instance.enqueue(packet);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            lines.addElement(Strings.get(86));
                            phase = 0;
                            Screen.game.keyState = 0;
                        }
                }
            }
        }
        Screen.game.repaint();
        Screen.game.serviceRepaints();
    }
    // SplashScreen clean-up routine
    public void resetLists()
    {
        // Unlike the base version, this also clears the pending vectors and the static instance,
        // and drops the splash image.
        objects = new Vector();
        MgsClient.entities = new Vector();
        pendingAdds = new Vector();
        pendingRemoves = new Vector();
        instance = null;
        splashImage = null;
        brandImages = new Vector();
    }
    public void paint(Graphics g)
    {

        g.setColor(0x000000);
        g.fillRect(0, 0, MgsClient.canvasWidth, MgsClient.canvasHeight);
        Image img = null;

        switch (state) {
            case 1:
                g.setColor(0x000000);
                g.fillRect(0, 0, MgsClient.canvasWidth, MgsClient.canvasHeight);

                if (splashImage != null) {
                    g.drawImage(splashImage, MgsClient.canvasWidth / 2, 0, Graphics.HCENTER | Graphics.TOP);
                }
                // Text colour starts at 0x55A81D and each later line loses 12 per channel, floored
                // at 0, so the fourth line drawn gets 0x318400.
                g.setColor((0x55 << 16) | (0xA8 << 8) | 0x1D);
                g.setFont(font);
                int drawY = titleY;
                int el = 0;
                int r = 0x55;
                int gr = 0xA8;
                int b = 0x1D;
                int step = 12;

                for (int i = lines.size() - 1; i > -1; --i) {
                    g.setColor((Math.max(0, r - step * el) << 16) | (Math.max(0, gr - step * el) << 8) | Math.max(0, b - step * el));
                    g.drawString((String) lines.elementAt(i), MgsClient.canvasWidth / 2, drawY + lineHeight * el, Graphics.HCENTER | Graphics.TOP);
                    ++el;
                }
                if (phase != 0) {
                    hourglassSprite.paint(g, MgsClient.canvasWidth - hourglassSprite.width, 0);
                }
                break;
            case 2: // logo
                // Shows the first remaining brand image; update removes one every 1500 ms.
                img = (Image) brandImages.elementAt(0);
                g.setColor(0xFFFFFF);
                g.fillRect(0, 0, MgsClient.canvasWidth, MgsClient.canvasHeight);
                g.drawImage(img, MgsClient.canvasWidth / 2, MgsClient.canvasHeight / 2, Graphics.HCENTER | Graphics.VCENTER);

                break;
        }
    }
}
