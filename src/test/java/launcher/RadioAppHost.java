/*
 * Boots MainApplication and MainActivity, then calls the radio native module directly on the Java
 * side, without a JS engine. The test registers the stream URL with Robolectric's media player,
 * creates RadioService, and binds calls to that service to this instance. It then subscribes to
 * EventBus, so the service's status posts are printed while the module is called in sequence:
 * setup, play, a timed looper advance, and stop.
 */
package launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.shell.MainReactPackage;
import com.nordarex.rnradiostream.MainActivity;
import com.nordarex.rnradiostream.MainApplication;
import com.nordarex.rnradiostream.RadioModule;
import com.nordarex.rnradiostream.RadioService;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The radio app's start with React Native's host part (README: "Start"): MainActivity starts, the
 * RadioStreamManager module is taken from the app's packages and called as the JS side would, and
 * each status the service posts is printed. Robolectric's media player stands in for the device's.
 * -Dradio.url=URL names the stream.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = MainApplication.class, qualifiers = "w360dp-h640dp")
public class RadioAppHost {

    /**
     * EventBus sends every posted String event to this method on the instance registered in start.
     */
    @Subscribe
    public void onStatus(String status) {
        System.out.println("status: " + status);
    }

    @Test
    public void start() throws Exception {
        // Without -Dradio.url, the test uses a loopback URL, which the media player shadow answers
        // without any network access.
        String url = System.getProperty("radio.url", "http://127.0.0.1:8000/live.mp3");
        Application app = RuntimeEnvironment.getApplication();
        Launch.show(Robolectric.buildActivity(MainActivity.class).setup().get(), "RadioMainActivity");

        // Registers the URL with Robolectric's media player as 60000 ms long with a 10 ms
        // preparation delay. Playing this source can then complete its preparation.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 10));
        Intent intent = new Intent(app, RadioService.class);
        RadioService service = Robolectric.buildService(RadioService.class, intent).create().get();
        // Robolectric returns this service's binder to any bindService for RadioService, so the
        // module talks to the instance created here rather than one the framework would create.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, RadioService.class), service.onBind(intent));
        EventBus.getDefault().register(new RadioAppHost());

        ReactNativeHost host = ((ReactApplication) app).getReactNativeHost();
        // getPackages is not public on ReactNativeHost, so it is reached through reflection with
        // setAccessible.
        Method getPackages = ReactNativeHost.class.getDeclaredMethod("getPackages");
        getPackages.setAccessible(true);
        ReactApplicationContext context = new ReactApplicationContext(app);
        RadioModule radio = null;
        // The result is cast to a List of packages without a type check, and each remaining
        // package is asked for its modules with a context that has no catalyst instance.
        for (ReactPackage reactPackage : (List<ReactPackage>) getPackages.invoke(host)) {
            if (reactPackage instanceof MainReactPackage) {
                continue; // React Native's own modules need its native part
            }
            for (NativeModule module : reactPackage.createNativeModules(context)) {
                // The module is found by the name the JS side uses. If several modules share the
                // name, the last one wins.
                if (module.getName().equals("RadioStreamManager")) {
                    radio = (RadioModule) module;
                }
            }
        }
        // isPlaying replies through a callback, and answer[0] is the first value passed to it.
        radio.isPlaying(answer -> System.out.println("isPlaying before setupRadio: " + answer[0]));
        radio.setupRadio("Rádio", "Ao vivo");
        // Runs the work that setupRadio posted to the main looper before play is called.
        ShadowLooper.idleMainLooper();
        System.out.println("play " + url);
        radio.play(url);
        // Advances the main looper by one second, which is past the 10 ms preparation delay, so
        // the playback state and its status posts arrive before the next isPlaying.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        radio.isPlaying(answer -> System.out.println("isPlaying: " + answer[0]));
        radio.stop();
        radio.isPlaying(answer -> System.out.println("isPlaying after stop: " + answer[0]));
    }
}
