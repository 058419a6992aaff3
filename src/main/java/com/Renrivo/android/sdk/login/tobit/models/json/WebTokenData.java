package com.Renrivo.android.sdk.login.tobit.models.json;

import com.Renrivo.android.slitte.utils.base.BaseJSONModel;

import org.json.JSONObject;

/**
 * Payload of a chayns web token (JWT), filled from the decoded JSON by name.
 */
public class WebTokenData extends BaseJSONModel {
    private int m_type;
    /**
     * exp is kept as a String and is not parsed as a time.
     */
    private String m_exp;
    private boolean m_isUpperCase;
    private String m_personID;
    private String m_firstName;
    private String m_lastName;
    private String m_facebookUserID;
    private int m_tobitUserID;

    public WebTokenData(JSONObject jsonObject) throws Exception {
        super(jsonObject);
    }

    public int getType() {
        return m_type;
    }

    public String getExp() {
        return m_exp;
    }

    public boolean isUpperCase() {
        return m_isUpperCase;
    }

    public String getPersonID() {
        return m_personID;
    }

    public String getFirstName() {
        return m_firstName;
    }

    public String getLastName() {
        return m_lastName;
    }

    public String getName() {
        // Joins whichever parts exist: "Ann" and "Lee" give "Ann Lee", a single part gives that
        // part, and neither gives null.
        if (m_firstName == null)
            return m_lastName;
        return m_lastName == null ? m_firstName : m_firstName + " " + m_lastName;
    }

    public String getFacebookUserID() {
        return m_facebookUserID;
    }

    public int getTobitUserID() {
        return m_tobitUserID;
    }
}
