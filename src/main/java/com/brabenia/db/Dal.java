/*
 * Builds map and statistics data for rides: RideData collects coordinates into ll with overall
 * bounds and, when stats are enabled, also splits the points into sections that carry distance,
 * duration, top values and averages. Points come either from decoded device timeline events
 * (fillDeviceRideData) or from ride records read through RealmHelper or SQliteHelper
 * (fillRideData). In heat-map mode each point goes through addSections, which groups consecutive
 * points by speed window; otherwise each fill call opens one section with newSection, adds points
 * with addLatLngStats and closes it with endSection. Callers store the previous point in pts, plat
 * and plng after each step, so every step measures against the point before it. The static
 * timestamps and first-ping flag are shared by all RideData instances.
 */
package com.brabenia.db;

import android.database.Cursor;

import com.brabenia.Utils;
import com.brabenia.realm.dal.models.EventTypesModel;
import com.brabenia.realm.dal.models.TimelineEventsModel;
import com.brabenia.timeline.LocationHelper;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.google.android.gms.maps.model.LatLng;
import com.gartavia.schemas.Loc_Event;

import io.realm.RealmQuery;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.List;

public class Dal {
	private static final String TAG = Dal.class.getName();

	/**
	 * Value of the source argument of fillRideData that selects ServerRideEventModel records; 2
	 * selects LocalRideEventModel and 0 the SQLite Events table.
	 */
	private static final int VALID_PINGS = 1;

	/**
	 * Static, so shared across calls and instances: fillDeviceRideData resets currSectTs at each
	 * call, but prevSectTs keeps the last located point of the previous call, which
	 * updateRideCount compares against.
	 */
	private static long currSectTs = 0;
	private static long prevSectTs = 0;

	/**
	 * Set true at the start of fillDeviceRideData and false after each handled point, so
	 * addSections treats only the first point of a call specially.
	 */
	private static boolean isFirstPingWithCoords = true;

	/**
	 * Default windows in ascending order; addSections relies on that order, so a spd of 40 falls
	 * in the 0 window and 70 in the 65 window.
	 */
	public static final SpeedWindow[] SPEED_WINDOWS = new SpeedWindow[]{
			new SpeedWindow(0,"#00a8e2"),
			new SpeedWindow(65, "#FF0000")
	};

	/**
	 * Keeps the array order, so the caller must pass windows sorted by ascending value; each map
	 * needs an int "value" and a string "color". An empty array gives an empty result, and
	 * addSections then adds no points.
	 */
	public static SpeedWindow[] makeSpeedWindowsFromMap(ReadableArray readableArray) {
		SpeedWindow[] speedWindows = new SpeedWindow[readableArray.size()];
		for(int i=0; i<readableArray.size(); i++) {
			ReadableMap map = readableArray.getMap(i);
			speedWindows[i] = new SpeedWindow(map.getInt("value"), map.getString("color"));
		}
		return speedWindows;
	}

	/**
	 * The value from RealmHelper.sphericalCosinus is scaled by 3.6 and divided by the time gap,
	 * e.g. 100 over 10 gives 36; a zero or negative gap yields 0 instead of dividing.
	 */
	public static float getSpeed(double cLat, double cLng, double pLat, double pLng, double timeDiff) {
		double speed = RealmHelper.sphericalCosinus(cLat, cLng, pLat, pLng);
		return (float)(timeDiff > 0 ? speed * 3.6 / timeDiff : 0);
	}

	public static class SpeedWindow {
		public float value;
		public String color;

		public SpeedWindow(float value, String color) {
			this.value = value;
			this.color = color;
		}
	}

	/**
	 * One run of points with its own totals; the min and max bounds start inverted so the first
	 * point added sets all four.
	 */
	public static class SectionStructure {
		public SpeedWindow window;
		public int count = 0;
		public int startIndex = 0;
		public int sectionId = -1;
		public long dur = 0;
		public long runningTime = 0;
		public int secTPIndex = 0;
		public int secLAIndex = 0;
		public double minLat = 90, maxLat = -90, minLng = 180, maxLng = -180;

