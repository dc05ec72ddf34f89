/*
 * Swing window that asks for a root directory, starts a Session that scans it and shows the
 * subfolders of one folder at a time with their sizes. The session calls back after each folder
 * update, and the view is then sized and painted again. A single actionPerformed handles the menu,
 * the text field and the start button. After every event checkStuff sets which menu items are
 * enabled. The inner UI panel switches between the start view and the folder view. Clicks in the
 * folder view open a folder, go back to its parent, or mark it important for the scan.
 */
package com.bellavio.fszr;

import com.bellavio.helpers.MiscIO;
import com.bellavio.helpers.MiscImg;
import com.bellavio.helpers.async.dispatcher.EDTDispatcher;
import com.bellavio.helpers.ui.awt.MiscAWT;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

public final class Foldersizer implements ActionListener {

    /**
     * The window is built through the dispatcher's dispatch call rather than directly in main.
     */
    public static void main(String[] args)
    {
        EDTDispatcher.initialize()
                .dispatch(Foldersizer::new);
    }

    /**
     * Shown in the window title and written at the top of every report.
     */
    public static final String VERSION = "v1.2.1";
    public static final String COPYRIGHT = "2019 © Example Dev";

    private Foldersizer()
    {
        MiscAWT.setSystemLookAndFeel();

        window = new JFrame("Foldersizer " + VERSION + " - " + COPYRIGHT);
        window.setJMenuBar(createMenuBar());
        window.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        // A missing icon only prints a stack trace; the window still opens.
        try {
            window.setIconImage(MiscImg.loadImage("/res/icon.png"));
        } catch (IOException e) {
            e.printStackTrace();
        }

        Container content = window.getContentPane();
        // pack sizes the window from this preferred size of 800 by 600.
        content.setPreferredSize(new Dimension(800, 600));
        ui = new UI();
        content.add(ui);

        window.pack();
        window.setLocationRelativeTo(null);
        // Called before the window appears, so the session items start disabled while there is no
        // session.
        checkStuff();
        window.setVisible(true);
    }

    private UI ui;

    private JFrame window;

    /**
     * Null while the start view is shown. Set when a valid root is entered and cleared by "Session
     * schließen".
     */
    private Session session;

    private JMenuBar createMenuBar()
    {
        JMenuBar menuBar = new JMenuBar();
        JMenu menu = new JMenu("Programm");
        // The items are kept in fields because actionPerformed tells events apart by comparing
        // their source by identity.
        menuCloseSession = menu.add(createMenuItem("Session schließen"));
        menu.addSeparator();
        menuReport = menu.add(createMenuItem("Report speichern"));
        menu.addSeparator();
        menuClose = menu.add(createMenuItem("Programm schließen"));
        menuBar.add(menu);
        return menuBar;
    }

    private JMenuItem createMenuItem(String name)
    {
        return createMenuItem(name, -1);
    }

    /**
     * A key of -1 means no accelerator; any other key code becomes Ctrl plus that key. All three
     * current items use the one-argument form, so none of them has a shortcut.
     */
    private JMenuItem createMenuItem(String name, int key)
    {
        JMenuItem menuItem = new JMenuItem(name);
        menuItem.addActionListener(this);
        if (key != -1) menuItem.setAccelerator(KeyStroke.getKeyStroke(key, KeyEvent.CTRL_MASK));
        return menuItem;
    }

    private JMenuItem menuCloseSession, menuReport, menuClose;

    /**
     * The close-session and report items use session, so they are only enabled while one exists.
     * The revalidate and repaint make the panel swaps done by startState and folderState show.
     */
    private void checkStuff()
    {
        if (session == null)
        {
            menuCloseSession.setEnabled(false);
            menuReport.setEnabled(false);
        }
        else
        {
            menuCloseSession.setEnabled(true);
            menuReport.setEnabled(true);
        }

        ui.revalidate();
        ui.repaint();
    }

