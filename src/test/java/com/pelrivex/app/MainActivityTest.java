/*
 * Drives MainActivity under Robolectric. Plain starts check the pager, the microphone request,
 * string-button sizing, sound playback and the background toggle. Microphone starts feed a
 * generated sine into every AudioRecord through a ShadowAudioRecord source provider, then wait for
 * the tuner views to change. PitchRecorder's statics are reset before and after each test, and
 * tearDown pauses any recording activity so its thread can stop. Results come back as Runnables
 * posted to the main looper, so await idles that looper while it polls.
 */
package com.pelrivex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Starts the app under Robolectric and runs each of its jobs once. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Set only by startWithMicrophone, so tearDown pauses only activities that started a recorder
     * thread.
     */
    private ActivityController<MainActivity> recording;
    /**
     * Written by the test thread and read by the recorder thread inside readInShortArray; volatile
     * makes the change at the quiet step visible there.
     */
    private volatile int amplitude = 10000;
    /**
     * Gets one entry per call of the source provider, which runs on the recorder thread, so the
     * list must tolerate concurrent writes.
     */
    private final List<Integer> sampleRates = new CopyOnWriteArrayList<>();
    /**
     * A set, so repeated provider calls for the same AudioRecord count once; the sample-rate test
     * expects exactly two.
     */
    private final Set<AudioRecord> recorders = ConcurrentHashMap.newKeySet();

    @Before
    public void setUp() {
        PitchRecorderTest.resetRecorderState();
    }

    @After
    public void tearDown() throws InterruptedException {
        if (recording != null) stopRecording();
        PitchRecorderTest.resetRecorderState();
    }

    /** Pauses the app and gives its recorder thread time to end. */
    private void stopRecording() throws InterruptedException {
        recording.pause();
        recording = null;
        // The recorder thread is not exposed to join, so the test waits for it to notice
        // StopPitchThread.
        Thread.sleep(300);
    }

    private static MainActivity start() {
        // setup() runs create through resume; with no grant, onCreate requests the permission and
        // onResume starts no recorder.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Starts with the microphone granted; it hears a 112 Hz sine at the current amplitude. */
    private MainActivity startWithMicrophone() {
        ShadowAudioRecord.setSourceProvider(record -> {
            sampleRates.add(record.getSampleRate());
            recorders.add(record);
            return new ShadowAudioRecord.AudioRecordSource() {
                @Override
                public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                    for (int i = 0; i < size; i++) {
                        // i restarts at 0 on each read, so every buffer begins at phase zero, at
                        // whatever sample rate the recorder was built with.
                        data[offset + i] = (short) (amplitude * Math.sin(2 * Math.PI * 112 * i / record.getSampleRate()));
                    }
                    return size;
                }
            };
        });
        // Granted before setup so onResume passes its permission check and starts the recorder
        // thread.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        recording = Robolectric.buildActivity(MainActivity.class).setup();
        return recording.get();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 100 polls of 50 ms, about 5 seconds; idling the main looper runs the posted UI
        // updates before each check.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private static View pageFour(MainActivity activity) {
        ((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(3, false);
        shadowOf(Looper.getMainLooper()).idle();
        return activity.findViewById(R.id.linearlayout4);
    }

    @Test
    public void startShowsFivePagesAndAsksForTheMicrophone() {
        MainActivity activity = start();
        ViewPager pager = activity.findViewById(R.id.viewpager);
        assertEquals(5, pager.getAdapter().getCount());
        assertTrue(pager.getChildCount() > 0);
        assertEquals(Manifest.permission.RECORD_AUDIO,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void pageFourSizesItsStringButtons() {
        MainActivity activity = start();
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        ViewGroup.LayoutParams params = pageFour(activity).findViewById(R.id.button16).getLayoutParams();
        // Same scaling as the adapter: for a 1080-pixel-wide screen the factor is 1.0 and the
        // width is PageDx[3][0], truncated to int.
        assertEquals((int) (new MyPagerAdapter().PageDx[3][0] * (dm.widthPixels / 1080.0)), params.width);
        assertEquals((int) (460 * (dm.heightPixels / 1920.0)), params.height);
    }

    @Test
    public void stringButtonPlaysItsSound() {
        // A 500 ms duration lets the player reach completion, whose listener releases it.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(500, 0));
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        pageFour(start()).findViewById(R.id.button18).performClick();

        assertEquals(1, players.size());
        ShadowMediaPlayer player = shadowOf(players.get(0));
        assertEquals(R.raw.guitar4, player.getSourceResId());
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        // 600 ms passes the 500 ms duration, so completion fires and the release moves the player
        // to END.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(ShadowMediaPlayer.State.END, player.getState());
    }

    @Test
    public void toggleSwapsTheGuitarBackground() {
        View page = pageFour(start());
        View toggle = page.findViewById(R.id.standartbtn);
        // Each click flips between the closed and open guitar backgrounds.
        toggle.performClick();
        assertEquals(R.drawable.guitar6_back_open, shadowOf(page.getBackground()).getCreatedFromResId());
        toggle.performClick();
        assertEquals(R.drawable.guitar6_back, shadowOf(page.getBackground()).getCreatedFromResId());
    }

    @Test
    public void tunerShowsToneAndNeedleOfWhatTheMicrophoneHears() throws InterruptedException {
        MainActivity activity = startWithMicrophone();
        TextView tone = activity.findViewById(R.id.tonetext);
        View needle = activity.findViewById(R.id.needle);
        // 112 Hz is A2, a little sharp.
        await(() -> "A2".contentEquals(tone.getText()) && needle.getRotation() > 0);

        // At this peak the tuner is expected to treat buffers as quiet and clear both the text and
        // the needle.
        amplitude = PitchRecorder.MIN_LEVEL;
        await(() -> tone.getText().length() == 0 && needle.getRotation() == 0);

        stopRecording();
        // Provider calls stand in for reads; none may follow the pause if the thread has ended.
        int reads = sampleRates.size();
        Thread.sleep(200);
        assertEquals(reads, sampleRates.size());
    }

    @Test
    public void changedSampleRateRecreatesTheRecorderAndPauseReleasesEach() throws InterruptedException {
        startWithMicrophone();
        // The first recorder uses the 44100 Hz rate set by resetRecorderState.
        await(() -> sampleRates.contains(44100));
        PitchRecorder.PRFunctions.SetInt("SAMPLE_RATE", 22050);
        // The flag makes the running recorder build a new AudioRecord at the rate just stored.
        MainActivity.MainFunctions.getInstance().SetBol("ChangeSettings", true);
        await(() -> sampleRates.contains(22050));

        stopRecording();
        assertEquals(2, recorders.size());
        // Both records, the replaced one and the last one, must be released by the time the pause
        // has taken effect.
        for (AudioRecord record : recorders) assertEquals(AudioRecord.STATE_UNINITIALIZED, record.getState());
    }
}
