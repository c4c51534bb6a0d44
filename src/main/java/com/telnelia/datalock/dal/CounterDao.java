/*
 * Lower-level counter persistence calls that CounterDal's DaoOperation callbacks receive;
 * loadByName also has an array form returning a String-keyed map.
 */
package com.telnelia.datalock.dal;

import com.telnelia.datalock.model.entity.Counter;

import java.util.List;
import java.util.Map;

public interface CounterDao {
	void updateStats(Counter counter);
	
	Counter loadByName(String name);
	
	Map<String, Counter> loadByName(String[] names);
	
	Counter loadById(long id);
	
	List<Counter> loadAll();
	
	boolean counterExist(String name);
	
	void update(Counter counter);
	
	int delete(long id);
	
	void insert(Counter counter);
}
