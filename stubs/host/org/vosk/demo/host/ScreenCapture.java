// Host part, not app code: what the system's screen-capture consent hands back under Robolectric.
// Its result Intent carries a media projection binder, as Android's consent dialog gives it.
package org.vosk.demo.host;

import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;

import java.lang.reflect.Proxy;

public final class ScreenCapture {
    private ScreenCapture() {
    }

    /** The result Intent of a granted consent: a projection that may capture audio and video. */
    public static Intent grantedResult() {
        Binder binder = new Binder();
        IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(
                IMediaProjection.class.getClassLoader(), new Class<?>[]{IMediaProjection.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "asBinder":
                            return binder;
                        case "canProjectAudio":
                        case "canProjectVideo":
                        case "isValid":
                            return true;
                        default:
                            Class<?> type = method.getReturnType();
                            return type == boolean.class ? false : type == int.class ? 0 : null;
                    }
                });
        binder.attachInterface(projection, IMediaProjection.class.getName());
        Intent result = new Intent();
        result.putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, binder);
        return result;
    }
}
