/*
 * Builds a fake schema with compounds and samples, a relationship whose forward direction runs
 * samples.compoundId → compounds.id, and a data tree from compounds to samples over the reverse
 * direction. Tests ask DIFUtilities where the relationship and fields are used, which direction
 * starts at an entity, and where an entity sits in the tree. The answer maps are mutable because
 * the relationship and its directions refer to each other: directions are made with the
 * relationship as owner, and the relationship learns its directions in the constructor. Field
 * initializers run in declaration order, so schema and rel exist before the entities and
 * directions that point back to them.
 */
package com.im.df.api.util;

import static org.junit.jupiter.api.Assertions.*;

import com.im.df.api.Fakes;
import com.im.df.api.ddl.DFContainer;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFRelationship;
import com.im.df.api.ddl.DFSchema;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import org.junit.jupiter.api.Test;

/**
 * A schema with compounds (id) and samples (id, compoundId), joined by samples.compoundId -> compounds.id,
 * and a data tree compounds -> samples.
 */
class DIFUtilitiesTest {

    /**
     * Filled in the constructor, after the tree and relationship exist, with containers for
     * relationships, data trees and entities.
     */
    private final Map<String, Object> schemaAnswers = new HashMap<>();
    private final DFSchema schema = Fakes.fake(DFSchema.class, "schema", schemaAnswers);
    private final DFEntity compounds = entity("compounds");
    private final DFEntity samples = entity("samples");
    private final DFField compoundId = field("compounds.id", compounds);
    private final DFField sampleId = field("samples.id", samples);
    private final DFField sampleCompound = field("samples.compoundId", samples);
    /**
     * Filled in the constructor with both directions, which themselves need rel as owner.
     */
    private final Map<String, Object> relAnswers = new HashMap<>();
    private final DFRelationship rel = Fakes.fake(DFRelationship.class, "sampleOf", relAnswers);
    private final DFRelationship.Direction forward = direction(true, sampleCompound, compoundId);
    private final DFRelationship.Direction reverse = direction(false, compoundId, sampleCompound);
    private final DFDataTree.Edge edge;

    /**
     * The edge uses the reverse direction, compounds → samples, because the tree's root is
     * compounds.
     */
    DIFUtilitiesTest() {
        relAnswers.put("getForward", forward);
        relAnswers.put("getReverse", reverse);
        DFDataTree.Vertex leaf = vertex(samples, List.of());
        edge = Fakes.fake(DFDataTree.Edge.class, "edge", Map.of("getRelationshipDir", reverse, "getDestination", leaf));
        DFDataTree.Vertex root = vertex(compounds, List.of(edge));
        DFDataTree tree = Fakes.fake(DFDataTree.class, "tree", Map.of("getRootVertex", root));
        schemaAnswers.put("getRelationships", container(List.of(rel)));
        schemaAnswers.put("getDataTrees", container(List.of(tree)));
        schemaAnswers.put("getEntities", container(List.of(compounds, samples)));
    }

    private DFEntity entity(String name) {
        return Fakes.fake(DFEntity.class, name, Map.of("getSchema", (Supplier<Object>) () -> schema));
    }

    private static DFField field(String name, DFEntity entity) {
        return Fakes.fake(DFField.class, name, Map.of("getId", name, "getEntity", entity));
    }

    private DFRelationship.Direction direction(boolean isForward, DFField src, DFField dest) {
        return Fakes.fake(DFRelationship.Direction.class, isForward ? "forward" : "reverse", Map.of(
                "isForward", isForward, "getSrcField", src, "getDestField", dest, "getOwner", rel));
    }

    private static DFDataTree.Vertex vertex(DFEntity entity, List<DFDataTree.Edge> edges) {
        return Fakes.fake(DFDataTree.Vertex.class, "v-" + entity, Map.of("getEntity", entity, "getEdges", edges));
    }

    private static <T> DFContainer<?> container(List<T> items) {
        return Fakes.fake(DFContainer.class, "items", Map.of("getItems", items));
    }

    @Test
    void findsWhereARelationshipIsUsed() {
        // The relationship is used by the one tree edge. samples.compoundId is used by the
        // relationship, while samples.id is used by nothing and gives an empty list.
        assertEquals(List.of(edge), DIFUtilities.findUsages(rel));
        assertEquals(List.of(rel), DIFUtilities.findUsages(sampleCompound));
        assertEquals(List.of(), DIFUtilities.findUsages(sampleId));
        assertEquals(List.of(rel), DIFUtilities.findUsagesInRelationships(samples));
        // Only samples.compoundId of the samples fields takes part in a relationship.
        assertEquals(Set.of(sampleCompound), DIFUtilities.findFieldsUsedInRelationships(samples));
    }

    @Test
    void findsDirections() {
        // The forward direction starts at samples and the reverse at compounds. An entity that is
        // neither gets null.
        assertSame(forward, DIFUtilities.findDirectionFromOrigin(rel, samples));
        assertSame(reverse, DIFUtilities.findDirectionFromOrigin(rel, compounds));
        assertNull(DIFUtilities.findDirectionFromOrigin(rel, entity("other")));
        assertSame(reverse, DIFUtilities.findOppositeDirection(forward));
        assertSame(forward, DIFUtilities.findOppositeDirection(reverse));
    }

    @Test
    void findsEntitiesInTheTreeAndTheSchema() {
        // The root is read back through the schema's data-tree container rather than taken from
        // the constructor.
        DFDataTree.Vertex root = ((DFDataTree) schema.getDataTrees().getItems().get(0)).getRootVertex();
        assertSame(edge.getDestination(), DIFUtilities.findEntityInDataTree(root, samples));
        assertNull(DIFUtilities.findEntityInDataTree(root, entity("other")));
    }
}
