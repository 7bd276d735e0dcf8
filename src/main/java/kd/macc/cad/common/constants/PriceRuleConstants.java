/*
 * Ids of the preset price rules (cad_pricerule) that mean "entered by hand": the manual rule of the
 * outsourcing price bill and that of the self-made resource rate.
 */
package kd.macc.cad.common.constants;

public class PriceRuleConstants {
    public static final long OUTPRI_MANUALLY_ID = 1L;
    public static final long SELFRES_MANUALLY_ID = 2L;
}
