package com.landeren.auvandroid;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalvotec.stub.VendingPlatform;
import com.landeren.auvandroid.activity.MainActivity;
import com.landeren.auvandroid.stub.OssServer;
import com.landeren.auvandroid.stub.WxPayServer;
import com.ralnovo.stub.IotPlatform;
import com.ralnovo.utils.MMKVUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in its host (not a test: surefire's default includes skip it). Run with
 * {@code mvn -B test -Dtest=Launcher -Dsurefire.failIfNoSpecifiedTests=false}.
 * It starts the stand-ins (lock board simulator, vendor platform, MQTT broker, WeChat Pay, OSS, vending
 * platform), points the server settings at them, sends the sticky connectivity broadcast that a device
 * holds, launches the manifest's LAUNCHER activity and follows the screens it
 * starts until the home screen shows; each screen is saved as target/screens/N-Name.png and its
 * texts are printed. Settings a user makes on the app's own screens are left alone.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h600dp-land-mdpi")
public class Launcher {
    private static final String SPLASH_PORT = "/dev/ttyS4";

    @Test
    public void start() throws Exception {
        AppTestSupport host = new AppTestSupport();
        IotPlatform broker = new IotPlatform(0);
        WxPayServer pay = new WxPayServer(0);
        OssServer oss = new OssServer(0, new File("target/oss"));
        VendingPlatform vending = new VendingPlatform(0, 0);
        try {
            // the simulator sits where the mode-settings screen lists serial ports: /dev/ttyS4, the splash's default, if free
            host.board.appLink = serialNode();
            String port = host.board.start();
            System.out.println("lock board simulator, app-side port " + port);
            host.platform.addDevice(AppTestSupport.DEVICE, AppTestSupport.INIT_KEY);
            MMKVUtils mmkv = MMKVUtils.getInstance();
            mmkv.saveString("serverUrl", host.platform.start());
            mmkv.saveString("iotHost", "127.0.0.1:" + broker.getPort());
            mmkv.saveString("pingHost", "127.0.0.1");
            mmkv.saveString("pingIotHost", "127.0.0.1");
            mmkv.saveString("payHost", pay.start());
            mmkv.saveString("ossEndpoint", oss.start());
            String vendingUrl = vending.start();
            mmkv.saveString("vendingDataHost", vendingUrl);
            mmkv.saveString("vendingRootHost", vendingUrl);
            System.out.println("platform " + mmkv.getString("serverUrl", "") + " (device " + AppTestSupport.DEVICE
                    + ", init key " + AppTestSupport.INIT_KEY + "), MQTT broker " + mmkv.getString("iotHost", "")
                    + ", WeChat Pay " + mmkv.getString("payHost", "") + ", OSS " + mmkv.getString("ossEndpoint", "") + ", vending platform " + mmkv.getString("vendingDataHost", ""));

            Context context = RuntimeEnvironment.getApplication();
            // Android keeps the last connectivity broadcast and hands it to each new receiver (DeviceManager's)
            ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
            context.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                    .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, connectivity.getActiveNetworkInfo()));
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            File dir = new File("target/screens");
            dir.mkdirs();
            for (int n = 1; ; n++) {
                Activity screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                        .asSubclass(Activity.class), intent).setup().get();
                shadowOf(Looper.getMainLooper()).idle();
                if (n == 1 && !port.equals(SPLASH_PORT)) {
                    // after the splash's first-run default
                    mmkv.saveString("serialPort", port);
                }
                show(screen, new File(dir, n + "-" + screen.getClass().getSimpleName() + ".png"));
                if (screen instanceof MainActivity) {
                    break;
                }
                // the app's next screen; system screens such as the permission request are passed over
                AppTestSupport.waitFor(() -> {
                    Intent started = shadowOf(screen).peekNextStartedActivity();
                    if (started != null && started.getComponent() == null) {
                        shadowOf(screen).getNextStartedActivity();
                        return false;
                    }
                    return started != null;
                });
                intent = shadowOf(screen).getNextStartedActivity();
            }
        } finally {
            vending.stop();
            oss.stop();
            pay.stop();
            broker.stop();
            host.stop();
        }
    }

    /** /dev/ttyS4 if free, else the first free /dev/ttyS&lt;digit&gt;; null (a temporary folder) where /dev can't be written. */
    private static File serialNode() {
        if (!Files.isWritable(new File("/dev").toPath())) {
            return null;
        }
        for (char digit : ("4" + "0123456789").toCharArray()) {
            File node = new File("/dev/ttyS" + digit);
            if (!Files.exists(node.toPath(), LinkOption.NOFOLLOW_LINKS)) {
                return node;
            }
        }
        return null;
    }

    /** Saves the screen with its showing dialogs on top as a PNG and prints the texts they show. */
    private static void show(Activity screen, File png) throws Exception {
        View decor = screen.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        System.out.println("screen " + screen.getClass().getSimpleName() + " -> " + png.getPath());
        printTexts(decor);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                View view = dialog.getWindow().getDecorView();
                canvas.drawColor(0x80000000);
                canvas.save();
                canvas.translate((bitmap.getWidth() - view.getWidth()) / 2f, (bitmap.getHeight() - view.getHeight()) / 2f);
                view.draw(canvas);
                canvas.restore();
                System.out.println("  dialog " + dialog.getClass().getSimpleName() + ":");
                printTexts(view);
            }
        }
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("    \"" + ((TextView) view).getText() + "\"");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