    /**
     * Handles every menu item, the root text field and the start button.
     */
    public void actionPerformed(ActionEvent e)
    {
        Object src = e.getSource();
        if (src == menuCloseSession)
        {
            // The work queue is stopped before the reference is dropped, and the view goes back to
            // the root entry.
            session.abort();
            session = null;
            ui.startState();
        }
        else if (src == menuClose)
        {
            System.exit(0);
        }
        else if (src == menuReport)
        {
            // Uses the UI's chooser, which starts with the text-file filter set.
            int returnVal = ui.fc.showSaveDialog(window);
            if (returnVal == JFileChooser.APPROVE_OPTION)
            {
                File file = ui.fc.getSelectedFile();
                FileFilter fileFilter = ui.fc.getFileFilter();
                // Only an extension filter gives an extension to add; under another filter, such
                // as the chooser's accept-all one, the name stays as typed.
                if (fileFilter instanceof FileNameExtensionFilter)
                {
                    FileNameExtensionFilter fnef = (FileNameExtensionFilter) fileFilter;
                    String[] extensions = fnef.getExtensions();
                    // The filter's first extension is appended to the chosen name, e.g. "report"
                    // becomes "report.txt", unless the name already ends with it.
                    if (extensions.length > 0 && !MiscIO.getExtension(file).equals(extensions[0]))
                        file = new File(file.getAbsolutePath() + "." + extensions[0]);
                }
                // saveReport returns false on any write or open failure, and the full path is
                // shown in the error dialog.
                if (!session.saveReport(file))
                    JOptionPane.showMessageDialog(window, "Report konnte nicht gespeichert werden!\n" + file.getAbsolutePath(),
                            "Report speichern", JOptionPane.ERROR_MESSAGE);
            }
        }
        else if (src == ui.textRoot || src == ui.buttonStart)
        {
            // Reached by Enter in the text field or by the start button; both read the path from
            // the field.
            File root = new File(ui.textRoot.getText());
            // A missing path or a plain file only shows the red label, and no session is started.
            if (!root.exists() || !root.isDirectory())
            {
                ui.onBadRoot();
            }
            else
            {
            	// ui::onUpdate is run by the session after each folder update, which keeps the
            	// view current.
            	session = new Session(ui::onUpdate, root);
                ui.folderState();
            }
        }
        // Runs after every event, so a new or closed session changes the menu and the shown panel
        // together.
        checkStuff();
    }

    /**
     * Holds the start view and the folder view and shows only one of them at a time.
     */
    private class UI extends JPanel
    {
        private static final long serialVersionUID = 1L;
        private JTextField textRoot;
        private JLabel textError;
        private JButton buttonStart;

        private JPanel viewStart;
        private JPanel viewFolders;

        private JScrollPane fvscroller;
        private Folderview folderview;

        private JFileChooser fc;

        UI()
        {
            fc = new JFileChooser();
            fc.setFileFilter(new FileNameExtensionFilter("Text files (*.txt)", "txt"));

            setLayout(new BorderLayout());
            viewStart = new JPanel(new BorderLayout());
            viewFolders = new JPanel(new BorderLayout());

            // The field starts with "C:/" as the suggested root.
            textRoot = new JTextField("C:/");
            // viewCenter has no layout manager, so these fixed bounds place the field, the button
            // and the error label. The 350 by 80 size of viewCenter fits all three.
            textRoot.setBounds(10, 10, 200, 30);
            textRoot.addActionListener(Foldersizer.this);

            buttonStart = new JButton("Session starten");
            buttonStart.setBounds(230, 10, 110, 30);
            buttonStart.addActionListener(Foldersizer.this);

            textError = new JLabel("Wurzelverzeichnis ungültig!");
            textError.setBounds(10, 45, 330, 30);
            textError.setForeground(Color.RED);
            textError.setHorizontalAlignment(JLabel.CENTER);

            // A GridBagLayout with one child and centred constraints keeps viewCenter in the
            // middle of the window at its fixed size.
            GridBagLayout gbl = new GridBagLayout();

            JPanel viewCenter = new JPanel(null);
            viewCenter.setPreferredSize(new Dimension(350, 80));
            viewCenter.setMinimumSize(viewCenter.getPreferredSize());
            viewCenter.add(textRoot);
            viewCenter.add(buttonStart);
            viewCenter.add(textError);

            GridBagConstraints gbc = new GridBagConstraints();
            JPanel panel = new JPanel(gbl);
            gbc.anchor = GridBagConstraints.CENTER;
            gbl.setConstraints(viewCenter, gbc);
            panel.add(viewCenter);
            viewStart.add(panel);

            folderview = new Folderview();
            // The scroll pane follows the view's preferred size, which setCurrentFolder sets from
            // the number of rows.
            fvscroller = new JScrollPane(folderview);
            viewFolders.add(fvscroller);

            startState();
        }

