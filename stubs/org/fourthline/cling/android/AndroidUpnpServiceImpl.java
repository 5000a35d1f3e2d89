/*
 * Stand-in for cling's Android UPnP service: an Android service hosting a jupnp UpnpService.
 * It uses only the network interfaces named (comma separated) by the system property
 * "directcast.upnp_interfaces", and none when it is unset, so nothing multicasts by default.
 */
package org.fourthline.cling.android;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import org.jupnp.DefaultUpnpServiceConfiguration;
import org.jupnp.UpnpService;
import org.jupnp.UpnpServiceImpl;
import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.registry.Registry;
import org.jupnp.transport.impl.NetworkAddressFactoryImpl;
import org.jupnp.transport.spi.NetworkAddressFactory;

import java.net.NetworkInterface;
import java.util.Arrays;

public class AndroidUpnpServiceImpl extends Service
{
    protected UpnpService upnpService;
    protected Binder binder = new ServiceBinder();

    @Override
    public void onCreate()
    {
        super.onCreate();
        // jupnp's default configuration and router are used with no tracking of Android
        // connectivity, unlike cling, whose service builds an Android configuration and a router
        // that follows the network state.
        upnpService = new UpnpServiceImpl(new DefaultUpnpServiceConfiguration(false)
        {
            @Override
            protected NetworkAddressFactory createNetworkAddressFactory(int streamListenPort, int multicastResponsePort)
            {
                return new NamedInterfaces(streamListenPort, multicastResponsePort);
            }
        });
        upnpService.startup();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return binder;
    }

    @Override
    public void onDestroy()
    {
        upnpService.shutdown();
        super.onDestroy();
    }

    protected class ServiceBinder extends Binder implements AndroidUpnpService
    {
        @Override
        public UpnpService get()
        {
            return upnpService;
        }

        @Override
        public Registry getRegistry()
        {
            return upnpService.getRegistry();
        }

        @Override
        public ControlPoint getControlPoint()
        {
            return upnpService.getControlPoint();
        }
    }

    static class NamedInterfaces extends NetworkAddressFactoryImpl
    {
        NamedInterfaces(int streamListenPort, int multicastResponsePort)
        {
            super(streamListenPort, multicastResponsePort);
        }

        @Override
        protected boolean requiresNetworkInterface()
        {
            // Returning false lets startup go on with no matching interface, where the library
            // throws NoNetworkException.
            return false;
        }

        @Override
        protected boolean isUsableNetworkInterface(NetworkInterface iface) throws Exception
        {
            String names = System.getProperty("directcast.upnp_interfaces", "");
            return Arrays.asList(names.split(",")).contains(iface.getName()) && super.isUsableNetworkInterface(iface);
        }
    }
}
