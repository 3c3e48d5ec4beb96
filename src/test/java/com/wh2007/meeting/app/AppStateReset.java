package com.wh2007.meeting.app;

import android.support.v4.content.FileProvider;

import com.wh2007.conf.room.ConfManager;
import com.wh2007.oem.OemInfo;
import com.wh2007.open.handler.NetworkStateMonitor;

import org.robolectric.internal.ClassTracker;
import org.robolectric.internal.ShadowProvider;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

/**
 * Robolectric calls every ShadowProvider's reset after each test (this one provides no shadows).
 * Each test gets a new WHApp from the manifest, whose onCreate sets process-wide singletons once
 * per process; this clears them so the next test's WHApp starts as in a new process.
 */
public class AppStateReset implements ShadowProvider {

    @Override
    public void reset(ClassTracker classTracker) {
        try {
            // ConfManager is stopped only if OEM info was set up. It is stopped while the old
            // instance is still in its field, before the field is cleared.
            if (OemInfo.isInitialized()) {
                ConfManager.getInstance().stop();
            }
            OemInfo.reset();
            clear(ConfManager.class, "instance");
            clear(NetworkStateMonitor.class, "instance");
            WHApp.appComponent = null;
            // Reflection on the support library's private field name. If the name differs, this
            // throws, and the catch below turns that into an IllegalStateException.
            Field paths = FileProvider.class.getDeclaredField("sCache");
            paths.setAccessible(true);
            ((Map<?, ?>) paths.get(null)).clear(); // its roots are in the last test's own folders
        } catch (ReflectiveOperationException e) {
            // reset cannot throw checked exceptions, so the failure is wrapped.
            throw new IllegalStateException(e);
        }
    }

    private static void clear(Class<?> type, String name) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    @Override
    public String[] getProvidedPackageNames() {
        // No packages and no shadows: the class exists only for its reset hook.
        return new String[0];
    }

    @Override
    public Collection<Map.Entry<String, String>> getShadows() {
        return Collections.emptyList();
    }
}
