/*
 * Carries a member's identity, score and balance figures for a print payload. Each SerializedName
 * maps a field to the snake_case key used in the JSON, so renaming a Java field leaves the key
 * unchanged, but editing an annotation changes it.
 */
package cn.dradeno.like3phone.bean.printBean;

import com.google.gson.annotations.SerializedName;

public class MemberData {
    /**
     * Fields left unset stay null, and with Gson's default settings null fields are left out of
     * the JSON rather than written as null.
     */
    @SerializedName("member_no")
    private String memberNo;
    @SerializedName("member_type")
    private String memberType;
    @SerializedName("member_phone")
    private String memberPhone;
    /**
     * Score and amount figures are kept as text, so nothing here parses, rounds or validates them;
     * whatever string a caller sets is what gets serialized.
     */
    @SerializedName("score")
    private String score;
    @SerializedName("score_use")
    private String scoreUse;
    @SerializedName("score_reward")
    private String scoreReward;
    @SerializedName("amount")
    private String amount;
    @SerializedName("amount_use")
    private String amountUse;
    @SerializedName("member_name")
    private String memberName;

    public String getMemberNo() {
        return memberNo;
    }

    public void setMemberNo(String memberNo) {
        this.memberNo = memberNo;
    }

    public String getMemberType() {
        return memberType;
    }

    public void setMemberType(String memberType) {
        this.memberType = memberType;
    }

    public String getMemberPhone() {
        return memberPhone;
    }

    public void setMemberPhone(String memberPhone) {
        this.memberPhone = memberPhone;
    }

    public String getScore() {
        return score;
    }

    public void setScore(String score) {
        this.score = score;
    }

    public String getScoreUse() {
        return scoreUse;
    }

    public void setScoreUse(String scoreUse) {
        this.scoreUse = scoreUse;
    }

    public String getScoreReward() {
        return scoreReward;
    }

    public void setScoreReward(String scoreReward) {
        this.scoreReward = scoreReward;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getAmountUse() {
        return amountUse;
    }

    public void setAmountUse(String amountUse) {
        this.amountUse = amountUse;
    }

    public String getMemberName() {
        return memberName;
    }

    public void setMemberName(String memberName) {
        this.memberName = memberName;
    }
}
