/*
 * Pairs an output stream and an input stream so they can be handed over and disposed together.
 * dispose force-closes the output first, then the input.
 */
package com.bellavio.helpers.network;

import com.bellavio.helpers.Disposable;
import com.bellavio.helpers.Misc;

import java.io.InputStream;
import java.io.OutputStream;

public class StreamPair implements Disposable {
    public final OutputStream Out;
    public final InputStream In;

    public StreamPair(OutputStream out, InputStream in) {
        Out = out;
        In = in;
    }

    @Override
    public void dispose() {
        Misc.forceClose(Out);
        Misc.forceClose(In);
    }
}
