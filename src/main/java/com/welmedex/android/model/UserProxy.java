/*
 * Keeps the signed-in user's account profile and plan limits in Android SharedPreferences and
 * syncs them with the conference server over HTTP. One shared instance, created by instance(),
 * wraps the preferences. Each plain getter reads one key and each plain setter writes one key and
 * commits at once, so the object keeps no cached copies. The service methods build a GET query on
 * the /clicktodial/user endpoint with a numeric sService code and first check for an
 * error-response header. On success they copy the response headers into the preferences through
 * those setters. instance() also checks the stored end time on each call and asks the server for
 * the active subscription once a non-default plan's end time has passed.
 */
package com.welmedex.android.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.welmedex.android.model.task.GatewaysLoader;
import com.welmedex.android.utils.HttpUtils;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;
import java.util.StringTokenizer;

public class UserProxy
{
	/**
	 * Backing store for every profile and plan value. It is set by instance() when the object is
	 * first created, or replaced through setPrefs, and all accessors use whichever store is
	 * current.
	 */
	private SharedPreferences prefs;
	/**
	 * Shared instance; null until the first call to instance().
	 */
	private static UserProxy _instance = null;
	
	// header keys
	public final static String START_TIME_HEADER = "start_time";
	/**
	 * Response header names read by the service methods. A missing boolean header parses as false,
	 * while a missing numeric or time header makes the parse throw.
	 */
	public final static String END_TIME_HEADER = "end_time";
	public final static String MAX_CONF_HEADER = "max_conf_per_user";
	public final static String MAX_USERS_HEADER = "max_users";
	public final static String IS_DEFAULT_HEADER = "is_default";
	public final static String IS_HISTORY_HEADER = "is_history";
	public final static String IS_RECORDING_HEADER = "is_recording";
	public final static String IS_CALLBACK_HEADER = "is_callback";
	public final static String IS_SMS_HEADER = "is_sms";
	public final static String IS_GOOGLE   = "is_google";
	public final static String IS_FACEBOOK = "is_facebook";
	public final static String IS_PLAXO    = "is_plaxo";
	public final static String IS_SKYPE    = "is_skype";
	public final static String IS_CRM      = "is_crm";
	public final static String IS_LINKEDIN = "is_linkedin";
	public final static String USER_PHONE_HEADER = "user_phone";
	public final static String PIN_HEADER = "organizer_pin";
	public final static String DIAL_NUMBER_HEADER = "dial_in_number";
	public final static String IS_TRIAL_HEADER = "is_trial";
	public final static String IS_TRIAL_CALLBACK = "is_trial_callback";
	public final static String TRIAL_IS_ACTIVE = "is_trial_active";
	public final static String CONF_DURATION_HEADER = "conf_duration";
	/**
	 * Conference duration and number headers are read only by setTrialPlan.
	 */
	public final static String CONF_NUMBER_HEADER = "conf_number";
	/**
	 * Full-name header, read only by logon and URL-decoded before it is stored.
	 */
	public final static String USER_FULL_NAME_HEADER = "name"; 
	
	// services
	public final static int CREATE_USER_SERVICE = 1;
	/**
	 * Each code is sent as the sService query parameter to pick the server operation.
	 */
	public final static int REGISTER_NEW_PHONE_SERVICE = 2;
	public final static int UNREGISTER_PHONE_SERVICE = 3;
	public final static int CHANGE_PASSWORD_SERVICE = 4;
	public final static int UPDATE_USER_SERVICE = 5;
	public final static int UPDATE_PHONE_SERVICE = 6;
	public final static int LOGON_SERVICE = 7;
	public final static int GET_ACTIVE_SUBSCRIPTION = 8;
	public final static int GET_TRIAL = 9;
	
	
	/**
	 * Private so that instances come only from instance().
	 */
	private UserProxy()
	{
	}
	
	public static UserProxy instance(SharedPreferences prefs)
	{
		// The preferences passed in are kept only on the first call; later calls return the same
		// object and ignore their argument.
		if (_instance == null)
		{
			_instance = new UserProxy();
			_instance.prefs = prefs;
		}
		
		Date now = new Date();
		// Runs on every call, not only on creation: an account not marked default whose stored end
		// time is before now triggers a blocking server request for the active subscription. A
		// never-stored end time reads as 0, so it always counts as past.
		if(!_instance.isDefault()){
			if(_instance.getEndTime().getTime() < now.getTime()){
				String error = "";
				_instance.setActiveSubscription(error);
				if(error != null && !"".equals(error)){
					// set user to default
					_instance.setMaxConferece(1);			
					_instance.setMaxUsers(4);
					_instance.setCallback(false);
					_instance.setDefault(true);
					_instance.setHistory(false);
					_instance.setRecording(false);
					_instance.setSms(false);
					_instance.setCRM(false);
					_instance.setLinkedIn(false);
					_instance.setPlaxo(false);
					_instance.setSkype(false);
				}
			}
		}
		
		
		return _instance;
	}
	
	/**
	 * True when callback is enabled and the plan end time is still ahead, or when the account is a
	 * trial that is active. For example, callback true with an end time one hour from now gives
	 * true, while callback true with a past end time and no active trial gives false.
	 */
	public boolean checkCallback(){
		Date now = new Date();
		if((this.isCallback() && this.getEndTime().getTime() > now.getTime()) || (this.isTrial() && this.isTrialActive())){
			return true;
		}
		return false;
	}
	
