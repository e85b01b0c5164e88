/*
 * Builds a web module's deployment descriptors in memory instead of reading them from the archive.
 * getWebAppParser returns the module itself, so the server takes the web.xml and weblogic.xml
 * beans from getWebAppBean and getWeblogicWebAppBean. Both beans are built in the constructor
 * after the superclass is set up, and each is printed as XML to System.out once complete.
 */
package oracle.cloud.connector.impl.soap;

import java.io.IOException;

import oracle.tip.adapter.cloud.CloudAdapterEndpointContext;

import weblogic.descriptor.Descriptor;
import weblogic.descriptor.DescriptorBean;
import weblogic.descriptor.DescriptorManager;
import weblogic.j2ee.descriptor.AuthConstraintBean;
import weblogic.j2ee.descriptor.LoginConfigBean;
import weblogic.j2ee.descriptor.SecurityConstraintBean;
import weblogic.j2ee.descriptor.SecurityRoleBean;
import weblogic.j2ee.descriptor.WebAppBean;
import weblogic.j2ee.descriptor.WebResourceCollectionBean;
import weblogic.j2ee.descriptor.wl.DeploymentPlanBean;
import weblogic.j2ee.descriptor.wl.SecurityRoleAssignmentBean;
import weblogic.j2ee.descriptor.wl.WeblogicWebAppBean;
import weblogic.servlet.internal.WebAppParser;
import weblogic.utils.jars.VirtualJarFile;

public final class SecuredWebModule extends WebAppModule implements WebAppParser
{
  /**
   * A single DescriptorManager creates both descriptor roots and also serializes them for
   * printing.
   */
  private DescriptorManager _descMan = new DescriptorManager();
  private WebAppBean    wab;
  private WeblogicWebAppBean wwab;
  public SecuredWebModule(String uri, CloudAdapterEndpointContext endpointContext)
  {
    super(uri, endpointContext);
    initWebAppBean();
    initWebLogicWebAppBean();
  }

  /**
   * The archive and the deployment plan are ignored; the beans built at construction are used
   * instead.
   */
  public WebAppParser getWebAppParser(VirtualJarFile war, DeploymentPlanBean plan)
  {
    return this;
  }

  public WebAppBean getWebAppBean()
  {
    return this.wab;
  }

  private void initWebAppBean()
  {
    Descriptor descriptor = this._descMan.createDescriptorRoot(WebAppBean.class);

    this.wab = ((WebAppBean)descriptor.getRootBean());
    this.wab.setVersion("3.0");
    
    // Set the version on the descriptor explicitly as well.
    descriptor = ((DescriptorBean)this.wab).getDescriptor();
    descriptor.setOriginalVersionInfo("3.0");
/**
 * Security setup
 *   1. All URLs are protected by a constraint requiring the role 'everyone'.
 *   2. Authentication is BASIC.
 *   3. The security-role-assignment maps the principal 'weblogic' to the role 'everyone'.
 */
    SecurityConstraintBean scb = this.wab.createSecurityConstraint();
    WebResourceCollectionBean wrcb = scb.createWebResourceCollection();
    wrcb.setWebResourceName("AllEndPoints");
    wrcb.addUrlPattern("/*");
    
    AuthConstraintBean acb = scb.createAuthConstraint();
    acb.addDescription("");
    acb.addRoleName("everyone");
    
    LoginConfigBean lcb = this.wab.createLoginConfig();
    
    lcb.setAuthMethod("BASIC");

    SecurityRoleBean srb = this.wab.createSecurityRole();
    srb.addDescription("Everyone");
    srb.setRoleName("everyone");
    
    try
    {
      // This write only prints the descriptor. An IOException is printed and the bean stays
      // usable.
      this._descMan.writeDescriptorBeanAsXML((DescriptorBean)this.wab, System.out);
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
  }

  private void initWebLogicWebAppBean()
  {
    Descriptor descriptor = this._descMan.createDescriptorRoot(WeblogicWebAppBean.class);

    this.wwab = ((WeblogicWebAppBean)descriptor.getRootBean());

    // The role name must match the one used by the constraint in the web.xml bean for this
    // principal assignment to apply to it.
    SecurityRoleAssignmentBean srab = this.wwab.createSecurityRoleAssignment();

    srab.setRoleName("everyone");

    srab.addPrincipalName("weblogic");

    try
    {
      this._descMan.writeDescriptorBeanAsXML((DescriptorBean)this.wwab, System.out);
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
  }
  
  public WeblogicWebAppBean getWeblogicWebAppBean()
  {
    return this.wwab;
  }
}
