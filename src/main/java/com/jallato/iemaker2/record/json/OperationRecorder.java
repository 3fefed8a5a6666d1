/*
 * Builds a drawing-session recording as Gson JSON. One static JsonArray collects operation
 * objects, and each holds at least a timePoint and a recordType. Simple events are built and
 * appended in one add*Operation call. Strokes, arrows and laser traces take three steps:
 * get*JsonObject creates the header, the caller gathers [x, y, time] points with
 * getPaintPointJsonArray and doPaintPointToPointsJsonArray, and the matching add*Operation
 * attaches the points and appends the object. buildCourseJsonString wraps the screen size and
 * operations, with images optionally, into one JSON string; the screen size comes from
 * setScreenJsonObject.
 */
package com.jallato.iemaker2.record.json;

import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.jallato.iemaker2.utils.Utils;

import java.util.List;

public class OperationRecorder {
    /**
     * Values written under KEY_RECORD_TYPE; they must stay distinct so a reader of the recording
     * can tell operation kinds apart.
     */
    public final static int RECORD_TYPE_PAINT = 3;//画笔
    public final static int RECORD_TYPE_CLEAR = 4;//清空
    public final static int RECORD_TYPE_ERASER = 5;//橡皮擦
    public final static int RECORD_TYPE_PAGE = 6;//翻页
    public final static int RECORD_TYPE_WHITEBOARD = 7;//白板
    public final static int RECORD_TYPE_IMAGE = 8;//图片
    public final static int RECORD_TYPE_MATERIAL = 9;//文档
    public final static int RECORD_TYPE_START_PAGE = 10;//起始页
    public final static int RECORD_TYPE_CANCEL = 11;//撤销
    public final static int RECORD_TYPE_REDO = 12;//重做

    public final static int RECORD_TYPE_ARROW = 15;//箭头
    public final static int RECORD_TYPE_LASER = 16;//激光笔


    /**
     * Values passed as operationType to addPageOperation and written under KEY_TYPE.
     */
    public final static int OPERATION_PAGE_DOWN = 0;//向下翻页
    public final static int OPERATION_PAGE_UP = 1;//向上翻页

    public final static String KEY_IMAGE = "images";
    public final static String KEY_SCREEN = "screen";
    public final static String KEY_OPERATION = "operation";

    public final static String KEY_TIME_POINT = "timePoint";//时间点
    public final static String KEY_RECORD_TYPE = "recordType";//事件类型
    public final static String KEY_WIDTH = "width";//画笔粗细
    public final static String KEY_PAGE = "page";//页码，从0开始
    public final static String KEY_TYPE = "type";//翻页类型
    public final static String KEY_COLOR = "color";

    public final static String KEY_PAINT_COLOR_A = "A";//透明度
    public final static String KEY_PAINT_COLOR_R = "R";//R
    public final static String KEY_PAINT_COLOR_G = "G";//G
    public final static String KEY_PAINT_COLOR_B = "B";//B

    public final static String KEY_POINTS = "points";//点集合

    /**
     * Short keys used inside the screen object built by getScreenJsonObject.
     */
    public final static String KEY_SCREEN_WIDTH = "w";//宽
    public final static String KEY_SCREEN_HEIGHT = "h";//高

    public final static String KEY_CURRENT_INDEX = "currentIndex";//当前页码

    // 激光笔有关的Key
    public final static String KEY_COLOR_1="color1";
    /**
     * Keys for the two widths and two colors that a laser operation carries.
     */
    public final static String KEY_COLOR_2="color2";
    public final static String KEY_WIDTH_1="width1";
    public final static String KEY_WIDTH_2="width2";

    /**
     * Shared record of operations, appended to by every add*Operation method. It is created lazily
     * by getRootArray and replaced by clearRootArray.
     */
    private static JsonArray rootArray;
    /**
     * Zero until setScreenJsonObject accepts a size; the no-argument getScreenJsonObject reads
     * these values.
     */
    private static int screenWidth;
    private static int screenHeight;

    public static JsonArray getRootArray() {
        // The field can be null before first use, so callers must get the array through this
        // method.
        if (rootArray == null) {
            rootArray = new JsonArray();
        }
        return rootArray;
    }

