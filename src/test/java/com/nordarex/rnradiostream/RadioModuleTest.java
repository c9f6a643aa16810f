/*
 * Drives RadioModule the way JavaScript would, against a real RadioService bound through the
 * shadow application and a shadow media player. The test plays and stops the stream and checks the
 * service status and the module's isPlaying answer.
 */
package com.nordarex.rnradiostream;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;

import com.facebook.react.bridge.ReactApplicationContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RadioModuleTest {

    private static final String STREAM = "http://127.0.0.1:8000/live.mp3";

    /**
     * Takes the first callback argument, so it relies on isPlaying answering synchronously.
     */
    private static Object isPlaying(RadioModule module) {
        List<Object> answers = new ArrayList<>();
        module.isPlaying(args -> answers.add(args[0]));
        return answers.get(0);
    }

    @Test
    public void playsAndPausesAStreamThroughTheModule() {
        Application app = RuntimeEnvironment.getApplication();
        // The host's part: the device's media player and the system binding the service.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), new ShadowMediaPlayer.MediaInfo(60000, 10));
        Intent intent = new Intent(app, RadioService.class);
        RadioService service = Robolectric.buildService(RadioService.class, intent).create().get();
        // Binding then hands back this instance's binder, so the module talks to the same service
        // the test inspects.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, RadioService.class), service.onBind(intent));

        RadioModule module = (RadioModule) new RadioPackage()
                .createNativeModules(new ReactApplicationContext(app)).get(0);
        assertEquals(false, isPlaying(module));
        module.stop(); // JavaScript may stop or play before the service has connected
        module.play(STREAM);

        module.setupRadio("Rádio", "Ao vivo");
        // Running the main looper lets the work set off by setupRadio complete before the next
        // play.
        ShadowLooper.idleMainLooper();
        module.play(STREAM);
        assertEquals(PlaybackStatus.LOADING, service.getStatus());
        // Idling 100 ms passes the 10 ms preparation delay, so the player finishes preparing and
        // the status becomes PLAYING.
        ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(PlaybackStatus.PLAYING, service.getStatus());
        assertEquals(true, isPlaying(module));

        module.stop();
        // stop leaves the service PAUSED rather than stopped, and isPlaying answers false.
        assertEquals(PlaybackStatus.PAUSED, service.getStatus());
        assertEquals(false, isPlaying(module));
    }
}