	public SharedPreferences getPrefs() {
		return prefs;
	}

	/**
	 * Swaps the store for all later reads and writes; values already in the old store are not
	 * copied over.
	 */
	public void setPrefs(SharedPreferences prefs) {
		this.prefs = prefs;
	}
	

	/**
	 * Primary phone, null until stored; setTrialPlan sends it as auth_phone.
	 */
	public String getOwnNumber() {
		return prefs.getString("OwnNumber", null);
	}
	
	public void setOwnNumber(String ownNumber) {
		Editor edt = prefs.edit();
		edt.putString("OwnNumber", ownNumber);
		edt.commit();
	}
	
	/**
	 * Creates the id on first read and persists it, so later reads return the same value until
	 * setClientId replaces it. The id is the current time in milliseconds followed by a random
	 * number from 0 to 999, without padding: time 12345 and random 7 give "123457".
	 */
	public String getClientId() {
		String clientId = prefs.getString("client_id", null);
		if(clientId == null){
			Random r = new Random();
			clientId = String.valueOf(System.currentTimeMillis()) + String.valueOf(r.nextInt(1000));
			Editor edt = prefs.edit();
			edt.putString("client_id", clientId);
			edt.commit();		
		}
		return clientId;
	}
	
	public void setClientId(String clientId) {
		Editor edt = prefs.edit();
		edt.putString("client_id", clientId);
		edt.commit();
	}
	/**
	 * Splits the "|"-joined string written by setOwnNumbers back into a new list, so changes to
	 * the returned list are kept only if passed back to setOwnNumbers. StringTokenizer skips empty
	 * tokens, so "111||222" yields two entries.
	 */
	public ArrayList<String> getOwnNumbers() {
		String ownNumbersStr = prefs.getString("OwnNumbers", null);
		ArrayList<String> ownPhones = new ArrayList<String>();
		StringTokenizer tok = new StringTokenizer(ownNumbersStr, "|");
		while(tok.hasMoreTokens()){
			String ownNumStr = tok.nextToken();
			ownPhones.add(ownNumStr);
		}
		return ownPhones;
	}	
	
	/**
	 * Compares with Phone.areSame rather than equals and stops at the first match; an empty stored
	 * list gives false.
	 */
	public boolean checkPhone(String phone){
		ArrayList<String> phones = getOwnNumbers();
		for (String p : phones) {
			if (Phone.areSame(phone, p)){
				return true;
			}
		}
		return false;
	}

	
	/**
	 * Joins with "|", adding the separator only between entries: ["111","222"] gives "111|222" and
	 * an empty list gives "". A number that itself contains "|" would read back as two entries.
	 */
	public void setOwnNumbers(ArrayList<String> ownNumbers) {
		Editor edt = prefs.edit();
		StringBuffer ownNumbersStr = new StringBuffer();
		for(String ownNumStr : ownNumbers){
			if(ownNumbersStr.length() > 0){
				ownNumbersStr.append("|");
			}
			ownNumbersStr.append(ownNumStr);
		}
		edt.putString("OwnNumbers", ownNumbersStr.toString());
		edt.commit();
	}
	
	public String getName() {
		return prefs.getString("Name", null);
	}
	
	public void setName(String name) {
		Editor edt = prefs.edit();
		edt.putString("Name", name);
		edt.commit();
	}
	
	public String getOrganizerPin() {
		return prefs.getString("OrganizerPin", null);
	}
	
	public void setOrganizerPin(String organizerPin) {
		Editor edt = prefs.edit();
		edt.putString("OrganizerPin", organizerPin);
		edt.commit();
	}
	
	public String getDialNumber() {
		return prefs.getString("DialNumber", null);
	}
	
	public void setDialNumber(String dialNumber) {
		Editor edt = prefs.edit();
		edt.putString("DialNumber", dialNumber);
		edt.commit();
	}
	
	public String getEmail() {
		return prefs.getString("Email", null);
	}
	
	public void setEmail(String Email) {
		Editor edt = prefs.edit();
		edt.putString("Email", Email);
		edt.commit();		
	}
	
	public String getPassword() {
		return prefs.getString("Password", null);
	}
	
	public void setPassword(String Password) {
		Editor edt = prefs.edit();
		edt.putString("Password", Password);
		edt.commit();		
	}
	
	/**
	 * Regular-plan limit; returns 0 when nothing has been stored.
	 */
	public int getMaxConferece() {
		return prefs.getInt("MaxConference", (int)0);
	}
	
	public void setMaxConferece(int maxConferece) {
		Editor edt = prefs.edit();
		edt.putInt("MaxConference", (int)maxConferece);
		edt.commit();
	}
	
	public int getMaxUsers() {
		return prefs.getInt("MaxUsers", (int)0);
	}
	
	public void setMaxUsers(int maxUsers) {
		Editor edt = prefs.edit();
		edt.putInt("MaxUsers", (int)maxUsers);
		edt.commit();
	}
	
	/**
	 * An unset value reads as 0, which gives a Date at the epoch.
	 */
	public Date getStartTime() {
		long d = prefs.getLong("StartTime", (long)0);
		Date date = new Date(d);
		return date;
	}
	
