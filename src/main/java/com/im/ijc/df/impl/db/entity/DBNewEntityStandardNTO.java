/*
 * Options for a new standard-table entity. The ID column is fixed as "ID", and a value generator
 * is required and must itself be valid. The offered generator factories exclude the null, GUID and
 * row-id kinds. When the table name changes, the new name is passed to the generator options as
 * their base name.
 */
package com.im.ijc.df.impl.db.entity;

import com.chemaxon.dif.db.api.entity.DBEntitiesContainer;
import com.chemaxon.dif.db.api.entity.newtype.DBNewEntityAbstractNTO;
import com.chemaxon.ijc.db.dao.data.generators.DFValueGenerator;
import com.chemaxon.ijc.db.dao.data.generators.GuidValueGenerator;
import com.chemaxon.ijc.db.dao.data.generators.NullValueGenerator;
import com.chemaxon.ijc.db.dao.data.generators.RowIdValueGenerator;
import com.im.commons.db.util.SchemaQualifiedName;
import com.im.df.api.support.DFNewTypeWellKnownOptions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.openide.util.NbBundle;

public final class DBNewEntityStandardNTO extends DBNewEntityAbstractNTO
		implements DFNewTypeWellKnownOptions.NewStandardDBEntity {
	/**
	 * Matching is on the exact factory class, so subclasses of these factories are not excluded.
	 */
	private static final List<Class> EXCLUDED = Arrays.asList(new Class[] { NullValueGenerator.Factory.class,
			GuidValueGenerator.Factory.class, RowIdValueGenerator.Factory.class });

	public DBNewEntityStandardNTO(DBEntitiesContainer container) {
		super(container, NbBundle.getMessage(DBNewEntityStandardNTO.class, "NAME_defaultStandardEntity"),
				getMaxTableNameLength(container));
		// Validates at construction so the initial state already reports a missing or invalid
		// generator.
		updateStatus();
	}

	private static int getMaxTableNameLength(DBEntitiesContainer container) {
		return container.getSchemaImpl().getDBInfo().getMaxTableNameLength();
	}

	public String getIdColumnName() {
		return "ID";
	}

	@Override
	protected void updateStatus() {
		super.updateStatus();
		if (!isValid()) {
			return;
		}

		if (getValueGeneratorOptions() == null) {
			// With no generator chosen, the options are invalid and checking stops.
			setErrorMessage(NbBundle.getMessage(DBNewEntityStandardNTO.class, "ERR_IncrementerRequired"));
			setValid(false);
			return;
		}

		// The generator's own validation result and message are passed through unchanged.
		if (getValueGeneratorOptions() != null && !getValueGeneratorOptions().isValid()) {
			setValid(false);
			setErrorMessage(getValueGeneratorOptions().getErrorMessage());
		}
	}

	protected void notifyTableNameChanged(SchemaQualifiedName old, SchemaQualifiedName newName) {
		// A null, empty or whitespace-only table name, or a missing generator, leaves the
		// generator's base name unchanged.
		if (newName != null && !"".equals(newName.getTable().trim()) && getValueGeneratorOptions() != null) {
			getValueGeneratorOptions().setBaseName(newName);
		}
	}

	@Override
	public DFValueGenerator.Factory[] getValueGeneratorFactories() {
		// Keeps the inherited factories in their original order, dropping any whose class is in
		// EXCLUDED.
		final DFValueGenerator.Factory[] factories = super.getValueGeneratorFactories();
		final List<DFValueGenerator.Factory> modified = new ArrayList<DFValueGenerator.Factory>();
		for (DFValueGenerator.Factory f : factories) {
			if (!EXCLUDED.contains(f.getClass())) {
				modified.add(f);
			}
		}
		return modified.toArray(new DFValueGenerator.Factory[modified.size()]);
	}
}
