/*
 * Listens on an external port and, for each accepted socket, opens a second connection to the
 * stored internal port on localhost, wraps the two sockets in a Client and fires Connected with
 * it. Any failure along the way is reported as text through Error, and the sockets involved are
 * closed. start must run before connections arrive, because it sets the internal port that each
 * later connection reads. stop ends listening, and dispose also sets a flag that quietly drops
 * connects still in flight.
 */
package com.bellavio.minecraftlantoextporttool;

import com.bellavio.helpers.Disposable;
import com.bellavio.helpers.Misc;
import com.bellavio.helpers.WeirdException;
import com.bellavio.helpers.async.VTask;
import com.bellavio.helpers.event.ArgEvent;
import com.bellavio.helpers.event.ArgEventSource;
import com.bellavio.helpers.network.tcp.TcpConnecter;
import com.bellavio.helpers.network.tcp.TcpListener;

import java.net.Socket;

public class Server implements Disposable
{
    
    /// Private
    
    private static final int TIMEOUT_MS = 2 * 60 * 1_000;
    
    private final TcpListener _tcpListener;
    
    /**
     * Written by start and read again for every accepted socket, so a later start changes the
     * target only for connections accepted after it.
     */
    private char _internalPort;
    
    public Server()
    {
        _tcpListener = new TcpListener(this::connectAsync);
    }
    
    public boolean start(char externalPort, char internalPort)
    {
        _internalPort = internalPort;
        if(!_tcpListener.start(null, externalPort, true))
        {
            // The cast makes the port print as a number rather than as a character.
            onError("Could not start on port " + (int)externalPort);
            return false;
        }
        return true;
    }
    
    public void stop()
    {
        _tcpListener.stop();
    }
    
    private VTask connectAsync(Socket socketExternal)
    {
        return TcpConnecter.connectAsync("localhost", _internalPort, true).awaitAndContinue(result ->
        {
            // Covers two cases: the connect failed, or the server was disposed while the connect
            // was pending. In both cases the external socket is closed, but only a real failure is
            // reported.
            if(result.Exception != null || _disposed)
            {
                if(!_disposed) onError(Misc.printExceptionShort(result.Exception));
                Misc.forceClose(socketExternal);
                return;
            }
            
            var socketInternal = result.Value;
            try
            {
                _connected.fire(new Client(socketExternal, socketInternal));
            }
            catch(WeirdException e)
            {
                // If Client construction throws, both raw sockets are closed here and the full
                // exception text goes to Error.
                Misc.forceClose(socketExternal);
                Misc.forceClose(socketInternal);
                onError(Misc.printException(e));
            }
        });
    }
    
    private void onError(String error)
    {
        _error.fire(error);
    }
    
    // Disposable
    
    private boolean _disposed;
    
    @Override // Disposable
    public void dispose()
    {
        // Set before the listener is disposed, so continuations that finish afterwards see it and
        // report nothing.
        _disposed = true;
        _tcpListener.dispose();
    }
    
    // Events
    
    private final ArgEventSource<String> _error = new ArgEventSource<>();
    public final ArgEvent<String> Error = _error.Event;
    
    private final ArgEventSource<Client> _connected = new ArgEventSource<>();
    public final ArgEvent<Client> Connected = _connected.Event;
    
}
