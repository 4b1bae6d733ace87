/*
 * Plain holder for one service input field: an id, a name, a type, a maximum length, two int flags
 * and a mandatory boolean. Setters store values and getters return them with no checking or
 * conversion, so an unset string reads as null, an unset int as 0 and mandatory as false.
 */
package com.norvalia.data;

/**
 * One input field of a service, as UB_GetFieldList defines it.
 */
public class ServiceField {
    private String fieldId;
    private String fieldName;
    private String fieldType;
    private int maxLength;
    /**
     * Kept as an int, like isAmountField, unlike the boolean mandatory, so callers test its number
     * rather than a truth value.
     */
    private int isPrimaryField;
    private int isAmountField;
    private boolean mandatory;

    public String getFieldId() {
        return fieldId;
    }

    public void setFieldId(String fieldId) {
        this.fieldId = fieldId;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public int getMaxLength() {
        return maxLength;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    public int getIsPrimaryField() {
        return isPrimaryField;
    }

    public void setIsPrimaryField(int isPrimaryField) {
        this.isPrimaryField = isPrimaryField;
    }

    public int getIsAmountField() {
        return isAmountField;
    }

    public void setIsAmountField(int isAmountField) {
        this.isAmountField = isAmountField;
    }

    public boolean isMandatory() {
        return mandatory;
    }

    public void setMandatory(boolean mandatory) {
        this.mandatory = mandatory;
    }
}
