/*
 * Listens to the microphone and turns each loud enough buffer into a frequency, an octave, a tone
 * index and a deflection angle, published through the shared mainFunc store. The constructor
 * creates and starts the AudioRecord; run then loops every 40 ms, reads a full buffer, stores its
 * peak in LAST_LEVEL and, above MIN_LEVEL, passes the buffer to DetectPitch and that result to
 * DetectTone before asking mainFunc to show it. DetectPitch relies on LAST_LEVEL from the same
 * buffer and keeps its history in the static PITCHES ring indexed by Px. PRFunctions reads or
 * changes a few of these statics by name.
 */
package com.pelrivex.app;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;

import java.util.Arrays;

public class PitchRecorder implements Runnable {
    private MainActivity parent_;
    private Handler handler_;

    public static final int MIN_FREQUENCY = 25;
    public static final int MAX_FREQUENCY = 7902;
    public static double LAST_PITCH = 0;
    /**
     * Largest deflection reported on either side of a tone; the full gap between two neighbouring
     * reference frequencies spans twice this.
     */
    public static double MAX_ANGLE = 50.00;
    public static int MAX_PITCHES = 50;
    /**
     * Counts readings corrected by an octave since its last reset; once it passes two, DetectPitch
     * accepts the raw reading.
     */
    public static int COR_PITCHES = 0;
    public static int LAST_LEVEL = 0;
    public static int Px = 0;
    public static int inRunNo = 0;
    /**
     * Peak sample level a buffer must exceed to be analysed; run also uses it as the starting
     * value of maxValue.
     */
    public static int MIN_LEVEL = 1000;
    /**
     * 16384 samples, about 0.37 s at 44100 Hz; DetectPitch examines only the first half.
     */
    public static int BUFFER_SIZE = 16*1024;
    private static int SAMPLE_RATE = 44100;
    public static long TIME_MS = 0;
    public static boolean inPitchDetector = false;

    /**
     * Ring of accepted pitches; Px is the next slot and wraps to 0 once it passes MAX_PITCHES-1.
     */
    public static double[] PITCHES = new double [MAX_PITCHES];
    MainActivity.MainFunctions mainFunc = MainActivity.MainFunctions.getInstance();
    private short[] audio_data = new short [BUFFER_SIZE];
    private short maxValue = 0;

    private AudioRecord recorder;

    private int bufferReadResult = 0;

    public PitchRecorder(MainActivity parent, Handler h) {
        parent_ = parent;
        handler_ = h;
        recorder = new AudioRecord(MediaRecorder.AudioSource.MIC,
                SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                BUFFER_SIZE);
        // If initialisation fails, RecorderFalse is set and recording is not started.
        if (recorder.getState()==AudioRecord.STATE_INITIALIZED) {
            recorder.startRecording();
        }else{
            mainFunc.SetBol("RecorderFalse",true);
        }
    }

