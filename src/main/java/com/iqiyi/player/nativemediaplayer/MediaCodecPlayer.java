/*
 * Drives one hardware MediaCodec video decoder for callers outside this class. The setup order is
 * createByCodecName, then ConfigureMediaCodec, then start. Samples are then fed either by
 * dequeueInputBuffer followed by dequeueOutputBuffer and releaseOutputBuffer, or by addSample,
 * which does one input step and one output step per call. The codec methods are synchronized on
 * the instance and report failure with false or a negative code instead of throwing. A caught
 * exception sets mExceptionCatched, which makes later calls fail in CheckIfWeCanContinue until
 * createByCodecName succeeds again. The static sSurfaceGone flag, shared by every instance, turns
 * rendering into dropping.
 */
package com.iqiyi.player.nativemediaplayer;

import android.annotation.SuppressLint;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.view.Surface;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;

@SuppressLint("NewApi")
public class MediaCodecPlayer {

    /**
     * Negative return codes. DEFAULT_VALUE means no frame time, no input slot or a refused sample.
     * ILLEGAL_STATE reports an IllegalStateException from the codec. ERROR_RETURN means addSample
     * was refused by CheckIfWeCanContinue.
     */
    private final int DEFAULT_VALUE = -1;
    private final int ILLEGAL_STATE = -2;
    private final int ERROR_RETURN = -3;

    private final String TAG = "MediaCodecPlayer";

    private MediaCodec mDecoder;
    /**
     * Number of header bytes skipped at the start of every sample: 4 when bit 1 of the configure
     * flag is set, otherwise 0.
     */
    int mSampleOff = 0;
    /**
     * Last frame time accepted by the correction logic. 0 means none yet, and ConfigureMediaCodec
     * and flush reset it to 0.
     */
    int mLastPtsMs = 0;
    /**
     * Result of the last dequeueOutputBuffer, which may be a negative status code.
     * releaseOutputBuffer acts on it only when it is 0 or more, and flush sets it to -1 so a
     * buffer the codec has taken back is not released.
     */
    int mDequeueOutputBufferIndex = -1;
    String mMime = null;

    /**
     * Fetched by start. outputBuffers is refetched on INFO_OUTPUT_BUFFERS_CHANGED, and Close
     * clears both arrays and sets them to null.
     */
    ByteBuffer[] inputBuffers;
    ByteBuffer[] outputBuffers;

    /**
     * Set by ConfigureMediaCodec for one device model; it enables frame-time correction on the
     * output side.
     */
    boolean mNeedCorrectPts = false;

    /**
     * Once set, every guarded method fails fast. Only a successful createByCodecName or Close
     * clears it, because configure, start and flush check it first.
     */
    boolean mExceptionCatched = false;

    /**
     * Set when a debug marker file exists on external storage; it gates the verbose log helper.
     */
    boolean log_flag = false;

    /**
     * Close uses this to decide whether the codec must be stopped before it is released.
     */
    enum MediaCodecMainStates {
        Stoped,
        Executing,
        Released,
    };

    /**
     * Starts as Released. createByCodecName moves it to Stoped, start moves it to Executing, and
     * failures after creation move it back to Stoped.
     */
    MediaCodecMainStates mState = MediaCodecMainStates.Released;

    /**
     * Guard used by every codec-facing call except Close. It returns false after any caught
     * exception or when no decoder exists.
     */
    boolean CheckIfWeCanContinue() {
        boolean ret = !mExceptionCatched && mDecoder != null;

        if (!ret) {
            Log.e(TAG, "Can't continue, exp = " + mExceptionCatched + " , dec = " + mDecoder);
        }
        return ret;
    }

    /**
     * True while the window is gone: frames are then released without rendering, until a
     * decoder is configured with a surface again.
     */
    private static volatile boolean sSurfaceGone = false;

    /**
     * Passing null makes every instance drop frames instead of rendering them, and passing any
     * surface turns rendering back on. It locks the class, not an instance.
     */
    public static synchronized void setSurface(Surface surface) { sSurfaceGone = (surface == null); }

