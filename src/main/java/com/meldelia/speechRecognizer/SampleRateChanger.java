/*
 * Rewrites a file in place with half of its bytes. changeSampleRate loads the whole file through
 * toByteArray, filters it into a memory buffer, and then overwrites the original path with the
 * result.
 */
package com.meldelia.speechRecognizer;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class SampleRateChanger 
{
    // keeps every second 2-byte sample, halving the sample rate in place
    public static void changeSampleRate(String filePath)
    { 
        FileOutputStream fileOutputStream;
        try //将文件转换为byte数组  
        {
            byte[] buffer = null; 
            buffer = toByteArray(filePath);
            ByteArrayInputStream inputStream = new ByteArrayInputStream(buffer); 
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream(); 
            byte[] buf = new byte[2]; 
            int numBytes = 0;
            boolean canWrite = false; 
            // The first unit is skipped and the next kept, so bytes b0..b7 yield b2 b3 b6 b7; a
            // trailing odd byte follows the same alternation, so 7 bytes yield b2 b3 b6.
            while ((numBytes = inputStream.read(buf, 0, 2)) > 0)
            {
                if(canWrite)
                {
                    outputStream.write(buf, 0, numBytes);
                    canWrite = false;
                }
                else
                {
                     canWrite = true;   
                }
            }

            // The output file is opened only after the whole input has been read, so a read
            // failure leaves the file unchanged; the stream is closed even if writing fails.
            fileOutputStream = new FileOutputStream(filePath);
            try
            {
                fileOutputStream.write(outputStream.toByteArray());
            }
            finally
            {
                fileOutputStream.close();
            }
        }
        catch (IOException e)
        {
	        e.printStackTrace();
        }   
    }
    
    /**
     * Throws FileNotFoundException for a missing path. Otherwise it reads 1024-byte chunks until
     * end of stream into a buffer presized to the file length. The input is closed even on error,
     * and read failures are printed, then rethrown.
     */
    public static byte[] toByteArray(String filename) throws IOException 
    {  
        File f = new File(filename);  
        if (!f.exists()) 
        {  
            throw new FileNotFoundException(filename);  
        }  

        ByteArrayOutputStream bos = new ByteArrayOutputStream((int) f.length());  
        BufferedInputStream in = null;  
        try
        {    
            in = new BufferedInputStream(new FileInputStream(f));  
            int buf_size = 1024;  
            byte[] buffer = new byte[buf_size];  
            int len = 0;  
            while (-1 != (len = in.read(buffer, 0, buf_size)))
            {  
             bos.write(buffer, 0, len);  
            }  
            return bos.toByteArray();  
        } 
        catch (IOException e)
        {
            e.printStackTrace();  
            throw e;
        } 
        finally 
        {  
        	try 
        	{  
        		if (in != null)
        		{
        			in.close();  
        		}
        	}
        	catch (IOException e) 
        	{  
        		e.printStackTrace();  
        	}  
        	bos.close();  
        }  
    }  
}//end of class
