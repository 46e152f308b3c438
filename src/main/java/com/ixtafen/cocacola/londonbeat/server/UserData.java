/*
 * Holds the user fields that jsonInit sends, in either email mode or id mode with mEmail null, and
 * hasEmail tells them apart. Fields start filled in with an email, so hasEmail is true until
 * initFromFB runs.
 */
package com.ixtafen.cocacola.londonbeat.server;

public class UserData
{
	String mId = null;
	String mEmail = "jane@mail.example";
	String mFirstname = "Jane";
	String mLastname = "Doe";
	String mCountry = "ITA";
	
	public void initFromFB(String id,String firstname,String lastname,String country)
	{
		mId = id;
		mEmail = null;
		mFirstname = firstname;
		mLastname = lastname;
		mCountry = country;
	}
	
	public void initFromEmail(String email,String firstname,String lastname,String country)
	{
		mId = null;
		mEmail = email;
		mFirstname = firstname;
		mLastname = lastname;
		mCountry = country;
	}
	
	public boolean hasEmail()
	{
		return mEmail!=null;
	}
}
