/*
 * Plain holder for the fields shared by login requests; subclasses can reach them through the
 * protected fields as well as the accessors.
 */
package com.alvoria.phone.model;

public class BaseLoginReq {
   protected int loginType;
   protected String originType;
   /**
    * Starts true, so a request asks for a session unless a caller sets it false. Until set,
    * loginType is 0 and originType is null.
    */
   protected boolean needSession = true;

   public int getLoginType() {
      return loginType;
   }

   public void setLoginType(int loginType) {
      this.loginType = loginType;
   }

   public String getOriginType() {
      return originType;
   }

   public void setOriginType(String originType) {
      this.originType = originType;
   }

   public boolean isNeedSession() {
      return needSession;
   }

   public void setNeedSession(boolean needSession) {
      this.needSession = needSession;
   }
}
