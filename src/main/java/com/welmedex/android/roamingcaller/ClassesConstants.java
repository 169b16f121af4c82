/*
 * Holds the fully qualified class names of the app's activities, each built by appending
 * ".ClassName" to the package string, for code that starts activities by name rather than by class
 * reference. For example, HOME_CLASS resolves to
 * "com.welmedex.android.roamingcaller.HomeActivity".
 */
package com.welmedex.android.roamingcaller;

public class ClassesConstants {

	public static final String ROAMING_CALLER_PACKAGE = "com.welmedex.android.roamingcaller";

	public static final String HOME_CLASS = ROAMING_CALLER_PACKAGE +".HomeActivity";
	public static final String SIGNUP_CLASS = ROAMING_CALLER_PACKAGE +".SignupActivity";
	public static final String SIGNIN_CLASS = ROAMING_CALLER_PACKAGE +".SigninActivity";
	public static final String PROFILE_CLASS = ROAMING_CALLER_PACKAGE +".ProfileActivity";
	public static final String PREFERENCE_CLASS = ROAMING_CALLER_PACKAGE +".PreferenceActivity";
	public static final String ABOUT_CLASS = ROAMING_CALLER_PACKAGE +".AboutActivity";
	public static final String RECORD_NAME_CLASS = ROAMING_CALLER_PACKAGE +".RecordNameActivity";
	public static final String CREATE_CLASS = ROAMING_CALLER_PACKAGE +".CreateActivity";
	public static final String CONTACTS_CLASS = ROAMING_CALLER_PACKAGE +".ContactsActivity";
	/**
	 * The value spells "CallControllActivity" with a double l, so it resolves only to a class with
	 * that exact name.
	 */
	public static final String CALL_CONTROL_CLASS = ROAMING_CALLER_PACKAGE +".CallControllActivity";
	public static final String PARTICIPANT_OPTIONS_CLASS = ROAMING_CALLER_PACKAGE +".ParticipantOptionsActivity";
	public static final String PLAN_CLASS = ROAMING_CALLER_PACKAGE + ".PlanActivity";
	public static final String PLAN_BUY_CLASS = ROAMING_CALLER_PACKAGE + ".PlanBuyActivity";
	public static final String PANATON_CLASS = ROAMING_CALLER_PACKAGE + ".PanatonActivity";
}
