package com.chemaxon.dif.db.spi.field;

import com.im.df.api.support.DFDataAcceptor;
import java.util.List;

/**
 * The field types (with the conversion of imported values) an entity type accepts; registered in
 * the default lookup.
 */
public interface FieldAcceptorProvider {

    /**
     * Decides by implementation type whether the acceptors apply to an entity.
     */
    boolean isForEntityType(String implType);

    List<DFDataAcceptor> getAcceptors();
}
