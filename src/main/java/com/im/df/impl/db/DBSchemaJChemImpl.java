package com.im.df.impl.db;

import com.chemaxon.dif.db.api.schema.DBSchemaImpl;
import com.im.commons.db.ddl.DBDatabaseInfo;
import com.im.commons.db.ddl.DBItemsCache;
import com.im.commons.db.ddl.tablesets.JChemBaseTableSetInfo;
import com.im.commons.db.ddl.tablesets.JChemCartridgeJChemBaseTableSetInfo;
import com.im.commons.db.ddl.tablesets.JChemCartridgeStandardTableSetInfo;
import com.im.commons.db.ddl.tablesets.JChemPropertyTableSetInfo;
import com.im.commons.db.ddl.tablesets.TableSetInfo;
import com.im.commons.db.util.SchemaQualifiedName;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.util.CaseInsensitiveSet;
import com.im.df.api.capabilities.JChemSchemaCapability;
import com.im.df.impl.db.sprovider.SchemaProviderImpl;
import com.im.ijcs.api.OperationDefinition;
import com.im.ijcs.api.OperationDefinitionFactory;
import com.im.ijcs.api.ddl.DDLService;
import com.im.ijcs.api.ddl.JChemTableManager;
import com.im.ijcs.api.ddl.dto.ModelInfo;

import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.openide.util.NbBundle;

/**
 * DBSchema extension, that supports JChem Table(s) in addition to base Tables.
 *
 * JChem Tables are tables that satisfy the following:
 * - table name is registered as Property Table
 * - table name is registered as Base Table
 * - table contains mapping column
 */
public final class DBSchemaJChemImpl extends DBSchemaImpl implements JChemSchemaCapability {
	private static final Logger LOG = Logger.getLogger(DBSchemaJChemImpl.class.getName());


	/**
	 * Instances are built through createInstance from a ModelInfo.
	 */
	private DBSchemaJChemImpl(DBDatabaseInfo dbInfo, Set<String> metaTableNames, DBItemsCache dbItemsCache, DDLService ddlService, String id, String name, String desc) {
		super(dbInfo, metaTableNames, dbItemsCache, ddlService, id, name, desc);
	}

	public static DBSchemaJChemImpl createInstance(ModelInfo model, DDLService ddlService) {
		DBSchemaJChemImpl impl = new DBSchemaJChemImpl(model.getDbInfo(), model.getMetaTableNames(), model.getDBItemsCache(), ddlService,
				model.getSchemaInfo().getId(), model.getSchemaInfo().getName(), model.getSchemaInfo().getDescription());
		return impl;
	}

	public JChemTableManager getJChemTableManager() {
		// The cast assumes the schema was created with a JChemTableManager; any other table
		// manager throws ClassCastException.
		return (JChemTableManager)(this.getTableManager());
	}

	public boolean isCapabilityProviderAllowed() {
		return false;
	}

	/////////// TABLE OWNERSHIP  ///////////////////

	@Override
	public boolean claimTableOwnership(SchemaQualifiedName tableName) {
		// Claim ownership of JChem Property Tables (to not get them instantiated as ordinary DBTables.)
		if (dbItemsCache.getPropertyTableNamesForSchema(tableName.getSchema()).contains(tableName.getTable())) {
			// Property tables are claimed so that the base schema does not also create them as
			// ordinary tables.
			return true;
		}
		// Claim ownership of "JC_IDX_" tables.
		// Claim ownership of table "JC_IDX_PROPERTY".
		if ("JC_IDX_PROPERTY".equalsIgnoreCase(tableName.getTable())) {
			return true;
		}
		// Claim ownership of table "JC_IDX_UDOP".
		if ("JC_IDX_UDOP".equalsIgnoreCase(tableName.getTable())) {
			return true;
		}
		return super.claimTableOwnership(tableName);
	}

	/////////////  JChem PROPERTY TABLES  /////////////////

	/**
	 * Get names of physical JChem Property Tables that exist in the default
	 * DB schema.
	 */
	public Set<String> getJChemPropertyTables() {
		return getJChemPropertyTables(getDefaultDBSchemaName());
	}

