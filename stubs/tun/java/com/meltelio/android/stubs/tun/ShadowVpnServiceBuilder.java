package com.meltelio.android.stubs.tun;

import android.content.Context;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the tun device under Robolectric, which has none: a shadow of VpnService.Builder.
 * The real builder parses addresses with Android-only calls and asks the system for the device;
 * this one records the addresses and routes it is given and, from establish(), hands out the
 * read end of a Robolectric pipe as the tunnel descriptor (null while VpnService.prepare() says
 * the app is not approved, as on a device). Nothing ever travels through that descriptor. Register
 * it with "shadows=com.meltelio.android.stubs.tun.ShadowVpnServiceBuilder" in robolectric.properties
 * or with @Config(shadows = ShadowVpnServiceBuilder.class).
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {

    private static final List<String> addresses = new ArrayList<String>();
    private static final List<String> routes = new ArrayList<String>();
    private static ParcelFileDescriptor lastDescriptor;
    private static ParcelFileDescriptor lastDescriptorPeer;

    @RealObject
    private VpnService.Builder realBuilder;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        synchronized (ShadowVpnServiceBuilder.class) {
            addresses.add(address + "/" + prefixLength);
        }
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addAddress(InetAddress address, int prefixLength) {
        return addAddress(address.getHostAddress(), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        synchronized (ShadowVpnServiceBuilder.class) {
            routes.add(address + "/" + prefixLength);
        }
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addRoute(InetAddress address, int prefixLength) {
        return addRoute(address.getHostAddress(), prefixLength);
    }

    @Implementation
    protected ParcelFileDescriptor establish() {
        Context context = RuntimeEnvironment.getApplication();
        if (VpnService.prepare(context) != null) {
            return null;
        }
        try {
            ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
            synchronized (ShadowVpnServiceBuilder.class) {
                lastDescriptor = pipe[0];
                lastDescriptorPeer = pipe[1];
            }
            return pipe[0];
        } catch (IOException e) {
            throw new IllegalStateException("Could not make the tunnel descriptor", e);
        }
    }

    /**
     * @return the descriptor the last establish() handed out, or null
     */
    public static synchronized ParcelFileDescriptor getLastDescriptor() {
        return lastDescriptor;
    }

    /**
     * @return "address/prefix" for each addAddress call since the last reset
     */
    public static synchronized List<String> getAddresses() {
        return Collections.unmodifiableList(new ArrayList<String>(addresses));
    }

    /**
     * @return "address/prefix" for each addRoute call since the last reset
     */
    public static synchronized List<String> getRoutes() {
        return Collections.unmodifiableList(new ArrayList<String>(routes));
    }

    @Resetter
    public static synchronized void reset() {
        addresses.clear();
        routes.clear();
        closeQuietly(lastDescriptorPeer);
        lastDescriptor = null;
        lastDescriptorPeer = null;
    }

    private static void closeQuietly(ParcelFileDescriptor descriptor) {
        if (descriptor != null) {
            try {
                descriptor.close();
            } catch (IOException e) {
                // nothing to do: it is a test-run stand-in
            }
        }
    }
}