	public void setStartTime(Date startTime) {
		Editor edt = prefs.edit();
		edt.putLong("StartTime", startTime.getTime());
		edt.commit();
	}
	
	/**
	 * Read by instance() for the expiry check and by checkCallback; an unset value is the epoch.
	 */
	public Date getEndTime() {
		long d = prefs.getLong("EndTime", (long)0);
		Date date = new Date(d);
		return date;
	}
	
	public void setEndTime(Date endTime) {
		Editor edt = prefs.edit();
		edt.putLong("EndTime", endTime.getTime());
		edt.commit();
	}
	
	public boolean isCallback() {
		return prefs.getBoolean("IsCallback", false);
	}
	
	public void setCallback(boolean isCallback) {
		Editor edt = prefs.edit();
		edt.putBoolean("IsCallback", isCallback);
		edt.commit();
	}
	
	/**
	 * Read by instance() to decide whether to check for expiry, and by logon and createUser to
	 * decide whether to fetch the trial plan.
	 */
	public boolean isDefault() {
		return prefs.getBoolean("IsDefault", false);
	}
	
	public void setDefault(boolean isDefault) {
		Editor edt = prefs.edit();
		edt.putBoolean("IsDefault", isDefault);
		edt.commit();
	}
	
	public boolean isHistory() {
		return prefs.getBoolean("IsHistory", false);
	}
	
	public void setHistory(boolean isHistory) {
		Editor edt = prefs.edit();
		edt.putBoolean("IsHistory", isHistory);
		edt.commit();
	}
	
	public boolean isGoogle() {
		return prefs.getBoolean("IsGoogle", false);
	}
	
	public void setGoogle(boolean isGoogle) {
		Editor edt = prefs.edit();
		edt.putBoolean("IsGoogle", isGoogle);
		edt.commit();
	}
	
	public boolean isPlaxo() {
		return prefs.getBoolean("IsPlaxo", false);
	}
	
	public void setPlaxo(boolean isPlaxo) {
		Editor edt = prefs.edit();
		edt.putBoolean("IsPlaxo", isPlaxo);
		edt.commit();
	}
	
	public boolean isSkype() {
		return prefs.getBoolean("IsSkype", false);
	}
	
	public void setSkype(boolean isSkype) {
		Editor edt = prefs.edit();
		edt.putBoolean("IsSkype", isSkype);
		edt.commit();
	}
	
	public boolean isCRM() {
		return prefs.getBoolean("IsCRM", false);
	}
	
	public void setCRM(boolean isCRM) {
		Editor edt = prefs.edit();
		edt.putBoolean("IsCRM", isCRM);
		edt.commit();
	}
	
	public boolean isLinkedIn() {
		return prefs.getBoolean("IsLinkedIn", false);
	}
	
	public void setLinkedIn(boolean isLinkedIn) {
		Editor edt = prefs.edit();
		edt.putBoolean("IsLinkedIn", isLinkedIn);
		edt.commit();
	}
	
	public boolean isRecording() {
		return prefs.getBoolean("IsRecording", false);
	}
	
	public void setRecording(boolean isRecording) {
		Editor edt = prefs.edit();
		edt.putBoolean("IsRecording", isRecording);
		edt.commit();
	}
	
	public boolean isSms() {
		return prefs.getBoolean("IsSMS", false);
	}
	
	public void setSms(boolean isSms){
		Editor edt = prefs.edit();
		edt.putBoolean("IsSMS", isSms);
		edt.commit();
	}
	
	/**
	 * Together with isTrialActive, this lets checkCallback return true even when the regular plan
	 * has no callback.
	 */
	public boolean isTrial(){
		return prefs.getBoolean("IsTrial", false);
	}
	
	public void setTrial(boolean isTrial){
		Editor edt = prefs.edit();
		edt.putBoolean("IsTrial", isTrial);
		edt.commit();
	}
	
	public boolean isTrialActive(){
		return prefs.getBoolean("IsTrialActive", false);
	}
	
	public void setTrialActive(boolean isTrialActive){
		Editor edt = prefs.edit();
		edt.putBoolean("IsTrialActive", isTrialActive);
		edt.commit();
	}
	
	public boolean isTrialCallback(){
		return prefs.getBoolean("IsTrialCallback", false);
	}
	
	public void setTrialCallback(boolean trialCallback){
		Editor edt = prefs.edit();
		edt.putBoolean("IsTrialCallback", trialCallback);
		edt.commit();
	}
	
	/**
	 * The Trial* keys are written only by setTrialPlan and are kept separate from the regular plan
	 * keys.
	 */
	public int getTrialMaxConference(){
		return prefs.getInt("TrialMaxConference", (int)0);
	}
	
	public void setTrialMaxConference(int trialMaxConference){
		Editor edt = prefs.edit();
		edt.putInt("TrialMaxConference", (int)trialMaxConference);
		edt.commit();
	}
	
	public int getTrialMaxUsers(){
		return prefs.getInt("TrialMaxUsers", (int)0);
	}
	
	public void setTrialMaxUsers(int trialMaxUsers){
		Editor edt = prefs.edit();
		edt.putInt("TrialMaxUsers", (int)trialMaxUsers);
		edt.commit();
	}
	
	public int getTrialConfDuration(){
		return prefs.getInt("TrialConfDuration", (int)0);
	}
	
