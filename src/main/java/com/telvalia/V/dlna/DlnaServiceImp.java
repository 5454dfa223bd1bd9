package com.telvalia.V.dlna;

import org.fourthline.cling.UpnpServiceConfiguration;
import org.fourthline.cling.android.AndroidUpnpServiceConfiguration;
import org.fourthline.cling.android.AndroidUpnpServiceImpl;
import org.fourthline.cling.transport.impl.NetworkAddressFactoryImpl;
import org.fourthline.cling.transport.spi.NetworkAddressFactory;

/**
 * The bound UPnP service. Its binder is an AndroidUpnpService that hands out the registry and the
 * control point; the service runs from the first bind until the last unbind.
 */
public class DlnaServiceImp extends AndroidUpnpServiceImpl {

    /**
     * The UPnP stack is only built by super.onCreate(); startup() then opens the router and sends
     * the first search.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        upnpService.startup();
    }

    /**
     * Android settings, but with the plain network address factory: it picks the bind addresses
     * from java.net.NetworkInterface alone.
     */
    @Override
    protected UpnpServiceConfiguration createConfiguration() {
        return new AndroidUpnpServiceConfiguration() {
            @Override
            protected NetworkAddressFactory createNetworkAddressFactory(int streamListenPort, int multicastResponsePort) {
                return new NetworkAddressFactoryImpl(streamListenPort, multicastResponsePort);
            }
        };
    }
}