    /**
     * Starts a fresh empty array. Any array a caller got earlier from getRootArray keeps its old
     * entries and no longer receives new ones.
     */
    public static void clearRootArray() {
        rootArray = null;
        rootArray = new JsonArray();
    }

    //添加画笔事件, 这里返回了JsonObject, 因为添加用户点坐标后, 是需要将点坐标添加到JSONObject的.
    public static JsonObject getPaintJsonObject(float timePoint, int width) {
        // Not yet added to the record. addPaintOperation attaches the points and appends the
        // object.
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty(KEY_TIME_POINT, timePoint);
        jsonObject.addProperty(KEY_RECORD_TYPE, RECORD_TYPE_PAINT);
        jsonObject.addProperty(KEY_WIDTH, width);

        return jsonObject;
    }

    public static JsonObject getPaintJsonObject(float timePoint, int width, int color) {
        JsonObject jsonObject = getPaintJsonObject(timePoint, width);
        // The four parsed values are passed on in A, R, G, B order, indexes 0 to 3.
        int[] colorInt = Utils.parseColor(color);
        jsonObject.add(KEY_COLOR, getPaintColorJsonObject(colorInt[0], colorInt[1], colorInt[2], colorInt[3]));
        return jsonObject;
    }

    //添加画笔颜色
    public static JsonObject getPaintColorJsonObject(int colorA, int colorR, int colorG, int colorB) {
        JsonObject colorJsonObject = new JsonObject();
        colorJsonObject.addProperty(KEY_PAINT_COLOR_A, colorA);
        colorJsonObject.addProperty(KEY_PAINT_COLOR_R, colorR);
        colorJsonObject.addProperty(KEY_PAINT_COLOR_G, colorG);
        colorJsonObject.addProperty(KEY_PAINT_COLOR_B, colorB);
        return colorJsonObject;
    }

    //添加画笔点集合
    public static JsonArray getPaintPointsJsonArray() {
        // A new empty array that will hold the point triples of one stroke.
        return new JsonArray();
    }

    //用户点击屏幕, 添加单独的一个点
    public static JsonArray getPaintPointJsonArray(int x, int y, float timePoint) {
        // Each point is a three-element array [x, y, timePoint]; for example (120, 45, 3.5)
        // becomes [120,45,3.5].
        JsonArray jsonArray = new JsonArray();
        jsonArray.add(new JsonPrimitive(x));
        jsonArray.add(new JsonPrimitive(y));
        jsonArray.add(new JsonPrimitive(timePoint));
        return jsonArray;
    }

    /**
     * Float version with the same [x, y, timePoint] layout.
     */
    public static JsonArray getPaintPointJsonArray(float x, float y, float timePoint) {
        JsonArray jsonArray = new JsonArray();
        jsonArray.add(new JsonPrimitive(x));
        jsonArray.add(new JsonPrimitive(y));
        jsonArray.add(new JsonPrimitive(timePoint));
        return jsonArray;
    }

    //下面的方法是将一个个的点添加到JsonArray里面.
    public static JsonArray doPaintPointToPointsJsonArray(JsonArray pointItemJsonArray, JsonArray jsonArray) {
        // Returns the same array it was given, so the caller can keep adding to it.
        jsonArray.add(pointItemJsonArray);
        return jsonArray;
    }

    //将点集合加入到画笔事件, 并添加到记录中.
    public static void addPaintOperation(JsonObject curOperation, JsonArray jsonArray) {
        // Adding points and appending happen in one step. Passing the same object in twice appends
        // it twice.
        curOperation.add(KEY_POINTS, jsonArray);
        getRootArray().add(curOperation);
        Log.i("------>","---->画笔:"+curOperation.toString());
    }

    /*
     * 添加清空事件
     */
    public static void addClearOperation(float timePoint) {
        // A clear record carries only its time and type.
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty(KEY_TIME_POINT, timePoint);
        jsonObject.addProperty(KEY_RECORD_TYPE, RECORD_TYPE_CLEAR);
        getRootArray().add(jsonObject);
        Log.i("------>","---->清空:"+jsonObject.toString());
    }

    /*
     * 添加橡皮擦
     */
    public static void addEraserOperation(float timePoint) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty(KEY_TIME_POINT, timePoint);
        jsonObject.addProperty(KEY_RECORD_TYPE, RECORD_TYPE_ERASER);
        getRootArray().add(jsonObject);

