/*
 * Checks the port field of PreferencesDialog against the cleared "/selvovik" node: letters are
 * refused, digits replace the text, and closing with an empty field still writes the port as 6477
 * and the share-on-launch box as set.
 */
package selvovik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.event.WindowEvent;
import java.util.prefs.Preferences;

import javax.swing.JCheckBox;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class PreferencesDialogTest {

    /**
     * The field refuses letters but can be emptied; closing the dialog then keeps the saved port
     * and still saves the rest.
     */
    @Test
    public void portFieldTakesDigitsOnly() throws Exception {
        // SelvoVik reads its settings through this static node, so the dialog and the asserts
        // share it; clearing it first means the dialog starts from its defaults.
        SelvoVik.preferences = Preferences.userRoot().node("/selvovik");
        SelvoVik.preferences.clear();
        PreferencesDialog dialog = new PreferencesDialog(null, false);
        JTextField port = SelvoVikTest.find(dialog.getContentPane(), JTextField.class);

        // A caret at 4 sits after the four digits of 6477; "0a" arrives as one insert, and
        // IntegerDocument refuses it whole, so "64770" never appears.
        port.setCaretPosition(4);
        port.replaceSelection("0a");
        assertEquals(6477, dialog.getServerPort());
        port.selectAll();
        port.replaceSelection("7000");
        assertEquals(7000, dialog.getServerPort());

        port.setText("");
        SelvoVikTest.find(dialog.getContentPane(), JCheckBox.class).setSelected(true);
        // invokeAndWait lets the closing handler finish on the event thread before the asserts
        // read preferences.
        SwingUtilities.invokeAndWait(() -> dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING)));
        // getInt falls back to 0 only when the key is absent, so reading 6477 proves the port was
        // written, not just left unset.
        assertEquals(6477, SelvoVik.preferences.getInt(PreferencesDialog.KEY_SERVER_PORT, 0));
        assertTrue(SelvoVik.preferences.getBoolean(PreferencesDialog.KEY_SHARE_ON_LAUNCH, false));
        dialog.dispose();
    }
}
