/*
 * Runs as an unbound Android service that starts or stops alarm audio on command. onCreate builds
 * the player, and each start intent carries an integer under KEY_INTENT: 1 plays, 2 stops, and
 * anything else, including the -1 used when the extra is absent, does nothing. onDestroy releases
 * the player.
 */
package com.example.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import audio.AudioPlayer;

import com.example.util.Logger;

public class AlarmService extends Service 
{
    private AudioPlayer alarmController;
    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }
    @Override
    public void onCreate()
    {
        super.onCreate();
        alarmController=new AudioPlayer(this);
    }
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        alarmController.release();
    }
    @Override
    public int onStartCommand(Intent intent,int flags,int startId)
    {
    	Logger.debug("AlarmService", "onStartCommand..........");
        Logger.debug("AlarmService", "flags = "+flags);
        Logger.debug("AlarmService", "startId = "+startId);
      // Android can pass a null intent on a restart. This branch returns early so the player is
      // left untouched.
      if(intent==null)
      {
          return Service.START_REDELIVER_INTENT;
      }
        int purpose = intent.getIntExtra("KEY_INTENT",-1);
        Logger.debug("AlarmService", "purpose = "+purpose);
    	switch (purpose)
		{
			case 1:
				alarmController.play();
				break;
			case 2:
				alarmController.stop();
				break;			
			default:
				break;
		} 
    	return super.onStartCommand(intent, flags, startId);
    }
}
