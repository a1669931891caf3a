/*
 * Adds generic object operations on top of AbstractDao's SQL builders, with subclasses supplying
 * row mapping, object creation and parameter binding. find and delete bind key values in order.
 * update, delete and insert commit on success and roll back on any failure, passing DaoException
 * on unchanged and wrapping other exceptions.
 */
package and.dbcomp.dao;

import and.dbcomp.DbSource;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;


public abstract class ObjectDAO<E> extends AbstractDao {

	public ObjectDAO(DbSource connection) {
		super(connection);
	}
	
	protected abstract E mapRow(ResultSet rs, int rowNum) throws SQLException,DaoException;
	protected abstract E mapRow(E obj,ResultSet rs, int rowNum) throws SQLException,DaoException;
	/**
	 * Must bind data columns first and key columns last, matching both getUpdateSql and getInsSql.
	 */
	protected abstract void setParams(E obj, PreparedStatement statement) throws SQLException,DaoException;
	protected abstract E create(Object[] params);

	/**
	 * params are bound to the where placeholders in key-column order. The object comes from
	 * create(params) and is then filled from the single row as row number 1, so a missing row
	 * yields null.
	 */
	public E find(Object[] params) throws DaoException {
		try {
			PreparedStatement selectStatement=prepareStatement(getSelectSql());
			try {
				int i = 1;
				for (Object param : params) {					
					selectStatement.setObject(i++,param);
				}
				ResultSet rs=executeQuery(selectStatement);
				try {
					if(rs.next())
						return mapRow(create(params),rs,1);
					else
						return null;
				} finally {
					rs.close();
				}
			} finally {
				selectStatement.close();
			}
		} catch (SQLException e) {
			throw new DaoException(e);
		}
	}

	/**
	 * Row numbers passed to mapRow start at 0 here.
	 */
	public List<E> getList() throws DaoException {
		List<E> list = new ArrayList<E>();
		try {
			PreparedStatement selectStatement=prepareStatement(getSelectAllSql());
			try {
				ResultSet rs=executeQuery(selectStatement);
				try {
					int r = 0;
					while (rs.next()) {
						list.add(mapRow(rs, r++));
					}
				} finally {
					rs.close();
				}
			} finally {
				selectStatement.close();
			}
		} catch (SQLException e) {
			throw new DaoException(e);
		}
		return list;
	}

	public boolean update(E obj) throws DaoException {
		try {
			PreparedStatement updateStatement = prepareStatement(getUpdateSql());
			try {
				setParams(obj, updateStatement);
				boolean result = executeUpdate(updateStatement)>0;
				commit();
				return result;
			} finally {
				updateStatement.close();
			}
		} catch (DaoException e) {
			rollback();
			throw e;
		} catch (Exception e) {
			rollback();
			throw new DaoException(e);
		}
	}

	public boolean delete(Object[] params) throws DaoException {
		try {
			PreparedStatement deleteStatement = prepareStatement(getDeleteSql());
			try {
				int i = 1;
				for (Object param : params) {					
					deleteStatement.setObject(i++,param);
				}
				
				boolean result = executeUpdate(deleteStatement)>0;
				commit();
				return result;
			} finally {
				deleteStatement.close();
			}
		} catch (DaoException e) {
			rollback();
			throw e;
		} catch (Exception e) {
			rollback();
			throw new DaoException(e);
		}
	}

	public void insert(E obj) throws DaoException {
		try {
			doInsert(obj);

			commit();
		} catch (DaoException e) {
			rollback();
			throw e;
		} catch (Exception e) {
			rollback();
			throw new DaoException(e);
		}
	}

	/**
	 * Runs without committing, so the caller decides when to commit; insert wraps it with commit
	 * and rollback.
	 */
	protected void doInsert(E obj) throws DaoException {
		try {
			PreparedStatement insertStatement = prepareStatement(getInsSql());
			try {
				// The key is generated before binding so that setParams puts the new key value
				// into the statement.
				genPrimaryKey(obj);
				setParams(obj, insertStatement);
				
				execute(insertStatement);
			} finally {
				insertStatement.close();
			}
		} catch (SQLException e) {
			throw new DaoException(e);
		}
	}

	/**
	 * Default does nothing, which leaves the object's key as already set.
	 */
	protected void genPrimaryKey(E obj) throws DaoException {
	}
}
