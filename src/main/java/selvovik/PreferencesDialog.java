/*
 * Lets the user choose the mixer the client uses, the mixer the server uses, the port the server
 * listens on and whether sharing starts at launch, and keeps these choices in
 * SelvoVik.preferences. The constructor builds the widgets, fills both mixer lists from
 * AudioSystem and then copies the stored values into the widgets. Closing the window writes the
 * widgets back and only hides the dialog. Mixers are stored by name and matched back to the
 * installed mixers by a case-insensitive prefix. Other code reads the live choices through the
 * public getters, so the same dialog object is kept and shown again.
 */
package selvovik;

import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Mixer;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;

/**
 * Edits the client and server mixers, the server port and the share-on-launch flag. The values
 * live in SelvoVik.preferences and are written back when the window is closed.
 */
public class PreferencesDialog extends JDialog {

    /**
     * These keys name the values in SelvoVik.preferences, so renaming one leaves the value stored
     * under the old key unread.
     */
    public static final String KEY_CLIENT_MIXER = "clientMixer";
    public static final String KEY_SERVER_MIXER = "serverMixer";
    public static final String KEY_SERVER_PORT = "serverPort";
    public static final String KEY_SHARE_ON_LAUNCH = "shareOnLaunch";
    /**
     * Each combo box gets its own model over the same Mixer.Info objects, because a combo model
     * carries its own selection; one shared model would make both boxes show the same mixer.
     */
    private DefaultComboBoxModel useMixerInfosListModel = new DefaultComboBoxModel();
    private DefaultComboBoxModel shareMixerInfosListModel = new DefaultComboBoxModel();
    private JComboBox clientComboBox;
    private JCheckBox jCheckBox1;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JLabel jLabel3;
    private JLabel jLabel4;
    private JLabel jLabel5;
    private JTextField jTextField1;
    private JComboBox serverComboBox;

    /** Creates new form PreferencesDialog */
    public PreferencesDialog(Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();

        // The models are filled only after initComponents has attached them and before
        // loadPreferences, which can select a stored mixer only once it is in the list.
        // DefaultComboBoxModel makes the first mixer added the selection, and that selection stays
        // when nothing stored matches.
        Mixer.Info[] mixerInfos = AudioSystem.getMixerInfo();
        for (Mixer.Info mi : mixerInfos) {
            useMixerInfosListModel.addElement(mi);
            shareMixerInfosListModel.addElement(mi);
        }

        loadPreferences();
    }

    private void savePreferences() {
        // Only the mixer name is stored, since a Mixer.Info cannot go into the store;
        // loadPreferences maps the name back to a listed mixer.
        Mixer.Info mi = (Mixer.Info) clientComboBox.getSelectedItem();
        SelvoVik.preferences.put(KEY_CLIENT_MIXER, mi.getName());

        mi = (Mixer.Info) serverComboBox.getSelectedItem();
        SelvoVik.preferences.put(KEY_SERVER_MIXER, mi.getName());

        // getServerPort falls back to the stored port when the field holds no number, so a bad
        // entry writes back the old value rather than losing it.
        int port = getServerPort();
        SelvoVik.preferences.putInt(KEY_SERVER_PORT, port);

        SelvoVik.preferences.putBoolean(KEY_SHARE_ON_LAUNCH, jCheckBox1.isSelected());
    }

    private void loadPreferences() {
        // Selects each listed mixer whose lower-cased name starts with the lower-cased stored
        // name, and the loop does not stop at a hit, so the last match in list order wins. For
        // example, a stored "speakers" matches both "Speakers (USB)" and "SPEAKERS 2", and
        // whichever comes later is selected. If nothing is stored or nothing matches, the current
        // selection is kept.
        for (int i = 0; i < useMixerInfosListModel.getSize(); i++) {
            Mixer.Info mi = (Mixer.Info) useMixerInfosListModel.getElementAt(i);
            String oldMi = SelvoVik.preferences.get(KEY_CLIENT_MIXER, null);
            if (oldMi != null && mi.getName().toLowerCase().startsWith(oldMi.toLowerCase())) {
                clientComboBox.setSelectedItem(mi);
            }
        }

        for (int i = 0; i < shareMixerInfosListModel.getSize(); i++) {
            Mixer.Info mi = (Mixer.Info) shareMixerInfosListModel.getElementAt(i);
            String oldMi = SelvoVik.preferences.get(KEY_SERVER_MIXER, null);
            if (oldMi != null && mi.getName().toLowerCase().startsWith(oldMi.toLowerCase())) {
                serverComboBox.setSelectedItem(mi);
            }
        }

        // The default port is used when no port has been saved, the same as the field's initial
        // text.
        int serverPort = SelvoVik.preferences.getInt(KEY_SERVER_PORT, Defaults.SERVER_PORT);
        jTextField1.setText(Integer.toString(serverPort));

        jCheckBox1.setSelected(SelvoVik.preferences.getBoolean(KEY_SHARE_ON_LAUNCH, false));
    }

