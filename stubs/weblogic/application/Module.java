/* Stand-in for the application server's deployable module contract. */
package weblogic.application;

import weblogic.descriptor.DescriptorBean;
import weblogic.management.runtime.ComponentRuntimeMBean;
import weblogic.utils.classloaders.GenericClassLoader;

/**
 * One module of a deployed application. The server drives it through
 * init, prepare, activate, start and adminToProduction on the way up, and through
 * gracefulProductionToAdmin or forceProductionToAdmin, deactivate, unprepare, destroy and remove
 * on the way down.
 */
public interface Module {

    String getId();

    String getType();

    ComponentRuntimeMBean[] getComponentRuntimeMBeans();

    DescriptorBean[] getDescriptors();

    /**
     * Initializes the module and returns the class loader its classes are loaded with.
     */
    GenericClassLoader init(ApplicationContext appCtx, GenericClassLoader parent,
                            UpdateListener.Registration reg) throws ModuleException;

    /**
     * Initializes the module with a class loader chosen by the caller.
     */
    void initUsingLoader(ApplicationContext appCtx, GenericClassLoader loader,
                         UpdateListener.Registration reg) throws ModuleException;

    void prepare() throws ModuleException;

    void activate() throws ModuleException;

    void start() throws ModuleException;

    void deactivate() throws ModuleException;

    void unprepare() throws ModuleException;

    void destroy(UpdateListener.Registration reg) throws ModuleException;

    void remove() throws ModuleException;

    void adminToProduction();

    void gracefulProductionToAdmin(AdminModeCompletionBarrier barrier) throws ModuleException;

    void forceProductionToAdmin() throws ModuleException;
}
