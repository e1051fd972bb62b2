/*
 * Picks which named device profiles from a JSON asset match the running device and app, and
 * exposes the matching names. On the first query, readProfiles loads the asset and keeps each
 * entry under the PROFILES object whose criteria fit the values gathered in the static block. It
 * orders those by level, then removes the ones whose required parent profiles did not survive. The
 * chosen names live in shared static state guarded by a volatile flag, so later calls only read
 * the list. A criterion absent from a profile never rules that profile out.
 */
package com.obnetra.config;

import android.content.res.AssetManager;
import android.util.Log;

import com.obnetra.android.QikApp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileDetector {

  public static final String PROFILES_JSON = "profiles.json";
  private static final String TAG = "ProfileDetector";
  private static final String PROFILES = "PROFILES";
  private static final String PROFILE = "profile";
  private static final String LEVEL = "level";

  /**
   * Device attributes keyed by the profile field names they are tested against; String values go
   * through checkValue and Integer values through checkNumber, and fitToProfile requires every one
   * of them to pass.
   */
  private static final Map<String, Object> checkedValues = new HashMap<String, Object>();
  /**
   * Names of the selected profiles, highest level first; readProfiles replaces the whole list, and
   * it stays empty until a profile is selected.
   */
  private static ArrayList<String> profilesList = new ArrayList<String>();
  private static volatile boolean inited;

  /**
   * Level read from each matching profile's level field and used by the ordering comparator;
   * profiles without one sort as level 0.
   */
  private static Map<String, Integer> mapLevels;

  static {
    checkedValues.put("model", android.os.Build.MODEL);
    checkedValues.put("manufacturer", android.os.Build.MANUFACTURER);
    checkedValues.put("fingeprint", android.os.Build.FINGERPRINT);
    checkedValues.put("device", android.os.Build.DEVICE);
    checkedValues.put("api", new Integer(android.os.Build.VERSION.SDK));
    checkedValues.put("ro.board.platform", DeviceProfile.getSystemProperty("ro.board.platform"));
    checkedValues.put("package", QikApp.context().getPackageName());
    inited = false;
    mapLevels = new HashMap<String, Integer>();
  }

  /**
   * Returns true when the profile has no such field; otherwise the lowercased device value must
   * match the field, which is either a string or an array of strings where one matching element is
   * enough. Patterns are lowercased too: "*note*" matches "galaxy note 3" by containment, "sm-*"
   * matches by prefix, "*plus" by suffix, and anything else must be equal. A lone "*" matches
   * every value, through the suffix test with an empty tail.
   */
  private static boolean checkValue(JSONObject profile, String value, String dval) {
    if (profile.has(value)) {
      // A field the profile constrains cannot match a device value that is unknown.
      if (dval == null) {
        return false;
      }
      dval = dval.toLowerCase();
      try {
        Object val = profile.get(value);
        if (val instanceof String) {
          String sv = (String) val;
          sv = sv.toLowerCase();
          if ((sv.startsWith("*") && sv.endsWith("*") && sv.length() > 1 && dval.contains(sv.substring(1, sv
              .length() - 1))) || (sv.startsWith("*") && dval.endsWith(sv.substring(1))) || (sv.endsWith("*") && dval
              .startsWith(sv.substring(0, sv.length() - 1))) || dval.equals(sv)) {
            return true;
          }
        } else if (val instanceof JSONArray) {
          JSONArray array = (JSONArray) val;
          for (int i = 0; i < array.length(); i++) {
            Object ival = array.get(i);
            if (ival instanceof String) {
              String sv = (String) ival;
              sv = sv.toLowerCase();
              if ((sv.startsWith("*") && sv.endsWith("*") && sv.length() > 1 && dval.contains(sv.substring(1, sv
                  .length() - 1))) || (sv.startsWith("*") && dval.endsWith(sv.substring(1))) || (sv.endsWith("*") && dval
                  .startsWith(sv.substring(0, sv.length() - 1))) || dval.equals(sv)) {
                return true;
              }
            }
          }
        }
      } catch (JSONException e) {
        Log.e(TAG, "error parsing profile " + profile);
      }
      // Reached when no pattern matched, when the field is neither a string nor an array, or after
      // a parse error.
      return false;
    } else {
      return true;
    }
  }

  /**
   * The field must be a string such as ">=21", "<23", "=19" or "21", and a missing field passes;
   * with api 23, ">=21" evaluates 23 >= 21 and returns true.
   */
  private static boolean checkNumber(JSONObject profile, String value, int dval) {
    if (profile.has(value)) {
      try {
        String val = (String) profile.get(value);

        // Two-character operators are tested before their one-character prefixes, otherwise ">=21"
        // would take the ">" branch and fail to parse "=21".
        if (val.startsWith(">=")) {
          return dval >= Integer.parseInt(val.substring(2).trim());
        }
        if (val.startsWith(">")) {
          return dval > Integer.parseInt(val.substring(1).trim());
        }
        if (val.startsWith("<=")) {
          return dval <= Integer.parseInt(val.substring(2).trim());
        }
        if (val.startsWith("<")) {
          return dval < Integer.parseInt(val.substring(1).trim());
        }
        if (val.startsWith("=")) {
          return dval == Integer.parseInt(val.substring(1).trim());
        }
        return dval == Integer.parseInt(val.trim());
      } catch (Exception e) {
        Log.e(TAG, "error parsing profile " + profile);
        return false;
      }
    } else {
      return true;
    }
  }

  /**
   * A profile that names parents in its profile field, as one string or an array, survives only if
   * at least one of them is in the current profilesList; without that field it always survives.
   */
  private static boolean checkIncludedProfiles(JSONObject profile) {
    if (profile.has(PROFILE)) {
      try {
        Object val = profile.get(PROFILE);
        if (val instanceof String) {
          return profilesList.contains(val);
        } else if (val instanceof JSONArray) {
          JSONArray array = (JSONArray) val;
          for (int i = 0; i < array.length(); i++) {
            Object ival = array.get(i);
            if ((ival instanceof String) && profilesList.contains(ival)) {
              return true;
            }
          }
        }
      } catch (JSONException e) {
        Log.e(TAG, "error parsing profile " + profile);
      }
      return false;
    } else {
      return true;
    }
  }

  /**
   * An empty profile object fits every device. Values that are neither String nor Integer, such as
   * a null system property, are not checked at all.
   */
  private static boolean fitToProfile(JSONObject profile) {

    for (String key : checkedValues.keySet()) {
      Object object = checkedValues.get(key);
      if (object instanceof String) {
        if (!checkValue(profile, key, (String) object)) {
          return false;
        }
      } else if (object instanceof Integer) {
        if (!checkNumber(profile, key, (Integer) object)) {
          return false;
        }
      }
    }
    return true;
  }

  /**
   * Reads the whole stream as UTF-8 and joins the lines without separators, which JSON tolerates;
   * a null stream gives an empty string, and the stream is closed even if reading fails.
   */
  private static String toString(InputStream inputStream) throws IOException {
    String string = "";
    if (inputStream != null) {
      StringBuilder sb = new StringBuilder();
      String line;
      try {
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"), 65536);
        while ((line = reader.readLine()) != null) {
          sb.append(line);
        }
      } finally {
        try {
          inputStream.close();
        } catch (Exception ignored) {
        }
      }
      string = sb.toString();
    }
    return string;
  }

  /**
   * Double-checked locking on the volatile flag lets concurrent first callers parse the asset only
   * once, while later calls skip the lock.
   */
  private static void readProfiles() {
    if (!inited) {
      synchronized (ProfileDetector.class) {
        if (!inited) {

          Log.d(TAG, "**************************** Profile detection *************************");
          Log.d(TAG, "* Model:" + android.os.Build.MODEL);
          Log.d(TAG, "* Manufacturer:" + android.os.Build.MANUFACTURER);
          Log.d(TAG, "* API:" + android.os.Build.VERSION.SDK);
          Log.d(TAG, "* VERSION.INCREMENTAL:" + android.os.Build.VERSION.INCREMENTAL);
          Log.d(TAG, "* BOARD:" + android.os.Build.BOARD);
          Log.d(TAG, "* DEVICE:" + android.os.Build.DEVICE);
          Log.d(TAG, "* VERSION.INCREMENTAL:" + android.os.Build.FINGERPRINT);
          Log.d(TAG, "* HOST:" + android.os.Build.HOST);
          Log.d(TAG, "* ID:" + android.os.Build.ID);
          Log.d(TAG, "* BRAND:" + android.os.Build.BRAND);
          Log.d(TAG, "* CPU:" + android.os.Build.CPU_ABI);
          Log.d(TAG, "* ro.board.platform:" + DeviceProfile.getSystemProperty("ro.board.platform"));
          Log.d(TAG, "* package:" + QikApp.context().getPackageName());
          Log.d(TAG, "************************************************************************");

          // Profiles with a higher level come first
          SortedSet<String> sortedSet = new TreeSet<String>(new Comparator<String>() {
            // Example: A at level 2, B without a level and C at level 2 sort as A, C, B, with the
            // tie between A and C broken by name. Distinct names never compare equal, so the set
            // drops no profile.
            public int compare(String object1, String object2) {
              Integer i1 = mapLevels.get(object1);
              Integer i2 = mapLevels.get(object2);
              int levels1 = i1 != null ? i1 : 0;
              int levels2 = i2 != null ? i2 : 0;
              if (levels2 != levels1) {
                return levels2 - levels1;
              }
              return object1.compareTo(object2);
            }
          });

          String jsonText = null;

          AssetManager am = QikApp.context().getAssets();

          try {
            jsonText = toString(am.open(PROFILES_JSON));
          } catch (IOException e) {
            Log.e(TAG, "Asset file " + PROFILES_JSON + "  not found!");
            // A missing asset still marks detection as done, which leaves the list empty and stops
            // later calls from retrying.
            inited = true;
            return;
          }

          if (jsonText != null && jsonText.trim().length() != 0) {
            try {
              JSONObject jsonObject = new JSONObject(jsonText);
              if (jsonObject != null && jsonObject.has(PROFILES)) {
                jsonObject = jsonObject.getJSONObject(PROFILES);
                if (jsonObject == null) {
                  return;
                }

                for (Iterator<String> i = jsonObject.keys(); i.hasNext();) {
                  String profileName = i.next();
                  try {
                    JSONObject profile = (JSONObject) jsonObject.get(profileName);
                    if (fitToProfile(profile)) {
                      // The level must be stored before the name enters the sorted set, because
                      // the comparator reads mapLevels at insertion time and positions are not
                      // recomputed later.
                      if (profile.has(LEVEL)) {
                        try {
                          String sval = profile.getString(LEVEL);
                          Integer level = new Integer(sval);
                          mapLevels.put(profileName, level);
                        } catch (Exception e) {
                          Log.e(TAG, "exception:", e);
                        }
                      }
                      sortedSet.add(profileName);
                    }
                  } catch (JSONException e) {
                    Log.e(TAG, "Error parsing profile: " + profileName + ", skipped!");
                  }
                }

                // Drop profiles whose required parent profiles were not selected, restarting after each removal
                profilesList = new ArrayList<String>(sortedSet);
                for (Iterator<String> i = profilesList.iterator(); i.hasNext();) {
                  String profileName = i.next();
                  JSONObject profile = (JSONObject) jsonObject.get(profileName);
                  if (!checkIncludedProfiles(profile)) {
                    profilesList.remove(profileName);
                    // Restarting the iteration after each removal rechecks earlier profiles, since
                    // removing a parent can invalidate a child that already passed.
                    i = profilesList.iterator();
                  }
                }
              }

            } catch (JSONException e) {
              Log.e(TAG, "Error parsing profiles!");
            }

            // Set even after a parse error, so detection runs at most once and a partly built list
            // is kept.
            inited = true;
            Log.d(TAG, "********************* Profiles Selected ***********************");
            for (String profile : profilesList) {
              Log.d(TAG, "** " + profile);
            }
            Log.d(TAG, "***************************************************************");
          } else {
            inited = true;
          }
        }
      }
    }
  }

  public static boolean belongsToProfile(String profile) {
    if (!inited) {
      readProfiles();
    }
    return profilesList.contains(profile);
  }

  public static Collection<String> getProfiles() {
    if (!inited) {
      readProfiles();
    }
    // Returns the shared list itself rather than a copy, in level order.
    return profilesList;
  }
}
