/*
 * Discovers optional social share and login bridge classes at runtime by reflection and exposes
 * them, together with the general bridge, to a WebView's JavaScript. injectBridges fills the
 * static entries list through the init helpers and then registers each entry under its name. Each
 * helper loads a class by name, gets its singleton through getInstance, and calls init with a
 * static callback class from this file and a configured app id. It then reads the public NAME
 * field to get the JavaScript name. The nested callback classes store results in static fields, so
 * code polls them through static getters and resets the flags afterwards.
 */
package com.company.h5container.webview.bridge;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;

import com.company.general.BundleHandler;
import com.company.h5container.AppConfig;
import com.company.h5container.R;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * class management bridges
 */
public class BridgeManager {
    /**
     * Created lazily by getInstance; it holds no state of its own, since the bridge list is
     * static.
     */
    public static BridgeManager instance =  null;
    /**
     * Static list shared by every caller, filled by addBridge in the order the init helpers run;
     * injectBridges reads it to register the interfaces.
     */
    private static final List<BridgeEntry> entries = new ArrayList<BridgeEntry>();

    private BridgeManager()
    {
    }
    /**
     * Creates the single instance on first call; the method is synchronized, so concurrent first
     * calls still create only one object.
     */
    public static synchronized BridgeManager getInstance()
    {
        if (instance == null)
        {
            synchronized (BridgeManager.class)
            {
                if (instance == null)
                {
                    instance = new BridgeManager();
                }
            }
        }
        return instance;
    }


    /**
     * Pairs a bridge object with the name under which JavaScript sees it.
     */
    static final class BridgeEntry {
        public Object bridge;
        public String name;

        public BridgeEntry(Object bridge, String name) {
            this.bridge = bridge;
            this.name = name;
        }
    }

    /**
     * Null bridges are dropped so addJavascriptInterface never receives a null object; the name is
     * stored as given, without checks.
     */
    private static void addBridge(Object bridge, String name) {
        if (bridge!=null)
            entries.add(new BridgeEntry(bridge, name));
    }

    /**
     * Objects are registered only at the end of this call, after the general bridge and then each
     * optional bridge whose class loads and whose init returns normally have been added to
     * entries.
     */
    @SuppressLint({"JavascriptInterface"})
    public final void injectBridges(WebView webView, Activity activity) {
        // the general bridge is always added
        addBridge(BridgeGeneral.getInstance(),  "GeneralBridge");
        /**WeChat init********************************************************************************/
        initWeChatShare( activity);

        /**WeChat login init********************************************************************************/
        initWeChatLogin( activity);

        /**QQ init********************************************************************************/
        initQqShare( activity);

        /**QQ login init********************************************************************************/
        initQqLogin(activity);

        // inject webview with the bridges, the names are used on the JavaScript side
        for (BridgeEntry entry : entries) {
            // The name becomes the JavaScript object name, for example GeneralBridge for the
            // general bridge.
            webView.addJavascriptInterface(entry.bridge, entry.name);
        }
    }

    private void registerBridges(Activity activity) {
        // the general bridge is always added
        addBridge(BridgeGeneral.getInstance(),  "GeneralBridge");
        /**WeChat init********************************************************************************/
        initWeChatShare( activity);

        /**WeChat login init********************************************************************************/
        initWeChatLogin( activity);

        /**QQ init********************************************************************************/
        initQqShare( activity);

        /**QQ login init********************************************************************************/
        initQqLogin(activity);

    }

