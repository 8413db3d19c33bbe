/*
 * Holds a set of account, login and password settings as plain mutable fields, each reached
 * through its own getter and setter with no checks, conversion or derived values. Nothing is
 * computed or shared between members, so an instance is only as consistent as whatever filled it.
 * A fresh instance has every int field at 0 and every String field null until set.
 */
package com.alvoria.phone.model;

/**
 * Field and accessor names keep the fields' snake_case spelling, so any code that looks members up
 * by name must use these exact forms, such as getPwd_min.
 */
public class PasswordRule {

    private String id;
    private String admin_contact;
    /**
     * Most switches and counts below are ints, not booleans; the class gives no meaning to
     * particular values, so 0 and any other number are stored alike.
     */
    private int lock_time;
    private int account_auto_lock;
    private int pwd_reset_useadmin;
    private int pwd_reset_usesms;
    private int pwd_reset_usemail;
    private int forget_pwd_enable;
    /**
     * A String, so comparisons against it must handle null when it was never set.
     */
    private String login_type;
    private int repeat_login_enable;
    /**
     * Both session values are kept as Strings rather than numbers, so a caller needing a duration
     * must parse them and handle null or non-numeric text itself.
     */
    private String session_ttl_pc;
    private String session_ttl_m;
    private int loginname_repeat_enable;
    private int loginname_repeat_length;
    /**
     * Stored exactly as given; nothing in this class hashes, masks or checks it.
     */
    private String default_pwd;
    private int retry_count;
    /**
     * No relation between pwd_min and pwd_max is enforced, so a minimum above the maximum is
     * accepted as is.
     */
    private int pwd_min;
    private int pwd_max;
    private int pwd_complex;
    private int pwd_expiry_enable;
    /**
     * Kept independent of pwd_expiry_enable; setting one never changes the other.
     */
    private int pwd_expiry_date;
    private int is_forced_change_pwd;
    private int vcode_enable;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getAdmin_contact() {
        return admin_contact;
    }

    public void setAdmin_contact(String admin_contact) {
        this.admin_contact = admin_contact;
    }

    public int getLock_time() {
        return lock_time;
    }

    public void setLock_time(int lock_time) {
        this.lock_time = lock_time;
    }

    public int getAccount_auto_lock() {
        return account_auto_lock;
    }

    public void setAccount_auto_lock(int account_auto_lock) {
        this.account_auto_lock = account_auto_lock;
    }

    public int getPwd_reset_useadmin() {
        return pwd_reset_useadmin;
    }

    public void setPwd_reset_useadmin(int pwd_reset_useadmin) {
        this.pwd_reset_useadmin = pwd_reset_useadmin;
    }

    public int getPwd_reset_usesms() {
        return pwd_reset_usesms;
    }

    public void setPwd_reset_usesms(int pwd_reset_usesms) {
        this.pwd_reset_usesms = pwd_reset_usesms;
    }

    public int getPwd_reset_usemail() {
        return pwd_reset_usemail;
    }

    public void setPwd_reset_usemail(int pwd_reset_usemail) {
        this.pwd_reset_usemail = pwd_reset_usemail;
    }

    public int getForget_pwd_enable() {
        return forget_pwd_enable;
    }

    public void setForget_pwd_enable(int forget_pwd_enable) {
        this.forget_pwd_enable = forget_pwd_enable;
    }

    public String getLogin_type() {
        return login_type;
    }

    public void setLogin_type(String login_type) {
        this.login_type = login_type;
    }

    public int getRepeat_login_enable() {
        return repeat_login_enable;
    }

    public void setRepeat_login_enable(int repeat_login_enable) {
        this.repeat_login_enable = repeat_login_enable;
    }

    public String getSession_ttl_pc() {
        return session_ttl_pc;
    }

    public void setSession_ttl_pc(String session_ttl_pc) {
        this.session_ttl_pc = session_ttl_pc;
    }

    public String getSession_ttl_m() {
        return session_ttl_m;
    }

    public void setSession_ttl_m(String session_ttl_m) {
        this.session_ttl_m = session_ttl_m;
    }

    public int getLoginname_repeat_enable() {
        return loginname_repeat_enable;
    }

    public void setLoginname_repeat_enable(int loginname_repeat_enable) {
        this.loginname_repeat_enable = loginname_repeat_enable;
    }

    public int getLoginname_repeat_length() {
        return loginname_repeat_length;
    }

    public void setLoginname_repeat_length(int loginname_repeat_length) {
        this.loginname_repeat_length = loginname_repeat_length;
    }

    public String getDefault_pwd() {
        return default_pwd;
    }

    public void setDefault_pwd(String default_pwd) {
        this.default_pwd = default_pwd;
    }

    public int getRetry_count() {
        return retry_count;
    }

    /**
     * Stores the value only; no counting or locking happens in this class, and lock_time and
     * account_auto_lock are not consulted.
     */
    public void setRetry_count(int retry_count) {
        this.retry_count = retry_count;
    }

    public int getPwd_min() {
        return pwd_min;
    }

    /**
     * Accepts any int, including zero or negative values, without comparing it to pwd_max.
     */
    public void setPwd_min(int pwd_min) {
        this.pwd_min = pwd_min;
    }

    public int getPwd_max() {
        return pwd_max;
    }

    public void setPwd_max(int pwd_max) {
        this.pwd_max = pwd_max;
    }

    public int getPwd_complex() {
        return pwd_complex;
    }

    public void setPwd_complex(int pwd_complex) {
        this.pwd_complex = pwd_complex;
    }

    public int getPwd_expiry_enable() {
        return pwd_expiry_enable;
    }

    public void setPwd_expiry_enable(int pwd_expiry_enable) {
        this.pwd_expiry_enable = pwd_expiry_enable;
    }

    public int getPwd_expiry_date() {
        return pwd_expiry_date;
    }

    public void setPwd_expiry_date(int pwd_expiry_date) {
        this.pwd_expiry_date = pwd_expiry_date;
    }

    public int getIs_forced_change_pwd() {
        return is_forced_change_pwd;
    }

    public void setIs_forced_change_pwd(int is_forced_change_pwd) {
        this.is_forced_change_pwd = is_forced_change_pwd;
    }

    public int getVcode_enable() {
        return vcode_enable;
    }

    public void setVcode_enable(int vcode_enable) {
        this.vcode_enable = vcode_enable;
    }
}
