// The host's part of a start, standing in for the device and the Cocos2d-x engine: it starts the stand-in servers, launches the game's activity under Robolectric, makes the game scripts' start calls, prints the Lua calls that come back and writes a picture of the window to target/start.png.
package stand;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.fenranix.lib.provision.PlatformApi;
import com.fenranix.rise.AppActivity;
import com.meldelia.sdk.YouAiSDKHelper;
import com.syleza.stub.SdkServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartRunner {
    private static final int LOGIN_LUA_FUNCTION = 1;

    @Test
    public void start() throws Exception {
        PlatformServer platform = new PlatformServer("YOUR_GAME_KEY").start();
        SdkServer push = new SdkServer();
        try {
            PlatformApi.setUrls(platform.baseUrl(), platform.supportUrl(), platform.paymentListUrl());
            System.setProperty("syleza.ingestUrl", push.ingestUrl());
            System.setProperty("syleza.userDataUrl", push.userDataUrl());

            AppActivity game = Robolectric.buildActivity(AppActivity.class).setup().get();
            YouAiSDKHelper.initSDK();
            YouAiSDKHelper.sdkLogin(LOGIN_LUA_FUNCTION);
            Activity top = game;
            Intent started;
            while ((started = shadowOf(top).getNextStartedActivity()) != null) {
                System.out.println("started: " + started.getComponent().getClassName());
                top = Robolectric.buildActivity(
                        Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started)
                        .setup().get();
            }
            for (int i = 0; i < 100; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            System.out.println("Lua calls to function " + LOGIN_LUA_FUNCTION + ": "
                    + Cocos2dxLuaJavaBridge.getCalls(LOGIN_LUA_FUNCTION));

            View window = top.getWindow().getDecorView();
            Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(picture));
            File file = new File("target/start.png");
            try (OutputStream out = new FileOutputStream(file)) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("window of " + top.getClass().getSimpleName() + ": " + file.getAbsolutePath());
        } finally {
            push.close();
            platform.stop();
        }
    }
}
