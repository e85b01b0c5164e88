/*
 * A composite WebLogic module that carries a list of sub-modules through the container lifecycle
 * together and records how far it has come in an int state. Each lifecycle call is forwarded
 * through a StateMachineDriver, using one StateChange per stage (init, prepare, admin, active,
 * remove). nextState moves sub-modules forward and previousState backs them out. Sub-modules added
 * or removed later are replayed up to, or torn down from, the current stage so they stay in step
 * with the others. Runtime MBeans and descriptors are collected from every sub-module.
 */
package oracle.cloud.connector.impl.soap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import weblogic.application.AdminModeCompletionBarrier;
import weblogic.application.ApplicationContext;
import weblogic.application.ApplicationContextInternal;
import weblogic.application.Module;
import weblogic.application.ModuleException;
import weblogic.application.UpdateListener;
import weblogic.application.utils.StateChange;
import weblogic.application.utils.StateChangeException;
import weblogic.application.utils.StateMachineDriver;
import weblogic.deploy.api.shared.WebLogicModuleType;
import weblogic.descriptor.DescriptorBean;
import weblogic.management.runtime.ComponentRuntimeMBean;
import weblogic.utils.StackTraceUtils;
import weblogic.utils.classloaders.GenericClassLoader;

public abstract class BaseModule implements Module, UpdateListener {

    private final String uri;
    private ApplicationContextInternal appCtx;
    private GenericClassLoader gcl;
    private Registration reg;
    private Module[] subModules = new Module[0];

    /**
     * The stages are ascending powers of two (1, 2, 4, 8, 16), so a ">=" comparison tests whether
     * a stage has been reached.
     */
    protected static final int STATE_NEW         = 1;
    protected static final int STATE_INITIALIZED = STATE_NEW         << 1;
    protected static final int STATE_PREPARED    = STATE_INITIALIZED << 1;
    protected static final int STATE_ADMIN       = STATE_PREPARED    << 1;
    protected static final int STATE_ACTIVE      = STATE_ADMIN       << 1;

    /**
     * Forward steps set this only after the driver succeeds. Backward steps lower it before
     * calling the driver, so a failed teardown still records the lower stage.
     */
    private int state = STATE_NEW;

    BaseModule(String uri) {
        this.uri = uri;
    }

    /**
     * Replays the stages already reached, in order. With state STATE_ADMIN (8), the new module is
     * initialized, prepared, activated and started, but not moved to production. If any step
     * throws, the module is not added to subModules.
     */
    protected void addSubModule(Module m)
        throws ModuleException
        {
            if (state >= STATE_INITIALIZED) {
                m.initUsingLoader(appCtx, gcl, reg);
            }
            if (state >= STATE_PREPARED) {
                m.prepare();
            }
            if (state >= STATE_ADMIN) {
                m.activate();
                m.start();
            }
            if (state >= STATE_ACTIVE) {
                m.adminToProduction();
            }

            /* XXX: synchronize */
            List mods = new ArrayList(subModules.length + 1);
            mods.addAll(Arrays.asList(subModules));
            mods.add(m);
            subModules = (Module[]) mods.toArray(new Module[mods.size()]);
        }

    /**
     * Tears down in the reverse order of addSubModule. Each step's ModuleException is logged and
     * ignored so that later steps still run, and the module is always taken out of the list.
     */
    protected void removeSubModule(Module m)
        throws ModuleException
        {
            if (state >= STATE_ACTIVE) {
                try {
                    m.forceProductionToAdmin();
                } catch (ModuleException e) {
                    log("Ignoring " + e);
                }
            }
            if (state >= STATE_ADMIN) {
                try {
                    m.deactivate();
                } catch (ModuleException e) {
                    log("Ignoring " + e);
                }
            }
            if (state >= STATE_PREPARED) {
                try {
                    m.unprepare();
                } catch (ModuleException e) {
                    log("Ignoring " + e);
                }
            }
            if (state >= STATE_INITIALIZED) {
                try {
                    m.destroy(reg);
                } catch (ModuleException e) {
                    log("Ignoring " + e);
                }
            }
            try {
                m.remove();
            } catch (ModuleException ignore) {
            }
            /* XXX: synchronize */
            List mods = new ArrayList(subModules.length);
            mods.addAll(Arrays.asList(subModules));
            // Removes the first entry equal to m. If m was never added, the contents stay the
            // same.
            mods.remove(m);
            subModules = (Module[]) mods.toArray(new Module[mods.size()]);
        }

