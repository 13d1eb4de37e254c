/*
 * Stand-in for outside code that is not available here, written from the project's callers.
 */
package com.oracle.ics.abstraction.api.util;

import com.oracle.ics.abstraction.api.common.ICSAbstractionException;

import oracle.cloud.connectivity.ApplicationInstance;
import oracle.cloud.connectivity.persistence.ApplicationInstanceDAO;
import oracle.cloud.connectivity.persistence.PersistenceException;
import oracle.cloud.connectivity.persistence.configfwk.ConfigFwkDAOFactory;

/**
 * Writes to the platform's store of connections. Here that store is the program's own default
 * connectivity store.
 */
public class ICSJDBCResourceUtils {

  private ICSJDBCResourceUtils() {
  }

  /**
   * Keeps the bytes as the source artifacts of the connection with the given instance code.
   */
  public static void updateConnectionSourceArtifacts(String instanceCode, byte[] bytes) throws ICSAbstractionException {
    try {
      ApplicationInstanceDAO dao = new ConfigFwkDAOFactory().getApplicationInstanceDAO();
      ApplicationInstance instance = dao.getApplicationInstanceByCode(instanceCode);
      if (instance == null) {
        throw new ICSAbstractionException("No connection with instance code " + instanceCode);
      }
      instance.setSourceArtifacts(bytes);
      dao.updateApplicationInstance(instance);
    } catch (PersistenceException e) {
      throw new ICSAbstractionException("Unable to update the source artifacts of connection " + instanceCode, e);
    }
  }
}
