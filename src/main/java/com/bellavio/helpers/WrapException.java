package com.bellavio.helpers;

/**
 * Exception that wraps an inner exception.
 * The original message, source and stack trace belong to the inner exception.
 */
public class WrapException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public WrapException(String message, Throwable e) {
        super(message, e);
    }

    public WrapException(Throwable e) {
        super(e);
    }

    /**
     * Doesn't fill in the full stack trace in its constructor. 
     * Improves performance.
     *
     * @return this
     */
    @Override
    public synchronized Throwable fillInStackTrace() {
        // No stack is captured for the wrapper itself, so the cause's trace is where the failure
        // shows.
        return this;
    }
    
    public static void throwIfNotNull(Throwable exception, String message)
    {
        if(exception != null)
            throw new WrapException(message, exception);
    }
    
    public static void throwIfNotNull(Throwable exception)
    {
        if(exception != null)
            throw new WrapException(exception);
    }
    
    /**
     * Only Exception subclasses are wrapped here; an Error from the supplier passes through
     * unchanged, unlike the runnable overload.
     */
    public static <E extends Exception, R> R enforce(ThrowingSupplier<R, E> runner)
    {
        try { return runner.get(); }
        catch(Exception ex) { throw new WrapException(ex); }
    }
    
    public static <E extends Throwable> void enforce(ThrowingRunnable<E> runner)
    {
        try { runner.run(); }
        catch(Throwable ex) { throw new WrapException(ex); }
    }
}
