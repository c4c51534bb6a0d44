/*
 * Data-access operations on CronTask entities, where insert and update return a CronTask, plus
 * doWritableOperation, which passes a CronTaskDao to a callback and returns its result.
 */
package com.telnelia.datalock.dal;

import com.telnelia.datalock.model.entity.CronTask;

import java.util.List;

public interface CronTaskDal {
	public interface DaoOperation<T> {
		T daoOperation(CronTaskDao cronTaskDao);
	}
	
	void deleteAll();
	CronTask insert(CronTask cronTask);

	CronTask update(CronTask cronTask);

	CronTask loadById(long cronTaskId);
	List<CronTask> loadAll();

	void save(CronTask cronTask);
	
	void delete(CronTask cronTask);

	<T> T doWritableOperation(DaoOperation<T> operation);
}
