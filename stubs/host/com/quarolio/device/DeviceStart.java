// The start: runs the app in Robolectric, its host here, as Android would (see AndroidHost), waits
// until the carrier is ready, prints the device id and address that the home page shows and writes
// target/screens/home.png. Run it with: mvn -B test -Dtest=DeviceStart
package com.quarolio.device;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeviceStart {

    @Test
    public void start() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.CAMERA);
        final MainActivity main = AndroidHost.launch().get();
        final TextView id = (TextView) main.findViewById(R.id.text_uid_value);
        final TextView address = (TextView) main.findViewById(R.id.ed_ioex_address_value);
        AndroidHost.runUntil("the carrier", () -> MainActivity.mCarrierService != null
                && address.getText().toString().equals(MainActivity.mCarrierService.getSelfAddress()));
        System.out.println("Device id: " + id.getText());
        System.out.println("Address:   " + address.getText());

        View decor = main.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(screen));
        File png = new File("target/screens/home.png").getAbsoluteFile();
        png.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Home page: " + png);
    }
}
