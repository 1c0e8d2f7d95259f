package com.ralnovo.utils;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.getkeepsafe.relinker.ReLinker;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonWriter;
import com.tencent.mmkv.MMKV;
import com.tencent.mmkv.MMKVContentChangeNotification;
import com.tencent.mmkv.MMKVHandler;
import com.tencent.mmkv.MMKVLogLevel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MMKVUtils {
    private static final String MMKV_PATH_PUBLIC = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "auv" + File.separator + "mmkv"; //公共区域存储
    private static final String MMKV_PATH2_PRIVATE = File.separator + "auv" + File.separator + "mmkv";
    private static final String CRYPTKEY = "YOUR_CRYPT_KEY";//mmkv加密的key,设置后不能修改,否则已存数据无法解密


    private static final String MMKV_ID = "auv_data";//mmkv的唯一标识ID

    private MMKV mmkv;

    private static MMKVUtils instance;
    private static final String TAG = MMKVUtils.class.getName();


    private MMKVUtils() {

        // Opens the store under MMKV_ID in single-process mode with the crypt key, so
        // MMKV.initialize must already have run. The same ID and key must be used on every launch
        // for earlier data to decode.
        this.mmkv = MMKV.mmkvWithID(MMKV_ID, MMKV.SINGLE_PROCESS_MODE, CRYPTKEY);
    }
    /**
     * The instance is created on the first call and reused afterwards, so initialize(context) has
     * to come before the first getInstance().
     */
    public static MMKVUtils getInstance() {
        if (instance == null) {
            instance = new MMKVUtils();
        }
        return instance;
    }


    /**
     * @param context 上下文
     * @return void
     * @Function 初始化mmkv 必须在使用mmkv之前初始化！
     */
    public static void initialize(final Context context) {

        // 通过 ReLinker 加载 mmkv 的 native 库
        MMKV.initialize(context, new MMKV.LibLoader() {

            @Override
            public void loadLibrary(String libName) {
                // The native library is loaded through ReLinker instead of System.loadLibrary. The
                // log line is reached only after loading returns without throwing.
                ReLinker.loadLibrary(context, libName);
                AUVLogUtil.d( TAG, "initialize:: libName =" + libName);
            }
        });


    }


    /**
     * @param
     * @return void
     * @Function 退出mmkv。
     */
    public static void onTerminate() {
        // MMKV.onExit is called once on shutdown. Stores are not opened again after it.
        MMKV.onExit();
        AUVLogUtil.d( TAG, "onTerminate:: onExit！");
    }

    /**
     * @param handler
     * @return void
     * @Function 当 mmkv 发生不可恢复错误时注册一个 MMKVHandler 回调。
     */
    public static void registerHandler(MMKVHandler handler) {

        MMKV.registerHandler(handler);

    }

    /**
     * @param
     * @return void
     * @Function 设置 mmkv 日志等级
     */
    public static void setLogLevel(MMKVLogLevel logLevel) {
        MMKV.setLogLevel(logLevel);

        // logLevel must not be null, since name() is called on it after the level is set.
        AUVLogUtil.d( TAG, "setLogLevel:: MMKVLogLevel =" + logLevel.name());
    }


    /**
     * @param notifier
     * @return void
     * @Function 若是存在多个MMKV对象，指向同一个文件，存在及时数据的写入和刷新
     */
    public static void registerContentChangeNotify(MMKVContentChangeNotification notifier) {

        MMKV.registerContentChangeNotify(notifier);

    }


    /**
     * 刪除指定key对应的value
     */
    public void removeByKey(String key) {
        mmkv.removeValueForKey(key);

        AUVLogUtil.d( TAG, "removeByKey:: key =" + key);
    }

    /**
     * 存入布尔值
     *
     * @param key
     * @param value
     */
    public boolean saveBoolean(String key, boolean value) {

        return mmkv.encode(key, value);

    }

    /**
     * 获取布尔值
     *
     * @param key
     * @param defaultValue
     * @return
     */
    public boolean getBoolean(String key, boolean defaultValue) {

        return mmkv.decodeBool(key, defaultValue);
    }

    /**
     * 存入整型
     *
     * @param key
     * @param value
     */
    public boolean saveInt(String key, int value) {

        return mmkv.encode(key, value);
    }

    /**
     * 获取整型
     *
     * @param key
     * @param defaultValue
     * @return
     */
    public int getInt(String key, int defaultValue) {
        return mmkv.decodeInt(key, defaultValue);
    }

    /**
     * 存入长整型
     *
     * @param key
     * @param value
     */
    public boolean saveLong(String key, long value) {

        return mmkv.encode(key, value);
    }

    /**
     * 获取长整型
     *
     * @param key
     * @param defaultValue
     * @return
     */
    public long getLong(String key, long defaultValue) {
        return mmkv.decodeLong(key, defaultValue);
    }

    /**
     * 存入浮点
     *
     * @param key
     * @param value
     */
    public boolean saveFloat(String key, float value) {

        return mmkv.encode(key, value);
    }

    /**
     * 获取浮点
     *
     * @param key
     * @param defaultValue
     * @return
     */
    public float getFloat(String key, float defaultValue) {

        return mmkv.decodeFloat(key, defaultValue);
    }

    /**
     * 存入字符串
     *
     * @param key
     * @param value
     */

    public boolean saveString(String key, String value) {

        return mmkv.encode(key, value);
    }

    /**
     * 获取字符串
     *
     * @param key
     * @param defaultValue
     * @return
     */
    public String getString(String key, String defaultValue) {

        return mmkv.decodeString(key, defaultValue);
    }

    // ------------------上面是获取基本类型的值---------------------------
    // ------------------下面是获取列表、对象的值---------------------------

    /**
     * 存入List<Object>
     *
     * @param key
     * @param list
     */
    public boolean putListObject(String key, List<Object> list) {

        Gson gson = new Gson();
        //转换成json数据，再保存
        String strJson = gson.toJson(list);

        return mmkv.encode(key, strJson);
    }

    public boolean putList(String key, List<Object> items) {
        Gson gson = new Gson();

        String strJson = gson.toJson(items);


        return mmkv.encode(key, strJson);
    }

    public boolean putMapList(String key,Map<String, List<String>> map) {
        Gson gson = new Gson();

        String strJson = gson.toJson(map);

        return mmkv.encode(key, strJson);
    }

    public boolean putMapJSONArray(String key,Map<String, JSONArray> map) {
        Gson gson = new Gson();

        String strJson = gson.toJson(map);

        return mmkv.encode(key, strJson);
    }
    /**
     * 存入List<String>
     *
     * @param key
     * @param list
     */
    public boolean putListString(String key, List<String> list) {

        Gson gson = new Gson();
        //转换成json数据，再保存
        String strJson = gson.toJson(list);

        return mmkv.encode(key, strJson);
    }

    /**
     * 存入set
     *
     * @param key
     * @param set
     */
    public boolean putSet(String key, Set<Object> set) {
        Gson gson = new Gson();
        //转换成json数据，再保存
        String strJson = gson.toJson(set);
        return mmkv.encode(key, strJson);
    }

    /**
     * 存入Object类型的数据
     * 也可以存入JavaBean对象，Map，Map<String, Object>等类型
     *
     * @param key
     * @param object
     */
    public int putObject(String key, Object object) {

        Gson gson = new Gson();
        String strJson = gson.toJson(object);

        // 1 means encode stored the value; -1 when encode fails or throws.
        try {
            if (!mmkv.encode(key, strJson)) {
                return -1;
            }
        } catch (Exception e) {
            return -1;
        }


        return 1;
    }

    /**
     * 得到保存数据的集合
     *
     * @param key
     * @return
     */
    public List<Object> getList(String key) {
        Gson gson = new Gson();
        // A missing key yields null, and Gson's fromJson returns null for a null string, so this
        // getter returns null rather than an empty list.
        String strJson = mmkv.decodeString(key, null);
        return gson.fromJson(strJson, new TypeToken<List<Object>>() {
        }.getType());
    }

    /**
     * 得到保存数据的集合 Map<String,List<String>>
     *
     * @param key
     * @return
     */
    public Map<String, List<String>> getMapList(String key) {
        Gson gson = new Gson();
        // As with getList, a missing key makes this method return null, not an empty map.
        String strJson = mmkv.decodeString(key, null);

        return gson.fromJson(strJson, new TypeToken<Map<String, List<String>>>() {
        }.getType());
    }

    /**
     * 得到保存数据的集合 Map<String, String>
     *
     * @param key
     * @return
     */
    public Map<String, String> getMapString(String key) {
        Gson gson = new Gson();
        String strJson = mmkv.decodeString(key, null);

        return gson.fromJson(strJson, new TypeToken<Map<String, String>>() {
        }.getType());
    }

    /**
     * 得到保存数据的集合 Map<String, Integer>
     *
     * @param key
     * @return
     */
    public Map<String, Integer> getMapInteger(String key) {
        Gson gson = new Gson();
        String strJson = mmkv.decodeString(key, null);

        return gson.fromJson(strJson, new TypeToken<Map<String, Integer>>() {
        }.getType());
    }
    /**
     * 得到保存数据的集合 Map<String, JSONArray>
     *
     * @param key
     * @return
     */
    public Map<String, JSONArray> getMapJSONArray(String key) {
        Gson gson = new Gson();
        String strJson = mmkv.decodeString(key, null);

        return gson.fromJson(strJson, new TypeToken<Map<String, JSONArray>>() {
        }.getType());
    }
    /**
     * 得到保存数据的集合 JSONArray
     *
     * @param key
     * @return
     */
    public JSONArray getJSONArray(String key) {
        String strJson = mmkv.decodeString(key, null);

        // Gson would read JSONArray by reflection on its own fields and fail on a stored array, so org.json parses it
        try {
            return strJson == null ? null : new JSONArray(strJson);
        } catch (JSONException e) {
            throw new JsonSyntaxException(e);
        }
    }
    /**
     * 得到List<String>
     *
     * @param key
     * @return
     */
    public List<String> getListString(String key) {
        Gson gson = new Gson();
        String strJson = mmkv.decodeString(key, null);
        // The stored JSON must be an array of strings, or Gson throws a JsonSyntaxException, which
        // this method does not catch.
        return gson.fromJson(strJson, new TypeToken<List<String>>() {
        }.getType());
    }

    /**
     * 得到List<JSONObject>
     *
     * @param key
     * @return
     */
    public List<JSONObject> getListJSONObject(String key) {
        // Gson would fill JSONObject's own fields by reflection and drop every key, so org.json reads the elements
        JSONArray array = getJSONArray(key);
        if (array == null) {
            return null;
        }
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.optJSONObject(i));
        }
        return list;
    }

    /**
     * 得到保存数据的集合
     *
     * @param key
     * @return
     */
    public Set<Object> getSet(String key) {
        Gson gson = new Gson();
        String strJson = mmkv.decodeString(key, null);
        return gson.fromJson(strJson, new TypeToken<Set<Object>>() {
        }.getType());
    }

    /**
     * 得到保存数据的对象
     * 当通过key可以取出保存的是map，Bean，字符串等数据，但是不知道具体是哪一个类型的时候，可以使用这个方法
     *
     * @param key
     * @return
     */
    public Object getObject(String key) {
        Gson gson = new Gson();
        String strJson = mmkv.decodeString(key, null);
        // With the Object type, Gson yields maps, lists, strings, doubles or booleans, never the
        // original bean class.
        return gson.fromJson(strJson, new TypeToken<Object>() {
        }.getType());
    }

    /**
     * 清除
     */
    public void clear() {

        // This removes every key in this MMKV_ID store, not just the keys written through this
        // class.
        mmkv.clearAll();

        AUVLogUtil.d( TAG, "clear:: clearAll！");
    }

    //存储数据
    public void putObject(String key, Object object, Class<?> type) {
        String serializerJson = null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            JsonWriter writer = new JsonWriter(new OutputStreamWriter(out, "UTF-8"));
            Class cls = type;
            // With a null type the object is serialized by its runtime class (String.class for null).
            if (cls == null) {
                cls = object == null ? String.class : object.getClass();
            }
            new Gson().toJson(object, cls, writer);
            // Closing the writer flushes the OutputStreamWriter into out. Without it, out may
            // still be empty or partial when it is read on the next line.
            writer.close();
            serializerJson = out.toString("UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
        }
        // An empty or null result, for example after an IOException, writes nothing, so any
        // earlier value under the key stays in place.
        if (!TextUtils.isEmpty(serializerJson)) { //为空时不写入
            mmkv.encode(key, serializerJson);
        }
    }

    /**
     * 获取存储在mmkv的数据
     *
     * @return
     */
    public <T> T getCellStatus(String key, Class<T> type)  {


        T object = null;
        try {
            String strJson = mmkv.decodeString(key, null);


            // A missing key decodes as null here, so the method returns null without calling Gson.
            if (TextUtils.isEmpty(strJson)) { //当strJson为空时，没必要解析
                return object;
            }

            // A null type or malformed JSON throws inside the try and is caught below, so every
            // failure path returns null.
            Type t = TypeToken.get(type).getType();

            object = new Gson().fromJson(strJson, t);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return object;
    }


    /**
     * @param context 上下文
     * @return void
     * @Function 检查本地mmkv文件
     */
    public static void checkLocalFile(Context context) {

        // This path is the app's files directory plus mmkv/MMKV_ID, MMKV's default root for this
        // ID. The method only logs and changes nothing.
        String mmkvPath = context.getFilesDir().getAbsolutePath() + File.separator + "mmkv" + File.separator + MMKV_ID;
        File fileMv = new File(mmkvPath);
        boolean fileMvEx = fileMv.exists();
        // File.length() returns 0 when the file does not exist, so a size of 0 alone does not show
        // that the file is present.
        long mvLength = fileMv.length();
        AUVLogUtil.d( TAG, "本地mmkv文件是否存在：" + fileMvEx + ",文件大小：" + mvLength + "字节");
    }

}
