/*
 * Stand-in for the part of the Android device that Robolectric leaves out: the system's service
 * manager. Robolectric only records started and bound services; this shadow of ContextImpl runs
 * them as Android would: a service is created once, each start intent reaches onStartCommand, a
 * bind hands its onBind binder to the caller's connection on the main thread, and it is destroyed
 * once it is neither started nor bound (after stopService, stopSelf or the last unbind).
 */
package comm.mxbst.vlmampeql.host;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

import java.util.HashMap;
import java.util.Map;

@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
public class DeviceContext extends ShadowContextImpl {

    static final class Running {
        final ServiceController<? extends Service> controller;
        IBinder binder;
        boolean started;
        int lastStartId;
        final Map<ServiceConnection, Boolean> connections = new HashMap<>();

        Running(ServiceController<? extends Service> controller) {
            this.controller = controller;
        }
    }

    private static final Map<ComponentName, Running> running = new HashMap<>();
    private static Application device;

    /** The services of this run: a new application (a new test) starts a fresh device. */
    private static Map<ComponentName, Running> running() {
        if (device != RuntimeEnvironment.getApplication()) {
            device = RuntimeEnvironment.getApplication();
            running.clear();
        }
        return running;
    }

    /** The running instance of a service class, or null when Android would have none. */
    public static <T extends Service> T service(Class<T> type) {
        Running r = running().get(new ComponentName(RuntimeEnvironment.getApplication(), type));
        return r == null ? null : type.cast(r.controller.get());
    }

    private static ComponentName component(Intent intent) {
        ComponentName name = intent.getComponent();
        if (name == null) {
            throw new IllegalArgumentException("Service Intent must be explicit: " + intent);
        }
        return name;
    }

    private static Running ensure(Intent intent) {
        ComponentName name = component(intent);
        Running r = running().get(name);
        if (r == null) {
            try {
                @SuppressWarnings("unchecked")
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(name.getClassName());
                r = new Running(Robolectric.buildService(type, intent));
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException("No such service: " + name, e);
            }
            running().put(name, r);
            r.controller.create();
        }
        return r;
    }

    @Implementation
    protected ComponentName startService(Intent intent) {
        Running r = ensure(intent);
        r.started = true;
        r.controller.withIntent(intent).startCommand(0, ++r.lastStartId);
        return component(intent);
    }

    @Implementation
    protected ComponentName startForegroundService(Intent intent) {
        return startService(intent);
    }

    @Implementation
    protected boolean stopService(Intent intent) {
        Running r = running().get(component(intent));
        if (r == null) {
            return false;
        }
        r.started = false;
        destroyIfUnused(r);
        return true;
    }

    @Implementation
    protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
        Running r = ensure(intent);
        if (r.binder == null) {
            r.binder = r.controller.get().onBind(intent);
        }
        if (r.connections.containsKey(connection)) {
            return true;
        }
        r.connections.put(connection, Boolean.TRUE);
        final ComponentName name = component(intent);
        final IBinder binder = r.binder;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (r.connections.containsKey(connection) && binder != null) {
                connection.onServiceConnected(name, binder);
            }
        });
        return true;
    }

    @Implementation
    protected void unbindService(ServiceConnection connection) {
        for (Running r : running().values()) {
            if (r.connections.remove(connection) != null) {
                destroyIfUnused(r);
                return;
            }
        }
        throw new IllegalArgumentException("Service not registered: " + connection);
    }

    /** Called by DeviceService when a service stops itself. */
    static void stoppedSelf(Service service) {
        for (Running r : running().values()) {
            if (r.controller.get() == service) {
                r.started = false;
                destroyIfUnused(r);
                return;
            }
        }
    }

    private static void destroyIfUnused(Running r) {
        if (!r.started && r.connections.isEmpty()) {
            running().values().remove(r);
            r.controller.destroy();
        }
    }
}
