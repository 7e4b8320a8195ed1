/*
 * Plain holder for one request's response body and status code.
 */
package com.zalvotor.restaurantapp;

public class RestResult
{
	public String body;
	public int statusCode;
	
	public RestResult()
	{
		this.body = "";
		this.statusCode = -1;
	}
}
