package com.alvoria.phone.model;

/**
 * One row of a live or meeting message list: a chat message (LiveMessage), a system notice, a
 * questionnaire id, a lottery (LotterySummary) or lottery result (LotteryWinner). Rows built with
 * an id are the same row when type and id match, so a key built from them finds or removes it;
 * rows without an id are only equal to themselves. status tracks the upload of an image sent from
 * here.
 */
public class AggregateMessage {
    private final String id;
    private final MessageType type;
    private final Object data;
    private final TranslateStatus status = new TranslateStatus();

    public enum MessageType {
        CHAT, SYSTEM, QUESTIONNAIRE, LOTTERY, LOTTERY_LOG
    }

    public AggregateMessage(MessageType type, Object data) {
        this(null, type, data);
    }

    public AggregateMessage(String id, MessageType type, Object data) {
        this.id = id;
        this.type = type;
        this.data = data;
    }

    public MessageType getType() {
        return type;
    }

    public Object getData() {
        return data;
    }

    public TranslateStatus getStatus() {
        return status;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AggregateMessage) || id == null) {
            return false;
        }
        AggregateMessage that = (AggregateMessage) o;
        return type == that.type && id.equals(that.id);
    }

    @Override
    public int hashCode() {
        return id == null ? System.identityHashCode(this) : 31 * type.hashCode() + id.hashCode();
    }

    /**
     * Upload state of a sent image; a null status means it is still being sent.
     */
    public static class TranslateStatus {
        private Status status;
        private String desc;

        public enum Status {
            PROGRESS, SUCCESS, FAILED
        }

        public Status getStatus() {
            return status;
        }

        public void setStatus(Status status) {
            this.status = status;
        }

        public String getDesc() {
            return desc;
        }

        public void setDesc(String desc) {
            this.desc = desc;
        }
    }
}
