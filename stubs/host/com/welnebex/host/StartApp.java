/*
 * The start: runs the app on its host, Robolectric, the way a user starts it. It starts the party
 * server replacement, points the app at it, launches the manifest's launcher activity with the
 * location permission granted, lets the list load, prints what the screen shows and draws it to
 * target/start-screen.png. Run by the README's start command.
 */
package com.welnebex.host;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.welnebex.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws IOException {
        AppHost host = new AppHost();
        // The permission is granted before launch, so no request dialog appears, where a phone
        // asks the user at runtime.
        host.grant(Manifest.permission.ACCESS_COARSE_LOCATION);
        Activity screen = host.launch();

        View decor = screen.getWindow().getDecorView();
        System.out.println("Screen: " + screen.getClass().getSimpleName() + ", title \""
                + ((AppCompatActivity) screen).getSupportActionBar().getTitle() + "\"");
        ListView list = screen.findViewById(R.id.listViewPartyList);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            boolean lock = shadowOf(((ImageView) row.findViewById(R.id.item_pass)).getDrawable())
                    .getCreatedFromResId() == R.mipmap.ic_password_needed;
            System.out.println("Row " + (i + 1) + ": " + ((TextView) row.findViewById(R.id.item_title)).getText()
                    + (lock ? " (password)" : ""));
        }

        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen drawn to target/start-screen.png");
        host.stop();
    }
}