	public void setTrialConfDuration(int trialConfDuration){
		Editor edt = prefs.edit();
		edt.putInt("TrialConfDuration", (int)trialConfDuration);
		edt.commit();
	}
	
	public int getTrialConfNumber(){
		return prefs.getInt("TrialConfNumber", 0);
	}
	
	public void setTrialConfNumber(int trialConfNumber){
		Editor edt = prefs.edit();
		edt.putInt("TrialConfNumber", (int)trialConfNumber);
		edt.commit();
	}
	
	
	// Service calls
	
	public String logon(String email, String password)
	{
		// Stays empty on success. The method returns this string, so "" means logged in and any
		// other text is the message to show. It can be null when a caught exception has no
		// message.
		String errorMessage = "";
		
		HttpURLConnection conn = null;
		try
		{
			StringBuffer sb = new StringBuffer();
			// Each credential is URL-encoded through ParamConstants before it goes into the query
			// string.
			sb.append(ParamConstants.getConfServerHost() + "/clicktodial/user?");
			sb.append("sService=");
			sb.append(LOGON_SERVICE);
			sb.append("&sEmail=");
			sb.append(ParamConstants.urlEncode(email));
			sb.append("&sPassword=");
			sb.append(ParamConstants.urlEncode(password));

			URL url = new URL(sb.toString());

			int code;
			conn = HttpUtils.openConnection(url);
			// Any status other than 200 is reported with its code. A 200 can still carry a failure
			// in the error-response header, which is checked before anything is stored.
			if ((code = conn.getResponseCode()) == HttpURLConnection.HTTP_OK) 
			{
				String errHeader = conn.getHeaderField("error-response");
				if(errHeader != null && errHeader.length() > 0)
				{
					errorMessage = URLDecoder.decode(errHeader, "UTF-8");
				}
				else
				{
					int phoneIndex = 0;
					// the logon is successfull
					this.setEmail(email);
					this.setPassword(password);

					// A missing name header makes URLDecoder.decode throw, which ends in the catch
					// block; fields stored before that point stay stored.
					String name = URLDecoder.decode(conn.getHeaderField(USER_FULL_NAME_HEADER), "UTF-8");
					this.setName(name);
					
					ArrayList<String> ownPhones = new ArrayList<String>();
					// Phones arrive as user_phone, then user_phone0, user_phone1 and so on, until
					// a header is absent or empty. With user_phone, user_phone0 and user_phone1
					// set, the loop reads four headers and collects three numbers.
					String phone = conn.getHeaderField(USER_PHONE_HEADER);
					while(phone != null && !phone.equals("")){
						ownPhones.add(URLDecoder.decode(phone, "UTF-8"));
						phone = conn.getHeaderField(USER_PHONE_HEADER + phoneIndex);
						phoneIndex++;
					}
					this.setOwnNumbers(ownPhones);
					// The first listed phone becomes the primary number; with none listed, the
					// previous primary stays stored.
					if (ownPhones.size() > 0) {
						this.setOwnNumber(ownPhones.get(0));
					}

					String pin = conn.getHeaderField(PIN_HEADER);
					this.setOrganizerPin(URLDecoder.decode(pin, "UTF-8"));

					String dialNumber = conn.getHeaderField(DIAL_NUMBER_HEADER);
					this.setDialNumber(URLDecoder.decode(dialNumber, "UTF-8"));

					// parseInt and parseLong throw on a missing or malformed header, so the update
					// stops in the catch block with the earlier fields already written.
					int maxConf = Integer.parseInt(conn.getHeaderField(MAX_CONF_HEADER));
					this.setMaxConferece(maxConf);

					int maxUsers = Integer.parseInt(conn.getHeaderField(MAX_USERS_HEADER));
					this.setMaxUsers(maxUsers);

					// Times arrive as milliseconds since the epoch.
					Date s_time =  new Date(Long.parseLong(conn.getHeaderField(START_TIME_HEADER)));
					this.setStartTime(s_time);

					Date e_time =  new Date(Long.parseLong(conn.getHeaderField(END_TIME_HEADER)));
					this.setEndTime(e_time);

					// parseBoolean gives true only for "true" in any letter case; an absent header
					// gives false.
					boolean isCallback = Boolean.parseBoolean(conn.getHeaderField(IS_CALLBACK_HEADER));
					this.setCallback(isCallback);
					
					boolean isDefault = Boolean.parseBoolean(conn.getHeaderField(IS_DEFAULT_HEADER));
					this.setDefault(isDefault);

					boolean isHistory = Boolean.parseBoolean(conn.getHeaderField(IS_HISTORY_HEADER));
					this.setHistory(isHistory);

					boolean isRecording = Boolean.parseBoolean(conn.getHeaderField(IS_RECORDING_HEADER));
					this.setRecording(isRecording);

					boolean isSms = Boolean.parseBoolean(conn.getHeaderField(IS_SMS_HEADER));
					this.setSms(isSms);

					boolean isTrial = Boolean.parseBoolean(conn.getHeaderField(IS_TRIAL_HEADER));
					this.setTrial(isTrial);

					boolean isTrialCallback = Boolean.parseBoolean(conn.getHeaderField(IS_TRIAL_CALLBACK));
					this.setTrialCallback(isTrialCallback);

					boolean isTrialActive = Boolean.parseBoolean(conn.getHeaderField(TRIAL_IS_ACTIVE));
					this.setTrialActive(isTrialActive);

					boolean isCRM = Boolean.parseBoolean(conn.getHeaderField(IS_CRM));
					this.setCRM(isCRM);

					boolean isGoogle = Boolean.parseBoolean(conn.getHeaderField(IS_GOOGLE));
					this.setGoogle(isGoogle);

					boolean isLinkeding = Boolean.parseBoolean(conn.getHeaderField(IS_LINKEDIN));
					this.setLinkedIn(isLinkeding);

					boolean isPlaxo = Boolean.parseBoolean(conn.getHeaderField(IS_PLAXO));
					this.setPlaxo(isPlaxo);

					boolean isSkype = Boolean.parseBoolean(conn.getHeaderField(IS_SKYPE));
					this.setSkype(isSkype);

					// These flags are read back from the preferences just written, so this check
					// must stay after the setters above. The trial request also relies on the
					// primary phone and password stored earlier in this method.
					if(this.isDefault() && this.isTrial() && this.isTrialActive()){
						this.setTrialPlan(errorMessage);
					}
					
					// Reached only after every field parsed; an account with no phones is still
					// stored but is reported with a failure message.
					if (ownPhones.size() > 0) {
						errorMessage = "";
					} else {
						errorMessage = "You don't have registered numbers on the server."; 
					}
				}
			}
			else
				errorMessage = "Error reading from server. error code is " + code;
		}
		catch (Exception e)
		{
			// Covers malformed URLs, network failures and header parse errors alike.
			errorMessage = e.getMessage();
		}
		finally
		{
			if (conn != null)
			{
				// disconnect is wrapped so that a failure while closing cannot replace the result
				// computed above.
				try
				{
					conn.disconnect();
				}
				catch (Throwable t)
				{
				}
			}
		}
		// return result
		return errorMessage;
	}
	
	
	public String createUser(String authPhone, String email, String password, String name)
	{
		// if success, returns empty string
		// on error, returns error message.

		HttpURLConnection conn = null;
		try
		{
			// Unlike logon, this method returns early from inside the try on error; the finally
			// block still disconnects.
			StringBuffer sb = new StringBuffer();
			sb.append(ParamConstants.getConfServerHost() + "/clicktodial/user?");
			sb.append("sService=");
			sb.append(CREATE_USER_SERVICE);
			sb.append("&auth_phone=");
			sb.append(ParamConstants.urlEncode(authPhone));
			sb.append("&email=");
			sb.append(ParamConstants.urlEncode(email));
			sb.append("&password=");
			sb.append(ParamConstants.urlEncode(password));
			sb.append("&name=");
			sb.append(ParamConstants.urlEncode(name));

			URL url = new URL(sb.toString());

			int code;
			conn = HttpUtils.openConnection(url);
			if ((code = conn.getResponseCode()) == HttpURLConnection.HTTP_OK) {
				String err = conn.getHeaderField("error-response");
				// When the server reports an error, it is decoded and returned, and nothing is
				// stored.
				if(err != null)
				{
					err = URLDecoder.decode(err, "UTF-8");
					return err;
				}
				else
				{
					// the creation is successfull
					String ownPhone = conn.getHeaderField("own-number");
					// The server may report a normalized own number; when it does not, the phone
					// used for sign-up is stored as given.
					if (ownPhone == null || ownPhone.equals("")) {
						ownPhone = authPhone;
					} else {
						ownPhone = URLDecoder.decode(ownPhone, "UTF-8");
					}
					this.setOwnNumber(ownPhone);
					
					this.setPassword(password);
					this.setName(name);
					this.setEmail(email);
					
					// The phone list is replaced with this one number, dropping any numbers stored
					// before.
					ArrayList<String> ownPhones = new ArrayList<String>();
					ownPhones.add(ownPhone);
					this.setOwnNumbers(ownPhones);
					
					String pin = conn.getHeaderField(PIN_HEADER);
					this.setOrganizerPin(URLDecoder.decode(pin, "UTF-8"));

					String dialNumber = conn.getHeaderField(DIAL_NUMBER_HEADER);
					this.setDialNumber(URLDecoder.decode(dialNumber, "UTF-8"));

					// Same parsing rules as logon: a missing numeric header throws and leaves the
					// earlier fields written.
					int maxConf = Integer.parseInt(conn.getHeaderField(MAX_CONF_HEADER));
					this.setMaxConferece(maxConf);

					int maxUsers = Integer.parseInt(conn.getHeaderField(MAX_USERS_HEADER));
					this.setMaxUsers(maxUsers);

					Date s_time =  new Date(Long.parseLong(conn.getHeaderField(START_TIME_HEADER)));
					this.setStartTime(s_time);

					Date e_time =  new Date(Long.parseLong(conn.getHeaderField(END_TIME_HEADER)));
					this.setEndTime(e_time);

					boolean isCallback = Boolean.parseBoolean(conn.getHeaderField(IS_CALLBACK_HEADER));
					this.setCallback(isCallback);
					
					boolean isDefault = Boolean.parseBoolean(conn.getHeaderField(IS_DEFAULT_HEADER));
					this.setDefault(isDefault);

					boolean isHistory = Boolean.parseBoolean(conn.getHeaderField(IS_HISTORY_HEADER));
					this.setHistory(isHistory);

					boolean isRecording = Boolean.parseBoolean(conn.getHeaderField(IS_RECORDING_HEADER));
					this.setRecording(isRecording);

					boolean isSms = Boolean.parseBoolean(conn.getHeaderField(IS_SMS_HEADER));
					this.setSms(isSms);

					boolean isTrial = Boolean.parseBoolean(conn.getHeaderField(IS_TRIAL_HEADER));
					this.setTrial(isTrial);

					boolean isTrialCallback = Boolean.parseBoolean(conn.getHeaderField(IS_TRIAL_CALLBACK));
					this.setTrialCallback(isTrialCallback);

					boolean isTrialActive = Boolean.parseBoolean(conn.getHeaderField(TRIAL_IS_ACTIVE));
					this.setTrialActive(isTrialActive);

					boolean isCRM = Boolean.parseBoolean(conn.getHeaderField(IS_CRM));
					this.setCRM(isCRM);

					boolean isGoogle = Boolean.parseBoolean(conn.getHeaderField(IS_GOOGLE));
					this.setGoogle(isGoogle);

					boolean isLinkeding = Boolean.parseBoolean(conn.getHeaderField(IS_LINKEDIN));
					this.setLinkedIn(isLinkeding);

					boolean isPlaxo = Boolean.parseBoolean(conn.getHeaderField(IS_PLAXO));
					this.setPlaxo(isPlaxo);

					boolean isSkype = Boolean.parseBoolean(conn.getHeaderField(IS_SKYPE));
					this.setSkype(isSkype);
					
					// Checked after the flags are written, as in logon, so that the stored values
					// are the ones just received.
					if(this.isDefault() && this.isTrial() && this.isTrialActive()){
						this.setTrialPlan(err);
					}
				}
			}
			else
				return "Fatal Error !";
		}
		catch (Throwable t)
		{
			// Catches Throwable, so errors as well as exceptions become the returned message.
			return t.getMessage();
		}
		finally
		{
			if (conn != null)
				conn.disconnect();
		}
		// return result
		return "";
	}
	
	
	public String registerPhone(String phone, String type)
	{
		// if success, returns empty string
		// on error, returns error message.

		HttpURLConnection conn = null;
		try
		{
			StringBuffer sb = new StringBuffer();
			sb.append(ParamConstants.getConfServerHost() + "/clicktodial/user?");
			sb.append("sService=");
			sb.append(REGISTER_NEW_PHONE_SERVICE);
			sb.append("&email=");
			// Authenticates with the stored email and password, so logon or createUser must have
			// stored them first.
			sb.append(ParamConstants.urlEncode(this.getEmail()));
			sb.append("&password=");
			sb.append(ParamConstants.urlEncode(this.getPassword()));
			sb.append("&type=");
			sb.append(ParamConstants.urlEncode(type));
			sb.append("&phone=");
			sb.append(ParamConstants.urlEncode(phone));
			

			URL url = new URL(sb.toString());

			int code;
			conn = HttpUtils.openConnection(url);
			if ((code = conn.getResponseCode()) == HttpURLConnection.HTTP_OK) {
				String err = conn.getHeaderField("error-response");
				if(err != null)
				{
					err = URLDecoder.decode(err, "UTF-8");
					return err;
				}
				else
				{
					// the registration is successful
					String normalizedPhone = conn.getHeaderField("normalized-number");
					String number = phone;
					// The server's normalized form, when present, is stored instead of the typed
					// phone so that the local list matches the server.
					if (normalizedPhone != null && !normalizedPhone.equals("")) {
						number = URLDecoder.decode(normalizedPhone, "UTF-8");
					}
					// The number is appended without a duplicate check, so registering the same
					// number twice lists it twice.
					ArrayList<String> phones = this.getOwnNumbers();
					phones.add(number);
					this.setOwnNumbers(phones);					
				}
			}
			else
				return "Fatal Error !";
		}
		catch (Throwable t)
		{
			return t.getMessage();
		}
		finally
		{
			if (conn != null)
				conn.disconnect();
		}
		// return result
		return "";
	}
	
