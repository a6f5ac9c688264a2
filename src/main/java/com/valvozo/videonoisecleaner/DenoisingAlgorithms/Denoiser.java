package com.valvozo.videonoisecleaner.DenoisingAlgorithms;

import android.net.Uri;
import android.os.CountDownTimer;
import android.util.Log;

import be.tarsos.dsp.AudioDispatcher;
import be.tarsos.dsp.io.android.AndroidFFMPEGLocator;
import be.tarsos.dsp.io.android.AudioDispatcherFactory;
import be.tarsos.dsp.util.fft.HannWindow;
import be.tarsos.dsp.util.fft.WindowFunction;

import com.valvozo.videonoisecleaner.NoiseCleanerActivity;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

import org.jtransforms.fft.FloatFFT_1D;

/**
 * Main class for denoising process.
 */
public class Denoiser {

    private NoiseCleanerActivity _noiseCleanerActivityContext;
    SimpleExoPlayer _mp;
	private final DefaultTrackSelector _mpTrackSelector;
	private ExtractorMediaSource _videoSource;
	private Timer _playTimer;
    WindowFunction hann = new HannWindow();

    // Sample rate of temp audio file
	private int _sampleRate;

	// Sample rate and buffer size used when decoding the input through the pipe
    private int _pipeSampleRate = 44100;
    private int _bufferSize = 1024*8;
	// Processing frame length: about 20ms, rounded up to a power of two
	private int _wl;
	private int _nfftSize;
	// Just the hamming values for window of half the size of the window size above
	float[] _hammWindowHalfSize;

    FloatFFT_1D floatFFT_1D;
    private File _tempFile;
    private File _tempResultFile;

    private long _totalWorkElapsedTime = 0;
    private long _specificElapsedTime = 0;

    // Length of selected audio file in seconds
    private float _inputFileLengthSeconds = -1;
    private long _fileDurationMillisFromCleanerActivity;

    public Denoiser(NoiseCleanerActivity noiseCleanerActivityContext) {
        this._noiseCleanerActivityContext = noiseCleanerActivityContext;

        // Created before any fromPipe decoding, which runs through the ffmpeg binary this locator
        // sets up.
        AndroidFFMPEGLocator androidFFMPEGLocator = new AndroidFFMPEGLocator(this._noiseCleanerActivityContext);
        Log.d("debug", "ffmpeg_locator: \n"+androidFFMPEGLocator.getLoggedInfo());


        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
		TrackSelection.Factory videoTrackSelectionFactory =
				new AdaptiveTrackSelection.Factory(bandwidthMeter);
        _mpTrackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);

