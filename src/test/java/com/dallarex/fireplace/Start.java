/*
 * Makes a Host and two fireplaces, opens the launcher and lets the scan run 3000 ms. It then draws
 * the top activity's decor view into an ARGB_8888 bitmap of the same size and writes it as a PNG.
 * NATIVE graphics mode makes the draw produce real pixels.
 */
package com.dallarex.fireplace;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import standin.FireplaceStandIn;

/**
 * The app's start on this machine (see README): Robolectric plays Android, with two fireplace
 * stand-ins in range. It opens the launcher, lets the app run for a few seconds, and writes a
 * picture of the screen to target/screen.png. It does nothing in the app itself.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws IOException {
        Host host = new Host();
        new FireplaceStandIn("Fireplace 1", "C0:FF:EE:00:00:01", 0, 0, 1, 215, 128).comeInRange();
        new FireplaceStandIn("Fireplace 2", "C0:FF:EE:00:00:02", 0, 0, 1, 215, 128).comeInRange();
        host.start();
        Activity screen = host.run(3000);
        View view = screen.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The target folder must already exist, since FileOutputStream creates no folders.
        File file = new File("target/screen.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("The screen is in " + file);
    }
}
