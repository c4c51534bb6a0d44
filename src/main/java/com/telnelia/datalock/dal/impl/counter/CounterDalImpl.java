/*
 * Exposes counter storage to the rest of the app by wrapping each request in a DaoOperation
 * callback that receives a CounterDao. doReadableOperation and doWritableOperation hand that
 * callback to the inherited BaseDal database operations, which supply the SQLiteDatabase. Each
 * call builds a new CounterDaoImpl around that database, so no DAO is kept between calls. The two
 * renew methods run several DAO steps inside one writable operation: reload the counter, reset it,
 * write its row, then write its stats.
 */
package com.telnelia.datalock.dal.impl.counter;

import android.database.sqlite.SQLiteDatabase;

import com.telnelia.database.sqlite.DbHelper;
import com.telnelia.datalock.dal.CounterDal;
import com.telnelia.datalock.dal.CounterDao;
import com.telnelia.datalock.dal.impl.BaseDal;
import com.telnelia.datalock.model.entity.Counter;
import com.telnelia.datalock.model.entity.CounterNames;

import java.util.List;
import java.util.Map;

public final class CounterDalImpl extends BaseDal implements CounterDal
{
	public CounterDalImpl(DbHelper dbHelper)
	{
		super(dbHelper);
	}

	@Override
	public boolean counterExist(final String counterName)
	{
		return this.doReadableOperation(new DaoOperation<Boolean>()
		{
			@Override
			public Boolean daoOperation(CounterDao dao)
			{
				return dao.counterExist(counterName);
			}
		});
	}

	@Override
	public void insert(final Counter counter)
	{
		this.doWritableOperation(new DaoOperation<Void>()
		{
			@Override
			public Void daoOperation(CounterDao dao)
			{
				dao.insert(counter);
				return null;
			}
		});
	}

	/**
	 * All counters in the list go through one writable operation. Each one passes through
	 * CounterDaoImpl.insert, which also gives the counter its new row id and writes its stats.
	 */
	@Override
	public void insert(final List<Counter> counters)
	{
		this.doWritableOperation(new DaoOperation<Void>()
		{
			@Override
			public Void daoOperation(CounterDao dao)
			{
				for (Counter counter : counters)
				{
					dao.insert(counter);
				}
				return null;
			}
		});
	}

	@Override
	public List<Counter> loadAllCounters()
	{
		return this.doReadableOperation(new DaoOperation<List<Counter>>()
		{
			@Override
			public List<Counter> daoOperation(CounterDao dao)
			{
				return dao.loadAll();
			}
		});
	}

	@Override
	public Counter loadById(final long counterId)
	{
		return this.doReadableOperation(new DaoOperation<Counter>()
		{
			@Override
			public Counter daoOperation(CounterDao dao)
			{
				return dao.loadById(counterId);
			}
		});
	}

	@Override
	public Counter loadByName(final String counterName)
	{
		return this.doReadableOperation(new DaoOperation<Counter>()
		{
			@Override
			public Counter daoOperation(CounterDao dao)
			{
				return dao.loadByName(counterName);
			}
		});
	}

	/**
	 * CounterNames.USER_COUNTERS goes to the array overload of loadByName. The result is therefore
	 * keyed by counter name and holds only the names that have a row.
	 */
	@Override
	public Map<String, Counter> loadUserCounters()
	{
		return this.doReadableOperation(new DaoOperation<Map<String, Counter>>()
		{
			@Override
			public Map<String, Counter> daoOperation(CounterDao dao)
			{
				return dao.loadByName(CounterNames.USER_COUNTERS);
			}
		});
	}

	@Override
	public Map<String, Counter> loadStats()
	{
		return this.doReadableOperation(new DaoOperation<Map<String, Counter>>()
		{
			@Override
			public Map<String, Counter> daoOperation(CounterDao dao)
			{
				return dao.loadByName(CounterNames.STATS);
			}
		});
	}

	/**
	 * Works on a fresh copy loaded by id rather than on the caller's object, so unsaved edits to
	 * the passed counter are not written. Afterwards only the renew date and stats of the reset
	 * copy are copied back onto it.
	 */
	@Override
	public void renew(final Counter counter)
	{
		Counter counterLatest = this.doWritableOperation(new DaoOperation<Counter>()
		{
			@Override
			public Counter daoOperation(CounterDao dao)
			{
				Counter counterLatest = dao.loadById(counter.getId());
				counterLatest.reset();

				dao.update(counterLatest);
				dao.updateStats(counterLatest);

				return counterLatest;
			}
		});

		// Make changes available to outer caller
		counter.setLastRenewDate(counterLatest.getLastRenewDate());
		counter.setStats(counterLatest.getStats());
	}

    /**
     * Same reset, row update and stats write as the id-based renew, but the counter is found by
     * name and nothing is copied back to the caller.
     */
    @Override
    public void renew(final String counterName) {
        this.doWritableOperation(new DaoOperation<Void>() {
            @Override
            public Void daoOperation(CounterDao dao) {
                Counter counterLatest = dao.loadByName(counterName);
                counterLatest.reset();

                dao.update(counterLatest);
                dao.updateStats(counterLatest);

                return null;
            }
        });
    }

    @Override
	public int delete(final long id)
	{
		return this.doWritableOperation(new DaoOperation<Integer>()
		{
			@Override
			public Integer daoOperation(CounterDao dao)
			{
				return dao.delete(id);
			}
		});
	}

	/**
	 * Runs the callback against a DAO bound to the database that doWritableDbOperation supplies.
	 * The callback's return value becomes this method's result.
	 */
	@Override
	public <T> T doWritableOperation(final DaoOperation<T> operation)
	{
		return this.doWritableDbOperation(new DbOperation<T>()
		{
			@Override
			public T call(SQLiteDatabase db)
			{
				CounterDao dao = new CounterDaoImpl(db);
				return operation.daoOperation(dao);
			}
		});
	}

	public <T> T doReadableOperation(final DaoOperation<T> operation)
	{
		return this.doReadableDbOperation(new DbOperation<T>()
		{
			@Override
			public T call(SQLiteDatabase db)
			{
				CounterDao dao = new CounterDaoImpl(db);
				return operation.daoOperation(dao);
			}
		});
	}
}
