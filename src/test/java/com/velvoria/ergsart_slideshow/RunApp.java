/*
 * Runs the whole startup path once and reports the result instead of asserting it. It follows the
 * splash into the slideshow, prints the slide count and the slide in front, then draws the
 * window's decor view into a bitmap saved as target/screen.png. The class is annotated for the
 * native graphics mode, which Robolectric needs in order to draw the screen into real pixels.
 */
package com.velvoria.ergsart_slideshow;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in Robolectric as a device with mounted storage does, follows the splash into the
 * slideshow, prints what the screen shows and saves its picture. Run: mvn -B test -Dtest=RunApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {

    @Test
    public void run() throws Exception {
        main_slideshow show = Device.startSlideshow().get();
        // Lets work posted during setup finish before the pager is read.
        shadowOf(Looper.getMainLooper()).idle();
        int current = show.pager.getCurrentItem();
        System.out.println("slides: " + show.slideTitles.length);
        // The slide position is printed counting from 1, while the index used is from 0.
        System.out.println("slide in front: " + (current + 1) + " " + show.slideTitles[current] + " : "
                + show.slideLabels[current]);
        View screen = show.getWindow().getDecorView();
        // The bitmap matches the decor view's laid-out size, so the whole window fits.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // The path is relative to the working directory, which is the project root under Maven.
        File png = new File("target/screen.png");
        FileOutputStream out = new FileOutputStream(png);
        picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("screen saved: " + png.getAbsolutePath());
    }
}
