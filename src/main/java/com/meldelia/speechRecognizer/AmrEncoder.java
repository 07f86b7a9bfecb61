/*
 * Encodes a raw PCM file into an AMR-NB file through MediaCodec: pcm2Amr sets up an encoder for 8
 * kHz mono at 12.2 kbit/s, encode feeds it 320-byte frames filled by readFrame and writes each
 * encoded buffer after the file header, and the codec is released in every case once created. When
 * encoding throws, the output file is deleted, so a missing file is how a caller sees failure.
 */
package com.meldelia.speechRecognizer;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Turns an 8 kHz 16-bit mono PCM recording into an AMR-NB file ("#!AMR\n" and the frames) with
 * the platform's AMR-NB encoder, whose frames carry their own header byte.
 */
public class AmrEncoder
{
    private static final int SAMPLE_RATE = 8000;
    // one 20 ms frame of 160 samples
    private static final int FRAME_BYTES = 320;
    /**
     * Each dequeue waits 10 ms (the value is in microseconds), so the loop keeps polling instead
     * of blocking.
     */
    private static final long TIMEOUT_US = 10000;

    public static void pcm2Amr(String pcmPath, String amrPath)
    {
        MediaCodec codec = null;
        try
        {
            MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AMR_NB, SAMPLE_RATE, 1);
            format.setInteger(MediaFormat.KEY_BIT_RATE, 12200);
            codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AMR_NB);
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
            // configure and start must come before this, or MediaCodec throws an
            // IllegalStateException.
            encode(codec, pcmPath, amrPath);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            // no AMR file stands for a failed encoding
            new File(amrPath).delete();
        }
        catch (RuntimeException e)
        {
            // MediaCodec reports codec failures as runtime exceptions such as
            // IllegalStateException or MediaCodec.CodecException, and these get the same cleanup
            // as I/O errors.
            e.printStackTrace();
            new File(amrPath).delete();
        }
        finally
        {
            if (codec != null)
            {
                codec.release();
            }
        }
    }

    private static void encode(MediaCodec codec, String pcmPath, String amrPath) throws IOException
    {
        InputStream in = new FileInputStream(pcmPath);
        OutputStream out = null;
        try
        {
            out = new FileOutputStream(amrPath);
            // The single-channel AMR magic header; each encoder output frame already starts with
            // its own header byte, so frames are written as they come after it.
            out.write("#!AMR\n".getBytes("US-ASCII"));

            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            byte[] frame = new byte[FRAME_BYTES];
            long samples = 0;
            boolean inputDone = false;
            boolean outputDone = false;
            // Input and output share one loop: each pass queues at most one input frame and drains
            // at most one output buffer, and the loop ends only when the encoder returns the
            // end-of-stream flag.
            while (!outputDone)
            {
                if (!inputDone)
                {
                    int index = codec.dequeueInputBuffer(TIMEOUT_US);
                    if (index >= 0)
                    {
                        int read = readFrame(in, frame);
                        // The timestamp comes from the samples queued so far: after three frames
                        // samples is 480, giving 480 * 1000000 / 8000 = 60000 us.
                        long timeUs = samples * 1000000L / SAMPLE_RATE;
                        // At end of file, or on a read of nothing, an empty buffer flagged
                        // end-of-stream is queued, and the encoder later echoes that flag on its
                        // output.
                        if (read <= 0)
                        {
                            codec.queueInputBuffer(index, 0, 0, timeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        }
                        else
                        {
                            // a last short frame is padded with silence
                            Arrays.fill(frame, read, FRAME_BYTES, (byte) 0);
                            ByteBuffer input = codec.getInputBuffer(index);
                            input.clear();
                            input.put(frame);
                            codec.queueInputBuffer(index, 0, FRAME_BYTES, timeUs, 0);
                            // The padded frame counts in full: 320 bytes of 16-bit audio are 160
                            // samples.
                            samples += FRAME_BYTES / 2;
                        }
                    }
                }
                // A negative index (a timeout or a format or buffer change notice) is ignored, and
                // the loop polls again.
                int index = codec.dequeueOutputBuffer(info, TIMEOUT_US);
                if (index >= 0)
                {
                    // Codec-config buffers are skipped, and empty buffers, such as one carrying
                    // only the end-of-stream flag, write nothing.
                    if (info.size > 0 && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0)
                    {
                        ByteBuffer output = codec.getOutputBuffer(index);
                        byte[] bytes = new byte[info.size];
                        output.position(info.offset);
                        output.get(bytes);
                        out.write(bytes);
                    }
                    // Each dequeued buffer is released whether or not it was written, so the
                    // encoder keeps output buffers to fill.
                    codec.releaseOutputBuffer(index, false);
                    outputDone = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                }
            }
        }
        finally
        {
            in.close();
            if (out != null)
            {
                out.close();
            }
        }
    }

    private static int readFrame(InputStream in, byte[] frame) throws IOException
    {
        int total = 0;
        int read;
        // Fills the frame from as many reads as needed and stops at end of stream (-1) or on a
        // zero-byte read, so the result is 0 to 320 and is below 320 only at the end of the file.
        while (total < frame.length && (read = in.read(frame, total, frame.length - total)) > 0)
        {
            total += read;
        }
        return total;
    }
}//end of class
