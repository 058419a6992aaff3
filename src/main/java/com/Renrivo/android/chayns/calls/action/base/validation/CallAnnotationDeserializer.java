/*
 * Checks that the value object of a RootChaynsCall contains the fields it needs. The call is first
 * parsed with a separate plain Gson. The raw "value" JSON is then compared with the value class's
 * own declared fields. Every JSONRequired field must be present and not null, and at least one
 * JSONOptionalRequired field must be present. All missing names are collected and thrown together
 * as one ChaynsCallException with MISSING_VARIABLE.
 */
package com.Renrivo.android.chayns.calls.action.base.validation;

import android.text.TextUtils;

import com.Renrivo.android.chayns.calls.action.base.RegisterErrorListenerCall;
import com.Renrivo.android.chayns.calls.action.base.RootChaynsCall;
import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;

public class CallAnnotationDeserializer<T extends RootChaynsCall> implements JsonDeserializer<T> {

    /**
     * A plain Gson without this adapter registered, so parsing here does not call deserialize
     * again.
     */
    private Gson m_gson = new Gson();

    @Override
    public T deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) throws ChaynsCallException {

        RootChaynsCall<?> call = m_gson.fromJson(jsonElement,type);

        // With no value there is nothing to check; executeCall then reports the call as
        // UNKOWN_CALL.
        if (call.getValue() == null) {
            return (T) call;
        }

        // getDeclaredFields returns only the value class's own fields, so fields inherited from a
        // superclass are never checked.
        Field[] basicFields = call.getValue().getClass().getDeclaredFields();

        JsonObject object = (JsonObject) jsonElement;

        // A JSON null and an absent key both give null from get, so both count as missing.
        HashMap convertedObject = m_gson.fromJson(object.get("value"),HashMap.class);

        ArrayList<String> missingFields = new ArrayList<>();
        ArrayList<String> optionalFields = new ArrayList<>();

        // stays true until one of the optional-required fields is present
        boolean addAfterCheck = true;

        for(Field field : basicFields){

            if(field.getAnnotation(JSONRequired.class) != null ){

                if(convertedObject.get(field.getName()) == null){
                    missingFields.add(field.getName());
                }

            }else{
                // Once an optional-required field is found present, the names collected so far are
                // cleared and later ones are no longer examined. Example: with optional fields a,
                // b and c, and only b present, a is collected, then cleared at b, and c is
                // skipped, so nothing is reported; if none of the three is present, all three are
                // reported.
                if(addAfterCheck) {
                    if (field.getAnnotation(JSONOptionalRequired.class) != null) {
                        if (convertedObject.get(field.getName()) != null) {
                            if(optionalFields.size() > 0){
                                optionalFields.clear();
                            }

                            addAfterCheck = false;
                        } else {
                            optionalFields.add(field.getName());
                        }
                    }
                }
            }
        }

        // Optional-required names come after the required ones in the message.
        missingFields.addAll(optionalFields);

        if(missingFields.size() > 0){
            // For example, with fields a and b missing, the message is "Field(s) a,b missing".
            throw new ChaynsCallException(String.format(RegisterErrorListenerCall.MESSAGE_MISSING, TextUtils.join(",",(missingFields))), RegisterErrorListenerCall.ErrorCodes.MISSING_VARIABLE);
        }

        return (T) call;
    }
}
