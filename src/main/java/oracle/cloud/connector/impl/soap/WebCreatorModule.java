package oracle.cloud.connector.impl.soap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.tip.adapter.cloud.CloudAdapterEndpointContext;

import weblogic.application.ApplicationContext;
import weblogic.application.ApplicationContextInternal;
import weblogic.application.Module;
import weblogic.application.ModuleException;
import weblogic.application.UpdateListener;
import weblogic.utils.classloaders.GenericClassLoader;

/**
 * Keeps the active and standby modules in arrays that are replaced, never changed in place.
 * createEndPoint and deleteEndPoint replace them under _lock.
 */
public class WebCreatorModule extends BaseModule implements Module, UpdateListener
{
  private static final String          BASE_WEB_URI    = "web";
  private WebAppModule pendingModule;

  private WebAppModule[]      _subModules    = null;
  private WebAppModule[]      _standbyModules  = null;
  private Object                    _lock          = new Object();
  private final String              _uri;
  private ApplicationContextInternal _appCtx;
  private GenericClassLoader        _gcl;
  private Map moduleMap = new HashMap();
  private boolean isRemove;

  public WebCreatorModule(String uri)
  {
    super(uri);
    this._uri = uri;
  }

  public boolean acceptURI(String s)
  {
      // parseContextRoot strips this prefix. Example: id "app" and uri "app/ctx" give "/ctx".
      return s.startsWith(getId());
  }

  private String parseContextRoot(String uri)
  {
      int prefixLength = getId().length();
      return uri.substring(prefixLength);
  }
  
  public void initUsingLoader(ApplicationContext appCtx, GenericClassLoader loader, Registration reg) throws ModuleException
  {
    super.initUsingLoader(appCtx, loader, reg);
    this._appCtx = (ApplicationContextInternal)appCtx;
    this._gcl = loader;
  }

  @Override
  public void prepareUpdate(String uri) throws ModuleException 
  {
      // The choice made here and pendingModule are passed to activateUpdate through fields, so
      // updates for different URIs must not interleave. A known context root means removal.
      String webContextRoot = parseContextRoot(uri);
      if(moduleMap.containsKey(webContextRoot))
      {
          isRemove = true;
          pendingModule = (WebAppModule)moduleMap.get(webContextRoot);
      } else
      {
          isRemove = false;
      }
  }

  @Override
  public void activateUpdate(String uri) throws ModuleException {
    try {
      if (isRemove) {
        removeSubModule(pendingModule);
        moduleMap.remove(parseContextRoot(uri));
      }else {
        addSubModule(pendingModule);
        String webContextRoot = parseContextRoot(uri);
        moduleMap.put(webContextRoot, pendingModule);
      }
    } finally {
      // Cleared whether or not the add or remove throws.
      pendingModule = null;
    }
  }

  @Override
  public void rollbackUpdate(String uri) {

    pendingModule = null;
  }

  public void createEndPoint(CloudAdapterEndpointContext endpointContext) throws Exception
  {
      String webContextRoot = endpointContext.getContextURI();
      WebAppModule wam = null;
      synchronized (this._lock)
      {
          // reuse a module that was put on standby for this context root, if any
          wam = checkStandbyEndPoints(webContextRoot);
          boolean reused = (wam != null);
          // The module goes through prepare, activate, start and adminToProduction, in that
          // order, before it is listed. A failure in initUsingLoader is printed and this sequence
          // still runs. A reused standby module, taken down by deleteEndPoint, is brought up again
          // and then gets the new context registered.
          if (wam == null)
          {
            wam = new WebAppModule(BASE_WEB_URI, endpointContext);
          }
          try
          {
            wam.initUsingLoader(this._appCtx, this._gcl, UpdateListener.Registration.NOOP);
          } 
          catch (Exception e)
          {
            e.printStackTrace();
          }
          wam.prepare();
          wam.activate();
          wam.start();
          wam.adminToProduction();
          wam.acceptURI(endpointContext.getContextURI());
          if (reused)
          {
              wam.setEndpointContext(endpointContext);
          }
          // Listed as a sub-module too, so this module's own lifecycle and deleteEndPoint reach it.
          addSubModule(wam);
          endpointContext.getLogger().logInfo("Cloud SDK: Binding context URI: " + endpointContext.getContextURI());
          
          // Appends without checking for an entry with the same context root, so creating one
          // twice lists it twice.
          List<WebAppModule> mods = null;
          if(null != _subModules)
          {
            mods = new ArrayList<WebAppModule>(_subModules.length+1);
            mods.addAll(Arrays.asList(_subModules));
          }
          else
          {
            mods = new ArrayList<WebAppModule>(1);
          }
          mods.add(wam);
          _subModules = mods.toArray(new WebAppModule[mods.size()]);
      }
  }
  
  /**
   * Requires at least one earlier createEndPoint, because _subModules is iterated without a null
   * check. Every module whose context path ends with uri is dropped from the active list. Only the
   * last one matched is put on standby, has its endpoint deleted and is taken down. With no match,
   * nothing changes.
   */
  public void deleteEndPoint(String uri)
    throws ModuleException
  {
    WebAppModule toDelete  = null;
    List<WebAppModule> mods = new ArrayList<WebAppModule>();
    synchronized(this._lock)
    {
        for (WebAppModule mod : _subModules)
        {
          if (mod.getContextPath().endsWith(uri))
          {
            toDelete = mod;
          }
          else
          {
            mods.add(mod);
          }
        }
        if (toDelete != null)
        {
          // Kept on standby so a later createEndPoint for the same context root can reuse it
          // instead of building a new web app.
          addToStandby(toDelete);
          toDelete.deleteEndpoint(uri);
          removeSubModule(toDelete);
          _subModules = mods.toArray(new WebAppModule[mods.size()]);
      }
    }
  }
  
  private void addToStandby(WebAppModule mod)
  {
    List<WebAppModule> mods = null;
    if (null != _standbyModules)
    {
      mods = new ArrayList<WebAppModule>(_standbyModules.length+1);
      mods.addAll(Arrays.asList(_standbyModules));
    }
    else
    {
      mods = new ArrayList<WebAppModule>(1);
    }
    mods.add(mod);
    _standbyModules = mods.toArray(new WebAppModule[mods.size()]);
  }
  
  /**
   * Removes and returns the last standby module whose context path ends with uri; other matches
   * are dropped from standby too. createEndPoint calls it while holding _lock.
   */
  public WebAppModule checkStandbyEndPoints(String uri)
    throws ModuleException
  {
    WebAppModule standby = null;
    if(null != _standbyModules)
    {
      List<WebAppModule> mods = new ArrayList<WebAppModule>();
      for (WebAppModule mod : _standbyModules)
      {
        if(mod.getContextPath().endsWith(uri))
        {
          standby = mod;
        }
        else
        {
          mods.add(mod);
        }
      }
      _standbyModules = mods.toArray(new WebAppModule[mods.size()]);
    }
    return standby;
  }
  
}
