/*
 * Connects Android's SpeechRecognizer, bound to Baidu's VoiceRecognitionService, to a Lua callback
 * in a Cocos2d-x game. Recognizer calls are posted to the UI thread. Listener events become JSON
 * strings with an "event" key and are posted to the GL thread, where the Lua function is called.
 * vStartListening opens a session by storing both file paths and the callback handle. onError or
 * onResults end the session and release the handle after Lua gets the last event, while a later
 * start, cancel or destroy releases any handle still held. On results the PCM recording is handed
 * to AmrEncoder.pcm2Amr and the AMR path and duration join the event.
 */
package com.meldelia.speechRecognizer;

import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.SpeechRecognizer;

import com.baidu.speech.VoiceRecognitionService;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

public class BaiduSpeechRecognizer extends ISpeechRecognizer implements RecognitionListener 
{
    /**
     * Destination AMR path for the current session, set by vStartListening and read in onResults.
     */
    private String mAmrPath;
    /**
     * PCM recording path given to the service as "outfile"; onResults converts it and then deletes
     * it.
     */
    private String mPcmTempPath;
    private SpeechRecognizer mSpeechRecognizer;
    /**
     * True only while a session holds mLuaCallback; error and results end it as they post their
     * last event, whose task then releases the handle. Events are dropped while it is false.
     */
    private boolean mHasCallback;
    /**
     * Lua function handle from the bridge; meaningful only while mHasCallback is true, and
     * released once, either by clearCallback or by the last event's GL task.
     */
    private int mLuaCallback;
    
    /**
     * Needs Cocos2dxActivity.getContext to return the running activity; binds the recognizer to
     * Baidu's VoiceRecognitionService component and registers this object for its callbacks.
     */
    public BaiduSpeechRecognizer()
    {
        Cocos2dxActivity parentActivity = (Cocos2dxActivity)Cocos2dxActivity.getContext();
        mSpeechRecognizer = SpeechRecognizer.createSpeechRecognizer(parentActivity, new ComponentName( parentActivity, VoiceRecognitionService.class));
        mSpeechRecognizer.setRecognitionListener(this);

        mHasCallback = false;
    }
    
    /**
     * Fields are set on the calling thread before startListening is posted to the UI thread, so
     * callbacks of the new session already see mHasCallback true and the new paths.
     */
    @Override
    public void vStartListening(String amrPath, String pcmTempPath, int luaCallback)
    {
        final Intent intent = new Intent();
        // the recorded PCM audio is written to pcmTempPath
        intent.putExtra("outfile", pcmTempPath);
        intent.putExtra("sample", 8000);
        intent.putExtra("vad", "input");
        
        // a start before finish, error or cancel releases the earlier session's handle
        clearCallback();
        mAmrPath = amrPath;
        mPcmTempPath = pcmTempPath;
        mLuaCallback = luaCallback;
        mHasCallback = true;
        
        Cocos2dxActivity parentActivity = (Cocos2dxActivity)Cocos2dxActivity.getContext();
	    parentActivity.runOnUiThread(new Runnable() {
		    @Override
		    public void run() 
		    {
		        mSpeechRecognizer.startListening(intent);
		    }
	    });
    }

    /**
     * The callback is cleared at once while cancel itself waits in the UI queue, so events the
     * recognizer delivers in between are dropped rather than sent to Lua.
     */
    @Override
    public void vCancelListening() 
    {
        Cocos2dxActivity parentActivity = (Cocos2dxActivity)Cocos2dxActivity.getContext();
	    parentActivity.runOnUiThread(new Runnable() {
		    @Override
		    public void run() 
		    {
		        mSpeechRecognizer.cancel();
		    }
	    });
        clearCallback();
    }

    /**
     * The handle is kept: after stopping, the recognizer delivers results or an error, and those
     * handlers end the session.
     */
    @Override
    public void vStopListening() 
    {
        Cocos2dxActivity parentActivity = (Cocos2dxActivity)Cocos2dxActivity.getContext();
	    parentActivity.runOnUiThread(new Runnable() {
		    @Override
		    public void run() 
		    {
		        mSpeechRecognizer.stopListening();
		    }
	    });
    }

