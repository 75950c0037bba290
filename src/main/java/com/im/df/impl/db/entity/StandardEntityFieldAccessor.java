/*
 * Provides the field acceptors for standard entities. isForEntityType matches only the standard
 * entity implementation type. getAcceptors builds a new list on each call, pairing each field-type
 * id with a convertor and a display name looked up from that id. The binary acceptor is offered
 * only while the ijc.beta.blob system property is set.
 */
package com.im.df.impl.db.entity;

import com.chemaxon.dif.db.spi.field.FieldAcceptorProvider;
import com.google.common.collect.Lists;
import com.im.df.api.friend.db.DBImplPrivateConstants;
import com.im.df.api.support.DFDataAcceptor;
import com.im.df.api.support.DFDataConvertor;
import com.im.df.impl.db.convert.Convertors;

import java.util.List;

public final class StandardEntityFieldAccessor implements FieldAcceptorProvider {
    
    /**
     * The display name is derived from the type id, so each acceptor's label always matches its
     * type.
     */
    private DFDataAcceptor createAcceptor(DFDataConvertor conv, String typeId) {
        return FieldAcceptorFactory.createAcceptor(conv, typeId, DBImplPrivateConstants.getFieldTypeDisplayName(typeId));
    }
    
    @Override
    public boolean isForEntityType(String implType) {
        return implType.equals("IJC_Default_Implementation_v1_DBEntityStandard");
    }

    @Override
    public List<DFDataAcceptor> getAcceptors() {
        // A fresh mutable list each call, so callers changing it do not affect later calls.
        List<DFDataAcceptor> result = Lists.newArrayList();
        result.add(createAcceptor(Convertors.INTEGER, "IJC_Default_Implementation_v1_DBStandardField#IJC_Default_Implementation_v1_DBIntegerImpl"));
        result.add(createAcceptor(Convertors.FLOAT, "IJC_Default_Implementation_v1_DBStandardField#IJC_Default_Implementation_v1_DBFloatField"));
        result.add(createAcceptor(Convertors.DATE, "IJC_Default_Implementation_v1_DBStandardField#IJC_Default_Implementation_v1_DBDateImpl"));
        result.add(createAcceptor(Convertors.BOOLEAN, "IJC_Default_Implementation_v1_DBStandardField#IJC_Default_Implementation_v1_DBBooleanImpl"));
        result.add(createAcceptor(Convertors.URL, "IJC_Default_Implementation_v1_DBStandardField#IJC_Default_Implementation_v1_DBURLImpl"));
        result.add(createAcceptor(Convertors.TO_STRING, "IJC_Default_Implementation_v1_DBStandardField#IJC_Default_Implementation_v1_DBTextImpl"));
        result.add(createAcceptor(Convertors.TEXT_ARRAY, "IJC_Default_Implementation_v1_DBStandardField#IJC_Default_Implementation_v1_DBTextArrayImpl"));
        // Only the presence of the property counts, not its value; an empty value still enables
        // the binary acceptor.
        if (System.getProperty("ijc.beta.blob") != null) {
            result.add(createAcceptor(Convertors.BINARY, "IJC_Default_Implementation_v1_DBStandardField#IJC_Default_Implementation_v1_DBBinaryImpl"));
        }
        return result;
    }
}
