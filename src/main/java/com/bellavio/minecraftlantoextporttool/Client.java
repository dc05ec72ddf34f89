package com.bellavio.minecraftlantoextporttool;

import com.bellavio.helpers.Disposable;
import com.bellavio.helpers.Misc;
import com.bellavio.helpers.Mutable;
import com.bellavio.helpers.WeirdException;
import com.bellavio.helpers.event.ArgEvent;
import com.bellavio.helpers.event.ArgEventSource;
import com.bellavio.helpers.network.IConnection;
import com.bellavio.helpers.network.ReceiverHelper;
import com.bellavio.helpers.network.tcp.TcpConnection;

import java.io.IOException;
import java.net.Socket;
import java.util.Arrays;
import java.util.function.Supplier;

/**
 * Pairs one accepted external socket with one socket to the internal port and copies bytes both
 * ways. When either side disconnects, the other gets a second to deliver what is still on its way
 * before it closes too, and Disconnect fires once.
 */
public class Client implements Disposable
{
    
    // Private
    
    private static final int BUFFER_SIZE = 1024 * 1024;
    private static final double SECONDS_FOR_REMAINING_DATA = 1;
    
    private final TcpConnection _connectionExternal;
    private final TcpConnection _connectionInternal;
    private final String _address;
    
    private boolean _connected = true;
    
    public Client(Socket socketExternal, Socket socketInternal) throws WeirdException
    {
        _address = socketExternal.getRemoteSocketAddress().toString();
        
        // The external connection may start receiving before the internal one exists. Its proxy
        // therefore reads the target through this holder, which is filled in just below.
        var connectionInternal = new Mutable<IConnection>();
        _connectionExternal = new TcpConnection(socketExternal,
            (receiver) -> doProxy(receiver, connectionInternal),
            "External (" + _address + ")");
        _connectionExternal.eventOnDisconnected().register(this::disconnect);
        
        try
        {
            _connectionInternal = new TcpConnection(socketInternal,
                (receiver) -> doProxy(receiver, () -> _connectionExternal), "Internal (" + _address + ")");
            connectionInternal.Value = _connectionInternal;
            _connectionInternal.eventOnDisconnected().register(this::disconnect);
        }
        catch(Exception e)
        {
            Misc.forceClose(_connectionExternal);
            throw e; // WeirdException
        }
    }
    
    private static void doProxy(ReceiverHelper receiverHelper, Supplier<IConnection> sendTo) throws IOException
    {
        // One 1 MiB buffer per direction, reused for every read.
        var buffer = new byte[BUFFER_SIZE];
        while(true)
        {
            receiverHelper.checkDisconnecting();
            int read = receiverHelper.Stream.read(buffer, 0, buffer.length);
            // A result below 1 (-1 at end of stream) ends this direction's loop.
            if(read < 1) return;
            // Copy the bytes, because the next read overwrites the buffer while the posted send
            // may still be pending.
            var message = Arrays.copyOf(buffer, read);
            receiverHelper.post(() -> sendTo.get().send(message));
        }
    }
    
    private void disconnect(Exception exception)
    {
        // Both connections report a disconnect, so this guard makes the disconnect and the event
        // run only once.
        if(!_connected) return;
        _connected = false;
        // The side still connected gets time to send what was forwarded to it before it closes.
        if(_connectionExternal.isConnected()) _connectionExternal.disconnect(SECONDS_FOR_REMAINING_DATA);
        if(_connectionInternal.isConnected()) _connectionInternal.disconnect(SECONDS_FOR_REMAINING_DATA);
        _disconnect.fire(exception);
    }
    
    
    @Override
    public String toString()
    {
        return "Client " + _address;
    }
    
    // Disposable
    
    @Override // Disposable
    public void dispose()
    {
        _connectionExternal.dispose();
        _connectionInternal.dispose();
    }
    
    // Events
    
    private final ArgEventSource<Exception> _disconnect = new ArgEventSource<>();
    public final ArgEvent<Exception> Disconnect = _disconnect.Event;
    
}
