package fyi.manicone.headlesstv;

import android.content.Context;
import android.content.pm.PackageManager;

/** Android TV vs phone shell behavior. */
final class Device {
    private Device() {}

    static boolean isTv(Context context) {
        PackageManager pm = context.getPackageManager();
        // Either the leanback feature or the television hardware type is enough to count as a TV.
        return pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
                || pm.hasSystemFeature("android.hardware.type.television");
    }

    /** Picture-in-Picture on non-TV devices only; TVs and Fire TV are excluded. */
    static boolean supportsPip(Context context) {
        PackageManager pm = context.getPackageManager();
        // Fire TV is excluded by its own feature flag, even when it reports neither TV feature.
        return !isTv(context)
                && !pm.hasSystemFeature("amazon.hardware.fire_tv")
                && pm.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE);
    }
}
