/*
 * Builds a Swing window where the user enters a LAN port and an external port and starts or stops
 * a Server. The window shows the join address and a log. The ports come from Settings at startup
 * and are saved again on each Start whose two fields both parse. A successful start fetches the
 * external IP asynchronously, and once it arrives the address with the port is shown and copied to
 * the clipboard. The server's Error and Connected events, and each client's Disconnect, append
 * lines to the log area.
 */
package com.bellavio.minecraftlantoextporttool;

import com.bellavio.helpers.Misc;
import com.bellavio.helpers.MiscImg;
import com.bellavio.helpers.WrapException;
import com.bellavio.helpers.async.VTask;
import com.bellavio.helpers.async.dispatcher.Dispatcher;
import com.bellavio.helpers.async.dispatcher.EDTDispatcher;
import com.bellavio.helpers.ui.awt.ErrorScreen;
import com.bellavio.helpers.ui.awt.MiscAWT;
import com.bellavio.helpers.ui.awt.UnexpandingPanel;
import com.bellavio.helpers.web.ExternalIP;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

@SuppressWarnings("RedundantCast")
public final class ServerTool
{
    
    public static void main(String... args)
    {
        // The constructor is dispatched instead of called directly, so the whole window is built
        // on the thread this dispatcher serves.
        EDTDispatcher.initialize().dispatch(ServerTool::new);
    }
    
    // Private
    
    private final static String VERSION = "5";
    
    /**
     * Load falls back to the field defaults when the file is missing or cannot be parsed, so
     * startup never fails here.
     */
    private final Settings _settings = Settings.load();
    
    private final JFrame _frame;
    
    private final Server _server;
    /**
     * True only between a successful server start and Stop. It decides what the button does and
     * whether the join address may be shown.
     */
    private boolean _running;
    /**
     * Holds the fetched IP, or null until a fetch after the latest start completes. The field
     * below holds the address plus port built from it, which is the text Copy puts on the
     * clipboard.
     */
    private String _externalIPAddress;
    private String _externalIPFull;
    
