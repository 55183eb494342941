/*
 * Wraps a native asynchronous-call handle: the constructor allocates it through nativeInit,
 * finalize releases it through nativeDestroy, and getStatus reads its state. The login RPC passes
 * one to a native sign-in and polls it until it leaves Pending.
 */
package com.TalvaVik.GorillaGraph;

public class GorillaGraphAsynchCall {

    public static enum Status {
        ConnectFail,
        Failure,
        NotAllocated,
        Pending,
        Success,
        Initialized
    }

    protected long mNativeAsynch;
    protected long mNativeCallbackContext;

    private final static String LOG_TAG = "GorillaGraph";

    private native void nativeInit();
    private native void nativeDestroy();
    private native int nativeGetStatus();

    static {
        System.loadLibrary("gorillagraph");
    }

    public GorillaGraphAsynchCall() {
        nativeInit();
    }

    @Override
    protected void finalize() throws Throwable
    {
        try {
            nativeDestroy();
        } finally {
            super.finalize();
        }
    }

    /**
     * Maps native codes -2 to 3 onto the enum; unrecognised codes read as NotAllocated.
     */
    public Status getStatus() {
        Status status = Status.NotAllocated;
        switch(nativeGetStatus()) {
        case -2:
            status = Status.ConnectFail;
            break;
        case -1:
            status = Status.Failure;
            break;
        case 0:
            status = Status.NotAllocated;
            break;
        case 1:
            status = Status.Pending;
            break;
        case 2:
            status = Status.Success;
            break;
        case 3:
            status = Status.Initialized;
            break;
        }
        return status;
    }

    public void onAsynchComplete() {}

}