    /**
     * Performs no setup: it logs and reports success for any codec_id.
     */
    public synchronized boolean Jni_Open(int codec_id) {
        Log.d(TAG, "Jni_Open");
        return true;
    }

    @SuppressLint("DefaultLocale")
	public synchronized boolean createByCodecName(String mime) {
        boolean ret = true;
        try {
            // A failure while probing for the marker file is only printed, so decoder selection
            // still goes ahead.
            File pumadebug = new File(Environment.getExternalStorageDirectory() + "/puma/puma_debug");
            if (pumadebug.exists()) {
                Log.v("CLog", "puma_debug on sdcard detected");
                log_flag = true;
            }
        } catch(Exception e){
            e.printStackTrace();
        }

        Log.d(TAG, "mime=" + mime);
        mMime = mime;
        MediaCodecInfo bestInfo = null;

        try {
            int numCodecs = MediaCodecList.getCodecCount();
            for (int k = 0; k < numCodecs; ++k) {
                MediaCodecInfo info = MediaCodecList.getCodecInfoAt(k);

                if (info.isEncoder()) {
                    continue;
                }

                String[] types = info.getSupportedTypes();

                Log.d(TAG, "types.length=" + types.length);
                Log.d(TAG, "info.getName()=" + info.getName());
                // skip software decoders
                if (info.getName().contains("OMX.google") ||
                        (info.getName().contains("OMX.SEC") && (info.getName().toLowerCase().contains("sw")))) {
                    continue;
                }

                for (int j=0; j<types.length; ++j) {
                    Log.d(TAG, "types[j]=" + types[j]);
                    // The match is case-sensitive, and the outer loop stops at the first codec
                    // that matches.
                    if (types[j].equals(mime)) {

                        bestInfo = info;
                        break;
                    }
                }

                if (bestInfo != null) {
                    break;
                }
            }

            if (bestInfo == null) {
                return false;
            }
            Log.d(TAG, "info.getName()=" + bestInfo.getName());
            
        	mDecoder = MediaCodec.createByCodecName(bestInfo.getName());
            // The codec now exists but is neither configured nor started.
            mState = MediaCodecMainStates.Stoped;
        } catch (Exception e) {
            Log.e(TAG, "exception catched at createDecoderByType: " + e.getMessage());
            mExceptionCatched = true;
            ret = false;
        }
        // This is the only path that clears the exception flag while a decoder is being obtained.
        if (ret)
        {
            mExceptionCatched = false;
        }
        return ret;
    }

    /**
     * Bit 0 of flag marks raw video and raises the maximum input size; bit 1 means every sample
     * carries a 4-byte header to skip. For example, flag 3 sets both behaviours and flag 2 sets
     * only the header skip.
     */
    public synchronized boolean ConfigureMediaCodec(int width, int height, byte[] data, int length, int spslength, int flag, Surface surface)
    {
        boolean ret = true;
        
        int isRawVideo = flag & 0x01;
        int isAddHeader = (flag & 0x02) >> 1;
        Log.d(TAG, "ConfigureMediaCodec 2 " + "width=" + width + ",height=" +height + ",data=" + data +
            ",length=" + length +",spslength=" + spslength + ",flag=" + flag +",mime=" + mMime+"," +
            		"surface=" + surface);
        

        if (!CheckIfWeCanContinue()) {
            return false;
        }

        try {
            MediaFormat format = MediaFormat.createVideoFormat(mMime, width, height);

            if (isRawVideo == 1) {
                // The size is width times height, with a floor of 500000. For example, 1280x720
                // gives 921600, which is kept, while 640x360 gives 230400, which is raised to
                // 500000.
                int max_input_size = width*height;
                if (max_input_size < 500000) {
                    max_input_size = 500000;
                }

                format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, max_input_size);
            }

            // data holds the SPS (first spslength bytes) followed by the PPS
            if (spslength > 0 && length > 0)
            {
                // With length 40 and spslength 25, csd-0 covers bytes 0 to 24 and csd-1 covers the
                // 15 bytes from 25 to 39. When length is 0, no codec-specific data is set.
                ByteBuffer bb = ByteBuffer.wrap(data, 0, spslength);
                format.setByteBuffer("csd-0", bb);

                ByteBuffer pps = ByteBuffer.wrap(data, spslength, length-spslength);
                format.setByteBuffer("csd-1", pps);
            } else if (spslength == 0 && length > 0)
            {
                ByteBuffer bb = ByteBuffer.wrap(data, 0, length);
                format.setByteBuffer("csd-0", bb);
            }
            
            // The last argument, 0, configures a decoder; the crypto argument is null.
            mDecoder.configure(format, surface, null, 0);
            // Only a real surface clears the shared gone flag; configuring with null leaves it
            // unchanged.
            if (surface != null) sSurfaceGone = false;
        } catch (Exception e) {
            Log.e(TAG, "exception catched at configure: " + e.getMessage());
            mExceptionCatched = true;
            ret = false;
            mState = MediaCodecMainStates.Stoped;
        }