    private static void log(String s) {
        System.out.println(s);
    }

    public String getId() {
        return uri;
    }

    public String getType() {
        return WebLogicModuleType.MODULETYPE_UNKNOWN;
    }

    public ComponentRuntimeMBean[] getComponentRuntimeMBeans() {
        List crm = new ArrayList();
        // Results are concatenated in sub-module order.
        for (int i = 0; i < subModules.length; i++) {
            crm.addAll(Arrays.asList(subModules[i].getComponentRuntimeMBeans()));
        }

        return (ComponentRuntimeMBean[])
            crm.toArray(new ComponentRuntimeMBean[crm.size()]);
    }

    public DescriptorBean[] getDescriptors() {
        List des = new ArrayList();
        for (int i = 0; i < subModules.length; i++) {
            des.addAll(Arrays.asList(subModules[i].getDescriptors()));
        }

        return (DescriptorBean[])
            des.toArray(new DescriptorBean[des.size()]);
    }

    /**
     * Creates no class loader of its own: the parent loader is used for the sub-modules and
     * returned unchanged.
     */
    public GenericClassLoader init(ApplicationContext appCtx, GenericClassLoader parent,
                                   Registration reg)
        throws ModuleException {
        initUsingLoader(appCtx, parent, reg);
        return parent;
    }

    public void initUsingLoader(ApplicationContext appCtx, GenericClassLoader gcl,
                                Registration reg)
        throws ModuleException {
        // appCtx must be an ApplicationContextInternal, or the cast throws.
        this.appCtx = (ApplicationContextInternal) appCtx;
        this.gcl = gcl;
        this.reg = reg;
        // The listener is registered before the sub-modules are initialized, and it stays
        // registered if their initialization fails.
        reg.addUpdateListener(this);

        StateChange s =
            new InitStateChange(appCtx, gcl, reg);
        try {
            // On failure, the StateChangeException's cause is rethrown as a ModuleException and
            // state keeps its previous value.
            driver.nextState(s, subModules);
            state = STATE_INITIALIZED;
        } catch (StateChangeException e) {
            throw new ModuleException(e.getCause());
        }
    }

    public void prepare() throws ModuleException {
        try {
            driver.nextState(prepareStateChange, subModules);
            state = STATE_PREPARED;
        } catch (StateChangeException e) {
            throw new ModuleException(e.getCause());
        }
    }

    public void activate() throws ModuleException {
        try {
            driver.nextState(adminStateChange, subModules);
            state = STATE_ADMIN;
        } catch (StateChangeException e) {
            throw new ModuleException(e.getCause());
        }
    }

    /**
     * Start has no StateChange and does not change state. Each sub-module is started directly, and
     * an exception stops the loop after the earlier ones have started.
     */
    public void start() throws ModuleException {
        for (int i = 0; i < subModules.length; i++) {
            subModules[i].start();
        }
    }

    public void deactivate() throws ModuleException {
        state = STATE_PREPARED;
        try {
            driver.previousState(adminStateChange, subModules);
        } catch (StateChangeException e) {
            throw new ModuleException(e.getCause());
        }
    }

    public void unprepare() throws ModuleException {
        state = STATE_INITIALIZED;
        try {
            driver.previousState(prepareStateChange, subModules);
        } catch (StateChangeException e) {
            throw new ModuleException(e.getCause());
        }
    }

    public void destroy(Registration reg)
        throws ModuleException {
        state = STATE_NEW;
        // Context and loader are null because the backward step of InitStateChange only uses reg.
        StateChange s = new InitStateChange(null, null, reg);
        try {
            driver.previousState(s, subModules);
        } catch (StateChangeException e) {
            throw new ModuleException(e.getCause());
        }
    }