        /**
         * removeAll drops whichever view was shown, and the error label is hidden so a new attempt
         * starts clean.
         */
        public void startState()
        {
            removeAll();
            textError.setVisible(false);
            add(viewStart);
        }

        /**
         * Needs session to be set, because setSession reads the root folder from it at once.
         */
        public void folderState()
        {
            removeAll();
            folderview.setSession(session);
            add(viewFolders);
        }

        public void onBadRoot()
        {
            textError.setVisible(true);
        }

        void onUpdate()
        {
            // The scan fills folders after they are shown, so the view is sized again for them.
            // Updates arrive on the Swing thread, so the size is set now, before the revalidate.
            folderview.setCurrentFolder(folderview.currentFolder);
            revalidate();
            repaint();
        }

        /**
         * Paints a status bar, a header with totals and a back button, then one row for each
         * subfolder of the current folder. Clicks are mapped to the same coordinates.
         */
        private class Folderview extends JPanel
        {
            private static final long serialVersionUID = 1L;
            private Session session;
            private Folder currentFolder;

            Folderview()
            {
                addMouseListener(new MouseAdapter() {
                    public void mouseClicked(MouseEvent e)
                    {
                        int width = getWidth();
                        int x = e.getX();
                        int y = e.getY();
                        // The status bar is 22 px high while a session is set, so clicks shift by
                        // the same amount as the g.translate in paintComponent.
                        if (session != null) y -= 22;

                        // The back button is the right 50 px of the 20 px header. Example: width
                        // 400 and a click at x 370, raw y 30, gives y 8, which hits the back
                        // button.
                        if (x >= width - 50 && x < width && y >= 0 && y < 20)
                        {
                            Folder parent = currentFolder.getParent();
                            if (parent != null)
                                setCurrentFolder(parent);
                        }
                        else if (x > 0 && x < width && y >= 22)
                        {
                            // Rows start 22 px below the header's top. Example: raw y 100 with a
                            // session gives y 78, and (78-22)/20 = 2 selects the third subfolder.
                            int i = (y - 22)/20;
                            Folder folder = getFolder(i);
                            if (folder != null)
                            {
                                // Any button but the left one marks the folder important, and Ctrl
                                // also marks everything below it. A left click opens the folder.
                                boolean prioritize = e.getButton() != MouseEvent.BUTTON1;
                                boolean subsToo = e.isControlDown();
                                if (prioritize)
                                {
                                    System.out.println("Make " + folder.getFile().getAbsolutePath() + " and subs (all: " + subsToo + ") important...");
                                    folder.makeImportant(subsToo);
                                }
                                else if (folder.isProcessed())
                                {
                                    // Only scanned folders can be opened, because an unscanned one
                                    // has no list of subfolders yet.
                                    System.out.println("Opening " + folder.getFile().getAbsolutePath() + " ...");
                                    setCurrentFolder(folder);
                                }
                            }
                        }
                    }
                });
                session = null;
            }

            /**
             * Returns null when the index is out of range or the current folder has no list of
             * subfolders yet.
             */
            public Folder getFolder(int i)
            {
                Folder[] subFolders = currentFolder.getSubFolders();
                if (subFolders != null && i >= 0 && i < subFolders.length)
                    return subFolders[i];
                return null;
            }

            public void setSession(Session theSession)
            {
                session = theSession;
                // The root is shown first, even before it is scanned.
                setCurrentFolder(session.getRootFolder());
            }

            public void setCurrentFolder(Folder folder)
            {
                currentFolder = folder;

                int height = 0;
                if (currentFolder != null)
                {
                    int length = currentFolder.isProcessed() ? currentFolder.getSubFolders().length : 0;
                    // Status bar 22 px, header 20 px plus 2 px line plus 20 px per row, e.g. 5
                    // subfolders give 144 px.
                    height = 22 + 20 + 2 + 20*length;
                }
                // setSize changes the panel at once, while the preferred size tells the scroll
                // pane how far it can scroll. The width of 400 is only the preferred one.
                setSize(getWidth(), height);
                setPreferredSize(new Dimension(400, height));
            }