        if (ret)
        {
            if (isAddHeader == 1)
            {
                mSampleOff = 4;
            }
            else
            {
                mSampleOff = 0;
            }

            // Frame-time correction is enabled only when both the model string and the
            // manufacturer string match exactly.
            if (Build.MODEL.equals("HUAWEI P6-T00") && Build.MANUFACTURER.equals("HUAWEI"))
            {
                mNeedCorrectPts = true;
            }
            else
            {
                mNeedCorrectPts = false;
            }

            // Clears the previous stream's frame time so the first new frame is not compared
            // against it.
            mLastPtsMs = 0;

            mExceptionCatched = false;
        }

        return ret;
    }

    public synchronized boolean start()
    {
        Log.d(TAG, "Start");
        boolean ret = true;

        if (!CheckIfWeCanContinue()) {
            return false;
        }

        try {
            mDecoder.start();
            // The buffer arrays are fetched only after the codec has started.
            inputBuffers = mDecoder.getInputBuffers();
            outputBuffers = mDecoder.getOutputBuffers();
            mState = MediaCodecMainStates.Executing;
        } catch (Exception e) {
            Log.e(TAG, "exception catched at start: " + e.getMessage());
            mExceptionCatched = true;
            ret = false;
            mState = MediaCodecMainStates.Stoped;
        }

        if (ret)
        {
            mExceptionCatched = false;
        }

        return ret;
    }

    public synchronized boolean flush()
    {
        Log.d(TAG, "flush");
        boolean ret = true;

        if (!CheckIfWeCanContinue()) {
            return false;
        }

        try {
            // Cleared before the flush so a stale output index cannot be released afterwards.
            mDequeueOutputBufferIndex = -1;

            mDecoder.flush();

            // Resets the position and limit of every cached ByteBuffer, so the capacity checks in
            // the input paths start from position 0.
            for(int i = 0; i < inputBuffers.length; i ++) {
                if(inputBuffers[i] != null)
                    inputBuffers[i].clear();
            }
            
            for(int i = 0; i < outputBuffers.length; i ++) {
                if(outputBuffers[i] != null)
                outputBuffers[i].clear();
            }
        } catch (Exception e) {
            Log.e(TAG, "exception catched at flush: " + e.getMessage());
            mExceptionCatched = true;
            ret = false;
			mState = MediaCodecMainStates.Stoped;
        }
        if (ret)
        {
            mLastPtsMs = 0;

            mExceptionCatched = false;
        }
        return ret;
    }

    /**
     * Close skips the exception guard, so it can still release a codec after earlier failures.
     * stop is called only in the Executing state, and release is always called.
     */
    public synchronized boolean Close()
    {
        Log.d(TAG, "Close");
        boolean ret = true;

        if (mDecoder == null) {
            Log.e(TAG, "Close: decoder is null");
            return false;
        }

        try {
            for(int i = 0; i < inputBuffers.length; i ++) {
                if(inputBuffers[i] != null)
                    inputBuffers[i].clear();
            }

            for(int i = 0; i < outputBuffers.length; i ++) {
                if(outputBuffers[i] != null)
                outputBuffers[i].clear();
            }

            inputBuffers = null;
            outputBuffers = null;

            if (mState == MediaCodecMainStates.Executing)
            {
                mDecoder.stop();
            }

            mDecoder.release();
            mState = MediaCodecMainStates.Released;
        } catch (Exception e) {
            // Whichever step failed, the codec is released and the reference dropped, so the
            // instance needs createByCodecName again. mMime is kept on this path.
            mDecoder.release();
			mState = MediaCodecMainStates.Released;

            Log.e(TAG, "exception catched at close: " + e.getMessage());
            mDecoder = null;
            mExceptionCatched = true;
            ret = false;
        }
        
        if (ret)
        {
            mMime = null;
            mDecoder = null;
            mExceptionCatched = false;
        }
        
        return ret;
    }

    private void log(String str) {
        if (log_flag) {
            Log.d(TAG, str);
        }
    }
    
    /**
     * Writes buf to a fixed file on external storage. A FileOutputStream opened without append
     * replaces any earlier contents on each call.
     */
    private void writeFileToSD(byte[] buf) {  
        String sdStatus = Environment.getExternalStorageState();
        if(!sdStatus.equals(Environment.MEDIA_MOUNTED)) {  
            Log.d("TestFile", "SD card is not avaiable/writeable right now.");  
            return;  
        }  
        try {
            String pathName="/mnt/sdcard/updatestream/";
            String fileName="file.data";
            File path = new File(pathName);
            File file = new File(pathName + fileName);
            if( !path.exists()) {  
                Log.d("TestFile", "Create the path:" + pathName);  
                path.mkdir();  
            }  
            if( !file.exists()) {  
                Log.d("TestFile", "Create the file:" + fileName);  
                file.createNewFile();  
            }  
            FileOutputStream stream = new FileOutputStream(file);
            stream.write(buf);
            stream.close();
        }catch(Exception e) {  
            Log.e("TestFile", "Error on writeFilToSD.");  
            e.printStackTrace();  
        }  
    }

    public int getBufferTotal(ByteBuffer buffer)
    {
        if (buffer == null)
            return 0;

        // A null buffer counts as 0 bytes.
        return buffer.capacity();
    }

    public int getBufferRemain(ByteBuffer buffer)
    {
        if (buffer == null)
            return 0;

        // The remaining space is measured against capacity, not limit; after clear() the two are
        // the same.
        return buffer.capacity()-buffer.position();
    }

    public boolean bufferHold(ByteBuffer buffer, int size)
    {
        if (buffer == null)
            return false;

        // For example, with capacity 100 and position 4, a size of 96 fits and a size of 97 does
        // not.
        int remain = buffer.capacity()-buffer.position();

        if (remain >= size)
            return true;

        return false;
    }

    /**
     * The sample 00 00 00 01 18 02 marks the end of the stream.
     */
    private static boolean isEndOfStreamSample(byte[] data, int size) {
        // Checks data from index 0 whatever mSampleOff is, against the size that is about to be
        // queued.
        return size == 6 && data[0] ==0 && data[1] ==0 && data[2] ==0 && data[3] ==0x01
                && data[4] == 0x18 && data[5] == 0x02;
    }

    /**
     * Does not block, because the dequeue timeout is 0. It returns true only when a slot was
     * filled and queued, and false when no slot is free, length is not positive, the sample does
     * not fit, or an exception is caught.
     */
    public synchronized boolean dequeueInputBuffer(byte[] data, int length, int pts) {

        if (!CheckIfWeCanContinue()) {
            return false;
        }

        if (length <= 0) {
            Log.d(TAG, "dequeueInputBuffer length=" + length);
            return false;
        }

        try {
            int inputBufferIndex = mDecoder.dequeueInputBuffer(0);

            if (inputBufferIndex >= 0) {
                ByteBuffer buffer = inputBuffers[inputBufferIndex];
                buffer.clear();

                // The queued size is length minus the header offset, or what was written when the
                // start code is rewritten below.
                int real_sample_size = length-mSampleOff;

                // 3-byte start code: replace it with a 4-byte one
                if (
                        mMime.equals(MediaFormat.MIMETYPE_VIDEO_AVC) &&
                        data[0] ==0 && data[1] ==0 && data[2] ==1
                        )
                {
                    // For example, with mSampleOff 0 and length 10 (00 00 01 followed by 7 bytes),
                    // need_length is 4 + 7 = 11, and the buffer receives 00 00 00 01 and then
                    // bytes 3 to 9. With mSampleOff 4 no header is written and need_length is 7.
                    int need_length = 0;

                    if (mSampleOff <= 0) {
                        need_length += 4;
                        }
                    need_length += length-3;

                    if (!bufferHold(buffer, need_length))
                    {
                        Log.d(TAG, "InputBuffer(total=" + getBufferTotal(buffer) + ",remain=" + getBufferRemain(buffer) + ") cannot hold " + need_length + " bytes");
                        // The slot goes back to the codec empty so it is not held, and the sample
                        // is dropped.
                        mDecoder.queueInputBuffer(inputBufferIndex, 0, 0, pts, 0);
                        return false;
                    }

                    if (mSampleOff <= 0) {
                        byte[] dataheader = {0,0,0,1};
                        buffer.put(dataheader, 0, dataheader.length);
                    }

                    buffer.put(data, 3, length-3);
                    real_sample_size = need_length;
                }
                else
                {
                    if (!bufferHold(buffer, real_sample_size))
                    {
                        Log.d(TAG, "InputBuffer(total=" + getBufferTotal(buffer) + ",remain=" + getBufferRemain(buffer) + ") cannot hold " + real_sample_size + " bytes");
                        mDecoder.queueInputBuffer(inputBufferIndex, 0, 0, pts, 0);
                        return false;
                    }

                    buffer.put(data, mSampleOff, real_sample_size);
                }
                
                if (isEndOfStreamSample(data, real_sample_size)) {
                    Log.d(TAG, "InputBuffer BUFFER_FLAG_END_OF_STREAM");
                    // The end-of-stream marker is queued with size 0 and time 0; its bytes are not
                    // passed to the codec.
                    mDecoder.queueInputBuffer(inputBufferIndex, 0, 0, 0,
                            MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                } else {
                    mDecoder.queueInputBuffer(inputBufferIndex, 0, real_sample_size, pts,
                            0);
                }
            }

            // A negative index means no free slot right now, and the caller may retry with the
            // same sample.
            return inputBufferIndex >= 0;
        } catch (IllegalStateException ise) {
            Log.e(TAG, "exception catched at dequeueInputBuffer: " + ise);
            mExceptionCatched = true;
            mState = MediaCodecMainStates.Stoped;
            return false;
        }
        catch (Exception e) {
            Log.e(TAG, "exception catched at dequeueInputBuffer: " + e);
            mExceptionCatched = true;
            mState = MediaCodecMainStates.Stoped;
            return false;
        }
    }

    /**
     * Does not block. It returns the time queued with the frame, cast to int, or DEFAULT_VALUE for
     * status codes. The index is kept so releaseOutputBuffer can return the buffer, which the
     * caller must do after a frame was returned.
     */
    public synchronized int dequeueOutputBuffer() {
        if (!CheckIfWeCanContinue()) {
            return DEFAULT_VALUE;
        }

        try {
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

            int out_pts = DEFAULT_VALUE;

            mDequeueOutputBufferIndex = mDecoder.dequeueOutputBuffer(info, 0);
            switch (mDequeueOutputBufferIndex) {
            case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                Log.d(TAG, "INFO_OUTPUT_BUFFERS_CHANGED");
                // After this status the earlier array is stale, so it is fetched again.
                outputBuffers = mDecoder.getOutputBuffers();
                break;
            case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                Log.d(TAG, "New format " + mDecoder.getOutputFormat());
                break;
            case MediaCodec.INFO_TRY_AGAIN_LATER:
                log("dequeueOutputBuffer try again later!");
                break;
            default:
                out_pts = (int)info.presentationTimeUs;
                break;
            }

            // For an end-of-stream buffer the time is returned without correction and mLastPtsMs
            // is left unchanged.
            if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                Log.d(TAG, "dequeueOutputBuffer BUFFER_FLAG_END_OF_STREAM");
            }
            else {
                // On the flagged device, a frame's time that jumps more than 500 from the last time
                // is replaced by the last time; a status code stays DEFAULT_VALUE.
                if (mNeedCorrectPts && out_pts != DEFAULT_VALUE &&
                        mLastPtsMs != 0 &&
                        Math.abs(out_pts - mLastPtsMs) > 500)
                {
                    out_pts = mLastPtsMs;
                }

                // Only positive times are stored, so 0 and the negative codes never overwrite the
                // last good time.
                if (out_pts > 0) {
                    mLastPtsMs = out_pts;
                }
            }

            return out_pts;
        } catch (IllegalStateException ise) {
            Log.e(TAG, "exception catched at dequeueOutputBuffer: " + ise);
            mExceptionCatched = true;
            mState = MediaCodecMainStates.Stoped;
            return ILLEGAL_STATE;
        } catch (Exception e) {
            Log.e(TAG, "exception catched at dequeueOutputBuffer: " + e);
            mExceptionCatched = true;
            mState = MediaCodecMainStates.Stoped;
        }
        return DEFAULT_VALUE;
    }

    public synchronized void releaseOutputBuffer(boolean drop) {

        if (!CheckIfWeCanContinue()) {
            return;
        }

        // While the shared surface flag is set, every frame is released without rendering,
        // whatever the caller asked for.
        drop = drop || sSurfaceGone;
        try {
	        if (drop)
	        {
	            Log.d(TAG, "releaseOutputBuffer drop");
	        }

	        if (mDequeueOutputBufferIndex >= 0)
	        {
	            // The second argument asks the codec to render the buffer to the configured
	            // surface before releasing it.
	            mDecoder.releaseOutputBuffer(mDequeueOutputBufferIndex, !drop);
	        }
	        else
	        {
	            log("releaseOutputBuffer index(" + mDequeueOutputBufferIndex + ") is wrong");
	        }
        } catch (IllegalStateException ise) {
            Log.e(TAG, "exception catched at releaseOutputBuffer: " + ise);
            mExceptionCatched = true;
            mState = MediaCodecMainStates.Stoped;
        } 
        catch (Exception e) {
            Log.e(TAG, "exception catched at releaseOutputBuffer: " + e);
            mExceptionCatched = true;
            mState = MediaCodecMainStates.Stoped;
        }
    }

    /**
     * Feeds one sample, waiting up to 10000 µs for an input slot, then drains one output buffer
     * with the same wait and releases it at once. When length is not positive, only the drain
     * runs. The return value is the frame time, 0 when nothing came out, DEFAULT_VALUE when there
     * was no input slot or the sample did not fit, ERROR_RETURN, or ILLEGAL_STATE.
     */
    public synchronized int addSample(byte[] data, int length, int pts, int drop)
    {
        if (length > 0) {
            log("addSample length=" + length + ",pts=" + pts + ",data.length=" + data.length);

            // Logs at most the first five bytes, and only when debug logging is on.
            for (int i=0; i<Math.min(data.length, 5); ++i)
            {
                log( "addSample data[" + i + "] = " + data[i]);
            }
        }

        if (!CheckIfWeCanContinue()) {
            return ERROR_RETURN;
        }
        boolean inputBufferIndexInvalid = false;

        try {
            if (length > 0) {

            int inputBufferIndex = mDecoder.dequeueInputBuffer(10000);

            if (inputBufferIndex >= 0) {
                ByteBuffer buffer = inputBuffers[inputBufferIndex];
                buffer.clear();

                int real_sample_size = length-mSampleOff;

                // 3-byte start code: replace it with a 4-byte one
                if (
                        mMime.equals(MediaFormat.MIMETYPE_VIDEO_AVC) &&
                        data[0] ==0 && data[1] ==0 && data[2] ==1
                        )
                {
                    int need_length = 0;

                    if (mSampleOff <= 0) {
                        need_length += 4;
                        }
                    need_length += length-3;

                    if (!bufferHold(buffer, need_length))
                    {
                        Log.d(TAG, "InputBuffer(total=" + getBufferTotal(buffer) + ",remain=" + getBufferRemain(buffer) + ") cannot hold " + need_length + " bytes");
                        mDecoder.queueInputBuffer(inputBufferIndex, 0, 0, pts, 0);
                        return DEFAULT_VALUE;
                    }

                    if (mSampleOff <= 0) {
                        byte[] dataheader = {0,0,0,1};
                        buffer.put(dataheader, 0, dataheader.length);
                    }

                    buffer.put(data, 3, length-3);
                    real_sample_size = need_length;
                }
                else
                {
                    if (!bufferHold(buffer, real_sample_size))
                    {
                        Log.d(TAG, "InputBuffer(total=" + getBufferTotal(buffer) + ",remain=" + getBufferRemain(buffer) + ") cannot hold " + real_sample_size + " bytes");
                        mDecoder.queueInputBuffer(inputBufferIndex, 0, 0, pts, 0);
                        return DEFAULT_VALUE;
                    }

                    buffer.put(data, mSampleOff, real_sample_size);
                }
                // Unlike dequeueInputBuffer, the end-of-stream check here applies only to the AVC
                // mime type.
                if (mMime.equals(MediaFormat.MIMETYPE_VIDEO_AVC) && isEndOfStreamSample(data, real_sample_size)) {
                    Log.d(TAG, "InputBuffer BUFFER_FLAG_END_OF_STREAM");
                    mDecoder.queueInputBuffer(inputBufferIndex, 0, 0, 0,
                            MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                } else {
                    mDecoder.queueInputBuffer(inputBufferIndex, 0, real_sample_size, pts,
                            0);
                }
            } else {
                // Any negative index is normalised; only its sign matters in the step below.
                inputBufferIndex = MediaCodec.INFO_TRY_AGAIN_LATER;
            }

            inputBufferIndexInvalid = (inputBufferIndex<0);}

            int out_pts = 0;

            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

            // Output is drained on every call, even when no input was queued.
            int outindex = mDecoder.dequeueOutputBuffer(info, 10000);
            switch (outindex) {
            case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                break;
            case MediaCodec.INFO_TRY_AGAIN_LATER:
                break;
            case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                outputBuffers = mDecoder.getOutputBuffers();
                break;
            default:
                {
                    // The frame is rendered only when drop is 0 and a surface is present.
                    // mDequeueOutputBufferIndex is left unchanged.
                    mDecoder.releaseOutputBuffer(outindex, drop==0 && !sSurfaceGone);
                }
                break;
            }

            if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                // At end of stream this returns 0, because out_pts has not been assigned a frame
                // time yet.
                return out_pts;
            }
            else
            {
                if (inputBufferIndexInvalid)
                {
                    // When no input slot was obtained, the result is DEFAULT_VALUE even if an
                    // output frame was released above.
                    out_pts = DEFAULT_VALUE;
                }
                else
                {
                    out_pts = (int)info.presentationTimeUs;
                }

                // Unlike dequeueOutputBuffer, only forward jumps are corrected. For example, with
                // a last time of 1000, a new time of 1700 becomes 1000, while 300 is kept.
                if (mNeedCorrectPts &&
                        mLastPtsMs != 0 &&
                        out_pts - mLastPtsMs > 500)
                {
                    out_pts = mLastPtsMs;
                }

                // The values 0 and DEFAULT_VALUE are not stored, so the last good time survives
                // empty calls.
                if (out_pts != 0 && out_pts != DEFAULT_VALUE)
                {
                    mLastPtsMs = out_pts;
                }
            }
            return out_pts;
        } catch (IllegalStateException ise) {
            Log.e(TAG, "exception catched at addSample: " + ise);
            mExceptionCatched = true;
            mState = MediaCodecMainStates.Stoped;
            return ILLEGAL_STATE;
        } catch (Exception e) {
            Log.e(TAG, "exception catched at addSample: " + e);
            mExceptionCatched = true;
            mState = MediaCodecMainStates.Stoped;
            return DEFAULT_VALUE;
        }
    }
}
