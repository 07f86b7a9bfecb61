/*
 * Static entry points forward each call to one shared implementation held in mSpeechRecognizerImp;
 * subclasses supply the v-prefixed methods.
 */
package com.meldelia.speechRecognizer;

public abstract class ISpeechRecognizer {

    private static ISpeechRecognizer mSpeechRecognizerImp;
    
    public ISpeechRecognizer()
    {
        
    }
    
    /**
     * Must run before any other static call, since they use the field without a null check; each
     * call creates a new BaiduSpeechRecognizer.
     */
    public static void initialize()
    {
        mSpeechRecognizerImp = new BaiduSpeechRecognizer();
    }
    
    public static void startListening(String amrPath, String pcmTempPath, int luaCallback)
    {
        mSpeechRecognizerImp.vStartListening(amrPath, pcmTempPath, luaCallback);
    }
    
    public static void stopListening()
    {
        mSpeechRecognizerImp.vStopListening();
    }
    
    public static void cancelListening()
    {
        mSpeechRecognizerImp.vCancelListening();
    }
    
    public static void destory()
    {
        mSpeechRecognizerImp.vDestory();
    }
    
    public abstract void vStartListening(String amrPath, String pcmTempPath, int luaCallback);
    
    public abstract void vStopListening();
    
    public abstract void vCancelListening();
    
    public abstract void vDestory();
    
}//end of class
