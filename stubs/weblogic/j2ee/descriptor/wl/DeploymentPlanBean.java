/* Stand-in for the application server's deployment plan root bean: an empty holder. */
package weblogic.j2ee.descriptor.wl;

import weblogic.descriptor.AbstractDescriptorBean;

/**
 * The root of a deployment plan.
 */
public class DeploymentPlanBean extends AbstractDescriptorBean {
}
