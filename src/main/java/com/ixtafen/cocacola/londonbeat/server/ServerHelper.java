/*
 * Uploads a saved track together with user details to a remote save endpoint. shareMyBeat reads
 * the track file from the app's external files folder, and jsonInit builds the JSON body from one
 * of two templates. A new thread then runs SendToServerRunnable, which picks the release or debug
 * URL and key from Debugserver.usingDebugServer and posts the body through SendToServer. It then
 * hands the response text to the callback on the UI thread, and mMessage holds null when the
 * request fails.
 */
package com.ixtafen.cocacola.londonbeat.server;

import android.app.Activity;
import android.content.Context;

import com.ixtafen.cocacola.londonbeat.Debugserver;
import com.ixtafen.cocacola.londonbeat.TrackStoreHelper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

public class ServerHelper
{
	/**
	 * Release endpoint and header key; each has a debug counterpart below, and the choice is made
	 * per request from Debugserver.usingDebugServer.
	 */
	private static final String SAVEBEATURI     = "https://api.example/SaveBeat";
	private static final String HEADERVALUERELEASE  = "YOUR_RELEASE_AUTH_KEY";
	
	private static final String SAVEBEATURIDEBUG  = "http://test.api.example/SaveBeat";
	private static final String HEADERVALUEDEBUG  = "YOUR_DEBUG_AUTH_KEY";
	
	private static final String HEADERNAME     = "x-auth-the-beat";
	
	/**
	 * Filled by jsonInit: the first four %s slots get JSON-quoted strings, while the stems slot
	 * gets the track text without added quotes.
	 */
	static String TEMPLATE_EMAIL = "{\"email\":%s,\"firstName\":%s,\"lastName\":%s,\"countryId\":%s,\"deviceType\":2, \"lang\":\"en\",\"stems\":%s}";
	static String TEMPLATE_FACEBOOK = "{\"userId\":%s,\"firstName\":%s,\"lastName\":%s,\"countryId\":%s,\"deviceType\":2, \"lang\":\"en\",\"stems\":%s }";
	
