/*
 * Maps Counter entities to rows of the Counters table and back, and hands each counter's
 * per-interface stats to a StatDaoImpl that shares the same SQLiteDatabase. Every load path reads
 * columns in ALL_COLUMNS order through toEntity and then attaches stats with loadStats, so a
 * loaded counter always carries a StatsMap. Writes are split: insert stores both the row and the
 * stats, update touches only the row, and updateStats touches only the stats. Callers that change
 * both must therefore call both, as the renew methods in CounterDalImpl do.
 */
package com.telnelia.datalock.dal.impl.counter;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.telnelia.datalock.dal.CounterDao;
import com.telnelia.datalock.model.entity.Counter;
import com.telnelia.datalock.model.entity.StatsMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static com.telnelia.datalock.dal.impl.counter.CounterTableDescriptor.*;
import static com.telnelia.datalock.inventory.Util.asArray;

final class CounterDaoImpl implements CounterDao
{
	private final SQLiteDatabase db;
	private final StatDaoImpl statDao;

	private final String SELECTION_BY_ID = String.format(Locale.US, "%s = ?", _ID);
	private final String SELECTION_BY_NAME = String.format(Locale.US, "%s = ?", COUNTER_NAME);

	/**
	 * Counts rows by name, so counterExist is true for one or more matches; the name column has no
	 * unique constraint, so duplicates also count.
	 */
	private static final String COUNTER_EXISTS_QUERY =
			String.format(Locale.US, "select count(*) from %s where %s = ?", TABLE_NAME, COUNTER_NAME);

	public CounterDaoImpl(SQLiteDatabase db)
	{
		this.db = db;
		this.statDao = new StatDaoImpl(db);
	}

	@Override public boolean counterExist(String counterName)
	{
		Cursor cursor = db.rawQuery(COUNTER_EXISTS_QUERY, new String[] { counterName });

		try
		{
			// A count(*) query without grouping returns exactly one row, so moveToFirst needs no
			// check here.
			cursor.moveToFirst();
			long count = cursor.getLong(0);

			return count > 0;
		}
		finally
		{
			cursor.close();
		}
	}

	@Override
	public void insert(Counter counter)
	{
		ContentValues values = toContentValues(counter);
		// The row id returned by the insert is stored on the counter before its stats are written,
		// because stat rows reference it as their counter id.
		long counterId = db.insert(TABLE_NAME, null, values);
		counter.setId(counterId);

		statDao.update(counterId, counter.getStats());
	}

	@Override
	public void update(Counter counter)
	{
		ContentValues values = toContentValues(counter);
		db.update(TABLE_NAME, values, SELECTION_BY_ID, asArray(counter.getId()));
	}

	@Override public void updateStats(Counter counter)
	{
		statDao.update(counter.getId(), counter.getStats());
	}

	@Override
	public Counter loadById(long id)
	{
		Counter counter = null;

		String[] selectionArgs = asArray(id);
		Cursor cursor = db.query(TABLE_NAME, CounterTableDescriptor.ALL_COLUMNS, SELECTION_BY_ID, selectionArgs, null, null, null);

		try
		{
			// When no row matches, the method returns null and the caller must handle the missing
			// counter.
			if (cursor.moveToFirst())
			{
				counter = toEntity(cursor);
				// load stats
				loadStats(counter);
			}
		}
		finally
		{
			cursor.close();
		}

		return counter;
	}

	@Override
	public Counter loadByName(String counterName)
	{
		Counter counter = null;

		String[] selectionArgs = asArray(counterName);
		Cursor cursor = db.query(TABLE_NAME, CounterTableDescriptor.ALL_COLUMNS, SELECTION_BY_NAME, selectionArgs, null, null, null);

		try
		{
			// If several rows share the name, only the first row the query returns is loaded.
			if (cursor.moveToFirst())
			{
				counter = toEntity(cursor);
				// load stats
				loadStats(counter);
			}
		}
		finally
		{
			cursor.close();
		}

		return counter;
	}

	@Override
	public Map<String, Counter> loadByName(String[] counterNames)
	{
		Map<String, Counter> counters;
		// The names array both sizes the placeholder list and supplies the bound arguments, so
		// placeholders and names line up one to one.
		Cursor cursor = db.query(TABLE_NAME, CounterTableDescriptor.ALL_COLUMNS, in(COUNTER_NAME, counterNames.length), counterNames, null, null, null);

		try
		{
			counters = new HashMap<>();

			cursor.moveToFirst();
			while (!cursor.isAfterLast())
			{
				Counter counter = toEntity(cursor);
				loadStats(counter);

				// Results are keyed by name. Names with no row are simply absent, and an empty
				// cursor yields an empty map.
				counters.put(counter.getName(), counter);

				cursor.moveToNext();
			}
		}
		finally
		{
			cursor.close();
		}

		return counters;
	}

