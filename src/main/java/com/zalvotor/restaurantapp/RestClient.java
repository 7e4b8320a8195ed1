/*
 * Sends one HTTP request built from a URL, a list of parameters and a list of headers, and keeps
 * the status and body of the response for the caller to read afterwards. Callers set the URL, add
 * parameters and headers, then call send with a method. send turns the parameters into a query
 * string for GET or a JSON body for POST and PUT. execute then runs the request through
 * getHttpClient and stores the results in the instance fields.
 */
package com.zalvotor.restaurantapp;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONObject;

public class RestClient 
{
	private String url;
	/**
	 * Stays 0 until a response arrives, and keeps its previous value when a later request fails
	 * before getting one.
	 */
	private int statusCode;
	private String reasonPhrase;
	/**
	 * Null until a response with an entity has been read; a response without an entity leaves it
	 * unchanged.
	 */
	private String responseBody;
	/**
	 * Used as the GET query string or as the POST and PUT JSON body; DELETE sends none of them.
	 */
	private ArrayList<NameValuePair> params;
	private ArrayList<NameValuePair> headers;
	private static HttpClient sharedClient = null;
	
	public RestClient()
	{
		this.url 	 = null;
		this.params  = new ArrayList<NameValuePair>();
		this.headers = new ArrayList<NameValuePair>();
		// Every request carries these two headers first; addHeader appends more, and a repeated
		// name is sent twice rather than replaced.
		addHeader("Accept","application/json");
		addHeader("Content-Type","application/json; charset=UTF-8");
	}
	
	/**
	 * Reads the stream line by line and appends a newline after each line, so CRLF endings become
	 * LF and any non-empty body ends with a newline. It decodes with the platform default charset.
	 * On a read error it returns the text read so far, and the stream is closed in every case.
	 */
	private static String readStream(InputStream inputStream)
	{
		BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
		StringBuilder stringBuilder = new StringBuilder();
		String line = null;
		
		try
		{
			while ((line = reader.readLine()) != null)
			{
				stringBuilder.append(line + "\n");
			}
		}
		catch (IOException e)
		{
			Log.i("RestClient", Thread.currentThread().getStackTrace()[1].getMethodName() );
			e.printStackTrace();
		}
		finally
		{
			try
			{
				inputStream.close();
			}
			catch (IOException e)
			{
				Log.i("RestClient", Thread.currentThread().getStackTrace()[1].getMethodName() );
				e.printStackTrace();
			}
		}
		
		return stringBuilder.toString();
	}
	
	/**
	 * Records the status code and reason phrase before reading the body. A ClientProtocolException
	 * or IOException shuts down the client's connection manager and is swallowed, so send returns
	 * normally and the fields keep whatever they held at the point of failure.
	 */
	private void execute(HttpUriRequest request, String url)
	{
		HttpClient client = this.getHttpClient();
		try
		{
			HttpResponse response = client.execute(request);
			this.statusCode   = response.getStatusLine().getStatusCode();
			this.reasonPhrase = response.getStatusLine().getReasonPhrase();
			HttpEntity entity = response.getEntity();
			
			if (entity != null)
			{
				InputStream instream = entity.getContent();
				this.responseBody = readStream(instream);
			
				instream.close();
			}
		}
		catch (ClientProtocolException e)
		{
			client.getConnectionManager().shutdown();
			e.printStackTrace();
		}
		catch (IOException e)
		{
			client.getConnectionManager().shutdown();
			e.printStackTrace();
		}
	}
	
	public String getResponseBody()
	{
		return this.responseBody;
	}
	
