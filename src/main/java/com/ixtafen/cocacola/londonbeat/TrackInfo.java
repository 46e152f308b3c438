/*
 * Reads a saved track from JSON: a background sound id under "bg", an optional "published" flag
 * and six foreground sound ids under keys "0" to "5".
 */
package com.ixtafen.cocacola.londonbeat;

import org.json.JSONException;
import org.json.JSONObject;

class TrackInfo 
{
	int bgmusicid;
	int[] fgsounds = {-1,-1,-1,-1,-1,-1}; 
	boolean isPublished = false;
	
	public TrackInfo (String filecontent)
	{
		try {
			JSONObject json = new JSONObject(filecontent);

			bgmusicid = json.getInt("bg");
			
			try {
			
				isPublished = json.getBoolean("published");
				
			} catch (JSONException e2) {
				e2.printStackTrace();
			}
			
			for (int i = 0;i<fgsounds.length;i++)
			{
				// A missing key ends the loop, so later slots stay -1.
				fgsounds[i] = json.getInt(Integer.toString(i));
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
