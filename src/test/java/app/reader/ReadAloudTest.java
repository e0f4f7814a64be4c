/*
 * Drives read-aloud in the reader on a 200-line text: startReading opens the file from the list,
 * brings the speech engine up by hand, picks a language and lets speech run for half a second.
 * Each test then pauses speech by one route (the notification's Pause action, leaving the reader,
 * a call taking the audio focus, or the sleep timer) and shows that the list of spoken parts stops
 * growing over the next idle seconds. The controller field keeps the reader so that the tests and
 * the @After step can move it through its lifecycle.
 */
package app.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import com.alvario.easyview.actMain;
import com.alvario.easyview.ezview.TEzViewText;
import com.alvario.easyview.image.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;

import start.MainScreenFixture;
import start.StartSupport;

/**
 * Reading aloud in the text reader, opened from the main screen's list, with Robolectric's
 * TextToSpeech playing the engine. The reader's classes are instrumented so that the sleep timer's
 * clock is the test's clock.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(instrumentedPackages = {"app.reader"})
public class ReadAloudTest extends MainScreenFixture {
    @Override
    protected void makeFiles() throws Exception {
        // 200 short lines, enough for startReading's wait for at least two pages.
        StringBuilder text = new StringBuilder();
        for (int i = 1; i <= 200; i++) {
            text.append("Line ").append(i).append('\n');
        }
        write("story.txt", text.toString().getBytes(StandardCharsets.UTF_8));
    }

    @Before
    public void installedUnderItsUid() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // The app's package is registered under the test process's uid, and the temporary root is
        // added as an external directory.
        shadowOf(app.getPackageManager()).setPackagesForUid(android.os.Process.myUid(), app.getPackageName());
        ShadowEnvironment.addExternalDir(temp.getRoot().getAbsolutePath());
    }

    // Null until startReading builds the reader.
    private ActivityController<ReaderActivity> controller;

    /** The reader goes to the background after each test, before the main screen closes. */
    @After
    public void pauseReader() {
        // Null when a test fails before the reader is built.
        if (controller != null) {
            controller.pause();
        }
    }

    /**
     * Opens story.txt from the list, lets the engine come up and taps the read-aloud button (that
     * the engine then reads the page part after part, ReaderTest shows).
     */
    private ReaderActivity startReading() throws Exception {
        actMain main = launch();
        StartSupport.tapText(main, "story.txt");
        Intent intent = StartSupport.startedScreen(main);
        // The reader is built from the intent that the main screen started, and setup runs it up
        // to resumed.
        controller = Robolectric.buildActivity(ReaderActivity.class, intent).setup();
        ReaderActivity reader = controller.get();
        TEzViewText view = reader.findViewById(R.id.EzViewText);
        // At most forty settle rounds while the text is loading or has fewer than two pages.
        for (int i = 0; i < 40 && (view.isLoading() || view.getInfo_PageMax() < 2); i++) {
            StartSupport.settle();
        }
        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The engine reports no start of its own here, so its listener is told SUCCESS by hand.
        shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);

        reader.findViewById(R.id.btnTextView_Side_TTS).performClick();
        // The language list: the first language of the app's list.
        AlertDialog languages = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(languages).clickOnItem(1);
        // Half a second of main-looper time lets the first parts be spoken.
        idle(500);
        return reader;
    }

    private static void idle(long millis) {
        // idleFor advances the main looper's clock by the duration and runs every task that falls
        // due within it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static List<String> spoken() {
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList();
    }

    private static Notification.Action notificationAction(String title) {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            for (Notification.Action action : notification.actions) {
                // action.title is a CharSequence, hence contentEquals; a missing title fails the
                // test with its name.
                if (title.contentEquals(action.title)) {
                    return action;
                }
            }
        }
        throw new AssertionError("no notification action " + title);
    }

    @Test
    public void theNotificationPausesAndResumesReading() throws Exception {
        startReading();
        notificationAction("Pause").actionIntent.send();
        idle(1000);
        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertTrue(shadowOf(engine).isStopped());
        // The count is taken once the engine has stopped; a further second must add nothing.
        int heard = spoken().size();
        idle(1000);
        assertEquals(heard, spoken().size());

        notificationAction("Play").actionIntent.send();
        idle(1000);
        assertFalse(shadowOf(engine).isStopped());
        // After Play the engine runs again and speaks more parts than before the pause.
        assertTrue(spoken().size() > heard);
    }

    @Test
    public void leavingTheReaderWhileReadingIsPausedKeepsItPaused() throws Exception {
        startReading();
        notificationAction("Pause").actionIntent.send();
        idle(1000);
        int heard = spoken().size();
        // Leaving the reader while paused must not restart speech over two seconds.
        controller.pause();
        idle(2000);
        assertEquals(heard, spoken().size());
        // Resumed again so that the @After pause is a proper lifecycle step.
        controller.resume();
    }

    @Test
    public void aCallPausesReading() throws Exception {
        startReading();
        // A call takes the audio focus for a while; "stop on call" is on by default.
        android.media.AudioManager audio = (android.media.AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        // The transient loss goes straight to the listener of the reader's last focus request.
        shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(android.media.AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        idle(1000);
        int heard = spoken().size();
        idle(2000);
        assertEquals(heard, spoken().size());
        assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).isStopped());
    }

    @Test
    public void theSleepTimerStopsReading() throws Exception {
        ReaderActivity reader = startReading();
        // The options: auto stop after 30 minutes, then the timer's start button.
        // The read-aloud options button stands beside the read-aloud pause button.
        android.view.View pause = reader.findViewById(R.id.btnTextView_Side_TTS_Pause);
        android.view.ViewGroup row = (android.view.ViewGroup) pause.getParent();
        row.getChildAt(row.indexOfChild(pause) + 1).performClick();
        AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
        options.findViewById(R.id.txtTTS_AutoStop).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        options.findViewById(R.id.txtTTS_TimerStart).performClick();

        // The clock moves one minute past the chosen stop time.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(31));
        // The clock jump alone runs none of the reader's code; the tick broadcast gives its
        // receivers a turn to compare the time.
        reader.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        idle(1000);
        int heard = spoken().size();
        idle(2000);
        assertEquals(heard, spoken().size());
        assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).isStopped());
    }
}