	public String unregisterPhone(String phone)
	{
		// if success, returns empty string
		// on error, returns error message.

		HttpURLConnection conn = null;
		try
		{
			StringBuffer sb = new StringBuffer();
			sb.append(ParamConstants.getConfServerHost() + "/clicktodial/user?");
			sb.append("sService=");
			sb.append(UNREGISTER_PHONE_SERVICE);
			sb.append("&email=");
			sb.append(ParamConstants.urlEncode(this.getEmail()));
			sb.append("&password=");
			sb.append(ParamConstants.urlEncode(this.getPassword()));
			sb.append("&phone=");
			sb.append(ParamConstants.urlEncode(phone));
			

			URL url = new URL(sb.toString());

			int code;
			conn = HttpUtils.openConnection(url);
			if ((code = conn.getResponseCode()) == HttpURLConnection.HTTP_OK) {
				String err = conn.getHeaderField("error-response");
				if(err != null)
				{
					err = URLDecoder.decode(err, "UTF-8");
					return err;
				}
				else
				{
					// the unregistration is successful
					String normalizedPhone = conn.getHeaderField("unregister-number");
					// The returned number, or the one passed in, is removed by exact string
					// equality. Only the first match is dropped; if no stored entry matches, the
					// list is written back unchanged.
					String number = phone;
					if (normalizedPhone != null && !normalizedPhone.equals("")) {
						number = URLDecoder.decode(normalizedPhone, "UTF-8");
					}
					ArrayList<String> phones = this.getOwnNumbers();
					phones.remove(number);
					this.setOwnNumbers(phones);
				}
			}
			else
				return "Fatal Error !";
		}
		catch (Throwable t)
		{
			return t.getMessage();
		}
		finally
		{
			if (conn != null)
				conn.disconnect();
		}
		// return result
		return "";
	}
	
