/*
 * Builds the main window: one tab holds a client panel and the other a server panel, with a File
 * menu, and off the Mac a system-tray icon. The window's selected tab, size and location are kept
 * in a per-user Preferences node. Stored values are read back while the window is built and
 * written again from listeners whenever they change. The constructor order matters: the
 * preferences node must exist before initComponents reads it, and the dialog must exist before the
 * start-on-launch check. A background thread then checks once for a newer version.
 */
package selvovik;

import java.awt.AWTException;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Point;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import org.simplericity.macify.eawt.Application;
import org.simplericity.macify.eawt.ApplicationEvent;
import org.simplericity.macify.eawt.ApplicationListener;
import org.simplericity.macify.eawt.DefaultApplication;

public class SelvoVik extends javax.swing.JFrame implements ApplicationListener {
    
    /**
     * Sent as a query parameter in the update check and compared with the version number the
     * server replies with.
     */
    public final static Version version = new Version("1.1");
    
    /**
     * Opened in the system browser when the user accepts the update prompt.
     */
    public final static String webPage = "http://code.google.com/p/selvovik";
    
    /**
     * Assigned in the constructor after initComponents, so it is null until then.
     */
    public static PreferencesDialog preferencesDialog;

    private Application application = new DefaultApplication();
    private TrayIcon trayIcon;
    private boolean trayIconPresent = false;

    /**
     * Assigned at the start of the constructor; the listeners test it for null before writing.
     */
    public static Preferences preferences;
    
    public static final String KEY_SELECTED_TAB = "selectedTab";
    public static final String KEY_WINDOW_WIDTH = "windowWidth";
    public static final String KEY_WINDOW_HEIGHT = "windowHeight";
    public static final String KEY_WINDOW_X = "windowX";
    public static final String KEY_WINDOW_Y = "windowY";
    
    /**
     * Stays false while initComponents runs, so the tab listener does not store selections made
     * while the tabs are being added.
     */
    private boolean initialized = false;
    
    public SelvoVik() {
        // Must come before initComponents, which reads the stored window size and location from
        // this node.
        preferences = Preferences.userRoot().node("/selvovik");
        
        initComponents();
        
        // Setting this only after initComponents matters. Adding the first tab fires a change
        // event that selects index 0. Without the flag, a stored "server" would be overwritten
        // with "client" before setSelectedTab below reads it.
        initialized = true;
        
        preferencesDialog = new PreferencesDialog(this, true);
        
        // Registers the preferences menu item and this frame as listener, so the handleX methods
        // below receive application events.
        application.addPreferencesMenuItem();
        application.setEnabledPreferencesMenu(true);
        application.addApplicationListener(this);

        // Off the Mac, closing the window exits, the File menu is attached and a tray icon is
        // tried. On the Mac, the JFrame default HIDE_ON_CLOSE stays, and handleReOpenApplication
        // shows the window again.
        if (!application.isMac()) {
            this.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            jMenuBar1.add(fileMenu);
            
            showTrayIcon();
        }
        
        setSelectedTab(preferences.get(KEY_SELECTED_TAB, "client"));
        
        // Needs preferencesDialog, which was built above, to decide whether sharing starts at
        // once.
        if (preferencesDialog.isSelectedStartOnLaunch()) {
            serverPanel.share();
        }
        
        // The network check runs off the constructor's thread, so a slow or failed request does
        // not hold up showing the window.
        new Thread(new Runnable() {
            public void run() {
                checkUpdates();
            }
        }).start();
    }
    
    /**
     * Returns null, after logging, if the image cannot be read.
     */
    private Image loadIcon() {
        try {
            return ImageIO.read(getClass().getResource("/selvovik/icon512.png"));
        } catch (IOException ex) {
            Logger.getLogger(SelvoVik.class.getName()).log(Level.SEVERE, null, ex);
        }
        return null;
    }
    
    private void showTrayIcon() {
        if(SystemTray.isSupported()) {
            SystemTray systemTray = SystemTray.getSystemTray();
            
            // Uses the icon and title set in initComponents; the popup offers only Exit.
            trayIcon = new TrayIcon(this.getIconImage(), this.getTitle(), trayPopupMenu);
            trayIcon.setImageAutoSize(true);
            // A tray-icon action restores the window that formWindowIconified hid, first making it
            // visible and then un-minimizing it.
            trayIcon.addActionListener(
                new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        SelvoVik.this.setVisible(true);
                        SelvoVik.this.setState(JFrame.NORMAL);
                    }
                }
            );
            