	/**
	 * Picks the email template when userdata has an email, else the id template, so exactly one of
	 * email or userId is sent.
	 */
	static String jsonInit(UserData userdata,String trackdata)
	{
		String retstring = null;
		// Before the track text goes into the stems slot, each double quote in it is turned into a
		// single quote.
		if(userdata.hasEmail())
			retstring = String.format(TEMPLATE_EMAIL, JSONObject.quote(userdata.mEmail),JSONObject.quote(userdata.mFirstname),JSONObject.quote(userdata.mLastname),JSONObject.quote(userdata.mCountry),trackdata.replace("\"","'"));
		else
			retstring = String.format(TEMPLATE_FACEBOOK, JSONObject.quote(userdata.mId),JSONObject.quote(userdata.mFirstname),JSONObject.quote(userdata.mLastname),JSONObject.quote(userdata.mCountry),trackdata.replace("\"","'"));
			
		return retstring;
	}
	
	
	/**
	 * ctx must be an Activity, because the callback is posted through Activity.runOnUiThread. The
	 * method returns at once, the upload runs on its own thread, and cb may be null.
	 */
	public static void shareMyBeat(Context ctx,UserData userdata,String trackName,BeatServerCallBack cb)
	{
		// Path is the external files dir, then TrackStoreHelper.LOOPSSAVEFOLDERPATH, then "/" and
		// trackName.
		String filetoload = ctx.getExternalFilesDir(null).getAbsolutePath() + TrackStoreHelper.LOOPSSAVEFOLDERPATH + "/" + trackName;
		String trackdata = null;
		File f = new File(filetoload);
		try (FileReader rd = new FileReader(f)) {
			// Buffer length is the file length in bytes, filled by one read call.
			char [] buf = new char[(int)f.length()];
			rd.read(buf);
			trackdata = new String(buf);
		} catch (IOException e) {
			// Without the track nothing is sent, and cb gets no reply, as after a failed request.
			if (cb != null)
				((Activity)ctx).runOnUiThread(cb);
			return;
		}
		
		
		String jsonobj = jsonInit(userdata,trackdata);
		
		SendToServerRunnable uploadRunnable = new SendToServerRunnable(ctx,cb,jsonobj);
		 Thread thread = new Thread(uploadRunnable);
         thread.start();
	}
	
	
	
	
	/**
	 * Posts stringtopass as a UTF-8 JSON body with the auth header, and returns the response body
	 * decoded as UTF-8, or null if a protocol or I/O exception is thrown.
	 */
	static String SendToServer(String uri,String stringtopass) 
	  {
	        HttpClient httpclient = null;
	        String responsestring = null;
	    try
	    {
	        httpclient= new DefaultHttpClient(getDefaultHttpClient());
	        // Prepare request
	        HttpPost request = new HttpPost(uri);
	        
	        // The header key follows the same debug flag that chose the URL in the runnable.
	        String authkey = HEADERVALUERELEASE;
	        if(Debugserver.usingDebugServer)
	        	authkey = HEADERVALUEDEBUG;
	        
	        
	        request.setHeader(HEADERNAME, authkey);

	        StringEntity entity = new  StringEntity(stringtopass, "UTF-8");
	        
	        request.setEntity(entity);
	        request.setHeader("Content-Type", "application/json");
	        HttpResponse response = httpclient.execute(request);
	        // getContentLength is negative when the server sends no length, which routes reading
	        // to the growing-buffer branch.
	        int len = (int)response.getEntity().getContentLength();

	        byte[] data = new byte[1024];
	        byte[] response2 = new byte[0];
	        
	        int byteCount = 0;
	        
	        InputStream inputStream = response.getEntity().getContent();
	        BufferedInputStream is = new BufferedInputStream(inputStream);

	        if(len > 0)
	        {
	            response2 = new byte[len];
	            // Loops because one read may return fewer bytes than asked; a stream that ends
	            // before len stops it early.
	            while(byteCount < len)
	            {
	                int bytesRead = is.read(response2, byteCount, len - byteCount); 

	                if(bytesRead < 0) 
	                    break;
	                byteCount += bytesRead;
	            }
	        }
	        else
	        {
	            // Unknown length: read into a buffer that doubles when full
	            int bytesRead = 0;

	            while(bytesRead != -1)
	            {
	                bytesRead = is.read(data, byteCount, data.length - byteCount);
	                if (bytesRead > 0)
	                    byteCount += bytesRead;

	                // Grows before the next read so there is room for it: a 1500-byte body fills
	                // 1024 bytes, doubles to 2048, then reads the last 476.
	                if(byteCount == data.length)
	                {
	                    byte[] temp = new byte[data.length * 2];
	                    System.arraycopy(data, 0, temp, 0, data.length);
	                    data = temp;
	                }
	            }

	            // Trims the buffer to the bytes actually read.
	            response2 = Arrays.copyOf(data, byteCount);
	        }
	        
	        if (response2 != null)
	        {
	            responsestring = new String(response2, "UTF-8");
	        }            
	    }
		catch (ClientProtocolException e)  
		{
		    e.printStackTrace();
		} 
		catch (IOException e) 
		{
		    e.printStackTrace();
	        }
		finally
		{
		    // Closes the connection and the response stream with it.
		    if (httpclient != null)
		        httpclient.getConnectionManager().shutdown();
		}
		return responsestring;
	}
	
	
	/**
	 * Connect timeout is 10 s and socket read timeout is 15 s, both in milliseconds.
	 */
	private static HttpParams getDefaultHttpClient()  
	{
	    HttpParams httpParameters = new BasicHttpParams();
	    int timeoutConnection = 10000;
	    HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
	    int timeoutSocket = 15000;
	    HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

	    return httpParameters;
	}
	
	
	 private static class SendToServerRunnable implements Runnable
	    {
	    	Context mCtx=null;
	    	String mJson = null;
	    	BeatServerCallBack mCb = null;
	    	public SendToServerRunnable(Context ctx,BeatServerCallBack cb,String json)
	    	{
	    		mCtx = ctx;
	    		mJson = json;
	    		mCb = cb;
	    	}
	    	
			@Override
			public void run() 
			{
				String server = SAVEBEATURI;
				if(Debugserver.usingDebugServer)
					server = SAVEBEATURIDEBUG;
				String response = SendToServer(server,mJson);
				if(mCb!=null)
				{
					// Set before posting so the callback sees the reply when it runs on the UI
					// thread.
					mCb.mMessage = response;
					((Activity)mCtx).runOnUiThread(mCb);
				}
				
			}
	    }
	 
	 
	 /**
	  * Callers subclass this and implement run(), reading mMessage for the server reply.
	  */
	 public static abstract class BeatServerCallBack implements Runnable
	 {
		 public String mMessage = null;
		 Context mCtx = null;
	 }
}
