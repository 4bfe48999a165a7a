/*
 * Turns a list of timing checks into an ordered leaderboard. calculateScores runs setTotalLaps,
 * which folds consecutive checks of one participant number into a LeaderboardBean with a lap
 * count, last check time and per-check deltas, then sorts by laps. setOrderByTotalTime then orders
 * runs of equal lap count by total time. After each append it calls setBehindBy, which gives the
 * newest entry its placement and its gap to the entry above. Times move between milliseconds and
 * UTC "HH:mm:ss.SSS" text through getTimeInMilliseconds and convertMillisecondsToString.
 */
package com.fenbetra.utility;

import com.fenbetra.objects.LeaderboardBean;
import com.fenbetra.objects.ScoreCalculatorBean;
import com.fenbetra.objects.ScoreCheckTimeBean;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * @see Scoring Calculation class that calculates score based on provided scores
 */
public class ScoringCalculationUtils {

	private static final String LEAD_TITLE = "LEAD";
	
	/**
	 * Sorts by total laps, highest first, since it subtracts obj1 from obj2: an entry with 12 laps
	 * comes before one with 9.
	 */
	public static Comparator<LeaderboardBean> TotalLapComparator = new Comparator<LeaderboardBean>() {
		@Override
		public int compare(LeaderboardBean obj1, LeaderboardBean obj2) {
			int totObj1Laps = obj1.getTotLap();
			int totObj2Laps = obj2.getTotLap();
			return totObj2Laps - totObj1Laps;
		}
	};

	/**
	 * Sorts by total milliseconds, lowest first, so among equal laps the earlier time ranks
	 * higher.
	 */
	public static Comparator<LeaderboardBean> TotalTimeComparator = new Comparator<LeaderboardBean>() {
		@Override
		public int compare(LeaderboardBean obj1, LeaderboardBean obj2) {
			return Long.valueOf(obj1.getTotTimeMlSec()).compareTo(Long.valueOf(obj2.getTotTimeMlSec()));
		}
	};

	/**
	 * The order of the two calls matters, because setOrderByTotalTime expects input already sorted
	 * by laps from highest to lowest.
	 */
	public List<LeaderboardBean> calculateScores(List<ScoreCalculatorBean> listScoreCalculatorObject) {
		List<LeaderboardBean> calculateTotalLaptimeList = setTotalLaps(listScoreCalculatorObject);
		List<LeaderboardBean> listLeaderBoard = setOrderByTotalTime(calculateTotalLaptimeList);
		return listLeaderBoard;
	}
	
