/* Stand-in for the application server's custom module factory base class. */
package weblogic.application;

import weblogic.j2ee.descriptor.wl.CustomModuleBean;

/**
 * Creates the module for a custom-module entry of an application descriptor.
 */
public abstract class CustomModuleFactory {

    /**
     * Called once before any module is created. Does nothing by default.
     */
    public void init(CustomModuleContext ctx) {
    }

    public abstract Module createModule(CustomModuleBean bean) throws ModuleException;
}
