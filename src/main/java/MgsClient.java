/*
 * Runs a networked tank game client on a MIDP canvas. It builds the login, menu, chat and info
 * screens, turns their commands into Packets queued on NetworkSync, and runs a loop thread that
 * polls one server response per frame. Each response goes to handleMessage, which dispatches on
 * its leading short, then the loop updates the current Screen about every 50 ms. Much of the state
 * is held in static fields shared by both paths, such as playerValues, turnIndex, playerCount and
 * the screen references, so the command handler and the message handler must agree on them. The
 * constructor must finish first: it loads settings, wires Screen.game and Sprite.game to this
 * instance and starts the loop.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class MgsClient extends Canvas implements CommandListener, Runnable {

	/**
	 * Written as a byte into the join and host request packets.
	 */
	public static int tileSize;
	/**
	 * Defaults to 8 and is replaced by server message 24; the level list offers player counts from
	 * 2 up to this value.
	 */
	public static int maxLevel;
	/**
	 * Minimum gap in milliseconds between two ping warning alerts in run.
	 */
	public static int pingWarnIntervalMs;
	/**
	 * Shared by nearly every screen, so commandAction picks the Back target by checking which
	 * Displayable sent the command.
	 */
	public static Command backCommand;
	public Command loginCommand = new Command(Strings.get(24), Command.OK, 1);
	public Command registerCommand = new Command(Strings.get(32), Command.SCREEN, 2);
	public Command acceptCommand = new Command(Strings.get(45), Command.OK, 1);
	public Command declineCommand = new Command(Strings.get(46), Command.BACK, 2);
	public Command sendMessageCommand = new Command(Strings.get(76), Command.OK, 1);
	public Command sendNameCommand = new Command(Strings.get(80), Command.OK, 1);
	public Command closeCommand = new Command(Strings.get(3), Command.OK, 1);
	/**
	 * Has the same label as loginCommand; its request differs from a login only in the final
	 * boolean, which is true here.
	 */
	public Command connectCommand = new Command(Strings.get(24), Command.OK, 1);
	public Command statsCommand = new Command(Strings.get(112), Command.OK, 1);
	public static List startList;
	public static List menuList;
	public static List levelList;
	public static List gameMenu;
	public static List playersList;
	public static ChoiceGroup tankChoice;
	public static ChoiceGroup autoLoginChoice;
	public static ChoiceGroup pingWarningChoice;
	public static TextField usernameField;
	public static TextField passwordField;
	public static TextField nameField;
	public static int initialValue;
	public static int lastValue;
	/**
	 * Number of player slots in the game being hosted; slot 0 is always the local player.
	 */
	public static int playerCount;
	/**
	 * Next slot to fill when a join request is accepted; it starts at 1 because slot 0 already
	 * holds the host's tank.
	 */
	public static int turnIndex;
	public static int selectedTank;
	public static int tankCount;
	public static String[] playerNames;
	public static String[] tankTitles;
	public static String[] pairTitles;
	public static String[] startItems;
	public static String[] gameMenuItems;
	public static String[] mainMenuItems;
	/**
	 * Parallel to the labels of menuList, so a selected index maps straight to the id sent to the
	 * server.
	 */
	public static int[] menuIds;
	public static int[] playerIds;
	public static String fieldNameA;
	public static String fieldNameB;
	public static String fieldNameC;
	public static int canvasWidth;
	public static int canvasHeight;
	public Sprite currentEntity;
	public static Vector entities;
	public static Vector keyHistory;
	public Display display;
	public Screen gameState;
	public static Form helpForm;
	public static Form infoForm;
	public static Form settingsForm;
	public static Form joinRequestForm;
	public static Form messageForm;
	public static TextBox messageBox;
	public static Form inputForm;

	public static Form tutorialForm;
	
	public static Form statsForm;
	public static Form connectForm;
	
	public static Form expiredForm;

	/**
	 * Bit mask of held keys; keyPressed sets a bit and keyReleased clears the same bit.
	 */
	public int keyState;
	/**
	 * Copy of keyState taken on each press; run clears it on the second frame after the last
	 * press, so it marks a recent press rather than a held key.
	 */
	public int keyStateSnapshot;

	public static List mainMenu;

	/**
	 * Frames since the last key press; used only to time the clearing of keyStateSnapshot.
	 */
	public int idleFrames;

	/**
	 * Tank index for each player slot, sized to playerCount when hosting and replaced by the
	 * server's list when a game starts.
	 */
	public static int[] playerValues;

	/**
	 * These four values and the two flags below are what persistSettings stores, in a fixed order.
	 */
	public String savedUser;
	public String savedPass;
	public int savedTank;
	public boolean autoLoginEnabled;

	public static String versionString;

	public static boolean firstRun;
	public static boolean tutorialPending;

	/**
	 * Time of the last ping warning, compared with pingWarnIntervalMs.
	 */
	public long lastWarningTime;
	public static boolean pingWarningEnabled;

	public static boolean[] flagArray;

	static {

		tileSize = 8;
		maxLevel = 8;
		pingWarnIntervalMs = 20000;

		initialValue = 5;

		lastValue = 0;
		// These defaults match the three-slot playerValues array created below; choosing from the
		// level list replaces all of them.
		playerCount = 3;
		turnIndex = 1;
		selectedTank = 0;

		tankCount = 3;
		
		tankTitles = new String[] { Strings.get(7), Strings.get(8), Strings.get(9) };
		pairTitles = new String[] { Strings.get(10), Strings.get(11) };
		startItems = new String[] { Strings.get(24) };

		gameMenuItems = new String[] { Strings.get(74), Strings.get(51), Strings.get(39), Strings.get(97),
				Strings.get(101), Strings.get(3) };
		mainMenuItems = new String[] { Strings.get(36), Strings.get(37), Strings.get(79), Strings.get(117),
				Strings.get(101), Strings.get(95), Strings.get(97), Strings.get(39), Strings.get(3) };

		fieldNameA = "a1";
		fieldNameB = "b1";
		fieldNameC = "c1";

		playerNames = null;
		versionString = "MGSClient: 1.7";
		
		menuIds = null;
		playerIds = null;

		helpForm = null;
		infoForm = null;

		settingsForm = null;

		joinRequestForm = null;

		messageForm = null;

		messageBox = null;

		inputForm = null;

		tutorialForm = null;

		statsForm = null;
		connectForm = null;
		expiredForm = null;

		entities = new Vector();
		keyHistory = new Vector();

		playerValues = new int[3];
		
		firstRun = false;
		pingWarningEnabled = false;
		tutorialPending = true;

		flagArray = new boolean[] { true, true, false, true };
		
		backCommand = new Command(Strings.get(16), Command.BACK, 1);
		
		tankChoice = null;
		autoLoginChoice = null;
		pingWarningChoice = null;
	}

	/**
	 * Persisted as the last boolean in the settings record; when set, the constructor offers a
	 * fourth tank.
	 */
	public boolean cheatEnabled;

	/**
	 * Must be called on startup before anything else here: settings are loaded before the settings
	 * form is built, so saved values appear as the initial field contents.
	 */
	public MgsClient(MIDlet midlet) throws Exception {

		keyState = 0;
		keyStateSnapshot = 0;
		
		savedUser = "";
		savedPass = "";
		savedTank = 0;
		autoLoginEnabled = false;
		cheatEnabled = false;
		
		lastWarningTime = 0;

		// A failure to start networking is only printed, and building the screens goes on.
		try {
			NetworkSync.instance.baseUrl = Strings.get(0);
			NetworkSync.instance.startThread();
			persistSettings(0);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		mainMenu = new List("", Choice.IMPLICIT, mainMenuItems, null);
		mainMenu.addCommand(backCommand);
		mainMenu.setCommandListener(this);

		connectForm = new Form(Strings.get(110));
		connectForm.append(Strings.get(111));
		connectForm.addCommand(backCommand);
		connectForm.addCommand(connectCommand);
		connectForm.setCommandListener(this);
		helpForm = new Form(Strings.get(97));
		helpForm.append(Strings.get(98));
		helpForm.addCommand(backCommand);
		helpForm.setCommandListener(this);

		infoForm = new Form(Strings.get(17));
		infoForm.append(Strings.get(18));
		
		infoForm.addCommand(backCommand);
		infoForm.setCommandListener(this);

		// Its single entry leads to the settings form, which holds the login fields.
		startList = new List(Strings.get(1), Choice.IMPLICIT, startItems, null);
		startList.setCommandListener(this);

		gameMenu = new List(Strings.get(1), Choice.IMPLICIT, gameMenuItems, null);
		gameMenu.addCommand(backCommand);
		gameMenu.setCommandListener(this);

		// Chat text is limited to 255 characters.
		messageBox = new TextBox(Strings.get(75), "", 0xff, TextField.ANY);
		messageBox.addCommand(backCommand);
		messageBox.addCommand(sendMessageCommand);
		messageBox.setCommandListener(this);

		inputForm = new Form(Strings.get(80));

		// The name sent with the join request is limited to 12 characters.
		nameField = new TextField(Strings.get(81), "", 12, TextField.ANY);

		inputForm.append(nameField);
		inputForm.addCommand(backCommand);
		inputForm.addCommand(sendNameCommand);
		inputForm.setCommandListener(this);
		tutorialForm = new Form(Strings.get(99));
		tutorialForm.append(Strings.get(100));

		tutorialForm.addCommand(closeCommand);
		tutorialForm.setCommandListener(this);
		expiredForm = new Form(Strings.get(114));
		expiredForm.append(Strings.get(115));
		expiredForm.addCommand(closeCommand);
		expiredForm.setCommandListener(this);

		settingsForm = new Form(Strings.get(24));
		settingsForm.addCommand(backCommand);
		settingsForm.addCommand(loginCommand);
		settingsForm.addCommand(registerCommand);

		// Both fields hold at most 12 characters and start with the values persistSettings loaded.
		usernameField = new TextField(Strings.get(26), savedUser, 12, TextField.ANY);
		passwordField = new TextField(Strings.get(27), savedPass, 12, TextField.ANY);
		
		// the fourth tank is only offered once it was chosen before or unlocked
		if(savedTank == 3 || cheatEnabled) {
			tankCount = 4;
		}
		
		// Tank icons are loaded as tank0.png, tank1.png and so on, one for each tank offered.
		Image[] tankIcons = new Image[tankCount];
		
		for(int i =0;i<tankIcons.length ;i++) {
			byte[] tankData = MainMidlet.loadResource("tank"+i+".png");
			tankIcons[i] = Image.createImage(tankData, 0, tankData.length);
		}

		settingsForm.append(usernameField);
		settingsForm.append(passwordField);
		String[] tankNames = new String[tankCount];
		
		// The labels are left empty, so the choice shows only the icons.
		for(int i =0;i<tankNames.length;i++) {
			tankNames[i] = "";
		}

		tankChoice = new ChoiceGroup(Strings.get(57), Choice.EXCLUSIVE, tankNames, tankIcons);
		// A savedTank of 3 forces tankCount to 4 above, which keeps this index within the choice's
		// range.
		tankChoice.setSelectedIndex(savedTank, true);

		settingsForm.append(tankChoice);

		String[] boolOpts = new String[] { Strings.get(54), Strings.get(55) };

		autoLoginChoice = new ChoiceGroup(Strings.get(56), Choice.EXCLUSIVE, boolOpts, null);
		pingWarningChoice = new ChoiceGroup(Strings.get(90), Choice.EXCLUSIVE, boolOpts, null);

		// Index 0 means enabled and 1 means disabled; the login handler reads the choices back
		// with the same mapping.
		autoLoginChoice.setSelectedIndex(autoLoginEnabled ? 0 : 1, true);
		pingWarningChoice.setSelectedIndex(pingWarningEnabled ? 0 : 1, true);

		settingsForm.append(autoLoginChoice);
		settingsForm.append(pingWarningChoice);

		settingsForm.append(Strings.get(25) + "\n");
		settingsForm.setCommandListener(this);

		canvasWidth = this.getWidth();
		canvasHeight = this.getHeight();
		display = Display.getDisplay(midlet);

		// Screen and Sprite reach this instance through their static game fields, so these must be
		// set before the first screen is created.
		Screen.game = this;
		Sprite.game = this;
		MainMidlet.closeStream();

		// When the expiry is reached, only the expired form is shown and the loop thread never
		// starts; that form's close command exits the app.
		if (isExpired()) {
			display.setCurrent(expiredForm);
			return;
		}

		display.setCurrent(this);

		// The canvas becomes current before gameState is set, which is why paint checks for null.
		gameState = new SplashScreen(0);
		new Thread(this).start();

	}

	// mode 0 loads the stored settings if present; any other mode writes them
	public void persistSettings(int r) {
		// Record 1 of store u1 holds two UTF strings, an int and three booleans; the reader and
		// writer must keep this exact order. On an empty store even mode 0 takes the write branch,
		// so the first launch creates record 1 with default values, and later writes replace it
		// with setRecord.
		try {

			RecordStore jdStore = RecordStore.openRecordStore("u1", true);

			firstRun = jdStore.getNumRecords() == 0;

			if (r == 0 && !firstRun) {
				byte[] oldSettings = jdStore.getRecord(1);
				ByteArrayInputStream bis = new ByteArrayInputStream(oldSettings);
				DataInputStream stream = new DataInputStream(bis);
				savedUser = stream.readUTF();
				savedPass = stream.readUTF();
				savedTank = stream.readInt();
				autoLoginEnabled = stream.readBoolean();
				pingWarningEnabled = stream.readBoolean();
				cheatEnabled = stream.readBoolean();
				stream.close();

			} else {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				DataOutputStream stream = new DataOutputStream(bos);
				stream.writeUTF(savedUser);
				stream.writeUTF(savedPass);
				stream.writeInt(savedTank);
				stream.writeBoolean(autoLoginEnabled);
				stream.writeBoolean(pingWarningEnabled);
				stream.writeBoolean(cheatEnabled);

				byte[] ff = bos.toByteArray();

				if (firstRun) {
					jdStore.addRecord(ff, 0, ff.length);
				} else {
					jdStore.setRecord(1, ff, 0, ff.length);
				}
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Only the first match is replaced, and the text comes back unchanged when there is no match;
	 * for example, replacing %U in "a %U b" with "tank" gives "a tank b". An empty search string
	 * matches at index 0, so c is put in front.
	 */
	public static String replaceFirst(String a, String b, String c) {
		int idx = a.indexOf(b);
		if (idx >= 0) {
			return a.substring(0, idx) + c + a.substring(idx + b.length());
		}
		return a;
	}

	/**
	 * The alert closes after 1000 ms, and the display then moves to next.
	 */
	public void showAlert(String title, String text, Displayable next, AlertType type) {
		Alert show = new Alert(title, text, null, type);
		show.setTimeout(1000);
		display.setCurrent(show, next);
	}

	public boolean isNonEmpty(String val) {

		if (val.length() > 0) {
			return true;
		}

		return false;

	}

	public boolean isNonEmptyField(String val) {
		if (val.length() > 0) {
			return true;
		}
		
		return false;
	}

	public void showHelp() {

		display.setCurrent(helpForm);
		return;

	}

	// drops the last digit and inserts a decimal point before the remaining two
	public String formatKilobytes(int bytes) {

		// The value is the byte count divided by 1000, cut to two decimals. For 12345, the text
		// "12345" loses its last digit to give "1234", then becomes "12.34". Padding to four
		// digits leaves at least three digits after the cut, so a digit always comes before the
		// point; 5 becomes "0005", then "000", then "0.00".
		String cntStr = "" + bytes;

		while (cntStr.length() < 4) {
			cntStr = "0" + cntStr;
		}

		cntStr = cntStr.substring(0, cntStr.length() - 1);

		cntStr = cntStr.substring(0, cntStr.length() - 2) + "."
				+ cntStr.substring(cntStr.length() - 2, cntStr.length());

		return cntStr;

	}

	/**
	 * A new form is built on each call, so the figures are current when it opens; its stats
	 * command calls this method again to refresh them.
	 */
	public void showStats() {

		statsForm = new Form(Strings.get(101));
		
		statsForm.append(replaceFirst(Strings.get(103),"%U",formatKilobytes(NetworkSync.bytesSent)) + "\n");
		statsForm.append(replaceFirst(Strings.get(102),"%U",formatKilobytes(NetworkSync.bytesReceived)) + "\n");
		statsForm.append(Strings.get(104)+NetworkSync.instance.lastElapsed+"s");

		statsForm.addCommand(backCommand);
		statsForm.addCommand(statsCommand);
		statsForm.setCommandListener(this);

		display.setCurrent(statsForm);

	}

	public void commandAction(final Command comm, final Displayable dis) {
		try {

			// This check stands apart from the chain below; after showStats, none of the later
			// branches match the same command.
			if (comm == statsCommand) {
				showStats();
			}

			// Sends the same request as a login except that the final boolean is true, and it
			// moves the splash screen to phase 4.
			if (comm == connectCommand) {
				display.setCurrent(this);
				SplashScreen.addLine(Strings.get(61));
				Packet req = new Packet(0x01, -2, 1);
				req.writeString(usernameField.getString());
				req.writeString(passwordField.getString());
				req.writeShort(10);
				req.writeString(versionString);
				req.writeBoolean(true);
				NetworkSync.instance.username = usernameField.getString();
				NetworkSync.instance.enqueue(req);
				SplashScreen.instance.phase = 4;
			} else if (comm == closeCommand) {
				MainMidlet.exitApp();
			}

			// Each screen goes back to its parent. Screens not listed, such as the log list built
			// from the main menu, fall back to the main menu.
			if (comm == backCommand) {
				if (dis == settingsForm) {
					display.setCurrent(this);
				} else if (dis == helpForm || dis == statsForm) {

					// Help and stats can be opened from both menus, so gameState.status picks
					// which menu Back returns to; keyPressed uses the same status 1 check for the
					// main menu.
					if (gameState.status == 1)
						display.setCurrent(mainMenu);
					else
						display.setCurrent(gameMenu);

					return;

				} else if (dis == connectForm) {
					display.setCurrent(settingsForm);
				} else if (dis == mainMenu) {
					display.setCurrent(this);
				} else if (dis == menuList) {
					display.setCurrent(mainMenu);
				} else if (dis == gameMenu) {
					display.setCurrent(this);
				} else if (dis == levelList) {
					display.setCurrent(mainMenu);
				} else if (dis == messageBox) {
					display.setCurrent(gameMenu);
				} else if (dis == messageForm) {
					display.setCurrent(this);
				} else if (dis == inputForm) {
					display.setCurrent(mainMenu);
				} else if (dis == playersList) {
					display.setCurrent(this);
				} else {
					display.setCurrent(mainMenu);
				}

				return;
			} else if (comm == sendNameCommand) {
				SplashScreen.addLine(Strings.get(82));
				Packet joinPacket = new Packet(0x03, NetworkSync.instance.requestId, 9);
				joinPacket.writeByte(tileSize);
				joinPacket.writeShort(102);
				joinPacket.writeString(nameField.getString());
				NetworkSync.instance.enqueue(joinPacket);
				SplashScreen.instance.phase = 4;
				display.setCurrent(this);
			} else if (comm == sendMessageCommand) {
				Packet npt = new Packet(2, NetworkSync.instance.requestId, 1);
				npt.writeByte(52);
				npt.writeString(messageBox.getString());

				NetworkSync.instance.enqueue(npt);
				display.setCurrent(this);
			} else if (comm == acceptCommand) {
				Packet attacks = new Packet(0x03, NetworkSync.instance.requestId, 1);
				attacks.writeInt(NetworkSync.instance.sequence);
				attacks.writeByte(6);
				attacks.writeInt(lastValue);

				NetworkSync.instance.enqueue(attacks);
				turnIndex = turnIndex + 1;

				// Once every slot is filled, the closing packet lists every player's tank. For
				// example, picking the first level entry gives playerCount 2, so a single accept
				// moves turnIndex from 1 to 2 and sends it.
				if (turnIndex == playerCount) {
					Packet endTurn = new Packet(0x02, NetworkSync.instance.requestId, 2);
					endTurn.writeInt(NetworkSync.instance.sequence);
					endTurn.writeByte(0);
					endTurn.writeByte(3);
					for (int i = 0; i < playerCount; i = i + 1) {
						endTurn.writeByte(playerValues[i]);
					}
					NetworkSync.instance.enqueue(endTurn);
				}

				display.setCurrent(this);
			} else if (comm == declineCommand) {
				Packet bPacket = new Packet(0x03, NetworkSync.instance.requestId, 1);
				bPacket.writeInt(NetworkSync.instance.sequence);
				bPacket.writeByte(7);
				bPacket.writeInt(lastValue);
				NetworkSync.instance.enqueue(bPacket);
				display.setCurrent(this);
			} else if (comm == loginCommand || comm == registerCommand) {
				selectedTank = tankChoice.getSelectedIndex();

				// Both fields must be non-empty, or an error alert returns to the settings form
				// and nothing is saved.
				if (isNonEmpty(usernameField.getString()) && isNonEmptyField(passwordField.getString())) {
					try {

						savedUser = usernameField.getString();
						savedPass = passwordField.getString();
						savedTank = selectedTank;

						autoLoginEnabled = autoLoginChoice.getSelectedIndex() == 0;
						pingWarningEnabled = pingWarningChoice.getSelectedIndex() == 0;

						Packet mNewPacket;
						if (comm == loginCommand) {
							display.setCurrent(this);
							SplashScreen.addLine(Strings.get(61));
							mNewPacket = new Packet(0x01, -2, 1);
							mNewPacket.writeString(usernameField.getString());
							mNewPacket.writeString(passwordField.getString());
							mNewPacket.writeShort(10);
							mNewPacket.writeString(versionString);
							mNewPacket.writeBoolean(false);
							NetworkSync.instance.username = usernameField.getString();
							NetworkSync.instance.enqueue(mNewPacket);

						} else {

							display.setCurrent(this);
							SplashScreen.addLine(Strings.get(62));

							mNewPacket = new Packet(0x01, -2, 3);
							mNewPacket.writeString(usernameField.getString());
							mNewPacket.writeString(passwordField.getString());
							mNewPacket.writeShort(10);
							mNewPacket.writeString(versionString);
							mNewPacket.writeBoolean(false);
							NetworkSync.instance.username = usernameField.getString();
							NetworkSync.instance.enqueue(mNewPacket);
						}
						SplashScreen.instance.phase = 4;

						persistSettings(1);

					} catch (Exception ex) {
						ex.printStackTrace();
					}
				} else {
					showAlert(Strings.get(31), Strings.get(35), settingsForm,
							AlertType.ERROR);
				}
			} else if (comm == List.SELECT_COMMAND) {

				// Menu entries are matched by their label text rather than by index, so each label
				// in a menu must be distinct.
				String tempStr = "";

				if (dis == startList) {
					tempStr = startList.getString(startList.getSelectedIndex());
					if (tempStr.equals(Strings.get(24))) {
						display.setCurrent(settingsForm);
					}
				} else if (dis == gameMenu) {

					tempStr = gameMenu.getString(gameMenu.getSelectedIndex());
					if (tempStr.equals(Strings.get(97))) {
						showHelp();
					} else if (tempStr.equals(Strings.get(101))) {
						showStats();
					} else if (tempStr.equals(Strings.get(3))) {
						MainMidlet.exitApp();
					} else if (tempStr.equals(Strings.get(51))) {
						BattleScreen.instance.showResults();
					} else if (tempStr.equals(Strings.get(74))) {
						display.setCurrent(messageBox);
					} else if (tempStr.equals(Strings.get(39))) {
						BattleScreen.instance.showResults();
						NetworkSync.instance.requestReset();
						SplashScreen.addLine(Strings.get(78));
						display.setCurrent(this);
					}

				} else if (dis == menuList) {
					SplashScreen.instance.phase = 1;
					Packet nPacket = new Packet(0x03, NetworkSync.instance.requestId, 1);
					nPacket.writeInt(menuIds[menuList.getSelectedIndex()]);
					nPacket.writeByte(3);
					nPacket.writeString("" + selectedTank);
					NetworkSync.instance.enqueue(nPacket);
					display.setCurrent(this);
					SplashScreen.addLine(Strings.get(63));
				} else if (dis == levelList) {
					SplashScreen.instance.phase = 2;
					playerCount = 2 + levelList.getSelectedIndex();
					playerValues = new int[playerCount];
					playerValues[0] = selectedTank;
					turnIndex = 1;
					Packet pPacket = new Packet(0x03, NetworkSync.instance.requestId, 2);
					pPacket.writeString(NetworkSync.instance.username);
					pPacket.writeShort(102);
					int selIndex = levelList.getSelectedIndex() + 2;
					pPacket.writeByte(selIndex);
					NetworkSync.instance.enqueue(pPacket);
					SplashScreen.addLine(Strings.get(66));
					display.setCurrent(this);
				} else if (dis == mainMenu) {
					tempStr = mainMenu.getString(mainMenu.getSelectedIndex());
					if (tempStr.equals(Strings.get(97))) {
						showHelp();
					} else if (tempStr.equals(Strings.get(101))) {
						showStats();
					} else if (tempStr.equals(Strings.get(3))) {
						MainMidlet.exitApp();
					} else if (tempStr.equals(Strings.get(117))) {
						Packet ttPacket = new Packet(0x01, NetworkSync.instance.requestId, 4);
						NetworkSync.instance.enqueue(ttPacket);
						SplashScreen.addLine(Strings.get(118));
						display.setCurrent(this);
						SplashScreen.instance.phase = 4;
					} else if (tempStr.equals(Strings.get(95))) {
						// Log lines are added from last to first, so the newest is at the top. The
						// early return keeps the log list on screen.
						List logList = new List(Strings.get(96), Choice.IMPLICIT);
						for (int i = SplashScreen.lines.size() - 1; i > -1; i--) {
							logList.append((String) SplashScreen.lines.elementAt(i), null);
						}
						logList.addCommand(backCommand);
						logList.setCommandListener(this);
						display.setCurrent(logList);
						return;
					} else {
						if (tempStr.equals(Strings.get(38))) {
							Packet vPacket = new Packet(0x03, NetworkSync.instance.requestId, 10);
							vPacket.writeString(Strings.get(40));
							NetworkSync.instance.enqueue(vPacket);
							display.setCurrent(this);
							SplashScreen.addLine(Strings.get(67));

						} else if (tempStr.equals(Strings.get(36))) {
							display.setCurrent(levelList);
						} else if (tempStr.equals(Strings.get(39))) {
							NetworkSync.instance.requestReset();
							SplashScreen.addLine(Strings.get(78));
							display.setCurrent(this);
						} else if (tempStr.equals(Strings.get(79))) {
							display.setCurrent(inputForm);
						} else if (tempStr.equals(Strings.get(37))) {
							SplashScreen.instance.phase = 4;
							Packet bPacket = new Packet(0x03, NetworkSync.instance.requestId, 5);
							bPacket.writeByte(tileSize);
							bPacket.writeShort(102);
							NetworkSync.instance.enqueue(bPacket);
							display.setCurrent(this);
							SplashScreen.addLine(Strings.get(68));
						}

					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * labels and ids must have the same length and order, since a selection's index is used to
	 * look up the id.
	 */
	public void showMenuList(final String[] labels, final int[] ids) {
		menuIds = ids;
		menuList = new List(Strings.get(44), Choice.IMPLICIT, labels, null);
		menuList.setCommandListener(this);
		menuList.addCommand(backCommand);
		display.setCurrent(menuList);
	}

	// keeps the entity list sorted by layer
	public void addEntity(Sprite sprite) {
		// A sprite goes in before the first entry whose layer is equal or higher, so among equal
		// layers the newest comes first. For example, adding layer 3 to layers [1,3,3] gives [1,
		// new 3, 3, 3].
		Sprite entry;
		for (int z = 0; z < entities.size(); z++) {
			entry = (Sprite) entities.elementAt(z);
			if (sprite.layer <= entry.layer) {
				entities.insertElementAt(sprite, z);
				return;
			}
		}

		entities.addElement(sprite);

	}

	/**
	 * Sprites are drawn in vector order, so higher layers end up on top; invisible sprites are
	 * skipped but stay in the list. Both offsets are passed through unchanged.
	 */
	public void paintEntities(Graphics g, int i, int i1) {
		int q;

		for (q = 0; q < entities.size(); q += 1) {

			currentEntity = (Sprite) entities.elementAt(q);
			if (currentEntity.visible) {
				currentEntity.paint(g, i, i1);
			}

		}
	}

	/**
	 * The canvas can be painted before the constructor sets gameState, hence the null check.
	 */
	public void paint(Graphics g) {
		if(gameState != null) {
			gameState.paint(g);
		}
	}

	/**
	 * Bits: 2 up, 4 down, 8 left, 16 right, 32 fire, 64 pound, 128 for raw code -2, 256 key 1, 512
	 * key 3, 1024 key 7, 2048 key 9, 4096 star, 8192 key 0.
	 */
	public void keyPressed(final int code) {
		
		// on the main menu, pressing 1 twenty-one times in a row unlocks the cheat
		if (gameState.status == 1 && !cheatEnabled) {
			// The scan starts at the oldest recorded key and stops at the first key that is not 1,
			// so the unlock needs the first twenty-one recorded presses to all be 1. The history
			// is cleared only when the unlock happens.
			keyHistory.addElement(new Integer(code));

			for (int i = 0; i < keyHistory.size(); i++) {
				if (((Integer) keyHistory.elementAt(i)).intValue() == KEY_NUM1) {
					if (i == 20) {
						SplashScreen.addLine("enabling cheat!!");
						cheatEnabled = true;
						persistSettings(1);
						keyHistory = new Vector();
					}
				} else {
					break;
				}
			}
		}
		
		// Fixed key codes are checked before game actions, so a key listed here sets its own bit
		// and never goes through getGameAction.
		switch (code) {
		case -2: {
			keyState |= 128;
			break;
		}
		case KEY_POUND: {
			keyState |= 64;
			break;
		}
		case KEY_STAR: {
			keyState |= 4096;
			break;
		}
		case KEY_NUM0: {
			keyState |= 8192;
			break;
		}
		case KEY_NUM1: {
			keyState |= 256;
			break;
		}
		case KEY_NUM3: {
			keyState |= 512;
			break;
		}
		case KEY_NUM7: {
			keyState |= 1024;
			break;
		}
		case KEY_NUM9: {
			keyState |= 2048;
			break;
		}
		default: {
			switch (getGameAction(code)) {

			case UP: {
				keyState |= 2;
				break;
			}
			case LEFT: {
				keyState |= 8;
				break;
			}
			case RIGHT: {
				keyState |= 16;
				break;
			}
			case DOWN: {
				keyState |= 4;
				break;
			}
			case FIRE: {
				keyState |= 32;
				break;
			}
			default: {
				break;
			}
			}
			break;
		}
		}

		// Resetting idleFrames lets run keep the snapshot for two updates before clearing it.
		keyStateSnapshot = keyState;
		idleFrames = 0;
	}

	/**
	 * Each case must clear the same bit that keyPressed sets for that key, or the bit stays held.
	 * The snapshot is left alone here.
	 */
	public void keyReleased(final int code) {
		
		switch (code) {
		case -2: {
			releaseKeys(128);
			break;
		}
		case KEY_POUND: {
			releaseKeys(64);
			break;
		}
		case KEY_STAR: {
			releaseKeys(4096);
			break;
		}
		case KEY_NUM0: {
			releaseKeys(8192);
			break;
		}
		case KEY_NUM1: {
			releaseKeys(256);
			break;
		}
		case KEY_NUM3: {
			releaseKeys(512);
			break;
		}
		case KEY_NUM7: {
			releaseKeys(1024);
			break;
		}
		case KEY_NUM9: {
			releaseKeys(2048);
			break;
		}
		default: {
			switch (getGameAction(code)) {

			case UP: {
				releaseKeys(2);
				break;
			}
			case LEFT: {
				releaseKeys(8);
				break;
			}
			case RIGHT: {
				releaseKeys(16);
				break;
			}
			case DOWN: {
				releaseKeys(4);
				break;
			}
			case FIRE: {
				releaseKeys(32);
				break;
			}

			default: {
				break;
			}
			}
			break;
		}
		}
	}

	/**
	 * Clears only the given bits; for example, keyState 34 (up and fire) with mask 32 leaves 2.
	 */
	public void releaseKeys(final int mask) {
		keyState &= ~mask;
	}

	// the first run stores an expiry date; later runs compare against it
	public boolean isExpired() {
		// Record 1 of store expiry holds one long of milliseconds. The app is expired once the
		// current time is after it, and any exception counts as not expired.
		try {

			RecordStore jdStore = RecordStore.openRecordStore("expiry", true);

			if (jdStore.getNumRecords() > 0) {

				byte[] oldSettings = jdStore.getRecord(1);

				ByteArrayInputStream bis = new ByteArrayInputStream(oldSettings);
				DataInputStream stream = new DataInputStream(bis);
				long longVal = stream.readLong();
				Calendar cal = Calendar.getInstance();
				Calendar cal2 = Calendar.getInstance();
				cal2.setTime(new Date(longVal));

				jdStore.closeRecordStore();

				if (cal.after(cal2)) {
					return true;
				}

			} else {
				// With no record yet, the expiry is set to a fixed month, day and hour of the
				// current year, keeping the current seconds. The first call always returns false
				// even if that time has passed; the next launch then reports expiry.
				Calendar getcal = Calendar.getInstance();
				getcal.set(Calendar.MONTH, Calendar.APRIL);
				getcal.set(Calendar.DATE, 15);
				getcal.set(Calendar.HOUR_OF_DAY, 16);
				getcal.set(Calendar.MINUTE, 0);
				writeExpiry(jdStore, getcal.getTime().getTime());

				jdStore.closeRecordStore();
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return false;
	}

	/**
	 * Only called on an empty store, so the record added becomes record 1, which isExpired reads.
	 * It returns true even when writing fails.
	 */
	public boolean writeExpiry(final RecordStore jdStore, final long longVal) {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();

			DataOutputStream stream = new DataOutputStream(bos);
			stream.writeLong(longVal);
			byte[] ff = bos.toByteArray();

			jdStore.addRecord(ff, 0, ff.length);

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return true;
	}

	/**
	 * tutorialPending is static and cleared here, so the form is shown at most once. Its only
	 * command is closeCommand, which commandAction handles by exiting.
	 */
	public void showTutorial() {
		if(tutorialPending) {
			tutorialPending = false;
			display.setCurrent(tutorialForm);
		}
	}

	/**
	 * Each frame polls the network, checks the timers, updates the current screen and then sleeps
	 * the rest of the frame.
	 */
	public void run() {
		Packet polled;
		
		while (true) {

			// A response is taken only while the canvas is shown and no key is held, so messages
			// wait during key presses or while another screen is up. At most one is handled per
			// frame.
			if (isShown() && keyState == 0) {
				polled = NetworkSync.instance.pollResponse();
				if (polled != null) {
					handleMessage(polled);
				}
			}

			long startTime = System.currentTimeMillis();
			
			// Ninety seconds without a network loop timestamp brings up the tutorial form.
			if (System.currentTimeMillis() - NetworkSync.instance.lastLoopTime >= 90 * 1000) {
				showTutorial();
			}

			// The warning fires once the last loop is older than four poll intervals, and at most
			// once per pingWarnIntervalMs; for example, intervalMs 2000 warns after 8000 ms of
			// silence, then every 20000 ms at most.
			if (pingWarningEnabled) {
				if (System.currentTimeMillis() - NetworkSync.instance.lastLoopTime >= NetworkSync.instance.intervalMs
						* 4) {

					if (System.currentTimeMillis() - lastWarningTime >= pingWarnIntervalMs) {
						lastWarningTime = System.currentTimeMillis();
						Displayable cur = display.getCurrent();

						// MIDP does not allow one Alert to follow another, so when an alert is
						// already current the warning returns to the canvas instead.
						if(cur instanceof Alert) {
							cur = this;
						}
						
						showAlert("Warning","Warning your ping time is low and will affect performance!",cur,AlertType.ERROR);

					}
				}
			}

			// Key releases are not delivered to the canvas while another screen is current, so
			// held bits would otherwise stick.
			if (!isShown()) {
				keyState = 0;
				keyStateSnapshot = 0;
			}

			if (gameState != null) {
				gameState.update();
			}

			// idleFrames becomes 2 on the second frame after a press; that frame's update still
			// sees the snapshot, and then it is cleared.
			idleFrames += 1;

			if (idleFrames == 2) {
				keyStateSnapshot = 0;
			}

			long timeSpent = System.currentTimeMillis() - startTime;

			// aim for a 50 ms frame
			if (timeSpent < 50) {
				// A frame that takes 50 ms or more gets no sleep, and the lost time is not made up
				// later.
				try {
					Thread.sleep(50 - timeSpent);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}

		}
	}

	/**
	 * Each case reads the rest of the packet in the exact order the server wrote it. A failed read
	 * or parse throws, is printed, and leaves the rest of that case undone.
	 */
	public void handleMessage(final Packet mr) {
		try {

			// The leading short picks the message type.
			int code = mr.getShort();

			switch (code) {
			// Login accepted: the request id read here is used by every later packet, and a
			// follow-up request carrying 102 is sent at once.
			case 1: {
				SplashScreen.addLine(replaceFirst(Strings.get(33), "%U", savedUser));
				NetworkSync.instance.requestId = mr.getInt();
				Packet innerReq = new Packet(0x02, NetworkSync.instance.requestId, 3);
				innerReq.writeInt(102);

				NetworkSync.instance.enqueue(innerReq);
				break;
			}

			case 2: {
				int size = mr.readInt();
				playersList = new List(Strings.get(116), Choice.IMPLICIT);

				for (int j = 0; j < size; j = j + 1) {
					playersList.append(mr.readString(), null);
				}
				playersList.setCommandListener(this);
				playersList.addCommand(backCommand);
				display.setCurrent(playersList);
				SplashScreen.instance.phase = 0;
				break;
			}

			// Join request: lastValue keeps the requester's id for the accept or decline packet.
			// The tank index arrives as a string and is parsed into the slot that would be filled
			// next, before the form is shown.
			case 4: {
				lastValue = mr.readInt();
				String tankName = mr.readString();
				SplashScreen.addLine(tankName + " " + Strings.get(60));
				playerValues[turnIndex] = Integer.parseInt(mr.readString());
				joinRequestForm = new Form(Strings.get(48));
				joinRequestForm.append(replaceFirst(Strings.get(47), "%U", tankName));
				joinRequestForm.addCommand(acceptCommand);
				joinRequestForm.addCommand(declineCommand);
				joinRequestForm.setCommandListener(this);
				display.setCurrent(joinRequestForm);
				break;
			}

			case 6: {
				String errStr = mr.readString();
				SplashScreen.addLine(errStr);
				SplashScreen.instance.phase = 0;

				showAlert(Strings.get(31), errStr, mainMenu, AlertType.ERROR);
				break;
			}
			// The sequence stored here is written into the accept, decline and closing packets.
			case 7: {
				NetworkSync.instance.sequence = mr.readInt();
				showAlert(Strings.get(34), Strings.get(41), this, AlertType.CONFIRMATION);
				SplashScreen.addLine(Strings.get(41));
				SplashScreen.addLine(Strings.get(42));
				SplashScreen.addLine(Strings.get(87));
				break;
			}
			// Name and id pairs for menuList; a count of zero shows an error alert instead. Either
			// way the splash phase returns to 0.
			case 8: {
				SplashScreen.addLine(Strings.get(59));
				int tokenLength = mr.readShort();
				if (tokenLength >= 1) {
					final String[] tokens = new String[tokenLength];
					final int[] ids = new int[tokenLength];
					for (int i = 0; i < tokenLength; i = i + 1) {
						tokens[i] = mr.readString();

						ids[i] = mr.readInt();
					}

					showMenuList(tokens, ids);
				} else {
					showAlert(Strings.get(31), Strings.get(43), mainMenu,
							AlertType.ERROR);
				}
				SplashScreen.instance.phase = 0;
				break;
			}

			case 9: {
				SplashScreen.instance.phase = 1;
				SplashScreen.addLine(Strings.get(65));
				SplashScreen.addLine(Strings.get(64));
				break;
			}

			case 10: {
				SplashScreen.instance.phase = 0;
				SplashScreen.addLine(Strings.get(52));
				showAlert(Strings.get(31), Strings.get(52),
						mainMenu, AlertType.ERROR);
				break;
			}

			// Game start: networking is stopped, then the seed, indexes, mode, level, each
			// player's name, tank byte and id, reward and damage tables, bonuses and previous
			// scores are read in this order. playerValues is replaced by the server's tanks.
			case 11: {
				SplashScreen.instance.phase = 3;
				NetworkSync.instance.stop();
				SplashScreen.addLine(Strings.get(58));
				long seed = mr.readLong();

				int localIndex = mr.readByte();
				int firstIndex = mr.readByte();
				int mode = mr.readByte();
				int level = mr.readByte();
				int pCount = mr.readByte();
				playerNames = new String[pCount];
				playerValues = new int[pCount];
				playerIds = new int[pCount];

				for (int k = 0; k < pCount; k += 1) {
					playerNames[k] = mr.readString();
					playerValues[k] = mr.readByte();
					playerIds[k] = mr.readInt();
				}

				BattleScreen.goldRewards = new int[mr.readByte()];

				for (int i2 = 0; i2 < BattleScreen.goldRewards.length; i2 = i2 + 1) {
					BattleScreen.goldRewards[i2] = mr.readShort();
				}

				BattleScreen.initialPowerups = mr.readByte();
				BattleScreen.tankHealth = mr.readShort();
				Missile.damages = new int[mr.readByte()];

				for (int i2 = 0; i2 < Missile.damages.length; i2 = i2 + 1) {
					Missile.damages[i2] = mr.readShort();
				}

				BattleScreen.maxPowerups = mr.readByte();
				Projectile.GOLD_BONUS = mr.readShort();
				Projectile.HEALTH_BONUS = mr.readShort();

				BattleScreen.previousScores = new int[pCount];

				for (int i2 = 0; i2 < pCount; i2 = i2 + 1) {
					BattleScreen.previousScores[i2] = mr.readInt();
				}
				
				// The old screen's lists are reset before the LoadingScreen replaces it.
				gameState.resetLists();
				gameState = new LoadingScreen(mode, pCount, seed, level,
						firstIndex, localIndex);
				break;
			}

			// In-battle action; it is ignored when no battle exists or the battle state is 1.
			case 12: {
				int cAction = mr.readByte();
				if (BattleScreen.instance == null
						|| BattleScreen.instance.state == 1) {
					break;
				}

				int tankId = -1;

				switch (cAction) {
				// The packet itself is handed to the tank, positioned just after the tank id, so
				// the replay reads the rest of it.
				case 51:
					tankId = mr.readInt();
					int tInd = BattleScreen.instance.indexOfTank(tankId);
					Fortress fort = (Fortress) BattleScreen.instance.tanks
							.elementAt(tInd);
					fort.replayPending = true;
					fort.replay = mr;
					break;

				case 52:
					tankId = mr.readInt();
					tInd = BattleScreen.instance.indexOfTank(tankId);
					fort = (Fortress) BattleScreen.instance.tanks.elementAt(tInd);

					messageForm = new Form(replaceFirst(
							Strings.get(77), "%U", fort.name));
					String mText = mr.readString();
					messageForm.append(mText);

					messageForm.addCommand(backCommand);
					messageForm.setCommandListener(this);
					display.setCurrent(messageForm);
					break;

				case 56:
					tankId = mr.readInt();
					tInd = BattleScreen.instance.indexOfTank(tankId);

					fort = (Fortress) BattleScreen.instance.tanks.elementAt(tInd);
					fort.active = false;
					showAlert(Strings.get(85), replaceFirst(Strings
							.get(84), "%U", fort.name), this, AlertType.INFO);
					break;

				case 59:
					BattleScreen.instance.spawnInitialPowerups();
					break;

				default:
					break;
				}

				break;
			}

			// Status message with an optional trailing code: code 1 opens the connect form, and
			// any other code, or none, shows an error alert that returns to settings.
			case 14: {
				String statusMsg = mr.readString();
				int code2 = 0;
				
				// the status field is optional
				try {
					// When the code is missing, the read throws, and code2 stays 0.
					code2 = mr.readShort();
				}catch(Exception ex) {
					
				}
				
				if(code2 == 1) {
					display.setCurrent(connectForm);
				}else {
					showAlert(Strings.get(31), statusMsg,
							settingsForm, AlertType.ERROR);
				}

				SplashScreen.addLine(statusMsg);
				SplashScreen.instance.phase = 0;
				break;
			}

			// The sequence goes back to -2, the same value the login and register packets use as
			// their request id.
			case 17: {
				NetworkSync.instance.sequence = -2;
				showAlert(Strings.get(89), Strings.get(88),
						this, AlertType.CONFIRMATION);
				SplashScreen.addLine(Strings.get(88));
				SplashScreen.instance.phase = 0;
				break;
			}

			case 20: {
				NetworkSync.instance.sequence = mr.readInt();
				mr.readShort();
				break;
			}

			case 23: {
				String errText = mr.readString();
				showAlert(Strings.get(31), errText, settingsForm,
						AlertType.ERROR);
				SplashScreen.addLine(errText);

				SplashScreen.instance.phase = 0;
				break;
			}

			// maxLevel 8, for example, gives seven entries, for 2 to 8 players; entry i means i +
			// 2 players, matching the level list handler.
			case 24: {
				maxLevel = mr.readByte();
				BattleScreen.spawnChance = mr.readByte();
				int lines = mr.readByte();

				for (int j = 0; j < lines; j = j + 1) {
					SplashScreen.addLine(mr.readString());
				}

				levelList = new List(Strings.get(49), Choice.IMPLICIT);

				for (int i22 = 2; i22 < maxLevel + 1; i22 += 1) {
					levelList.append(i22 + " " + Strings.get(53), null);
				}

				levelList.addCommand(backCommand);
				levelList.setCommandListener(this);

				SplashScreen.instance.phase = 0;
				break;
			}

			case 25: {
				SplashScreen.instance.phase = 0;
				SplashScreen.addLine("Game was busy");
				showAlert(Strings.get(31),
						"Game owner busy, try again soon.", mainMenu,
						AlertType.ERROR);
				SplashScreen.instance.phase = 0;
				break;
			}

			// The new interval also moves the ping warning threshold in run, which is four times
			// this value.
			case 26: {
				NetworkSync.instance.intervalMs = mr.readInt();

				SplashScreen.addLine(("New polltime: " + NetworkSync.instance.intervalMs));

				break;

			}

			// Both the title and the body of this message form come from the server.
			case 27: {
				messageForm = new Form(mr.readString());
				String lText = mr.readString();
				messageForm.append(lText);
				messageForm.addCommand(backCommand);
				messageForm.setCommandListener(this);
				display.setCurrent(messageForm);
				break;
			}

			default: {
				break;
			}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	// splits text into lines that fit maxWidth, honouring explicit line breaks
	public static String [] wrapText(String tSt, int maxWidth, Font cWid) {
		// The outer loop builds one line per pass. The inner loop keeps extending the line to the
		// next break point until the trimmed text is too wide, a newline is reached or the text
		// ends.
		int start =0;
		int end;
		Vector list = new Vector();
		int len = tSt.length();
		int wrap, currentWidth;
		String str = null, oldStr;
		
		do {
			// wrap is the next newline at or after the line's start, or -1 if there is none.
			end = start;
			wrap = tSt.indexOf('\n', end);
			do {
				oldStr = str;
				currentWidth = end;
				end = nextWrapIndex(tSt, end);
				
				if (wrap > -1 && wrap < end) {
					end = wrap;
				}
		
				str = tSt.substring(start, end).trim();
	
				if (cWid.stringWidth(str) > maxWidth) {
					// If even the first piece is too wide it is cut; otherwise the line falls back
					// to the previous break point and text. For example, "ab cd" where only "ab"
					// fits becomes "ab" and then "cd".
					if (currentWidth == start) {
						// a single word is too wide: cut it to the longest prefix that fits
						for (int i = str.length() - 1; i > 0; i--) {
							// If not even one character fits, the loop finds no prefix, and the
							// whole word stays on the line.
							String str1 = str.substring(0, i);
							if (cWid.stringWidth(str1) <= maxWidth) {
								end = currentWidth + i;
								str = str1;
								break;
							}
						}
					} else {
						// currentWidth holds the previous break point, so the next line starts at
						// the piece that did not fit.
						end = currentWidth;
						str = oldStr;
					}
					break;
				}else if (end == wrap) {
					end++;
					break;
				}
								
			}while (end < len);
			
			list.addElement(str);
			start = end;
			
		} while (start < len);

		int sz = list.size();
		String[] list2 = new String[sz];
		list.copyInto(list2);
		return list2;
	}

	// wide (CJK) characters may be broken after any character, other text after a space
	private static int nextWrapIndex(String text, final int start) {
		// Returns the index just after the next space, so the space ends the piece and is trimmed
		// off; the text length when no space follows; or the first wide character after start if
		// it comes earlier.
		if (isWideChar(text.charAt(start))) {
			return start + 1;
		}
		
		int offset = start;
		int word;
		// A space at index 0 is skipped, so text that starts with a space does not end its first
		// piece there.
		while((word = text.indexOf(' ',offset))==0){
			offset++;
		}
		int end = word;
		

		if (end == -1) {
			end = text.length();
		} else {
			end++;
		}

		
		// A wide character inside a word starts a new piece, since wide text may break before any
		// character.
		for (int i = offset + 1; i < end; i++) {
			if (isWideChar(text.charAt(i))) {
				return i;
			}
		}

		return end;
	}

	/**
	 * The ranges are U+2E80 to U+ABFF (CJK radicals through the ideograph blocks, stopping before
	 * Hangul syllables), U+F900 to U+FAFF (CJK compatibility ideographs) and U+FF00 to U+FFDF
	 * (fullwidth forms).
	 */
	private static boolean isWideChar(int ch) {
		return (ch >= '\u2e80' && ch < '\uac00') || (ch >= '\uF900' && ch < '\uFB00')
				|| (ch >= '\uFF00' && ch < '\uFFE0');
	}

}
