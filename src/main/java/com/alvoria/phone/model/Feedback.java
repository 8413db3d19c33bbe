package com.alvoria.phone.model;

import java.util.ArrayList;

/**
 * A filled satisfaction questionnaire, posted as JSON to answerSatisfaction /
 * answerConfSatisfaction: the questionnaire (fkSatisfaction), what it is about (destId), who
 * answered, and one ResultDetail per question.
 */
public class Feedback {
    private String fkSatisfaction;
    private String destId;
    private String createUserId;
    private String createUserName;
    private ArrayList<ResultDetail> resultDetailList;

    public void setFkSatisfaction(String fkSatisfaction) {
        this.fkSatisfaction = fkSatisfaction;
    }

    public void setDestId(String destId) {
        this.destId = destId;
    }

    public void setCreateUserId(String createUserId) {
        this.createUserId = createUserId;
    }

    public void setCreateUserName(String createUserName) {
        this.createUserName = createUserName;
    }

    public ArrayList<ResultDetail> getResultDetailList() {
        return resultDetailList;
    }

    public void setResultDetailList(ArrayList<ResultDetail> resultDetailList) {
        this.resultDetailList = resultDetailList;
    }

    /**
     * The answer to one question: qesType as in Satisfaction, require when it must be answered,
     * result the chosen value(s) or text.
     */
    public static class ResultDetail {
        private String id;
        private int qesType;
        private String subject;
        private String content;
        private boolean require;
        private String result;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public int getQesType() {
            return qesType;
        }

        public void setQesType(int qesType) {
            this.qesType = qesType;
        }

        public String getSubject() {
            return subject;
        }

        public void setSubject(String subject) {
            this.subject = subject;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public boolean isRequire() {
            return require;
        }

        public void setRequire(boolean require) {
            this.require = require;
        }

        public String getResult() {
            return result;
        }

        public void setResult(String result) {
            this.result = result;
        }
    }
}
