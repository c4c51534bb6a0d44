/*
 * Stores each counter's per-interface byte statistics in the Stats table, linked to a counter by
 * counterId. update upserts one row per interface: it looks for an existing row by counter and
 * interface name, then inserts or updates accordingly. loadByCounterId rebuilds a StatsMap from
 * all rows of one counter.
 */
package com.telnelia.datalock.dal.impl.counter;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.telnelia.datalock.model.entity.Stat;
import com.telnelia.datalock.model.entity.StatsMap;

import java.util.Collection;
import java.util.Locale;

import static com.telnelia.datalock.dal.impl.counter.StatsTableDescriptor.*;
import static com.telnelia.datalock.inventory.Util.asArray;

final class StatDaoImpl
{
	private final static String TABLE = StatsTableDescriptor.TABLE_NAME;
	private final SQLiteDatabase db;

	public StatDaoImpl(SQLiteDatabase db)
	{
		this.db = db;
	}

	/**
	 * Each Stat gets its id and counter id set in place, so after the call the caller's StatsMap
	 * reflects the stored rows. Stats absent from the map are left untouched in the table.
	 */
	public void update(long counterId, StatsMap stats)
	{
		Collection<Stat> statList = stats.getMap().values();

		for (Stat stat : statList)
		{
			Long statId;

			String interfaceName = stat.getInterfaceName();

			statId = loadStatId(counterId, interfaceName);

			stat.setId(statId);
			stat.setCounterId(counterId);

			ContentValues values = toContentValues(stat);

			// A null id means no row exists yet for this counter and interface. For example, the
			// first update of a new interface inserts a row, and later updates overwrite that same
			// row.
			if (statId == null)
			{
				statId = db.insert(TABLE, null, values);
				stat.setId(statId);
			}
			else
			{
				db.update(TABLE, values, _ID + " = " + statId, null);
			}
		}
	}
	
	public StatsMap loadByCounterId(long counterId) 
	{
		StatsMap statsMap;
		
		String selection = COUNTER_ID + " = " + counterId;
		Cursor cursor = db.query(TABLE, StatsTableDescriptor.ALL_COLUMNS, selection, null, null, null, null);
			
		try
		{
			statsMap = new StatsMap();
			
			cursor.moveToFirst();
			while (!cursor.isAfterLast())
			{
				Stat stat = toEntity(cursor);
				statsMap.put(stat);
				
				cursor.moveToNext();
			}
		}
		finally
		{
			cursor.close();
		}
		
		return statsMap;
	}

	public int deleteByCounterId(long counterId)
	{
		String whereClause = COUNTER_ID + " = ?";
		final String[] whereArgs = asArray(counterId);
		
		return db.delete(TABLE, whereClause, whereArgs);
	}

	private ContentValues toContentValues(Stat stat)
	{
		ContentValues values = new ContentValues();
		
		values.put(COUNTER_ID, stat.getCounterId());
		values.put(INTERFACE_NAME, stat.getInterfaceName());
		values.put(BYTES_COUNTED, stat.getBytesCounted());
		values.put(BYTES_LAST_SYSTEM_VALUE, stat.getBytesLastSystemValue());
		
		return values;
	}

	/**
	 * Reads by position, matching the order of StatsTableDescriptor.ALL_COLUMNS: id, counter id,
	 * interface name, bytes counted, last system value.
	 */
	private Stat toEntity(Cursor cursor) 
	{
		Stat stat = new Stat();
		
		stat.setId(cursor.getLong(0));
		stat.setCounterId(cursor.getLong(1));
		stat.setInterfaceName(cursor.getString(2));
		stat.setBytesCounted(cursor.getLong(3));
		stat.setBytesLastSystemValue(cursor.getLong(4));
		
		return stat;
	}

	private Long loadStatId(long counterId, String interfaceName)
	{
		Long id = null;

		String selection = String.format(Locale.US, "%s = %d and %s = ?", COUNTER_ID, counterId, INTERFACE_NAME);
		String[] selectionArgs = new String[] { String.valueOf(interfaceName) };
		String[] columns = new String[] { _ID };

		Cursor cursor = db.query(TABLE, columns, selection, selectionArgs, null, null, null);

		try
		{
			if (cursor.moveToFirst())
			{
				id = cursor.getLong(0);
			}
		}
		finally
		{
			cursor.close();
		}

		return id;
	}
}
