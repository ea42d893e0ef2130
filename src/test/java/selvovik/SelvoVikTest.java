package selvovik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;
import java.net.InetAddress;
import java.util.function.BooleanSupplier;
import java.util.prefs.Preferences;

import javax.swing.JList;
import javax.swing.JTabbedPane;
import javax.swing.JToggleButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Drives the main window as a user does, with settings kept under target/prefs.
 */
public class SelvoVikTest {
    private Preferences preferences = Preferences.userRoot().node("/selvovik");
    private SelvoVik frame;

    @Before
    public void clearPreferences() throws Exception {
        preferences.clear();
    }

    @After
    public void closeWindow() {
        frame.dispose();
    }

    /** The first component of the type, depth first. */
    static <T extends Component> T find(Container container, Class<T> type) {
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

    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue("timed out waiting for " + what, condition.getAsBoolean());
    }

    private SelvoVik start() {
        frame = new SelvoVik();
        frame.setVisible(true);
        return frame;
    }

    private Component tab(int index) {
        return find(frame.getContentPane(), JTabbedPane.class).getComponentAt(index);
    }

    @Test
    public void remembersTabSizeAndPlace() throws Exception {
        preferences.put(SelvoVik.KEY_SELECTED_TAB, "server");
        start();
        JTabbedPane tabs = find(frame.getContentPane(), JTabbedPane.class);
        assertEquals(1, tabs.getSelectedIndex());

        tabs.setSelectedIndex(0);
        frame.setSize(520, 410);
        frame.setLocation(150, 120);
        waitFor("the place to be saved", () -> preferences.getInt(SelvoVik.KEY_WINDOW_X, 0) == 150);
        waitFor("the size to be saved", () -> preferences.getInt(SelvoVik.KEY_WINDOW_WIDTH, 0) == 520);
        frame.dispose();

        start();
        assertEquals(0, find(frame.getContentPane(), JTabbedPane.class).getSelectedIndex());
        assertEquals(new Dimension(520, 410), frame.getSize());
        assertEquals(new Point(150, 120), frame.getLocation());
    }

    @Test
    public void sharedSpeakersAreFoundByName() throws Exception {
        preferences.putBoolean(PreferencesDialog.KEY_SHARE_ON_LAUNCH, true);
        start();
        JToggleButton share = find((Container) tab(1), JToggleButton.class);
        waitFor("sharing to start", () -> share.getText().equals("Shared"));

        JList<?> speakers = find((Container) tab(0), JList.class);
        String name = InetAddress.getLocalHost().getHostName();
        waitFor("the shared speakers to be listed", () -> speakers.getModel().getSize() == 1
                && name.equals(speakers.getModel().getElementAt(0)));

        share.doClick();
        waitFor("sharing to stop", () -> share.getText().equals("Share"));
    }
}
