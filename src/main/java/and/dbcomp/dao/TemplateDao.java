/*
 * Declares the typed find, delete, update and insert operations that a data-access class for
 * entity type E provides on top of AbstractDao.
 */
package and.dbcomp.dao;

import and.dbcomp.DbSource;

public abstract  class TemplateDao<E>  extends AbstractDao {

    public TemplateDao(DbSource connection) {
        super(connection);
    }

    public abstract E find(Object obj)  throws DaoException;

    public abstract void delete(E obj) throws DaoException;

    public abstract void update(E obj) throws DaoException;

    public abstract void insert(E obj) throws DaoException;
}
