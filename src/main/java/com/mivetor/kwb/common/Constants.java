/*
 * Holds app-wide constants: preference and extra keys, fragment ids and the server choice.
 * getServerAddress picks an address from the fixed build type unless the kwb.server system
 * property overrides it.
 */
package com.mivetor.kwb.common;

public class Constants {

    public static final boolean SHOW_BOOKS_AS_LANDING_PAGE = true;

    public static final String EXTRA_USER = "user";
    public static final String EXTRA_BOOK_SET = "book_set";

    public static final String DEFAULT_SHARE_PREFERENCE = "com.mivetor.kwb.default";
    public static final String FIRST_LAUNCH = "first_launch";
    public static final String PRODUCTION_SERVER_ADDRESS = "http://production.example";
    public static final String ENGINEERING_SERVER_ADDRESS = "http://engineering.example:9080";
    public static final String CUSTOM_CALL_CENTER = "400-000-0000";

    public static final String PREF_KEY_USER = "user";
    public static final String PREF_KEY_TEACHER = "teacher";
    public static final String PREF_KEY_TOKEN = "token";
    public static final String NO_USER = "no user";

    public static final String SELECTED_CLASS = "selected_class";

    public static final String START_TYPE = "start_type";

    /**
     * The three fragment ids are consecutive integers, 2448 to 2450, and each is a separate
     * constant.
     */
    public static final int ID_FRAGMENT_HOMEWORK_MAIN = 2448;

    public static final int ID_FRAGMENT_HOMEWORK_CHOOSE_CLASS = 2449;

    public static final int ID_FRAGMENT_HOMEWORK_CHOOSE_EXAM = 2450;

    /**
     * Any build type other than PRODUCTION, not just ENGINEERING, gets the engineering address.
     * The system property "kwb.server", when set, is returned instead.
     */
    public static String getServerAddress() {
        return System.getProperty("kwb.server", buildType == BuildType.PRODUCTION ? PRODUCTION_SERVER_ADDRESS
                : ENGINEERING_SERVER_ADDRESS);
    }

    public static BuildType getBuildType() {
        return buildType;
    }

    /**
     * Fixed at PRODUCTION, so without the kwb.server property getServerAddress returns
     * PRODUCTION_SERVER_ADDRESS and getBuildType reports PRODUCTION. Changing this one constant
     * switches both.
     */
    private static final BuildType buildType = BuildType.PRODUCTION;

    public enum BuildType {
        PRODUCTION, ENGINEERING
    }

}
