/*
 * Keeps a single WebCreatorModule in a static field. The first createModule builds it from the
 * bean's URI, and every later call returns that same module whatever bean is passed.
 * setCreatorModule fills the field only while it is empty, and getCreatorModule returns null until
 * one of the two has run.
 */
package oracle.cloud.connector.impl.soap;

import weblogic.application.CustomModuleContext;
import weblogic.application.CustomModuleFactory;
import weblogic.application.Module;
import weblogic.application.ModuleException;
import weblogic.j2ee.descriptor.wl.CustomModuleBean;

public final class WebCreatorModuleFactory extends CustomModuleFactory
{

  private static WebCreatorModule _theModule = null;

  public WebCreatorModuleFactory()
  {

  }

  public void init(CustomModuleContext ctx)
  {

  }

  public Module createModule(CustomModuleBean bean) throws ModuleException
  {
    if(_theModule == null)
    {
      _theModule = new WebCreatorModule(bean.getUri());
    }
    return _theModule;
  }

  public static final WebCreatorModule getCreatorModule()
  {
    return _theModule;
  }
  public static void setCreatorModule(WebCreatorModule module){
        if(null == _theModule) {
            _theModule = module;
        }
  }
}