        Log.i("------>","---->橡皮擦:"+jsonObject.toString());
    }

    /*
     * 翻页事件
     */
    public static void addPageOperation(float timePoint, int operationType) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty(KEY_TIME_POINT, timePoint);
        jsonObject.addProperty(KEY_RECORD_TYPE, RECORD_TYPE_PAGE);
        jsonObject.addProperty(KEY_TYPE, operationType);
        // The page field is always written as 0 here, so the turn direction is recorded only
        // through operationType.
        jsonObject.addProperty(KEY_PAGE, 0);
        getRootArray().add(jsonObject);
        Log.i("------>","---->翻页:"+jsonObject.toString());
    }

    /*
     * 添加白板
     */
    public static void addWhiteBoardOperation(float timePoint) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty(KEY_TIME_POINT, timePoint);
        jsonObject.addProperty(KEY_RECORD_TYPE, RECORD_TYPE_WHITEBOARD);
        getRootArray().add(jsonObject);
        Log.i("------>","---->白板:"+jsonObject.toString());
    }

    /*
     * 添加图片
     */
    public static void addImageOperation(float timePoint) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty(KEY_TIME_POINT, timePoint);
        jsonObject.addProperty(KEY_RECORD_TYPE, RECORD_TYPE_IMAGE);
        getRootArray().add(jsonObject);

        Log.i("------>","---->图片:"+jsonObject.toString());
    }

    /*
     * 添加文档
     */
    public static void addMaterialOperation(float timePoint) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty(KEY_TIME_POINT, timePoint);
        jsonObject.addProperty(KEY_RECORD_TYPE, RECORD_TYPE_MATERIAL);
        getRootArray().add(jsonObject);

        Log.i("------>","---->文档:"+jsonObject.toString());
    }

    /*
    * 添加起始页，即初始化事件
     */
    public static void addStartPageOperation(int currentIndex, float timePoint) {
        // Besides time and type, this record stores the index of the page that was showing when
        // recording began.
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty(KEY_CURRENT_INDEX, currentIndex);
        jsonObject.addProperty(KEY_TIME_POINT, timePoint);
        jsonObject.addProperty(KEY_RECORD_TYPE, RECORD_TYPE_START_PAGE);
        getRootArray().add(jsonObject);

        Log.i("------>","---->起始页:"+jsonObject.toString());
    }

    /*
     * 添加撤销
     */
    public static void addCancelOperation(float timePoint) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty(KEY_TIME_POINT, timePoint);
        jsonObject.addProperty(KEY_RECORD_TYPE, RECORD_TYPE_CANCEL);
        getRootArray().add(jsonObject);

        Log.i("------>","---->撤销:"+jsonObject.toString());
    }

    /*
     * 添加重做
     */
    public static void addRedoOperation(float timePoint) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty(KEY_TIME_POINT, timePoint);
        jsonObject.addProperty(KEY_RECORD_TYPE, RECORD_TYPE_REDO);
        getRootArray().add(jsonObject);

        Log.i("------>","---->重做:"+jsonObject.toString());
    }

    //*********************************************************
    // 画箭头相关
    //*********************************************************

    public static void addDrawArrowOperation(JsonObject curOperation, JsonArray jsonArray) {
        // Follows the same attach-then-append step as addPaintOperation, but for an arrow header.
        curOperation.add(KEY_POINTS, jsonArray);
        getRootArray().add(curOperation);
        Log.i("------>","---->箭头:"+curOperation.toString());
    }

    public static JsonObject getDrawArrowJsonObject(float timePoint, int width) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty(KEY_TIME_POINT, timePoint);
        jsonObject.addProperty(KEY_RECORD_TYPE, RECORD_TYPE_ARROW);
        jsonObject.addProperty(KEY_WIDTH, width);
        return jsonObject;
    }

    /**
     * Adds the color as an A/R/G/B object under KEY_COLOR, the same way the paint version does.
     */
    public static JsonObject getDrawArrowJsonObject(float timePoint, int width, int color) {
        JsonObject jsonObject = getDrawArrowJsonObject(timePoint, width);
        int[] colorInt = Utils.parseColor(color);
        jsonObject.add(KEY_COLOR, getPaintColorJsonObject(colorInt[0], colorInt[1], colorInt[2], colorInt[3]));
        return jsonObject;
    }

    //*********************************************************
    // 激光笔相关
    //*********************************************************
    public static void addLaserOperation(JsonObject opJsonObject, JsonArray jsonArray) {
        // Attaches the laser points to the header from getLaserJsonObject and appends it to the
        // shared record.
        opJsonObject.add(KEY_POINTS, jsonArray);
        getRootArray().add(opJsonObject);
        Log.i("------>","---->激光笔:"+opJsonObject.toString());
    }

    public static JsonObject getLaserJsonObject(float timePoint, int width1, int color1, int width2, int color2) {
        // Builds the time, type and width fields first, then adds the two colors under color1 and
        // color2.
        JsonObject jsonObject = getLaserJsonObject(timePoint, width1, width2);
        int[] colorInt = Utils.parseColor(color1);
        jsonObject.add(OperationRecorder.KEY_COLOR_1, getPaintColorJsonObject(colorInt[0], colorInt[1], colorInt[2], colorInt[3]));
        colorInt = Utils.parseColor(color2);
        jsonObject.add(OperationRecorder.KEY_COLOR_2, getPaintColorJsonObject(colorInt[0], colorInt[1], colorInt[2], colorInt[3]));

        return jsonObject;
    }

    public static JsonObject getLaserJsonObject(float timePoint, int width1, int width2) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty(KEY_TIME_POINT, timePoint);
        jsonObject.addProperty(KEY_RECORD_TYPE, RECORD_TYPE_LASER);
        jsonObject.addProperty(OperationRecorder.KEY_WIDTH_1, width1);
        jsonObject.addProperty(OperationRecorder.KEY_WIDTH_2, width2);

        return jsonObject;
    }

    //*********************************************************
    // 其它
    //*********************************************************
    public static String buildCourseJsonString(JsonArray imageArray, JsonObject screenJsonObject, JsonArray operationArray) {
        // Produces {"images":[...],"screen":{"w":..,"h":..},"operation":[...]}; the arrays are
        // added as given.
        JsonObject recordJsonObject = new JsonObject();
        recordJsonObject.add(KEY_IMAGE, imageArray);
        recordJsonObject.add(KEY_SCREEN, screenJsonObject);
        recordJsonObject.add(KEY_OPERATION, operationArray);
        return recordJsonObject.toString();
    }

    /**
     * 将屏幕信息和事件生成json录制数据
     *
     * @param screenJsonObject 屏幕的宽高
     * @param operations       jsonArray事件
     * @return json字符串
     */
    public static String buildCourseJsonString(JsonObject screenJsonObject, JsonArray operations) {
        // Same shape without the "images" key.
        JsonObject recordJsonObject = new JsonObject();
        recordJsonObject.add(KEY_SCREEN, screenJsonObject);
        recordJsonObject.add(KEY_OPERATION, operations);
        return recordJsonObject.toString();
    }

    public static JsonArray getImageJsonArray(List<String> imageList) {
        // Keeps the list's order; an empty list yields [].
        JsonArray imageJsonArray = new JsonArray();
        for (String curImagePath : imageList) {
            imageJsonArray.add(curImagePath);
        }
        return imageJsonArray;
    }

    public static JsonObject getScreenJsonObject(int screenWidth, int screenHeight) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty(KEY_SCREEN_WIDTH, screenWidth);
        jsonObject.addProperty(KEY_SCREEN_HEIGHT, screenHeight);
        return jsonObject;
    }

    public static JsonObject getScreenJsonObject() {
        // Uses the stored size, which is 0 by 0 if setScreenJsonObject has never accepted one.
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty(KEY_SCREEN_WIDTH, screenWidth);
        jsonObject.addProperty(KEY_SCREEN_HEIGHT, screenHeight);
        return jsonObject;
    }

    // 只在尚未设置时记录屏幕宽高
    public static void setScreenJsonObject(int w, int h) {
        // For example, a first call with (1920, 1080) stores both values, and a later call with
        // (1280, 720) is ignored. A call with (1920, 0) stores nothing and leaves the size unset.
        if (screenWidth <= 0 && w > 0) {
            if (screenHeight <= 0 && h > 0) {
                screenWidth = w;
                screenHeight = h;
            }
        }
    }
}
