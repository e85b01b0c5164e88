/* Stand-in for the application server's web application module: deploys the web descriptor into the embedded Jetty server. */
package weblogic.servlet.internal;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.Servlet;

import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.FilterMapping;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.servlet.ServletMapping;

import weblogic.application.AdminModeCompletionBarrier;
import weblogic.application.ApplicationContext;
import weblogic.application.Module;
import weblogic.application.ModuleException;
import weblogic.application.UpdateListener;
import weblogic.deploy.api.shared.WebLogicModuleType;
import weblogic.descriptor.DescriptorBean;
import weblogic.j2ee.descriptor.FilterBean;
import weblogic.j2ee.descriptor.FilterMappingBean;
import weblogic.j2ee.descriptor.ParamValueBean;
import weblogic.j2ee.descriptor.ServletBean;
import weblogic.j2ee.descriptor.ServletMappingBean;
import weblogic.j2ee.descriptor.WebAppBean;
import weblogic.j2ee.descriptor.wl.DeploymentPlanBean;
import weblogic.j2ee.descriptor.wl.WeblogicWebAppBean;
import weblogic.management.runtime.ComponentRuntimeMBean;
import weblogic.utils.classloaders.GenericClassLoader;
import weblogic.utils.jars.VirtualJarFile;

/**
 * A web application under a context root. prepare() reads the descriptor from
 * {@link #getWebAppParser} and builds the servlets, init parameters, servlet mappings, filters and
 * filter mappings it declares; activate() deploys them into the shared {@link WebServer};
 * forceProductionToAdmin/gracefulProductionToAdmin make the context answer 503 until
 * adminToProduction; deactivate(), unprepare() and remove() undeploy it. Security constraints and
 * login configuration of the descriptor are kept but not enforced.
 */
public class WebAppModule implements Module {

    private final String uri;
    private final String contextPath;
    private GenericClassLoader loader;
    private WebAppBean webAppBean;
    private WeblogicWebAppBean weblogicWebAppBean;
    private ServletContextHandler context;
    private boolean deployed;

    /**
     * @param uri the module's URI within its application
     * @param contextRoot the context root it is served under, with or without slashes
     */
    public WebAppModule(String uri, String contextRoot) {
        this.uri = uri;
        String root = contextRoot == null ? "" : contextRoot.trim();
        while (root.startsWith("/")) {
            root = root.substring(1);
        }
        while (root.endsWith("/")) {
            root = root.substring(0, root.length() - 1);
        }
        this.contextPath = root.isEmpty() ? "" : "/" + root;
    }

    /**
     * Where the descriptor comes from; subclasses supply it. This one has none and answers null.
     */
    public WebAppParser getWebAppParser(VirtualJarFile war, DeploymentPlanBean plan)
        throws ModuleException {
        return null;
    }

    public String getURI() {
        return uri;
    }

    /** The context path: "/" followed by the context root, or "" for the root context. */
    public String getContextPath() {
        return contextPath;
    }

    /** True if uri names this module's context root (with or without a leading "/"). */
    public boolean acceptURI(String uri) {
        if (uri == null) {
            return false;
        }
        String u = uri.startsWith("/") ? uri : "/" + uri;
        return u.equals(contextPath) || (contextPath.isEmpty() && u.equals("/"));
    }

    public String getId() {
        return uri;
    }

    public String getType() {
        return WebLogicModuleType.MODULETYPE_WAR;
    }

    public ComponentRuntimeMBean[] getComponentRuntimeMBeans() {
        return new ComponentRuntimeMBean[0];
    }

    public synchronized DescriptorBean[] getDescriptors() {
        List<DescriptorBean> list = new ArrayList<DescriptorBean>();
        if (webAppBean != null) {
            list.add(webAppBean);
        }
        if (weblogicWebAppBean != null) {
            list.add(weblogicWebAppBean);
        }
        return list.toArray(new DescriptorBean[0]);
    }

    /** Uses the parent loader for the module's classes and returns it. */
    public GenericClassLoader init(ApplicationContext appCtx, GenericClassLoader parent,
                                   UpdateListener.Registration reg) throws ModuleException {
        initUsingLoader(appCtx, parent, reg);
        return parent;
    }

    public synchronized void initUsingLoader(ApplicationContext appCtx, GenericClassLoader loader,
                                             UpdateListener.Registration reg) throws ModuleException {
        this.loader = loader;
    }

    /** Reads the descriptor and builds the web application from it; once until unprepare(). */
    public synchronized void prepare() throws ModuleException {
        if (context != null) {
            return;
        }
        WebAppParser parser = getWebAppParser(null, null);
        if (parser == null || parser.getWebAppBean() == null) {
            throw new ModuleException("No web application descriptor for module " + uri);
        }
        WebAppBean wab = parser.getWebAppBean();
        ServletContextHandler ctx = build(wab);
        this.webAppBean = wab;
        this.weblogicWebAppBean = parser.getWeblogicWebAppBean();
        this.context = ctx;
    }

