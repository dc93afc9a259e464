/*
 * Records analytics events and sessions in a local SQLite table and uploads them periodically in
 * batches through the Api "logEvents" method, deleting rows once the call succeeds. All database
 * work runs as Runnables posted to one HandlerThread, so LogSession, AnalyticsDataProvider and
 * LogUploader are used from one thread in posting order. init must run first, because its posted
 * task builds the three objects that later tasks use. Activity start and stop are logged as
 * session start and end, and LogData converts rows to and from ContentValues, cursors and maps.
 */
package galnofen.android.plugins;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.os.HandlerThread;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import galnofen.android.core.GalnofenContext;
import galnofen.android.core.api.Api;
import galnofen.android.core.api.ApiListener;
import galnofen.android.core.exception.GalnofenException;
import galnofen.android.core.plugin.BasePlugin;
import galnofen.android.core.plugin.anotations.Plugin;
import galnofen.android.util.Logger;

import org.json.JSONObject;

@Plugin(preload = true, version = "1.0")
public class AnalyticsPlugin extends BasePlugin implements
		galnofen.android.core.plugin.interfaces.AnalyticsPlugin
{
	private static final Logger log = new Logger(AnalyticsPlugin.class);
	private static final String KEY_LOGSIZE = "logSize";
	private static final String KEY_EVENTNAME = "ev";
	private static final String KEY_PARAMS = "params";
	private static final String KEY_TIMESTAMP = "ts";
	private static final String KEY_SESSIONID = "sid";
	private static final String KEY_CONTINUESECS = "continueSessionSecs";
	private static final String KEY_UPLOADSCHEDULE = "uploadIntervalSecs";

	/**
	 * This order fixes the cursor indexes that LogData(Cursor) reads: 0 id, 1 session ID, 2 event
	 * name, 3 parameter blob, 4 timestamp.
	 */
	private static final String[] COLUMNS = { AnalyticsSQLiteOpenHelper.PRIMARY_KEY,
			KEY_SESSIONID, KEY_EVENTNAME, KEY_PARAMS, KEY_TIMESTAMP, };

	/**
	 * The thread is started in its own initializer, before the handler field below is built, so
	 * getLooper has a looper to return. Uncaught exceptions on this thread are only logged.
	 */
	private final HandlerThread handlerThread = new HandlerThread("galnofen_analytics")
	{
		{
			setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler()
			{
				@Override
				public void uncaughtException(Thread thread, Throwable throwable)
				{
					log.e(new GalnofenException(throwable));
				}
			});
			start();
		}
	};
	private final Handler handler = new Handler(handlerThread.getLooper());
	private LogSession session;
	private AnalyticsDataProvider provider;
	private LogUploader uploader;

	@Override
	public void init()
	{

		// The work is posted rather than run inline so the database opens on the worker thread.
		// The queue runs tasks in order, so any task posted after init sees the objects built
		// here.
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				provider = new AnalyticsDataProvider(getGalnofenContext());
				session = new LogSession(getEnvars().optInt(KEY_CONTINUESECS, 60), provider);
				uploader = new LogUploader(provider);
			}
		});
		// The period comes from the uploadIntervalSecs environment variable, default 60. Each tick
		// only posts an upload task, so the upload itself also runs on the worker thread.
		getTaskScheduler().scheduleAtFixedRate(new Runnable()
		{
			public void run()
			{
				AnalyticsPlugin.this.upload();
			}
		}, getEnvars().optInt(KEY_UPLOADSCHEDULE, 60), true);
	}

	@Override
	public void logEvent(final String eventName, final Map<String, String> parameter)
	{
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				// The session ID is read when the task runs, not when logEvent is called. If no
				// session exists yet, this creates one along with its sess.start row.
				provider.save(new LogData(eventName, parameter, session.getSessionId()));
			}
		});
	}

	@Override
	public void onCreate(Activity activity)
	{
	}

	@Override
	public void onResume(Activity activity)
	{
	}

	@Override
	public void onStart(Activity activity)
	{
		logStartSession(activity);
	}

	@Override
	public void onStop(Activity activity)
	{
		logEndSession(activity);
	}

	@Override
	public void logStartSession(Context context)
	{
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				session.start();
			}
		});
	}

	@Override
	public void logEndSession(Context context)
	{
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				session.stop();
			}
		});
	}

	@Override
	public void onPause(Activity activity)
	{

	}

	@Override
	public void onRestart(Activity activity)
	{
	}

	@Override
	public void onDestroy(Activity activity)
	{
	}

	public void upload()
	{
		handler.post(new Runnable()
		{

			@Override
			public void run()
			{
				try
				{
					// The batch size comes from the logSize environment variable, default 10.
					// Failures are logged, and the rows stay stored for the next tick.
					uploader.upload(getEnvars().optInt(KEY_LOGSIZE, 10));
				}
				catch (Exception e)
				{
					log.d(e);
				}
			}
		});

	}

	private class LogUploader implements ApiListener
	{
		private AnalyticsDataProvider provider;
		/**
		 * Holds the batch while it is in flight; upload reads no new rows until apiSuccess or
		 * apiFailed clears it.
		 */
		private AtomicReference<LinkedList<LogData>> uploadData = new AtomicReference<LinkedList<LogData>>();

		private LogUploader(AnalyticsDataProvider provider)
		{
			this.provider = provider;
		}

		public void upload(int limit)
		{
			if (uploadData.get() == null)
			{
				// Returns at most limit rows; when the table is empty, nothing is put in flight.
				Cursor cur = provider.find(COLUMNS, limit);
				if (cur.getCount() > 0)
				{
					cur.moveToFirst();
					LinkedList<Map<String, Object>> list = new LinkedList<Map<String, Object>>();
					LinkedList<LogData> dataList = new LinkedList<AnalyticsPlugin.LogData>();
					// A row that fails to convert ends the loop, but the rows read before it are
					// still sent.
					try
					{
						while (!cur.isAfterLast())
						{
							LogData data = new LogData(cur);
							dataList.add(data);
							list.add(data.toMap());
							cur.moveToNext();
						}
					}
					catch (Exception e)
					{
						log.d(e);
					}
					if (list.size() > 0)
					{
						try
						{
							// The batch is set before execute so the listener callbacks can find
							// it. If execute throws, the batch is cleared so the next tick can try
							// again.
							uploadData.set(dataList);
							Api().withMethod("logEvents").withParams("events", list).withListeners(this).execute();
						}
						catch (Exception e)
						{
							uploadData.set(null);
							log.d(e);
						}
					}
				}
				cur.close();
			}
		}

		@Override
		public void apiSuccess(Api api)
		{
			List<LogData> dataList = uploadData.get();
			// Only the IDs of the rows that were sent are deleted, so events saved during the
			// upload stay for the next batch.
			String[] ids = new String[dataList.size()];
			for (int i = 0; i < dataList.size(); i++)
			{
				ids[i] = dataList.get(i).id;
			}
			provider.batchRemove(ids);
			uploadData.set(null);
		}

		@Override
		public void apiFailed(Api api, List<GalnofenException> e)
		{
			// Nothing is deleted on failure, so the same rows are picked up again by the next
			// upload.
			uploadData.set(null);
		}

	}

	/**
	 * Groups events under a random session ID and keeps that ID when the app returns within
	 * continueMillis of the last stop, which is continueSecs times 1000.
	 */
	public class LogSession
	{

		private final AnalyticsDataProvider provider;
		private int continueMillis = 3000;
		private final AtomicReference<String> sessionId = new AtomicReference<String>();
		private final AtomicLong lastSessionStopTime = new AtomicLong();

		public LogSession(int continueSecs, AnalyticsDataProvider provider)
		{
			continueMillis = continueSecs * 1000;
			this.provider = provider;
		}

		public String getSessionId()
		{
			if (sessionId.get() == null)
			{
				forceNewSession();
			}
			return sessionId.get();
		}

		public void start()
		{
			// lastSessionStopTime starts at 0, so the first start always opens a session. Example
			// with 60000 ms: a stop at 100000 followed by a start at 130000 gives a diff of 30000,
			// and the session continues. A start at 170000 gives 70000 and opens a new session.
			long diff = System.currentTimeMillis() - lastSessionStopTime.get();
			if (diff > continueMillis)
			{
				forceNewSession();
			}
		}

		public void stop()
		{
			lastSessionStopTime.set(System.currentTimeMillis());
			if (provider != null)
			{
				// When a session continues after a short gap, the next stop moves the existing
				// sess.end row's timestamp instead of adding a second row.
				int count = provider.hasEvent(getSessionId(), "sess.end");
				if (count > 0)
				{
					provider.updateEventTs(getSessionId(), "sess.end", System.currentTimeMillis());
				}
				else
				{
					provider.save(new LogData("sess.end", null, getSessionId()));
				}
			}
		}

		private void forceNewSession()
		{
			sessionId.set(UUID.randomUUID().toString());
			// The stop time is reset as well. Without that, a session created lazily by
			// getSessionId could be replaced at once by the next start.
			lastSessionStopTime.set(System.currentTimeMillis());
			if (provider != null)
			{
				provider.save(new LogData("sess.start", null, getSessionId()));
			}
		}

	}

	public class AnalyticsDataProvider
	{

		private SQLiteDatabase db;

		public AnalyticsDataProvider(GalnofenContext context)
		{
			AnalyticsSQLiteOpenHelper openHelper = new AnalyticsSQLiteOpenHelper(context);
			db = openHelper.getWritableDatabase();
		}

		public void save(LogData data)
		{
			try
			{
				// A LogData that fails to convert, such as one with a null event name, is logged
				// and dropped.
				db.insertOrThrow(AnalyticsSQLiteOpenHelper.TABLE, "", data.toContentValues());
			}
			catch (IOException e)
			{
				log.e(e);
			}
			catch (GalnofenException e)
			{
				log.e(e);
			}
		}

		public Cursor find(String[] columns, int limit)
		{
			// No order is given, so SQLite decides which rows come first; the limit is passed as
			// LIMIT text.
			return db.query(AnalyticsSQLiteOpenHelper.TABLE, columns, null, null, null, null, null,
					Integer.toString(limit));
		}

		public int hasEvent(String sessionId, String event)
		{
			// Returns the number of rows that match both the session ID and the event name; the
			// caller only checks it against zero.
			Cursor cur = db.query(AnalyticsSQLiteOpenHelper.TABLE, new String[0], KEY_SESSIONID + " = ? AND "
					+ KEY_EVENTNAME + " = ?", new String[] { sessionId, event }, null, null, null);
			int count = cur.getCount();
			cur.close();
			return count;
		}

		public void updateEventTs(String sessionId, String event, long ts)
		{
			ContentValues contentValues = new ContentValues();
			contentValues.put(KEY_TIMESTAMP, ts);
			db.update(AnalyticsSQLiteOpenHelper.TABLE, contentValues, KEY_SESSIONID + " = ? AND "
					+ KEY_EVENTNAME + " = ?", new String[] { sessionId, event });
		}

		public void batchRemove(String[] ids)
		{
			// All deletes share one transaction and are committed together. If any delete throws,
			// endTransaction runs without the success mark and none of the deletes is kept.
			db.beginTransaction();
			try
			{
				for (int i = 0; i < ids.length; i++)
				{
					db.delete(AnalyticsSQLiteOpenHelper.TABLE, AnalyticsSQLiteOpenHelper.PRIMARY_KEY + " = ?",
							new String[] { ids[i] });
				}
				db.setTransactionSuccessful();
			}
			finally
			{
				db.endTransaction();
			}
		}

	}

	private class AnalyticsSQLiteOpenHelper extends SQLiteOpenHelper
	{
		public static final String TABLE = "analytics";
		public static final String PRIMARY_KEY = "id";
		/**
		 * onCreate fills the placeholders in this order: table, id, session ID, event name,
		 * parameters, timestamp. The session ID and event name columns reject null.
		 */
		private static final String DATABASE_CREATE = "create table  %s ( "
				+ " %s integer primary key autoincrement, "
				+ " %s text not null, "
				+ " %s text not null, %s blob, %s long not null " + ");";

		protected AnalyticsSQLiteOpenHelper(GalnofenContext context)
		{
			super(context.getContext(),
					"GalnofenAnalytics" + "-" + context.getPackageName() + ".db", null, 3);
		}

		@Override
		public void onCreate(SQLiteDatabase sqLiteDatabase)
		{
			sqLiteDatabase.execSQL(String.format(DATABASE_CREATE, TABLE, PRIMARY_KEY, KEY_SESSIONID, KEY_EVENTNAME,
					KEY_PARAMS, KEY_TIMESTAMP));
		}

		@Override
		public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion)
		{

			// Only logs, so an existing table keeps its schema across version changes.
			log.d("Upgrading database from version " + oldVersion + " to " + newVersion + ".");

		}
	}

	public class LogData implements Serializable
	{

		/**
		 * Stays empty until the row is read back from the database; apiSuccess deletes rows by
		 * this value.
		 */
		private String id = "";
		private final String sessionId;
		private final String eventName;
		private Map<String, String> parameter;
		private long ts = System.currentTimeMillis();

		public LogData(Cursor cur)
		{
			this.id = cur.getString(0);
			this.sessionId = cur.getString(1);
			this.eventName = cur.getString(2);
			setParameter(cur.getBlob(3));
			this.ts = cur.getLong(4);
		}

		public LogData(String eventName, Map<String, String> parameter, String sessionId)
		{
			this.eventName = eventName;
			this.sessionId = sessionId;
			this.parameter = parameter;
		}

		/**
		 * Restores the map that toContentValues wrote. If the bytes cannot be read, the error is
		 * logged and parameter keeps its earlier value.
		 */
		@SuppressWarnings("unchecked")
		public void setParameter(byte[] bytes)
		{
			if (bytes != null)
			{
				ByteArrayInputStream in = null;
				ObjectInputStream objIn = null;
				try
				{
					in = new ByteArrayInputStream(bytes);
					objIn = new ObjectInputStream(in);
					Map<String, String> params = (Map<String, String>) objIn.readObject();
					parameter = new HashMap<String, String>();
					parameter.putAll(params);
				}
				catch (Exception e)
				{
					log.d(e);
				}
				finally
				{
					if (objIn != null)
					{
						try
						{
							objIn.close();
						}
						catch (IOException e)
						{
							log.d(e);
						}
					}
					if (in != null)
					{
						try
						{
							in.close();
						}
						catch (IOException e)
						{
							log.d(e);
						}
					}
				}

			}
		}

		private ContentValues toContentValues() throws IOException, GalnofenException
		{
			ContentValues contentValue = new ContentValues();

			if (eventName != null)
			{
				contentValue.put(KEY_EVENTNAME, eventName);
			}
			else
			{
				throw new GalnofenException("event name null");
			}
			if (parameter != null)
			{
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				ObjectOutputStream objOut = new ObjectOutputStream(out);
				// The map is copied into a HashMap before it is written, so setParameter reads
				// back a HashMap.
				objOut.writeObject(new HashMap<String, String>(parameter));
				objOut.close();
				out.close();
				contentValue.put(KEY_PARAMS, out.toByteArray());
			}
			contentValue.put(KEY_SESSIONID, sessionId);
			contentValue.put(KEY_TIMESTAMP, ts);
			return contentValue;
		}

		@SuppressWarnings("unused")
		private JSONObject toJson()
		{
			JSONObject json = null;
			try
			{
				json = new JSONObject();
				if (eventName != null)
				{
					json.put(KEY_EVENTNAME, eventName);
				}
				else
				{
					throw new GalnofenException("eventNameCannotBeNull");
				}
				if (parameter != null)
				{
					json.put(KEY_PARAMS, new JSONObject(parameter));
				}
				json.put(KEY_SESSIONID, sessionId);
				json.put(KEY_TIMESTAMP, ts);
			}
			catch (Exception e)
			{
				log.d(e);
				json = null;
			}

			return json;
		}

		/**
		 * Builds the map for one event in the logEvents request, with the keys ev, params, sid and
		 * ts. Returns null when the event name is null.
		 */
		private HashMap<String, Object> toMap()
		{
			HashMap<String, Object> json = null;
			try
			{
				json = new HashMap<String, Object>();
				if (eventName != null)
				{
					json.put(KEY_EVENTNAME, eventName);
				}
				else
				{
					throw new GalnofenException("eventNameCannotBeNull");
				}
				if (parameter != null)
				{
					json.put(KEY_PARAMS, parameter);
				}
				json.put(KEY_SESSIONID, sessionId);
				json.put(KEY_TIMESTAMP, ts);
			}
			catch (Exception e)
			{
				log.d(e);
				json = null;
			}

			return json;
		}
	}
}