            protected void paintComponent(Graphics g)
            {
                super.paintComponent(g);
                int width = getWidth();
                g.setColor(Color.BLACK);
                // The status line shows progress from the session's counters. The translate moves
                // all drawing below 22 px down, to match the click offset.
                if (session != null)
                {
                    MiscAWT.drawVerticalCenteredString(session.isDone() ? "Fertig!" : "Arbeitet...", 10, 0, 20, g);
                    MiscAWT.drawVerticalCenteredString("Verbleibend: " + session.getNumPendingNormal(), 80, 0, 20, g);
                    MiscAWT.drawVerticalCenteredString("Wichtig: " + session.getNumPendingImportant(), 210, 0, 20, g);
                    MiscAWT.drawVerticalCenteredString("Threads: " + session.getNumWorkers(), 320, 0, 20, g);

                    g.fillRect(0, 20, width, 2);
                    g.translate(0, 22);
                }

                if (currentFolder != null)
                {
                    // The back button is drawn only when there is a parent, and clicks there are
                    // ignored for the root.
                    if (currentFolder.getParent() != null)
                    {
                        g.setColor(Color.LIGHT_GRAY);
                        g.fillRect(width - 50, 0, 50, 20);
                        g.setColor(Color.BLACK);
                        MiscAWT.drawCenteredString("Zurück", width - 50, 0, 50, 20, g);
                    }
                    if (currentFolder.isProcessed())
                    {
                        g.setColor(Color.BLACK);
                        MiscAWT.drawVerticalCenteredString(
                            "Total: " + Foldersizer.formatSize(currentFolder.getSize())
                                    + "     Dieser Ordner: " + Foldersizer.formatSize(currentFolder.getMySize()),
                            10, 0, 20, g);
                        MiscAWT.drawVerticalCenteredString(currentFolder.getFile().getAbsolutePath(), 350, 0, 20, g);

                        g.fillRect(0, 20, width, 2);
                        int y = 0;
                        for (Folder subFolder : currentFolder.getSubFolders())
                        {
                            // Red means the scan had an error and blue means not yet scanned.
                            // Green means the whole subtree is done, and black means it is still
                            // being scanned. A yellow background means its subfolders are marked
                            // important, and an outline means the folder is marked but not yet
                            // scanned.
                            if (subFolder.getError())
                                g.setColor(Color.RED);
                            else if (!subFolder.isProcessed())
                            {
                                if (subFolder.isSubsImportant())
                                {
                                    g.setColor(Color.YELLOW);
                                    g.fillRect(0, 22 + 20*y, width, 20);
                                }
                                if (subFolder.isImportant())
                                {
                                    g.setColor(Color.BLACK);
                                    g.drawRect(0, 22 + 20*y, width - 1, 19);
                                }
                                g.setColor(Color.BLUE);
                            }
                            else
                            {
                                if (subFolder.isDone())
                                    g.setColor(Color.GREEN);
                                else
                                {
                                    if (subFolder.isSubsImportant())
                                    {
                                        g.setColor(Color.YELLOW);
                                        g.fillRect(0, 22 + 20*y, width, 20);
                                    }
                                    g.setColor(Color.BLACK);
                                }
                            }
                            MiscAWT.drawVerticalCenteredString(subFolder.getName() + " - " +
                                    formatSize(subFolder.getSize()), 10,  22 + 20*y, 20, g);
                            y++;
                        }
                    }
                    else
                    {
                        g.setColor(Color.RED);
                        MiscAWT.drawVerticalCenteredString("(noch unbearbeitet)", 10, 0, 22, g);
                    }
                }
            }
        }
    }

    /**
     * Uses the largest unit whose whole count is above zero, rounded to two decimals. Example:
     * 1,572,864 bytes gives 1536 KiB and 1 MiB, so round(1536/10.24) = 150, and 150/100.0 prints
     * "1.5 MiB".
     */
    public static String formatSize(long bytes)
    {
        long kbs = bytes / 1024;
        long mbs = kbs / 1024;
        long gbs = mbs / 1024;
        if (gbs > 0) return Math.round(mbs / 10.24)/100.0  + " GiB";
        if (mbs > 0) return Math.round(kbs / 10.24)/100.0  + " MiB";
        if (kbs > 0) return Math.round(bytes / 10.24)/100.0 + " KiB";
        return bytes + " Bytes";
    }
}
