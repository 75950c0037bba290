package com.im.df.api.ddl;

/**
 * A schema: the root item holding entities, relationships, data trees and the rest.
 */
public interface DFSchema extends DFItem {
}
