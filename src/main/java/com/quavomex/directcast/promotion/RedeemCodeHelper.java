/*
 * Keeps a redeemed code, its level and a check flag in the default SharedPreferences.
 * getRedeemLevel checks the stored values against the device's Google accounts. isRedeemed,
 * isLiteVersion and the level predicates are all built on its result. That result is cached in
 * static fields for the life of the process.
 */
package com.quavomex.directcast.promotion;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class RedeemCodeHelper {

    /**
     * Null means no check has run yet. Once set, getRedeemLevel returns cachedLevel without
     * reading preferences again, and saveRedeemCode and clearRedeemCode do not reset these fields.
     */
    private static Boolean cachedValid = null;
    private static long cachedLevel = 0;

    public static void startRedeemActivity(Context context) {
        Intent intent = new Intent(context, RedeemCodeActivity.class);
        context.startActivity(intent);
    }

    /** Sums the unsigned bytes of the MD5 digest of the code followed by the account name. */
    private static long computeRedeemFlag(String redeemCode, String email) {
        // The sum covers 16 digest bytes of 0 to 255 each, so it lies between 0 and 4080. If MD5
        // is unavailable the result stays 0. getBytes uses the platform default charset.
        long flag = 0;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(redeemCode.getBytes());
            byte[] digest = md.digest(email.getBytes());
            for (byte b : digest) {
                flag += ((int) b) & 0xFF;
            }
        } catch (NoSuchAlgorithmException e) {
            Log.e("RedeemCodeHelper", e.getMessage());
        }
        return flag;
    }

    public static boolean saveRedeemCode(Context context,
                                      String redeemCode, String email, long redeemLevel) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // The stored flag is the digest sum plus the level. For example, a sum of 2000 with level
        // 2 stores 2002, and the check later recomputes the same sum for each account.
        long redeemFlag = computeRedeemFlag(redeemCode, email) + redeemLevel;
        SharedPreferences.Editor editor = pref.edit();
        editor.putLong("redeemed_flag", redeemFlag);
        editor.putString("redeem_code", redeemCode);
        editor.putLong("redeem_level", redeemLevel);
        // commit writes synchronously and reports whether the write succeeded, and that result is
        // returned to the activity.
        return editor.commit();
    }

    /** Returns the stored level if it matches one of the device's Google accounts, else 0. */
    public static long getRedeemLevel(Context context) {
        if (cachedValid != null) return cachedLevel;
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // If either key is missing, the result is cached as invalid without touching preferences.
        if (!(pref.contains("redeemed_flag") && pref.contains("redeem_code"))) {
            cachedValid = false;
            return cachedLevel;
        }
        String redeemCode = pref.getString("redeem_code", "");
        long redeemFlag = pref.getLong("redeemed_flag", 0);
        long redeemLevel = pref.getLong("redeem_level", 0);
        // Values that are present but empty or zero count as invalid and are wiped.
        if (redeemCode.isEmpty() || redeemFlag == 0 || redeemLevel == 0) {
            cachedValid = false;
            clearRedeemCode(context);
            return cachedLevel;
        }

        AccountManager accountManager = AccountManager.get(context);
        Account[] accounts = accountManager.getAccountsByType("com.google");
        // Each account name is tried in turn, and the first match caches the stored level as
        // valid. If no account matches, the stored values are cleared.
        for (Account account : accounts) {
            if (computeRedeemFlag(redeemCode, account.name) + redeemLevel == redeemFlag) {
                cachedValid = true;
                cachedLevel = redeemLevel;
                return cachedLevel;
            }
        }
        clearRedeemCode(context);
        cachedValid = false;
        return cachedLevel;
    }

    public static void clearRedeemCode(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.remove("redeemed_flag");
        editor.remove("redeem_code");
        editor.remove("redeem_level");
        editor.commit();
    }

    public static boolean isRedeemed(Context context) {
        return getRedeemLevel(context) != 0;
    }

    /** The lite version: no code is redeemed, so the play queue keeps at most 5 items. */
    public static boolean isLiteVersion(Context context) {
        return !isRedeemed(context);
    }

    /** True when no code is redeemed or the redeemed level is 3. */
    public static boolean canUseLevelThree(Context context) {
        long level = getRedeemLevel(context);
        // Level 0 (nothing redeemed) passes too. Only a redeemed level other than 3, such as 2,
        // returns false.
        return level == 0 ||
                level == 3;
    }

    /** True when no code is redeemed or the redeemed level is 2. */
    public static boolean canUseLevelTwo(Context context) {
        long level = getRedeemLevel(context);
        // Mirrors canUseLevelThree: unredeemed or level 2 passes, and any other redeemed level
        // fails.
        return level == 0 ||
                level == 2;
    }

}