		public double dst = 0;
		public double tps = 0;
		public double mang = 0;
		public double lat = 0;
		public double lng = 0;
		public List<Long> ts = new ArrayList<>();
		public List<Float> spd = new ArrayList<>();
		public List<Float> ang = new ArrayList<>();
		public List<Float> hepe = new ArrayList<>();
		public double avs = 0;
		public List<EventTypesModel> typeList = new ArrayList<>();

		SectionStructure() {
		}

		SectionStructure(SpeedWindow window) {
			this.window = window;
		}

	}

	/**
	 * Accumulates one ride view across one or more fill calls; the private fields below carry
	 * state from point to point and from call to call, so an instance is filled sequentially.
	 */
	public static class RideData {
		public final List<LatLng> ll;
		public final List<SectionStructure> sections;
		public final List<Integer> timelineBreaksEc;
		public final List<Integer> timelineEc;

		public DayVals tpsVal;
		public DayVals laVal;
		public boolean isHeatMap = false;
		public boolean isWireless = false;

		/**
		 * index counts points added through addLatLngStats and spdSectIndex counts points added
		 * through addSections; both become section startIndex values and timelineEc entries.
		 */
		private int index;
		private long pts;
		double plat;
		double plng;
		private int spdSectIndex;
		public  int rideCount;
		public double minLat;
		public double maxLat;
		public double minLng;
		public double maxLng;

		public final boolean statsEnabled;

		/**
		 * Gap threshold in minutes; times 60 it is compared with differences of ts values.
		 */
		public int sectionDiffMins = 2;

		private SectionStructure currentSection;

		private SectionStructure currSpdSection;
		private SectionStructure prevSpdSection;
		float spdSum;

		/**
		 * g_sectionId numbers sections from newSection starting at 1; p_sectionId numbers heat-map
		 * sections and can step back when addSections merges a section away.
		 */
		private int g_sectionId;
		private int p_sectionId;