    public void DetectTone(double DetectedPitch){
        double Angle = 0.00;
        // Twelve reference frequencies for octave 0; octave n multiplies each by 2^n.
        double ToneHz[] = new double[]{16.3516, 17.3239, 18.3541, 19.4454, 20.6017, 21.8268, 23.1247, 24.4997, 25.9565, 27.5, 29.1352, 30.8677};
        // dx = MaxAngleDouble / gap maps the distance from a reference to degrees, so a pitch
        // halfway to its neighbour reaches MAX_ANGLE.
        double MaxAngleDouble = MAX_ANGLE * 2.00;
        if (DetectedPitch > 0 && DetectedPitch > MIN_FREQUENCY && DetectedPitch < MAX_FREQUENCY) {
            int Octave = 0, ToneNo = 0;
            // Finds i with ToneHz[0]·2^i < pitch ≤ ToneHz[0]·2^(i+1); pitches past the midpoint
            // between ToneHz[11]·2^i and ToneHz[0]·2^(i+1) count as octave i+1. E.g. 440 Hz: i = 4
            // (261.63 to 523.25), midpoint 508.57, so Octave 4.
            for (int i = 0; i < 12; i++) {
                if ( DetectedPitch > ToneHz[0] * Math.pow(2,i) & DetectedPitch <= ToneHz[0] * Math.pow(2,(i+1)) ) {
                    if( DetectedPitch < (ToneHz[0] * Math.pow(2,(i+1)) - ToneHz[11] * Math.pow(2,i))/2.00 + ToneHz[11] * Math.pow(2,i)) Octave = i; else Octave = i+1;
                    break;
                }
            }
            // Each reference owns a lower half-gap, giving a negative angle, and an upper
            // half-gap, giving a positive one. E.g. 445 Hz in octave 4: it lies above ToneHz[9]·16
            // = 440 and below the midpoint 453.08, so ToneNo 9, dx = 100 / 26.16 = 3.82, Angle =
            // floor(5 × 3.82) = 19.
            for(int i=0;i<12;i++)
            {
                if (i == 0 && DetectedPitch > (ToneHz[0] * Math.pow(2,Octave) - ToneHz[11] * Math.pow(2,Octave-1))/2.00 + ToneHz[11] * Math.pow(2,Octave-1) && DetectedPitch<=ToneHz[0] * Math.pow(2,Octave)){
                    ToneNo=0;
                    double dx = MaxAngleDouble/(ToneHz[0] * Math.pow(2, Octave) - ToneHz[11] * Math.pow(2, Octave-1));
                    Angle = (int)Math.floor((ToneHz[0] * Math.pow(2,Octave) - DetectedPitch)*dx)*-1; break;
                }
                else if (i == 0 && DetectedPitch > ToneHz[0] * Math.pow(2,Octave) && DetectedPitch <= (ToneHz[1] * Math.pow(2,Octave) - ToneHz[0] * Math.pow(2,Octave))/2.00 + ToneHz[0] * Math.pow(2,Octave)){
                    ToneNo=0;
                    double dx = MaxAngleDouble / (ToneHz[1] * Math.pow(2, Octave) - ToneHz[0] * Math.pow(2,Octave));
                    Angle= (int)Math.floor( (DetectedPitch - ToneHz[0] * Math.pow(2, Octave))*dx ); break;
                }
                else if (i > 0 && i < 11) {
                    if ( DetectedPitch > (ToneHz[i] * Math.pow(2,Octave) - ToneHz[i-1] * Math.pow(2,Octave))/2.00 + ToneHz[i-1] * Math.pow(2,Octave) & DetectedPitch<=ToneHz[i] * Math.pow(2,Octave)) {
                        ToneNo = i; double dx = MaxAngleDouble/(ToneHz[i] * Math.pow(2,Octave) - ToneHz[i-1] * Math.pow(2,Octave));
                        Angle = (int)Math.floor( (ToneHz[i] * Math.pow(2,Octave) - DetectedPitch)*dx) * -1; break;
                    } else if (DetectedPitch > ToneHz[i] * Math.pow(2,Octave) & DetectedPitch <= (ToneHz[ i + 1 ] * Math.pow( 2,Octave ) - ToneHz[i] * Math.pow( 2,Octave ) ) / 2.00 + ToneHz[i] * Math.pow(2,Octave) ){
                        ToneNo=i; double dx = MaxAngleDouble/(ToneHz[i + 1] * Math.pow(2,Octave) - ToneHz[ i ] * Math.pow( 2,Octave ) );
                        Angle = (int)Math.floor( ( DetectedPitch - ToneHz[ i ]* Math.pow( 2,Octave ) )*dx ); break;
                    }
                }
                else if (i == 11){
                    if ( ( DetectedPitch > (ToneHz[11] * Math.pow( 2,Octave ) - ToneHz[ 10 ] * Math.pow( 2,Octave ) ) / 2.00 + ToneHz[ 10 ] * Math.pow(2,Octave) && DetectedPitch <= ToneHz[ 11 ] * Math.pow(2,Octave) ) ) {
                        ToneNo = 11; double dx = MaxAngleDouble/(ToneHz[ 11 ] * Math.pow( 2,Octave) - ToneHz[ 10 ] * Math.pow( 2,Octave) );
                        Angle = (int)Math.floor( (ToneHz[ 11 ] * Math.pow( 2,Octave ) - DetectedPitch) * dx ) * -1;
                    }
                    if (DetectedPitch > ToneHz[ 11 ] * Math.pow(2,Octave) & DetectedPitch <= ( ToneHz[ 0 ] * Math.pow( 2,Octave+1 ) - ToneHz[11] * Math.pow(2,Octave))/2.00 + ToneHz[11] * Math.pow(2,Octave) ) {
                        ToneNo = 11; double dx = MaxAngleDouble / ( ToneHz[0] * Math.pow( 2,Octave + 1 ) - ToneHz[11] * Math.pow(2,Octave));
                        Angle = (int)Math.floor( (DetectedPitch - ToneHz[11] * Math.pow(2,Octave)) * dx);
                    }
                }
            }
            if((-1.00*Angle) < (MAX_ANGLE * -1.00)){ Angle = (MAX_ANGLE*-1.00); }
            if(Angle>MAX_ANGLE){ Angle = MAX_ANGLE; }

            // These values are published only for pitches inside MIN_FREQUENCY..MAX_FREQUENCY;
            // otherwise the previous values remain.
            mainFunc.SetDouble("Angle",Angle);
            mainFunc.SetDouble("Pitch",DetectedPitch);
            mainFunc.SetInt("Octave",Octave);
            mainFunc.SetInt("ToneNo",ToneNo);
            mainFunc.SetInt("Px",Px);
            mainFunc.SetInt("inRunNo",inRunNo);
        }
    }

