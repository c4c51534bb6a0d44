/*
 * Persistence operations on CronTask records, handed to CronTaskDal callbacks through
 * DaoOperation.
 */
package com.telnelia.datalock.dal;

import com.telnelia.datalock.model.entity.CronTask;

import java.util.List;

public interface CronTaskDao {
	void deleteAll();

	CronTask insert(CronTask cronTask);

	CronTask update(CronTask cronTask);

	CronTask loadById(long cronTaskId);
	
	List<CronTask> loadAll();

	void delete(CronTask cronTask);
}
