/*
 * Persists CronTask entities by pairing each DAO call with the database handle that BaseDal
 * supplies. Each public method wraps one CronTaskDao call in an anonymous DaoOperation.
 * doWritableOperation or doReadableOperation turns that into a DbOperation, which builds a fresh
 * CronTaskDaoImpl on the SQLiteDatabase it receives and returns the DAO's result. insert, update,
 * delete and deleteAll take the writable path, the two loads take the readable one, and save
 * chooses between insert and update by the entity's id.
 */
package com.telnelia.datalock.dal.impl.crontask;

import android.database.sqlite.SQLiteDatabase;

import com.telnelia.database.sqlite.DbHelper;
import com.telnelia.datalock.dal.CronTaskDal;
import com.telnelia.datalock.dal.CronTaskDao;
import com.telnelia.datalock.dal.impl.BaseDal;
import com.telnelia.datalock.model.entity.CronTask;

import java.util.List;

public class CronTaskDalImpl extends BaseDal implements CronTaskDal {
    public CronTaskDalImpl(DbHelper dbHelper) {
        super(dbHelper);
    }

    @Override
    public CronTask insert(final CronTask cronTask) {
        return doWritableOperation(new DaoOperation<CronTask>() {
            @Override
            public CronTask daoOperation(CronTaskDao dao) {
                return dao.insert(cronTask);
            }
        });
    }

    @Override
    public List<CronTask> loadAll() {
        return doReadableOperation(new DaoOperation<List<CronTask>>() {
            @Override
            public List<CronTask> daoOperation(CronTaskDao dao) {
                return dao.loadAll();
            }
        });
    }

    @Override
    public CronTask loadById(final long id) {
        return doReadableOperation(new DaoOperation<CronTask>() {
            @Override
            public CronTask daoOperation(CronTaskDao dao) {
                return dao.loadById(id);
            }
        });
    }

    @Override
    public CronTask update(final CronTask cronTask) {
        return doWritableOperation(new DaoOperation<CronTask>() {
            @Override
            public CronTask daoOperation(CronTaskDao dao) {
                return dao.update(cronTask);
            }
        });
    }

    @Override
    public void delete(final CronTask cronTask) {
        // The operation is typed Void, so it must return null to satisfy DaoOperation; the caller
        // ignores the result.
        doWritableOperation(new DaoOperation<Void>() {
            @Override
            public Void daoOperation(CronTaskDao dao) {
                dao.delete(cronTask);
                return null;
            }
        });
    }

    @Override
    public void deleteAll() {
        doWritableOperation(new DaoOperation<Void>() {
            @Override
            public Void daoOperation(CronTaskDao dao) {
                dao.deleteAll();
                return null;
            }
        });
    }

    @Override
    public void save(final CronTask cronTask) {
        // A null id marks an entity that has never been stored. insert writes the row id from the
        // database back onto the same object, so a second save of that object goes to update; a
        // task saved twice yields one row.
        if (cronTask.getId() == null) {
            insert(cronTask);
        } else {
            update(cronTask);
        }
    }

    @Override
    public <T> T doWritableOperation(final DaoOperation<T> operation) {
        return doWritableDbOperation(new DbOperation<T>() {
            @Override
            public T call(SQLiteDatabase db) {
                // A new DAO is made per call and holds only the db passed in here, so no DAO
                // outlives the operation BaseDal runs.
                CronTaskDao dao = new CronTaskDaoImpl(db);
                return operation.daoOperation(dao);
            }
        });
    }

    public <T> T doReadableOperation(final DaoOperation<T> operation) {
        return doReadableDbOperation(new DbOperation<T>() {
            @Override
            public T call(SQLiteDatabase db) {
                CronTaskDao dao = new CronTaskDaoImpl(db);
                return operation.daoOperation(dao);
            }
        });
    }
}
