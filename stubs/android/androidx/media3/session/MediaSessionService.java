// Stand-in for Media3's MediaSessionService, which no reachable registry serves. As Android does for
// a bound service, the first controller of an app creates the service (attached to the application
// and sent onCreate); later ones reach the same instance. It posts no notification.
package androidx.media3.session;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import java.util.Map;
import java.util.WeakHashMap;

public abstract class MediaSessionService extends Service {
    private static final Map<Context, MediaSessionService> RUNNING = new WeakHashMap<>();

    public abstract MediaSession onGetSession(MediaSession.ControllerInfo controllerInfo);

    @Override
    public IBinder onBind(Intent intent) { return null; }

    static MediaSession connect(Context context, ComponentName component, MediaSession.ControllerInfo controller) throws ReflectiveOperationException {
        Context application = context.getApplicationContext();
        MediaSessionService service = RUNNING.get(application);
        if (service == null) {
            service = (MediaSessionService) Class.forName(component.getClassName()).getDeclaredConstructor().newInstance();
            service.attachBaseContext(application);
            service.onCreate();
            RUNNING.put(application, service);
        }
        return service.onGetSession(controller);
    }
}
