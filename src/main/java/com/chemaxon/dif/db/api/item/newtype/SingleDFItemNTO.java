package com.chemaxon.dif.db.api.item.newtype;

import com.chemaxon.dif.db.util.DBNameUtils;
import com.im.df.api.ddl.DFContainer;
import com.im.df.api.ddl.DFItem;
import com.im.df.api.support.DFNewTypeOptions;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

/**
 * The options of a new type that makes one item in a container: its name, which must not be in
 * use in the container, and its description. Subclasses call {@link #updateStatus()} once they are
 * set up.
 *
 * @param <T> the item made
 */
public abstract class SingleDFItemNTO<T extends DFItem> implements DFNewTypeOptions {

    public static final String PROP_NEW_NAME = "newDFItemName";
    public static final String PROP_DESCRIPTION = "description";
    public static final String PROP_VALID = "valid";

    private final DFContainer<T> parentContainer;
    private final DBNameUtils.VType type;
    private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);
    private String newDFItemName;
    private String description;
    private boolean valid;
    private String errorMessage;

    /**
     * Validity is not computed here and stays false until updateStatus runs. Subclasses call it
     * once their own fields are set, because an override may read them.
     */
    protected SingleDFItemNTO(DFContainer<T> parentContainer, DBNameUtils.VType type, String defaultName) {
        this.parentContainer = parentContainer;
        this.type = type;
        this.newDFItemName = defaultName;
    }

    public DFContainer<T> getParentContainer() {
        return parentContainer;
    }

    public String getNewDFItemName() {
        return newDFItemName;
    }

    /**
     * The order matters: the hook, then the status, then the name event. Listeners of
     * PROP_NEW_NAME therefore already see the validity and message for the new name.
     */
    public void setNewDFItemName(String name) {
        String old = newDFItemName;
        newDFItemName = name;
        notifyNewDFItemNameChanged(old, name);
        updateStatus();
        // PropertyChangeSupport fires nothing when the old and new names are equal and not null.
        pcs.firePropertyChange(PROP_NEW_NAME, old, name);
    }

    /**
     * Sets the name made unique among the items of the container.
     */
    public void setNewDFItemNameSafe(String name) {
        setNewDFItemName(normalizeDFItemName(name));
    }

    /**
     * @return a name close to the given one that is valid and not in use
     */
    public String normalizeDFItemName(String name) {
        return createNameValidator().normalizeName(name);
    }

    /**
     * @return the validator of the new name: the names of the items of the container are in use
     */
    protected DBNameUtils.Validator createNameValidator() {
        return new DBNameUtils.DefaultValidator(type, parentContainer, null);
    }

    /**
     * Called when the name changed, before the status is updated.
     */
    protected void notifyNewDFItemNameChanged(String oldName, String newName) {
    }

    /**
     * Checks the options and sets the validity and the error message.
     */
    protected void updateStatus() {
        // A null message from the validator means the name is accepted.
        String err = createNameValidator().validate(newDFItemName);
        // The message is set before setValid, so listeners of PROP_VALID read the message that
        // matches. setErrorMessage fires no event of its own.
        setErrorMessage(err);
        setValid(err == null);
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        String old = this.description;
        this.description = description;
        pcs.firePropertyChange(PROP_DESCRIPTION, old, description);
    }

    @Override
    public boolean isValid() {
        return valid;
    }

    protected void setValid(boolean valid) {
        boolean old = this.valid;
        this.valid = valid;
        pcs.firePropertyChange(PROP_VALID, old, valid);
    }

    @Override
    public String getErrorMessage() {
        return errorMessage;
    }

    protected void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        pcs.addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        pcs.removePropertyChangeListener(listener);
    }

    protected void firePropertyChange(String property, Object old, Object nue) {
        pcs.firePropertyChange(property, old, nue);
    }
}