    /**
     * Estimates frequency from the spacing of waveform peaks in the first half of the buffer. It
     * returns LAST_PITCH, which keeps its previous value when no usable peak train is found.
     */
    static double DetectPitch(short[] buff0)
    {
        // Sets how many period steps the peak search takes and how many intervals are averaged.
        int RozbehBuffer=20;
        int Buf200ms=4; //Не изменно
        // Half the buffer length, e.g. 16384 gives 8192 samples analysed.
        int SizeOfDelta = buff0.length >> 1;

        int[] delta = new int [SizeOfDelta+1];
        int[] DeltaX = new int [Buf200ms];
        int[] LevelX = new int [Buf200ms];

        //-----------------------------------------Ищем первое превышение ----------------------------------------
        double SetupLvl= 0.95;

        //Копируем аудиобуфер
        short[] buff=Arrays.copyOf(buff0,SizeOfDelta);
        // Scans for the first nonzero sample at or above SetupLvl × LAST_LEVEL, the start of a
        // loud lobe.
        for(int i=0;i<SizeOfDelta;i++){
            if((buff0[i] < LAST_LEVEL*SetupLvl) || (buff0[i] == 0x00)){} else {
                DeltaX[0] = i;
                LevelX[0] = (int) ((buff0[i]) * SetupLvl);
                //Определяем участок с наибольшим максимумом
                for (int c = 0; c < Buf200ms-1; c++) {
                    // Follows the current positive lobe for up to 1500 samples, keeping the
                    // position of its highest sample in DeltaX[c]; it stops at the first negative
                    // sample or near the end of the half-buffer.
                    for (int j = i; j < i+1500; j++) {
                        if (j > SizeOfDelta - 2){ i=j; break; } else {
                            if (  buff[ j+1 ]  > LevelX[ c ] ) {
                                LevelX[c] = buff[ j+1 ];
                                DeltaX[c] = j+1;
                            }
                            if ( buff0[ j ] < 0 ){ i=j; break; }
                        }
                    }
                    // The next round starts from this peak with its level lowered to 95%; the
                    // while loop skips samples below that level to reach the next lobe.
                    DeltaX[c+1] = DeltaX[ c ];
                    LevelX[c+1] = (int)( LevelX[ c ] * SetupLvl );
                    while (i <= SizeOfDelta-10) {
                        if (  buff[ i ]  <= LevelX[ c+1 ] ) { i++; } else { break;}
                    }
                }
                //Расчет зоны поиска пика
                int Kor = 10;
                boolean Nasiel = false;
                int h1=0;
                // DeltaX[1]-DeltaX[0] is the first period estimate; DelX predicts the next peak
                // one period after DeltaX[1].
                int DelX=2*DeltaX[ 1 ]-DeltaX[0];
                // A period over 700 samples (below about 63 Hz at 44100) takes fewer steps; one
                // under 40 samples (above about 1100 Hz) uses a narrower ±4 window.
                if ( DeltaX[1] - DeltaX[0] > 700 ){ RozbehBuffer = 10; }
                if ( DeltaX[1] - DeltaX[0] < 40 ){ Kor = 4; }

                LevelX[ 1 ] = (int) (LevelX[ 1 ]*SetupLvl);
                for ( int x1 = 0; x1 < 2; x1++ )
                {
                    // Steps by the period from DelX, and in each ±Kor window stores the position
                    // of the highest sample above the decaying level in delta[h1]; the first
                    // window with no such sample ends that pass. The second pass uses the
                    // DeltaX[2]-DeltaX[0] spacing.
                    for (int x = DelX; x < (DeltaX[ x1 + 1 ] - DeltaX[ 0 ]) * RozbehBuffer + DelX; x += (DeltaX[ x1 + 1 ] - DeltaX[ 0 ]))
                    {
                        Nasiel = false;
                        for (int y = x - Kor; y < x + Kor & y < SizeOfDelta - 1; y ++) {
                            if (buff[y] > LevelX[ x1 + 1 ] ) {
                                delta[ h1 ] = y;
                                LevelX[ x1 + 1 ] = buff[y];
                                Nasiel = true;
                            }
                        }
                        if (Nasiel == false) { break; }
                        LevelX[x1+1] = (int) (LevelX[x1+1]*SetupLvl);
                        h1++;
                        if (h1>10 && DeltaX[x1+1] - DeltaX[x1] < 30) { RozbehBuffer=100; }
                    }
                }

                //-----------------------------------------------------------------------------------

                if (h1>2){Nasiel = true;}

                // More than two matched peaks counts as a find even if the last window failed.
                if (Nasiel)
                {
                    double AvDx=0;
                    int hx=0;
                    //Интервалы между пиками
                    int[] buffx=Arrays.copyOf(delta,RozbehBuffer);
                    // Turns stored peak positions into intervals in place; a non-positive
                    // difference leaves the old entry unchanged.
                    for (int h=1; h < RozbehBuffer-1; h++) {
                        if (buffx[h] - buffx[h - 1] > 0) {
                            delta[h - 1] = buffx[h] - buffx[h - 1];
                        }
                    }

                    //Поиск шкалы
                    int SDx=0;
                    // Looks for three consecutive intervals within ±5% of the first; their mean
                    // SDx becomes the reference period, and SDx stays 0 if none match.
                    for (int s1= 2; s1 < RozbehBuffer-2; s1++){
                        if ( delta[ s1-2 ] != 0 ) {
                            int UpValue = (int) (delta[ s1-2 ] * 1.05);
                            int DownValue = (int) (delta[ s1-2 ] * 0.95);
                            if ( delta[s1] > DownValue & delta[ s1 ] < UpValue & delta[s1 - 1] > DownValue & delta[s1 - 1] < UpValue)
                            {
                                SDx = ( delta[ s1-2 ] + delta[ s1-1 ] + delta[ s1 ]) / 3; break;
                            }
                        }
                    }

                    int UpValue = (int) (SDx * 1.05);
                    int DownValue = (int) (SDx * 0.95);
                    //Копируем массив
                    buffx = Arrays.copyOf(delta, RozbehBuffer);

                    // Intervals outside ±5% of SDx are replaced by SDx before averaging all
                    // RozbehBuffer entries; e.g. intervals of 100 samples give 44100 / 100 = 441
                    // Hz.
                    for ( int h=0; h < RozbehBuffer; h++)
                    {
                        if(buffx[h]>DownValue & buffx[h]<UpValue){ delta[h] = buffx[h]; }else {delta[h] = SDx;}
                        AvDx += delta[h]; hx = h;
                    }
                    //Расчет частоты
                    double Average = SAMPLE_RATE/(AvDx/(hx+1));

                    //-----------------------------------------Обработка массива PITCHES---------------------------------------
                    if(Px > MAX_PITCHES-1){ Px=0; }

                    if(Average >= MIN_FREQUENCY && Average <= MAX_FREQUENCY)
                    {
                        double AverageLastValue=0;
                        // When the last two stored pitches agree within 5%, their mean becomes the
                        // reference for octave-jump checks.
                        if(Px>1 && PITCHES[Px - 2] > (PITCHES[Px - 1] * 0.95) && PITCHES[Px - 2] < (PITCHES[Px - 1] * 1.05))
                        {
                            AverageLastValue = ((PITCHES[Px - 1] + PITCHES[Px - 2]) / 2);
                        }

                        // A reading near double the reference is halved and one near half is
                        // doubled, each counting in COR_PITCHES; e.g. reference 220 and reading
                        // 440 give LAST_PITCH 220. After more than two corrections, the raw
                        // reading is accepted and also overwrites the previous slot.
                        if(AverageLastValue > 0 && ((Average > ((AverageLastValue * 2) * 0.95) & Average < ((AverageLastValue * 2) * 1.05)) || (Average > ((AverageLastValue / 2) * 0.95) & Average < ((AverageLastValue / 2) * 1.05))))
                        {
                            if(Average > ((AverageLastValue * 2) * 0.95) & Average < ((AverageLastValue * 2) * 1.05)) { LAST_PITCH = (Average / 2); COR_PITCHES++; }
                            if(Average > ((AverageLastValue / 2) * 0.95) & Average < ((AverageLastValue / 2) * 1.05)){ LAST_PITCH = (Average * 2); COR_PITCHES++; }
                            if(COR_PITCHES > 2){ if (Px>0){PITCHES[Px-1] = Average;} LAST_PITCH = Average; COR_PITCHES=0;}
                        } else { LAST_PITCH = Average; }

                        // Px was wrapped to 0 before this store if it had passed the last slot.
                        PITCHES[Px] = LAST_PITCH;
                        Px++;
                    }
                    // The first accepted peak train ends the scan.
                    break;
                }
                //Nasiel false: ищем дальше с пониженным порогом
                i = DeltaX[0] + (DeltaX[1] - DeltaX[0]) / 2;
                // After a failed train, the scan resumes halfway between the first two peaks, and
                // the threshold drops by 0.05 while it is still at least 0.9.
                if (SetupLvl >= 0.9) SetupLvl -= 0.05;
            }
        }
        // TIME_MS receives the ring index Px.
        TIME_MS=Px;
        return LAST_PITCH;
    }
    //------------------------------------------------------------------------------------

