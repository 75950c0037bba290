/*
 * Holds what the mode-selection step offers: whether to open the schema for editing, false until
 * set, and the login list captured when the options were built.
 */
package com.im.df.impl.db.sprovider;

import com.im.df.api.support.DFUserLoginInfo;

import java.util.List;

public class DDLModeSelectionStateOpts {
  private boolean schemaEditable;
  private List<DFUserLoginInfo> currentlyLoggedUsers;
  
  DDLModeSelectionStateOpts(List<DFUserLoginInfo> currentlyLoggedUsers) {
    this.currentlyLoggedUsers = currentlyLoggedUsers;
  }

  public void setSchemaEditable(boolean schemaEditable) {
    this.schemaEditable = schemaEditable;
  }

  public boolean isSchemaEditable() {
    return this.schemaEditable;
  }

  public List<DFUserLoginInfo> getCurrentlyLoggedUsers() {
    return currentlyLoggedUsers;
  }
}
