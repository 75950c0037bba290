/*
 * Checks that a list created lazily from stored string values converts them only on the first
 * getIds call, using the entity's id field convertor, and then reuses the result. It also checks
 * that ownership depends only on whether the given user name equals the stored owner.
 */
package com.chemaxon.dif.db.api.list;

import com.im.df.api.Fakes;
import com.im.df.api.ddl.DFContainer;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.support.DFDataConvertor;
import com.im.ijcs.api.ddl.dto.ListInfo;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ListImplTest {

    @Test
    void valuesAreConvertedByTheIdFieldOnlyWhenAskedFor() {
        AtomicInteger conversions = new AtomicInteger();
        // Every call to the proxy, whatever the method, is counted and parses its first argument
        // as an Integer.
        DFDataConvertor toInteger = (DFDataConvertor) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{DFDataConvertor.class}, (p, m, args) -> {
                    conversions.incrementAndGet();
                    return Integer.valueOf((String) args[0]);
                });
        DFField id = Fakes.fake(DFField.class, "id", Map.of("getId", "f1", "getConvertor", toInteger));
        // the stored parent field is unknown to the entity, so the id field is used
        DFContainer<?> fields = Fakes.fake(DFContainer.class, "fields",
                Map.of("findItemById", (Supplier<Object>) () -> null));
        DFEntity entity = Fakes.fake(DFEntity.class, "e1", Map.of("getId", "e1", "getFields", fields, "getIdField", id));
        // Parent f9 is not among the entity's fields; three values are stored as strings.
        ListInfo info = ListInfo.builder().setId("l1").setName("Hits").setOwner("joe").setParentItemId("f9")
                .setValues(List.of("3", "1", "2")).build();

        ListImpl list = ListImpl.createLazy(entity, info, "ann");

        // Creating the list converts nothing.
        assertEquals(0, conversions.get());
        assertFalse(list.iAmOwner());
        assertEquals(List.of(3, 1, 2), list.getIds());
        assertEquals(List.of(3, 1, 2), list.getIds());
        // Three conversions for three values show that the second getIds call reused the first
        // result.
        assertEquals(3, conversions.get());
        // Here the user name matches the owner "joe", so the list is owned.
        assertTrue(ListImpl.createLazy(entity, info, "joe").iAmOwner());
    }
}
