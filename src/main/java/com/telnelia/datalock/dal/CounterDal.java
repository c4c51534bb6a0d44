/*
 * Declares the counter data-access operations plus doWritableOperation, which hands a CounterDao
 * to a DaoOperation callback and returns its result, so several DAO calls can run in one writable
 * operation.
 */
package com.telnelia.datalock.dal;

import com.telnelia.datalock.model.entity.Counter;

import java.util.List;
import java.util.Map;

public interface CounterDal {
	public interface DaoOperation<T> {
		T daoOperation(CounterDao counterDao);
	}
	
	void renew(Counter counter);
	
	Map<String, Counter> loadStats();
	
	Map<String, Counter> loadUserCounters();
	
	Counter loadByName(String counterName);
	
	Counter loadById(long id);
	
	List<Counter> loadAllCounters();
	
	boolean counterExist(String counterName);
	
	void renew(String counterName);
	
	int delete(long id);
	
	void insert(Counter counter);
	
	void insert(List<Counter> counters);
	
	<T> T doWritableOperation(DaoOperation<T> operation);
}