	/**
	 * Rows must be grouped by participant number, and each consecutive run becomes one entry, so a
	 * number that reappears later yields a second entry. Numbers 7,7,3 give entry 7 with 2 laps
	 * and entry 3 with 1 lap.
	 */
	public List<LeaderboardBean> setTotalLaps(List<ScoreCalculatorBean> listScoreCalculatorBn) {
		List<LeaderboardBean> listCalculateLaptimeBn = new ArrayList<LeaderboardBean>();
		if (!listScoreCalculatorBn.isEmpty()) {
			LeaderboardBean leaderBoardBn = new LeaderboardBean();
			leaderBoardBn.setTagId(listScoreCalculatorBn.get(0).number);
			leaderBoardBn.setParticipantClass(listScoreCalculatorBn.get(0).className);
			leaderBoardBn.setParticipantName(listScoreCalculatorBn.get(0).firstName + " " + listScoreCalculatorBn.get(0).lastName);
			leaderBoardBn.setParticipantNumber(listScoreCalculatorBn.get(0).number);
			String tagId = listScoreCalculatorBn.get(0).number;
			int laptimes = 1;
			for (int i = 0; i < listScoreCalculatorBn.size(); i++) {
				if (listScoreCalculatorBn.get(i).number.equals(tagId)) {
					// The post-increment stores the current count, so after n matching rows totLap
					// is n; each row overwrites the totals, which leaves the last check's values.
					leaderBoardBn.setTotLap(laptimes++);
					leaderBoardBn.setTotTimeMlSec(listScoreCalculatorBn.get(i).checkTimeMil);
					leaderBoardBn.setTotalRaceTime(listScoreCalculatorBn.get(i).getCheckTime());
					
					String deltaLapTimeString = "";
					long deltaLapTimes = 0;
					
					// The delta uses the row just before, which here belongs to the same
					// participant; a negative result is shown as zero by convertMillisecondsToString.
					if(i > 0){
						/*
						 * Delta to the previous check time, calculated before the eachLapTime object is created
						 */
						long lastLaptime = listScoreCalculatorBn.get(i-1).checkTimeMil;
						deltaLapTimes = listScoreCalculatorBn.get(i).checkTimeMil - lastLaptime;
						deltaLapTimeString = convertMillisecondsToString(deltaLapTimes);
					}					
					
					ArrayList<ScoreCheckTimeBean> listScoreChkBean = leaderBoardBn.getListScoreChkBean();
					ScoreCheckTimeBean eachLapTimeBn = new ScoreCheckTimeBean(listScoreCalculatorBn.get(i).number, listScoreCalculatorBn.get(i).checkTimeMil, listScoreCalculatorBn.get(i).getCheckTime(), deltaLapTimes, deltaLapTimeString);
					listScoreChkBean.add(eachLapTimeBn);

				} else {
					// The finished entry is stored before it is replaced; the final entry is
					// stored after the loop.
					listCalculateLaptimeBn.add(leaderBoardBn);
					laptimes = 1;
					
					leaderBoardBn = new LeaderboardBean();
					leaderBoardBn.setTagId(listScoreCalculatorBn.get(i).number);
					leaderBoardBn.setParticipantClass(listScoreCalculatorBn.get(i).className);
					leaderBoardBn.setParticipantName(listScoreCalculatorBn.get(i).firstName + " " + listScoreCalculatorBn.get(i).lastName);
					leaderBoardBn.setParticipantNumber(listScoreCalculatorBn.get(i).number);
					
					// The first check of a new participant is stored with a zero delta and an
					// empty string.
					String deltaLapTimeString = "";
					long deltaLapTimes = 0;
					
					if(i > 0 && listScoreCalculatorBn.get(i-1).number.equals(listScoreCalculatorBn.get(i).number)){
						/*
						 * Delta to the previous check time, calculated before the eachLapTime object is created
						 */
						long lastLaptime = listScoreCalculatorBn.get(i-1).checkTimeMil;
						deltaLapTimes = listScoreCalculatorBn.get(i).checkTimeMil - lastLaptime;
						deltaLapTimeString = convertMillisecondsToString(deltaLapTimes);
					}
					
					leaderBoardBn.getListScoreChkBean().add(new ScoreCheckTimeBean(listScoreCalculatorBn.get(i).number, listScoreCalculatorBn.get(i).checkTimeMil,
							listScoreCalculatorBn.get(i).getCheckTime(), deltaLapTimes, deltaLapTimeString));
					leaderBoardBn.setTotLap(laptimes++);
					leaderBoardBn.setTotTimeMlSec(listScoreCalculatorBn.get(i).checkTimeMil);
					leaderBoardBn.setTotalRaceTime(listScoreCalculatorBn.get(i).getCheckTime());
					tagId = listScoreCalculatorBn.get(i).number;
				}

			}
			listCalculateLaptimeBn.add(leaderBoardBn);
		}
		// Collections.sort is stable, so entries with equal laps keep their input order until they
		// are sorted by time.
		Collections.sort(listCalculateLaptimeBn, TotalLapComparator);
		return listCalculateLaptimeBn;
	}