	/**
	 * Get names of physical JChem Property Tables that exist in the given DB schema.
	 *
	 * @param dbSchemaName DB schema name
	 */
	public Set<String> getJChemPropertyTables(String dbSchemaName) {
		return dbItemsCache.getPropertyTableNamesForSchema(dbSchemaName);
	}

	/**
	 * Get tables associated with the given property table.
	 */
	public Set<String> getAssociatedTables(SchemaQualifiedName schemaPlusProptable) {
		return dbItemsCache.getTablesAssociatedWithPropertyTable(schemaPlusProptable.toString());
	}


	/**
	 * Create physical JChem Property Table and its related meta-data information for the default DB Schema.
	 * Equivalent of DDL statement: "ALTER TABLE ADD PROPERTY TABLESET "
	 *
	 * @param propertyTableName property table name.
	 * @param env env object that will get informed about newly created table. Can be <code>null</code>.
	 */
	public void createJChemPropertyTable(String propertyTableName, Map<String,String> props, DFEnvironmentRW env) {
		createJChemPropertyTable(getDefaultDBSchemaName(), propertyTableName, props, env);
	}

	/**
	 * Create physical JChem Property Table and its related meta-data information for the given DB Schema.
	 * Equivalent of DDL statement: "ALTER SCHEMA ddfDefaultSchema ADD PROPERTY TABLESET "
	 *
	 * @param dbSchemaName a schema, in which the property table will be created
	 * @param propertyTableName property table name.
	 * @param env env object that will get informed about newly created table. Can be <code>null</code>.
	 */
	public void createJChemPropertyTable(String dbSchemaName, String propertyTableName, Map<String,String> props, DFEnvironmentRW env) {
		// A null name is rejected here, before any operation is applied.
		if (propertyTableName == null) {
			throw new IllegalArgumentException("Property table can't be null");
		}
		// The property-table sets before and after the operation are compared so that only tables
		// created by this call get a cache registered. This relies on each call returning a set
		// that is safe to change with removeAll.
		Set<String> before = getJChemPropertyTables(dbSchemaName);
		applyOperation(OperationDefinitionFactory.addTableSetJChemProperty(getId(), dbSchemaName, propertyTableName, props), env );
		Set<String> after = getJChemPropertyTables(dbSchemaName);
		after.removeAll(before);
		if(!after.isEmpty()){
			for(String jcp: after){
				SchemaQualifiedName fullName = new SchemaQualifiedName(dbSchemaName,jcp);
				SchemaProviderImpl.registerCacheForJCP(this, fullName, true);
			}
		}
	}

	/**
	 * Remove physical JChem Property Table and its meta-data information for the default DB Schema.
	 * Equivalent of DDL statement "ALTER TABLE DROP PROPERTY TABLESET "
	 *
	 * @param propertyTableName property table name.
	 * @param env env object that will get informed about the removed table. Can be <code>null</code>.
	 */
	public void removeJChemPropertyTable(String propertyTableName, DFEnvironmentRW env) {
		removeJChemPropertyTable(getDefaultDBSchemaName(), propertyTableName, env);
	}

	/**
	 * Remove physical JChem Property Table and its meta-data information for the given DB Schema.
	 * Equivalent of DDL statement "ALTER SCHEMA ddfDefaultSchema DROP PROPERTY TABLESET ".
	 *
	 * @param dbSchemaName a schema, in which the property table will be removed
	 * @param propertyTableName property table name.
	 * @param env env object that will get informed about the removed table. Can be <code>null</code>.
	 */
	public void removeJChemPropertyTable(String dbSchemaName, String propertyTableName, DFEnvironmentRW env) {
		SchemaQualifiedName fullName = new SchemaQualifiedName(dbSchemaName, propertyTableName);
		String spt = fullName.toString();
		TableSetInfo tsi = dbItemsCache.getTableSetInfo(spt);
		// Only a table set of the JChem property kind can be dropped. An unknown name or any other
		// kind throws IllegalArgumentException.
		if (tsi != null ? tsi instanceof JChemPropertyTableSetInfo : false) {
			// The cache is unregistered before the drop operation is applied.
			SchemaProviderImpl.registerCacheForJCP(this, fullName, false);
			OperationDefinition op = OperationDefinitionFactory.dropJChemPropertyTable((JChemPropertyTableSetInfo)tsi);
			applyOperation(op, env);
		} else {
			throw new IllegalArgumentException(NbBundle.getMessage(DBSchemaJChemImpl.class, "EXC_notPropertyTable", spt));
		}
	}



