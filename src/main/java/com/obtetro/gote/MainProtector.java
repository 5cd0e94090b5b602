/*
 * Binds socket descriptors to a network chosen by VpnNetworks. init, called from
 * MainActivity.onCreate, stores the application context and ConnectivityManager in volatile
 * statics, and registers the native side when the pu library has loaded. protectFd returns false
 * until init has run. The two instance methods differ only in the strict flag they pass on.
 */
package com.obtetro.gote;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.ParcelFileDescriptor;

import app.vpn.VpnNetworks;

import com.google.android.gms.internal.play_billing.s1_2;

import java.io.FileDescriptor;

public final class MainProtector {
    public static volatile Context appContext;

    public static volatile ConnectivityManager connectivityManager;
    public static final MainProtector INSTANCE = new MainProtector();
    /**
     * False when loading pu fails with UnsatisfiedLinkError; init then skips the native
     * registration.
     */
    public static final boolean nativeLoaded;
    
    static {
        boolean loaded = false;
        try {
            System.loadLibrary("pu");
            loaded = true;
        } catch (UnsatisfiedLinkError unused) {
        }
        nativeLoaded = loaded;
    }

    public static boolean protectFd(int fd, boolean strict) {
        ConnectivityManager connectivityManager = MainProtector.connectivityManager;
        if (connectivityManager == null) return false;
        Context appContext = MainProtector.appContext;
        // A negative descriptor, or a protector that has not been initialised, gives false without
        // touching the socket.
        if (appContext == null || fd < 0) return false;
        try {
            // fromFd duplicates the descriptor, so closing fromFd below leaves the caller's fd
            // open.
            ParcelFileDescriptor fromFd = ParcelFileDescriptor.fromFd(fd);
            boolean protectedOk;
            try {
                FileDescriptor fileDescriptor = fromFd.getFileDescriptor();
                // Success means bindSocketToBestNetwork returned a non-null value.
                protectedOk = VpnNetworks.bindSocketToBestNetwork(appContext, connectivityManager, fileDescriptor, strict) != null;
            } catch (Throwable th) {
                s1_2.k(fromFd, th);
                throw th;
            }
            fromFd.close();
            return protectedOk;
        } catch (Exception unused) {
            return false;
        }
    }

    public final void init(MainActivity mainActivity) {
        this.appContext = mainActivity.getApplicationContext();
        this.connectivityManager = mainActivity.getApplicationContext().getSystemService(ConnectivityManager.class);
        if (this.nativeLoaded) {
            nativeRegisterProtect();
        }
    }
    public final boolean protectSocket(int fd) {
        return protectFd(fd, false);
    }

    public final boolean protectSocketStrict(int fd) {
        return protectFd(fd, true);
    }

    private final native void nativeRegisterProtect();
}
