/*
 * One Robolectric test boots the app from its manifest, finds the single launcher activity through
 * the package manager, and runs it through its full lifecycle. It then walks the window's view
 * tree to print visible texts, draws the decor view into a bitmap written under
 * target/screenshots, and checks that the two buttons start the sign-in and sign-up screens.
 */
package co.lorrodor.lorrodor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import co.lorrodor.lorrodor.login.LoginActivity;
import co.lorrodor.lorrodor.login.SignInActivity;
import co.lorrodor.lorrodor.login.SignUpActivity;

/**
 * The app's start, as Android does it: the Application from the manifest, then its launcher
 * activity. Also the README's start command: it prints the first screen's texts and saves a PNG.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Test
    public void startsOnLauncherScreen() throws Exception {
        // Robolectric creates the Application class named in the manifest, so this checks that the
        // manifest names App.
        assertTrue(RuntimeEnvironment.getApplication() instanceof App);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0);
        // Exactly one activity in this package must answer MAIN with LAUNCHER; with none or
        // several, picking found.get(0) would be meaningless.
        assertEquals(1, found.size());
        // The class is loaded by the name the manifest declares, so the test follows the manifest
        // instead of naming the activity itself.
        Class<? extends Activity> launcher = Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class);
        // setup() runs create, start, resume and makes the activity visible, so the window is laid
        // out and has a size to draw below.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        assertEquals(LoginActivity.class, activity.getClass());

        View root = activity.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        System.out.println("Screen " + launcher.getSimpleName() + ": " + texts);
        // createBitmap needs a positive width and height; the decor view has them only because
        // setup laid the window out.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screenshots/start.png");
        // Creates target/screenshots when missing; the result is ignored because an existing
        // directory is just as good.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot " + png.getAbsolutePath());

        activity.findViewById(R.id.sign_in_button).performClick();
        // getNextStartedActivity removes the recorded intent, so each click is checked only
        // against the intent it produced itself.
        assertEquals(SignInActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.sign_up_button).performClick();
        assertEquals(SignUpActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Depth-first in child order; adds each TextView that is shown and has non-empty text, and
     * isShown also requires every ancestor to be visible.
     */
    private static void collectTexts(View view, List<String> texts) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