		_mp = ExoPlayerFactory.newSimpleInstance(_noiseCleanerActivityContext,
				_mpTrackSelector);
    }

    /**
     * Decode the given file into a temp audio file, show its waveform and load it in the player.
     * Note: This function will launch an asynch thread.
     */
    public void readFile(final String inputFilePath, final long fileDurationMillis) {
        this._fileDurationMillisFromCleanerActivity = fileDurationMillis;

        showProcessingDialog();

        readSoundVector(inputFilePath, this._fileDurationMillisFromCleanerActivity, new OnProcessFinishedHandler() {
            @Override
            public void handleResult(final float[] resultMinified) {
                // The player is used on the UI thread only. _sampleRate is set by
                // loadAudioFileInMPlayer, which must run before this length is computed.
                _noiseCleanerActivityContext.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadAudioFileInMPlayer(inputFilePath);
                        // Calculate wave length in seconds
                        _inputFileLengthSeconds = ((float)_tempFile.length() / 4f) / (float)_sampleRate;

                        _noiseCleanerActivityContext.setVisualizerValues(resultMinified);
                        _noiseCleanerActivityContext.updateVisualizerNoiseInterval();
                    }
                });

                hideProcessingDialog();
            }
        });
    }



    /**
     * Seconds to sample indices. This needs _sampleRate, _wl and floatFFT_1D, which are set only
     * once a readFile has loaded a file into the player.
     */
    public void startDenoising(float noiseBeginSeconds, float noiseEndSeconds) {
        final int noiseBegin = (int) (noiseBeginSeconds * _sampleRate);
        final int noiseEnd = (int) (noiseEndSeconds * _sampleRate);

        showProcessingDialog();

        Runnable r = new Runnable() {
            public void run() {
                float[] noiseProfile = noiseStatistics(_tempFile, _wl, noiseBegin, noiseEnd);
                // If no noise profile was achieved
                if(isOnlyZerosOrHasNaNs(noiseProfile)) {
                    hideProcessingDialog();
                    Log.d("debug", "Error cant get noise profile");
                    showAlert("Error", "Can't get noise profile. Choose a larger noise part");
                    return;
                }

				Log.d("debug", "performing tsnr");
				tsnr(_tempFile, _wl, noiseProfile);
				Log.d("debug", "Done tsnr");

                // After finish process
                hideProcessingDialog();

                Log.d("debug", "readFile after finish process. _resFilename=" + _tempResultFile.getPath());
                _noiseCleanerActivityContext.setWaveResultFileName(_tempResultFile.getPath());
                // The result replaces _tempFile, so running denoising again works on the already
                // denoised audio.
                readFile(_tempResultFile.getPath(), _fileDurationMillisFromCleanerActivity);
                Log.d("debug", "done denoising process");
            }
        };

        (new Thread(r)).start();
    }

    /**
     * Check if the given float array consists only of zeros or has a NaN before any non-zero value
     */
    private boolean isOnlyZerosOrHasNaNs(float[] noiseProfile) {
        // An empty array counts as no profile.
        for (int i = 0; i < noiseProfile.length; i++) {
            if(Float.isNaN(noiseProfile[i]))
                return true;

            else if (noiseProfile[i] != 0)
                return false;
        }

        return true;
    }

    private void showProcessingDialog() {
        _noiseCleanerActivityContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _noiseCleanerActivityContext.showProgressBar();
            }
        });
    }

    private void hideProcessingDialog() {
        _noiseCleanerActivityContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _noiseCleanerActivityContext.hideProgressBar();
            }
        });
    }

    private void updateProcessingDialogMessage(final boolean isProcessingAudio, final double percent) {
        _noiseCleanerActivityContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String prefixMessage;
                if(isProcessingAudio) {
                    prefixMessage = "Denoising process...";
                }
                else {
                    prefixMessage = "Analyzing...";
                }

                String percentFormatted = String.format("%.02f", percent * 100.0);
                // Progress above 1 is clamped in the text to 100.0.
                if (percent > 1)
                    percentFormatted = "100.0";
                _noiseCleanerActivityContext.updateProgressBarMessage(prefixMessage + percentFormatted + "%");
            }
        });
    }

    private void loadAudioFileInMPlayer(String filePath) {
        try {
			// Stop the current playback before preparing the new source.
			_mp.stop();
			DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
			DataSource.Factory videoDataSourceFactory = new DefaultDataSourceFactory(_noiseCleanerActivityContext,
					Util.getUserAgent(_noiseCleanerActivityContext, "Video Noise Cleaner"), bandwidthMeter);
			_videoSource = new ExtractorMediaSource.Factory(videoDataSourceFactory).
					createMediaSource(Uri.parse(filePath));

			_mp.prepare(_videoSource);

            readSampleRateAndInitParameters();

            if(_playTimer == null)
                initPlayTimer();
        }
        catch (Exception e) {
            Log.e("Error", e.getMessage());
            showAlert("Errpr playing file, please try loading it again.", e.getMessage());
        }
    }

    private void initPlayTimer() {
        if(_playTimer != null)
            return;

        _playTimer = new Timer();
        // A single timer, created once and reused for later files, pushes player progress to the
        // UI every 100 ms.
        _playTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                _noiseCleanerActivityContext.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        float progressRatio = (float) _mp.getCurrentPosition() / (float) _mp.getDuration();
                        _noiseCleanerActivityContext.setVisualizerProgress(progressRatio);

                        _noiseCleanerActivityContext.setPlayerProgress((int)_mp.getCurrentPosition());
                    }
                });
            }
        }, 0, 100);
    }

    /**
     * Performs the denoising business logic and writes the result wave file.
     */
    private void tsnr(final File soundFile, final int wl, final float[] dnsd) {

        FileChannel inChannel;
        File dir = _noiseCleanerActivityContext.getCacheDir();
        try {
            _tempResultFile = File.createTempFile("tempResult"+ System.currentTimeMillis(),".wav", dir);
        } catch (Exception e) {
            Log.d("debug", "error in tsnr - create tempResult file");
            throw new RuntimeException("Error creating result file", e);
        }

        float windowOverlap = 0.75f;  // The overlap amount used
        int overlap = (int)(windowOverlap*_wl);
        // With _wl = 1024: overlap = 768 and step = 256 samples. calcNews depends on step ==
        // _nfftSize/4.
        int step = _wl - overlap;

        // The temp file holds 4-byte floats, so length/4 is the sample count. The loop below runs
        // chunksCount + 1 frames.
        int chunksCount = (int)((_tempFile.length()/4)/step);
        float alpha = 0.995f;

        // Zero noise magnitude for the first frame
        float[] nmag = new float[_nfftSize];

        float[] newStart = new float[step];
        float[] newFrame1 = new float[step];
        float[] newFrame2 = new float[step];
        float[] newFrame3 = new float[step];

        DataOutputStream output = null;
        try {
            output = new DataOutputStream(new FileOutputStream(_tempResultFile));

            // Data size is given as half the float file size: each 4-byte float sample becomes one
            // 2-byte PCM sample.
            writeResultHeader(output, (int)(_tempFile.length()/2));
        } catch (Exception e) {
            Log.d("debug", "Error in tsnr - error writing result header");
            throw new RuntimeException(
                    "Error in tsnr - error writing result header", e
            );
        }

        try {
            inChannel = new FileInputStream(soundFile).getChannel();
        } catch (FileNotFoundException e) {
            Log.d("debug", "Error in tsnr - error creating inChannel");

            throw new RuntimeException("Error in tsnr - error creating inChannel", e);
        }

        ByteBuffer buf_in = ByteBuffer.allocate(_wl*4); // Make space for 32bit float
        buf_in.clear();

        for (int currentChunk = 0; currentChunk <=chunksCount; currentChunk++) {
            // Denoising reports progress in the 0.5..1.0 range; noise analysis uses 0..0.5.
            updateProcessingDialogMessage(true, 0.5+((double)currentChunk/(double)chunksCount/2.0));

            int chunkOffset = currentChunk * step;

            int inChunkSize = _wl;
            try {
                inChannel.read(buf_in);
                // Read a full window, then move back by the overlap. Example: read 4096 bytes,
                // step back 3072, so the net advance is 1024 bytes, which is 256 float samples or
                // one step.
                inChannel.position(inChannel.position() - (4*overlap));
            } catch (IOException e) {
                Log.d("debug", "Error in tsnr - read from buf_in");
                throw new RuntimeException("Error in tsnr - read from buf_in", e);
            }

            buf_in.rewind();
            float[] inChunkFloat = new float[_wl];
            buf_in.asFloatBuffer().get(inChunkFloat);

            hann.apply(inChunkFloat); // Windowing

            // Zero padded to twice the nfft size for the full complex result
            float[] resChunk = Arrays.copyOf(inChunkFloat, _nfftSize * 2);
            floatFFT_1D.realForwardFull(resChunk);

            float[] phase = anglesComplex(resChunk);
            float[] chunkMag = absComplex(resChunk);

            float[] postSnr = calcPostSnr(chunkMag, dnsd);
            // nmag starts at zero, so on the first frame the prior SNR is only (1 - alpha) *
            // postSnr = 0.005 * postSnr. Later frames weight the previous frame's output magnitude
            // by alpha.
            float[] newMag = calcNewMag(nmag, dnsd, alpha, postSnr, chunkMag);

            float[] gtsnr = calcGtsnr(newMag, dnsd);

	        // Multiply spectrum complex with Gain
	        float[] chunkGtsnr = gaincontrol(gtsnr, _nfftSize / 2);

            multiplyWithArray(chunkGtsnr, chunkMag);
            // Gain-applied magnitude of this frame, fed back as nmag for the next frame's prior
            // SNR.
            nmag = absReal(chunkGtsnr);

            float[] gainMulResComplex = getComplexRepresentation(chunkGtsnr, phase);

            newStart = calcNews(chunkOffset, gainMulResComplex, 4, newStart, newFrame1, newFrame2, newFrame3);

            ByteBuffer chunkBytesResultFile = ByteBuffer.allocate(newStart.length*2);

            float scaler = 128f;
            for (float aNewStart : newStart) {
                // Only the low 16 bits of each scaled sample are written, in little-endian order
                // to match the WAV header.
                int sample = (int) (aNewStart * scaler);
                chunkBytesResultFile.put((byte) (sample >> 0));
                chunkBytesResultFile.put((byte) (sample >> 8));
            }
            try {
                output.write(chunkBytesResultFile.array());
            } catch (IOException e) {
                Log.d("debug", "Error in tsnr - writing to result file");
                throw new RuntimeException(
                        "Error in tsnr - writing to result file", e
                );
            }

            // Rotate the overlap-add buffers. newStart has now received all four of its
            // contributions and has been written out. The remaining buffers move up one slot and a
            // fresh zeroed buffer takes the last slot.
            newStart = newFrame1;
            newFrame1 = newFrame2;
            newFrame2 = newFrame3;
            newFrame3 = new float[step];
        }

        // Finished writing result file. close it and the input.
        try {
            output.close();
            inChannel.close();
        } catch (IOException e) {
            e.printStackTrace();
            Log.d("debug", "Cant close output file. " + e.getMessage());
        }
    }

    private void writeResultHeader(DataOutputStream dos, int pcmAudioByteCount) throws IOException {
        // WAVE header
        writeString(dos, "RIFF"); // chunk id
        // RIFF size counts everything after this field: the 44-byte header minus 8, plus the data.
        writeInt(dos, 36 + pcmAudioByteCount); // chunk size
        writeString(dos, "WAVE"); // format
        writeString(dos, "fmt "); // subchunk 1 id
        writeInt(dos, 16); // subchunk 1 size
        writeShort(dos, (short) 1); // audio format (1 = PCM)
        writeShort(dos, (short) 1); // number of channels
        writeInt(dos, 44100); // sample rate
        writeInt(dos, 44100 * 2); // byte rate
        writeShort(dos, (short) 2); // block align
        writeShort(dos, (short) 16); // bits per sample
        writeString(dos, "data"); // subchunk 2 id
        writeInt(dos, pcmAudioByteCount); // subchunk 2 size
    }

    private void writeInt(DataOutputStream output, int value) throws IOException {
        // Manual little-endian output, as RIFF requires; DataOutputStream.writeInt is big-endian.
        // write(int) keeps only the low 8 bits.
        output.write(value >> 0);
        output.write(value >> 8);
        output.write(value >> 16);
        output.write(value >> 24);
    }

    private void writeShort(DataOutputStream output, short value) throws IOException {
        output.write(value >> 0);
        output.write(value >> 8);
    }

    private void writeString(DataOutputStream output, String value) throws IOException {
        for (int i = 0; i < value.length(); i++) {
            // Writes the low byte of each char, so only ASCII tags are valid.
            output.write(value.charAt(i));
        }
    }

    /**
     * Unscaled inverse FFT of the interleaved complex spectrum, keeping the real parts, so each
     * value comes out _nfftSize times larger before dividing by fs.
     * The first _nfftSize values are split into four quarter-frames of _nfftSize/4 samples and
     * added into the overlap-add buffers. This only lines up because _nfftSize/4 equals step: with
     * _wl = 1024 and 75% overlap, step = 256 = 1024/4. Each output sample gets contributions from
     * four consecutive frames.
     */
    private float[] calcNews(int chunkOffset, float[] chunkRes, float fs, float[] newStart, float[] newFrame1, float[] newFrame2, float[] newFrame3) {
        floatFFT_1D.complexInverse(chunkRes, false);
        chunkRes = getRealFromComplex(chunkRes);

        for (int k = 0; k < _nfftSize; k++) {
            if (k < _nfftSize/4*1) {
                newStart[k] += chunkRes[k]/fs;
            } else if(k < _nfftSize/4*2) {
                newFrame1[k - (_nfftSize/4*1)] += chunkRes[k]/fs;
            } else if(k < _nfftSize/4*3) {
                newFrame2[k - (_nfftSize/4*2)] += chunkRes[k]/fs;
            } else if(k < _nfftSize/4*4) {
                newFrame3[k - (_nfftSize/4*3)] += chunkRes[k]/fs;
            }
        }

        return newStart;
    }

    private float[] createHammingWindow(int size) {
        float[] hamming = new float[size];
        for (int k = 0; k < size; k++) {
            hamming[k] = (float) (0.54 - 0.46 * Math.cos(2.0 * Math.PI * k / (size - 1)));
        }

        return hamming;
    }

    /**
     * GainControl by calculating with impulse response and crop corners of tops/bottoms for
     * filter perfection.
     */
    private float[] gaincontrol(float[] maskedSpec, int nfftByTwo) {
        // Target energy for the smoothed mask. The mask is turned into an impulse response,
        // truncated and transformed back, then rescaled so its mean square matches the mask it
        // came from.
        float specMeanSquare = meanOfArraySquare(maskedSpec);
        float[] fdim = calcImpulseR(maskedSpec);

        // "cut off the corners of fdim to move it in loudspeaker
        // range. Convolution in time domain = multiplication in
        // frequency domain"
        fdim = calcImpulseR2(fdim, nfftByTwo);

        float[] realFft3 = Arrays.copyOf(fdim, fdim.length*2);
        floatFFT_1D.realForwardFull(realFft3);

        float[] mask2 = absComplex(realFft3);
        // Get the mean square of the mask
        float mask2MeanSquare = meanOfArraySquare(mask2);

        float gain = 1; // If the mask mean square is 0, gain should be 1, so we don't change equation result.
        if(mask2MeanSquare != 0) {
            gain = (float) Math.sqrt(specMeanSquare / mask2MeanSquare);
        }
        multiplyArrayWithScalar(mask2, gain);

        return mask2;
    }

    private void multiplyArrayWithScalar(float[] realFft3, float gain3) {
        for (int i = 0; i < realFft3.length; i++) {
            realFft3[i] *= gain3;
        }
    }

    /**
     * Keeps the first and last nfftByTwo/2 taps of the circular impulse response and zeroes the
     * middle. Example: nfftByTwo = 512 keeps taps 0..255 and 768..1023. Head taps are tapered with
     * the falling half of the half-size Hamming window (indices 256..511), tail taps with the
     * rising half (0..255). Assumes fdim.length == _nfftSize and _hammWindowHalfSize.length ==
     * _nfftSize/2.
     */
    private float[] calcImpulseR2(float[] fdim, int nfftByTwo) {
        float[] fdim31 = new float[fdim.length]; // Only need the nfft values.
        for (int i31 = 0; i31 < nfftByTwo/2; i31 ++) {
            fdim31[i31] = fdim[i31] * _hammWindowHalfSize[nfftByTwo/2 + i31];
        }
        int k31 = 0;
        for (int i31 = _nfftSize-nfftByTwo/2; i31 < _nfftSize; i31 ++) {
            fdim31[i31] = fdim[i31] * _hammWindowHalfSize[k31];
            k31 ++;
        }
        return fdim31;
    }

    private float[] calcImpulseR(float[] maskedSpec) {
        float[] specFullComplex = new float[maskedSpec.length*2];
        for (int i = 0; i < maskedSpec.length; i++) {
            specFullComplex[2*i] = maskedSpec[i];
        }

        // Scaled inverse of a purely real spectrum. Only the real part is kept as the impulse
        // response.
        floatFFT_1D.complexInverse(specFullComplex, true);
        return getRealFromComplex(specFullComplex);
    }

    float[] getRealFromComplex(float[] full) {
        float[] real = new float[full.length/2];

        for (int i = 0; i < full.length/2; i++) {
            real[i] = full[i*2];
        }

        return real;
    }

    private float meanOfArraySquare(float[] results) {
        float toSum = 0;
        for (int i = 0; i < results.length; i++) {
            toSum += (results[i]*results[i]);
        }
        float mean = toSum/results.length;

        return mean;
    }

    private float[] calcGtsnr(float[] newMag, float[] dnsd) {
        float[] gtsnr = new float[newMag.length];
        for (int i = 0; i < newMag.length; i++) {
            // Wiener-style gain mxn/(1+mxn) from the smoothed magnitude, in the range 0..1 for
            // positive dnsd.
            float mxn = (newMag[i] * newMag[i]) / dnsd[i];
            gtsnr[i] = mxn/(1+mxn);
        }

        return gtsnr;
    }

    private float[] calcNewMag(float[] nmag, float[] dnsd, float alpha, float[] postSnr, float[] chunkMag) {
        float[] newMag = new float[nmag.length];
        for (int i = 0; i < nmag.length; i++) {
            // Calculate priorSnr value: previous magnitude * constant + new post SNR * (1 - constant)
            float priorSnr = (alpha*((nmag[i]*nmag[i])/dnsd[i]) + (1-alpha)*postSnr[i]);

            // With the above value we calculate absMagnitude filter * multiplied by the original.
            newMag[i] = (priorSnr/(1+priorSnr))*chunkMag[i];
        }

        return newMag;
    }


    private float[] anglesComplex(float[] toPhase) {
        float[] resPhase = new float[toPhase.length/2];
        for(int i = 0; i < toPhase.length/2; i++) {
            resPhase[i] = angle(toPhase[i*2], toPhase[i*2+1]);
        }

        return resPhase;
    }

    private float[] absComplex(float[] resChunk) {
        float[] absRes = new float[resChunk.length/2];

        for (int i = 0; i < resChunk.length/2; i ++) {
            absRes[i] = (float)Math.sqrt((resChunk[i*2]*resChunk[i*2]) + (resChunk[(i*2)+1]*resChunk[(i*2)+1]));
        }
        return absRes;
    }

    private float[] absReal(float[] toSqrt) {
        float[] sqrtRes = new float[toSqrt.length];

        for (int i = 0; i < toSqrt.length; i ++) {
            sqrtRes[i] = (float)Math.sqrt(toSqrt[i]*toSqrt[i]);
        }

        return sqrtRes;
    }

    public static float arrayAverage(float arr[]){
        double sum=0.0;
        for (int i=0; i<arr.length; i++) sum+= arr[i];
        return (float)(sum/arr.length);
    }

    /**
     * Posterior SNR of each magnitude against the noise profile, floored at 0.1.
     */
    private float[] calcPostSnr(float[] absMagnitudes, float[] dnsd) {
        // Power over noise power minus one, floored at 0.1. A zero bin in dnsd gives Infinity or
        // NaN here.
        float[] sub = new float[absMagnitudes.length];
        for (int i = 0; i < absMagnitudes.length; i++)
            sub[i] = (float)Math.max(((absMagnitudes[i] * absMagnitudes[i]) / dnsd[i]) - 1, 0.1);

        return sub;
    }


    /**
     * Build the interleaved complex representation of the given magnitudes and phases.
     */
    public float[] getComplexRepresentation(float[] resultBuf, float[] phase_data) {
        float[] compRep = new float[resultBuf.length*2]; // Real and imaginary parts interleaved
        for (int i = 0; i < resultBuf.length; i++) {
            compRep[2 * i] = resultBuf[i]*(float)Math.cos(phase_data[i]);
            compRep[2 * i + 1] = resultBuf[i]*(float)Math.sin(phase_data[i]);
        }

        return compRep;
    }


    public float angle(float real, float imaginary) {
        return (float)Math.atan2(imaginary, real);
    }


    /**
     * Get noise statistics for selected range of sound
     */
    private float[] noiseStatistics(File soundFile, int wl, int noiseBegin, int noiseEnd) {
        int countOfAverages = 0;

        // Accumulates power spectra (squared magnitudes) of _wl bins, matching the |X|^2/dnsd use
        // in the SNR calculations.
        float[] dnsd = new float[wl];

        int chunkOffset = noiseBegin;

        int noiseRangeSize = noiseEnd - noiseBegin;

        // noiseEnd before noiseBegin gives a negative size; allocate then throws, and the
        // exception is rethrown as a RuntimeException.
        ByteBuffer buf = ByteBuffer.allocate(noiseRangeSize*4); // Make space for 32bit float
        buf.clear();

        float[] noiseInFloatMono;
        FileChannel inChannel;
        try {
            // Move to the noise area and read it
            inChannel = new FileInputStream(soundFile).getChannel();
            // Sample index to byte offset: 4 bytes per float.
            inChannel.position(chunkOffset*4);
            inChannel.read(buf);
            buf.rewind();

            noiseInFloatMono = new float[noiseRangeSize];

            buf.asFloatBuffer().get(noiseInFloatMono);
        } catch (Exception e) {
            Log.d("debug", "error in noiseStatistics");
            throw new RuntimeException(e);
        }

        // The window slides by one sample, so one second of noise at 44100 Hz costs 43076 FFTs. If
        // the range is not longer than wl, nothing is averaged and 0/0 yields a NaN profile.
        // isOnlyZerosOrHasNaNs catches that case.
        int numOfIterations = noiseRangeSize - wl;

        // Continuously calculate the noise and average the noise result together to get the final too
        for (int currentIteration = 0; currentIteration < numOfIterations; currentIteration++) {
            updateProcessingDialogMessage(true, (double)currentIteration/(double)numOfIterations/2.0);
            long start = System.currentTimeMillis();

            float[] noiseWindow = Arrays.copyOfRange(noiseInFloatMono, currentIteration, currentIteration+wl);
            hann.apply(noiseWindow);

            long specificStart = System.currentTimeMillis();
            // Optimization through sending arrays and modifying them:
            float[] noisePowerSpectrum = Arrays.copyOf(noiseWindow, wl*2);
            complexNFFTAbsoluteSquare(floatFFT_1D, noisePowerSpectrum, wl);
            long specificEnd = System.currentTimeMillis();
            _specificElapsedTime += (specificEnd-specificStart);

            // sum up all noises that we will average later (We don't need the phase so we don't complete the other part)
            addToArray(dnsd, noisePowerSpectrum);

            countOfAverages ++;

            long end = System.currentTimeMillis();
            long elapsedTime = (end - start);
            _totalWorkElapsedTime += elapsedTime;
        }

        // Close the file
        try {
            inChannel.close();
        } catch (IOException e) {
            e.printStackTrace();
            Log.d("debug", "cant close file");
        }

        // Get average of all noises together
        float[] dnsdAvg = divideArrayInScalar(dnsd, countOfAverages);

        return dnsdAvg;
    }

    /**
     * Read sound vector from file
     */
    public void readSoundVector(final String inputFilePath, final long fileDurationMillis, final OnProcessFinishedHandler resultHandler) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                File dir = _noiseCleanerActivityContext.getCacheDir();
                try {
                    _tempFile = File.createTempFile("tempAudio"+System.currentTimeMillis(),".wav", dir);
                    AudioDispatcher dispatcher = AudioDispatcherFactory.fromPipe(inputFilePath, _pipeSampleRate, _bufferSize, 0);
                    dispatcher.addAudioProcessor(new FloatArrayExtractor(_tempFile, fileDurationMillis, resultHandler, new OnProcessUpdateHandler() {
                        @Override
                        public void updateProcess(double percent) {
                            updateProcessingDialogMessage(false, percent);
                        }
                    }));
                    dispatcher.run();
                } catch (IOException e) {
                    Log.d("debug", "cant create tempAudio file");
                    throw new RuntimeException("cant create tempAudio file", e);
                }
            }
        }).start();
    }

    /**
     * Set the sample rate to the pipe sample rate and initialize window length, hamming window and FFT
     */
    private void readSampleRateAndInitParameters() {
        try
        {
            _sampleRate = _pipeSampleRate;
            // Means could not read from file
            if (this._sampleRate == 0)
                throw new RuntimeException("Cannot not find a track with audio in given file");

            // 44100 * 0.02 = 882 samples, rounded up to 1024.
            int singleWindowSize = (int) (this._sampleRate * 0.02);

            // nfftSize and wl should be the same, otherwise little windows gets smeared between
            // noise parts in the signal.
            this._wl = upperPowerOfTwo(singleWindowSize);
            this._nfftSize = this._wl;
            // Half-size Hamming window used only to taper impulse-response tails in calcImpulseR2.
            _hammWindowHalfSize = createHammingWindow(_wl/2);

            floatFFT_1D = new FloatFFT_1D(_wl);
        } catch (Exception e)
        {
            e.printStackTrace();
            throw new RuntimeException("Cannot not find a track with audio in given file", e);
        }
    }



    /**
     * Multyply array elements by other array
     */
    public void multiplyWithArray(float[] toMultiply, float[] postSnr2) {
        for (int i = 0; i < toMultiply.length; i ++) {
            toMultiply[i] = toMultiply[i]*postSnr2[i];
        }
    }

    /**
     * Add elements to Array
     */
    public void addToArray(float[] toAdd, float[] nfftCorrelationMag) {
        for (int i = 0; i < toAdd.length; i ++) {
            toAdd[i] = toAdd[i] + nfftCorrelationMag[i];
        }
    }


    /**
     * Divide all array values by countOfAverages
     */
    public float[] divideArrayInScalar(float array1[], float countOfAverages) {
        float divided[] = new float[array1.length];
        for (int i = 0; i < array1.length; i ++) {
            divided[i] = array1[i]/countOfAverages;
        }

        return divided;
    }

    /**
     * Forward FFT in place, then store the squared magnitudes of the first size2 bins at the start of the array
     */
    public void complexNFFTAbsoluteSquare(FloatFFT_1D floatFFT_1D, float[] nfftCorrelation, int size2) {
        // Overwriting index i in place is harmless: it is read only as 2i or 2i+1, never after bin
        // i is written.
        floatFFT_1D.realForwardFull(nfftCorrelation);
        for (int i = 0; i < size2; i ++) {
            nfftCorrelation[i] = (nfftCorrelation[i*2]*nfftCorrelation[i*2]) + (nfftCorrelation[(i*2)+1]*nfftCorrelation[(i*2)+1]); // Just squaring (since complex^2 means i^2+ and not i^2-)
        }
    }

    int upperPowerOfTwo(int v) {
        return (int)Math.pow(2, Math.ceil(Math.log(v)/Math.log(2)));
    }

    private void showAlert(final String title, final String message) {
        _noiseCleanerActivityContext.runOnUiThread(new Runnable() {
            public void run() {
                _noiseCleanerActivityContext.showAlert(title, message);
            }
        });
    }

    public void togglePlayPauseAudio() {

        if (this._mp != null) {
            if (_mp.getPlayWhenReady()) {
                _mp.setPlayWhenReady(false);
            } else {
                this._mp.setPlayWhenReady(true);
            }
        }
    }

    /**
     * Plays a preview of the marked noise part
     */
    public void previewNoisePart(float noiseBeginCoord, float noiseEndCoord) {
        if (this._mp != null) {
            this._mp.seekTo((int)(noiseBeginCoord * 1000));

            this._mp.setPlayWhenReady(true);

            final int mSToStopAt = (int)(noiseEndCoord * 1000);

            // Runs for the preview length plus 5 s of slack and pauses once playback passes the
            // end. Example: 2.0 to 3.5 s stops at 3500 ms with a 6500 ms timer. CountDownTimer
            // needs a thread with a Looper.
            new CountDownTimer((int)((noiseEndCoord - noiseBeginCoord)*1000)+5000, 1) {

                public void onTick(long millisUntilFinished) {
                    if (_mp.getCurrentPosition() >= mSToStopAt) {
                        if(_mp.getPlayWhenReady()) {
							_mp.setPlayWhenReady(false);
                        }
                    }
                }

                public void onFinish() {
                    if (_mp.getCurrentPosition() >= mSToStopAt) {
                        if(_mp.getPlayWhenReady()) {
							_mp.setPlayWhenReady(false);
                        }
                    }
                }
            }.start();
        }
    }

    public float getWaveLengthSeconds() {
        return this._inputFileLengthSeconds;
    }


	public void mpPlay() {
		if(_mp != null) {
			_mp.setPlayWhenReady(true);
		}
	}

	public void mpPause() {
		if (_mp.getPlayWhenReady() == true) {
			_mp.setPlayWhenReady(false);
		}
	}

	public void mpStop() {
		if (_mp != null) {
			if (_mp.getPlayWhenReady() == true) {
				_mp.setPlayWhenReady(false);
			}
			_mp.seekTo(0);
		}
	}

    private void killPlayTimer() {
        if(_playTimer != null) {
            _playTimer.cancel();
            _playTimer = null;
        }
    }

	public void onDestroy() {
        killPlayTimer(); // Kill play progress bar updater timer
        _mp.release(); // Free the player's codecs and threads
	}
}
