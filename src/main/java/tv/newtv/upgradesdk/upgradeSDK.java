/*
 * Exposes a native upgrade library to Java through one lazily created shared instance. init passes
 * a MAC address type to the native side. The two query methods call native code that fills a
 * TransferData holder, then copy its result into the caller's StringBuffer. J_appUpgradeAndInstall
 * hands a server reply to UpgradeManager, which downloads and installs a newer package. The native
 * library is loaded when the class is first initialized, so the native methods are bound before
 * any instance exists.
 */
package tv.newtv.upgradesdk;

import android.content.Context;
import android.util.Log;

import tv.newtv.utils.UpgradeManager;

public class upgradeSDK {
    private static final String TAG = "upgrade";
    private static upgradeSDK mInstance = null;
    private int mNotLoadLib = -100;
    private String JAR_VERSION = "V1.0.4";
    private boolean mIsLoadLib = false;

    public native void test();
    /**
     * Loads a library by path at most once per instance; the flag is set only after System.load
     * returns, so a failed attempt leaves it false and a later call tries again.
     */
    private void loadLib(String libName){
        if (mIsLoadLib == false) {
            try {
                System.load(libName);
                mIsLoadLib = true;
                Log.d(TAG,"loadLib OK " + libName);
            } catch (Exception e) {
                Log.d(TAG,"loadLib: "+e.toString());
            }
        }

    }
    static {
        // Runs once at class initialization; if the library cannot be loaded, the error propagates
        // and the class cannot be used.
        Log.i(TAG, "loadLibrary upgradesdk");
        System.loadLibrary( "upgradesdk");
    }
    private upgradeSDK(){
    }

    /**
     * Synchronized on the class, so concurrent first calls still create only one instance.
     */
    static public synchronized upgradeSDK getInstance(){
        if (mInstance == null) {
            mInstance = new upgradeSDK();
        }
        return mInstance;
    }


    /**
     * Synchronized on the instance, like the two native queries below, so no two of these native
     * calls run at the same time on the shared object.
     */
    synchronized private native boolean sdkInit(int macType);
    /**
     *
     * @param macType
     *          使用的mac地址类型：0 有线，1 无线，2 蓝牙
     * @return
     *  true : 初始化成功
     *  false : 初始化失败
     */
    public  boolean  init(int macType){

        Log.i(TAG,"===upgrade mac use : "+macType);
        Log.i(TAG,"===macType :");
        Log.i(TAG,"===0 : MAC_TYPE_ETH | 有线mac地址");
        Log.i(TAG,"===1 : MAC_TYPE_WLAN | 无线mac地址");
        Log.i(TAG,"===2 : MAC_TYPE_BLUETOOTH | 蓝牙mac地址");

        return sdkInit(macType);
    }

    // 由native层查询ROM升级信息，结果存入buff
    synchronized private native int getRomUpgradeInfo(String serverUrl, String seriesCode,String chanelCode, String AppVersion, TransferData buff);

    /**
     * 查询ROM升级信息，服务器返回的内容写入buff（先清空）
     *
     * @return native层的返回值
     */
    public int J_getRomUpgradeInfo(String serverUrl, String seriesCode,String chanelCode, String AppVersion, StringBuffer buff){
        if(buff==null){
            buff=new StringBuffer();
        }
        // The buffer is cleared first so that a reused buffer holds only this reply.
        buff.delete(0,buff.length());
        TransferData data=new TransferData();
        int val=getRomUpgradeInfo(serverUrl,seriesCode,chanelCode,AppVersion,data);
        // When the native call sets no result, the buffer stays empty; the native return value is
        // passed back either way.
        if(data!=null&&data.getResult()!=null){
            buff.append(data.getResult());
        }else{
            buff.append("");
        }
        return val;
    }

    // 由native层查询应用升级信息，结果存入buff
    synchronized private native int getAppUpgradeInfo(String serverUrl, String seriesCode,String chanelCode, String AppVersion, TransferData buff);
    /**
     * 查询应用升级信息，服务器返回的内容写入buff（先清空）
     *
     * @return native层的返回值
     */
    public int J_getAppUpgradeInfo(String serverUrl, String seriesCode,String chanelCode, String AppVersion, StringBuffer buff){
        if(buff==null){
            buff=new StringBuffer();
        }
        buff.delete(0,buff.length());
        TransferData data=new TransferData();
        int val=getAppUpgradeInfo(serverUrl,seriesCode,chanelCode,AppVersion,data);
        if(data!=null&&data.getResult()!=null){
            buff.append(data.getResult());
        }else{
            buff.append("");
        }
        return val;
    }

    public void J_appUpgradeAndInstall(Context context, String serverUpgradeInfo){

        // A null or empty reply stops here, before any UpgradeManager is built.
        if(serverUpgradeInfo == null || serverUpgradeInfo.equals("")){
            return;
        }

        // A fresh manager reads the installed version code, so each call compares against the
        // current install.
        UpgradeManager mg = new UpgradeManager(context);

        // This is true only when the reply parses, its versionCode exceeds the installed one, and
        // it carries packageAddr and packageMD5. The download then runs on its own thread and
        // installation follows later from the manager's handler, so this method returns before
        // either finishes.
        boolean needUpdate = mg.handleServerInfo(serverUpgradeInfo);
        if(needUpdate) {
            mg.upgradeTread();
        } else {
            Log.e(TAG, "error");
        }
    }
}
