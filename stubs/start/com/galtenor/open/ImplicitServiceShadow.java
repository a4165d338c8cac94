// Part of the host stand-in: Robolectric refuses every implicit service intent, where Android
// refuses them only for apps that target SDK 21 or later. This shadow keeps Android's rule, so the
// app's own implicit intents run as written under its targetSdkVersion.
package com.galtenor.open;

import android.content.Intent;
import android.os.Build;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

@Implements(className = "android.app.ContextImpl")
public class ImplicitServiceShadow extends ShadowContextImpl {
    @Override
    protected void validateServiceIntent(Intent service) {
        if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
            super.validateServiceIntent(service);
        }
    }
}
