/*
 * The tests share one phone started once in startPhone and run in name order, each picking up the
 * screen, fields and record stores left by the test before it. The settings typed in e and f are
 * read back by the new start in h, and i closes the client that h created.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Calendar;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The first start of a new phone, its settings form, the cheat, a pause and resume, and the start after the expiry date. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest extends Phone {

    @BeforeClass
    public static void startPhone() throws Exception {
        start();
    }

    /**
     * Opens an existing store without creating it and wraps its first record, so callers must read
     * the fields in the order the client wrote them.
     */
    static DataInputStream record(String store) throws Exception {
        return new DataInputStream(new ByteArrayInputStream(RecordStore.openRecordStore(store, false).getRecord(1)));
    }

    @Test
    public void a_brandThenLogScreenWithVersionAndHint_expiryDateStored() throws Exception {
        // The splash is first in state 2 with one brand image, and only after it moves to state 1
        // are the version and hint lines present.
        assertEquals(2, SplashScreen.instance.state);
        assertEquals(1, SplashScreen.brandImages.size());
        waitFor(() -> SplashScreen.instance.state == 1);
        assertEquals("MGS Client 1.7", SplashScreen.lines.elementAt(0));
        assertEquals(Strings.get(70), SplashScreen.lines.elementAt(1));
        assertSame(game, current());

        Calendar expiry = Calendar.getInstance();
        // The expiry store holds one long of epoch milliseconds; the checks fix it to April 15 of
        // the current year.
        expiry.setTime(new java.util.Date(record("expiry").readLong()));
        assertEquals(Calendar.APRIL, expiry.get(Calendar.MONTH));
        assertEquals(15, expiry.get(Calendar.DATE));
        assertEquals(Calendar.getInstance().get(Calendar.YEAR), expiry.get(Calendar.YEAR));
    }

    @Test
    public void b_keyOneAddsThePingLine() throws Exception {
        key(Canvas.KEY_NUM1);
        // Three lines are the two log-screen lines from test a plus the ping line this key adds.
        waitFor(() -> SplashScreen.lines.size() == 3);
        assertTrue(((String) SplashScreen.lines.lastElement()).startsWith(Strings.get(104)));
        assertSame(game, current());
    }

    @Test
    public void c_oneAsTheFirstTwentyOneKeysTurnsTheCheatOnAndStoresIt() throws Exception {
        // The loop sends 19 keys, which with the one from test b makes 20, so the cheat must still
        // be off; the key at the next step is the twenty-first.
        for (int i = 1; i < 20; i++) {
            key(Canvas.KEY_NUM1);
        }
        assertFalse(game.cheatEnabled);
        key(Canvas.KEY_NUM1);
        assertTrue(game.cheatEnabled);
        // Record u1 is laid out as user, password, tank index, then three booleans, the third
        // being the cheat flag.
        DataInputStream stored = record("u1");
        stored.readUTF();
        stored.readUTF();
        stored.readInt();
        stored.readBoolean();
        stored.readBoolean();
        assertTrue(stored.readBoolean());
    }

    @Test
    public void d_aKeyOpensTheSettingsForm() throws Exception {
        key(-5);
        waitFor(() -> current() == MgsClient.settingsForm);
        assertEquals(6, MgsClient.settingsForm.size());
        assertSame(MgsClient.usernameField, MgsClient.settingsForm.get(0));
        assertSame(MgsClient.passwordField, MgsClient.settingsForm.get(1));
        // Three tanks here; the start in h must offer a fourth.
        assertEquals(3, MgsClient.tankChoice.size());
        assertNotNull(MgsClient.tankChoice.getImage(2));
        assertEquals(Strings.get(56), MgsClient.settingsForm.get(3).getLabel());
        assertEquals(Strings.get(90), MgsClient.settingsForm.get(4).getLabel());
    }

    @Test
    public void e_emptyUserOrPasswordGivesTheErrorAndStaysOnTheForm() throws Exception {
        // Only the name is set and the password is still empty, which triggers string 35; the name
        // "ann" stays in the field for test f.
        MgsClient.usernameField.setString("ann");
        command(game.registerCommand, MgsClient.settingsForm);
        alertShows(Strings.get(35));
        waitFor(() -> current() == MgsClient.settingsForm);
        assertEquals("", game.savedUser);
    }

    @Test
    public void f_loginStoresUserPasswordTankAndOptions() throws Exception {
        MgsClient.passwordField.setString("secret");
        MgsClient.tankChoice.setSelectedIndex(2, true);
        MgsClient.autoLoginChoice.setSelectedIndex(0, true);
        MgsClient.pingWarningChoice.setSelectedIndex(0, true);
        command(game.loginCommand, MgsClient.settingsForm);
        DataInputStream stored = record("u1");
        assertEquals("ann", stored.readUTF());
        assertEquals("secret", stored.readUTF());
        assertEquals(2, stored.readInt());
        assertTrue(stored.readBoolean());
        assertTrue(stored.readBoolean());
        // The third flag is still true because the cheat turned on in c is stored along with the
        // new options.
        assertTrue(stored.readBoolean());
    }

    @Test
    public void g_pauseAndResumeKeepTheClientAndItsScreen() throws Exception {
        // Waits out the alert from f's login and the return to the form before pausing, so the
        // check after resume sees the form and not the alert.
        alertShows("Wrong username or password.");
        waitFor(() -> current() == MgsClient.settingsForm);
        MainMidlet.instance.pauseApp();
        MainMidlet.instance.startApp();
        assertSame(game, Screen.game);
        // Gives any screen switch caused by resuming time to happen before the form is checked
        // again.
        Thread.sleep(500);
        assertSame(MgsClient.settingsForm, current());
    }

    @Test
    public void h_theNextStartIsPastTheExpiryDate_readsTheSettingsBackAndOffersTheFourthTank() throws Exception {
        new MainMidlet().startApp();
        MgsClient next = Screen.game;
        assertNotSame(game, next);
        // Reassigning the shared field keeps later uses of game on the client of this new start.
        game = next;
        waitFor(() -> current() == MgsClient.expiredForm);
        // These values are the ones written to u1 in test f, read back by the new client.
        assertEquals("ann", MgsClient.usernameField.getString());
        assertEquals("secret", MgsClient.passwordField.getString());
        assertEquals(2, MgsClient.tankChoice.getSelectedIndex());
        assertTrue(next.autoLoginEnabled);
        assertTrue(MgsClient.pingWarningEnabled);
        assertEquals(4, MgsClient.tankChoice.size());
        // The expired form must still be showing two seconds later.
        Thread.sleep(2000);
        assertSame(MgsClient.expiredForm, current());
    }

    @Test
    public void i_closeOnTheExpiredFormEndsTheMidlet() throws Exception {
        Screen.game.commandAction(Screen.game.closeCommand, MgsClient.expiredForm);
        // Closing the expired form clears the midlet's static instance.
        assertNull(MainMidlet.instance);
    }
}
