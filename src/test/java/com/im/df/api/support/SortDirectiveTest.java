/*
 * Parses an entity's default sort text into fields and directions, and checks the empty instance,
 * field removal and invalid input.
 */
package com.im.df.api.support;

import static org.junit.jupiter.api.Assertions.*;

import com.im.df.api.Fakes;
import com.im.df.api.ddl.DFContainer;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class SortDirectiveTest {

    /**
     * Fields by id, filled by entityWith and read by both the fake container and the assertions.
     */
    private final Map<String, DFField> fields = new HashMap<>();
    private DFEntity entityWith(String... ids) {
        for (String id : ids) {
            fields.put(id, Fakes.fake(DFField.class, id, Map.of("getId", id)));
        }
        // The container answers only findItemById from the map; every other method returns null.
        @SuppressWarnings("unchecked")
        DFContainer<DFField> container = (DFContainer<DFField>) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{DFContainer.class},
                (p, m, args) -> "findItemById".equals(m.getName()) ? fields.get((String) args[0]) : null);
        return Fakes.fake(DFEntity.class, "compounds", Map.of("getFields", container));
    }

    @Test
    void parsesTheDefaultSortOfAnEntity() {
        DFEntity e = entityWith("name", "weight");
        // Blanks around names and words are ignored, and the direction words match in any letter
        // case. "gone" is not a field of the entity, so it is dropped and two sorts remain: name
        // ascending and weight descending.
        SortDirective sort = SortDirective.parse(e, " name, weight DESC ,gone asc");

        assertEquals(List.of(fields.get("name"), fields.get("weight")), sort.getFields());
        assertTrue(sort.getSorts().get(0).isAscending());
        assertFalse(sort.getSorts().get(1).isAscending());
        assertEquals(SortDirective.create(new DFField[]{fields.get("name"), fields.get("weight")},
                new boolean[]{true, false}), sort);
    }

    @Test
    void noSortIsTheEmptyInstance() {
        DFEntity e = entityWith("name");
        assertSame(SortDirective.EMPTY, SortDirective.parse(e, null));
        assertSame(SortDirective.EMPTY, SortDirective.parse(e, "  "));
        // A text whose only field is unknown yields the shared EMPTY instance, just as null or
        // blank text does.
        assertSame(SortDirective.EMPTY, SortDirective.parse(e, "unknown DESC"));
        SortDirective byName = SortDirective.create(fields.get("name"), false);
        // Removing every sorted field gives EMPTY; removing nothing returns the very same
        // instance.
        assertSame(SortDirective.EMPTY, SortDirective.removeFields(byName, List.of(fields.get("name"))));
        assertSame(byName, SortDirective.removeFields(byName, List.of()));
    }

    @Test
    void rejectsAWrongDirection() {
        DFEntity e = entityWith("name");
        // An unknown direction word throws, although an unknown field is only skipped. A field
        // array and a direction array of different lengths also throw.
        assertThrows(IllegalArgumentException.class, () -> SortDirective.parse(e, "name DOWN"));
        assertThrows(IllegalArgumentException.class,
                () -> SortDirective.create(new DFField[]{fields.get("name")}, new boolean[0]));
    }
}