    public void remove() throws ModuleException {
        try {
            driver.previousState(removeStateChange, subModules);
        } catch (StateChangeException e) {
            throw new ModuleException(e.getCause());
        }
    }

    /**
     * adminToProduction declares no checked exception, so a failure is wrapped in a
     * RuntimeException.
     */
    public void adminToProduction() {
        try {
            driver.nextState(activeStateChange, subModules);
            state = STATE_ACTIVE;
        } catch (StateChangeException e) {
            throw new RuntimeException(e.getCause());
        }
    }

    /**
     * Sub-modules are called in reverse order of addition, without the driver, and state becomes
     * STATE_ADMIN only after all of them return.
     */
    public void gracefulProductionToAdmin(AdminModeCompletionBarrier barrier)
        throws ModuleException
        {
            for (int i = subModules.length - 1; i >= 0; i--) {
                subModules[i].gracefulProductionToAdmin(barrier);
            }
            state = STATE_ADMIN;
        }

    public void forceProductionToAdmin() throws ModuleException {
        state = STATE_ADMIN;
        try {
            driver.previousState(activeStateChange, subModules);
        } catch (StateChangeException e) {
            throw new ModuleException(e.getCause());
        }
    }

    /**
     * Holds the init arguments so the forward step can pass them to each sub-module's
     * initUsingLoader. The backward step calls destroy with the same reg.
     */
    private static class InitStateChange implements StateChange {
        private final ApplicationContext appCtx;
        private final GenericClassLoader gcl;
        private final Registration reg;

        InitStateChange(ApplicationContext appCtx, GenericClassLoader gcl,
                        Registration reg) {
            this.appCtx = appCtx;
            this.gcl = gcl;
            this.reg = reg;
        }

        public void next(Object obj) throws Exception {
            ((Module)obj).initUsingLoader(appCtx, gcl, reg);
        }

        public void previous(Object obj) throws Exception {
            ((Module)obj).destroy(reg);
        }

        public void logRollbackError(StateChangeException e) {
            log("Ignoring destroy errors " + StackTraceUtils.throwable2StackTrace(e.getCause()));
        }
    }

    /**
     * These StateChange objects are stateless and static, so every BaseModule instance shares
     * them.
     */
    private final static StateChange prepareStateChange = new StateChange() {
            public void next(Object obj) throws Exception {
                ((Module)obj).prepare();
            }

            public void previous(Object obj) throws Exception {
                ((Module)obj).unprepare();
            }

            public void logRollbackError(StateChangeException e) {
                log("Ignoring unprepare errors " + StackTraceUtils.throwable2StackTrace(e.getCause()));
            }
        };

    private final static StateChange adminStateChange = new StateChange() {
            public void next(Object obj) throws Exception {
                ((Module)obj).activate();
            }

            public void previous(Object obj) throws Exception {
                ((Module)obj).deactivate();
            }

            public void logRollbackError(StateChangeException e) {
                log("Ignoring deactivate errors " + StackTraceUtils.throwable2StackTrace(e.getCause()));
            }
        };

    private final static StateChange activeStateChange = new StateChange() {
            public void next(Object obj) throws Exception {
                ((Module)obj).adminToProduction();
            }

            public void previous(Object obj) throws Exception {
                ((Module)obj).forceProductionToAdmin();
            }

            public void logRollbackError(StateChangeException e) {
                log("Ignoring forceProductionToAdmin errors " + StackTraceUtils.throwable2StackTrace(e.getCause()));
            }
        };

    private final static StateChange removeStateChange = new StateChange() {
            public void next(Object obj) throws Exception {
                // Removal is only ever driven backward through previousState, so a forward call is
                // treated as an error.
                throw new AssertionError("should never be called");
            }

            public void previous(Object obj) throws Exception {
                ((Module)obj).remove();
            }

            public void logRollbackError(StateChangeException e) {
                log("Ignoring remove errors " + StackTraceUtils.throwable2StackTrace(e.getCause()));
            }
        };

    /**
     * Each module has its own driver.
     */
    private final StateMachineDriver driver = new StateMachineDriver();

}
