/*
 * Wraps the WebLogic web application module for one cloud adapter endpoint, using the endpoint's
 * context URI as the context root. Building the descriptor parser and removing endpoints are
 * handed to HttpWebAppGenerator, keyed by the endpoint context.
 */
package oracle.cloud.connector.impl.soap;

import oracle.tip.adapter.cloud.CloudAdapterEndpointContext;

import weblogic.application.ModuleException;
import weblogic.j2ee.descriptor.wl.DeploymentPlanBean;
import weblogic.servlet.internal.WebAppParser;
import weblogic.utils.jars.VirtualJarFile;

public class WebAppModule extends weblogic.servlet.internal.WebAppModule
{
  private String             m_uri;
  private CloudAdapterEndpointContext m_endpointContext;

  public WebAppModule(String uri, CloudAdapterEndpointContext endpointContext)
  {
    super(uri, endpointContext.getContextURI());
    this.m_uri = uri;
    this.m_endpointContext = endpointContext;
  }

  public WebAppParser getWebAppParser(VirtualJarFile war, DeploymentPlanBean plan)
    throws ModuleException
  {
    try
    {
       return HttpWebAppGenerator.getWebAppParser(this.m_endpointContext);
    }
    catch (Exception e)
    {
      // Any failure from the generator is rethrown as a ModuleException, so the deployment
      // framework sees it.
      throw new ModuleException(e);
    }
  }

  public String getURI()
  {
    return this.m_uri;
  }

  public void deleteEndpoint()
  {
      this.m_endpointContext.cleanupRewriteUrlDirs();
      HttpWebAppGenerator.deleteEndpoint(this.m_endpointContext);
  }
  
  /**
   * Cleans up the endpoint registered under uri if the generator has one, then deletes this
   * module's own endpoint as well.
   */
  public void deleteEndpoint(String uri)
  {
      CloudAdapterEndpointContext endptCtxToClean = HttpWebAppGenerator.getEndpointContext(uri);
      if(null != endptCtxToClean)
      {
          endptCtxToClean.cleanupRewriteUrlDirs();
          HttpWebAppGenerator.deleteEndpoint(endptCtxToClean);
      }
      HttpWebAppGenerator.deleteEndpoint(this.m_endpointContext);
  }

  public void setEndpointContext(CloudAdapterEndpointContext endpointContext)
  {
    // Only registers the new context with the generator; m_endpointContext keeps the context given
    // at construction.
    HttpWebAppGenerator.registerNewEndpointContext(endpointContext);
  }
}
