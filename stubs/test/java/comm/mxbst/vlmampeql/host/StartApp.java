/*
 * Starts the app on Robolectric as Android would and shows its first screen: the device
 * stand-in and the MediaStore stand-in are made (filled from -Dmusic=DIR, laid out as
 * Artist/Album/Title.wav), RECORD_AUDIO is granted, App and MaxMainActivity are launched, and
 * the screen's visible texts are printed and its picture written to target/start.png.
 * Run with: mvn -q test -Dtest=StartApp [-Dmusic=DIR]. It is not one of the tests.
 */
package comm.mxbst.vlmampeql.host;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import comm.mxbst.vlmampeql.activity.MaxMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        Device.installProviders();
        MediaStoreProvider.install();
        String music = System.getProperty("music");
        if (music != null && !music.isEmpty()) {
            System.out.println("songs found: " + MediaStoreProvider.addFolder(new File(music)));
        }
        Device.grant(Manifest.permission.RECORD_AUDIO);
        MaxMainActivity activity = Robolectric.buildActivity(MaxMainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        View screen = activity.getWindow().getDecorView();
        printTexts(screen);
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        File out = new File("target/start.png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("screen written to " + out.getAbsolutePath());
    }

    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0 && view.getGlobalVisibleRect(new Rect())) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
