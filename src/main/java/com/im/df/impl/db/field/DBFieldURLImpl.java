/*
 * A text field that also carries the URL capability, storing its value in a single column exactly
 * as the plain text type does, and gaining a mime-type capability once initialised.
 */
package com.im.df.impl.db.field;

import com.im.df.api.capabilities.DFFieldURLCapability;
import com.im.df.api.ddl.DFField;
import com.im.df.impl.db.convert.Convertors;

import org.openide.util.NbBundle;

public class DBFieldURLImpl extends DBFieldTextImpl implements DFFieldURLCapability {

    public DBFieldURLImpl(String[] colNames) {
        super(colNames);
        // Checked only with assertions enabled, like the check in the superclass constructor.
        assert colNames.length < 2 : "URL field cannot have multiple columns";
        this.setConvertor(Convertors.TO_STRING);
    }

    @Override
    public void init(DFField.Required required, DFField.Required[] validRequiredValues, Object generator) {
        super.init(required, validRequiredValues, generator);
        // Added after super.init so the field is available; this mime type is declared as not
        // nullable.
        addCapability(new DFFieldMimeTypeCapabilityImpl(getField(), false));
    }

    @Override
    public String getDataTypeName() {
        return NbBundle.getBundle(DBFieldURLImpl.class).getString("DBFieldURLImpl.lbl.URL");
    }
}
