package com.renvovo.javaadt;

/**
 * Process-wide holder for the loaded native library and the arbitrator started by Initialise. The
 * constructor is private, so getManagerConnection is the only way an instance is created.
 */
public class ADTManager {

    private static ADTManager    ADTManagerInstance = null;
    private static volatile boolean bInitialised = false;

    /**
     * Each loadLibrary failure is rethrown as a checked Exception, with the original kept as the
     * cause.
     */
    private                 ADTManager() throws Exception
        {
        try
            {
            System.loadLibrary("gbjavaadt");
            }
        catch (java.lang.SecurityException security_exception)
            {
            throw new java.lang.Exception("SecurityException calling loadLibrary for gbjavaadt: " + security_exception.getMessage(), security_exception);
            }
        catch (java.lang.UnsatisfiedLinkError unsatisfied_link_error)
            {
            throw new java.lang.Exception("UnsatisfiedLinkError calling loadLibrary for gbjavaadt: " + unsatisfied_link_error.getMessage(), unsatisfied_link_error);
            }
        catch (java.lang.NullPointerException null_pointer_exception)
            {
            throw new java.lang.Exception("NullPointerException calling loadLibrary for gbjavaadt: " + null_pointer_exception.getMessage(), null_pointer_exception);
            }
        }

    /**
     * arbitrator_mode and arbitrator_arg take effect only until a call initialises the arbitrator.
     * Later calls return the existing instance and ignore them. A nonzero Initialise result is
     * raised as an Exception carrying that code, and the next call tries Initialise again.
     */
    public  static ADTManager   getManagerConnection(int arbitrator_mode, long arbitrator_arg) throws Exception
        {
        int                 iResult = 0;
        if (!bInitialised)
            {
            synchronized(ADTManager.class)
                {
                // Rechecked under the lock so that two threads that both saw it unset do not both
                // initialise. An instance kept from a failed Initialise is used again, so only one
                // instance is ever made, and only one can call Terminate.
                if (!bInitialised)
                    {
                    if (null == ADTManagerInstance)
                        ADTManagerInstance  = new ADTManager();
                    if (null != ADTManagerInstance)
                        {
                        try
                            {
                            iResult = Initialise(arbitrator_mode, arbitrator_arg);
                            }
                        catch (java.lang.Exception initialise_exception)
                            {
                            throw new java.lang.Exception("Failed to Initialise the Java ADT: " + initialise_exception.getMessage(), initialise_exception);
                            }
                        if (0 != iResult)
                            {
                            throw new java.lang.Exception("Error calling Initialise: " + iResult);
                            }
                        bInitialised        = true;
                        }
                    }
                }
            }
        return ADTManagerInstance;
        }

    /**
     * Terminate runs when the instance is garbage collected. The JVM ignores an exception thrown
     * from a finalizer.
     */
    @Override
    protected void              finalize() throws Exception
        {
        try
            {
            Terminate();
            }
        catch (java.lang.Exception terminate_exception)
            {
            throw new java.lang.Exception("Failed to Terminate the ADT Arbitrator: " + terminate_exception.getMessage(), terminate_exception);
            }
        }

    private native static int   Initialise(int arbitrator_mode, long arbitrator_arg);
    private native void         Terminate();
}
