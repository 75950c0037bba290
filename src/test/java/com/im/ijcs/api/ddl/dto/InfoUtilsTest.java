/*
 * Round-trips DDL description objects through InfoUtils' XML marshalling and checks which parts
 * come back. The data-tree test checks that nested child vertices, extra attributes and the
 * insertion order of sort flags survive, while the views list comes back null. The field test
 * checks that a calculated template (script, fields, argument relationships and attributes) and
 * the required mode survive. It also checks that a query payload holding XML markup comes back as
 * the same string.
 */
package com.im.ijcs.api.ddl.dto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class InfoUtilsTest {

    @Test
    void dataTreeKeepsItsVerticesAndSortOrderButNotItsUserItems() {
        // A LinkedHashMap with keys in non-alphabetical order Z, A, M, so the key-order check
        // below fails if the round trip sorts or rehashes the keys.
        Map<String, Boolean> flags = new LinkedHashMap<>();
        flags.put("Z", false);
        flags.put("A", true);
        flags.put("M", false);
        DataTreeInfo dt = new DataTreeInfo("DT", "Tree", null, "t", "E1",
                List.of(new DataTreeInfo.ChildVertexDTO("R1", List.of(new DataTreeInfo.ChildVertexDTO("R2", null)))),
                List.of(new PropInfo("k", "v")), new DataTreeSortInfo(List.of(new SortInfo("E1", flags))),
                List.of(ViewInfo.builder().setId("V").build()), List.of(), List.of());

        DataTreeInfo back = InfoUtils.unmarshall(InfoUtils.marshall(dt), DataTreeInfo.class);

        // Key order is checked on its own because Map.equals on the next line ignores order.
        assertEquals(List.of("Z", "A", "M"), List.copyOf(back.getSortInfo().getSortInfos().get(0).getFieldFlags().keySet()));
        assertEquals(flags, back.getSortInfo().getSortInfos().get(0).getFieldFlags());
        assertEquals("R2", back.getChildVertices().get(0).getChildVertices().get(0).getRelationshipId());
        assertEquals(Map.of("k", "v"), InfoUtils.propsToMap(back.getXAttributes()));
        // One ViewInfo was passed in but the views come back null, so views are not carried
        // through the data tree's XML form.
        assertNull(back.getViews());
    }

    @Test
    void calculatedFieldTemplateAndQueryPayloadSurviveXml() {
        FieldInfo f = new FieldInfo("F", "Calc", "calc", AbstractFieldInfo.Required.AUTO, null, null, "alice", 0, null, 0,
                FieldInfo.CalculatedTemplateInfo.createCalcTemplateInfo(new FieldInfo.Script("a + b"), List.of("F1", "F2"),
                        List.of(new FieldInfo.CalcFieldArgInfo("VALUE", "a", null, "1", Map.of("p", "q")),
                                new FieldInfo.CalcFieldArgInfo("VALUE", "b", "R", "2", null))));
        // The field's own getAsXml output is fed to InfoUtils.unmarshall, so both XML paths must
        // agree.
        FieldInfo back = InfoUtils.unmarshall(f.getAsXml(), FieldInfo.class);
        assertEquals("a + b", back.getCalculatedTemplate().getScript().getCode());
        assertEquals(List.of("F1", "F2"), back.getCalculatedTemplate().getFields());
        assertEquals("R", back.getCalculatedTemplate().getCalcFieldArgInfos().get(1).getRelationshipId());
        // Only the first argument got an attribute map; the second passed null.
        assertEquals(Map.of("p", "q"), back.getCalculatedTemplate().getCalcFieldArgInfos().get(0).getCalcAttributes());
        assertEquals(AbstractFieldInfo.Required.AUTO, back.getRequired());

        // The payload is itself XML with an attribute, and it must come back as the identical
        // string rather than being parsed or escaped differently.
        String old = "<expression><term a=\"1\"/></expression>";
        QueryInfo q = InfoUtils.unmarshall(InfoUtils.marshall(QueryInfo.builder().setPayload(old).build()), QueryInfo.class);
        assertEquals(old, q.getPayload());
    }
}
