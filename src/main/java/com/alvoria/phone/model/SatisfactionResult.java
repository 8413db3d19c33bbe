/*
 * Plain mutable record that links one stored answer to two other records by String id, with
 * accessors that copy values in and out without checks.
 */
package com.alvoria.phone.model;

public class SatisfactionResult {
	
	// 唯一 ID
    private String id;
    // 满意度调研结果 ID
    private String fkSatisfactionResult;
    // 满意度调研题目 ID
    private String fkSatisfactionDetail;
    // 满意度调研问题的选项
    private String result;
    // 问题的类型
    private int quesType;


    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getFkSatisfactionResult() {
        return fkSatisfactionResult;
    }

    public void setFkSatisfactionResult(String fkSatisfactionResult) {
        this.fkSatisfactionResult = fkSatisfactionResult;
    }

    public String getFkSatisfactionDetail() {
        return fkSatisfactionDetail;
    }

    public void setFkSatisfactionDetail(String fkSatisfactionDetail) {
        this.fkSatisfactionDetail = fkSatisfactionDetail;
    }

    public String getResult() {
        return result;
    }

    /**
     * The chosen option is kept as a single String; nothing here splits or checks it.
     */
    public void setResult(String result) {
        this.result = result;
    }

    /**
     * Returns 0 when the type was never set, since int fields default to zero; this class defines
     * no mapping from numbers to types.
     */
    public int getQuesType() {
        return quesType;
    }

    public void setQuesType(int quesType) {
        this.quesType = quesType;
    }
	

}
