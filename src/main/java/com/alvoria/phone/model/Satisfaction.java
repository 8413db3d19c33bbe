package com.alvoria.phone.model;

/**
 * One question of a satisfaction questionnaire or live pre-registration form (an entry of
 * satisfactionDetailList). qesType picks the input (star, score, single or multiple choice, text,
 * ...); content holds its options as JSON text; isRequired and showSubject are 0/1.
 */
public class Satisfaction {
    private String id;
    private String fkSatisfaction;
    private int qesType;
    private String caseType;
    private String subject;
    private String content;
    private String description;
    private String defaultValue;
    private int isRequired;
    private int showSubject;

    public String getId() {
        return id;
    }

    public String getFkSatisfaction() {
        return fkSatisfaction;
    }

    public int getQesType() {
        return qesType;
    }

    public String getCaseType() {
        return caseType;
    }

    public String getSubject() {
        return subject;
    }

    public String getContent() {
        return content;
    }

    public String getDescription() {
        return description;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public int getIsRequired() {
        return isRequired;
    }

    public int getShowSubject() {
        return showSubject;
    }
}
