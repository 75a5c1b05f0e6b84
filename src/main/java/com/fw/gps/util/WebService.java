/*
 * Sends one HTTP GET per call and hands the reply body to the registered listeners. SyncGet and
 * SyncGetReturnByThread both show an optional progress dialog, call get on a new thread and then
 * close the dialog on the main thread; they differ only in which thread runs the listeners. get
 * builds the URL, reads the body as UTF-8 and turns any error or non-200 status into null, which
 * receive drops.
 */
package com.fw.gps.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.fw.gps.yiwenneutral.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Client of the platform's server: an HTTP GET of server_address + method with the properties as
 * URL-encoded query parameters. The reply's body goes to the listeners with this request's id and
 * method. A failed request reaches no listener.
 */
public class WebService
{
	public interface WebServiceListener
	{
		void onWebServiceReceive(String method, int id, String result);
	}

	private Context context;
	private int id;
	private String method;
	private String loadingText;
	private ProgressDialog loadingDialog;
	private List<WebServiceListener> listeners = new LinkedList<WebServiceListener>();
	/**
	 * Bound to the main looper, so dialog work posted here runs on the UI thread whichever thread
	 * posts it.
	 */
	private Handler mainHandler = new Handler(Looper.getMainLooper());

	public WebService(Context context, int id, boolean showLoading, String method)
	{
		this(context, id, showLoading ? context.getString(R.string.loading) : null, method);
	}

	public WebService(Context context, int id, String loadingText, String method)
	{
		this.context = context;
		this.id = id;
		this.method = method;
		this.loadingText = loadingText;
	}

	public void addWebServiceListener(WebServiceListener listener)
	{
		listeners.add(listener);
	}

	/** Runs the request off the main thread and hands the reply to the listeners on the main thread. */
	public void SyncGet(final HashMap<String, Object> property)
	{
		// showLoading posts before the thread starts, and closeLoading is posted later to the same
		// queue, so the dialog is always created before it is dismissed.
		showLoading();
		new Thread()
		{
			@Override
			public void run()
			{
				final String result = get(property);
				mainHandler.post(new Runnable()
				{
					public void run()
					{
						closeLoading();
						receive(result);
					}
				});
			}
		}.start();
	}

	/**
	 * Runs the request on a new thread with a Looper and hands the reply to the listeners there, so
	 * a listener may wait on that thread and make a Toast.
	 */
	public void SyncGetReturnByThread(final HashMap<String, Object> property)
	{
		showLoading();
		new Thread()
		{
			@Override
			public void run()
			{
				Looper.prepare();
				String result = get(property);
				mainHandler.post(new Runnable()
				{
					public void run()
					{
						closeLoading();
					}
				});
				// Listeners run here on the worker thread before its loop starts; anything they
				// post to this looper runs once Looper.loop begins.
				receive(result);
				quitLooperAfter(4000);
				Looper.loop();
			}
		}.start();
	}

	/** Ends the current thread's Looper after the given time, long enough for a Toast made there to show. */
	public static void quitLooperAfter(int millis)
	{
		// new Handler() binds to the calling thread's Looper, so Looper.prepare must already have
		// run on that thread.
		new Handler().postDelayed(new Runnable()
		{
			public void run()
			{
				Looper.myLooper().quit();
			}
		}, millis);
	}

	private void receive(String result)
	{
		if (result == null)
			return;
		for (WebServiceListener listener : listeners)
			listener.onWebServiceReceive(method, id, result);
	}

	private void showLoading()
	{
		// ProgressDialog.show needs an Activity's window, so any other context gets no dialog.
		if (loadingText == null || !(context instanceof Activity))
			return;
		mainHandler.post(new Runnable()
		{
			public void run()
			{
				loadingDialog = ProgressDialog.show(context, null, loadingText);
			}
		});
	}

	private void closeLoading()
	{
		if (loadingDialog != null)
		{
			loadingDialog.dismiss();
			loadingDialog = null;
		}
	}

	private String get(HashMap<String, Object> property)
	{
		try
		{
			StringBuilder address = new StringBuilder(context.getString(R.string.server_address)).append(method);
			String separator = "?";
			// HashMap iteration order is unspecified, so the parameters may come in any order; for
			// example, method GetNewWarn with {ID=1} gives server_address + "GetNewWarn?ID=1".
			for (Map.Entry<String, Object> entry : property.entrySet())
			{
				// String.valueOf turns a null value into the text null.
				address.append(separator).append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
				separator = "&";
			}
			HttpURLConnection connection = (HttpURLConnection) new URL(address.toString()).openConnection();
			// The connection attempt gives up after 10 s and each read after 30 s; the resulting
			// exception reaches the catch and yields null.
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(30000);
			try
			{
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
					return null;
				InputStream in = connection.getInputStream();
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				for (int n; (n = in.read(buffer)) > 0; )
					body.write(buffer, 0, n);
				return body.toString("UTF-8");
			}
			finally
			{
				connection.disconnect();
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			return null;
		}
	}
}
