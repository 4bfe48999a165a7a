/*
 * Holds one racer's check time and lap time, each stored both as a millisecond Long and as display
 * text. All five values are set together by the constructor. The setters change one form at a
 * time, so nothing keeps a text value in step with its millisecond value.
 */
package com.fenbetra.objects;

public class ScoreCheckTimeBean {

	private String racerNumber;
	private Long checkTimeMil;
	private String checkTime;
	private String lapTimeText;
	private Long lapTimeMil;

	/**
	 * The argument order puts lapTimeMil before lapTimeText, while the check time comes as millis
	 * first and text second.
	 */
	public ScoreCheckTimeBean(String racerNumber, Long checkTimeMil, String checkTime, Long lapTimeMil, String lapTimeText){
		this.racerNumber = racerNumber;
		this.checkTimeMil = checkTimeMil;
		this.checkTime = checkTime;
		this.lapTimeMil = lapTimeMil;
		this.lapTimeText = lapTimeText;
	}

	public Long getLapTimeMil() {
		return lapTimeMil;
	}

	public void setLapTimeMil(Long lapTimeMil) {
		this.lapTimeMil = lapTimeMil;
	}

	public String getLapTimeText() {
		return lapTimeText;
	}

	public void setLapTimeText(String lapTimeText) {
		this.lapTimeText = lapTimeText;
	}

	public String getCheckTime() {
		return checkTime;
	}

	public void setCheckTime(String checkTime) {
		this.checkTime = checkTime;
	}

	public Long getCheckTimeMil() {
		return checkTimeMil;
	}

	public void setCheckTimeMil(Long checkTimeMil) {
		this.checkTimeMil = checkTimeMil;
	}

	public String getRacerNumber() {
		return racerNumber;
	}

	public void setRacerNumber(String racerNumber) {
		this.racerNumber = racerNumber;
	}
}
