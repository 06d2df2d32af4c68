/*
 * Routes Activity.showDialog and removeDialog past Robolectric's shadow to the framework's own
 * Activity code, by proxying the real activity through the ManagedDialogs interface below.
 */
package com.galdaza.slowremix.dj;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Robolectric's activity keeps dialogs its own way: it prepares one only when it creates it,
 * its removeDialog leaves the dialog showing, and a recreation shows none again. The screens
 * rely on the platform's managed dialogs, so the test runs the platform's own code for them.
 */
@Implements(Activity.class)
public class PlatformDialogs extends ShadowActivity {
    @Implementation
    protected boolean showDialog(int id, Bundle args) {
        // The reflector proxy bound to realActivity invokes Activity's method directly, so the
        // framework's managed-dialog bookkeeping runs instead of the shadow's.
        return reflector(ManagedDialogs.class, realActivity).showDialog(id, args);
    }

    @Implementation
    protected void removeDialog(int id) {
        reflector(ManagedDialogs.class, realActivity).removeDialog(id);
    }
}

@ForType(Activity.class)
interface ManagedDialogs {
    @Direct
    boolean showDialog(int id, Bundle args);

    @Direct
    void removeDialog(int id);
}
