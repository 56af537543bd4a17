/*
 * Stand-in for the device's service manager, the part that hears a service stop itself:
 * Service.stopSelf() reaches DeviceContext, which destroys the service once nothing binds it.
 */
package comm.mxbst.vlmampeql.host;

import android.app.Service;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowService;

@Implements(Service.class)
public class DeviceService extends ShadowService {
    @RealObject
    Service service;

    @Implementation
    @Override
    protected void stopSelf() {
        super.stopSelf();
        DeviceContext.stoppedSelf(service);
    }
}
