/*
 * Carries one live-stream operation: its kind, a live id and a payload of any type. Nothing in
 * this class ties the payload's type to the kind.
 */
package ecm.model;

public class LiveOperator {
    private OperatorType operate;
    private String live_id;
    /**
     * Typed as Object, so a reader must check or cast it before use.
     */
    private Object data;

    public OperatorType getOperate() {
        return operate;
    }

    public void setOperate(OperatorType operate) {
        this.operate = operate;
    }

    public String getLive_id() {
        return live_id;
    }

    public void setLive_id(String live_id) {
        this.live_id = live_id;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public enum OperatorType {
        LIVE_INFO("live_info"),//直播信息
        SATISFACTION_IFNO("satisfaction_info"),//满意度
        LIVE_STATE("live_state"),//直播状态
        CONF_TALK_ENABLE("conf_talk_enable"),//连麦许可
        CANCEL_IMAGE("cancel_image"),//URL消除
        LOTTERY_INFO("lottery_info");//抽奖

        /**
         * The lowercase string each constant is paired with, for use outside Java, where the
         * constant name itself is not used.
         */
        public String type;

        OperatorType(String type) {
            this.type = type;
        }
    }
}