		/**
		 * Leaves statsEnabled false, so fill calls only collect coordinates and bounds.
		 */
		public RideData() {
			ll = new ArrayList<>();
			sections = new ArrayList<>();
			timelineBreaksEc = new ArrayList<>();
			timelineEc = new ArrayList<>();

			tpsVal = new DayVals<>(0, 0f, 0);
			laVal = new DayVals<>(0, 0f, 0);
			isHeatMap = false;
			isWireless = false;

			index = 0;
			pts = 0;
			plat = 0;
			plng = 0;
			spdSectIndex = 0;
			rideCount = 1;
			currentSection = null;
			currSpdSection = null;
			prevSpdSection = null;
			spdSum = 0;
			g_sectionId = 0;
			p_sectionId = 0;

			minLat = 90; maxLat = -90; minLng = 180; maxLng = -180;

			sectionDiffMins = 2;

			statsEnabled = false;

		}
		public RideData(boolean statsEnabled) {
			ll = new ArrayList<>();
			sections = new ArrayList<>();
			timelineBreaksEc = new ArrayList<>();
			timelineEc = new ArrayList<>();

			tpsVal = new DayVals<>(0,0f, 0);
			laVal = new DayVals<>(0,0f, 0);
			isHeatMap = false;
			isWireless = false;

			index = 0;
			pts = 0;
			plat = 0;
			plng = 0;
			spdSectIndex = 0;
			rideCount = 1;
			currentSection = null;
			currSpdSection = null;
			prevSpdSection = null;
			spdSum = 0;
			g_sectionId = 0;
			p_sectionId = 0;

			minLat = 90; maxLat = -90; minLng = 180; maxLng = -180;

			sectionDiffMins = 2;

			this.statsEnabled = statsEnabled;
		}
		private void addLatLng(double lat, double lng) {
			ll.add(new LatLng(lat, lng));
			doBounds(lat, lng);
		}
		/**
		 * Widens the ride-wide bounds; public so callers can include extra coordinates in the same
		 * box.
		 */
		public void doBounds(double lat, double lng) {
			if(minLat > lat) {
				minLat = lat;
			}
			if(maxLat < lat) {
				maxLat = lat;
			}
			if(minLng > lng) {
				minLng = lng;
			}
			if(maxLng < lng) {
				maxLng = lng;
			}
		}
		/**
		 * Requires currentSection from newSection. tpsVal and laVal take ll.size() before the
		 * point is appended, which equals the new point's index, the same value the section's
		 * secTPIndex and secLAIndex get as ll.size() - 1 afterwards.
		 */
		private void addLatLngStats(double lat, double lng, long ts, float spd, float ang, float hepe, long runningTime) {

			if((float)tpsVal.getCompareValue() < spd) {
				tpsVal.setCompareValue(spd);
				tpsVal.setIndexAndSectionIndex(ll.size(), currentSection.sectionId);
			}
			if((float)laVal.getCompareValue() < ang) {
				laVal.setCompareValue(ang);
				laVal.setIndex(ll.size());
			}

			addLatLng(lat, lng);

			currentSection.ts.add(ts);
			currentSection.spd.add(spd);
			currentSection.ang.add(ang);
			currentSection.hepe.add(hepe);
			currentSection.runningTime += runningTime;

			if(currentSection.minLat > lat) currentSection.minLat = lat;
			if(currentSection.maxLat < lat) currentSection.maxLat = lat;

			if(currentSection.minLng > lng) currentSection.minLng = lng;
			if(currentSection.maxLng < lng) currentSection.maxLng = lng;

			if(currentSection.tps < spd) {
				currentSection.tps = spd;
				currentSection.secTPIndex = ll.size() - 1;
			}
			if(currentSection.mang < ang) {
				currentSection.mang = ang;
				currentSection.secLAIndex = ll.size() - 1;
			}
			// Distance accumulates only from the second point of a section, measured from the
			// section's last lat and lng.
			if(currentSection.count > 0) {
				currentSection.dst += RealmHelper.sphericalCosinus(lat, lng, currentSection.lat, currentSection.lng);
			}

			// Bridge the gap to the previous section when the implied speed is plausible
			if(sections.size() > 1 && currentSection.count == 0) {
				// sections.size() - 2 is the section before the one just opened; endSection drops
				// sections without points, so it holds at least one ts. E.g. a distance of 500
				// over 60 gives 30, which lies inside the 5 to 250 range, so 500 and 60 are added
				// to dst and dur.
				SectionStructure tmpSect = sections.get(sections.size() - 2);
				double tmplat = tmpSect.lat;
				double tmplng = tmpSect.lng;
				long tmpts = tmpSect.ts.get(tmpSect.ts.size() - 1);
				double mySpeed = RealmHelper.sphericalCosinus(tmplat, tmplng, lat, lng);
				long myTimeDiff = ts - tmpts;
				double calSpeed = myTimeDiff > 0 ? mySpeed * 3.6 / myTimeDiff : 0;
				if(calSpeed > 5 && calSpeed < 250) {
					currentSection.dst += mySpeed;
					currentSection.dur += myTimeDiff;
				}
			}

			currentSection.lat = lat;
			currentSection.lng = lng;
			currentSection.count++;
			index++;

		}

		/**
		 * startIndex records where the section's points begin in ll, since index equals the number
		 * of points added so far.
		 */
		private void newSection() {
			g_sectionId++;

			currentSection = new SectionStructure();
			currentSection.startIndex = index;
			currentSection.sectionId = g_sectionId;
			sections.add(currentSection);
		}

		/**
		 * Empty sections are removed so later gap bridging always finds a last point in the
		 * previous section.
		 */
		private void endSection() {
			if(currentSection.count == 0) {
				sections.remove(currentSection);
				return;
			}
			else {
				// For non-wireless data dur adds the first-to-last ts span to any bridged gap, and
				// avs is dst * 3.6 / dur, e.g. dst 1000 and dur 100 give 36. Wireless data takes
				// dur from the summed running time instead.
				if(currentSection.ts.size() >= 2) {
					if(!isWireless) {
						currentSection.dur += currentSection.ts.get(currentSection.count - 1) - currentSection.ts.get(0);
					}
					else {
						currentSection.dur = currentSection.runningTime;
					}
					if(!isWireless && currentSection.dur > 0) {
						currentSection.avs = currentSection.dst * 3.6 / currentSection.dur;
					}
				}
				// Wireless avs is the mean of spd values summed in fillDeviceRideData; spdSum is
				// cleared here so the next section starts from zero.
				if(isWireless) {

					currentSection.avs = spdSum / currentSection.spd.size();
					spdSum = 0;
				}
			}
			currentSection = null;
		}

