/*
 * Model objects are built from literal JSON with a plain Gson, or from setters, and then checked
 * either directly or after a round trip through throughIntent. throughIntent is the one helper the
 * Parcelable tests share. The tests share no state except the Gson instance, which keeps nothing
 * between calls. The last test checks equality and ordering through the collection calls that use
 * them (remove, contains, sort) rather than by calling equals or compareTo.
 */
package com.alvoria.phone.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.alvoria.phone.im.model.StarUser;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import api.model.Result;
import api.model.UserLoginRes;
import cm.model.RegisterResult;
import ecm.model.ConfInfo;
import ecm.model.LoginResponse;

/**
 * The rules of the models that screens and services rely on: what travels in an Intent comes out
 * whole, the server's JSON lands in the right fields, and the equality and order the lists use.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ModelRulesTest {
    /**
     * Default Gson with no naming policy or adapters, so every JSON key below must match a model
     * field name or a name the model declares for that field.
     */
    private final Gson gson = new Gson();

    /** Puts the value in an Intent, marshals the Intent as Android does between screens, reads it back. */
    private <T extends Parcelable> T throughIntent(T value) {
        Intent intent = new Intent().putExtra("x", value);
        Parcel parcel = Parcel.obtain();
        // The value goes into an Intent rather than straight into a Parcel, so it crosses as part
        // of an extras bundle, as it does when one screen starts another.
        intent.writeToParcel(parcel, 0);
        // After writing, the read position sits at the end of the data; rewinding to 0 lets
        // CREATOR read from the first byte.
        parcel.setDataPosition(0);
        Intent received = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // Extras are unparcelled lazily on first access, so the class loader that knows the app's
        // model classes must be set before getParcelableExtra.
        received.setExtrasClassLoader(getClass().getClassLoader());
        return received.getParcelableExtra("x");
    }

    @Test
    public void confInfoFromTheServerSurvivesAnIntent() {
        // The JSON covers nested objects, lists of objects and of strings, and a start time that
        // overflows int (1700000000000 is above 2147483647). It also holds parametersConfig, whose
        // value is JSON text escaped into a string.
        ConfInfo conf = gson.fromJson("{\"id\":\"c1\",\"confNum\":\"100001\",\"pin\":\"123456\",\"status\":1,"
                + "\"startTime\":1700000000000,\"hands\":[\"p1\",\"p2\"],\"hostMail\":\"alice-ANDROID\","
                + "\"participants\":[{\"ptId\":\"u2\",\"ptType\":1,\"name\":\"Bob\"}],"
                + "\"subConferenceList\":[{\"subConferenceType\":\"8\",\"meetingCode\":\"888\"}],"
                + "\"parametersConfig\":\"{\\\"defaultMode\\\":\\\"SFU\\\"}\",\"joinWaitingRoom\":true,"
                + "\"emeeing_joinurl\":\"https://j/1\",\"lifcyleData\":{\"data\":[{\"conferences\":[{\"id\":\"c2\"}]}]}}",
                ConfInfo.class);

        ConfInfo copy = throughIntent(conf);

        assertEquals("100001", copy.getConfNum());
        assertEquals(1, copy.getStatus());
        assertEquals(1700000000000L, copy.getStartTime());
        assertEquals(Arrays.asList("p1", "p2"), copy.getHands());
        assertEquals("u2", copy.getParticipants().get(0).getPtId());
        assertEquals(1, copy.getParticipants().get(0).getPtType());
        assertEquals("888", copy.getSubConferenceList().get(0).getMeetingCode());
        // Gson removes one level of escaping, so the copy holds the inner JSON as plain text, not
        // as a parsed object.
        assertEquals("{\"defaultMode\":\"SFU\"}", copy.getParametersConfig());
        assertTrue(copy.isJoinWaitingRoom());
        assertEquals("https://j/1", copy.getEmeeing_joinurl());
        // Four levels deep: if a list or object were lost at any level, a getter chain here would
        // throw before the comparison.
        assertEquals("c2", copy.getLifcyleData().getData().get(0).getConferences().get(0).getId());
    }

    @Test
    public void selectedUserKeepsUserFieldsAndFlagsThroughAnIntent() {
        UserSelector user = gson.fromJson("{\"id\":\"u1\",\"loginName\":\"alice\",\"name\":\"Alice\","
                + "\"organization\":{\"id\":\"o4\",\"name\":\"R&D\"},\"terminals\":[{\"name\":\"alice-ANDROID\","
                + "\"type\":\"20\",\"status\":\"1\",\"callnumber\":\"8001\"}],\"cloudRooms\":[{\"id\":\"r1\"}]}",
                UserSelector.class);
        // Neither flag is in the JSON. Setting them after parsing checks that the parcel carries
        // the screen's own selection state as well as the server fields.
        user.setSelected(true).setCanUnSelect(false);

        UserSelector copy = throughIntent(user);

        assertEquals("alice", copy.getLoginName());
        assertEquals("R&D", copy.getOrganization().getName());
        assertEquals("8001", copy.getTerminals().get(0).getCallnumber());
        assertEquals("r1", copy.getCloudRooms().get(0).getId());
        assertTrue(copy.isSelected());
        assertFalse(copy.isCanUnSelect());
    }

    @Test
    public void agreementShownInTheDetailScreenSurvivesAnIntent() {
        // Built with setters instead of JSON; the non-ASCII type string checks that text passes
        // through the parcel unchanged.
        Agreement agreement = new Agreement();
        agreement.setAgreementType("隐私协议");
        agreement.setInfo("<p>text</p>");
        agreement.setIsActive(1);

        Agreement copy = throughIntent(agreement);

        assertEquals("隐私协议", copy.getAgreementType());
        assertEquals("<p>text</p>", copy.getInfo());
        assertEquals(1, copy.getIsActive());
    }

    @Test
    public void loginEnvelopeCarriesCodeDataAndSession() {
        // The anonymous TypeToken keeps the generic argument at run time. With Result.class alone,
        // Gson would fill data with a map, and the getAcessToken chain would fail.
        Result<UserLoginRes> result = gson.fromJson("{\"code\":0,\"message\":\"登录成功\",\"sessionId\":\"s-1\","
                + "\"data\":{\"expiredIn\":7200,\"acessToken\":\"tok\",\"user\":{\"loginId\":\"alice\","
                + "\"terminals\":[{\"name\":\"alice-ANDROID\",\"type\":\"20\"}]}}}",
                new TypeToken<Result<UserLoginRes>>() {
                }.getType());

        assertEquals(Integer.valueOf(0), result.getCode());
        assertEquals("s-1", result.getSessionId());
        assertEquals("tok", result.getData().getAcessToken());
        assertEquals("alice", result.getData().getUser().getLoginId());
        assertEquals("20", result.getData().getUser().getTerminals().get(0).getType());
    }

    @Test
    public void registerAnswerIsReadUnderEitherKeySpelling() {
        // The snake-case keys ecm_info and emcu_info are read by LoginResponse and exposed through
        // camel-case getters.
        String snake = "{\"result\":\"100\",\"token\":\"t\",\"ecm_info\":{\"domain\":\"http://ecm:1\"},"
                + "\"emcu_info\":{\"domain\":\"http://emcu:2\",\"userId\":\"emcu\"},"
                + "\"terminalInfo\":{\"terminalName\":\"alice-ANDROID\",\"number\":\"8001\"},"
                + "\"iceList\":[{\"domain\":\"stun:3478\"}]}";
        LoginResponse login = gson.fromJson(snake, LoginResponse.class);
        assertEquals("100", login.getResult());
        assertEquals("http://ecm:1", login.getEcmInfo().getDomain());
        assertEquals("emcu", login.getEmcuInfo().getUserId());
        assertEquals("8001", login.getTerminalInfo().getNumber());
        assertEquals("stun:3478", login.getIceList().get(0).getDomain());

        // replace renames only ecm_info, because emcu_info does not contain that text.
        // RegisterResult must therefore take the domain from an ecmInfo key, while emcu_info keeps
        // its spelling.
        RegisterResult register = gson.fromJson(snake.replace("ecm_info", "ecmInfo"), RegisterResult.class);
        assertEquals("http://ecm:1", register.getEcm_info().getDomain());
        assertEquals("alice-ANDROID", register.getTerminalInfo().getTerminalName());
    }

    @Test
    public void listsFindTheirRowsByIdentity() {
        // A lottery row is found and removed by a key built from its type and id.
        List<AggregateMessage> questions = new ArrayList<>();
        // The stored row carries a LotterySummary and the probe on the next line carries null, so
        // a successful remove shows that equality ignores the payload.
        questions.add(new AggregateMessage("a1", AggregateMessage.MessageType.LOTTERY, new LotterySummary("a1", "Draw")));
        assertTrue(questions.remove(new AggregateMessage("a1", AggregateMessage.MessageType.LOTTERY, null)));
        // Same id with a different type is a different row: the type is part of the key.
        assertNotEquals(new AggregateMessage("a1", AggregateMessage.MessageType.QUESTIONNAIRE, "a1"),
                new AggregateMessage("a1", AggregateMessage.MessageType.LOTTERY, null));
        // Chat rows carry no id and are only themselves.
        AggregateMessage chat = new AggregateMessage(AggregateMessage.MessageType.CHAT, "hi");
        // Equal text is not enough: a freshly built chat row never matches, so contains or remove
        // only find the very instance that was added.
        assertNotEquals(chat, new AggregateMessage(AggregateMessage.MessageType.CHAT, "hi"));

        // Star membership is by login name.
        assertTrue(Collections.singletonList(new StarUser("bob")).contains(new StarUser("bob")));

        // Bottom tabs sort by their sort value.
        List<MenuViewModel> tabs = new ArrayList<>();
        // Added out of order (7 before 1) so that the sort has to move them; ascending order puts
        // the entry with 1, conf, first.
        tabs.add(new MenuViewModel("me", "Me", 0, 0, 7));
        tabs.add(new MenuViewModel("conf", "Meetings", 0, 0, 1));
        Collections.sort(tabs);
        assertEquals("conf", tabs.get(0).getName());
    }
}
