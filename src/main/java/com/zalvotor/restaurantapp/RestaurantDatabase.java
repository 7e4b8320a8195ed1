/*
 * Keeps the signed-in user's restaurants on the device in two SharedPreferences files whose names
 * end with that user's id. The index file maps each id, as a decimal string, to itself, and the
 * data file maps the same key to the restaurant's JSON text; restaurantIds mirrors the index keys
 * in memory. loadRestaurants parses a server response and stores each new restaurant through
 * saveRestaurant, and getRestaurant rebuilds one from its stored JSON. getCount with getIdAt lets
 * callers walk the list by position. reset drops the single instance, so the next getInstance
 * opens the files for whichever user is then stored.
 */
package com.zalvotor.restaurantapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.util.Log;

import com.zalvotor.restaurantapp.model.Restaurant;
import com.zalvotor.restaurantapp.notify.Utils;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RestaurantDatabase {
	private static RestaurantDatabase instance = null;	//Singleton
	
	private Context context;
	private SharedPreferences indexPrefs;	
	private SharedPreferences dataPrefs;	
	/**
	 * Kept from construction and reused for every write; each write is committed at once.
	 */
	private Editor indexEditor;
	private Editor dataEditor;	
	private ArrayList<Integer> restaurantIds;	
	
	private int userId = (-3);
	
	private RestaurantDatabase(Context context) 
	{
		this.context = context;
		
		SharedPreferences prefs = this.context.getSharedPreferences("LoginSharedPreferences", Context.MODE_PRIVATE);
		this.userId = prefs.getInt("user_id", -2);
		
		// With user_id 7 stored, the files are RestaurantContainerData7 and
		// RestaurantContainerIndex7; with none stored, the default -2 gives
		// RestaurantContainerData-2.
		String dataPrefsName = "RestaurantContainerData" + String.valueOf(userId);
		String indexPrefsName = "RestaurantContainerIndex" + String.valueOf(userId);
		
		
		/*MIGRATE THE SHARED PREFS FILES TO SEPARATE PREFS FILES FOR EACH USER*/
		String dirName = "/data/data/" + this.context.getPackageName() + "/shared_prefs/";
		
		File oldDataFile = new File(dirName + "RestaurantContainerData.xml");
		File oldIndexFile= new File(dirName + "RestaurantContainerIndex.xml");
		
		// Migration runs only when both older unsuffixed files exist. It moves them to the current
		// user's names before getSharedPreferences opens those names, so the copied entries are
		// what gets loaded.
		if (oldDataFile.exists() && oldIndexFile.exists())
		{
			File newDataFile = new File(dirName + dataPrefsName +".xml");
			File newIndexFile= new File(dirName + indexPrefsName +".xml");
			
			try 
			{
				newDataFile.createNewFile();			
				newIndexFile.createNewFile();
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
			}
			
			try {
				Utils.copyFile(oldDataFile,newDataFile);
				Utils.copyFile(oldIndexFile,newIndexFile);
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			
			oldDataFile.delete();
			oldIndexFile.delete();
		}
		
		this.dataPrefs = this.context.getSharedPreferences(dataPrefsName, Context.MODE_PRIVATE);
		this.indexPrefs = this.context.getSharedPreferences(indexPrefsName, Context.MODE_PRIVATE);
		this.dataEditor = this.dataPrefs.edit();
		this.indexEditor = this.indexPrefs.edit();
		this.restaurantIds = new ArrayList<Integer>();
		
		Map<String,?> keys = this.indexPrefs.getAll();
        for(Map.Entry<String,?> entry : keys.entrySet())
        {
        	// Keys are written by Integer.toString, so decode reads them back as plain decimal
        	// ids.
        	Integer restaurantId = Integer.decode(entry.getKey());
        	this.restaurantIds.add(restaurantId);
        }
        
        // The list is sorted only here; ids saved later are appended at the end, so getIdAt
        // reflects that order until a new instance is built.
        Collections.sort(restaurantIds, new RestaurantIdComparator(this));
	}
	
	/**
	 * The context of the first call is kept; later calls return the same instance and ignore their
	 * argument until reset is called.
	 */
	public static RestaurantDatabase getInstance(Context context)
	{
		if (instance == null)
		{
			instance = new RestaurantDatabase(context);
		}
		
		return instance;
	}
	
	
	public static void reset()
	{
		instance = null;
	}
	
	
	/**
	 * Stores a restaurant only when its id is readable and not yet known. An id already present
	 * keeps its first stored JSON, so a changed copy from the server is not written.
	 */
	private void saveRestaurant(JSONObject restaurant)
	{
		if (restaurant == null)
		{
			Log.i("RestaurantDatabase", Thread.currentThread().getStackTrace()[1].getMethodName() );
		}
		
		// -1 marks an id that could not be read; such a restaurant is not stored but is still
		// logged below.
		int restaurantId = -1;
		try
		{
			restaurantId = restaurant.getInt("id");
		}
		catch(JSONException e)
		{
			Log.i("RestaurantDatabase", Thread.currentThread().getStackTrace()[1].getMethodName() );
			e.printStackTrace();
		}
		
		if ((!restaurantIds.contains(restaurantId))&&(restaurantId != -1))
		{
			restaurantIds.add(restaurantId);
			
			/*SAVE THE RESTAURANT JSON ALONGSIDE ITS ID*/
			indexEditor.putInt(Integer.toString(restaurantId), restaurantId);
			indexEditor.commit();
			String restaurantJson = restaurant.toString();
			dataEditor.putString(Integer.toString(restaurantId), restaurantJson);
			dataEditor.commit();
		}
		
		Log.i("New restaurant addded to DB: ",""+this.getCount());
		
		/*LOG USER INTERACTION WITH SYSTEM*/
		SharedPreferences prefs = this.context.getSharedPreferences("LoginSharedPreferences", Context.MODE_PRIVATE);
		
		Map<String, String> analyticsParams = new HashMap<String, String>();
		analyticsParams.put("user_id", String.valueOf(prefs.getInt("user_id", -1)));
		analyticsParams.put("restaurant_id", String.valueOf(restaurantId));
		
		Log.i("RestaurantDatabase", "RestaurantAdded" + analyticsParams);
	}
	
	/**
	 * Besides a missing id, null is also returned when the stored text is not valid JSON or
	 * Restaurant.fromJson throws; both failures are only logged.
	 */
	public Restaurant getRestaurant(int restaurantId)
	{
		/*RETURN THE RESTAURANT OR NULL IF THE RESTAURANT WITH THE GIVEN ID DOESN'T EXIST*/
		JSONObject restaurantJson = null;
		Restaurant restaurant = null;
		
		String restaurantString = dataPrefs.getString(Integer.toString(restaurantId), "");
		
		if (restaurantString != "")
		{
			try 
			{
				restaurantJson = new JSONObject(restaurantString);
			} 
			catch (JSONException e) 
			{
				Log.i("RestaurantDatabase", Thread.currentThread().getStackTrace()[1].getMethodName() );
				e.printStackTrace();
			}
			
			if (restaurantJson != null)
			{
				try 
				{
					restaurant = Restaurant.fromJson(restaurantJson);
				} 
				catch (Exception e) 
				{
					Log.i("RestaurantDatabase", Thread.currentThread().getStackTrace()[1].getMethodName() );
					e.printStackTrace();
				}
			}
		}
		
		return restaurant;
	}
	
	/**
	 * Expects a JSON object holding a "restaurants" array; if the text or that key does not parse,
	 * nothing is stored.
	 */
	public void loadRestaurants(String response)
	{
		JSONArray restaurants = null;
		
		try
		{
			JSONObject jsonResponse = new JSONObject(response);
			restaurants = jsonResponse.getJSONArray("restaurants");
		}
		catch (JSONException e)
		{
			Log.i("RestaurantDatabase", Thread.currentThread().getStackTrace()[1].getMethodName() );
			e.printStackTrace();
		}
		
		if ((restaurants != null) && (restaurants.length() > 0))
		{
			for (int i = 0; i < restaurants.length(); i++)
			{
				// Each element is handled on its own, so a failure on one is logged and the loop
				// moves on to the next.
				try
				{
					JSONObject r = (JSONObject)restaurants.get(i);
					Log.i("Restaurant JSON: ",r.toString());
					this.saveRestaurant(r);
				}
				catch (JSONException e)
				{
					Log.i("RestaurantDatabase", Thread.currentThread().getStackTrace()[1].getMethodName() );
					e.printStackTrace();
				}
			}
		}
	}
	
	public int getCount()
	{
		/*RETURN THE CURRENT NUMBER OF DURABLE DATA ITEMS IN THE CONTAINER */
		return restaurantIds.size();
	}
	
	public int getIdAt(int index)
	{
		/*RETURN THE ID OF THE DATA ITEM WITH THE GIVEN POSITION IN THE REPOSITORY OR -1 IF THE INDEX PARAMETER IS OUT OF BOUNDS*/
		int result = -1;
		
		if ((index >= 0) && (index < restaurantIds.size()))
		{
			result = restaurantIds.get(index);
		}
		else
		{
			Log.i("RestaurantDatabase", Thread.currentThread().getStackTrace()[1].getMethodName() );
		}
		
		return result;
	}
	
	/**
	 * Empties both files and the in-memory list. The instance keeps its file names and editors and
	 * stays usable, with getCount then 0.
	 */
	public void clear()
	{
		dataEditor.clear();
		indexEditor.clear();
		restaurantIds.clear();
		
		dataEditor.commit();
		indexEditor.commit();
		
		Log.i("RestaurantDatabase", "RestaurantsDeleted");
	}
	

}
