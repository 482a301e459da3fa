package net.zaldatec.new_video_alarm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import core.AppExecutors;
import core.DatabaseHelper;
import stubs.StubServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Test support: the stand-in server, letting the app settle, and reading what the screen shows. */
public final class Screen {
    private static StubServer server;

    /** Starts the stand-in server once and points the app at it. */
    public static synchronized void useStubServer() throws Exception {
        if (server == null) {
            server = StubServer.start(new File("target/update.apk"));
            System.setProperty("net.zaldatec.new_video_alarm.server", server.url());
        }
    }

    /** Starts the app as Android does: the manifest's launcher activity, created, started, resumed and settled. */
    public static Activity launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        settle();
        return activity;
    }

    /** Forgets the database of an earlier test: each test has an application of its own. */
    public static void resetDatabase() throws Exception {
        Field field = DatabaseHelper.class.getDeclaredField("instance");
        field.setAccessible(true);
        DatabaseHelper helper = (DatabaseHelper) field.get(null);
        if (helper != null) helper.close();
        field.set(null, null);
    }

    /** Runs the main looper and waits for the app's background threads until nothing is left to do. */
    public static void settle() {
        ThreadPoolExecutor background = (ThreadPoolExecutor) AppExecutors.Holder.INSTANCE.executor;
        ThreadPoolExecutor network = (ThreadPoolExecutor) AppExecutors.Holder.INSTANCE.networkIO;
        for (int quiet = 0, round = 0; quiet < 3 && round < 500; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean busy = background.getActiveCount() + network.getActiveCount() > 0
                    || !background.getQueue().isEmpty() || !network.getQueue().isEmpty()
                    || !shadowOf(Looper.getMainLooper()).isIdle();
            quiet = busy ? 0 : quiet + 1;
            try {
                Thread.sleep(busy ? 20 : 5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** The dialogs on screen, newest last. */
    public static List<Dialog> dialogs() {
        List<Dialog> shown = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) shown.add(dialog);
        }
        return shown;
    }

    /** The text of every visible TextView (buttons too): the activity's, then its dialogs'. */
    public static String text(Activity activity) {
        StringBuilder out = new StringBuilder();
        collect(activity.getWindow().getDecorView(), out);
        for (Dialog dialog : dialogs()) {
            out.append("---- dialog\n");
            collect(dialog.getWindow().getDecorView(), out);
        }
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }

    /** Draws the activity and, over it, its dialogs into a PNG file. */
    public static void png(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        root.draw(canvas);
        for (Dialog dialog : dialogs()) {
            View view = dialog.getWindow().getDecorView();
            canvas.save();
            canvas.translate((bitmap.getWidth() - view.getWidth()) / 2f, (bitmap.getHeight() - view.getHeight()) / 2f);
            view.draw(canvas);
            canvas.restore();
        }
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