	public String updateUser(String newEmail, String name)
	{
		// if success, returns empty string
		// on error, returns error message.

		HttpURLConnection conn = null;
		try
		{
			StringBuffer sb = new StringBuffer();
			sb.append(ParamConstants.getConfServerHost() + "/clicktodial/user?");
			sb.append("sService=");
			sb.append(UPDATE_USER_SERVICE);
			sb.append("&email=");
			sb.append(ParamConstants.urlEncode(this.getEmail()));
			sb.append("&password=");
			sb.append(ParamConstants.urlEncode(this.getPassword()));
			sb.append("&newEmail=");
			sb.append(ParamConstants.urlEncode(newEmail));
			sb.append("&name=");
			sb.append(ParamConstants.urlEncode(name));

			URL url = new URL(sb.toString());

			int code;
			conn = HttpUtils.openConnection(url);
			if ((code = conn.getResponseCode()) == HttpURLConnection.HTTP_OK) {
				String err = conn.getHeaderField("error-response");
				if(err != null)
				{
					err = URLDecoder.decode(err, "UTF-8");
					return err;
				}
				else
				{
					// The stored email becomes the email reported by the server, or newEmail if
					// that header is absent or empty. It must be updated because later calls
					// authenticate with it.
					String result = conn.getHeaderField("user-updated");
					if(result == null || result.equals("")){
						result = newEmail;
					}
					else{
						result = URLDecoder.decode(result, "UTF-8");
					}
					this.setEmail(result);
					this.setName(name);
				}
			}
			else
				return "Fatal Error !";
		}
		catch (Throwable t)
		{
			return t.getMessage();
		}
		finally
		{
			if (conn != null)
				conn.disconnect();
		}
		// return result
		return "";
	}
	
	
	public String changePassword(String newPassword)
	{
		// if success, returns empty string
		// on error, returns error message.

		HttpURLConnection conn = null;
		try
		{
			StringBuffer sb = new StringBuffer();
			sb.append(ParamConstants.getConfServerHost() + "/clicktodial/user?");
			sb.append("sService=");
			sb.append(CHANGE_PASSWORD_SERVICE);
			sb.append("&email=");
			sb.append(ParamConstants.urlEncode(this.getEmail()));
			sb.append("&password=");
			sb.append(ParamConstants.urlEncode(this.getPassword()));
			sb.append("&newPassword=");
			sb.append(ParamConstants.urlEncode(newPassword));

			URL url = new URL(sb.toString());

			int code;
			conn = HttpUtils.openConnection(url);
			if ((code = conn.getResponseCode()) == HttpURLConnection.HTTP_OK) {
				String err = conn.getHeaderField("error-response");
				if(err != null)
				{
					err = URLDecoder.decode(err, "UTF-8");
					return err;
				}
				else
				{
					// The new password is stored only after the server accepts it, because the old
					// one was needed to authenticate this request.
					String result = conn.getHeaderField("new-password");
					if (result == null || result.equals("")) {
						result = newPassword;
					} else {
						result = URLDecoder.decode(result, "UTF-8");
					}
					this.setPassword(result);
				}
			}
			else
				return "Fatal Error!";
		}
		catch (Throwable t)
		{
			return t.getMessage();
		}
		finally
		{
			if (conn != null)
				conn.disconnect();
		}
		// return result
		return "";
	}
	
