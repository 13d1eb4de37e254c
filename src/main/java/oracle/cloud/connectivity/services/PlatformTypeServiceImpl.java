/*
 * Answers lookups between adapters and the platforms they support, using a JSON catalogue bundled
 * at /META-INF/connectivity-adapters.json that Jackson reads once when the service is constructed.
 * The constructor picks a logger from the current service context or falls back to a class logger,
 * then loads the catalogue and builds a set of distinct platforms from every adapter's platform
 * list. Later queries scan the loaded adapters or that set and never reload the file.
 */
package oracle.cloud.connectivity.services;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

import oracle.cloud.connectivity.Adapter;
import oracle.cloud.connectivity.Adapters;
import oracle.cloud.connectivity.ConnectivityServiceContext;
import oracle.cloud.connectivity.ConnectivityServiceContextHolder;
import oracle.cloud.connectivity.Platform;

public class PlatformTypeServiceImpl implements PlatformTypeService {

    private Adapters adapters = null;
    private Set<Platform> platformSet = null;
    private ObjectMapper mapper = new ObjectMapper();
    /**
     * Static, so each new instance whose context supplies a logger replaces it, while an instance
     * without a context keeps the logger already set.
     */
    private static Logger logger;

    /**
     * initLogger must run before initConfig, because initConfig logs read failures.
     */
    public PlatformTypeServiceImpl() {
        ConnectivityServiceContext serviceContext =
            ConnectivityServiceContextHolder.getContext();
        initLogger(serviceContext);
        initConfig();
    }

    private void initConfig() {
        try (InputStream is =
            getClass().getResourceAsStream("/META-INF/connectivity-adapters.json")) {
            adapters = mapper.readValue(is, Adapters.class);
        } catch(IOException e) {
            logger.severe("Unable to read config file");
        }

        // Create a set of Platforms
        platformSet = new HashSet<Platform>();
        // Platforms are de-duplicated by Platform's equals and hashCode, so a platform listed
        // under several adapters appears once.
        for (Adapter adapter : adapters.getAdapters()) {
            for (Platform platform : adapter.getPlatform()) {
                platformSet.add(platform);
            }
        }
    }
    
    private void initLogger(
        ConnectivityServiceContext serviceContext) {
        if (serviceContext != null) {
            logger = serviceContext.getLogger();
        }
        if (logger == null) {
            logger =
                Logger.getLogger(PlatformTypeServiceImpl.class.getName());
        }
    }


    @Override
    public List<Adapter> findAdapterByPlatform(String platformId) {
        
        Set<Adapter> adapterSet = new HashSet<Adapter>();

        // check if we have this platform
        boolean found = false;
        // The platform name is matched ignoring case, so "LINUX" finds "linux"; an unknown name
        // returns null rather than an empty list.
        for (Platform platform : platformSet) {
            if (platform.getName().equalsIgnoreCase(platformId)) {
                found = true;
                break;
            }
        }

        if (!found) {
            return null;
        }

        // The set keeps an adapter that lists the matching platform twice from appearing twice;
        // the list order follows set iteration, not catalogue order.
        for (Adapter adapter : adapters.getAdapters()) {
            for (Platform platform : adapter.getPlatform()) {
                if (platform.getName().equalsIgnoreCase(platformId)) {
                    adapterSet.add(adapter);
                }
            }
        }

        List<Adapter> adapterList = new ArrayList<Adapter>();
        adapterList.addAll(adapterSet);
        return adapterList;
    }

    @Override
    public List<Platform> findPlatformByAdapter(String adapterId) {
        List<Platform> platforms = new ArrayList<Platform>();
        for (Adapter adapter : adapters.getAdapters()) {
            // Adapter names are matched with case, unlike platform names; no match gives an empty
            // list, and adapters sharing a name have their platforms concatenated.
            if (adapter.getName().equals(adapterId)) {
                for (Platform platform : adapter.getPlatform()) {
                    platforms.add(platform);
                }
            }
        }
        return platforms;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public List<Platform> getPlatforms() {
        List<Platform> platformList = new ArrayList<Platform>();
        platformList.addAll(platformSet);
        return platformList;
    }
}
