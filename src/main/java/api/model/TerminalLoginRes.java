/*
 * Carries a terminal login result, an expiredIn number, an acessToken string and a Terminal, and
 * moves it between Android components as a Parcelable. The Parcel constructor reads the int, the
 * string and the nested Terminal in the same order writeToParcel writes them. Changing one side
 * alone misaligns every later field.
 */
package api.model;

import android.os.Parcel;
import android.os.Parcelable;

public class TerminalLoginRes implements Parcelable {
    /**
     * Parcelled with writeInt and readInt, unlike the long used for the same-named field in
     * UserLoginRes.
     */
    private int    expiredIn;
    private String acessToken;
    private Terminal terminal;


    protected TerminalLoginRes(Parcel in) {
        expiredIn = in.readInt();
        acessToken = in.readString();
        terminal = in.readParcelable(Terminal.class.getClassLoader());
    }

    public static final Creator<TerminalLoginRes> CREATOR = new Creator<TerminalLoginRes>() {
        @Override
        public TerminalLoginRes createFromParcel(Parcel in) {
            return new TerminalLoginRes(in);
        }

        @Override
        public TerminalLoginRes[] newArray(int size) {
            return new TerminalLoginRes[size];
        }
    };

    public void setExpiredIn(int expiredIn) {
        this.expiredIn = expiredIn;
    }

    public int getExpiredIn() {
        return expiredIn;
    }

    public void setAcessToken(String acessToken) {
        this.acessToken = acessToken;
    }

    public String getAcessToken() {
        return acessToken;
    }

    public void setTerminal(Terminal terminal) {
        this.terminal = terminal;
    }

    public Terminal getTerminal() {
        return terminal;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(expiredIn);
        dest.writeString(acessToken);
        dest.writeParcelable(terminal, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
