/*
 * Boots StubServer, then the activity the package manager names as the launcher, run through its
 * whole lifecycle and made visible as Android would open it. The main looper is idled so that
 * posted work has run before the screen is read. Its texts are then printed and the decor view is
 * drawn into an ARGB bitmap that is saved as target/login.png.
 */
package com.yw.mk.rsgps;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.fw.gps.server.StubServer;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the program on its host here: the stand-in server, then the launcher activity as Android
 * opens it. Prints the texts the screen shows and saves a picture of it to target/login.png.
 * Run with: mvn test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class Start {
	@Test
	public void start() throws Exception {
		System.out.println("stand-in server on port " + StubServer.start());
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		@SuppressWarnings("unchecked")
		Class<Activity> cls = (Class<Activity>) Class.forName(launch.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(cls, launch).setup().visible().get();
		shadowOf(Looper.getMainLooper()).idle();
		View root = activity.getWindow().getDecorView();
		System.out.println("screen " + cls.getSimpleName() + ":");
		for (String t : AppTest.texts(root)) {
			System.out.println("  " + t);
		}
		// The bitmap takes the decor view's laid-out size, which the w360dp-h640dp qualifier sets.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream(System.getProperty("user.dir") + "/target/login.png");
		// PNG is lossless, so the quality argument of 100 has no effect.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("picture saved to target/login.png");
	}
}