    @Override
    public void vDestory() 
    {
        Cocos2dxActivity parentActivity = (Cocos2dxActivity)Cocos2dxActivity.getContext();
	    // like the other recognizer calls, on the UI thread after those already queued
	    parentActivity.runOnUiThread(new Runnable() {
		    @Override
		    public void run() 
		    {
		        mSpeechRecognizer.destroy();
		    }
	    });
	    // Clearing runs on the GL thread, where queued event tasks and their Lua calls also run,
	    // so it cannot interleave with an event being delivered.
	    parentActivity.runOnGLThread(new Runnable() {
		    @Override
		    public void run() 
		    {
		        BaiduSpeechRecognizer.this.clearCallback();
		    }
	    });
    }

    /**
     * Because the flag is reset, a second call does nothing, so start, cancel and destroy can each
     * call it without releasing a handle twice.
     */
    private void clearCallback()
    {
        if(mHasCallback)
        {
            Cocos2dxLuaJavaBridge.releaseLuaFunction(mLuaCallback);
            mHasCallback = false;       
        }
    }

    @Override
    public void onBeginningOfSpeech() 
    {
        
    }

    @Override
    public void onBufferReceived(byte[] buffer) 
    {
        
    }

    /**
     * Lua receives the name "endOfSpeect" exactly as written here, so editing this string changes
     * the event Lua sees.
     */
    @Override
    public void onEndOfSpeech() 
    {
        if(mHasCallback)
        {
            JSONObject luaObject = new JSONObject(); 
            try {
	            luaObject.put("event", "endOfSpeect");
            } catch (JSONException e) {
	            e.printStackTrace();
            }            
            final String paramsStr = luaObject.toString();
            // Copying the handle lets the GL task call this session's function even if a later
            // start replaces mLuaCallback before the task runs.
            final int luaCallback = this.mLuaCallback;
            Cocos2dxActivity parentActivity = (Cocos2dxActivity)Cocos2dxActivity.getContext();
	        parentActivity.runOnGLThread(new Runnable() {
		        @Override
		        public void run() 
		        {
			        Cocos2dxLuaJavaBridge.callLuaFunctionWithString(luaCallback, paramsStr);
		        }
	        });
        }
    }

    /**
     * The int code is sent as a decimal string, e.g. 3 becomes "3", together with the fixed
     * sdkName "BaiduSdk".
     */
    @Override
    public void onError(int error) 
    {
        if(mHasCallback)
        {
            String errorStr = Integer.toString(error);
            String sdkName = "BaiduSdk";
            
            JSONObject luaObject = new JSONObject(); 
            try {
	            luaObject.put("event", "error");
	            luaObject.put("error", errorStr);
	            luaObject.put("sdkName", sdkName);
            } catch (JSONException e) {
	            e.printStackTrace();
            }            
            final String paramsStr = luaObject.toString();
            final int luaCallback = this.mLuaCallback;
            // Error ends the session here; a start made meanwhile, or by Lua while handling this
            // event, keeps its own handle.
            mHasCallback = false;
            Cocos2dxActivity parentActivity = (Cocos2dxActivity)Cocos2dxActivity.getContext();
	        parentActivity.runOnGLThread(new Runnable() {
		        @Override
		        public void run() 
		        {
			        Cocos2dxLuaJavaBridge.callLuaFunctionWithString(luaCallback, paramsStr);
			        // the copied handle is released right after Lua has been notified
			        Cocos2dxLuaJavaBridge.releaseLuaFunction(luaCallback);
		        }
	        });
        }
    }

    @Override
    public void onEvent(int eventType, Bundle params) 
    {
        
    }

    /**
     * Partial results do not end the session; the n-best list is formatted with Arrays.toString,
     * so ["hi", "high"] reaches Lua as "[hi, high]".
     */
    @Override
    public void onPartialResults(Bundle results) 
    {
        if(!mHasCallback)
        {
            return;
        }
        ArrayList<String> nbest = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        String resultStr =  Arrays.toString(nbest.toArray(new String[0]));
        
        JSONObject luaObject = new JSONObject(); 
        try {
	        luaObject.put("event", "partialResult");
	        luaObject.put("resultString", resultStr);
        } catch (JSONException e) {
	        e.printStackTrace();
        }            
        final String paramsStr = luaObject.toString();
        final int luaCallback = this.mLuaCallback;
        Cocos2dxActivity parentActivity = (Cocos2dxActivity)Cocos2dxActivity.getContext();
	    parentActivity.runOnGLThread(new Runnable() {
		    @Override
		    public void run() 
		    {
			    Cocos2dxLuaJavaBridge.callLuaFunctionWithString(luaCallback, paramsStr);
		    }
	    });
    }

