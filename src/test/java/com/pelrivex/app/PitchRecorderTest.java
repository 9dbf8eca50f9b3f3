/*
 * Calls PitchRecorder's pitch and tone logic directly, without a thread or an activity.
 * DetectPitch reads and writes static state, so resetRecorderState clears it before each test;
 * MainActivityTest reuses it too. DetectTone reports through the MainFunctions singleton, and the
 * tests read ToneNo, Octave and Angle back from it.
 */
package com.pelrivex.app;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PitchRecorderTest {
    private final MainActivity.MainFunctions mainFunc = MainActivity.MainFunctions.getInstance();

    /** PitchRecorder keeps its state in statics, which outlive a test. */
    static void resetRecorderState() {
        PitchRecorder.LAST_PITCH = 0;
        PitchRecorder.LAST_LEVEL = 0;
        PitchRecorder.COR_PITCHES = 0;
        PitchRecorder.Px = 0;
        Arrays.fill(PitchRecorder.PITCHES, 0);
        // Matches the 44100 Hz used by sine(), so detected frequencies line up with the generated
        // ones.
        PitchRecorder.PRFunctions.SetInt("SAMPLE_RATE", 44100);
    }

    @Before
    public void setUp() {
        resetRecorderState();
    }

    /** A buffer of a sine at 44100 Hz, with LAST_LEVEL set to its peak as run() does. */
    private static short[] sine(double hz) {
        short[] buffer = new short[PitchRecorder.BUFFER_SIZE];
        for (int i = 0; i < buffer.length; i++) {
            buffer[i] = (short) (10000 * Math.sin(2 * Math.PI * hz * i / 44100));
            // Takes the maximum with the current value, so it relies on the reset having set
            // LAST_LEVEL to 0 first.
            PitchRecorder.LAST_LEVEL = Math.max(PitchRecorder.LAST_LEVEL, buffer[i]);
        }
        return buffer;
    }

    private void assertTone(PitchRecorder recorder, double pitch, int toneNo, int octave, int angleSign) {
        recorder.DetectTone(pitch);
        assertEquals(toneNo, mainFunc.GetInt("ToneNo"));
        assertEquals(octave, mainFunc.GetInt("Octave"));
        assertEquals(angleSign, (int) Math.signum(mainFunc.GetDouble("Angle")));
    }

    @Test
    public void detectToneNamesToneOctaveAndNeedleSide() {
        PitchRecorder recorder = new PitchRecorder(null, null);
        // 440 Hz is exactly A4: index 9 in ToneNames, octave 4, needle centred.
        assertTone(recorder, 440, 9, 4, 0);
        // Between B2 (123.47 Hz) and C3 (130.81 Hz) the octave changes at the midpoint.
        assertTone(recorder, 125, 11, 2, 1);
        // 129 Hz lies above the midpoint of about 127.14 Hz, so it reads as C3 flat, with the
        // needle to the negative side.
        assertTone(recorder, 129, 0, 3, -1);

        // A marker value: the test expects DetectTone not to write Pitch at either frequency
        // bound.
        mainFunc.SetDouble("Pitch", 1);
        recorder.DetectTone(PitchRecorder.MIN_FREQUENCY);
        recorder.DetectTone(PitchRecorder.MAX_FREQUENCY);
        assertEquals(1, mainFunc.GetDouble("Pitch"), 0);
    }

    @Test
    public void detectPitchFindsTheFrequencyOfASine() {
        assertEquals(110, PitchRecorder.DetectPitch(sine(110)), 1.1);
    }

    @Test
    public void detectPitchWithoutATrainOfPeaksKeepsTheLastPitch() {
        PitchRecorder.LAST_PITCH = 123;
        short[] click = new short[PitchRecorder.BUFFER_SIZE];
        // One lone spike gives no repeating peaks, so DetectPitch falls back to LAST_PITCH.
        click[100] = 10000;
        PitchRecorder.LAST_LEVEL = 10000;
        assertEquals(123, PitchRecorder.DetectPitch(click), 0);
    }

    @Test
    public void detectPitchFoldsAnOctaveJumpBack() {
        PitchRecorder.PITCHES[0] = 110;
        PitchRecorder.PITCHES[1] = 110;
        // Two earlier 110 Hz readings, with Px at the next free slot, so the 220 Hz buffer is read
        // as an octave jump and stored halved in PITCHES[2].
        PitchRecorder.Px = 2;
        assertEquals(110, PitchRecorder.DetectPitch(sine(220)), 1.1);
        assertEquals(110, PitchRecorder.PITCHES[2], 1.1);
    }
}
