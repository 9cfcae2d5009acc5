package fyi.manicone.headlesstv;

import android.app.Activity;

final class Updater {
    private Updater() {}
    static void check(Activity activity, String base) {}
    static void resume(Activity activity) {}
}
