/*
 * Stands in for the phone the app runs on: Robolectric, the app's host, started the way a launcher
 * starts the app, with the stand-ins for the maker's HTTP servers (standin.server) and for the
 * Bluetooth LE TPMS tool (standin.tool) running. It launches the activity the manifest names for
 * MAIN/LAUNCHER (SplashActivity), lets its delay pass, follows it to MainActivity, prints the texts
 * on screen and writes a PNG of the window to target/start-screen.png (another folder with
 * -Dstart.out=...). Its name does not end in Test, so surefire's normal run leaves it out; run it
 * with
 *   mvn -B test -Dtest=standin.Start -Dsurefire.failIfNoSpecifiedTests=false
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import standin.server.StandInServer;
import standin.tool.ToolStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    /** Real time the host gives the app after each step, for its HTTP replies to come back. */
    private static final long SETTLE_MS = 4000;

    @Test
    public void start() throws Exception {
        StandInServer server = StandInServer.start().useForApp();
        ToolStandIn tool = ToolStandIn.install();
        System.out.println("server stand-in: " + server.origin());
        System.out.println("tool stand-in: " + tool.getName() + " " + tool.getAddress());

        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<? extends Activity> splash = launch(launch);
        System.out.println("launched " + splash.get().getClass().getName());
        settle(1500);

        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        if (next == null) {
            throw new IllegalStateException(splash.get().getClass().getSimpleName() + " started nothing");
        }
        Activity main = launch(next).get();
        if (splash.get().isFinishing()) {
            // the system takes a finished activity down once the next one is in front
            splash.pause().stop().destroy();
        }
        System.out.println("followed to " + main.getClass().getName());
        settle(SETTLE_MS);

        List<View> roots = windows();
        System.out.println("texts on screen:");
        for (View root : roots) {
            printTexts(root);
        }
        File out = new File(System.getProperty("start.out", "target"));
        if (!out.isAbsolute()) {
            out = new File(System.getProperty("user.dir"), out.getPath());
        }
        File png = new File(out, "start-screen.png");
        writePng(roots, main.getWindow().getDecorView(), png);
        System.out.println("screen: " + png.getPath());
    }

    private static ActivityController<? extends Activity> launch(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** Runs the main looper while real time passes, as the phone's UI thread would. */
    private static void settle(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
    }

    /** The windows on screen, bottom first: the activity, then dialogs and popups over it, as the
     * window manager stacks them by window type. */
    @SuppressWarnings("unchecked")
    private static List<View> windows() throws ReflectiveOperationException {
        Field views = WindowManagerGlobal.class.getDeclaredField("mViews");
        views.setAccessible(true);
        List<View> roots = new ArrayList<>();
        for (View v : (List<View>) views.get(WindowManagerGlobal.getInstance())) {
            if (v.isShown()) {
                roots.add(v);
            }
        }
        Collections.sort(roots, new Comparator<View>() {
            @Override
            public int compare(View a, View b) {
                return Integer.compare(type(a), type(b));
            }
        });
        return roots;
    }

    private static int type(View root) {
        ViewGroup.LayoutParams lp = root.getLayoutParams();
        return lp instanceof WindowManager.LayoutParams ? ((WindowManager.LayoutParams) lp).type : 0;
    }

    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                System.out.println("  " + text.toString().replace('\n', ' '));
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }

    private static void writePng(List<View> roots, View screen, File file) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Rect screenRect = new Rect(0, 0, screen.getWidth(), screen.getHeight());
        for (View root : roots) {
            // where the window manager puts a window smaller than the screen: by its gravity
            Rect frame = new Rect();
            ViewGroup.LayoutParams lp = root.getLayoutParams();
            if (lp instanceof WindowManager.LayoutParams) {
                WindowManager.LayoutParams wlp = (WindowManager.LayoutParams) lp;
                Gravity.apply(wlp.gravity, root.getWidth(), root.getHeight(), screenRect, wlp.x, wlp.y, frame);
                if ((wlp.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
                    canvas.drawColor(Color.argb(Math.round(wlp.dimAmount * 255), 0, 0, 0));
                }
            }
            canvas.save();
            canvas.translate(frame.left, frame.top);
            root.draw(canvas);
            canvas.restore();
        }
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
