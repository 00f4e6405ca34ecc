import javax.microedition.lcdui.Alert;

import org.junit.Test;

/** With the ping warning on, a lagging network loop shows the warning, and after 90 s the tutorial. */
public class LagTest extends Phone {

    @Test
    public void whileTheNetworkLagsThePingWarningShows_after90sTheTutorial() throws Exception {
        start();
        // Holding the server's monitor stalls its answers, so the client's network loop lags. 80 s
        // of sleep plus up to 30 s of waitFor covers the 90 s before the tutorial.
        synchronized (server) {
            MgsClient.pingWarningChoice.setSelectedIndex(0, true);
            login("bob", "pw", game.registerCommand);
            waitFor(() -> current() instanceof Alert && ((Alert) current()).getTitle().equals("Warning"));
            Thread.sleep(80000);
            waitFor(() -> current() == MgsClient.tutorialForm);
        }
        waitFor(() -> server.sessionOf("bob") != null);
    }
}
