/*
 * Keeps a ring buffer of timestamped log lines in a SharedPreferences file opened in multi-process
 * mode, keyed by slot number, along with the next write slot and the ring size. addLog writes at
 * the next slot and advances it, wrapping to 0 at the size. getLogCount and getLogLine read the
 * lines back oldest first, and exportLogFile writes them to a cache file and returns a content URI
 * for it.
 */
package com.zalvotor.restaurantapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LogStore {
	/**
	 * Makes a second addLog caller wait in 20 ms steps until the current write finishes; wait
	 * releases the class monitor meanwhile.
	 */
	public static Boolean isWriting = false;
	/**
	 * Counts stored lines: the next write slot until the last slot, max-1, has been written once,
	 * and max after that. For example, with max 3600 and next slot 10 this gives 10 before the
	 * first wrap and 3600 after.
	 */
	public static int getLogCount(Context context)
	{
		final int max = getMaxLogs(context);
		int nextIndex = getNewIndex(context);
		
		SharedPreferences logDb = context.getSharedPreferences("LogDatabaseClient", android.content.Context.MODE_MULTI_PROCESS);
		
		if(logDb.contains( ""+ (max-1)))//We already went over the limit
		{
			nextIndex = max;
		}
		
		return nextIndex;
	}
	
	public static String getLogLine(Context context, int index)
	{
		String result = "";

		SharedPreferences logDb = context.getSharedPreferences("LogDatabaseClient", android.content.Context.MODE_MULTI_PROCESS);
		int maxIndex = getLogCount(context);
		int newIndex = getNewIndex(context);
		int maxSize = getMaxLogs(context);
		
		// Once the ring is full, position 0 is the oldest line, which sits at the next write slot.
		// For example, with size 5 and next slot 2, index 4 reads slot (2+4)%5 = 1.
		int realIndex = index;
		if(maxIndex == maxSize)
			realIndex = (newIndex + index) % maxSize;

		if(realIndex < maxIndex)
		{
			result = logDb.getString("" + realIndex, "No log found at " + realIndex);
		}
		else
			result = "Index " + realIndex + " bigger than  " + maxIndex;
		
		return result;
	}
	
	public synchronized static void addLog(Context context, String message)
	{
		//lock
		while(isWriting)
		{
			try
			{
				LogStore.class.wait(20);
			}
			catch(InterruptedException e)
			{
				e.printStackTrace();
			}
		}
		
		isWriting= true;
		try
		{
			SharedPreferences logDb = context.getSharedPreferences("LogDatabaseClient", android.content.Context.MODE_MULTI_PROCESS);
			int nextIndex = getNewIndex(context);
			Log.i("New LOG add:", nextIndex + " = " + message);
			
			
			SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
			
			String logText = timeFormat.format(new Date()) + " " + message;
			
			// Overwrites the slot, replacing the oldest line once the ring has wrapped.
			logDb.edit().remove("" + nextIndex).commit();
			logDb.edit().putString("" + nextIndex, logText).commit();
			
			advanceIndex(context);
			Log.i("New LOG added:", "DONE");
		}
		finally
		{
			//unlock, also when the write failed
			isWriting = false;
		}
	}
	
	/**
	 * Ring size, 3600 until setMaxLogs stores another value; advanceIndex uses the same default.
	 */
	public static int getMaxLogs(Context context)
	{
		SharedPreferences logDb = context.getSharedPreferences("LogDatabaseClient", android.content.Context.MODE_MULTI_PROCESS);
		return logDb.getInt("log_max_nb", 3600);
	}
	
	public static void setMaxLogs(Context context, int max)
	{
		SharedPreferences logDb = context.getSharedPreferences("LogDatabaseClient", android.content.Context.MODE_MULTI_PROCESS);
		logDb.edit().putInt("log_max_nb", max).commit();
	}
	
	public static int getNewIndex(Context context)
	{
		SharedPreferences logDb = context.getSharedPreferences("LogDatabaseClient", android.content.Context.MODE_MULTI_PROCESS);
		return logDb.getInt("log_new_index", 0);
	}
	
	public static void advanceIndex(Context context)
	{
		SharedPreferences logDb = context.getSharedPreferences("LogDatabaseClient", android.content.Context.MODE_MULTI_PROCESS);
		int currentIndex = logDb.getInt("log_new_index", 0);
		
		int maxLog = logDb.getInt("log_max_nb", 3600);
		int nextIndex = currentIndex + 1;
		// For example, with size 3600, slot 3599 advances to 0.
		if(nextIndex >= maxLog)//Go back to beginning
		{
			nextIndex = 0;
		}
		logDb.edit().putInt("log_new_index", nextIndex).commit();
		Log.i("LOG_MNG", "New Index : " + nextIndex);
	}
	
	/**
	 * clear also wipes the stored size and the next slot, so the size is read first and written
	 * back, and the next slot restarts at 0.
	 */
	public static void clearLogs(Context context)
	{
		int maxLog = getMaxLogs(context);
		SharedPreferences logDb = context.getSharedPreferences("LogDatabaseClient", android.content.Context.MODE_MULTI_PROCESS);
		logDb.edit().clear().commit();
		setMaxLogs(context, maxLog);
	}
	
	public static Uri exportLogFile(Context context)
	{
		// Removes any previous export so the file holds only the current lines, oldest first.
		File outputFile = new File(context.getCacheDir()+File.separator+"RestaurantLogFile.txt");
		outputFile.delete();
		int linecount = getLogCount(context);

		try
		{
			outputFile.createNewFile();
			try (FileOutputStream writer = new FileOutputStream(outputFile))
			{
				for(int i = 0; i < linecount; i++)
				{
					String line = getLogLine(context, i);
					byte[] b = (line + "\n").getBytes();
					writer.write(b);
					writer.flush();
				}
			}
		}

		catch(Exception e)
		{
			e.printStackTrace();
		}

		return Uri.parse("content://com.gloriafood.RestaurantApp.provider/"+"RestaurantLogFile.txt");
	}
}