	@Override
	public boolean isStandardTable(String dbSchemaName, String tableName) {
		// A property table is never reported as standard, whatever the base class would say.
		if (isJChemPropertyTable(dbSchemaName, tableName)) {
			return false;
		} else {
			return super.isStandardTable(dbSchemaName, tableName);
		}
	}

	/**
	 * Returns true if table belongs to the DB schema under SELECTION and it is a regular PROPERTY TABLE.
	 * NOTE: the result of this method has nothing to do with "managedness" or any sort of metadata manipulation
	 * capability.
	 */
	public boolean isJChemPropertyTable(String tableName) {
		return isJChemPropertyTable(getDefaultDBSchemaName(), tableName);
	}

	/**
	 * Returns true if table under the given DB schema is a regular PROPERTY TABLE.
	 * NOTE: the result of this method has nothing to do with "managedness" or any sort of metadata manipulation
	 * capability.
	 */
	public boolean isJChemPropertyTable(String dbSchemaName, String tableName) {
		// The check is case sensitive unless the cached set is case insensitive.
		return dbItemsCache.getPropertyTableNamesForSchema(dbSchemaName).contains(tableName);
	}

	/**
	 * Returns true if table belongs to the DB schema under SELECTION and it is a regular JChem Base table.
	 * NOTE: this is a weak check which returns true for both DOtables and for DO wizard tables, etc.
	 */
	public boolean isJChemBaseTable(String tableName) {
		return isJChemBaseTable(getDefaultDBSchemaName(), tableName);
	}

	/**
	 * Returns true if table under the given DB schema is a regular JChem Base table (does not take into
	 * account DO, DO wizard tables).
	 * NOTE: this is a weak check which returns true for both DOtables and for DO wizard tables, etc.
	 */
	public boolean isJChemBaseTable(String dbSchemaName, String tableName) {
		// Only the class of the table set is checked, so any subclass of JChemBaseTableSetInfo
		// also gives true.
		return getTableSetInfo(dbSchemaName, tableName) instanceof JChemBaseTableSetInfo;
	}

	/**
	 * Returns true if table belongs to the DB schema under SELECTION and it is a JChem Cartridge base table.
	 */
	public boolean isJChemCartJChemBaseTable(String tableName) {
		return isJChemCartJChemBaseTable(getDefaultDBSchemaName(), tableName);
	}

	/**
	 * Returns true if table under the given DB schema is a JChem Cartridge base table.
	 */
	public boolean isJChemCartJChemBaseTable(String dbSchemaName, String tableName) {
		return getTableSetInfo(dbSchemaName, tableName) instanceof JChemCartridgeJChemBaseTableSetInfo;
	}

	/**
	 * Returns true if table belongs to the DB schema under SELECTION and it is a Standard JChem Cartridge table.
	 */
	public boolean isJChemCartStandardTable(String tableName) {
		return isJChemCartStandardTable(getDefaultDBSchemaName(), tableName);
	}

	/**
	 * Returns true if table under the given DB schema is a Standard JChem Cartridge table.
	 */
	public boolean isJChemCartStandardTable(String dbSchemaName, String tableName) {
		return getTableSetInfo(dbSchemaName, tableName) instanceof JChemCartridgeStandardTableSetInfo;
	}

	@Override
	public Set<String> getManagedTables(String dbSchemaName) {
		// The set is case insensitive, so a property table that is also managed by the base schema
		// appears only once.
		Set<String> names = new CaseInsensitiveSet(super.getManagedTables(dbSchemaName));
		names.addAll(getJChemPropertyTables(dbSchemaName));
		names.addAll(super.getManagedTables(dbSchemaName));
		return names;
	}
	
}