    /**
     * The getters read the widgets, not the store, so they return what is shown even before it is
     * saved. Only a port field that holds no number falls back to the store.
     */
    public Mixer.Info getClientMixer() {
        return (Mixer.Info) clientComboBox.getSelectedItem();
    }

    public Mixer.Info getServerMixer() {
        return (Mixer.Info) serverComboBox.getSelectedItem();
    }

    public int getServerPort() {
        try {
            return Integer.parseInt(jTextField1.getText());
        } catch (NumberFormatException ex) {
            // The field may be empty, or hold more digits than an int: the saved port stands.
            return SelvoVik.preferences.getInt(KEY_SERVER_PORT, Defaults.SERVER_PORT);
        }
    }

    public boolean isSelectedStartOnLaunch() {
        return jCheckBox1.isSelected();
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {

        // Every widget is created before any is configured, because the labels point at the combo
        // boxes and the field through setLabelFor.
        jLabel1 = new JLabel();
        jLabel2 = new JLabel();
        clientComboBox = new JComboBox<>();
        jLabel5 = new JLabel();
        jLabel3 = new JLabel();
        serverComboBox = new JComboBox<>();
        jLabel4 = new JLabel();
        jTextField1 = new JTextField();
        jCheckBox1 = new JCheckBox();

        setTitle("Preferences");
        setLocationByPlatform(true);
        addWindowListener(new FormListener());

        jLabel1.setLabelFor(clientComboBox);
        jLabel1.setText("Client Mixer:");

        jLabel2.setText("You should select \"Wave Out\" or \"Stereo Mix\" here.");

        // The model is still empty here; the constructor fills it after this method returns.
        clientComboBox.setModel(useMixerInfosListModel);

        jLabel5.setLabelFor(jTextField1);
        jLabel5.setText("Server listen port:");

        jLabel3.setLabelFor(serverComboBox);
        jLabel3.setText("Server Mixer:");

        serverComboBox.setModel(shareMixerInfosListModel);

        jLabel4.setText("You should select your preferred audio out mixer.");

        // The document is replaced before the text is set, because setDocument drops the old
        // document's content; in the other order the default port would not show.
        jTextField1.setDocument(new IntegerDocument());
        jTextField1.setText(Integer.toString(Defaults.SERVER_PORT));

        jCheckBox1.setText("Start sharing automatically on startup");

        // Two columns: the labels are right-aligned before an 18-pixel gap, and the widgets and
        // hints are left-aligned after it; only the client-mixer hint can stretch.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addComponent(jLabel3)
                    .addComponent(jLabel1)
                    .addComponent(jLabel5))
                .addGap(18, 18, 18)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jCheckBox1)
                    .addComponent(jLabel4)
                    .addComponent(jLabel2, GroupLayout.PREFERRED_SIZE, 313, Short.MAX_VALUE)
                    .addComponent(serverComboBox, GroupLayout.PREFERRED_SIZE, 249, GroupLayout.PREFERRED_SIZE)
                    .addComponent(clientComboBox, GroupLayout.PREFERRED_SIZE, 248, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jTextField1, GroupLayout.PREFERRED_SIZE, 69, GroupLayout.PREFERRED_SIZE))
                .addContainerGap())
        );
        // The rows run, top to bottom, client mixer and its hint, server mixer and its hint, port,
        // then the check box; each label shares its widget's baseline, and the bottom gap takes
        // any extra height.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(clientComboBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel1))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jLabel2)
                .addGap(18, 18, 18)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel3)
                    .addComponent(serverComboBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jLabel4)
                .addGap(18, 18, 18)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel5)
                    .addComponent(jTextField1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addGap(18, 18, 18)
                .addComponent(jCheckBox1)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // The dialog is packed while the mixer lists are still empty, but the combo boxes have
        // fixed preferred widths, so long mixer names do not widen it.
        pack();
    }

    private void formWindowOpened(WindowEvent evt)
    {
        // windowOpened fires only on the first showing; later showings keep what the widgets last
        // held, which after a close is what was saved.
        loadPreferences();
    }

    private void formWindowClosing(WindowEvent evt)
    {
        // The values are saved before the window is hidden. It is hidden, not disposed, so the
        // getters keep returning these values.
        savePreferences();
        this.setVisible(false);
    }

    private class FormListener extends WindowAdapter {

        @Override
        public void windowClosing(WindowEvent evt) {
            formWindowClosing(evt);
        }

        @Override
        public void windowOpened(WindowEvent evt) {
            formWindowOpened(evt);
        }
    }
}
