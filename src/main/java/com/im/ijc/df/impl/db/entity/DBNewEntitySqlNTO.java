/*
 * Holds the options for a new SQL-based entity: the SELECT text, the ID column name, and whether
 * that column is integer or text. Each setter acts only when the value actually changes. It then
 * fires a property change and reruns updateStatus. updateStatus runs the inherited checks first,
 * then stops at the first failing rule, setting an error message and marking the options invalid.
 * The two type setters keep the int and str flags as complements of each other.
 */
package com.im.ijc.df.impl.db.entity;

import com.chemaxon.dif.db.api.entity.DBEntitiesContainer;
import com.chemaxon.dif.db.api.entity.newtype.DBNewEntityAbstractNTO;
import com.chemaxon.dif.db.util.DBNameUtils;
import com.chemaxon.ijc.db.dao.data.generators.DFValueGenerator;
import com.google.common.base.Strings;
import com.im.df.api.support.DFNewTypeWellKnownOptions;

import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.openide.util.NbBundle;

public final class DBNewEntitySqlNTO extends DBNewEntityAbstractNTO implements DFNewTypeWellKnownOptions.NewSQLEntity {
	public static final String PROP_SQL = "DBNewEntitySqlNTO.PROP_SQL";
	public static final String PROP_ID_COLUMN_NAME = "DBNewEntitySqlNTO.PROP_ID_COLUMN_NAME";
	public static final String PROP_ID_COLUMN_TYPE_INT = "DBNewEntitySqlNTO.PROP_ID_COLUMN_TYPE_INT";
	public static final String PROP_ID_COLUMN_TYPE_STR = "DBNewEntitySqlNTO.PROP_ID_COLUMN_TYPE_STR";
	/**
	 * Group 1 captures the select list. With DOTALL, multi-line SQL matches. The greedy group runs
	 * to the last whitespace-delimited FROM, so "select a, ID from t" gives group 1 "a, ID".
	 */
	private static final Pattern SQL_SELECT_REGEX = Pattern
			.compile("^\\s*SELECT\\s+(.*)\\s+FROM\\s+(.*)$", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	private String sql;
	/**
	 * The defaults are an integer column named "ID". sql starts null, so a fresh instance fails
	 * the SQL check unless the inherited checks fail first.
	 */
	private String idColumnName = "ID";
	private boolean idColumnTypeInt = true;
	private boolean idColumnTypeStr = false;

	public DBNewEntitySqlNTO(DBEntitiesContainer container) {
		super(container, NbBundle.getMessage(DBNewEntitySqlNTO.class, "NAME_defaultSqlEntity"),
				getMaxTableNameLength(container));
		// Runs validation at once so the initial valid state and error message reflect the
		// defaults.
		updateStatus();
	}

	private static int getMaxTableNameLength(DBEntitiesContainer container) {
		return container.getSchemaImpl().getDBInfo().getMaxTableNameLength();
	}

	@Override
	public DFValueGenerator.Factory[] getValueGeneratorFactories() {
		return new DFValueGenerator.Factory[] {};
	}

	public String getIdColumnName() {
		return idColumnName;
	}

	public void setIdColumnName(String idColumnName) {
		if (!Objects.equals(this.idColumnName, idColumnName)) {
			final String oldIdColumnName = this.idColumnName;
			this.idColumnName = idColumnName;
			firePropertyChange(PROP_ID_COLUMN_NAME, oldIdColumnName, this.idColumnName);
			updateStatus();
		}
	}

	public String getSql() {
		return sql;
	}

	public void setSql(String sql) {
		if (!Objects.equals(this.sql, sql)) {
			final String oldSql = this.sql;
			this.sql = sql;
			firePropertyChange(PROP_SQL, oldSql, this.sql);
			updateStatus();
		}
	}

	public boolean isIdColumnTypeInt() {
		return idColumnTypeInt;
	}

	/**
	 * The fields are updated before firing, so each old value is given as the negation of the new
	 * one. Setting int to true also sets str to false, and listeners for both properties are
	 * notified.
	 */
	public void setIdColumnTypeInt(boolean idColumnTypeInt) {
		if (this.idColumnTypeInt != idColumnTypeInt) {
			this.idColumnTypeInt = idColumnTypeInt;
			this.idColumnTypeStr = !idColumnTypeInt;
			firePropertyChange(PROP_ID_COLUMN_TYPE_INT, !this.idColumnTypeInt, this.idColumnTypeInt);
			firePropertyChange(PROP_ID_COLUMN_TYPE_STR, !this.idColumnTypeStr, this.idColumnTypeStr);
			updateStatus();
		}
	}

	public boolean isIdColumnTypeStr() {
		return idColumnTypeStr;
	}

	public void setIdColumnTypeStr(boolean idColumnTypeStr) {
		if (this.idColumnTypeStr != idColumnTypeStr) {
			this.idColumnTypeStr = idColumnTypeStr;
			this.idColumnTypeInt = !idColumnTypeStr;
			firePropertyChange(PROP_ID_COLUMN_TYPE_STR, !this.idColumnTypeStr, this.idColumnTypeStr);
			firePropertyChange(PROP_ID_COLUMN_TYPE_INT, !this.idColumnTypeInt, this.idColumnTypeInt);
			updateStatus();
		}
	}

	@Override
	protected void updateStatus() {
		super.updateStatus();
		// When the inherited checks fail, their error message is kept and none of the checks below
		// run.
		if (!isValid()) {
			return;
		}

		// The ID column name must be non-empty and accepted by DBNameUtils.isCorrectFormatName
		// before it is inserted into the pattern below.
		if (Strings.isNullOrEmpty(idColumnName) || !DBNameUtils.isCorrectFormatName(idColumnName)) {
			setErrorMessage(NbBundle.getMessage(DBNewEntitySqlNTO.class, "ERR_IdColumnNameRequired"));
			setValid(false);
			return;
		}

		if (Strings.isNullOrEmpty(sql)) {
			setErrorMessage(NbBundle.getMessage(DBNewEntitySqlNTO.class, "ERR_SqlSelectRequired"));
			setValid(false);
			return;
		}

		// matches() requires the whole text to fit the pattern, so the SQL must start with SELECT,
		// ignoring leading whitespace.
		Matcher m = SQL_SELECT_REGEX.matcher(sql);
		if (!m.matches()) {
			setErrorMessage(NbBundle.getMessage(DBNewEntitySqlNTO.class, "ERR_SqlSelectRequired"));
			setValid(false);
			return;
		}

		final String selectElements = m.group(1).trim();
		// The name matches only as a whole token. It must be at the start or after whitespace or a
		// comma, and followed by whitespace, a comma or the end. For example, with ID, "a, ID" and
		// "x AS ID" match, while "a, MYID" does not.
		final Pattern idColumnIdentifierRegEx = Pattern.compile(
				"(^|^.*(\\s|,){1})" + this.idColumnName + "((\\s|,){1}.*$|$)", Pattern.CASE_INSENSITIVE
						| Pattern.DOTALL);
		// A bare "*" is accepted without checking for the ID column.
		if (!idColumnIdentifierRegEx.matcher(selectElements).matches()
				&& !selectElements.equals("*")) { // NOI18N
			setErrorMessage(NbBundle.getMessage(DBNewEntitySqlNTO.class, "ERR_SqlSelectDoesNotProduceIdColumn",
					this.idColumnName));
			setValid(false);
			return;
		}

		if (!idColumnTypeInt && !idColumnTypeStr) {
			setErrorMessage(NbBundle.getMessage(DBNewEntitySqlNTO.class, "ERR_IdColumnTypeRequired"));
			setValid(false);
			return;
		}
	}
}
