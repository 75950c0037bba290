/*
 * Holds the options for a new list: target field, initial values and a validated name. The field
 * starts as the entity's ID field, and the name validator is built for that field. Changing the
 * field rebuilds the validator and re-validates the name. updateStatus keeps the error message and
 * validity flag in step with the current name.
 */
package com.im.ijc.df.impl.db.lists;

import com.chemaxon.dif.db.api.item.newtype.SingleDFItemNTO;
import com.chemaxon.dif.db.api.list.ListsContainer;
import com.chemaxon.dif.db.util.DBNameUtils;
import com.im.df.api.ddl.DFContainer;
import com.im.df.api.ddl.DFField;
import com.im.df.api.support.DFNewTypeWellKnownOptions;

import java.util.ArrayList;
import java.util.List;

public class NewListNTO extends SingleDFItemNTO implements DFNewTypeWellKnownOptions.NewList {
	private List values;
	private DFField field;
	private DBNameUtils.Validator listsNameValidator;
	private ListsContainer listsContainer;
	public NewListNTO(ListsContainer listsContainer,String defaultListName) {
		super((DFContainer) listsContainer, DBNameUtils.VType.LIST, defaultListName);
		this.listsContainer = listsContainer;
		field = listsContainer.getEntityImpl().getIdField();
		listsNameValidator =
				DBNameUtils.createDefaultValidatorForLists((DFContainer) listsContainer, field);
		values = new ArrayList();
		// A default name that passes validation is kept; otherwise its normalized form is used,
		// and updateStatus then records whether even that form is valid.
		String newItemName = listsNameValidator.validate(defaultListName) == null ? defaultListName :
			listsNameValidator.normalizeName(defaultListName);
		setNewDFItemName(newItemName);
		updateStatus();
	}
	@Override
	public void setValues(List values) {
		List old = this.values;
		// A null argument becomes an empty list, so getValues never returns null after
		// construction or setValues.
		this.values = values == null ? new ArrayList() : values;
		firePropertyChange("values", old, this.values);

	}
	@Override
	public List getValues(){
		return values;
	}
	@Override
	public void setField( DFField field) {
		// A null field is rejected because the validator and addList both read it.
		if (field == null)
			throw new IllegalArgumentException();
		DFField old = this.field;
		this.field = field;
		listsNameValidator =
				DBNameUtils.createDefaultValidatorForLists((DFContainer) listsContainer, field);
		// Re-validating before firing the event means listeners already see the validity that
		// matches the new field.
		updateStatus();
		firePropertyChange("field", old, this.field);
	}
	@Override
	public  DFField getField() {
		return field;
	}

	@Override
	public String normalizeDFItemName(String name) {
		return listsNameValidator.normalizeName(name);
	}
	@Override
	protected void updateStatus() {
		// The validator returns null for an acceptable name; any other result becomes the error
		// message and marks the options invalid.
		String msg = listsNameValidator.validate(getNewDFItemName());
		setErrorMessage(msg);
		setValid(msg == null);
	}
}
