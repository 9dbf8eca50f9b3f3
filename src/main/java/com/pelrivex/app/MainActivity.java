package com.pelrivex.app;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Shows the tuner over the guitar pager and runs PitchRecorder on its own thread while the
 * activity is in front.
 */
public class MainActivity extends Activity {
    final Handler handler = new Handler(Looper.getMainLooper());
    MainFunctions mainFunc = MainFunctions.getInstance();
    TextView ToneText;
    View Needle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The pager's sizes are given for a 1080 x 1920 screen and scaled to this one.
        DisplayMetrics dm = getResources().getDisplayMetrics();
        mainFunc.SetInt("ScreenWidth", dm.widthPixels);
        mainFunc.SetDouble("hScale", dm.widthPixels / 1080.0);
        mainFunc.SetDouble("vScale", dm.heightPixels / 1920.0);
        mainFunc.activity = this;
        setContentView(R.layout.main);
        ToneText = findViewById(R.id.tonetext);
        Needle = findViewById(R.id.needle);
        ((ViewPager) findViewById(R.id.viewpager)).setAdapter(new MyPagerAdapter());
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[] {Manifest.permission.RECORD_AUDIO}, 1);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            mainFunc.SetBol("StopPitchThread", false);
            mainFunc.SetBol("RecorderFalse", false);
            PitchRecorder recorder = new PitchRecorder(this, handler);
            if (!mainFunc.GetBol("RecorderFalse")) new Thread(recorder).start();
        }
    }

    @Override
    protected void onPause() {
        mainFunc.SetBol("StopPitchThread", true);
        super.onPause();
    }

    /**
     * String-keyed values shared by the activity, the pager and the recorder thread. A key never
     * set reads as false or 0.
     */
    public static class MainFunctions {
        private static MainFunctions functions = null;
        static final String[] ToneNames = {"C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B"};
        private final Map<String, Boolean> bols = new ConcurrentHashMap<>();
        private final Map<String, Integer> ints = new ConcurrentHashMap<>();
        private final Map<String, Double> doubles = new ConcurrentHashMap<>();
        MainActivity activity;

        public static synchronized MainFunctions getInstance() {
            if (functions == null) functions = new MainFunctions();
            return functions;
        }
        public boolean GetBol(String St) { return bols.getOrDefault(St, false); }
        public void SetBol(String St, boolean Value) { bols.put(St, Value); }
        public int GetInt(String St) { return ints.getOrDefault(St, 0); }
        public void SetInt(String St, int Value) { ints.put(St, Value); }
        public double GetDouble(String St) { return doubles.getOrDefault(St, 0.0); }
        public void SetDouble(String St, double Value) { doubles.put(St, Value); }

        /** Plays the raw sound xMp3 of a string button and releases the player when it ends. */
        public void OnClickBGuitarButtons(int ButtonID, View v, int xMp3, int No) {
            MediaPlayer player = MediaPlayer.create(v.getContext(), xMp3);
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                }
            });
            player.start();
        }

        /**
         * Called by the recorder thread after each buffer: shows the tone and octave and turns the
         * needle by Angle on the main thread. After a quiet buffer both are cleared.
         */
        public void ShowPitchDetectionResult() {
            final MainActivity parent = activity;
            boolean quiet = PitchRecorder.PRFunctions.GetInt("LAST_LEVEL") == 0;
            final String tone = quiet ? "" : ToneNames[GetInt("ToneNo")] + GetInt("Octave");
            final float angle = quiet ? 0 : (float) GetDouble("Angle");
            parent.handler.post(new Runnable() {
                @Override
                public void run() {
                    parent.ToneText.setText(tone);
                    parent.Needle.setRotation(angle);
                }
            });
        }
    }
}