	/**
	 * Requires setUrl to have been called first. Each branch copies all headers onto the request;
	 * the parameter and header lists are read but not cleared, so they carry over to the next send
	 * on the same instance.
	 */
	public void send(HttpMethod method)
	{
		try
		{
			switch (method)
			{
				case GET:
				{
					String combinedParams = "";
					if (!params.isEmpty())
					{
						combinedParams += "?";
						for (NameValuePair p : params)
						{
							// Only values are URL-encoded; names go in as given. Example: params
							// (q, "pizza hut") and (n, "2") give "?q=pizza+hut&n=2".
							String paramString = p.getName() + "=" + URLEncoder.encode(p.getValue(),"UTF-8");
							// A length of 1 means only the "?" is present, so the first pair gets
							// no leading ampersand.
							if (combinedParams.length() > 1)
							{
								combinedParams  += "&" + paramString;
							}
							else
							{
								combinedParams += paramString;
							}
						}
					}
					
					HttpGet request = new HttpGet(url + combinedParams);
					
					for (NameValuePair h : headers)
					{
						request.addHeader(h.getName(), h.getValue());
					}
					
					execute(request,url);
					break;
				}
				case POST:
				{
					HttpPost request = new HttpPost(url);
					
					for (NameValuePair h : headers)
					{
						request.addHeader(h.getName(), h.getValue());
					}
					
					// Every value becomes a JSON string, and a repeated name keeps only its last
					// value: params (a,1) and (a,2) give {"a":"2"}.
					JSONObject param = new JSONObject();
					for (NameValuePair p : params)
					{
						param.put(p.getName(), p.getValue());
					}
					StringEntity jsonStringEntity = new StringEntity(param.toString(), "UTF-8");
					
					// With no params the request has no body at all rather than an empty {}
					// object.
					if (!params.isEmpty())
					{
						request.setEntity(jsonStringEntity);
					}
					
					execute(request,url);
					break;
				}
				case PUT:
				{
					HttpPut request = new HttpPut(url);
					
					for (NameValuePair h : headers)
					{
						request.addHeader(h.getName(), h.getValue());
					}
					
					JSONObject param = new JSONObject();
					for (NameValuePair p : params)
					{
						param.put(p.getName(), p.getValue());
					}
					StringEntity jsonStringEntity = new StringEntity(param.toString(), "UTF-8");
					
					if (!params.isEmpty())
					{
						request.setEntity(jsonStringEntity);
					}
					
					execute(request,url);
					break;
				}
				case DELETE:
				{
					HttpDelete request = new HttpDelete(url);
					
					for (NameValuePair h : headers)
					{
						request.addHeader(h.getName(), h.getValue());
					}
					
					execute(request,url);
					break;
				}
			}
		}
		catch (Throwable e)
		{
			// Passes the original throwable on unchanged, so checked exceptions such as an
			// encoding or JSON error reach the caller without being declared or wrapped.
			throw RestClient.<RuntimeException>rethrow(e);
		}
	}
	
	public void setUrl(String url)
	{
		this.url = url;
	}
	
	public void addParam(String name, String value)
	{
		params.add(new BasicNameValuePair(name,value));
	}
	
	public int getStatusCode()
	{
		return this.statusCode;
	}

	public void addHeader(String name, String value)
	{
		headers.add(new BasicNameValuePair(name,value));
	}
	
	
	/**
	 * Builds a client that speaks HTTP/1.1 with UTF-8 content, registers plain sockets on port 80
	 * and the default SSL factory on port 443, and uses a thread-safe connection manager.
	 */
	public HttpClient getHttpClient()
	{
		HttpClient ret;
		
		if(sharedClient != null)
		{
			ret = sharedClient;
		}
		else
		{
			
			try
			{
				final HttpParams params = new BasicHttpParams();
				HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
				HttpProtocolParams.setContentCharset(params, "UTF-8");
				
				SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
				
				SchemeRegistry registry = new SchemeRegistry();
				registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
				registry.register(new Scheme("https", sf, 443));

				ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);

				DefaultHttpClient client = new DefaultHttpClient(ccm, params);
				ret = client;
				
				UsernamePasswordCredentials creds = new UsernamePasswordCredentials("tester", "PASSWORD_PLACEHOLDER");
				// Offered only to the host of this client's url, on any port and realm.
				client.getCredentialsProvider().setCredentials(new AuthScope(URI.create(url).getHost(), AuthScope.ANY_PORT), creds);
			}
			catch (Exception e)
			{
				// Any failure while building falls back to a default client with no credentials
				// registered. This includes URI.create throwing because url is null or cannot be
				// parsed.
				Log.i("RestClient", Thread.currentThread().getStackTrace()[1].getMethodName() );
				ret = new DefaultHttpClient();
			}
		}
		
				return ret;
	}
	
	/* Rethrows any throwable, checked or not, without declaring it */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}
}