	/**
	 * Refreshes only the plan limits, dates and feature flags. Name, phones, PIN and dial-in
	 * number keep their stored values.
	 */
	public void setActiveSubscription(String errorMessage)
	{
		HttpURLConnection conn = null;
		try
		{
			StringBuffer sb = new StringBuffer();
			sb.append(ParamConstants.getConfServerHost() + "/clicktodial/user?");
			sb.append("sService=");
			sb.append(GET_ACTIVE_SUBSCRIPTION);
			sb.append("&sEmail=");
			sb.append(ParamConstants.urlEncode(this.getEmail()));
			sb.append("&sPassword=");
			sb.append(ParamConstants.urlEncode(this.getPassword()));

			URL url = new URL(sb.toString());

			int code;
			conn = HttpUtils.openConnection(url);
			if ((code = conn.getResponseCode()) == HttpURLConnection.HTTP_OK) 
			{
				String errHeader = conn.getHeaderField("error-response");
				if(errHeader != null && errHeader.length() > 0)
				{
					errorMessage = URLDecoder.decode(errHeader, "UTF-8");
				}
				else
				{
				
					// These are the same regular-plan keys that logon and createUser write, so
					// this overwrites the limits they stored.
					int maxConf = Integer.parseInt(conn.getHeaderField(MAX_CONF_HEADER));
					this.setMaxConferece(maxConf);

					int maxUsers = Integer.parseInt(conn.getHeaderField(MAX_USERS_HEADER));
					this.setMaxUsers(maxUsers);

					Date s_time =  new Date(Long.parseLong(conn.getHeaderField(START_TIME_HEADER)));
					this.setStartTime(s_time);

					Date e_time =  new Date(Long.parseLong(conn.getHeaderField(END_TIME_HEADER)));
					this.setEndTime(e_time);

					boolean isCallback = Boolean.parseBoolean(conn.getHeaderField(IS_CALLBACK_HEADER));
					this.setCallback(isCallback);

					boolean isDefault = Boolean.parseBoolean(conn.getHeaderField(IS_DEFAULT_HEADER));
					this.setDefault(isDefault);

					boolean isHistory = Boolean.parseBoolean(conn.getHeaderField(IS_HISTORY_HEADER));
					this.setHistory(isHistory);

					boolean isRecording = Boolean.parseBoolean(conn.getHeaderField(IS_RECORDING_HEADER));
					this.setRecording(isRecording);

					boolean isSms = Boolean.parseBoolean(conn.getHeaderField(IS_SMS_HEADER));
					this.setSms(isSms);

					boolean isTrial = Boolean.parseBoolean(conn.getHeaderField(IS_TRIAL_HEADER));
					this.setTrial(isTrial);

					boolean isTrialCallback = Boolean.parseBoolean(conn.getHeaderField(IS_TRIAL_CALLBACK));
					this.setTrialCallback(isTrialCallback);

					boolean isTrialActive = Boolean.parseBoolean(conn.getHeaderField(TRIAL_IS_ACTIVE));
					this.setTrialActive(isTrialActive);

					boolean isCRM = Boolean.parseBoolean(conn.getHeaderField(IS_CRM));
					this.setCRM(isCRM);

					boolean isGoogle = Boolean.parseBoolean(conn.getHeaderField(IS_GOOGLE));
					this.setGoogle(isGoogle);

					boolean isLinkeding = Boolean.parseBoolean(conn.getHeaderField(IS_LINKEDIN));
					this.setLinkedIn(isLinkeding);

					boolean isPlaxo = Boolean.parseBoolean(conn.getHeaderField(IS_PLAXO));
					this.setPlaxo(isPlaxo);

					boolean isSkype = Boolean.parseBoolean(conn.getHeaderField(IS_SKYPE));
					this.setSkype(isSkype);
				}				
			}
			else
				errorMessage = "Error reading from server. error code is " + code;
		}
		catch (Exception e)
		{
			errorMessage = e.getMessage();
		}
		finally
		{
			if (conn != null)
			{
				try
				{
					conn.disconnect();
				}
				catch (Throwable t)
				{
				}
			}
		}
	}
	