    /** Deploys the web application into the server. */
    public synchronized void activate() throws ModuleException {
        if (context == null) {
            throw new ModuleException("Module " + uri + " is not prepared");
        }
        if (deployed) {
            return;
        }
        try {
            WebServer.deploy(context);
        } catch (Exception e) {
            throw new ModuleException("Cannot deploy " + uri + " at " + contextPath + ": " + e, e);
        }
        deployed = true;
    }

    /** The web application already serves once activated. */
    public void start() throws ModuleException {
    }

    public synchronized void adminToProduction() {
        if (context != null) {
            context.setAvailable(true);
        }
    }

    public synchronized void gracefulProductionToAdmin(AdminModeCompletionBarrier barrier)
        throws ModuleException {
        forceProductionToAdmin();
    }

    public synchronized void forceProductionToAdmin() throws ModuleException {
        if (context != null) {
            context.setAvailable(false);
        }
    }

    /** Undeploys the web application from the server. */
    public synchronized void deactivate() throws ModuleException {
        undeploy();
    }

    public synchronized void unprepare() throws ModuleException {
        undeploy();
        context = null;
        webAppBean = null;
        weblogicWebAppBean = null;
    }

    public synchronized void destroy(UpdateListener.Registration reg) throws ModuleException {
        loader = null;
    }

    public synchronized void remove() throws ModuleException {
        unprepare();
    }

    private void undeploy() throws ModuleException {
        if (!deployed) {
            return;
        }
        deployed = false;
        try {
            WebServer.undeploy(context);
        } catch (Exception e) {
            throw new ModuleException("Cannot undeploy " + uri + " at " + contextPath + ": " + e, e);
        }
    }

    private ClassLoader classLoader() {
        if (loader != null) {
            return loader;
        }
        ClassLoader cl = getClass().getClassLoader();
        return cl != null ? cl : Thread.currentThread().getContextClassLoader();
    }

    private ServletContextHandler build(WebAppBean wab) throws ModuleException {
        ClassLoader cl = classLoader();
        // Sessions are off, so unlike a full servlet container, a request to this web application
        // cannot get an HTTP session.
        ServletContextHandler ctx = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
        ctx.setContextPath(contextPath.isEmpty() ? "/" : contextPath);
        // The endpoint URL is the context root itself: served, not redirected to "root/".
        ctx.setAllowNullPathInfo(true);
        ctx.setDisplayName(uri);
        ctx.setClassLoader(cl);
        ServletHandler handler = ctx.getServletHandler();

        for (ServletBean s : wab.getServlets()) {
            ServletHolder holder =
                new ServletHolder(s.getServletName(), load(cl, s.getServletClass(), Servlet.class));
            for (ParamValueBean p : s.getInitParams()) {
                holder.setInitParameter(p.getParamName(), p.getParamValue());
            }
            // FutureResponseServlet keeps unsent responses open in asynchronous mode.
            holder.setAsyncSupported(true);
            // A servlet's load-on-startup is ignored. A container that follows the servlet
            // specification initializes such servlets at deployment; Jetty here initializes each
            // one when it is first used.
            handler.addServlet(holder);
        }
        for (ServletMappingBean m : wab.getServletMappings()) {
            ServletMapping mapping = new ServletMapping();
            mapping.setServletName(m.getServletName());
            mapping.setPathSpecs(m.getUrlPatterns());
            handler.addServletMapping(mapping);
        }
        for (FilterBean f : wab.getFilters()) {
            FilterHolder holder = new FilterHolder(load(cl, f.getFilterClass(), Filter.class));
            holder.setName(f.getFilterName());
            for (ParamValueBean p : f.getInitParams()) {
                holder.setInitParameter(p.getParamName(), p.getParamValue());
            }
            holder.setAsyncSupported(true);
            handler.addFilter(holder);
        }
        // Filters run in the order of their mappings.
        for (FilterMappingBean m : wab.getFilterMappings()) {
            FilterMapping mapping = new FilterMapping();
            mapping.setFilterName(m.getFilterName());
            // Only servlet names are mapped. A filter mapping's URL patterns and dispatcher types
            // are ignored here, unlike a servlet container, which applies them.
            mapping.setServletNames(m.getServletNames());
            handler.addFilterMapping(mapping);
        }
        return ctx;
    }

    private <T> Class<? extends T> load(ClassLoader cl, String className, Class<T> type)
        throws ModuleException {
        if (className == null) {
            throw new ModuleException("Module " + uri + ": a " + type.getSimpleName()
                                      + " has no class name");
        }
        try {
            Class<?> c = Class.forName(className, false, cl);
            if (!type.isAssignableFrom(c)) {
                throw new ModuleException(className + " is not a " + type.getName());
            }
            return c.asSubclass(type);
        } catch (ClassNotFoundException | LinkageError e) {
            throw new ModuleException("Module " + uri + ": cannot load " + className, e);
        }
    }
}
