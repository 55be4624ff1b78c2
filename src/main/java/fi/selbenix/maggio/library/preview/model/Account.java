/*
 * Turns an authentication response into Account objects, one per element of its "accounts" array,
 * sorted by name while ignoring case. Each account's app id is taken from "richie_app_ids" under
 * the first key found in VariantConfigurator's prioritized variant list. When no such key exists,
 * or its value is the text "null", the id falls back to "richie_app_id_retina". Any required key
 * that is missing makes parsing throw JSONException.
 */
package fi.selbenix.maggio.library.preview.model;

import android.content.Context;

import fi.selbenix.maggio.reader.model.VariantConfigurator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Account implements Comparable<Account> {
    public String name;
    public String server;
    public String richieAppId;

    public static List<Account> accountsFrom(String serverData, Context context) throws JSONException {
        return accountsFrom(new JSONObject(serverData), context);
    }

    public static List<Account> accountsFrom(JSONObject jsonObject, Context context) throws JSONException {
        // A missing "accounts" key throws, while an empty array yields an empty list.
        JSONArray jsonAccountArray = jsonObject.getJSONArray("accounts");
        List<Account> accountArrayList = new ArrayList<>(jsonAccountArray.length());
        for (int i = 0; i < jsonAccountArray.length(); i++) {
            Account account = new Account();
            JSONObject jsonAccount = jsonAccountArray.getJSONObject(i);
            account.name = jsonAccount.getString("name");
            account.server = jsonAccount.getString("server_name");
            account.richieAppId = getRichieAppIdentifier(jsonAccount, context);

            accountArrayList.add(account);
        }
        // The sort uses compareTo, so "alpha", "Beta" and "gamma" come out in that order whatever
        // their case.
        Collections.sort(accountArrayList);
        return accountArrayList;
    }

    /**
     * For example, with variants [a, b] and only b present in "richie_app_ids", b's value is
     * returned. The loop stops at the first match, so higher-priority variants win.
     */
    private static String getRichieAppIdentifier(JSONObject accountJson, Context context) throws JSONException {
        String appId = null;
        if (accountJson.has("richie_app_ids")) {
            JSONObject appIdsJson = accountJson.getJSONObject("richie_app_ids");
            List<String> variants = VariantConfigurator.buildPrioritizedSupportedVariantsList(context);
            for (String variant : variants) {
                if (appIdsJson.has(variant)) {
                    appId = appIdsJson.getString(variant);
                    break;
                }
            }
        }
        // A JSON null read with getString arrives as the text "null", so it is treated like a
        // missing id. The fallback key is then required.
        if (appId == null || appId.equals("null")) {
            appId = accountJson.getString("richie_app_id_retina");
        }
        return appId;
    }

    @Override
    public int compareTo(Account account) {
        // Lowercasing with Locale.US keeps the order the same whatever the device locale is.
        return name.toLowerCase(Locale.US)
                .compareTo(account.name.toLowerCase(Locale.US));
    }

    @Override
    public String toString() {
        return name;
    }
}
