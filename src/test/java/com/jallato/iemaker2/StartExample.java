package com.jallato.iemaker2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.view.View;

import com.jallato.iemaker2.webservice.WebServiceClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * The start: does the host's part for the app. The courseware server stand-in runs with the app's
 * setting pointed at it (TestIEMakerApp starts it before the app loads WebServiceClient), resolves the manifest's launcher activities, starts each one (following the
 * screens a launcher hands over to, as on a first run) and writes a screenshot of every screen shown
 * under target/screenshots/. Not part of the test command; run it with
 * {@code mvn -B -ntp test -Dtest=StartExample -Dsurefire.failIfNoSpecifiedTests=false}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {
    private static final File OUT = new File("target/screenshots");
    private int shots;

    @Test
    public void start() throws Exception {
        System.out.println("server stand-in: " + TestServer.url() + " (app endpoint " + WebServiceClient.BASE_URL + ")");
        Context app = RuntimeEnvironment.getApplication();
        PackageManager pm = app.getPackageManager();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> launchers = pm.queryIntentActivities(launch, 0);
        if (launchers.isEmpty()) {
            throw new AssertionError("the manifest declares no launcher activity");
        }
        for (ResolveInfo info : launchers) {
            System.out.println("launcher \"" + info.loadLabel(pm) + "\": " + info.activityInfo.name);
            Intent intent = new Intent(launch).setClassName(app, info.activityInfo.name);
            Activity activity = start(intent);
            // A screen that finishes at once has handed over to the next one: follow it.
            while (activity.isFinishing()) {
                Intent next = shadowOf(activity).getNextStartedActivity();
                if (next == null) {
                    break;
                }
                System.out.println("  " + activity.getClass().getSimpleName() + " handed over to " + next.getComponent().getShortClassName());
                activity = start(next);
            }
            // The first-run guide leads on through its button (onStartClick).
            if (activity.getClass().getSimpleName().equals("GuideActivity")) {
                activity.findViewById(R.id.guide_start).performClick();
                Intent next = shadowOf(activity).getNextStartedActivity();
                System.out.println("  guide button opens " + next.getComponent().getShortClassName());
                start(next);
            }
        }
    }

    /** Starts the activity of the intent, lets it settle and takes its screenshot. */
    private Activity start(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        // AsyncTasks and Picasso work on real threads and post back to the main looper.
        Host.idleFor(2000);
        if (!activity.isFinishing()) {
            File png = screenshot(activity);
            System.out.println("  started " + type.getSimpleName() + ": " + png.getPath());
        } else {
            System.out.println("  started " + type.getSimpleName() + " (finished at once)");
        }
        return activity;
    }

    private File screenshot(Activity activity) throws Exception {
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        View decor = activity.getWindow().getDecorView();
        if (decor.getWidth() != dm.widthPixels || decor.getHeight() != dm.heightPixels) {
            decor.measure(View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(dm.heightPixels, View.MeasureSpec.EXACTLY));
            decor.layout(0, 0, dm.widthPixels, dm.heightPixels);
        }
        Bitmap bitmap = Bitmap.createBitmap(dm.widthPixels, dm.heightPixels, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        OUT.mkdirs();
        File png = new File(OUT, (++shots) + "-" + activity.getClass().getSimpleName() + ".png");
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return png;
    }
}
