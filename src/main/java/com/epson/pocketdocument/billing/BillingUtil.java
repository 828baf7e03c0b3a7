/*
 * Holds the subscription enums and the string keys that map to them. Each forKey accepts a stored
 * string, a product ID or the constant's name, matches case-sensitively, and returns a fixed
 * fallback for anything unmatched, including null. subsSKUs lists the product IDs of the paid
 * store plans, and SubsPlan pairs each of those plans with its Google Play base plan.
 */
package com.epson.pocketdocument.billing;

import java.util.ArrayList;

public class BillingUtil {
    /**
     * Each plan carries a store product ID and a short plan string; either one can be used as a
     * key.
     */
    public enum SubscriptionPlan {
        FREE("", "free"),
        CAMPAIGN("vermut.campaign", "campaign"),
        BASIC("com.epson.pocketdocument.basic", "basic"),
        PREMIUM("com.epson.pocketdocument.premium", "premium");

        public final String productId;
        public final String plan;

        SubscriptionPlan(String productId, String plan) {
            this.productId = productId;
            this.plan = plan;
        }

        /**
         * Checks BASIC, then PREMIUM, then CAMPAIGN. For example "premium" or "PREMIUM" gives
         * PREMIUM, while "Premium" or null gives FREE.
         */
        public static SubscriptionPlan forKey(String key) {
            if (BASIC.productId.equals(key)
                    || BASIC.plan.equals(key)
                    || BASIC.name().equals(key)) {
                return BASIC;
            }
            if (PREMIUM.productId.equals(key)
                    || PREMIUM.plan.equals(key)
                    || PREMIUM.name().equals(key)) {
                return PREMIUM;
            }
            if (CAMPAIGN.productId.equals(key)
                    || CAMPAIGN.plan.equals(key)
                    || CAMPAIGN.name().equals(key)) {
                return CAMPAIGN;
            }
            return FREE;
        }
    }

    public enum SubscriptionStatus {
        ENABLED("enabled"),
        DISABLED_SOON("disabled_soon"),
        DISABLED("disabled");

        public final String status;

        SubscriptionStatus(String status) {
            this.status = status;
        }

        /**
         * "enabled" or "ENABLED" gives ENABLED; any unknown key or null gives DISABLED.
         */
        public static SubscriptionStatus forKey(String key) {
            if (ENABLED.status.equals(key)
                    || ENABLED.name().equals(key)) {
                return ENABLED;
            }
            if (DISABLED_SOON.status.equals(key)
                    || DISABLED_SOON.name().equals(key)) {
                return DISABLED_SOON;
            }
            return DISABLED;
        }
    }

    public enum SubscriptionStore {
        EPSON("epson"),
        GOOGLE_PLAY("google"),
        APP_STORE("apple");

        public final String store;

        SubscriptionStore(String store) {
            this.store = store;
        }

        /**
         * Only EPSON and APP_STORE are matched; "google", unknown keys and null all give
         * GOOGLE_PLAY.
         */
        public static SubscriptionStore forKey(String key) {
            if (EPSON.store.equals(key)
                    || EPSON.name().equals(key)) {
                return EPSON;
            }
            if (APP_STORE.store.equals(key)
                    || APP_STORE.name().equals(key)) {
                return APP_STORE;
            }
            return GOOGLE_PLAY;
        }
    }

    public enum GooglePlayBasicPlan {
        MONTHLY("monthly");

        public final String planId;

        GooglePlayBasicPlan(String planId) {
            this.planId = planId;
        }
    }

    /**
     * Builds a new list on each call with only the BASIC and PREMIUM product IDs; CAMPAIGN and
     * FREE are left out.
     */
    public static ArrayList<String> subsSKUs() {
        ArrayList<String> subsSKUs = new ArrayList<>();
        subsSKUs.add(SubscriptionPlan.BASIC.productId);
        subsSKUs.add(SubscriptionPlan.PREMIUM.productId);
        return subsSKUs;
    }

    /**
     * Each direction carries an integer replacement mode; there is no forKey, so callers pick the
     * constant directly.
     */
    public enum ChangePlanMode {
        UPGRADE(2),
        DOWNGRADE(6),
        UNKNOWN(0);

        public final int replacementMode;

        ChangePlanMode(int replacementMode) {
            this.replacementMode = replacementMode;
        }
    }

    /**
     * Both entries use the monthly base plan, so the pair identifies a purchasable plan.
     */
    public enum SubsPlan {
        BASIC_MONTHLY(SubscriptionPlan.BASIC, GooglePlayBasicPlan.MONTHLY),
        PREMIUM_MONTHLY(SubscriptionPlan.PREMIUM, GooglePlayBasicPlan.MONTHLY);

        public final SubscriptionPlan subscriptionPlan;
        public final GooglePlayBasicPlan googlePlayBasicPlan;

        SubsPlan(SubscriptionPlan subscriptionPlan, GooglePlayBasicPlan googlePlayBasicPlan) {
            this.subscriptionPlan = subscriptionPlan;
            this.googlePlayBasicPlan = googlePlayBasicPlan;
        }
    }

}