    private ServerTool()
    {
        MiscAWT.setSystemLookAndFeel();
        _server = new Server();
        
        // Form
        _frame = new JFrame("Minecraft LAN to External Port Tool v" + VERSION);
        // On any unhandled exception the listener is stopped before the error screen appears.
        Dispatcher.getForCurrentThread().setMainUnhandledExceptionHandler((exception) ->
        {
            _server.stop();
            ErrorScreen.showAndDump(_frame, exception, "MinecraftLANToExtPortTool v" + VERSION);
        });
        _frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        _frame.setIconImage(WrapException.enforce(() -> MiscImg.loadImage("/res/icon48.png")));
        _frame.setMinimumSize(new Dimension(350, 410));
        _frame.pack();
        _frame.setLocationRelativeTo(null);
        _frame.setVisible(true);
        
        // Overall panel
        var overallPanel = new JPanel(new BorderLayout());
        overallPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        _frame.add(overallPanel);
        
        {
            // Settings panel
            var panel = new JPanel(null);
            // The inner panel has no layout manager, so every component below gets an absolute
            // position through setBounds.
            overallPanel.add(new UnexpandingPanel(panel, 230, 180), BorderLayout.NORTH);
            
            // Internal Port Label
            var label = new JLabel("LAN port");
            label.setBounds(0, 0, 200, 20);
            panel.add(label);
            
            // Internal Port TextField
            var textInternalPort = new JTextField((int)_settings.InternalPort + "");
            textInternalPort.setBounds(0, 20, 200, 25);
            panel.add(textInternalPort);
            
            // External Port Label
            label = new JLabel("External port");
            label.setBounds(0, 60, 200, 20);
            panel.add(label);
            
            // External Port TextField
            var textExternalPort = new JTextField((int)_settings.ExternalPort + "");
            textExternalPort.setBounds(0, 80, 200, 25);
            panel.add(textExternalPort);
            
            // External IP Label
            label = new JLabel("Join IP (will auto-copy to clipboard)");
            label.setBounds(0, 120, 200, 20);
            panel.add(label);
            
            // External IP TextField
            var textIP = new JTextField();
            textIP.setEditable(false);
            textIP.setBounds(0, 140, 200, 25);
            panel.add(textIP);
            
            // External IP Copy
            var buttonCopyExternalIP = new JButton("Copy");
            buttonCopyExternalIP.addActionListener((evt) -> copyExternalIP());
            buttonCopyExternalIP.setBounds(210, 140, 60, 25);
            panel.add(buttonCopyExternalIP);
            
            Runnable checkExternalIP = () ->
            {
                boolean isCopyable = _externalIPAddress != null && _running;
                if(isCopyable)
                {
                    // This uses the port saved at start, not the text field, so editing the field
                    // while running does not change the address shown.
                    _externalIPFull = _externalIPAddress + ":" + (int)_externalPort;
                    copyExternalIP();
                }
                
                textIP.setText(isCopyable ? _externalIPFull : "...");
                buttonCopyExternalIP.setEnabled(isCopyable);
            };
            
            // At this point nothing is running, so the field starts as "..." with Copy disabled.
            checkExternalIP.run();
            
            // Start/Stop
            var buttonStart = new JButton("Start");
            {
                buttonStart.setFont(buttonStart.getFont().deriveFont(Font.BOLD));
                buttonStart.addActionListener((evt) ->
                {
                    if(!_running)
                    {
                        // When either field does not parse, the result is null, nothing starts,
                        // and the button keeps saying Start.
                        var externalPort = Misc.tryGetAsUShort(textExternalPort.getText());
                        var internalPort = Misc.tryGetAsUShort(textInternalPort.getText());
                        if(externalPort != null && internalPort != null)
                        {
                            _settings.ExternalPort = externalPort;
                            _settings.InternalPort = internalPort;
                            // The ports are saved before the start attempt, so they are kept even
                            // if the listener cannot bind.
                            _settings.save();
                            if(_server.start(externalPort, internalPort))
                            {
                                _running = true;
                                // Any earlier IP fetch is cancelled first, so an old result cannot
                                // overwrite the new one.
                                abortExternalIP();
                                _externalPort = externalPort;
                                // When the IP arrives, the task reference is cleared and the check
                                // runs again; it now copies the full address because the server is
                                // running.
                                _taskExternalIP = ExternalIP.getAsync(false).awaitAndContinue((ip) ->
                                {
                                    _taskExternalIP = null;
                                    _externalIPAddress = ip;
                                    checkExternalIP.run();
                                });
                            }
                        }
                    }
                    else
                    {
                        // Stop cancels the fetch and forgets the IP, so the next start waits for a
                        // new fetch while the field shows "...".
                        abortExternalIP();
                        _externalIPAddress = null;
                        _server.stop();
                        _running = false;
                    }
                    // Runs in both branches, including a start that failed or whose ports did not
                    // parse, so the label and IP field always match _running.
                    buttonStart.setText(_running ? "Stop" : "Start");
                    checkExternalIP.run();
                });
                buttonStart.setBounds(220, 13, 90, 35);
                panel.add(buttonStart);
            }
        }
        
        // Log panel
        {
            var textLog = new JTextArea("Log:\n");
            textLog.setEditable(false);
            textLog.setWrapStyleWord(true);
            var scrollerLog = new JScrollPane(textLog);
            scrollerLog.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
            scrollerLog.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
            overallPanel.add(scrollerLog, BorderLayout.CENTER);
            
            // Every line the window shows, whether a server error, a connect or a disconnect, goes
            // through this appender.
            final Consumer<String> log = (message) ->
            {
                textLog.append(message + "\n");
            };
            
            // Track server
            _server.Error.register(log);
            // Each client's Disconnect handler is registered here as it connects, so its log line
            // uses the client's "Client <address>" text and the exception passed with the event.
            _server.Connected.register((client) ->
            {
                log.accept(client + " connected");
                client.Disconnect.register((e) ->
                    log.accept(client + " disconnected (" + e + ")"));
            });
        }
        
        // The components were added after the frame was shown, so they are laid out now.
        _frame.revalidate();
    }
    
    /**
     * The Copy button is enabled only after _externalIPFull has been built, so the button never
     * copies an unset address.
     */
    private void copyExternalIP()
    {
        var clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        clipboard.setContents(new StringSelection(_externalIPFull), null);
    }
    
    // ExternalIP
    
    private VTask _taskExternalIP;
    /**
     * The external port captured at the last successful start; the join address is built from it.
     */
    private char _externalPort;
    
    /**
     * Cancels a pending IP fetch, if any, and clears the reference so a second call does nothing.
     */
    private void abortExternalIP()
    {
        if(_taskExternalIP != null)
        {
            _taskExternalIP.cancel();
            _taskExternalIP = null;
        }
    }
    
}
