package com.im.df.impl.db.sprovider;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the names of the Spring configuration files that need to be loaded.
 *
 */
public final class SpringContextConfigurations {
    
    /**
     * Although the name says client-server, getLocalModeOnlyContextFiles returns this file.
     */
    private static final String APP_CONTEXT_CLIENT_SERVER_MODE_ONLY_BEANS_DEFINITIONS_FILE = 
        "classpath*:/META-INF/spring" 
        + "/applicationContext-local-core-beans.xml";

    public static final String APP_CONTEXT_OPERATION_DEFINITIONS_FILE = 
        "classpath*:/META-INF/spring" 
        + "/applicationContext-operation-beans-definitions.xml";
    
    
    /**
     * Returns a new mutable list on each call; getContextFiles relies on this when it appends to
     * the list.
     */
    public static List<String> getSharedContextFiles() {
        final List<String> contextFiles = new ArrayList<String>(10);
        contextFiles.add(SpringContextConfigurations.APP_CONTEXT_OPERATION_DEFINITIONS_FILE);
        contextFiles.add(
            "classpath*:/META-INF/spring" 
            + "/applicationContext-shared-server-and-local-beans.xml"
        );
        // This file uses plain classpath: rather than classpath*:, so only the first match is
        // loaded and it must exist.
        contextFiles.add("classpath:/META-INF/spring" 
            + "/applicationContext-security-configurations.xml");
        contextFiles.add("classpath*:/META-INF/spring" 
            + "/db-common-coreContext.xml");
        return contextFiles;
    }
    
    /**
     * @return
     * Returns a list of spring configurationFiles that must be 
     * loaded only in case of client-server mode. Should be loaded after
     * the 'loadSharedContextFiles' files.
     */
    public static List<String> getLocalModeOnlyContextFiles() {
        final List<String> contextFiles = new ArrayList<String>(10);
        contextFiles.add(SpringContextConfigurations.APP_CONTEXT_CLIENT_SERVER_MODE_ONLY_BEANS_DEFINITIONS_FILE);
        return contextFiles;
    }

    /**
     * @return
     * Returns a list of spring configuration files
     * that can be filtered by the client-server mode.
     */
    public static String[] getContextFiles() {
        // The order is fixed: shared files first, then the local-only files. Definitions loaded
        // later override earlier beans with the same name.
        final List<String> result = getSharedContextFiles();
        result.addAll(getLocalModeOnlyContextFiles());
        String[] resultArray = new String[result.size()];
        return result.toArray(resultArray);
    }

    private SpringContextConfigurations() {
    }
}
