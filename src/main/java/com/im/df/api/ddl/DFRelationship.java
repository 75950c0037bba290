package com.im.df.api.ddl;

import com.im.ijcs.api.ddl.dto.RelationshipInfo;

/**
 * A relationship between two entities, walked in its forward or its reverse direction.
 */
public interface DFRelationship extends DFItem {

    /**
     * @return the direction from the source entity to the destination entity
     */
    Direction getForward();

    /**
     * @return the direction from the destination entity back to the source entity
     */
    Direction getReverse();

    /**
     * @return the ordinality seen in the forward direction
     */
    Type getRelationshipType();

    /**
     * The ordinality of a relationship.
     */
    enum Type {
        /**
         * The constant names must match RelationshipInfo.RelationshipType, since
         * getServerAPIConstant maps by name. Renaming one makes that call throw
         * IllegalArgumentException.
         */
        ONE_TO_ONE("One to one"),
        MANY_TO_ONE("Many to one"),
        ONE_TO_MANY("One to many"),
        MANY_TO_MANY("Many to many");

        private final String displayName;

        Type(String displayName) {
            this.displayName = displayName;
        }

        public String getDisplayName() {
            return displayName;
        }

        /**
         * @return the constant of the server API with the same meaning
         */
        public RelationshipInfo.RelationshipType getServerAPIConstant() {
            return RelationshipInfo.RelationshipType.valueOf(name());
        }
    }

    /**
     * One direction of a relationship: from the source field to the destination field.
     */
    interface Direction {

        /**
         * The relationship this direction belongs to; each relationship has a forward and a
         * reverse direction.
         */
        DFRelationship getOwner();

        /**
         * @return true for the forward direction of the owner
         */
        boolean isForward();

        /**
         * @return the ordinality seen in this direction
         */
        Type getType();

        /**
         * DFSchemas.find takes the schema of a relationship from the entity of the forward source
         * field.
         */
        DFField getSrcField();

        DFField getDestField();
    }
}
