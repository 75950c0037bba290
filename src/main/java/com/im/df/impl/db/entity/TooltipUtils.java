/*
 * Builds an entity tooltip from a localized message that is filled with the display name, the
 * type's display name and the short name.
 */
package com.im.df.impl.db.entity;

import org.openide.util.NbBundle;

final class TooltipUtils {
    
    private TooltipUtils() {
    }
    
    public static String getEntityTooltip(String entityDisplayName, String entityTypeDisplayName, String entityShortName) {
        return NbBundle.getMessage(TooltipUtils.class, "TooltipUtils.entityTooltip", entityDisplayName, entityTypeDisplayName, entityShortName);
    }

}
