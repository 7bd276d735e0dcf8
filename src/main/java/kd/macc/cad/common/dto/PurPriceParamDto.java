/*
 * Parameters of one purchase pricing run: the cost type, user and time, the rule entity and the price
 * entity written, the cost type's currency, what the rule prices (element, sub-element, calc basis,
 * resource unit), and the price and data source of the material at hand.
 */
package kd.macc.cad.common.dto;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.form.IFormView;

/**
 * A plain mutable holder: every field starts null and each setter only stores its argument, so no
 * check or default is applied, and whoever builds it must set what a pricing step reads.
 */
public class PurPriceParamDto {
    private Long costTypeId;
    private Long userId;
    /**
     * Date is mutable and the getter hands back the very object that was set, so changing it
     * afterwards changes the value held here.
     */
    private Date currTime;
    private String entity;
    private String targetEntity;
    /**
     * The live form view is held by reference, so it stays reachable for as long as this holder
     * does.
     */
    private IFormView view;
    private Long currencyId;
    /**
     * currMatPrice and currDataSrc describe only the material at hand, so a holder reused across
     * materials needs both set again for each one; an unset price reads as null, not zero.
     */
    private BigDecimal currMatPrice;
    private String currDataSrc;
    /**
     * elementId, subelementId, calcbasis and resourceUnit are boxed values or a string, so any of
     * them left unset reads as null rather than 0 or empty.
     */
    private Long elementId;
    private Long subelementId;
    private String calcbasis;
    private Long resourceUnit;

    public Long getCostTypeId() {
        return costTypeId;
    }

    public void setCostTypeId(Long costTypeId) {
        this.costTypeId = costTypeId;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public Date getCurrTime() {
        return currTime;
    }

    public void setCurrTime(Date currTime) {
        this.currTime = currTime;
    }

    public String getEntity() {
        return entity;
    }

    public void setEntity(String entity) {
        this.entity = entity;
    }

    public String getTargetEntity() {
        return targetEntity;
    }

    public void setTargetEntity(String targetEntity) {
        this.targetEntity = targetEntity;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public BigDecimal getCurrMatPrice() {
        return currMatPrice;
    }

    public void setCurrMatPrice(BigDecimal currMatPrice) {
        this.currMatPrice = currMatPrice;
    }

    public String getCurrDataSrc() {
        return currDataSrc;
    }

    public void setCurrDataSrc(String currDataSrc) {
        this.currDataSrc = currDataSrc;
    }

    public Long getElementId() {
        return elementId;
    }

    public void setElementId(Long elementId) {
        this.elementId = elementId;
    }

    public Long getSubelementId() {
        return subelementId;
    }

    public void setSubelementId(Long subelementId) {
        this.subelementId = subelementId;
    }

    public String getCalcbasis() {
        return calcbasis;
    }

    public void setCalcbasis(String calcbasis) {
        this.calcbasis = calcbasis;
    }

    public Long getResourceUnit() {
        return resourceUnit;
    }

    public void setResourceUnit(Long resourceUnit) {
        this.resourceUnit = resourceUnit;
    }
}