	/**
	 * Fetches the trial limits, authenticating with the stored primary phone and password instead
	 * of the email. It writes them to the separate Trial* keys, so the regular plan limits stay
	 * untouched even though the same header names are read.
	 */
	public void setTrialPlan(String errorMessage)
	{
		HttpURLConnection conn = null;
		try
		{
			StringBuffer sb = new StringBuffer();
			sb.append(ParamConstants.getConfServerHost() + "/clicktodial/user?");
			sb.append("sService=");
			sb.append(GET_TRIAL);
			sb.append("&auth_phone=");
			sb.append(ParamConstants.urlEncode(this.getOwnNumber()));
			sb.append("&sPassword=");
			sb.append(ParamConstants.urlEncode(this.getPassword()));

			URL url = new URL(sb.toString());

			int code;
			conn = HttpUtils.openConnection(url);
			if ((code = conn.getResponseCode()) == HttpURLConnection.HTTP_OK) 
			{
				String errHeader = conn.getHeaderField("error-response");
				if(errHeader != null && errHeader.length() > 0)
				{
					errorMessage = URLDecoder.decode(errHeader, "UTF-8");
				}
				else
				{
					int maxConf = Integer.parseInt(conn.getHeaderField(MAX_CONF_HEADER));
					this.setTrialMaxConference(maxConf);

					int maxUsers = Integer.parseInt(conn.getHeaderField(MAX_USERS_HEADER));
					this.setTrialMaxUsers(maxUsers);
					
					// Duration and count headers are parsed like the limits above; a missing one
					// throws, leaving only the limits already written.
					int confDurarion = Integer.parseInt(conn.getHeaderField(CONF_DURATION_HEADER));
					this.setTrialConfDuration(confDurarion);
					
					int confNumber = Integer.parseInt(conn.getHeaderField(CONF_NUMBER_HEADER));
					this.setTrialConfNumber(confNumber);
				}				
			}
			else
				errorMessage = "Error reading from server. error code is " + code;
		}
		catch (Exception e)
		{
			errorMessage = e.getMessage();
		}
		finally
		{
			if (conn != null)
			{
				try
				{
					conn.disconnect();
				}
				catch (Throwable t)
				{
				}
			}
		}
	}
	
	/**
	 * Starts a GatewaysLoader for the given context with its flag set to true, and returns right
	 * after starting it; nothing is stored here.
	 */
	public void setGateways(Context ctx){
		GatewaysLoader gLoader = new GatewaysLoader(ctx, true);
		gLoader.startLoading();
	}
}
