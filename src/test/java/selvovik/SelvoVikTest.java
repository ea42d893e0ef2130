/*
 * Starts the SelvoVik window against a cleared "/selvovik" preferences node and checks, through
 * its Swing components and their models, that the window restores tab, size and place, shares and
 * streams audio between its two tabs, and prompts for a newer version. The static helpers find,
 * waitFor, running and freePort are also used by the other test classes. Each test builds its own
 * window with start() and the @After method disposes it, so every test must call start() at least
 * once.
 */
package selvovik;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Random;
import java.util.function.BooleanSupplier;
import java.util.prefs.Preferences;

import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Drives the main window as a user does, with settings kept under target/prefs.
 */
public class SelvoVikTest {
    /**
     * This is the same node that SelvoVik.preferences points to, so the tests can seed and read
     * the window's settings.
     */
    private Preferences preferences = Preferences.userRoot().node("/selvovik");
    private SelvoVik frame;

    @Before
    public void clearPreferences() throws Exception {
        // Clearing before each test stops keys saved by an earlier test from changing where the
        // window opens or which port it shares on.
        preferences.clear();
    }

    @After
    public void closeWindow() {
        frame.dispose();
    }

    /** The first component of the type, depth first. */
    static <T extends Component> T find(Container container, Class<T> type) {
        // The search checks a component before its children and stops at the first match, so
        // callers get the earliest component in layout order.
        for (Component component : container.getComponents()) {
            if (type.isInstance(component)) {
                return type.cast(component);
            }
            if (component instanceof Container) {
                T found = find((Container) component, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The condition is checked once before any sleep, then up to 300 more times 100 ms apart, so
     * the wait lasts about 30 seconds before the assert fails with the description.
     */
    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        boolean met = condition.getAsBoolean();
        for (int i = 0; i < 300 && !met; i++) {
            Thread.sleep(100);
            met = condition.getAsBoolean();
        }
        assertTrue("timed out waiting for " + what, met);
    }

    /** Whether a thread is in the method now, judged by the threads' stacks. */
    static boolean running(Class<?> type, String method) {
        // This takes one snapshot of the stacks of all live threads, so the result can be stale by
        // the time the caller acts on it.
        return Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream).anyMatch(
                frame -> frame.getClassName().equals(type.getName()) && frame.getMethodName().equals(method));
    }

    private void start() {
        frame = new SelvoVik();
        frame.setVisible(true);
    }

    static int freePort() throws IOException {
        // Binding port 0 lets the system choose a free port, and the socket is closed when the
        // method returns, so the port is free again for the test to use.
        try (ServerSocket probe = new ServerSocket(0)) {
            return probe.getLocalPort();
        }
    }

    private Container tab(int index) {
        return (Container) find(frame.getContentPane(), JTabbedPane.class).getComponentAt(index);
    }

    @Test
    public void remembersTabSizeAndPlace() throws Exception {
        // Seeding "server" must select index 1, which shows that the saved tab is looked up by
        // name and not by position.
        preferences.put(SelvoVik.KEY_SELECTED_TAB, "server");
        start();
        JTabbedPane tabs = find(frame.getContentPane(), JTabbedPane.class);
        assertEquals(1, tabs.getSelectedIndex());

        tabs.setSelectedIndex(0);
        frame.setSize(520, 410);
        frame.setLocation(150, 120);
        // These values are polled rather than read at once, because the keys appear only after the
        // window has handled the move and resize.
        waitFor("the place to be saved", () -> preferences.getInt(SelvoVik.KEY_WINDOW_X, 0) == 150);
        waitFor("the size to be saved", () -> preferences.getInt(SelvoVik.KEY_WINDOW_WIDTH, 0) == 520);
        frame.dispose();

        start();
        assertEquals(0, find(frame.getContentPane(), JTabbedPane.class).getSelectedIndex());
        assertEquals(new Dimension(520, 410), frame.getSize());
        assertEquals(new Point(150, 120), frame.getLocation());
    }

    private void click(JToggleButton button) throws Exception {
        SwingUtilities.invokeAndWait(button::doClick);
    }

    /**
     * Shares on start on a port of its own, finds the speakers, connects, and checks that the
     * microphone's bytes are played in order; then stops the stream from each side in turn. The
     * test stands in for DNS-SD to report speakers that can't be resolved, and to lose the
     * connected speakers.
     */
    @Test
    public void sharesFindsAndStreamsToSpeakers() throws Exception {
        // A fixed seed gives the same bytes on each run. Deleting speakers.raw first means the
        // length check below counts only what this run plays.
        byte[] microphone = new byte[176400];
        new Random(1).nextBytes(microphone);
        Files.write(Paths.get("microphone.raw"), microphone);
        Path played = Paths.get("speakers.raw");
        Files.deleteIfExists(played);
        int port = freePort();
        preferences.putInt(PreferencesDialog.KEY_SERVER_PORT, port);
        preferences.putBoolean(PreferencesDialog.KEY_SHARE_ON_LAUNCH, true);
        start();
        JToggleButton share = find(tab(1), JToggleButton.class);
        JList<?> clients = find(tab(1), JList.class);
        JToggleButton connect = find(tab(0), JToggleButton.class);
        JList<?> speakers = find(tab(0), JList.class);
        waitFor("sharing to start", () -> share.getText().equals("Shared"));
        // Binding the saved port must fail here, which shows that sharing listens on that port and
        // not on a default one.
        try (ServerSocket saved = new ServerSocket(port)) {
            fail("sharing does not listen on the saved port");
        } catch (BindException expected) {
        }

        String name = InetAddress.getLocalHost().getHostName();
        waitFor("the shared speakers to be listed", () -> speakers.getModel().getSize() == 1
                && name.equals(speakers.getModel().getElementAt(0)));
        ClientPanel panel = (ClientPanel) tab(0);
        // No service is registered under "nowhere", so resolving it fails after DNSSD's 6000 ms
        // lookup, and the Connect button and the list must be usable again.
        panel.serviceFound(null, 0, 0, "nowhere", Defaults.SERVICE_TYPE, "local.");
        waitFor("the unknown speakers to be listed", () -> speakers.getModel().getSize() == 2);
        SwingUtilities.invokeAndWait(() -> speakers.setSelectedValue("nowhere", false));
        click(connect);
        waitFor("the resolve to fail", () -> connect.getText().equals("Connect") && connect.isEnabled() && speakers.isEnabled());

        SwingUtilities.invokeAndWait(() -> speakers.setSelectedValue(name, false));
        click(connect);
        waitFor("the client to connect", () -> connect.getText().equals("Connected") && clients.getModel().getSize() == 1);
        waitFor("the microphone to be played", () -> played.toFile().length() >= microphone.length);
        // The played file may grow past the microphone's length while streaming goes on, so only
        // its first 176400 bytes are compared.
        assertArrayEquals(microphone, Arrays.copyOf(Files.readAllBytes(played), microphone.length));

        // Losing the listing while connected keeps the connection open; the next click of connect
        // is what ends it from the client side.
        panel.serviceLost(null, 0, 0, name, Defaults.SERVICE_TYPE, "local.");
        waitFor("the speakers to be lost", () -> speakers.getModel().getSize() == 1);
        click(connect);
        waitFor("the client to disconnect", () -> connect.getText().equals("Connect") && clients.getModel().getSize() == 0);

        panel.serviceFound(null, 0, 0, name, Defaults.SERVICE_TYPE, "local.");
        waitFor("the speakers to be found again", () -> speakers.getModel().getSize() == 2);
        SwingUtilities.invokeAndWait(() -> speakers.setSelectedValue(name, false));
        click(connect);
        waitFor("the client to connect again", () -> clients.getModel().getSize() == 1);
        // This stops sharing from the server side, which must also drop the client and reset the
        // Connect button.
        click(share);
        waitFor("sharing to stop", () -> share.getText().equals("Share")
                && connect.getText().equals("Connect") && clients.getModel().getSize() == 0);
    }

    /**
     * This returns null when no showing dialog has the title "SelvoVik", which lets the test wait
     * both for the prompt to open and for it to close.
     */
    private static JOptionPane updatePrompt() {
        for (Window window : Window.getWindows()) {
            if (window.isShowing() && window instanceof JDialog && ((JDialog) window).getTitle().equals("SelvoVik")) {
                return find(((JDialog) window).getContentPane(), JOptionPane.class);
            }
        }
        return null;
    }

    /**
     * Runs the update server stand-in with a newer version and reaches it as the HTTP proxy, as
     * the README starts the program.
     */
    @Test
    public void promptsWhenUpdateServerHasNewerVersion() throws Exception {
        int port = freePort();
        // This runs UpdateServer.java as a single-file source program in a second JVM, with 1.2 as
        // the newest version.
        Process server = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                Paths.get(System.getProperty("basedir"), "stubs", "UpdateServer.java").toString(), "1.2", "" + port).start();
        BufferedReader output = new BufferedReader(new InputStreamReader(server.getInputStream()));
        try {
            // Waiting for the first printed line makes sure the server listens before the window
            // sends its version check.
            output.readLine(); // listening
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", "" + port);
            start();
            waitFor("the update prompt", () -> updatePrompt() != null);
            // UpdateServer prints each query it gets, so this line proves the request went through
            // the proxy with version 1.1; 1.1 compares as -1 to 1.2, which is why the prompt
            // appears.
            assertEquals("GET http://selvovik.example/version2.php?version=1.1", output.readLine());
            SwingUtilities.invokeAndWait(() -> updatePrompt().setValue(JOptionPane.NO_OPTION));
            waitFor("the prompt to close", () -> updatePrompt() == null);
        } finally {
            // The proxy properties apply to the whole JVM, so they are cleared here to keep later
            // tests from routing HTTP to a process that has been stopped.
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            server.destroy();
        }
    }
}
