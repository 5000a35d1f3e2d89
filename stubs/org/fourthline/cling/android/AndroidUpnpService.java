/* Stand-in for cling's Android UPnP service interface: the binder of AndroidUpnpServiceImpl, over jupnp. */
package org.fourthline.cling.android;

import org.jupnp.UpnpService;
import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.registry.Registry;

public interface AndroidUpnpService
{
    UpnpService get();

    Registry getRegistry();

    ControlPoint getControlPoint();
}