            try {
                systemTray.add(trayIcon);
                // Set only after a successful add; formWindowIconified relies on it so that a
                // window is never hidden with no tray icon to bring it back.
                trayIconPresent = true;
            } catch (AWTException e) {
                System.err.println("TrayIcon could not be added.");
            }
        }
    }
    
    private void checkUpdates() {
        BufferedReader reader = null;
        try {
            URL url = new URL("http://selvovik.example/version2.php?version="+version.toString());
            reader = new BufferedReader(new InputStreamReader(url.openStream()));
            // Only the first line of the reply is read and parsed as the newest version.
            String lastVersionString = reader.readLine();
            Version lastVersion = new Version(lastVersionString);            
            // The prompt appears when compareTo returns -1, meaning the running version is older
            // than the reply.
            if (version.compareTo(lastVersion) == -1) {
                int result = JOptionPane.showConfirmDialog(this, "New version is found! Do you want to open the webpage to download?", "SelvoVik", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
                if (result == JOptionPane.YES_OPTION) {
                    Desktop.getDesktop().browse(new URL(webPage).toURI());
                }
            }
        } catch (MalformedURLException ex) {
            Logger.getLogger(SelvoVik.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(SelvoVik.class.getName()).log(Level.SEVERE, null, ex);
        } catch (URISyntaxException ex) {
            Logger.getLogger(AboutDialog.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ex) {
                    Logger.getLogger(SelvoVik.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
    }
    
    /**
     * Index 0 maps to "client"; any other index maps to "server".
     */
    private String getSelectedTab() {
        if (jTabbedPane1.getSelectedIndex() == 0) {
            return "client";
        } else {
            return "server";
        }
    }
    
    /**
     * The match ignores case, so "Server" selects index 1, while any other text, such as "foo",
     * falls back to the client tab at index 0.
     */
    private void setSelectedTab(String tab) {
        if (tab.equalsIgnoreCase("server")) {
            jTabbedPane1.setSelectedIndex(1);
        } else {
            jTabbedPane1.setSelectedIndex(0);
        }
    }
    
    private Dimension loadWindowSize() {
        // Defaults to 400 by 300 when nothing is stored yet.
        int width = preferences.getInt(KEY_WINDOW_WIDTH, 400);
        int height = preferences.getInt(KEY_WINDOW_HEIGHT, 300);
        return new Dimension(width, height);
    }
    
    private Point loadLocation() {
        // Defaults to (100, 100) when nothing is stored yet.
        int x = preferences.getInt(KEY_WINDOW_X, 100);
        int y = preferences.getInt(KEY_WINDOW_Y, 100);
        return new Point(x, y);
    }
    
    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {
        System.out.println("Audio format:"+Defaults.audioFormat);
        System.out.println("Chunk size: "+Defaults.CHUNK_SIZE);
        
        try {
            // Set before any component is created so the frame is built with the system look and
            // feel. On failure, the error is logged and the default look and feel stays.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (ClassNotFoundException ex) {
            Logger.getLogger(SelvoVik.class.getName()).log(Level.SEVERE, null, ex);
        } catch (InstantiationException ex) {
            Logger.getLogger(SelvoVik.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IllegalAccessException ex) {
            Logger.getLogger(SelvoVik.class.getName()).log(Level.SEVERE, null, ex);
        } catch (UnsupportedLookAndFeelException ex) {
            Logger.getLogger(SelvoVik.class.getName()).log(Level.SEVERE, null, ex);
        }

        new SelvoVik().setVisible(true);
    }
    
    private javax.swing.JMenuItem aboutMenuItem;
    private selvovik.ClientPanel clientPanel;
    private java.awt.MenuItem exitMenuItem;
    private javax.swing.JMenuItem exitMenuItem2;
    private javax.swing.JMenu fileMenu;
    private javax.swing.JMenuBar jMenuBar1;
    private javax.swing.JTabbedPane jTabbedPane1;
    private javax.swing.JMenuItem preferencesMenuItem;
    private selvovik.ServerPanel serverPanel;
    private java.awt.PopupMenu trayPopupMenu;

    /**
     * Builds the menus, tray popup and tabs, restores the stored window bounds, wires the
     * listeners and lays out the content pane.
     */
    private void initComponents() {

        fileMenu = new javax.swing.JMenu();
        preferencesMenuItem = new javax.swing.JMenuItem();
        aboutMenuItem = new javax.swing.JMenuItem();
        exitMenuItem2 = new javax.swing.JMenuItem();
        trayPopupMenu = new java.awt.PopupMenu();
        exitMenuItem = new java.awt.MenuItem();
        jTabbedPane1 = new javax.swing.JTabbedPane();
        clientPanel = new selvovik.ClientPanel();
        serverPanel = new selvovik.ServerPanel();
        jMenuBar1 = new javax.swing.JMenuBar();

        fileMenu.setText("File");

        preferencesMenuItem.setText("Preferences");
        preferencesMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                preferencesMenuItemActionPerformed(evt);
            }
        });
        fileMenu.add(preferencesMenuItem);

        aboutMenuItem.setText("About");
        aboutMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                aboutMenuItemActionPerformed(evt);
            }
        });
        fileMenu.add(aboutMenuItem);

        exitMenuItem2.setText("Exit");
        exitMenuItem2.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                exitMenuItem2ActionPerformed(evt);
            }
        });
        fileMenu.add(exitMenuItem2);

        // The tray popup is separate from the File menu and holds only its own Exit item.
        trayPopupMenu.setLabel("popupMenu1");

        exitMenuItem.setLabel("Exit");
        exitMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                exitMenuItemActionPerformed(evt);
            }
        });
        trayPopupMenu.add(exitMenuItem);

        setTitle("SelvoVik");
        setIconImage(loadIcon());
        setLocation(loadLocation());
        // The preferred size is set as well as the size because pack() at the end resizes the
        // frame to its preferred size; without it, the stored size would be lost.
        setPreferredSize(loadWindowSize());
        setSize(loadWindowSize());
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowIconified(java.awt.event.WindowEvent evt) {
                formWindowIconified(evt);
            }
        });
        addComponentListener(new java.awt.event.ComponentAdapter() {
            public void componentMoved(java.awt.event.ComponentEvent evt) {
                formComponentMoved(evt);
            }
            public void componentResized(java.awt.event.ComponentEvent evt) {
                formComponentResized(evt);
            }
        });

        jTabbedPane1.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                jTabbedPane1StateChanged(evt);
            }
        });
        jTabbedPane1.addTab("Connect to Remote Speakers", clientPanel);
        jTabbedPane1.addTab("Share Speakers", serverPanel);

        setJMenuBar(jMenuBar1);

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // The tabbed pane fills the content pane inside the container gaps, preferring 380 by 276
        // and free to grow without limit.
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jTabbedPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 380, Short.MAX_VALUE)
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jTabbedPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 276, Short.MAX_VALUE)
                .addContainerGap())
        );

        pack();
    }

    /**
     * Minimizing hides the window only when a tray icon exists to restore it; otherwise the window
     * stays minimized as usual.
     */
    private void formWindowIconified(java.awt.event.WindowEvent evt) {
        if (trayIconPresent) {
            setVisible(false);
        }
    }

    /**
     * The tray Exit and the File menu Exit both quit through handleQuit.
     */
    private void exitMenuItemActionPerformed(java.awt.event.ActionEvent evt) {
        handleQuit(null);
    }

    private void exitMenuItem2ActionPerformed(java.awt.event.ActionEvent evt) {
        handleQuit(null);
    }

    private void preferencesMenuItemActionPerformed(java.awt.event.ActionEvent evt) {
        handlePreferences(null);
    }

    /**
     * Stores "client" or "server" on each tab change once construction is finished.
     */
    private void jTabbedPane1StateChanged(javax.swing.event.ChangeEvent evt) {
        if (preferences != null && initialized) {
            preferences.put(KEY_SELECTED_TAB, getSelectedTab());
        }
    }

    private void aboutMenuItemActionPerformed(java.awt.event.ActionEvent evt) {
        handleAbout(null);
    }

    /**
     * Each resize stores the current frame width and height for the next launch.
     */
    private void formComponentResized(java.awt.event.ComponentEvent evt) {
        if (preferences != null) {
            preferences.putInt(KEY_WINDOW_WIDTH, getWidth());
            preferences.putInt(KEY_WINDOW_HEIGHT, getHeight());
        }
    }

    /**
     * Each move stores the frame's top-left corner for the next launch.
     */
    private void formComponentMoved(java.awt.event.ComponentEvent evt) {
        if (preferences != null) {
            preferences.putInt(KEY_WINDOW_X, getLocation().x);
            preferences.putInt(KEY_WINDOW_Y, getLocation().y);
        }
    }
    

    /**
     * Menu items call this with null, so the event is marked handled only when it came from the
     * application listener; the dialog is non-modal.
     */
    public void handleAbout(ApplicationEvent event) {
        if (event != null) {
            event.setHandled(true);
        }

        new AboutDialog(this, false).setVisible(true);
    }

    public void handleOpenApplication(ApplicationEvent event) {
    }

    public void handleOpenFile(ApplicationEvent event) {
    }

    /**
     * Shows the dialog created in the constructor again rather than building a new one.
     */
    public void handlePreferences(ApplicationEvent event) {
        if (event != null) {
            event.setHandled(true);
        }

        preferencesDialog.setVisible(true);
    }

    public void handlePrintFile(ApplicationEvent event) {
    }

    /**
     * Exits at once with status 0, whatever the source.
     */
    public void handleQuit(ApplicationEvent event) {
        System.exit(0);
    }

    /**
     * Brings back a window that was hidden by closing or by minimizing to the tray.
     */
    public void handleReOpenApplication(ApplicationEvent event) {
        if (event != null) {
            event.setHandled(true);
        }
        
        setVisible(true);
    }
}
