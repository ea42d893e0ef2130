package selvovik;

import static org.junit.Assert.assertEquals;

import java.util.prefs.Preferences;

import javax.swing.JTextField;

import org.junit.Test;

public class PreferencesDialogTest {

    @Test
    public void portFieldTakesDigitsOnly() throws Exception {
        SelvoVik.preferences = Preferences.userRoot().node("/selvovik");
        SelvoVik.preferences.clear();
        PreferencesDialog dialog = new PreferencesDialog(null, false);
        JTextField port = SelvoVikTest.find(dialog.getContentPane(), JTextField.class);

        port.setCaretPosition(4);
        port.replaceSelection("0a");
        assertEquals(6477, dialog.getServerPort());
        port.selectAll();
        port.replaceSelection("7000");
        assertEquals(7000, dialog.getServerPort());
        dialog.dispose();
    }
}
