/*
 * Models the reply of the box and app version checks in GatewayApi, which Gson fills through the
 * SerializedName keys. The top level adds a results object to the code, message and request id
 * inherited from BaseResponseBody. Results carries two package descriptions of the same
 * LatestAppPkg type, one for the app and one for the box, plus three update flags. Every class is
 * Serializable, so a parsed reply can be passed on whole through Java serialization.
 */
package xyz.britetra.space.network.gateway;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import xyz.britetra.space.interfaces.BritetraKeep;
import xyz.britetra.space.network.files.BaseResponseBody;

/**
 * @Description This is VersionCheck class.
 *
 */
public class VersionCheckResponseBody extends BaseResponseBody implements Serializable {

    /**
     * results
     */
    @SerializedName("results")
    public Results results;

    /**
     * Prints the inherited codeInt, code, message and requestId fields too; the string fields are
     * quoted, so a missing code prints as 'null'.
     */
    @NonNull
    @Override
    public String toString() {
        return "VersionCheckResponseBody{" +
                "results=" + results +
                ", codeInt=" + codeInt +
                ", code='" + code + '\'' + ", " +
                "message='" + message + '\'' + ", " +
                "requestId='" + requestId + '\'' +
                '}';
    }

    public static class Results implements Serializable, BritetraKeep {

        /**
         * latestBoxPkg reuses the LatestAppPkg type, so a single class has to hold the fields of
         * both the app package and the box package.
         */
        @SerializedName("latestAppPkg")
        public LatestAppPkg latestAppPkg;
        @SerializedName("latestBoxPkg")
        public LatestAppPkg latestBoxPkg;
        /**
         * These flags are Boolean, not boolean, so a key missing from the JSON leaves them null;
         * check for null before unboxing, or a NullPointerException follows.
         */
        @SerializedName("newVersionExist")
        public Boolean newVersionExist;
        @SerializedName("isBoxNeedUpdate")
        public Boolean isBoxNeedUpdate;
        @SerializedName("isAppNeedUpdate")
        public Boolean isAppNeedUpdate;

        @NonNull
        @Override
        public String toString() {
            return "Results{" +
                    "latestAppPkg=" + latestAppPkg +
                    ", latestBoxPkg=" + latestBoxPkg +
                    ", newVersionExist=" + newVersionExist +
                    ", isBoxNeedUpdate=" + isBoxNeedUpdate +
                    ", isAppNeedUpdate=" + isAppNeedUpdate +
                    '}';
        }

        /**
         * isForceUpdate stays null when its key is absent, but the primitive pkgSize falls back to
         * 0, so a size of zero may only mean the key was missing. Every version field is a String,
         * so versions are not compared as numbers here.
         */
        public static class LatestAppPkg implements Serializable, BritetraKeep {
            /**
             * 是否强制升级
             */
            @SerializedName("isForceUpdate")
            public Boolean isForceUpdate;
            /**
             * 新版本
             */
            @SerializedName("pkgVersion")
            public String pkgVersion;
            /**
             * MD5
             */
            @SerializedName("md5")
            public String md5;
            /**
             * IOS最低版本兼容号
             */
            @SerializedName("minIOSVersion")
            public String minIOSVersion;
            @SerializedName("downloadUrl")
            public String downloadUrl;
            /**
             * 安卓最低版本兼容号
             */
            @SerializedName("minAndroidVersion")
            public String minAndroidVersion;
            /**
             * 升级文案，多语言对应
             */
            @SerializedName("updateDesc")
            public String updateDesc;
            /**
             * 安装包大小，单位bytes
             */
            @SerializedName("pkgSize")
            public long pkgSize;
            @SerializedName("pkgName")
            public String pkgName;
            /**
             * 最小兼容盒子
             */
            @SerializedName("minBoxVersion")
            public String minBoxVersion;

            @SerializedName("pkgType")
            public String pkgType;

            @NonNull
            @Override
            public String toString() {
                // The field order differs from the declaration order: pkgType and minBoxVersion
                // come before pkgName, which is printed last.
                return "LatestAppPkg{" + "isForceUpdate=" + isForceUpdate + ", pkgVersion=" +
                        "'" + pkgVersion + '\'' + ", md5='" + md5 + '\'' + ", minIOSVersion='" +
                        "" + minIOSVersion + '\'' + ", downloadUrl='" + downloadUrl + '\'' + "," +
                        " minAndroidVersion='" + minAndroidVersion + '\'' + ", updateDesc=" +
                        "'" + updateDesc + '\'' + ", pkgSize=" + pkgSize + ", pkgType='" + pkgType
                        + "'" + ", minBoxVersion='" + minBoxVersion + "'" + ", pkgName='" +
                        pkgName + '\'' + '}';
            }
        }
    }

}
