/*
 * Provides the field acceptors for the three JChem-based entity types. It offers the same standard
 * acceptors as the standard accessor, including the binary one gated by the ijc.beta.blob
 * property. It then adds a structure acceptor last. The list is rebuilt on each call to
 * getAcceptors.
 */
package com.im.df.impl.db.entity;

import com.chemaxon.dif.db.spi.field.FieldAcceptorProvider;
import com.google.common.collect.Lists;
import com.im.df.api.friend.db.DBImplPrivateConstants;
import com.im.df.api.support.DFDataAcceptor;
import com.im.df.api.support.DFDataConvertor;
import com.im.df.impl.db.convert.Convertors;

import java.util.List;

public final class StructuralEntityFieldAccessor implements FieldAcceptorProvider {
    
    private DFDataAcceptor createAcceptor(DFDataConvertor conv, String typeId) {
        return FieldAcceptorFactory.createAcceptor(conv, typeId, DBImplPrivateConstants.getFieldTypeDisplayName(typeId));
    }

    @Override
    public boolean isForEntityType(String implType) {
        // These are the same three implementation types that StructureEntityFromDTO accepts.
        return implType.equals("IJC_Default_Implementation_v1_DBEntityJChemBase")
                || implType.equals("IJC_Default_Implementation_v1_DBEntityJChemCartJChemBase")
                || implType.equals("IJC_Default_Implementation_v1_DBEntityJChemCartStandard");
    }

    @Override
    public List<DFDataAcceptor> getAcceptors() {
        List<DFDataAcceptor> result = Lists.newArrayList();
        result.add(createAcceptor(Convertors.INTEGER, "IJC_Default_Implementation_v1_DBStandardField#IJC_Default_Implementation_v1_DBIntegerImpl"));
        result.add(createAcceptor(Convertors.FLOAT, "IJC_Default_Implementation_v1_DBStandardField#IJC_Default_Implementation_v1_DBFloatField"));
        result.add(createAcceptor(Convertors.DATE, "IJC_Default_Implementation_v1_DBStandardField#IJC_Default_Implementation_v1_DBDateImpl"));
        result.add(createAcceptor(Convertors.BOOLEAN, "IJC_Default_Implementation_v1_DBStandardField#IJC_Default_Implementation_v1_DBBooleanImpl"));
        result.add(createAcceptor(Convertors.URL, "IJC_Default_Implementation_v1_DBStandardField#IJC_Default_Implementation_v1_DBURLImpl"));
        result.add(createAcceptor(Convertors.TO_STRING, "IJC_Default_Implementation_v1_DBStandardField#IJC_Default_Implementation_v1_DBTextImpl"));
        result.add(createAcceptor(Convertors.TEXT_ARRAY, "IJC_Default_Implementation_v1_DBStandardField#IJC_Default_Implementation_v1_DBTextArrayImpl"));
        // Presence of the system property alone enables the binary acceptor.
        if (System.getProperty("ijc.beta.blob") != null) {
            result.add(createAcceptor(Convertors.BINARY, "IJC_Default_Implementation_v1_DBStandardField#IJC_Default_Implementation_v1_DBBinaryImpl"));
        }
        // The structure acceptor's type id is the same one JChemEntityUtils uses when it promotes
        // the structure column.
        result.add(createAcceptor(Convertors.STRUCTURE, "IJC_Default_Implementation_v1_DBStandardField#IJC_Default_Implementation_v1_DBJChemStructureImpl"));
        
        return result;
    }
    
}