    public short Normalize(short mValue, int Limit) {
        // Computes mValue × (1 − |mValue| × (1 − 8000/Limit) / Limit); with Limit 16000, 16000
        // becomes 8000 and 8000 becomes 6000, so larger magnitudes are reduced more.
        double Ex = 8000;
        double Ldc = Math.abs(mValue);
        double A = 1 - Ex / Limit;
        double B = Ldc * A / Limit;
        double C = 1 - B;
        long R = Math.round(C * mValue);
        return (short) R;
    }

    public void run() {
        try
        {
            // Runs until StopPitchThread is set; an exception from sleep reaches the outer catch
            // and also ends the loop, after which the recorder is stopped and released.
            while(mainFunc.GetBol("StopPitchThread") == false){

                Thread.sleep(40);
                //-------Change settings----------------------------------------------------------------
                if(mainFunc.GetBol("ChangeSettings")){
                    mainFunc.SetBol("ChangeSettings", false);
                    recorder.stop();
                    recorder.release();
                    recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, BUFFER_SIZE);
                    recorder.startRecording();
                    continue;
                }
                //-------------------------------------------------------------------------------------
                try {
                    // Starting at MIN_LEVEL means LAST_LEVEL exceeds MIN_LEVEL only if some
                    // positive sample is above it.
                    maxValue = (short) MIN_LEVEL;
                    //----------------------------------------------------------------------------
                    bufferReadResult = recorder.read(audio_data, 0, BUFFER_SIZE);
                    if(bufferReadResult > 0)
                    {
                        for (int i = 0; i < bufferReadResult; i++) {
                            maxValue = (short) Math.max(maxValue, audio_data[i]);
                        }
                        LAST_LEVEL = maxValue;
                        if(LAST_LEVEL > MIN_LEVEL) {
                            DetectTone(PitchRecorder.DetectPitch(audio_data));
                            mainFunc.ShowPitchDetectionResult();
                        } else { LAST_LEVEL = 0; mainFunc.ShowPitchDetectionResult(); }
                        // inRunNo cycles from 0 to 100 and is published by DetectTone.
                        if (inRunNo > 99) { inRunNo = 0; continue;} else {inRunNo++;}
                    }
                }catch (Exception e) { };
            }
        }
        catch (Exception e) { }
        recorder.stop();
        recorder.release();
    }

    /**
     * Gives string-keyed access to static fields: an unknown or null key (the equals call throws
     * and is caught) reads as false or 0, and setters ignore it. Ints writable here are
     * SAMPLE_RATE and MIN_LEVEL; the double is MAX_ANGLE.
     */
    static class PRFunctions {
        private static PRFunctions functions = null;
        public static PRFunctions getInstance() {
            // Created lazily on the first call and reused after that.
            if (functions == null) functions = new PRFunctions();
            return functions;
        }
        static boolean GetBol(String St) {
            try {
                if ( St.equals("inPitchDetector") ) { return inPitchDetector; }
            }catch (Exception e) {};
            return false;
        }
        static int GetInt(String St) {
            try {
                if(St.equals("SAMPLE_RATE")){ return SAMPLE_RATE; }
                if(St.equals("MIN_LEVEL")){ return MIN_LEVEL; }
                if(St.equals("LAST_LEVEL")){ return LAST_LEVEL; }
                if(St.equals("MIN_FREQUENCY")){ return MIN_FREQUENCY; }
                if(St.equals("MAX_FREQUENCY")){ return MAX_FREQUENCY; }
            }catch (Exception e) {};
            return 0;
        }
        static void SetInt(String St, int Value) {
            try {
                // A new SAMPLE_RATE affects the next recorder created in run and the frequency
                // conversion in DetectPitch.
                if(St.equals("SAMPLE_RATE")){ SAMPLE_RATE = Value; }
                if(St.equals("MIN_LEVEL")){ MIN_LEVEL = Value; }
            }catch (Exception e) {};
        }
        static double GetDbl(String St) {
            try {
                if(St.equals("MAX_ANGLE")){ return MAX_ANGLE; }
            }catch (Exception e) {};
            return 0;
        }
        static void SetDbl(String St, double Value) {
            try {
                if(St.equals("MAX_ANGLE")){ MAX_ANGLE = Value; }
            }catch (Exception e) {};
        }
    }
}
