/*
 * Reads a package's app-declared XML meta-data into one object and carries it across processes.
 * getActivityMetaData walks the XML tags, sets the container type, flags and prerequisite app
 * list, and rejects versions above 3. writeToParcel and the Parcel constructor move every field in
 * one fixed order. getOption packs the flags into one int, and isSameAppList compares the
 * prerequisite list with another map.
 */
package com.samsung.android.bbc.bbcagent;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageItemInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.samsung.android.bbc.bbcagent.utils.Utility;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AppBBCMetaInfo implements Parcelable {
    public int version;
    /**
     * Maps each prerequisite package name from an app tag to its publickey attribute. Either may
     * be null when the attribute is missing, and a repeated package name keeps only the last key.
     */
    public Map<String, String> apps;
    public String packagename;
    public boolean useSEAMSContainer;
    public boolean enforceEulaPopup;
    private boolean enablebadge;
    /**
     * Stays -1 until a type tag is parsed. A bbc tag sets it to 0 and a knoxt tag sets it to 2,
     * and the last such tag in the document wins.
     */
    public int bbcType;
    public boolean persistent;
    public boolean knoxcontainer;
    public boolean onlyfornewinstall;
    public boolean restrictCaller;

    /**
     * Evaluated once at class load. It is used only as the enforce default for bbc tags.
     */
    private static final boolean ENFORCE_DEFAULT_BBC = Utility.isKnoxVersionSupported(10);

    /**
     * version and enforceEulaPopup are not assigned, so they keep the Java defaults 0 and false.
     */
    public AppBBCMetaInfo() {
        apps = new HashMap<String, String>();
        useSEAMSContainer = true;
        enablebadge = false;
        bbcType = -1;
        persistent = false;
        knoxcontainer = false;
        onlyfornewinstall = false;
        restrictCaller = false;
    }

    /**
     * Fields are read in exactly the order writeToParcel writes them, so adding or reordering a
     * field in one but not the other shifts every later read. Booleans travel as ints, and any
     * positive value reads back as true.
     */
    public AppBBCMetaInfo(Parcel in) {
        apps = new HashMap<String, String>();
        useSEAMSContainer = true;
        enablebadge = false;
        bbcType = -1;
        persistent = false;
        knoxcontainer = false;
        onlyfornewinstall = false;
        restrictCaller = false;
        version = in.readInt();
        int numApps = in.readInt();
        apps.clear();
        for (int index = 0; index < numApps; index++) {
            String key = in.readString();
            String val = in.readString();
            apps.put(key, val);
        }
        packagename = in.readString();
        useSEAMSContainer = in.readInt() > 0;
        enforceEulaPopup = in.readInt() > 0;
        bbcType = in.readInt();
        enablebadge = in.readInt() > 0;
        persistent = in.readInt() > 0;
        knoxcontainer = in.readInt() > 0;
        onlyfornewinstall = in.readInt() > 0;
        restrictCaller = in.readInt() > 0;
    }

    /**
     * Returns null when the package has no such meta-data, when the XML cannot be parsed or read,
     * or when the declared version exceeds 3. A missing version attribute counts as 0 and is
     * accepted.
     */
    public static AppBBCMetaInfo getActivityMetaData(
            PackageManager pm, PackageItemInfo providerInfo) {
        XmlResourceParser parser =
                providerInfo.loadXmlMetaData(pm, "com.samsung.android.knoxenabled");
        if (null == parser)
            return null;

        AppBBCMetaInfo entry = new AppBBCMetaInfo();
        try {
            // Only start tags are inspected, so text, end tags and unknown element names are
            // skipped.
            for (int eventType = parser.next(); eventType != XmlPullParser.END_DOCUMENT;
                    eventType = parser.next()) {
                if (eventType == XmlPullParser.START_TAG) {
                    if (parser.getName().equals("bbc")) {
                        entry.bbcType = 0;
                        entry.version = parseInt(parser, "version", 0);
                        if (Utility.isKnoxVersionSupported(10)) {
                            Log.d("AppBBCMetaInfo", "KNOX version is over 2.5. enforce option is always true");
                            entry.enforceEulaPopup = true;
                        } else {
                            entry.enforceEulaPopup = parseBoolean(
                                    parser, "enforce", ENFORCE_DEFAULT_BBC);
                        }

                        // Missing attributes take the defaults given here, and these differ from
                        // the knoxt branch: knoxcontainer defaults to true here but false there.
                        entry.enablebadge = parseBoolean(parser, "usebadge", true);
                        entry.knoxcontainer = parseBoolean(parser, "knoxcontainer", true);
                        entry.persistent = parseBoolean(parser, "persistent", false);
                        entry.useSEAMSContainer = parseBoolean(parser, "useseamscontainer", true);
                        entry.onlyfornewinstall = parseBoolean(parser, "onlyfornewinstall", false);
                        entry.restrictCaller = parseBoolean(parser, "restrictCaller", false);

                        Log.d("AppBBCMetaInfo", "version : " + entry.version + " , enforce : " + entry.enforceEulaPopup +
                                " , installonly : " + entry.onlyfornewinstall +
                                ", restrictCaller : " + entry.restrictCaller);

                    } else if (parser.getName().equals("app")) {

                        String name = parser.getAttributeValue(null, "packagename");
                        String certPubKey = parser.getAttributeValue(null, "publickey");
                        // Null attribute values are stored as they are, and a repeated package
                        // name overwrites the earlier key.
                        entry.add(name, certPubKey);

                    } else if (parser.getName().equals("knoxt")) {
                        // This branch never touches persistent or onlyfornewinstall, so they keep
                        // the constructor defaults or whatever an earlier bbc tag set.
                        entry.bbcType = 2;
                        entry.version = parseInt(parser, "version", 0);
                        if (Utility.isKnoxVersionSupported(10)) {
                            Log.d("AppBBCMetaInfo", "KNOX version is over 2.5. enforce option is always true");
                            entry.enforceEulaPopup = true;
                        } else {
                            entry.enforceEulaPopup = parseBoolean(parser, "enforce", true);
                        }

                        entry.useSEAMSContainer = parseBoolean(parser, "useseamscontainer", true);
                        entry.knoxcontainer = parseBoolean(parser, "knoxcontainer", false);
                        entry.enablebadge = parseBoolean(parser, "usebadge", true);
                        entry.restrictCaller = parseBoolean(parser, "restrictCaller", false);

                        Log.d("AppBBCMetaInfo", "version : " + entry.version + " , seamscontainer : " + entry.useSEAMSContainer +
                                ", restrictCaller : " + entry.restrictCaller);

                    }
                }
            }
        } catch (org.xmlpull.v1.XmlPullParserException e) {
            Log.w("BbcMetaInfo", "XmlPullParserException bbc metadata for ", e);
            return null;
        } catch (IOException e) {
            Log.w("BbcMetaInfo", "IOException bbc metadata for ", e);
            return null;
        } finally {
            // Runs on the success path and on both error returns, so the parser is closed in every
            // case.
            parser.close();
        }

        // Set after parsing, so the owning package comes from providerInfo and not from any tag
        // attribute.
        entry.packagename = providerInfo.packageName;
        // Metadata newer than the supported version is rejected
        if (entry.version > 3) {
            Log.w("BbcMetaInfo", "CURRENT_VERSION 3 but app version " + entry.version);
            return null;
        }

        return entry;
    }

    public static AppBBCMetaInfo getActivityMetaData(Context mContext, String packageName) {
        try {
            ApplicationInfo appInfo;
            PackageManager pm = mContext.getPackageManager();
            // GET_META_DATA makes the returned ApplicationInfo carry the meta-data that
            // loadXmlMetaData reads. An unknown package is logged and yields null.
            appInfo = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            if (appInfo != null) {
                return getActivityMetaData(pm, appInfo);
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.w("BbcMetaInfo", "NameNotFoundException bbc metadata for ", e);
        }

        return null;
    }

    public void add(String packageName, String publickey) {
        apps.put(packageName, publickey);
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.version);
        dest.writeInt(apps.size());
        // HashMap iteration order is not fixed, but the reader puts the pairs back into a map, so
        // the order does not matter.
        for (Map.Entry<String, String> entry : apps.entrySet()) {
            dest.writeString(entry.getKey());
            dest.writeString(entry.getValue());
        }
        dest.writeString(this.packagename);
        dest.writeInt(this.useSEAMSContainer ? 1 : 0);
        dest.writeInt(this.enforceEulaPopup ? 1 : 0);
        dest.writeInt(this.bbcType);
        dest.writeInt(this.enablebadge ? 1 : 0);
        dest.writeInt(this.persistent ? 1 : 0);
        dest.writeInt(this.knoxcontainer ? 1 : 0);
        dest.writeInt(this.onlyfornewinstall ? 1 : 0);
        dest.writeInt(this.restrictCaller ? 1 : 0);
    }

    /**
     * Android unmarshals a Parcelable through this static CREATOR field, and createFromParcel
     * hands off to the Parcel constructor.
     */
    public static final Parcelable.Creator<AppBBCMetaInfo> CREATOR = new Parcelable.Creator<AppBBCMetaInfo>() {
        public AppBBCMetaInfo createFromParcel(final Parcel in) {
            return new AppBBCMetaInfo(in);
        }

        public AppBBCMetaInfo[] newArray(final int size) {
            return new AppBBCMetaInfo[size];
        }
    };

    public boolean isSameAppList(Map<String, String> inputapps) {
        // Map equality compares key-value pairs regardless of order, and a null argument gives
        // false.
        return apps.equals(inputapps);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("version = " + version);
        builder.append("\npackagename = " + packagename);
        builder.append("\nprerequisite apps : \n");

        for (Map.Entry<String, String> k : apps.entrySet()) {
            builder.append(k.getKey() + " " + k.getValue());
            builder.append("\n");
        }
        builder.append(" enforceEulaPopup = " + enforceEulaPopup);
        builder.append(" useSEAMSContainer = " + useSEAMSContainer);
        builder.append(" bbcType = " + bbcType);
        builder.append(" enablebadge = " + enablebadge);
        builder.append(" persistent = " + persistent);
        builder.append(" knoxcontainer = " + knoxcontainer);
        builder.append(" restrictCaller = " + restrictCaller);

        builder.append("\n");
        return builder.toString();
    }

    public boolean isBadgeEnabled() {
        return enablebadge;
    }

    /**
     * Packs the flags into bits with values 1, 4, 8, 16, 32 and 64; value 2, bbcType and
     * restrictCaller are never set here. For example, a bbc tag with no attributes and enforce
     * true gives 1 + 4 + 16 + 32 = 53.
     */
    public int getOption() {
        int ret = 0;
        int ENABLE_CONTAINER_FOR_SAMSUNG_APP = 1 << 0;
        int ENFORCE_EULA_POPUP = 1 << 2;
        int PERSISTENT_APP = 1 << 3;
        int RUN_KNOX_CONTAINER = 1 << 4;
        int ENABLE_BADGE = 1 << 5;
        int ONLY_FOR_NEWINSTALL = 1 << 6;

        if (useSEAMSContainer)
            ret |= ENABLE_CONTAINER_FOR_SAMSUNG_APP;
        if (enforceEulaPopup)
            ret |= ENFORCE_EULA_POPUP;
        if (persistent)
            ret |= PERSISTENT_APP;
        if (knoxcontainer)
            ret |= RUN_KNOX_CONTAINER;
        if (isBadgeEnabled())
            ret |= ENABLE_BADGE;
        if (onlyfornewinstall)
            ret |= ONLY_FOR_NEWINSTALL;

        return ret;
    }

    /**
     * Boolean.parseBoolean is true only for "true" in any case, so "1" or "yes" read as false.
     * Only a missing attribute falls back to the default.
     */
    private static boolean parseBoolean(XmlResourceParser parser, String name, boolean defaultValue) {
        String value = parser.getAttributeValue(null, name);
        return value != null ? Boolean.parseBoolean(value) : defaultValue;
    }

    /**
     * A missing or non-numeric value returns the default. For example, version="2.5" throws
     * NumberFormatException inside and yields 0.
     */
    private static int parseInt(XmlResourceParser parser, String name, int defaultValue) {
        String value = parser.getAttributeValue(null, name);
        int intVaue = defaultValue;

        if (value == null) {
            Log.d("BbcMetaInfo", "parseInt : value is null. return default value = " + intVaue);
        } else {
            try {
                intVaue = Integer.valueOf(value);
            } catch (NumberFormatException ne) {
                Log.w("BbcMetaInfo", "NumberFormatException ", ne);
                intVaue = defaultValue;
            }
        }
        return intVaue;
    }
}
