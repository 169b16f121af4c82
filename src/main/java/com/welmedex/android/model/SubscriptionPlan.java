/*
 * Holds one subscription plan as a plain serializable value: its database id, name and
 * description, two conference limits, a set of feature flags and the billing periods offered with
 * it. Every field has a plain getter and setter, and nothing is checked or derived, so callers
 * fill the plan in and read it back as they need.
 */
package com.welmedex.android.model;

import java.io.Serializable;
import java.util.ArrayList;

public class SubscriptionPlan implements Serializable {

	/**
	 * Kept fixed so Java serialization accepts plans written before a recompile; changing it makes
	 * previously serialized plans fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * -1 marks a plan whose database id has not been set yet.
	 */
	private int dbId = -1;
	private String name = null;
	private String description = null;
	/**
	 * Both conference limits also start at -1 until a setter gives them a value.
	 */
	private int confParticipants = -1;
	private int confSimultaneously = -1;
	private boolean isCallback = false;
	private boolean isSkype = false;
	private boolean isHistory = false;
	private boolean isRecording = false;
	private boolean isSMS = false;
	private boolean isGoogle = false;
	private boolean isLinkedin = false;
	private boolean isPlaxo = false;
	private boolean isSalesforce = false;
	/**
	 * Stays null until setPeriods runs; getPeriods hands out this same list, so adding to the
	 * returned list changes the plan itself.
	 */
	private ArrayList<SubscriptionPeriod> periods = null;

	public int getDbId() {
		return dbId;
	}
	public void setDbId(int dbId) {
		this.dbId = dbId;
	}

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public int getConfParticipants() {
		return confParticipants;
	}
	public void setConfParticipants(int confParticipants) {
		this.confParticipants = confParticipants;
	}
	public int getConfSimultaneously() {
		return confSimultaneously;
	}
	public void setConfSimultaneously(int confSimultaneously) {
		this.confSimultaneously = confSimultaneously;
	}
	public boolean isCallback() {
		return isCallback;
	}
	public void setCallback(boolean isCallback) {
		this.isCallback = isCallback;
	}
	public boolean isSkype() {
		return isSkype;
	}
	public void setSkype(boolean isSkype) {
		this.isSkype = isSkype;
	}
	public boolean isHistory() {
		return isHistory;
	}
	public void setHistory(boolean isHistory) {
		this.isHistory = isHistory;
	}
	public boolean isRecording() {
		return isRecording;
	}
	public void setRecording(boolean isRecording) {
		this.isRecording = isRecording;
	}
	public boolean isSMS() {
		return isSMS;
	}
	public void setSMS(boolean isSMS) {
		this.isSMS = isSMS;
	}
	public boolean isGoogle() {
		return isGoogle;
	}
	public void setGoogle(boolean isGoogle) {
		this.isGoogle = isGoogle;
	}
	public boolean isLinkedin() {
		return isLinkedin;
	}
	public void setLinkedin(boolean isLinkedin) {
		this.isLinkedin = isLinkedin;
	}
	public boolean isPlaxo() {
		return isPlaxo;
	}
	public void setPlaxo(boolean isPlaxo) {
		this.isPlaxo = isPlaxo;
	}
	public boolean isSalesforce() {
		return isSalesforce;
	}
	public void setSalesforce(boolean isSalesforce) {
		this.isSalesforce = isSalesforce;
	}
	public ArrayList<SubscriptionPeriod> getPeriods() {
		return periods;
	}
	public void setPeriods(ArrayList<SubscriptionPeriod> periods) {
		this.periods = periods;
	}

}
