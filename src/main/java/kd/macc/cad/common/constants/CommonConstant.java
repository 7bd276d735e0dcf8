/*
 * Constants shared across cost accounting: the preset cost type of actual costing (aca), which the sca
 * app does not offer.
 */
package kd.macc.cad.common.constants;

public class CommonConstant {
    public static final Long ACA_COST_TYPE_ID = 1L;
}
