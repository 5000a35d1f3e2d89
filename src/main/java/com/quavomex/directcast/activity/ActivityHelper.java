/*
 * Takes an activity but keeps nothing; start and stop have empty bodies.
 */
package com.quavomex.directcast.activity;

import android.app.Activity;

public class ActivityHelper {
	
	public ActivityHelper(Activity target) 
	{
	}
	
	public void start() {}
	
	public void stop() {}

}
