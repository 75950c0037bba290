package com.im.df.query;

import org.openide.util.NbBundle;

/**
 * Option keys and values used by structure search operators.
 */
public interface JChemSearchConstants {
    /** Query Operator option - Search Options */   String JCHEM_SEARCH_OPTIONS = "jchemSearchOptions";
    /** Query Operator option - Extra Search Options */   String JCHEM_SEARCH_EXTRA_OPTIONS = "jchemSearchExtraOptions";
    /** Query Operator option - return all R group hits */  String RGROUP_ALL_HITS = "rgroupAllHits";
    
    /** Option name */ String VALUE_STEREO_ON = "On";
    /** Option name */ String VALUE_STEREO_EXACT = "Exact";
    /** Option name */ String VALUE_STEREO_OFF = "Off";
    
    //default values
    String DEFAULT_STANDARDIZER_CONFIG_XML = NbBundle.getMessage(JChemSearchConstants.class, "DefaultStandardizer");

}
