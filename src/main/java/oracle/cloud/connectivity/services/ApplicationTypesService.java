/*
 * Declares persistence operations on application types: lookup by name or by id, listing, create,
 * remove and update, each of which can throw PersistenceException.
 */
package oracle.cloud.connectivity.services;

import java.util.List;

import oracle.cloud.connectivity.ApplicationType;
import oracle.cloud.connectivity.persistence.PersistenceException;

public interface ApplicationTypesService {
	public ApplicationType findApplicationTypeByName(String name)
			throws PersistenceException;

	public ApplicationType findApplicationTypeById(String id)
			throws PersistenceException;

	public List<ApplicationType> findAllApplicationTypes()
			throws PersistenceException;

	public String createApplicationType(ApplicationType applicationType)
			throws PersistenceException;

	public void removeApplicationType(String id)
			throws PersistenceException;

	public void updateApplicationType(ApplicationType applicationType)
			throws PersistenceException;

	/**
	 * The only member that names a cache; like the rest, it can fail with PersistenceException.
	 */
	public void clearApplicationTypesCache() throws PersistenceException;
}
