/*
 * Launches the app on a 360x640 dp mdpi screen with native graphics, draws the decor view into an
 * ARGB_8888 bitmap and writes it as a PNG. At mdpi one dp is one pixel, so the image comes out at
 * the screen's 360 by 640 pixel size.
 */
package com.galridor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.galridor.audiorecorder.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/** Starts the app as the launcher does and saves its first screen to target/app-start.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class RunApp {
	@Test
	public void start() throws Exception {
		MainActivity activity = Device.start().get();
		View root = activity.getWindow().getDecorView();
		// The decor view already has its size because setup ran layout. A zero width or height
		// would make createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The relative path resolves against the working directory, and FileOutputStream throws if
		// target does not exist there.
		try (FileOutputStream out = new FileOutputStream("target/app-start.png")) {
			// PNG is lossless, so the quality argument of 100 has no effect on the output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Saved target/app-start.png");
	}
}