    @Override
    public void onReadyForSpeech(Bundle params) 
    {
        if(mHasCallback)
        {
            JSONObject luaObject = new JSONObject(); 
            try {
	            luaObject.put("event", "readyForSpeech");
            } catch (JSONException e) {
	            e.printStackTrace();
            }            
            final String paramsStr = luaObject.toString();
            final int luaCallback = this.mLuaCallback;
            Cocos2dxActivity parentActivity = (Cocos2dxActivity)Cocos2dxActivity.getContext();
	        parentActivity.runOnGLThread(new Runnable() {
		        @Override
		        public void run() 
		        {
			        Cocos2dxLuaJavaBridge.callLuaFunctionWithString(luaCallback, paramsStr);
		        }
	        });
        }
    }

    /**
     * Builds the final event, then does the file work on the listener's thread before posting: the
     * PCM file is converted and deleted, and filePath and speechTime are added only if the AMR
     * file exists.
     */
    @Override
    public void onResults(Bundle results) 
    {
        if(mHasCallback)
        {
            ArrayList<String> nbest = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            String resultStr =  Arrays.toString(nbest.toArray(new String[nbest.size()]));

            JSONObject luaObject = new JSONObject();
            try {
	            luaObject.put("event", "finish");
	            luaObject.put("resultString", resultStr);
            } catch (JSONException e) {
	            e.printStackTrace();
            }
                                
            // convert the recorded PCM to AMR and drop the temporary PCM file
            AmrEncoder.pcm2Amr(mPcmTempPath, mAmrPath);
            File pcmTempPathFile = new File(mPcmTempPath);
            if(pcmTempPathFile.exists())
            {
                pcmTempPathFile.delete();
            }
            
            File amrFile = new File(mAmrPath);
            if(amrFile.exists())
            {
                MediaPlayer mp = new MediaPlayer();
                try {
			        luaObject.put("filePath", mAmrPath);
			        
			        mp.reset();
			        mp.setDataSource(mAmrPath); 
			        mp.prepare();
			        // Duration in milliseconds uses integer division, so 2750 ms becomes 2
			        // seconds; a failure in setDataSource or prepare leaves filePath set but no
			        // speechTime.
			        int speechTime = mp.getDuration() / 1000;
			        mp.reset();
			        
			        luaObject.put("speechTime", speechTime);
		        }
		        catch (JSONException e) {
			        e.printStackTrace();
		        }
		        catch (IllegalArgumentException e) {
			        e.printStackTrace();
		        }
		        catch (SecurityException e) {
			        e.printStackTrace();
		        }
		        catch (IllegalStateException e) {
			        e.printStackTrace();
		        }
		        catch (IOException e) {
			        e.printStackTrace();
		        }
		        finally {
			        // The player is released on every path, since it is only used here to read the
			        // duration.
			        mp.release();
		        }
            }
                        
            final String paramsStr = luaObject.toString();
            final int luaCallback = this.mLuaCallback;
            // Results end the session here; a start made meanwhile, or by Lua while handling this
            // event, keeps its own handle.
            mHasCallback = false;
            
            Cocos2dxActivity parentActivity = (Cocos2dxActivity)Cocos2dxActivity.getContext();
	        parentActivity.runOnGLThread(new Runnable() {
		        @Override
		        public void run() 
		        {
			        Cocos2dxLuaJavaBridge.callLuaFunctionWithString(luaCallback, paramsStr);
			        // the copied handle is released after the final event has been delivered
			        Cocos2dxLuaJavaBridge.releaseLuaFunction(luaCallback);
		        }
	        });
        }
    }


    /**
     * The level is sent as Float.toString text, e.g. -2.5f becomes "-2.5".
     */
    @Override
    public void onRmsChanged(float rmsdB) 
    {
        if(mHasCallback)
        {
            String rmsStr = Float.toString(rmsdB);
            JSONObject luaObject = new JSONObject();
            try {
	            luaObject.put("event", "rmsChanged");
	            luaObject.put("rmsdB", rmsStr);
            } catch (JSONException e) {
	            e.printStackTrace();
            }                                        
            final String paramsStr = luaObject.toString();
            final int luaCallback = this.mLuaCallback;
            Cocos2dxActivity parentActivity = (Cocos2dxActivity)Cocos2dxActivity.getContext();
	        parentActivity.runOnGLThread(new Runnable() {
		        @Override
		        public void run() 
		        {
			        Cocos2dxLuaJavaBridge.callLuaFunctionWithString(luaCallback, paramsStr);
		        }
	        });
        }
    }


}//end of class
