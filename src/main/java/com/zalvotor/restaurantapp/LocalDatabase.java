/*
 * Keeps received orders in two SharedPreferences files scoped to the current user and restaurant:
 * an index whose keys are order ids, and a data file mapping each id to the order's JSON text. A
 * singleton loads the index into a sorted in-memory id list when it is built. storeOrders parses a
 * server response and hands each entry to storeOrder, which accepts only unseen ids, stamps a
 * receive time, persists both files and then announces the order. getOrder and updateOrder read
 * and rewrite data entries, and clearOrders empties the files and the list together.
 */
package com.zalvotor.restaurantapp;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.zalvotor.restaurantapp.model.Order;
import com.zalvotor.restaurantapp.notify.Utils;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocalDatabase {

  /**
   * Built by the first getInstance call and dropped only by reset. The user and restaurant scope
   * is read once, at construction, so a new scope takes effect only after reset.
   */
  private static LocalDatabase instance;

  /**
   * Sorted ascending when loaded. storeOrder appends new ids at the end without sorting again.
   */
  private ArrayList<Integer> orderIds;
  private SharedPreferences indexPrefs;
  private SharedPreferences dataPrefs;
  private SharedPreferences.Editor indexEditor;
  private SharedPreferences.Editor dataEditor;
  private Context context;
  private int userId = -3;
  private int restaurantId = -3;

  private LocalDatabase(Context context) {
	  this.context = context;
	  userId = Utils.getUserId(context);
	  restaurantId = Utils.getRestaurantId(context);
	  // The two ids are joined with no separator; for example, user 12 and restaurant 3 give
	  // DatabaseContainerData123 and DatabaseContainerIndex123.
	  String dataPrefName = "DatabaseContainerData" + String.valueOf(userId) + String.valueOf(restaurantId);
	  String indexPrefName = "DatabaseContainerIndex" + String.valueOf(userId) + String.valueOf(restaurantId);
	  
	  String path = "/data/data/" + context.getPackageName() + "/shared_prefs/";

	  File olddata = new File(path + "DatabaseContainerData.xml");
      File oldindex = new File(path + "DatabaseContainerIndex.xml");
		
	  // Move the legacy unscoped preference files to the scoped ones
	  if(olddata.exists() && oldindex.exists()) {
		File newdata = new File(path + dataPrefName + ".xml");
		File newIndex = new File(path + indexPrefName + ".xml");
		try {
			newdata.createNewFile();
			newIndex.createNewFile();
		}catch (IOException e) {
			e.printStackTrace();
		}
		try{
			Utils.copyFile(olddata, newdata);
			Utils.copyFile(oldindex, newIndex);
		}catch (IOException e) {
			e.printStackTrace();
		}
		// The legacy files are deleted even when the copy threw, so this migration is attempted
		// once at most.
		olddata.delete();
		oldindex.delete();
	}
	
	// Opened only after the migration, so these preferences load the copied files.
	dataPrefs = context.getSharedPreferences(dataPrefName, android.content.Context.MODE_PRIVATE);
	indexPrefs = context.getSharedPreferences(indexPrefName, android.content.Context.MODE_PRIVATE);
    dataEditor = dataPrefs.edit();
    indexEditor = indexPrefs.edit();
    
    orderIds = new ArrayList<Integer>();
    // Each index key is an order id written as decimal text, so decoding the keys alone rebuilds
    // the list; the stored values are not needed.
    Map<String, ?> indexMap = indexPrefs.getAll();
    Iterator it = indexMap.entrySet().iterator();
    
    while(it.hasNext()) {
    	Map.Entry pair = (Map.Entry)it.next();
    	String key = (String) pair.getKey();
    	Integer value = Integer.decode(key);
    	orderIds.add(value);
    }

    Collections.sort(orderIds, new IdComparator(this));
  }
  
  public static LocalDatabase getInstance(Context context) {

    if (instance==null) instance = new LocalDatabase(context);
    return instance;
  }
  
  public static void reset() {
	  
	  instance = null;
  }
  
  /**
   * Entries whose id cannot be read, or that are already indexed, are neither stored nor
   * announced. A new id is committed to the index first and may raise the last order id. It then
   * gets a UTC time_received stamp with milliseconds and a trailing Z and is committed to the data
   * file. Only after that is the new-order broadcast sent and the ringer service started, so
   * receivers can already read the order.
   */
  private void storeOrder(JSONObject json) {
	  
	if (json==null) Log.i("LocalDatabase", Thread.currentThread().getStackTrace()[1].getMethodName());

	int orderId = -1;

	try {
	    orderId = json.getInt("id");
	}catch (JSONException e) {
	    Log.i("LocalDatabase", Thread.currentThread().getStackTrace()[1].getMethodName());
	    e.printStackTrace();
	}

	if (!orderIds.contains(orderId) && orderId!=-1) { //if it's a new order
	  orderIds.add(orderId);
	  indexEditor.putInt(Integer.toString(orderId), orderId);
	  indexEditor.commit();//index prefs

	  // Keeps the largest id seen; for example, a stored 50 and an incoming 48 leave 50.
	  if(Utils.getLastOrderId(context) < orderId){
	    Utils.setLastOrderId(context, orderId);
	   }
	  SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
	  sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
	  Date date = new Date();

	  try {
	     json.put("time_received", sdf.format(date));
	  }catch (JSONException e) {
	    Log.i("LocalDatabase", Thread.currentThread().getStackTrace()[1].getMethodName());
	    e.printStackTrace();
	  }
	  String jsonString = json.toString();//order's full prefs
	  dataEditor.putString(Integer.toString(orderId), jsonString);
	  dataEditor.commit();
	  
	  Intent i = new Intent();
	  i.setAction("com.gloriafood.restaurantApp.NEW_ORDER_ARRIVED");	  
	  context.sendBroadcast(i);
	  
	  Intent ringerIntent = new Intent(context, ServiceRinger.class);
	  context.startService(ringerIntent);
	 }
		  
	 // These lines run for every entry, duplicates included, and only log. The ids here come from
	 // the login preferences, not from the instance fields.
	 Log.i("New order addded to DB: ", "" + getOrderCount());
	 	SharedPreferences loginsettings = context.getSharedPreferences("LoginSharedPreferences", Context.MODE_PRIVATE);

		Map<String, String> fields = new HashMap<String, String>();
	    int userId = loginsettings.getInt("user_id", -1);
	    int restaurantId = loginsettings.getInt("restaurant_id", -1);
	    fields.put("user_id", String.valueOf(userId));
	    fields.put("restaurant_id", String.valueOf(restaurantId));
	    fields.put("order_id", String.valueOf(orderId));
	    Log.i("LocalDatabase", "OrderAdded " + fields);
  }
  
  
  /**
   * Returns null when nothing is stored for the id or when JSON or Order parsing fails. Failures
   * are logged, not thrown.
   */
  public Order getOrder(int orderId) {

    Order order = null;

    String json = dataPrefs.getString(Integer.toString(orderId), "");
    if(json != "")
    {
     	JSONObject orderJson = null;
	    try
	    {
	      orderJson = new JSONObject(json);
	    }
	    catch(JSONException e1)
	    {
	      Log.i("LocalDatabase", Thread.currentThread().getStackTrace()[1].getMethodName());
	      e1.printStackTrace();
	    }
	    
	    if(orderJson!=null)
	    {
	      try
	      {
	        order = Order.fromJson(orderJson);
	      }
	      catch(ParseException e)
	      {
	        Log.i("LocalDatabase", Thread.currentThread().getStackTrace()[1].getMethodName());
	        e.printStackTrace();
	      }
	    }
    }
    return order;
  }
  
  /**
   * Rewrites the stored JSON only for ids already in the index. A null order, an unknown id or a
   * null toJson result changes nothing and at most logs.
   */
  public void updateOrder(Order order) {
	  
	// Log invalid parameters
	if (order==null) Log.i("LocalDatabase", Thread.currentThread().getStackTrace()[1].getMethodName());
	else {
      if (order.getId()==-1) Log.i("LocalDatabase", Thread.currentThread().getStackTrace()[1].getMethodName());
    
      //If such order is already in DB
      if (orderIds.contains(order.getId())) {

        JSONObject json = order.toJson();
        if (json==null) Log.i("LocalDatabase", Thread.currentThread().getStackTrace()[1].getMethodName());
        else {
    	    String jsonString = json.toString();
    	  
    	    //save to DB (using String and key as order id)
    	    dataEditor.putString(Integer.toString(order.getId()), jsonString);
    	    dataEditor.commit();
        }
      }
	}
  }

  
  /**
   * Expects a JSON object with an entries array. Unparsable text, or a missing or empty array,
   * stores nothing.
   */
  public void storeOrders(String response) {
	  
	JSONArray orders = null;
	  
	try {
	    JSONObject json = new JSONObject(response);
	    orders = json.getJSONArray("entries");
	}catch (JSONException e) {
	    Log.i("LocalDatabase", Thread.currentThread().getStackTrace()[1].getMethodName());
	    e.printStackTrace();
	}
	
	if (orders!=null) {
	  if (orders.length()>0) {
	    //Part of first time use wizard
	    SharedPreferences loginsettings = context.getSharedPreferences("LoginSharedPreferences", Context.MODE_PRIVATE);
	    Boolean isFirstTimeUse = loginsettings.getBoolean("FirstTimeUse", true);
	    // During first-time use, a non-empty batch moves the wizard to step 4 and flags another
	    // order. At step 2, more than one entry is needed; for example, step 2 with one entry
	    // leaves the step at 2.
	    if(isFirstTimeUse)
	    {
	      SharedPreferences.Editor editor = loginsettings.edit();
	      int firstTimeStep = loginsettings.getInt("FirstTimeStep", -1);
	      if(firstTimeStep == 2){
	        if(orders.length() > 1){
	          editor.putBoolean("FirstTimeAnotherOrder", true);
	          editor.putInt("FirstTimeStep", 4);
	          editor.commit();
	        }
	      }
	      else{
	        if(orders.length() > 0){
	          editor.putBoolean("FirstTimeAnotherOrder", true);
	          editor.putInt("FirstTimeStep", 4);
	          editor.commit();
	        }
	      }
	    }
	    for (int i=0; i<orders.length(); i++) {//fetch array entry by entry
	      try {
	        JSONObject json = (JSONObject) orders.get(i);
	    	Log.i("Order JSON: ", json.toString());
	        storeOrder(json);
	      }catch (JSONException e) {
	    	Log.i("LocalDatabase", Thread.currentThread().getStackTrace()[1].getMethodName());
	    	e.printStackTrace();
	      }
	    }
	  }
	}
  }
  
  
  public int getOrderCount() {

    return orderIds.size();
  }
  
  public int getOrderId(int orderIndex) {

    if (orderIndex>=0 && orderIndex<orderIds.size())
      return orderIds.get(orderIndex);
    else {
      Log.i("LocalDatabase", Thread.currentThread().getStackTrace()[1].getMethodName());
      return -1;
    }
  }
  
  /**
   * Clears the two files and the in-memory list together so they stay in step. The last order id
   * kept by Utils is left as it is.
   */
  public void clearOrders() {
	  
	dataEditor.clear();
    indexEditor.clear();
    orderIds.clear();
    dataEditor.commit();
    indexEditor.commit();
    Log.i("LocalDatabase", "OrderDeleted");
  }
}