	@Override
	public final List<Counter> loadAll()
	{
		List<Counter> counters = new ArrayList<Counter>();
		Cursor cursor = loadAllQuery();

		try
		{
			cursor.moveToFirst();
			while (!cursor.isAfterLast())
			{
				Counter counter = toEntity(cursor);
				// load stats
				loadStats(counter);

				counters.add(counter);

				cursor.moveToNext();
			}
		}
		finally
		{
			cursor.close();
		}

		return counters;
	}

	@Override
	public int delete(long id)
	{
		// Stat rows are removed before the counter row. The returned count covers only the deleted
		// counter rows.
		statDao.deleteByCounterId(id);
		return db.delete(TABLE_NAME, SELECTION_BY_ID, asArray(id));
	}

	/**
	 * Reads by position, so this order must match CounterTableDescriptor.ALL_COLUMNS: the id is at
	 * 0, the name at 1, and so on through deactivateAtMinute at 12.
	 */
	private Counter toEntity(Cursor cursor)
	{
		Counter counter = new Counter();

		int index = 0;

		counter.setId(cursor.getLong(index++));
		counter.setName(cursor.getString(index++));
		counter.setBytesLimit(cursor.getLong(index++));
		// A NULL reset cron is read as an empty string, while the four activation fields below
		// keep NULL as a null Integer. The index is advanced on its own line because it must move
		// whether or not the value was NULL.
		counter.setResetCron(cursor.isNull(index) ? "" : cursor.getString(index));
		index++;
		counter.setLastRenewDate(cursor.getLong(index++));
		counter.setDisableDataOnLimit(cursor.getInt(index++) > 0);
		counter.setDisableDataOnRenew(cursor.getInt(index++) > 0);
		counter.setEnableDataOnRenew(cursor.getInt(index++) > 0);
		counter.setDataDisabledNotification(cursor.getInt(index++) > 0);

		counter.setActivateAtHour(cursor.isNull(index) ? null : cursor.getInt(index));
		index++;
		counter.setActivateAtMinute(cursor.isNull(index) ? null : cursor.getInt(index));
		index++;
		counter.setDeactivateAtHour(cursor.isNull(index) ? null : cursor.getInt(index));
		index++;
		counter.setDeactivateAtMinute(cursor.isNull(index) ? null : cursor.getInt(index));

		return counter;
	}

	/**
	 * The id is left out, so insert lets SQLite assign it and update never changes it. Booleans
	 * are stored as 1 or 0, and toEntity reads them back with "> 0".
	 */
	private ContentValues toContentValues(Counter counter)
	{
		ContentValues values = new ContentValues();

		values.put(COUNTER_NAME, counter.getName());
		values.put(BYTES_LIMIT, counter.getBytesLimit());
		values.put(RESET_CRON, counter.getResetCron());
		values.put(LAST_RENEW_DATE, counter.getLastRenewDate());
		values.put(DISABLE_DATA_ON_LIMIT, counter.isDisableDataOnLimit() ? 1 : 0);
		values.put(DISABLE_DATA_ON_RENEW, counter.isDisableDataOnRenew() ? 1 : 0);
		values.put(ENABLE_DATA_ON_RENEW, counter.isEnableDataOnRenew() ? 1 : 0);
		values.put(DATA_DISABLED_NOTIFICATION, counter.isDataDisabledNotification() ? 1 : 0);
		values.put(ACTIVATE_AT_HOUR, counter.getActivateAtHour());
		values.put(ACTIVATE_AT_MINUTE, counter.getActivateAtMinute());
		values.put(DEACTIVATE_AT_HOUR, counter.getDeactivateAtHour());
		values.put(DEACTIVATE_AT_MINUTE, counter.getDeactivateAtMinute());

		return values;
	}

	private Cursor loadAllQuery()
	{
		return db.query(TABLE_NAME, CounterTableDescriptor.ALL_COLUMNS, null, null, null, null, null);
	}

	private StatsMap loadStats(long counterId)
	{
		return statDao.loadByCounterId(counterId);
	}

	private void loadStats(Counter counter)
	{
		StatsMap statsMap = loadStats(counter.getId());
		counter.setStats(statsMap);
	}

	/**
	 * Example: count 3 gives "counterName IN (?,?,?)", with the comma skipped after the last
	 * placeholder.
	 */
	private String in(String column, int count)
	{
		StringBuilder builder = new StringBuilder(32);

		builder.append(column).append(" IN (");

		for (int i = 0; i < count; ++i)
		{
			builder.append('?');
			if (i != (count - 1))
			{
				builder.append(',');
			}
		}

		builder.append(')');

		return builder.toString();
	}

}
