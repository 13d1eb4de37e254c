/*
 * Stand-in for outside code that is not available here, written from the project's callers.
 */
package com.oracle.ics.abstraction.api.flow.app.impl;

import java.util.Map;

import com.oracle.ics.abstraction.api.common.ICSAbstractionException;

import oracle.tip.adapter.api.CredentialStoreFrameworkWrapper;
import oracle.tip.adapter.fw.security.CredentialStoreFrameworkWrapperImpl;

/**
 * Reads a user name and password from the credential store, the entries username and password
 * under a key of the map oracle.cloud.adapter. A key with no entry is refused.
 */
public class ICSCredentialStore {

  public static final String CSF_MAP = "oracle.cloud.adapter";

  private String userName;
  private String password;

  public ICSCredentialStore() {
    super();
  }

  public void readCSFData(String key) throws ICSAbstractionException {
    CredentialStoreFrameworkWrapper csfWrapper = new CredentialStoreFrameworkWrapperImpl();
    Map<String, String> credentials = csfWrapper.getCSFCredentials(CSF_MAP, key);
    if (credentials.isEmpty()) {
      throw new ICSAbstractionException("No credentials for key " + key + " in map " + CSF_MAP);
    }
    userName = credentials.get("username");
    password = credentials.get("password");
  }

  public String getUserName() {
    return userName;
  }

  public String getPassword() {
    return password;
  }
}
