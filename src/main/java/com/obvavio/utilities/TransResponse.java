package com.obvavio.utilities;

/**
 * Accessor names differ from the fields they wrap: getSarkDebitedAmount reads charged_amount,
 * getPhoneNumber reads msisdn and getOperatorTransID reads opr_transid.
 */
public class TransResponse {

    private long rocket_trans_id;
    private String sark_trans_id;
    private int operator_type;
    private String operator_code;
    private String msisdn;
    private String operator_name;
    private String opr_transid;
    private int response_code;
    private String status;
    private String remarks;
    /**
     * The amounts are boxed Doubles and stay null until set, so unboxing one without a check
     * throws NullPointerException.
     */
    private Double trans_amount;
    private Double commission;
    private Double charged_amount;
    private String datetime;
    private String service_family;

    /**
     * RocketTransID for each TransResponse
     *
     * @return RocketTransID
     */
    public long getRocketTransID() {
        return rocket_trans_id;
    }

    public void setRocketTransID(long RocketTransID) {
        this.rocket_trans_id = RocketTransID;
    }

    /**
     * Phone Number for each TransResponse
     *
     * @return PhoneNumber
     */
    public String getPhoneNumber() {
        return msisdn;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.msisdn = phoneNumber;
    }

    /**
     * OpCode for each TransResponse
     *
     * @return OpCode
     */
    public String getOpCode() {
        return operator_code;
    }

    public void setOpCode(String opCode) {
        this.operator_code = opCode;
    }

    /**
     * OpName for each TransResponse
     *
     * @return OpName
     */
    public String getOpName() {
        return operator_name;
    }

    public void setOpName(String opName) {
        this.operator_name = opName;
    }

    /**
     * OpType for each TransResponse
     *
     * @return OpType
     */
    public int getOpType() {
        return operator_type;
    }

    public void setOpType(int opType) {
        this.operator_type = opType;
    }

    /**
     * Transaction Amount for each TransResponse
     *
     * @return TransAmount
     */
    public Double getTransAmount() {
        return trans_amount;
    }

    public void setTransAmount(Double transAmount) {
        this.trans_amount = transAmount;
    }

    /**
     * Transaction date and time for each TransResponse
     *
     * @return TransDateTime
     */
    public String getTransDatetime() {
        return datetime;
    }

    public void setTransDatetime(String transDatetime) {
        this.datetime = transDatetime;
    }

    /**
     * Transaction Status for each TransResponse
     *
     * @return TransStatus
     */
    public String getTransStatus() {
        // initiateBooking lists this text and checks the joined list for "pending", ignoring case.
        return this.status;
    }

    public void setTransStatus(String sStatus) {
        this.status = sStatus;
    }

    /**
     * Sark Debit Amount for each TransResponse
     *
     * @return SarkDebitAmount
     */
    public Double getSarkDebitedAmount() {
        return charged_amount;
    }

    public void setSarkDebitedAmount(Double sarkDebitedAmount) {
        this.charged_amount = sarkDebitedAmount;
    }

    /**
     * Sark Commission for each TransResponse
     *
     * @return SarkCommission
     */
    public Double getSarkCommission() {
        return commission;
    }

    public void setSarkCommission(Double sarkCommission) {
        this.commission = sarkCommission;
    }

    /**
     * TransResponseCode for each TransResponse
     *
     * @return TransResponseCode
     */
    public int getTransResponseCode() {
        return response_code;
    }

    public void setTransResponseCode(int transResponseCode) {
        this.response_code = transResponseCode;
    }

    public String getSark_trans_id() {
        return sark_trans_id;
    }

    public void setSark_trans_id(String sark_trans_id) {
        this.sark_trans_id = sark_trans_id;
    }

    /**
     * OperatorTransID for each TransResponse
     *
     * @return OperatorTransID
     */
    public String getOperatorTransID() {
        // initiateBooking treats "-1" as an entry to report with its remarks; a null value here
        // stops its listing loop.
        return opr_transid;
    }

    public void setOperatorTransID(String OperatorTransID) {
        this.opr_transid = OperatorTransID;
    }

    public String getServiceFamily() {
        return service_family;
    }

    public void setServiceFamily(String serviceFamily) {
        this.service_family = serviceFamily;
    }

    /**
     * Remarks for each TransResponse
     *
     * @return remarks
     */
    public String getRemarks() {
        return this.remarks;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }
}