    /**
     * Logs at debug level and skips the bridge when the WeChat share class cannot be loaded; any
     * other reflection failure, including an exception thrown by init, prints a stack trace and
     * leaves the bridge out.
     */
    private static void initWeChatShare(Activity activity) {
        /**WeChat init********************************************************************************/
        try
        {
            Class cls = Class.forName("com.company.wechat.BridgeWeChatShare");
            Method method = cls.getMethod("getInstance");
            // getInstance is static, so invoke ignores the receiver argument, and the returned
            // singleton becomes the bridge object.
            Object object = 	method.invoke(cls);
            // The parameter types must match the init signature exactly, or getMethod throws
            // NoSuchMethodException and the bridge is not added.
            method = cls.getMethod("init",Activity.class,Bitmap.class,BundleHandler.class,String.class);
            // Passes the launcher icon decoded as a Bitmap, a new WeChatShareCallback whose
            // results land in static fields, and the WeChat app id.
            method.invoke(object, activity,
                    BitmapFactory.decodeResource(activity.getResources(), R.mipmap.ic_launcher),
                    new WeChatShareCallback(),
                    AppConfig.WECHAT_APP_ID);
            // NAME must be a public static field; field.get ignores its argument for static
            // fields, and a value that is not a String fails the cast with a ClassCastException.
            Field field = cls.getField("NAME");
            String name =(String)field.get(cls);
            // Reached only after init returns normally, so a bridge whose init throws is never
            // registered.
            addBridge(object,  name);
        }
        catch (ClassNotFoundException e)
        {
            Log.d(BridgeManager.class.getSimpleName(), "BridgeWeChatShare not add");
        }
        catch (NoSuchMethodException e)
        {
            e.printStackTrace();
        }
        catch (IllegalAccessException e)
        {
            e.printStackTrace();
        }
        catch (InvocationTargetException e)
        {
            e.printStackTrace();
        }
        catch (NoSuchFieldException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Follows the same steps as initWeChatShare for the QQ share class, with a QqShareCallback and
     * the QQ app id.
     */
    private static void initQqShare(Activity activity) {
        try
        {
            Class cls = Class.forName("com.company.qq.BridgeQQShare");
            Method method = cls.getMethod("getInstance");
            Object object = 	method.invoke(cls);
            method = cls.getMethod("init",Activity.class,Bitmap.class,BundleHandler.class,String.class);
            method.invoke(object, activity,
                    BitmapFactory.decodeResource(activity.getResources(), R.mipmap.ic_launcher),
                    new QqShareCallback(),
                    AppConfig.QQ_APP_ID);
            Field field = cls.getField("NAME");
            String name =(String)field.get(cls);
            addBridge(object,  name);
        }
        catch (ClassNotFoundException e)
        {
            Log.d(BridgeManager.class.getSimpleName(), "BridgeQQShare not add");
        }
        catch (NoSuchMethodException e)
        {
            e.printStackTrace();
        }
        catch (IllegalAccessException e)
        {
            e.printStackTrace();
        }
        catch (InvocationTargetException e)
        {
            e.printStackTrace();
        }
        catch (NoSuchFieldException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Loads the WeChat login class the same way, but its init takes no Bitmap: only the activity,
     * a WeChatLoginCallback and the WeChat app id.
     */
    private void initWeChatLogin(Activity activity) {
        new BundleHandler()
        {
            private boolean received = false;
            @Override
            public final void handleBundle(Bundle paramBundle)
            {
                received = true;
            }
        };
        /**WeChat login init********************************************************************************/
        try
        {
            Class cls = Class.forName("com.company.wechat.BridgeWeChatLogin");
            Method method = cls.getMethod("getInstance");
            Object object = 	method.invoke(cls);
            method = cls.getMethod("init",Activity.class,BundleHandler.class,String.class);
            method.invoke(object, activity,	new WeChatLoginCallback(),AppConfig.WECHAT_APP_ID);
            Field field = cls.getField("NAME");
            String name =(String)field.get(cls);
            addBridge(object,  name);
        }
        catch (ClassNotFoundException e)
        {
            Log.d(BridgeManager.class.getSimpleName(), "BridgeWeChatLogin not add");
        }
        catch (NoSuchMethodException e)
        {
            e.printStackTrace();
        }
        catch (IllegalAccessException e)
        {
            e.printStackTrace();
        }
        catch (InvocationTargetException e)
        {
            e.printStackTrace();
        }
        catch (NoSuchFieldException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * QQ counterpart of initWeChatLogin, passing a QqLoginCallback and the QQ app id.
     */
    private void initQqLogin(Activity activity) {
        new BundleHandler()
        {
            private boolean received = false;
            @Override
            public final void handleBundle(Bundle paramBundle)
            {
                received = true;
            }
        };
        /**QQ login init********************************************************************************/
        try
        {
            Class cls = Class.forName("com.company.qq.BridgeQQLogin");
            Method method = cls.getMethod("getInstance");
            Object object = 	method.invoke(cls);
            method = cls.getMethod("init",Activity.class,BundleHandler.class,String.class);
            method.invoke(object, activity,	new QqLoginCallback(),AppConfig.QQ_APP_ID);
            Field field = cls.getField("NAME");
            String name =(String)field.get(cls);
            addBridge(object,  name);
        }
        catch (ClassNotFoundException e)
        {
            Log.d(BridgeManager.class.getSimpleName(), "BridgeQQLogin not add");
        }
        catch (NoSuchMethodException e)
        {
            e.printStackTrace();
        }
        catch (IllegalAccessException e)
        {
            e.printStackTrace();
        }
        catch (InvocationTargetException e)
        {
            e.printStackTrace();
        }
        catch (NoSuchFieldException e)
        {
            e.printStackTrace();
        }
    }
    /**
     * Looks up the QQ login singleton on each call and passes requestCode, resultCode and data
     * through unchanged. No field is read, so unlike the init helpers there is no
     * NoSuchFieldException case, and a class that cannot be loaded only causes a debug log.
     */
    public static void handleActivityResult(int requestCode,int resultCode,Intent data){
        // forward the result to the QQ login bridge
        try
        {
            Class cls = Class.forName("com.company.qq.BridgeQQLogin");
            Method method = cls.getMethod("getInstance");
            Object object = 	method.invoke(cls);
            method = cls.getMethod("onActivityResult",int.class,int.class,Intent.class);
            method.invoke(object, requestCode,resultCode, data);
        }
        catch (ClassNotFoundException e)
        {
            Log.d(BridgeManager.class.getSimpleName(), "BridgeQQLogin not add");
        }
        catch (NoSuchMethodException e)
        {
            e.printStackTrace();
        }
        catch (IllegalAccessException e)
        {
            e.printStackTrace();
        }
        catch (InvocationTargetException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * State lives in static fields, so every instance, including the one handed to init, writes to
     * the same place, and the static getters read it without needing a reference to that instance.
     */
    public static final class WeChatShareCallback implements BundleHandler
    {
        private static boolean received;
        private static String data = "";


        @Override
        public final void handleBundle(Bundle paramBundle)
        {
            received = true;
            // Bundle.getString returns null when the key is missing, so data can become null after
            // a callback even though it starts as an empty string.
            data = paramBundle.getString("Data");
        }

        public static boolean isReceived()
        {
            return received;
        }
        public static String getData()
        {
            return data;
        }

        /**
         * Only the flag is cleared; getData keeps returning the last payload until another
         * callback overwrites it.
         */
        public static void resetReceived() {
            received = false;
        }
    }

    /**
     * Also keeps its state in static fields; handleBundle marks a login and stores the code, while
     * redirectPath and bound change only when the bundle supplies them.
     */
    public static final class WeChatLoginCallback implements BundleHandler
    {
        private static boolean loggedIn;
        private static String code;
        private static boolean bound;
        private static String redirectPath;


        @Override
        public final void handleBundle(Bundle paramBundle)
        {
            loggedIn = true;
            code = paramBundle.getString("code");

            // A bundle without redirectPath leaves the previous value in place rather than
            // clearing it.
            if (paramBundle.getString("redirectPath")!=null)
            {
                redirectPath = paramBundle.getString("redirectPath");
            }
            // getBoolean yields false for a missing key, and false never passes this test, so here
            // bound can only be switched on; resetBound is the only way back to false.
            if (paramBundle.getBoolean("isBind"))
            {
                bound = paramBundle.getBoolean("isBind");
            }

        }

        public static boolean isLoggedIn()
        {
            return loggedIn;
        }
        /**
         * Clears only loggedIn; code, bound and redirectPath keep their values.
         */
        public static void resetLoggedIn(){
            loggedIn = false;
        }
        public static String getCode()
        {
            return code;
        }
        public static boolean isBound()
        {
            return bound;
        }
        public static void resetBound(){
            bound = false;
        }
        public static String getRedirectPath(){return redirectPath;}
    }
    /**
     * Same shape as WeChatShareCallback but with its own static fields, so QQ and WeChat share
     * results never overwrite each other.
     */
    public static final class QqShareCallback implements BundleHandler
    {
        private static boolean received;
        private static String data = "";


        @Override
        public final void handleBundle(Bundle paramBundle)
        {
            received = true;
            data = paramBundle.getString("Data");
        }

        public static boolean isReceived()
        {
            return received;
        }
        public static String getData()
        {
            return data;
        }

        public static void resetReceived() {
            received = false;
        }
    }
    /**
     * Like WeChatLoginCallback, but stores accessToken and openId instead of a code; both are
     * overwritten on each callback and become null if the bundle lacks them.
     */
    public static final class QqLoginCallback implements BundleHandler
    {
        private static boolean loggedIn;
        private static String accessToken;
        private static String openId;
        private static boolean bound;
        private static String redirectPath;


        @Override
        public final void handleBundle(Bundle paramBundle)
        {
            loggedIn = true;
            accessToken = paramBundle.getString("accessToken");
            openId = paramBundle.getString("openId");
            if (paramBundle.getString("redirectPath")!=null)
            {
                redirectPath = paramBundle.getString("redirectPath");
            }
            // Same one-way rule as in WeChatLoginCallback: a true isBind sets bound, and anything
            // else leaves it as it was.
            if (paramBundle.getBoolean("isBind"))
            {
                bound = paramBundle.getBoolean("isBind");
            }

        }

        public static boolean isLoggedIn()
        {
            return loggedIn;
        }
        /**
         * Leaves accessToken, openId, bound and redirectPath untouched.
         */
        public static void resetLoggedIn(){
            loggedIn = false;
        }
        public static String getAccessToken()
        {
            return accessToken;
        }
        public static String getOpenId()
        {
            return openId;
        }
        public static boolean isBound()
        {
            return bound;
        }
        public static void resetBound(){
            bound = false;
        }
        public static String getRedirectPath(){return redirectPath;}

    }


}
