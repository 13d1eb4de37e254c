/*
 * Chooses and creates the FileSystemService used for adapter file access. In a Kubernetes
 * environment, as reported by CommonUtils.runningInKubeEnv, it loads an implementation class by
 * name and calls its constructor reflectively with the instance code. Elsewhere it builds an
 * AdapterFileServiceImpl from the plug-in context, the instances service and the application
 * instance. The reflectively loaded class is the one set through setFileSystemServiceImplClass, or
 * the built-in default when none is set; this static setting applies to all later calls.
 */
package oracle.cloud.connectivity.services;

import java.lang.reflect.Constructor;
import java.util.logging.Logger;

import oracle.cloud.adapter.common.api.util.CommonUtils;
import oracle.cloud.connectivity.ApplicationInstance;
import oracle.tip.tools.ide.adapters.cloud.api.plugin.AdapterPluginContext;
import oracle.tip.tools.ide.adapters.cloud.api.service.FileSystemService;

/**
 * Provide factory method for various implementations of {@link FileSystemService}.
 */
public class FileSystemServiceFactory {
    /**
     * Null selects the default class in gen3ImplClass.
     */
    private static String fileSystemImplClass = null;
    private static final Logger logger = Logger.getLogger("oracle.cloud.connectivity.services.FileSystemServiceFactory");
    private static final String gen3ImplClass = "com.oracle.cloud.adapter.designtime.service.ConnectionFileServiceImpl";

    /**
     * Reflectively instantiate the configured {@link FileSystemService} implementation class.
     */
    private static FileSystemService createGen3Impl(
        AdapterPluginContext context, String code) {
        logger.fine("Instantiating FileSystemService with [" + gen3ImplClass + "].");
        try {
            // Resolved on every call, so a change made through setFileSystemServiceImplClass takes
            // effect at the next creation.
            Class implClass = Class.forName(getFileSystemImplClass());
            Class[] parameterType = { AdapterPluginContext.class, String.class };
            // The class must declare a constructor taking exactly (AdapterPluginContext, String);
            // setAccessible lets a non-public one be used.
            final Constructor declaredConstructor = implClass.getDeclaredConstructor(parameterType);
            declaredConstructor.setAccessible(true);
            return (FileSystemService)declaredConstructor.newInstance(context, code);

        } catch (Exception err) {
            // Class loading, constructor lookup and constructor failures all become an unchecked
            // RuntimeException with the original as cause.
            throw new RuntimeException("Fail to instantiate class: " + gen3ImplClass, err);
        }
    }

    private static FileSystemService createGen3Impl(String code) {
        logger.fine("Instantiating FileSystemService with [" + gen3ImplClass + "].");
        try {
            Class implClass = Class.forName(getFileSystemImplClass());
            Class[] parameterType = { String.class };
            // This variant needs a constructor that takes only the instance code.
            final Constructor declaredConstructor = implClass.getDeclaredConstructor(parameterType);
            declaredConstructor.setAccessible(true);
            return (FileSystemService)declaredConstructor.newInstance(code);

        } catch (Exception err) {
            throw new RuntimeException("Fail to instantiate class: " + gen3ImplClass, err);
        }
    }


    /**
     * Create an {@link AdapterFileServiceImpl} instance of {@link FileSystemService}.
     */
    private static FileSystemService createGen2Impl(
        AdapterPluginContext context,
        ApplicationInstancesService service, ApplicationInstance instance) {
        logger.fine("Instantiating FileSystemService with [AdapterFileServiceImpl]");
        return new AdapterFileServiceImpl(context, service, instance);
    }

    /**
     *  factory method for the {@link FileSystemService} implementation based on runtime context.
     */
    public static FileSystemService getInstance(
        AdapterPluginContext context,
        ApplicationInstancesService service,
        ApplicationInstance instance) {
        if (CommonUtils.runningInKubeEnv()) {
            // Only the instance code is passed on; the service argument is not used on this path.
            return createGen3Impl(context, instance.getInstanceCode());
        } else {
            return createGen2Impl(context, service, instance);
        }
    }

    public static FileSystemService getInstance(String instanceCode) {
        if (CommonUtils.runningInKubeEnv()) {
            return createGen3Impl(instanceCode);
        } else {
            // Outside Kubernetes there is no implementation built from a code alone, so this
            // overload always fails there.
            throw new UnsupportedOperationException("Constructor getInstance(String instanceCode) is not available in Gen2");
        }
    }


    /**
     * Override fileSystemImplClass.
     */
    public static void setFileSystemServiceImplClass(String implClass) {
        // Passing null restores the default class.
        fileSystemImplClass = implClass;

    }

    private static String getFileSystemImplClass() {
        if (fileSystemImplClass != null) {
            return fileSystemImplClass;
        }
        return gen3ImplClass;
    }
}