		// Adds a point to the section of the speed window it falls into; sections of a single point are merged into the previous one
		public void addSections(double lat, double lng, long ts, float spd, float ang, float hepe, SpeedWindow[] speedWindows) {
			// A point belongs to the first window whose next window's value exceeds spd, or to the
			// last window when none does; with values 0 and 65, spd 70 fails 70 < 65 at x = 0 and
			// lands in window 1 at x = 1.
			for(int x=0; x<speedWindows.length; x++) {
				SpeedWindow swC = speedWindows[x];
				SpeedWindow swN = x != speedWindows.length - 1 ? speedWindows[x+1] : null;

				if((swN != null ? spd < swN.value : true)) {
					if (currSpdSection == null || currSpdSection.window.value != swC.value) {

						// A section left with at most one point is folded into prevSpdSection,
						// which is created with the new window when none exists yet. avs is merged
						// weighted by count, e.g. avs 30 over 2 points plus 60 over 1 gives (60 +
						// 60) / 3 = 40.
						if(currSpdSection != null && currSpdSection.count <= 1) {

							boolean createPSect = prevSpdSection == null ? true : false;

							if(createPSect) {
								prevSpdSection = new SectionStructure(swC);
								sections.add(prevSpdSection);
							}
							prevSpdSection.ts.addAll(currSpdSection.ts);
							prevSpdSection.spd.addAll(currSpdSection.spd);
							prevSpdSection.ang.addAll(currSpdSection.ang);
							prevSpdSection.hepe.addAll(currSpdSection.hepe);
							prevSpdSection.runningTime += currSpdSection.runningTime;
							prevSpdSection.dst += currSpdSection.dst;
							prevSpdSection.dur += currSpdSection.dur;
							prevSpdSection.lat = currSpdSection.lat;
							prevSpdSection.lng = currSpdSection.lng;

							double old = prevSpdSection.avs * prevSpdSection.count;
							double neww = currSpdSection.avs * currSpdSection.count;

							prevSpdSection.count += currSpdSection.count;
							prevSpdSection.avs = (old + neww) / prevSpdSection.count;
							prevSpdSection.tps = Math.max(prevSpdSection.tps, currSpdSection.tps);
							prevSpdSection.mang = Math.max(prevSpdSection.mang, currSpdSection.mang);
							prevSpdSection.minLat = Math.min(prevSpdSection.minLat, currSpdSection.minLat);
							prevSpdSection.minLng = Math.min(prevSpdSection.minLng, currSpdSection.minLng);
							prevSpdSection.maxLat = Math.max(prevSpdSection.maxLat, currSpdSection.maxLat);
							prevSpdSection.maxLng = Math.max(prevSpdSection.maxLng, currSpdSection.maxLng);

							sections.remove(currSpdSection);

							currSpdSection = prevSpdSection;

							// If the merged section's window differs from the new point's window a
							// fresh section opens; otherwise the point continues the merged
							// section, the id counter steps back and prevSpdSection moves to the
							// entry before it.
							if(currSpdSection.window.value != swC.value) {
								p_sectionId++;
								currSpdSection = new SectionStructure(swC);
								currSpdSection.startIndex = spdSectIndex;
								currSpdSection.sectionId = p_sectionId;
								sections.add(currSpdSection);
							}
							else {
								if(sections.size() - 2 >= 0) {
									p_sectionId--;
									prevSpdSection = sections.get(sections.size() - 2);
								}
								else {
									p_sectionId--;
									prevSpdSection = sections.get(0);
								}

							}
						}
						else {
							// Normal window change: the finished section becomes prevSpdSection
							// and a new one starts at the current spdSectIndex.
							prevSpdSection = currSpdSection;
							p_sectionId++;
							currSpdSection = new SectionStructure(swC);
							currSpdSection.startIndex = spdSectIndex;
							currSpdSection.sectionId = p_sectionId;
							sections.add(currSpdSection);
						}
					}
					if((float) tpsVal.getCompareValue() < spd) {
						tpsVal.setCompareValue(spd);
						tpsVal.setIndexAndSectionIndex(ll.size(), currSpdSection.sectionId);
					}
					if((float) laVal.getCompareValue() < ang) {
						laVal.setCompareValue(ang);
						laVal.setIndex(ll.size());
					}
					addLatLng(lat, lng);
					currSpdSection.ts.add(ts);
					currSpdSection.spd.add(spd);
					currSpdSection.ang.add(ang);
					currSpdSection.hepe.add(hepe);

					if (currSpdSection.tps < spd) {
						currSpdSection.tps = spd;
						currSpdSection.secTPIndex = ll.size() - 1;
					}
					if (currSpdSection.mang < ang) {
						currSpdSection.mang = ang;
						currSpdSection.secLAIndex = ll.size() - 1;
					}
					if(currSpdSection.minLat > lat) currSpdSection.minLat = lat;
					if(currSpdSection.maxLat < lat) currSpdSection.maxLat = lat;
					if(currSpdSection.minLng > lng) currSpdSection.minLng = lng;
					if(currSpdSection.maxLng < lng) currSpdSection.maxLng = lng;

					// Only the very first point, when the sole section is still empty, has no
					// previous point; every other point measures from plat, plng and pts.
					if(!(sections.size() == 1 && currSpdSection.count == 0)) {
						double mySpeed = RealmHelper.sphericalCosinus(plat, plng, lat, lng);
						long myTimeDiff = ts - pts;
						// For the first point of a device fill call the jump from the previous
						// call's last point counts as distance only if its implied speed lies
						// between 5 and 250, and its time gap is not added to dur.
						if (isFirstPingWithCoords) {
							double calSpeed = myTimeDiff > 0 ? mySpeed * 3.6 / myTimeDiff : 0;
							if(calSpeed > 5 && calSpeed < 250) {
								currSpdSection.dst += mySpeed;
							}
						}
						else {
							// Non-wireless sections add the time gap to dur and keep avs as a
							// running mean, e.g. avs 30 over 2 points and spd 60 give (60 + 60) /
							// 3 = 40; wireless sections get dur and avs in fillDeviceRideData.
							currSpdSection.dst += mySpeed;
							if (!isWireless) {
								currSpdSection.dur += myTimeDiff;
								if (currSpdSection.count == 0) {
									currSpdSection.avs = spd;
								} else {
									double old = currSpdSection.avs * currSpdSection.count;
									currSpdSection.avs = (old + spd) / (currSpdSection.count + 1);
								}
							}
						}
					}
					currSpdSection.lat = lat;
					currSpdSection.lng = lng;
					currSpdSection.count++;
					spdSectIndex++;
					break;
				}
			}
		}
		/**
		 * Each call adds one timeline event. With stats it records in timelineEc where the event
		 * starts, and in timelineBreaksEc where the gap since the previous event's last point
		 * exceeds sectionDiffMins minutes; without stats it only adds coordinates.
		 */
		public void fillDeviceRideData(SpeedWindow[] speedWindows, TimelineEventsModel tPDM, int sectionDiffMins, boolean isHeatMap, boolean isWireless) {

			this.isWireless = isWireless;
			this.isHeatMap = isHeatMap;
			currSectTs = 0;
			isFirstPingWithCoords = true;
			this.sectionDiffMins = sectionDiffMins;

			if(statsEnabled) {
				// Events whose fromTs equals toTs add nothing, not even a timelineEc entry.
				if(tPDM.fromTs == tPDM.toTs) return;
				if(!isHeatMap) {

					timelineEc.add(index);
					newSection();

					if (pts != 0 && tPDM.fromTs - pts > sectionDiffMins * 60L) {
						timelineBreaksEc.add(index);
					}
				}
				else {
					timelineEc.add(spdSectIndex);
				}

				if(pts != 0 && tPDM.fromTs - pts > sectionDiffMins * 60L && isHeatMap) {
					timelineBreaksEc.add(spdSectIndex);
				}

				long runningSpeedStartTime = 0;

				// Each entry is decoded together with the one before it so the wireless
				// standing-still check can look at both speeds; entries without lat or lng are
				// skipped.
				for(int x=0; x<tPDM.encodedList.size(); x++) {
					Loc_Event loc = LocationHelper.LocationContainer.getDecodedLocation(tPDM.encodedList.get(x));
					Loc_Event loc1 = null;
					if(x > 0) loc1 = LocationHelper.LocationContainer.getDecodedLocation(tPDM.encodedList.get(x-1));

					if(loc != null && loc.getLat() != null && loc.getLng() != null) {

						long lts = loc.getTs();

						// currSectTs is set at the first located point of the call, so
						// updateRideCount compares it with the last point of the previous call
						// held in prevSectTs.
						if (currSectTs == 0) {
							currSectTs = lts;
							if (prevSectTs != 0)
								updateRideCount();
						}

						prevSectTs = lts;

						double lat = loc.getLat();
						double lng = loc.getLng();

						// Wireless devices: skip points standing still (together with the previous point)
						if(isWireless && ((loc1 != null) ? (loc.getSpd() != null && loc1.getSpd() != null && loc.getSpd() < 1 && loc1.getSpd() < 1) : (loc.getSpd() != null && loc.getSpd() < 1))) continue;
						// Without a stored speed, the speed is derived from the previous point via
						// getSpeed; the first entry of a call falls back to 0.
						float spd = loc.getSpd() != null ? loc.getSpd() : x > 0 ? Dal.getSpeed(lat, lng, plat, plng, lts - pts) : 0f;
						float ang = loc.getAng() != null ? loc.getAng() : 0f;
						float hepe = loc.getHepe() != null ? loc.getHepe() : 0f;

						if (isHeatMap) {
							addSections(lat, lng, lts, spd, ang, hepe, speedWindows);
						}

						long currSpeedDiff = 0;

						// Running time sums the gaps between consecutive points with spd above 5,
						// e.g. ts 100 (spd 10), 110 (spd 20), 125 (spd 3) give 10 + 15 = 25 for
						// non-wireless data. Wireless data gets only the 10, and any gap longer
						// than sectionDiffMins * 60 counts as 1.
						if(spd > 5) {
							if(runningSpeedStartTime != 0) {
								if(!isWireless) currSpeedDiff = lts - runningSpeedStartTime;
								else {
									currSpeedDiff = lts - runningSpeedStartTime;
									currSpeedDiff = currSpeedDiff > sectionDiffMins * 60L ? 1 : currSpeedDiff;
								}
							}
							runningSpeedStartTime = lts;
						}
						else if(runningSpeedStartTime != 0) {
							// For non-wireless data the gap to the first slow point still counts,
							// then the run ends.
							if(!isWireless) currSpeedDiff = lts - runningSpeedStartTime;
							runningSpeedStartTime = 0;
						}

						if(x == tPDM.encodedList.size() - 1 && runningSpeedStartTime != 0) {
							if(!isWireless || spd < 250) currSpeedDiff += lts - runningSpeedStartTime;
							runningSpeedStartTime = 0;
						}

						// In heat-map mode the running time goes to the current speed-window
						// section; wireless sections take dur from it and update avs here, since
						// addSections updates both only for non-wireless data.
						if(isHeatMap) {
							currSpdSection.runningTime += currSpeedDiff;
							if(isWireless) {
								currSpdSection.dur = currSpdSection.runningTime;
								if (currSpdSection.count == 0) {
									currSpdSection.avs = spd;
								} else {
									double old = currSpdSection.avs * currSpdSection.count;
									currSpdSection.avs = (old + spd) / (currSpdSection.count + 1);
								}
							}
						}
						else {
							// spdSum feeds the wireless avs computed in endSection.
							addLatLngStats(lat, lng, lts, spd, ang, hepe, currSpeedDiff);
							spdSum += spd;
						}
						pts = lts;
						plat = lat;
						plng = lng;
						isFirstPingWithCoords = false;
					}
				}
				// The event's typeList goes to whichever section is open: the call's own section
				// in normal mode, or the latest speed-window section in heat-map mode.
				if(currentSection != null) {
					currentSection.typeList.addAll(tPDM.typeList);
				}
				else if(currSpdSection != null) {
					currSpdSection.typeList.addAll(tPDM.typeList);
				}
				if(!isHeatMap) endSection();
			}
			else {
				for(int x=0; x<tPDM.encodedList.size(); x++) {
					Loc_Event loc = LocationHelper.LocationContainer.getDecodedLocation(tPDM.encodedList.get(x));
					if(loc != null && loc.getLat() != null && loc.getLng() != null) {
						addLatLng(loc.getLat(), loc.getLng());
					}
				}
			}
		}
		/**
		 * rideCount grows when the previous call's last point and this call's first point are
		 * apart by more than sectionDiffMins minutes and Utils.isSameDay accepts both timestamps,
		 * cast to int.
		 */
		private void updateRideCount() {
			if(Utils.isSameDay((int)prevSectTs, (int)currSectTs) && currSectTs - prevSectTs > sectionDiffMins * 60L) {
				rideCount++;
			}
		}
		/**
		 * Reads one ride by rideid from the store chosen by source and feeds its points through
		 * the same section logic as fillDeviceRideData; any other source value adds nothing.
		 */
		public void fillRideData(SpeedWindow[] speedWindows, long rideid, int source, boolean isHeatMap) {


			this.isHeatMap = isHeatMap;

			if(source == VALID_PINGS) {
				RealmHelper.ReadCB<ServerRideEventModel> m = new RealmHelper.ReadCB<ServerRideEventModel>() {
					@Override
					public void onQueryBuild(RealmQuery<ServerRideEventModel> realmQ) {
						realmQ.equalTo("rideid", rideid);
					}
					@Override
					public void onResultAvailable(RealmResults<ServerRideEventModel> resultSet) {

						ServerRideEventModel rideEvent = resultSet.size() > 0 ? resultSet.first() : null;

						if(statsEnabled) {
							if(!isHeatMap) newSection();

							if (rideEvent != null) {

								// An optional array is used only when its size equals
								// realmGet$ec(); otherwise spd is derived from the previous point
								// and ang and hepe become 0.
								boolean spdArrEx = false, rASpdArrEx = false, hepeArrEx = false;
								if (rideEvent.realmGet$spd() != null) {
									if (rideEvent.realmGet$spd().size() == rideEvent.realmGet$ec()) {
										spdArrEx = true;
									}
								}
								if (rideEvent.realmGet$lAngle() != null) {
									if (rideEvent.realmGet$lAngle().size() == rideEvent.realmGet$ec()) {
										rASpdArrEx = true;
									}
								}
								if (rideEvent.realmGet$hepe() != null) {
									if (rideEvent.realmGet$hepe().size() == rideEvent.realmGet$ec()) {
										hepeArrEx = true;
									}
								}

								for (int x = 0; x < rideEvent.realmGet$ec(); x++) {
									long cts = rideEvent.realmGet$ts().get(x);
									double clat = rideEvent.realmGet$lat().get(x);
									double clng = rideEvent.realmGet$lng().get(x);
									float spd = spdArrEx ? rideEvent.realmGet$spd().get(x) : x > 0 ? Dal.getSpeed(clat, clng, plat, plng, cts - pts) : 0f;
									float ang = rASpdArrEx ? rideEvent.realmGet$lAngle().get(x) : 0f;
									float hepe = hepeArrEx ? rideEvent.realmGet$hepe().get(x) : 0;

									if (isHeatMap) {
										addSections(clat, clng, cts, spd, ang, hepe, speedWindows);
									} else {
										addLatLngStats(clat, clng, cts, spd, ang, hepe, 0);
									}
									pts = cts;
									plat = clat;
									plng = clng;
									isFirstPingWithCoords = false;
								}
							}

							if(!isHeatMap) endSection();
						}
						else {
							if (rideEvent == null) return;
							for (int x = 0; x < rideEvent.realmGet$ec(); x++) {
								addLatLng(rideEvent.realmGet$lat().get(x), rideEvent.realmGet$lng().get(x));
							}
						}

					}

				};
				RealmHelper.read(ServerRideEventModel.class, m);
			}
			else if(source == 2) {

				RealmHelper.ReadCB<LocalRideEventModel> mm = new RealmHelper.ReadCB<LocalRideEventModel>() {
					@Override
					public void onQueryBuild(RealmQuery<LocalRideEventModel> realmQ) {
						realmQ.equalTo("rideid", rideid);
					}

					@Override
					public void onResultAvailable(RealmResults<LocalRideEventModel> resultSet) {

						LocalRideEventModel rideEvent = resultSet.size() > 0 ? resultSet.first() : null;
						if(statsEnabled) {
							if(!isHeatMap) newSection();

							if (rideEvent != null) {

								boolean spdArrEx = false, hepeArrEx = false;
								if(rideEvent.realmGet$spd() != null) {
									if (rideEvent.realmGet$spd().size() == rideEvent.realmGet$ec()) spdArrEx = true;
								}
								if (rideEvent.realmGet$hepe() != null) {
									if (rideEvent.realmGet$hepe().size() == rideEvent.realmGet$ec())
										hepeArrEx = true;
								}

								for (int x = 0; x < rideEvent.realmGet$ec(); x++) {
									long cts = rideEvent.realmGet$ts().get(x);
									double clat = rideEvent.realmGet$lat().get(x);
									double clng = rideEvent.realmGet$lng().get(x);
									// The local model supplies no angle, so ang is always 0 here.
									float spd = spdArrEx ? rideEvent.realmGet$spd().get(x) : x > 0 ? Dal.getSpeed(clat, clng, plat, plng, cts - pts) : 0f;
									float ang = 0f;
									float hepe = hepeArrEx ? rideEvent.realmGet$hepe().get(x) : 0;

									if (isHeatMap) {
										addSections(clat, clng, cts, spd, ang, hepe, speedWindows);
									} else {
										addLatLngStats(clat, clng, cts, spd, ang, hepe, 0);
									}

									pts = cts;
									plat = clat;
									plng = clng;
									isFirstPingWithCoords = false;
								}
							}

							if(!isHeatMap) endSection();
						}
						else {
							if (rideEvent == null) return;
							for (int x = 0; x < rideEvent.realmGet$ec(); x++) {
								addLatLng(rideEvent.realmGet$lat().get(x), rideEvent.realmGet$lng().get(x));
							}
						}
					}

				};

				RealmHelper.read(LocalRideEventModel.class, mm);

			}
			else if(source == 0) {

				// Column order matters: the stats branch reads lat, lng, ts, spd, ang and hepe by
				// positions 0 to 5.
				String query = "select lat, lng" + (statsEnabled ? ", ts, spd, ang, hepe" : "") + " from Events where rideId = " + rideid;

				SQliteHelper.read(query, new SQliteHelper.ReadCB() {
					@Override
					public void onResult(Cursor cr) {
						if(statsEnabled) {
							if(!isHeatMap) newSection();
							while(cr.moveToNext()) {

								double clat = cr.getDouble(0);
								double clng = cr.getDouble(1);
								long cts = cr.getLong(2);
								float spd = cr.getFloat(3);
								float ang = cr.getFloat(4);
								float hepe = cr.getFloat(5);

								if(!isHeatMap) {
									addLatLngStats(cr.getDouble(0), cr.getDouble(1),
											cr.getLong(2), cr.getFloat(3), cr.getFloat(4), cr.getFloat(5), 0);
								}
								else {
									addSections(clat, clng, cts, spd, ang, hepe, speedWindows);
								}
								pts = cts;
								plat = clat;
								plng = clng;
								isFirstPingWithCoords = false;
							}

							if(!isHeatMap) endSection();
						}
						else {
							// An empty result adds no coordinates.
							int count = cr.getCount();
							if (count == 0) return;

							while (cr.moveToNext()) {
								addLatLng(cr.getDouble(0), cr.getDouble(1));
							}
						}

					}
				});

			}
		}

		/**
		 * Holds a record value (compareValue), the ll index where it occurred and, for tpsVal, the
		 * id of the section containing it; tpsVal tracks the highest spd and laVal the highest
		 * ang.
		 */
		public class DayVals<T> {
			private T index;
			private T compareValue;
			private T sectionIndex;

			public DayVals(T index, T compareValue, T sectionIndex) {
				this.index = index;
				this.compareValue = compareValue;
				this.sectionIndex = sectionIndex;
			}
			public T getIndex() {
				return index;
			}
			public void setIndex(T stIndex) {
				this.index = stIndex;
			}
			public void setIndexAndSectionIndex(T stIndex, T secIndex) {
				this.index = stIndex;
				this.sectionIndex = secIndex;
			}

			public T getSectionIndex() {
				return sectionIndex;
			}

			public T getCompareValue() {
				return compareValue;
			}

			public void setCompareValue(T compareValue) {
				this.compareValue = compareValue;
			}
		}

	}

}
