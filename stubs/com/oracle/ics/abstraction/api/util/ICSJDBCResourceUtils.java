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
   * Keeps the bytes as the source artifacts of the connection with the given instance code. A
   * connection not stored yet is left alone, as an update that matches no row.
   */
  public static void updateConnectionSourceArtifacts(String instanceCode, byte[] bytes) throws ICSAbstractionException {
    try {
      ApplicationInstanceDAO dao = new ConfigFwkDAOFactory().getApplicationInstanceDAO();
      ApplicationInstance instance = dao.getApplicationInstanceByCode(instanceCode);
      if (instance != null) {
        instance.setSourceArtifacts(bytes);
        dao.updateApplicationInstance(instance);
      }
    } catch (PersistenceException e) {
      throw new ICSAbstractionException("Unable to update the source artifacts of connection " + instanceCode, e);
    }
  }
}
