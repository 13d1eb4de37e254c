package oracle.cloud.connectivity.services;

import java.util.List;

import oracle.cloud.connectivity.Adapter;
import oracle.cloud.connectivity.Platform;

/**
 * Lookups over the adapter and platform catalog. An unknown platform yields null, while an unknown
 * adapter yields an empty list.
 */
public interface PlatformTypeService {

    /**
     * Find list of platforms supported by a given adapter
     * @param adapterId
     * @return list of platforms supported by an adapter. empty if the adapterId does not exist
     */
    public List<Platform> findPlatformByAdapter(String adapterId);

    /**
     * Find all adapters supported on a given platform
     * @param platformId
     * @return list of adapters supported on a platform. null if the platformId does not exist
     */
    public List<Adapter> findAdapterByPlatform(String platformId);

    /**
     * Returns all the supported platforms
     * @return all supported platform types.
     */
    public List<Platform> getPlatforms();
    
}