	/**
	 * @see order the list by total laps, then by total time
	 * @param listOfLoadPosition
	 */
	public List<LeaderboardBean> setOrderByTotalTime(List<LeaderboardBean> listOfLoadPosition) {
		// Input must be sorted by laps from highest to lowest. An empty input throws at get(0);
		// the catch prints the trace and the method returns an empty list.
		List<LeaderboardBean> orderTotalLaptime = new ArrayList<LeaderboardBean>();
		try {
			if (listOfLoadPosition.size() > 1) {
				List<LeaderboardBean> listApiTotalLap = new ArrayList<LeaderboardBean>();
				// The comparison starts from the second entry's laps. For laps 5,4,4 the 5 is
				// appended alone, then both 4s are collected and sorted by time.
				int matchedCar = listOfLoadPosition.get(1).getTotLap();
				for (int i = 0; i < listOfLoadPosition.size(); i++) {

					if (listOfLoadPosition.get(i).getTotLap() == matchedCar) {
						listApiTotalLap.add(listOfLoadPosition.get(i));
					} else {
						// When a run ends, the group is sorted by time and appended. The current
						// entry then starts the next group, or is appended alone if the entry
						// after it has different laps.
						if (listApiTotalLap.size() > 0) {
							Collections.sort(listApiTotalLap, TotalTimeComparator);
							for (int k = 0; k < listApiTotalLap.size(); k++) {
								orderTotalLaptime.add(listApiTotalLap.get(k));
								// setBehindBy only fills in the last element, so it has to run
								// after every single append.
								orderTotalLaptime = setBehindBy(orderTotalLaptime);
							}
							listApiTotalLap.clear();
							if((i+1) < listOfLoadPosition.size()){
								matchedCar = listOfLoadPosition.get(i + 1).getTotLap();
							}
							if (listOfLoadPosition.get(i).getTotLap() == matchedCar) {
								listApiTotalLap.add(listOfLoadPosition.get(i));
							} else {
								orderTotalLaptime.add(listOfLoadPosition.get(i));
								orderTotalLaptime = setBehindBy(orderTotalLaptime);
							}

						} else {
							orderTotalLaptime.add(listOfLoadPosition.get(i));
							orderTotalLaptime = setBehindBy(orderTotalLaptime);
							if((i+1) < listOfLoadPosition.size()){
								matchedCar = listOfLoadPosition.get(i + 1).getTotLap();
							}
						}
					}
				}
				// Flushes the final run, which the loop never closes.
				if (listApiTotalLap.size() > 0) {
					Collections.sort(listApiTotalLap, TotalTimeComparator);
				}
				for (int k = 0; k < listApiTotalLap.size(); k++) {
					orderTotalLaptime.add(listApiTotalLap.get(k));
					orderTotalLaptime = setBehindBy(orderTotalLaptime);
				}
			}else{
				orderTotalLaptime.add(listOfLoadPosition.get(0));
				orderTotalLaptime = setBehindBy(orderTotalLaptime);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return orderTotalLaptime;
	}

	/**
	 * @see calculate Behind by
	 * @param orderTotalLaptime
	 */
	public List<LeaderboardBean> setBehindBy(List<LeaderboardBean> orderTotalLaptime) {
		long carTotalTime1 = 0;
		long carTotalTime2 = 0;
		int carTotalLap1 = 0;
		int carTotalLap2 = 0;
		String timeBehindby = "";
		try {
			// Placement counts from 1 and comes from the list size, so the third entry appended
			// gets 3; an empty list throws here, and the throw is caught.
			orderTotalLaptime.get(orderTotalLaptime.size() - 1).setPlacement(orderTotalLaptime.size());
			if (orderTotalLaptime.size() >= 2) {
				carTotalLap1 = orderTotalLaptime.get(orderTotalLaptime.size() - 1).getTotLap();
				carTotalTime1 = orderTotalLaptime.get(orderTotalLaptime.size() - 1).getTotTimeMlSec();
				carTotalLap2 = orderTotalLaptime.get(orderTotalLaptime.size() - 2).getTotLap();
				// The comparison is with the entry directly above, not the leader: 10 laps against
				// 8 gives "2-Lap".
				if (carTotalLap2 > carTotalLap1) {
					int timeDiff = carTotalLap2 - carTotalLap1;
					String laps = timeDiff + "-Lap";
					orderTotalLaptime.get(orderTotalLaptime.size() - 1).setBehindBy(laps);
				} else {
					carTotalTime2 = orderTotalLaptime.get(orderTotalLaptime.size() - 2).getTotTimeMlSec();
					// The absolute difference is taken, so the gap is never negative whichever
					// total is larger.
					if (carTotalTime1 < carTotalTime2) {
						timeBehindby = convertMillisecondsToString(carTotalTime2 - carTotalTime1);
					} else {
						timeBehindby = convertMillisecondsToString(carTotalTime1 - carTotalTime2);
					}
					// Removes the trailing ".SSS": 83500 ms formats as "00:01:23.500" and is shown
					// as "00:01:23".
					timeBehindby = timeBehindby.substring(0, timeBehindby.length() - 4);
					orderTotalLaptime.get(orderTotalLaptime.size() - 1).setBehindBy(timeBehindby);
				}
			} else {
				orderTotalLaptime.get(orderTotalLaptime.size() - 1).setBehindBy("Lead");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return orderTotalLaptime;
	}

	/**
	 * @see parsing a time string to milliseconds
	 */
	public static long getTimeInMilliseconds(String time) {
		// Reads the text as a UTC time of day, so "00:01:23.500" gives 83500; text that fails to
		// parse gives 0.
		long timeinMilliseconds;
		SimpleDateFormat hdF = new SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault());
		hdF.setTimeZone(TimeZone.getTimeZone("UTC"));

		try {
			timeinMilliseconds = hdF.parse(time).getTime();
		} catch (Exception e) {
			timeinMilliseconds = 0;
		}

		return timeinMilliseconds;
	}

	/**
	 * @see converting milliseconds to string
	 */
	public String convertMillisecondsToString(long timeInmilliseconds) {
		// Negative input, such as a check earlier than the one before it, is shown as
		// "00:00:00.000".
		if (timeInmilliseconds < 0) {
			timeInmilliseconds = 0;
		}
		SimpleDateFormat hdF = new SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault());
		// UTC makes the output read as a duration; HH wraps at 24 hours, so 90,000,000 ms prints
		// as "01:00:00.000".
		hdF.setTimeZone(TimeZone.getTimeZone("UTC"));
		String time = "";
		Calendar mCal = Calendar.getInstance();
		mCal.setTimeInMillis(timeInmilliseconds);
		time = hdF.format(mCal.getTime());
		return time;
	}
}
