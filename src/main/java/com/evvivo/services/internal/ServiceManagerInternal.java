/*
 * Maps service names to NativeService objects and lets callers look up, start, stop and pass
 * lifecycle events to them by name. Adding a name that already exists replaces the earlier
 * service. An unknown name gives 0, false or null rather than an error, except in startService.
 */
package com.evvivo.services.internal;

import com.evvivo.common.NativeService;
import com.evvivo.common.jni.internal.NativeBinding;

import java.util.HashMap;
import java.util.Map;

public class ServiceManagerInternal {

    private Map<String, NativeService> services;

    public ServiceManagerInternal() {
        services = new HashMap<>();
    }

    public void addService( String name, NativeService service ) {
        services.put( name, service );
    }

    public long getNativePtrForService( String name ) {
        NativeService service = services.get( name );

        // instanceof is already false for null; only NativeBinding services have a native pointer,
        // and any other service reads as 0.
        if ( service != null && service instanceof NativeBinding ) {
            return ((NativeBinding) service).getNativePtr();
        }

        return 0;
    }

    public NativeService getService( String name ) {
        return services.get( name );
    }

    public boolean initService( String name, Object data ) {
        NativeService service = services.get( name );

        if ( service != null ) {
            return service.init( data );
        }

        return false;
    }

    public boolean startService( String name ) {
        NativeService service = services.get( name );

        // Returns true when the name is unknown, the service is already running, or start
        // succeeds. So a missing service counts as started, unlike in initService.
        if ( service == null || service.isRunning() || service.start() ) {
            return true;
        }

        return false;
    }

    public void stopService( String name ) {
        NativeService service = services.get( name );

        if ( service != null && service.isRunning() ) {
            service.stop();
        }
    }

    public void onResume() {
        // Only running services get resume and pause, and HashMap iteration order is unspecified.
        for ( NativeService service : services.values() ) {
            if ( service.isRunning() ) {
                service.resume();
            }
        }
    }

    public void onPause() {
        for ( NativeService service : services.values() ) {
            if ( service.isRunning() ) {
                service.pause();
            }
        }
    }

    public void onDestroy() {
        for ( NativeService service : services.values() ) {
            // Every service is destroyed, running or not.
            service.destroy();
        }
    }
}
