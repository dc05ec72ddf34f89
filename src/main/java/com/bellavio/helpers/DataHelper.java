package com.bellavio.helpers;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

/**
 * A reusable buffer to write data into; finish takes out what was written since the last call.
 */
public class DataHelper
{
    private final ByteArrayOutputStream _buffer = new ByteArrayOutputStream();
    private final DataOutputStream _stream = new DataOutputStream(_buffer);
    
    public DataOutputStream getStream()
    {
        return _stream;
    }
    
    public byte[] finish()
    {
        // DataOutputStream does not buffer, so everything written is already in _buffer.
        var data = _buffer.toByteArray();
        _buffer.reset();
        return data;
    }
}
