/*
 * The parameters of the actual-cost WIP calculation task, kept as a settle item's default
 * parameter in JSON: what to calculate out, reduction, completion analysis, nested material
 * rework, fact transfer import, the calculation batch size, how a negative unit price is dealt
 * with, and the calculation scheme's id.
 */
package kd.macc.cad.business.settle.model;

public class Acawipcalwizard {
    private Boolean matlevelonecalout;
    private Boolean allinvmatcalout;
    private Boolean calcreduct;
    private Boolean calccmpanal;
    private Boolean nestmatautorework;
    private Boolean importfacttransfer;
    private Integer calcsize;
    private Boolean negaunitpricedeal;
    private Long calscheme;

    public Boolean getMatlevelonecalout() {
        return matlevelonecalout;
    }

    public void setMatlevelonecalout(Boolean matlevelonecalout) {
        this.matlevelonecalout = matlevelonecalout;
    }

    public Boolean getAllinvmatcalout() {
        return allinvmatcalout;
    }

    public void setAllinvmatcalout(Boolean allinvmatcalout) {
        this.allinvmatcalout = allinvmatcalout;
    }

    public Boolean getCalcreduct() {
        return calcreduct;
    }

    public void setCalcreduct(Boolean calcreduct) {
        this.calcreduct = calcreduct;
    }

    public Boolean getCalccmpanal() {
        return calccmpanal;
    }

    public void setCalccmpanal(Boolean calccmpanal) {
        this.calccmpanal = calccmpanal;
    }

    public Boolean getNestmatautorework() {
        return nestmatautorework;
    }

    public void setNestmatautorework(Boolean nestmatautorework) {
        this.nestmatautorework = nestmatautorework;
    }

    public Boolean getImportfacttransfer() {
        return importfacttransfer;
    }

    public void setImportfacttransfer(Boolean importfacttransfer) {
        this.importfacttransfer = importfacttransfer;
    }

    public Integer getCalcsize() {
        return calcsize;
    }

    public void setCalcsize(Integer calcsize) {
        this.calcsize = calcsize;
    }

    public Boolean getNegaunitpricedeal() {
        return negaunitpricedeal;
    }

    public void setNegaunitpricedeal(Boolean negaunitpricedeal) {
        this.negaunitpricedeal = negaunitpricedeal;
    }

    public Long getCalscheme() {
        return calscheme;
    }

    public void setCalscheme(Long calscheme) {
        this.calscheme = calscheme;
    }
}
